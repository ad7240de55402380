/*
 * Base class for Robolectric tests. Before each test it makes sure one local NewsBackend serves
 * the stub news file. It points the app at that backend through the ecko.host system property,
 * registers Picasso's provider, and resets the LoginRepository and ArticlesController singletons
 * so each test starts a fresh app. Helpers then start MainActivity and run the main looper until a
 * condition holds. Other helpers read the article list, its rows and their texts, the shown
 * fragment and toasts.
 */
package cz.bellano.android.app.ecko;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.PicassoProvider;

import backend.NewsBackend;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.network.ArticlesController;
import cz.bellano.android.app.ecko.ui.main.MainActivity;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import timber.log.Timber;

/**
 * Does the phone's part for the app's tests: the backend stand-in, started once, and a fresh app each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EckoTestCase {
    /**
     * The backend is static: it is started on first use, shared by later tests and never stopped
     * here.
     */
    protected static NewsBackend backend;

    @Before
    public void phone() throws Exception {
        if (backend == null) {
            backend = new NewsBackend(Paths.get("stubs/backend/news.json"), 60_000);
            backend.start(0);
            // Set only after the backend has started, so its URL is known; every later test sees
            // the same value.
            System.setProperty("ecko.host", backend.getHostUrl());
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
        // the app's singletons outlive a test; a phone starts each app anew
        reset(LoginRepository.class, "instance");
        reset(ArticlesController.class, "mInstance");
    }

    @After
    public void uproot() {
        // Removes the trees planted during a test, so they do not receive the next test's logs.
        Timber.uprootAll();
    }

    /**
     * Sets a static field to null by reflection; the name must match the declared private field
     * exactly, or getDeclaredField throws NoSuchFieldException.
     */
    protected static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper, as the phone does, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, each with a 20 ms sleep (about ten seconds plus looper time), before
        // the test fails. The looper is idled before the first check, so a condition that already
        // holds still runs pending tasks once.
        for (int i = 0; i < 500; i++) {
            // idle runs the tasks queued on the main looper, including answers posted there by
            // other threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static MainActivity startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app counts as started once the article list has at least one row, so a main screen
        // with no articles times out.
        waitFor(() -> rows(activity) > 0);
        return activity;
    }

    protected static ListView articles(MainActivity activity) {
        return activity.findViewById(R.id.lv_articles);
    }

    protected static View row(MainActivity activity, int position) {
        ListView list = articles(activity);
        return list.getAdapter().getView(position, null, list);
    }

    /** The text that a view shows, or null where it is hidden or absent. */
    protected static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A view that is INVISIBLE or GONE counts as hidden.
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Pulls the screen down, as the person does to refresh it. */
    protected static void pullToRefresh(View root) throws Exception {
        // Reads SwipeRefreshLayout's private listener field and calls it directly, so no touch
        // gesture is simulated; this depends on the field's name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.pullToRefresh))).onRefresh();
    }

    protected static int rows(MainActivity activity) {
        ListView list = articles(activity);
        // Returns 0 before the fragment's view exists, or before its first show sets an adapter.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }
}
