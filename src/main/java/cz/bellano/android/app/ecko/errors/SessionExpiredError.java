/*
 * Checked exception for a server session that has expired and could not be restored by
 * reauthentication.
 */
package cz.bellano.android.app.ecko.errors;

public class SessionExpiredError extends Exception {

    public SessionExpiredError(Exception e) {
        super(e);
    }

    public SessionExpiredError(String message)
    {
        super(message);
    }

    public SessionExpiredError()
    {
        super("Session expired");
    }
}
