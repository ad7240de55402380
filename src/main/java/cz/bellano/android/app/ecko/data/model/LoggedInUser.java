package cz.bellano.android.app.ecko.data.model;

/**
 * Data class that captures user information for logged in users retrieved from LoginRepository
 */
public class LoggedInUser {

    private String token;
    private String id;
    private String password;
    private String fcmId;
    private boolean syncWithServer;

    public LoggedInUser(String token, String id) {
        this.token = token;
        this.id = id;
    }

    /**
     * A user signed in by e-mail: the e-mail is the user's id.
     */
    public LoggedInUser(String token, String email, String password) {
        this(token, email);
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getFcmId() {
        return fcmId;
    }

    public void setFcmId(String fcmId) {
        this.fcmId = fcmId;
    }

    public boolean syncWithServer() {
        return syncWithServer;
    }

    public void setSyncWithServer(boolean syncWithServer) {
        this.syncWithServer = syncWithServer;
    }

    @Override
    public String toString() {
        return "LoggedInUser{id=" + id + ", fcmId=" + fcmId + ", syncWithServer=" + syncWithServer + "}";
    }
}
