/*
 * Keeps the current user in memory and mirrors it to private shared preferences, restoring it when
 * the singleton is first built. Logins go through LoginDataSource with a wrapping callback that,
 * on success, stores and persists the user and refreshes the push registration token before
 * passing the result to the caller's listener. A persisted flag marks when the user's FCM id still
 * has to be sent to the server; syncWithServer sends it through AuthenticationController and
 * clears the flag only after a successful result.
 */
package cz.bellano.android.app.ecko.data;

import android.content.Context;
import android.content.SharedPreferences;

import cz.bellano.android.app.ecko.data.model.LoggedInUser;
import cz.bellano.android.app.ecko.network.AuthenticationController;
import cz.bellano.android.app.ecko.network.OnLoadFinishCallback;
import cz.bellano.android.app.ecko.network.OnLoadFinishedCallbackInfo;
import cz.bellano.android.app.ecko.services.FcmMessagingService;

import timber.log.Timber;

/**
 * Class that requests authentication and user information from the remote data source and
 * maintains an in-memory cache of login status and user credentials information.
 */
public class LoginRepository {

    private static volatile LoginRepository instance;

    private LoginDataSource dataSource;

    private LoggedInUser user = null;

    /**
     * Static, yet assigned by the constructor. Saving, loading and the sync callback all read it,
     * and loading returns no user while it is null.
     */
    private static Context context = null;

    // private constructor : singleton access
    private LoginRepository(LoginDataSource dataSource, Context context) {
        this.dataSource = dataSource;
        this.context = context;

        try{
            // A failure while reading preferences is logged and leaves the user null, so the
            // repository starts out logged out.
            this.user = loadFromSharedPrefs();
        } catch (Exception ex){
            Timber.e(ex);
        }

    }

