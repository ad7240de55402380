/*
 * Checks how the app recovers when the backend's sessions end. One expired session is renewed by
 * signing the same user in again and repeating the request, while a session that expires again at
 * once ends in a toast.
 */
package cz.bellano.android.app.ecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cz.bellano.android.app.ecko.data.LoginDataSource;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.ui.article.ArticleFragment;
import cz.bellano.android.app.ecko.ui.main.ArticlesListFragment;
import cz.bellano.android.app.ecko.ui.main.MainActivity;

import org.junit.Test;

/** An expired session signs in again once. */
public class SessionTest extends EckoTestCase {

    @Test
    public void anExpiredSessionSignsInAgainAndTheListComes() throws Exception {
        MainActivity activity = startApp();
        LoginRepository loginRepository = LoginRepository.getInstance(new LoginDataSource(), activity);
        String token = loginRepository.getToken();

        backend.stop();
        backend.start(backend.getPort()); // forgets every session
        // The list request carries the forgotten token. The app signs the default user in again
        // and gets a new token.
        pullToRefresh(shown(activity).getView());
        waitFor(() -> !token.equals(loginRepository.getToken()) && rows(activity) == 6);
        assertEquals("0", loginRepository.getId());
    }

    @Test
    public void aSessionThatExpiresAgainGivesSessionExpiredError() throws Exception {
        MainActivity activity = startApp();
        // A length of zero makes each new session expire as it is made, so the renewed token is
        // refused too.
        backend.setSessionMillis(0);
        backend.stop();
        backend.start(backend.getPort());
        try {
            row(activity, 1).performClick();
            waitForToast("Session expired");
            assertTrue(shown(activity) instanceof ArticlesListFragment);
        } finally {
            // Restored in finally so that a failed assertion does not leave sessions expiring for
            // the rest of the test; 60_000 ms is one minute.
            backend.setSessionMillis(60_000);
        }
        // With sessions lasting a minute again, the same tap now opens the article, so the earlier
        // failure left the app usable.
        row(activity, 1).performClick();
        waitFor(() -> shown(activity) instanceof ArticleFragment);
    }
}
