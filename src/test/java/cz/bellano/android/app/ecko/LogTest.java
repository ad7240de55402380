/*
 * Tests the app's logging. With the app's trees, Timber logs above verbose should reach both a
 * local SQLite log table and the Crashlytics log, with exceptions reported as exceptions. A
 * CrashReportingTree planted with other flags should keep logs local and leave out the helper's
 * own tag. An uncaught exception on any thread should show a toast chosen from its type and
 * message, ending with the device id, and then be handed on to the handler that was there before.
 */
package cz.bellano.android.app.ecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.provider.Settings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.bellano.android.app.ecko.util.CrashReportingTree;
import cz.bellano.android.app.ecko.util.LogControllerDbHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import timber.log.Timber;

/** The log's three ways out, and the crash toast. */
public class LogTest extends EckoTestCase {

    /**
     * Each table row yields two strings, so assertions can match either "level message throwable"
     * or "tag: message"; a null column prints as "null".
     */
    private static List<String> table(Context context) {
        List<String> rows = new ArrayList<>();
        try (LogControllerDbHelper helper = new LogControllerDbHelper(context);
             Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT level, message, throwable, tag FROM log", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
                rows.add(cursor.getString(3) + ": " + cursor.getString(1));
            }
        }
        return rows;
    }

    private static String crashlytics() {
        // Crashlytics output is read back from the Logcat lines that Robolectric captured under
        // the Crashlytics tag, joined by newlines.
        return ShadowLog.getLogsForTag(FirebaseCrashlytics.TAG).stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void logsAboveVerboseReachTheTableAndCrashlytics() {
        Context context = RuntimeEnvironment.getApplication();
        // This key is present before any log call in the test, so it comes from the app's
        // start-up.
        assertTrue(crashlytics().contains("key: Model=" + android.os.Build.MODEL));

        // Verbose is the level expected to be kept out of both the table and Crashlytics.
        Timber.v("quiet");
        Timber.i("opened");
        Timber.tag("Gallery").d("paged");
        Timber.w(new IllegalStateException("boom"), "careful");
        List<String> rows = table(context);
        // The trailing "null" is the empty throwable column of a log without an exception.
        assertTrue(rows.contains("INFO opened null"));
        assertTrue(rows.contains("Gallery: paged"));
        assertTrue(rows.stream().anyMatch(row -> row.startsWith("WARN careful") && row.contains("IllegalStateException: boom")));
        assertTrue(rows.stream().noneMatch(row -> row.contains("quiet")));

        String reports = crashlytics();
        assertTrue(reports.contains("INFO") && reports.contains("opened"));
        assertTrue(reports.contains("exception: java.lang.IllegalStateException: boom"));
        // A plain log must not be reported as an exception.
        assertTrue(!reports.contains("quiet") && !reports.contains("exception: opened"));
    }

    @Test
    public void deactivatedCrashlyticsAndTheHelpersOwnLogsStayOut() {
        Context context = RuntimeEnvironment.getApplication();
        // Only this tree receives the logs below, so the app's own trees play no part.
        Timber.uprootAll();
        Timber.plant(new CrashReportingTree(context, false, true));
        // Earlier Crashlytics lines are cleared, so the empty check sees only this test's output.
        ShadowLog.clear();

        Timber.e("local only");
        // Logs under the helper's own tag must not be written to the table.
        Timber.tag("LogControllerDbHelper").i("own");
        assertEquals("", crashlytics());
        List<String> rows = table(context);
        assertTrue(rows.contains("ERROR local only null"));
        assertTrue(rows.stream().noneMatch(row -> row.contains("own")));
    }

    @Test
    public void aCrashShowsItsToastAndHandsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed device id makes the expected toast text known in advance.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<>());
        // Records whatever the app hands on, in place of the real default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        ((Ecko) context).onCreate(); // takes the handler that was there before it
        // This is the handler that Ecko's onCreate installed.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        Throwable[] crashes = {new SQLiteDatabaseCorruptException(), new OutOfMemoryError(),
                new UnsupportedOperationException("Can't convert to dimension: type=0x12"),
                new IndexOutOfBoundsException("setSpan (4 ... 9) ends beyond length 6"),
                new IndexOutOfBoundsException("Index 3 out of bounds for length 2")};
        // texts[i] is the expected toast for crashes[i]. The two IndexOutOfBoundsExceptions expect
        // different texts, so the choice also depends on the message.
        int[] texts = {R.string.generic_error_last_sql, R.string.generic_error_last_memory,
                R.string.error_UnsupportedOperationException, R.string.error_IndexOutOfBoundsException,
                R.string.generic_error_last};
        List<Thread> threads = new ArrayList<>();
        try {
            for (Throwable crash : crashes) {
                // Each crash is raised on a new thread, not on the main thread.
                Thread thread = new Thread(() -> handler.uncaughtException(Thread.currentThread(), crash));
                thread.start();
                threads.add(thread);
                Thread.sleep(300);
            }
            for (Thread thread : threads) thread.join();
        } finally {
            // Restored in finally, so a failure does not leave the recording handler in place for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // Every crash, including the OutOfMemoryError, must be handed on.
        assertEquals(crashes.length, handedOn.size());
        for (int text : texts) {
            // Each toast is the chosen text, a space, "Id: " and the device id set above.
            assertTrue(ShadowToast.showedToast(context.getString(text) + " Id: a1b2"));
        }
    }
}