    /**
     * The first call fixes the data source and context; later calls return the existing instance
     * and ignore their arguments. The null check is not synchronized.
     */
    public static LoginRepository getInstance(LoginDataSource dataSource, Context context) {
        if (instance == null) {
            instance = new LoginRepository(dataSource, context);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return user != null && user.getId() != null;
    }

    /**
     * A user whose id is "0" counts as logged in and as the default user at the same time.
     */
    public boolean isDefaultUser() {
        return user == null || user.getId() == null || user.getId().equals("0");
    }

    public void logout() {
        user = null;
        dataSource.logout();
        // Persisting a user built from nulls replaces the stored values; loading restores no user
        // whenever the token or id read back as null.
        saveToSharedPrefs(new LoggedInUser(null,null, null));
    }

    public String getToken(){
        // Requires a current user; with none, both this getter and getFcm throw
        // NullPointerException.
        return user.getToken();
    }

    public String getFcm(){
        return user.getFcmId();
    }

    public void setLoggedInUser(LoggedInUser user) {
        this.user = user;
        saveToSharedPrefs(user);
    }

    public void login(String username, String password, OnLoadFinishCallback listener) {
        // handle login
        OnLoadFinishCallback localListener = new OnLoadFinishCallback<LoggedInUser>() {
            @Override
            public void loaded(OnLoadFinishedCallbackInfo info, Result<LoggedInUser> result) {
                if (result instanceof Result.Success) {
                    setLoggedInUser( ((Result.Success<LoggedInUser>) result).getData());
                    FcmMessagingService.updateRegistrationToken(context);
                }
                if (listener != null){
                    listener.loaded(info, result);
                }
            }

            @Override
            public OnLoadFinishedCallbackInfo getInfo() {
                if (listener != null){
                    return listener.getInfo();
                }
                return null;
            }
        };
        dataSource.login(username, password, localListener);
    }

    public void login(String token, OnLoadFinishCallback listener) {
        // handle login
        OnLoadFinishCallback localListener = new OnLoadFinishCallback<LoggedInUser>() {
            @Override
            public void loaded(OnLoadFinishedCallbackInfo info, Result<LoggedInUser> result) {
                if (result instanceof Result.Success) {
                    setLoggedInUser( ((Result.Success<LoggedInUser>) result).getData());
                    FcmMessagingService.updateRegistrationToken(context);
                }
                if (listener != null){
                    listener.loaded(info, result);
                }
            }

            @Override
            public OnLoadFinishedCallbackInfo getInfo() {
                if (listener != null){
                    return listener.getInfo();
                }
                return null;
            }
        };
        dataSource.login(token, localListener);
    }

    private static final String PREF_NAME = "SECURITY_USER_SETTINGS";
    private static final String PREF_TOKEN = "USER_TOKEN";
    private static final String PREF_ID = "USER_ID";
    private static final String PREF_EMAIL = "USER_EMAIL";
    private static final String PREF_PWD = "USER_PWD";
    private static final String PREF_FCM_ID = "USER_FCM_ID";
    private static final String PREF_SYNC_WITH_SERVER = "USER_SYNC_WITHSERVER";

    private void saveToSharedPrefs(LoggedInUser user){
        Timber.i("Saving user data to shared pref: %s", user);
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Only the token, id, FCM id and sync flag are written; commit writes them synchronously
        // before returning.
        editor.putString(PREF_TOKEN, user.getToken());
        editor.putString(PREF_ID, user.getId());
        editor.putString(PREF_FCM_ID, user.getFcmId());
        editor.putBoolean(PREF_SYNC_WITH_SERVER, user.syncWithServer());
        editor.commit();
    }

    private LoggedInUser loadFromSharedPrefs(){
        Timber.d("Loading user data from shared pref");
        if (context == null) return null;
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);

        final String token = sharedPref.getString(PREF_TOKEN, null);
        final String id = sharedPref.getString(PREF_ID, null);
        final String fcm = sharedPref.getString(PREF_FCM_ID, null);
        final boolean syncWithServer = sharedPref.getBoolean(PREF_SYNC_WITH_SERVER, false);

        LoggedInUser user = null;
        // A user is restored only when both a token and an id are stored; the FCM id and the sync
        // flag, which defaults to false, are then applied.
        if (token != null && id != null){
            user = new LoggedInUser(token, id);
        }
        if (user != null){
            user.setFcmId(fcm);
            user.setSyncWithServer(syncWithServer);
        }
        if (user != null){
            Timber.d("User %s loaded", user.getId());
        }
        return user;
    }

    public void updateFcmId(String fcm) {
        Timber.d("Got a new fcm token: %s", fcm);
        // With no current user, the new FCM id is dropped. Otherwise the flag is set and persisted
        // before the sync call, so if the request fails the stored flag stays true and a later
        // syncWithServer call sends the id again.
        if (user != null){
            user.setFcmId(fcm);
            user.setSyncWithServer(true);
            saveToSharedPrefs(user);
            syncWithServer();
        }

    }

    public void syncWithServer() {
        if (user != null &&
                user.syncWithServer()) {
            final LoggedInUser syncedUser = user;
            AuthenticationController.getInstance().notifications(this, new OnLoadFinishCallback() {
                @Override
                public void loaded(OnLoadFinishedCallbackInfo info, Result result) {
                    if (result instanceof Result.Success) {
                        Timber.d("Fcm updated successfully");
                        // The flag is cleared only if the same user object is still current; if a
                        // login or logout replaced it in the meantime, the new user's state is
                        // left alone.
                        if (syncedUser == LoginRepository.this.user) {
                            syncedUser.setSyncWithServer(false);
                            saveToSharedPrefs(syncedUser);
                        }
                    } else {
                        Timber.i("Sync with server has failed");
                    }
                }

                @Override
                public OnLoadFinishedCallbackInfo getInfo() {
                    return new OnLoadFinishedCallbackInfo("UpdateFcmOnServer", 0, context);
                }
            });
        } else {
            Timber.i("User already synced, will not sync again");
        }
    }

    public String getId() {
        // Without a user this reports "0", the same id that isDefaultUser treats as the default
        // user.
        return user != null ? user.getId() : "0";
    }

}
