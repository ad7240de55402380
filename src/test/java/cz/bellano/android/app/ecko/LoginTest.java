/*
 * Drives sign-in and sign-out under Robolectric. Each test starts the main screen, opens the login
 * screen from the drawer's login entry, types an id or an email and password, and presses the
 * button. It then checks the id held by LoginRepository, the drawer's label and any toast.
 * returnToMain hands the login screen's OK result back to the main activity and waits for the list
 * to reload; it reads the activity and loginIntent fields, so it must follow logIn, which sets
 * them. Other tests check that the Firebase push token reaches the backend for the signed-in user
 * and that a renewed token replaces it.
 */
package cz.bellano.android.app.ecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import cz.bellano.android.app.ecko.data.LoginDataSource;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.services.FcmMessagingService;
import cz.bellano.android.app.ecko.ui.login.LoginActivity;
import cz.bellano.android.app.ecko.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signing in and out, the stored user, the push token. */
public class LoginTest extends EckoTestCase {

    /**
     * Set by logIn. Every helper below reads it, so logIn must run first.
     */
    private MainActivity activity;
    /**
     * The intent the main screen started for a result. returnToMain delivers the login result
     * against it.
     */
    private Intent loginIntent;

    /**
     * The tests expect "Log in" for the default user and "Log out" once someone has signed in.
     */
    private String drawerLogin() {
        activity.openLeftMainMenuDrawerMenu();
        return ((TextView) activity.findViewById(R.id.tv_login)).getText().toString();
    }

    /** From the app's start: the drawer's "Log in", the login screen filled in, its button. */
    private LoginActivity logIn(String username, String password) throws Exception {
        activity = startApp();
        assertEquals("Log in", drawerLogin());
        activity.findViewById(R.id.tv_login).performClick();
        // The click starts LoginActivity for a result. The intent is taken from the shadow so the
        // login screen can be built from it and the result later matched to it.
        loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup() takes the activity through create, start and resume, so its fields exist before
        // they are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private LoginRepository loginRepository() {
        // getInstance is called anew each time, so a test sees whatever instance is current,
        // including after the reset in signInByEmailSurvivesARestart.
        return LoginRepository.getInstance(new LoginDataSource(), activity);
    }

    private void returnToMain(LoginActivity login) throws Exception {
        // A successful sign-in finishes the login screen with RESULT_OK. The two activities are
        // built separately, so the result is handed to the main activity by receiveResult.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(activity).receiveResult(loginIntent, Activity.RESULT_OK, null);
        // Six rows is the main list; reaching it means the reload after the result has finished.
        waitFor(() -> rows(activity) == 6);
    }

    @Test
    public void signInByIdThenOut() throws Exception {
        // An id with an empty password signs in by user id.
        returnToMain(logIn("1001", ""));
        assertEquals("1001", loginRepository().getId());
        assertEquals("Log out", drawerLogin());

        // The same entry now logs out. The repository falls back to the default user "0" and the
        // list reloads.
        activity.findViewById(R.id.tv_login).performClick();
        waitFor(() -> "0".equals(loginRepository().getId()) && rows(activity) == 6);
        assertTrue(loginRepository().isDefaultUser());
        assertEquals("Log in", drawerLogin());
    }

    @Test
    public void loggingOutWhileThePushTokenSyncsKeepsTheAppRunning() throws Exception {
        // No returnToMain here: the login result is never delivered before the logout below.
        logIn("1001", "");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // checks before it runs the main looper (waitFor runs it first), so the backend's answer is left unhandled
        for (int i = 0; i < 500 && !token.equals(backend.getFcm("1001")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("1001", loginRepository().getId());
        // Logs out while the sync answer may still be pending. The test passes only if the app
        // ends on user "0" with its six rows.
        activity.findViewById(R.id.tv_login).performClick();
        waitFor(() -> "0".equals(loginRepository().getId()) && rows(activity) == 6);
    }

    @Test
    public void anUnknownIdIsNotFound() throws Exception {
        // 999 is not among the backend's users, so the login screen stays open and the default
        // user "0" stays signed in.
        LoginActivity login = logIn("999", "");
        waitForToast("User not found");
        assertFalse(login.isFinishing());
        assertEquals("0", loginRepository().getId());
    }

    @Test
    public void signInByEmailSurvivesARestart() throws Exception {
        // An email with a password signs in by email.
        returnToMain(logIn("jana.novakova@example.cz", "ecko2024"));
        String token = loginRepository().getToken();

        // Clearing the repository's instance field and starting again makes the next getInstance
        // build a new repository, which must still report the same id and token.
        reset(LoginRepository.class, "instance");
        startApp();
        assertEquals("jana.novakova@example.cz", loginRepository().getId());
        assertEquals(token, loginRepository().getToken());
    }

    @Test
    public void aWrongPasswordShowsTheBackendsMessage() throws Exception {
        LoginActivity login = logIn("jana.novakova@example.cz", "heslo");
        waitForToast("Wrong password");
        assertFalse(login.isFinishing());
    }

    @Test
    public void thePushTokenReachesTheBackend() throws Exception {
        returnToMain(logIn("1001", ""));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // A missing USER_SYNC_WITHSERVER flag reads as true, so the wait ends only after the app
        // has written false and the backend holds the token.
        waitFor(() -> token.equals(backend.getFcm("1001")) && !RuntimeEnvironment.getApplication()
                .getSharedPreferences("SECURITY_USER_SETTINGS", Context.MODE_PRIVATE).getBoolean("USER_SYNC_WITHSERVER", true));

        // A freshly created service gets a new token. It alone must carry the token to the backend
        // for user 1001.
        Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken("renewed");
        waitFor(() -> "renewed".equals(backend.getFcm("1001")));
    }
}
