/*
 * Checked exception for login failures, built from a cause, a message or a default text.
 */
package cz.bellano.android.app.ecko.errors;

public class LoginError extends Exception {
    public LoginError(Exception e)
    {
        super(e);
    }

    public LoginError(String message)
    {
        super(message);
    }

    public LoginError()
    {
        super("Login failure");
    }
}
