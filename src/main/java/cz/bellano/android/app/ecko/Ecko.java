/*
 * Application subclass that sets up process-wide services at startup: it plants a Timber tree
 * built from a resource flag, publishes itself through a static instance, replaces the default
 * uncaught-exception handler and records device details as Crashlytics keys. The static accessors
 * only return usable values after onCreate has stored the instance. On a crash, the new handler
 * shows a toast describing the error with the device's Android ID, waits, then hands the crash to
 * the handler that was installed before.
 */
package cz.bellano.android.app.ecko;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.bellano.android.app.ecko.network.Server;
import cz.bellano.android.app.ecko.util.CrashReportingTree;

import java.util.Locale;

import timber.log.Timber;

public class Ecko extends Application {
    private static Ecko sInstance;

    /**
     * Relies on sInstance having been set in onCreate; called earlier, it dereferences null.
     */
    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    public static synchronized Ecko getInstance() {
        return sInstance;
    }

    private static Server mServer = null;

    /**
     * Fetches the Server singleton on the first call and caches it in a static field for later
     * calls; the null check is not synchronized.
     */
    public Server getServer() {
        if (mServer == null){
            mServer = Server.getInstance(getApplicationContext());
        }
        return mServer;
    }

    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    @Override
    public void onCreate() {
        super.onCreate();


        boolean isFirebaseAnalyticsDeactivated = getApplicationContext().getResources().getBoolean(R.bool.FIREBASE_ANALYTICS_DEACTIVATED);

        Timber.plant(new CrashReportingTree(getApplicationContext(), false, isFirebaseAnalyticsDeactivated));
        sInstance = this;
        Timber.d("Ecko created");

        // Kept so that the replacement handler can still pass each crash on to the previous
        // handler after its toast.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {


            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // A Toast needs a thread with a running Looper, so a fresh thread prepares one,
                // shows the toast and then loops.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                         String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                        boolean isKnown = false;
                        // The cases are tried in order and the first match wins; anything
                        // unmatched keeps this generic text. For example, an
                        // UnsupportedOperationException whose message starts with "Can't convert
                        // to dimension: type" gets its own string, while one with any other
                        // message, or a null message, stays generic.
                        String message = getApplicationContext().getResources().getString(R.string.generic_error_last);
                        if (throwable instanceof SQLiteDatabaseCorruptException){
                            isKnown = true;
                            message = getApplicationContext().getResources().getString(R.string.generic_error_last_sql);
                        }
                        if (!isKnown){
                            if (throwable instanceof OutOfMemoryError){
                                isKnown = true;
                                message = getApplicationContext().getResources().getString(R.string.generic_error_last_memory);
                            }
                        }
                        if (!isKnown){
                            if (throwable instanceof UnsupportedOperationException){
                                if (throwable.getMessage() != null
                                        && throwable.getMessage().startsWith("Can't convert to dimension: type")) {
                                    isKnown = true;
                                    message = getApplicationContext().getResources().getString(R.string.error_UnsupportedOperationException);
                                }
                            }
                        }
                        if (!isKnown){
                            if (throwable instanceof IndexOutOfBoundsException){
                                if (throwable.getMessage() != null && throwable.getMessage().startsWith("setSpan" )){
                                    isKnown = true;
                                    message = getApplicationContext().getResources().getString(R.string.error_IndexOutOfBoundsException);
                                }
                            }
                        }
                        // The device ID is appended so that the user can quote it, giving text
                        // such as "<message> Id: <android id>".
                        Toast.makeText(getApplicationContext(),  message + " Id: " + androidId, Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }
                }.start();
                try {
                    Thread.sleep(5000); //time duration to allow the toast message to be shown.
                } catch (InterruptedException e) {

                }
                // Forwarding last lets the previous handler do its usual crash handling only after
                // the toast has had time to appear; an interrupted sleep just shortens the wait.
                defaultExceptionHandler.uncaughtException(thread, throwable);
            }
        });

        // Failures while collecting device details are logged and swallowed so that they cannot
        // abort startup.
        try{
            logDeviceInfo();
        } catch (Exception ex){
            Timber.e(ex, "Will skip");
        }

    }

    private void logDeviceInfo(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        InputMethodSubtype ims = imm.getCurrentInputMethodSubtype();
        // Stays "unknown" when no input method subtype is active. Otherwise the subtype's locale
        // string becomes a Locale whose language name is given in the default locale; for example,
        // "cs" gives "Czech" under an English default.
        String language = "unknown";
        if (ims != null){
            String sLanguage = ims.getLocale();
            Locale locale = new Locale(sLanguage);
            language = locale.getDisplayLanguage();
        }

        // The Android ID is set both as the Crashlytics user id and as a custom key, so reports
        // can be matched by either one.
        FirebaseCrashlytics.getInstance().setUserId(Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        FirebaseCrashlytics.getInstance().setCustomKey("Language", language);
        FirebaseCrashlytics.getInstance().setCustomKey("Model", Build.MODEL);
        FirebaseCrashlytics.getInstance().setCustomKey("Manufacturer", Build.MANUFACTURER);
        FirebaseCrashlytics.getInstance().setCustomKey("Product", Build.PRODUCT);
        FirebaseCrashlytics.getInstance().setCustomKey("AndroidId", Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        FirebaseCrashlytics.getInstance().setCustomKey("DPI", getResources().getDisplayMetrics().densityDpi);
    }
}
