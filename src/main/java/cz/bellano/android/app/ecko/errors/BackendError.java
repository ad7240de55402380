/*
 * Checked exception for failures reported by the backend or by Volley, with a default message.
 */
package cz.bellano.android.app.ecko.errors;

public class BackendError extends Exception {
    public BackendError(Exception e)
    {
        super(e);
    }
    public BackendError(String message)
    {
        super(message);
    }
    public BackendError()
    {
        super("Backend failure");
    }
}
