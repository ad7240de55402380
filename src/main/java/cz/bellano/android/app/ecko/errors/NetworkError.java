/*
 * Checked exception for no connectivity, with a default or a custom message.
 */
package cz.bellano.android.app.ecko.errors;

public class NetworkError extends Exception {
    public NetworkError()
    {
        super("Network failure");
    }
    public NetworkError(String message)
    {
        super(message);
    }
}
