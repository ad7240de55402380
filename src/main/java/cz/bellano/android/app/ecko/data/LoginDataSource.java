/*
 * Forwards credential or token logins to the AuthenticationController singleton. Any exception
 * thrown during that call becomes a Result.Error wrapping an IOException, which is delivered
 * through the same callback along with the callback's own info.
 */
package cz.bellano.android.app.ecko.data;

import cz.bellano.android.app.ecko.network.AuthenticationController;
import cz.bellano.android.app.ecko.network.OnLoadFinishCallback;

import java.io.IOException;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class LoginDataSource {

    private AuthenticationController authController;

    public LoginDataSource() {
        authController = AuthenticationController.getInstance();
    }

    public void login(String username, String password, OnLoadFinishCallback callback) {
        try {
            // Only exceptions thrown while authenticate runs are converted here; whatever
            // authenticate passes to the callback itself is not touched.
            authController.authenticate(username, password, callback);
        } catch (Exception e) {
            callback.loaded(callback.getInfo(), new Result.Error(new IOException("Error logging in", e)));
        }
    }

    public void login(String token, OnLoadFinishCallback callback) {
        try {
            authController.authenticate(token, callback);
        } catch (Exception e) {
            callback.loaded(callback.getInfo(), new Result.Error(new IOException("Error logging in", e)));
        }
    }

    /**
     * Does nothing; the logged-out state is kept by LoginRepository.
     */
    public void logout() {
    }
}
