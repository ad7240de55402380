/*
 * Exercises the main screen against the local backend. It covers the start under the default user
 * with its featured first row and category headers, the drawer's category list, and an article
 * with its gallery, recommended articles and tags. It also covers refreshing by pull. Some tests
 * rebuild the activity while a load is in flight and count GetArticle log lines to see each answer
 * arrive without a crash. The last tests call ArticlesController directly through load(), which
 * passes its own callback as the screens do. They check that backend messages become a
 * BackendError and that lists come from memory unless a refresh is forced.
 */
package cz.bellano.android.app.ecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;

import cz.bellano.android.app.ecko.data.LoginDataSource;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.data.Result;
import cz.bellano.android.app.ecko.data.model.Article;
import cz.bellano.android.app.ecko.data.model.ArticleSummary;
import cz.bellano.android.app.ecko.data.model.Category;
import cz.bellano.android.app.ecko.errors.BackendError;
import cz.bellano.android.app.ecko.errors.NetworkError;
import cz.bellano.android.app.ecko.network.ArticlesController;
import cz.bellano.android.app.ecko.network.OnLoadFinishCallback;
import cz.bellano.android.app.ecko.network.OnLoadFinishedCallbackInfo;
import cz.bellano.android.app.ecko.ui.article.ArticleFragment;
import cz.bellano.android.app.ecko.ui.main.ArticlesListFragment;
import cz.bellano.android.app.ecko.ui.main.MainActivity;
import cz.bellano.android.app.ecko.util.CrashReportingTree;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import timber.log.Timber;

/** The start, the lists, an article, errors and caches. */
public class MainScreenTest extends EckoTestCase {

    @Test
    public void startSignsInTheDefaultUserAndShowsEveryCategoryInOrder() throws Exception {
        MainActivity activity = startApp();

        assertNotNull(Ecko.getInstance());
        // On start the app plants its Timber trees; the first must be the crash-reporting one.
        assertTrue(Timber.forest().get(0) instanceof CrashReportingTree);
        LoginRepository loginRepository = LoginRepository.getInstance(new LoginDataSource(), activity);
        // With nobody signed in, the app signs in the default user, whose id is "0".
        assertTrue(loginRepository.isLoggedIn());
        assertEquals("0", loginRepository.getId());

        // hlavni and aktuality are left out; the first row is featured, each category's first shows its title
        assertEquals(6, rows(activity));
        assertTrue(((ArticleSummary) articles(activity).getAdapter().getItem(0)).isFeatured());
        assertEquals("Nová tramvajová linka spojí nádraží s nemocnicí", text(row(activity, 0), R.id.tv_title));
        assertEquals(null, text(row(activity, 1), R.id.tv_category_title));
        // The row shows the publication date as day.month.year, here "07.12.2026".
        assertEquals("07.12.2026", text(row(activity, 1), R.id.tv_published_at));
        assertEquals("Sport", text(row(activity, 2), R.id.tv_category_title));
        assertEquals(null, text(row(activity, 3), R.id.tv_category_title));
        assertEquals("Kultura", text(row(activity, 4), R.id.tv_category_title));
    }

    @Test
    public void withTheBackendDownThePersonSeesTheNetworkError() throws Exception {
        // With the backend down, requests fail to connect and the app shows a network failure
        // toast. The finally block restarts the backend on the port it had, so the address the app
        // uses answers again.
        backend.stop();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            waitForToast("Network failure");
        } finally {
            backend.start(backend.getPort());
        }
    }

    @Test
    public void drawerListsTheCategoriesAndOpensOne() throws Exception {
        MainActivity activity = startApp();
        activity.openLeftMainMenuDrawerMenu();
        ListView categories = activity.findViewById(R.id.lv_categories);
        waitFor(() -> categories.getAdapter() != null);
        // The adapter's items are the category titles as plain strings.
        assertEquals(3, categories.getAdapter().getCount());
        assertEquals("Zprávy z kraje", categories.getAdapter().getItem(0));

        // Position 1 opens the second category. It shows that category alone: two rows, none
        // featured, the first headed by the title "Sport".
        categories.performItemClick(null, 1, 1);
        waitFor(() -> shown(activity) instanceof ArticlesListFragment && rows(activity) == 2);
        assertEquals("Sport", text(row(activity, 0), R.id.tv_category_title));
        assertEquals("Hokejisté vyhráli derby po nájezdech", text(row(activity, 0), R.id.tv_title));
        assertFalse(((ArticleSummary) articles(activity).getAdapter().getItem(0)).isFeatured());
    }

    @Test
    public void anArticleShowsItsPartsAndItsTagsOpenTheirList() throws Exception {
        MainActivity activity = startApp();
        // Row 0 is the featured article. Clicking it shows an ArticleFragment, whose view appears
        // only after a wait.
        row(activity, 0).performClick();
        waitFor(() -> shown(activity) instanceof ArticleFragment && shown(activity).getView() != null);
        View article = shown(activity).getView();

        assertEquals("Nová tramvajová linka spojí nádraží s nemocnicí", text(article, R.id.tv_title));
        // The content view's text can carry surrounding whitespace, hence trim.
        assertEquals("Dopravní podnik otevře novou linku v březnu. Tramvaje pojedou každých deset minut.",
                text(article, R.id.tv_content).trim());
        // Two gallery pages and two recommended article views, both built from the article's
        // answer.
        assertEquals(2, ((ViewPager) article.findViewById(R.id.vp_gallery)).getAdapter().getCount());
        LinearLayout recommended = article.findViewById(R.id.ll_articles);
        assertEquals(2, recommended.getChildCount());
        FlexboxLayout tags = article.findViewById(R.id.fl_tags);
        // Joining the first three tag views gives "doprava,Brno". So child 1 is the separator, and
        // children 0 and 2 are the tags doprava and Brno.
        assertEquals("doprava,Brno", text(tags, 0) + text(tags, 1) + text(tags, 2));

        // a recommended article opens in its turn
        recommended.getChildAt(1).performClick();
        // Waits for a view other than the old one, because the recommended article replaces the
        // fragment shown.
        waitFor(() -> shown(activity).getView() != article && shown(activity).getView() != null);
        assertEquals("Hokejisté vyhráli derby po nájezdech", text(shown(activity).getView(), R.id.tv_title));
        // Back returns to the first article with a rebuilt view. The lookups below therefore go
        // through shown() again instead of the old article view.
        activity.onBackPressed();
        waitFor(() -> shown(activity).getView() != null && shown(activity) instanceof ArticleFragment);

        // the tag Brno: articles of three categories
        ((FlexboxLayout) shown(activity).getView().findViewById(R.id.fl_tags)).getChildAt(2).performClick();
        // Child 2 is the tag Brno. Its list has three rows, and row 0 shows no category title.
        waitFor(() -> shown(activity) instanceof ArticlesListFragment && rows(activity) == 3);
        assertEquals(null, text(row(activity, 0), R.id.tv_category_title));

        // back to the article, and tv_back to the main screen
        activity.onBackPressed();
        waitFor(() -> shown(activity) instanceof ArticleFragment && shown(activity).getView() != null);
        // tv_back leaves the article for the six-row main list, while onBackPressed above went
        // back only one step.
        shown(activity).getView().findViewById(R.id.tv_back).performClick();
        waitFor(() -> shown(activity) instanceof ArticlesListFragment && rows(activity) == 6);
    }

    @Test
    public void pullingAnArticleToRefreshShowsItsNewGallery() throws Exception {
        MainActivity activity = startApp();
        Article kept = new Article(); // the phone's copy of article 101, from before its second picture
        kept.setId("101");
        kept.setTitle("Tramvaj");
        kept.setPreview("");
        kept.setContent("");
        // A single picture, so the opened article starts with a one-page gallery, while the
        // backend's copy has two.
        kept.getGallery().add(backend.getHostUrl() + "/files/tramvaj.jpg");
        // The fragment first shows the copy passed in, which is why the gallery starts at one page
        // before any load.
        activity.openArticle(kept);
        waitFor(() -> shown(activity) instanceof ArticleFragment && shown(activity).getView() != null);
        ViewPager gallery = shown(activity).getView().findViewById(R.id.vp_gallery);
        assertEquals(1, gallery.getAdapter().getCount());

        // Pulling to refresh loads article 101 from the backend and brings its second page.
        pullToRefresh(shown(activity).getView());
        waitFor(() -> gallery.getAdapter().getCount() == 2);
    }

    @Test
    public void leavingTheScreenBeforeAnArticleComesKeepsTheAppRunning() throws Exception {
        // A controller is kept so the activity can be recreated mid-load; phone.get() gives the
        // current instance after each recreate.
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> rows(phone.get()) == 6);
        row(phone.get(), 0).performClick();
        // Recreated right after the click, while article 101 is loading. The answer must still be
        // logged once, with the screen that asked for it gone.
        phone.recreate();
        waitForLog("GetArticle response (101)", 1);

        // the same from an article's recommended article
        waitFor(() -> rows(phone.get()) == 6);
        row(phone.get(), 0).performClick();
        waitFor(() -> shown(phone.get()) instanceof ArticleFragment && shown(phone.get()).getView() != null);
        ((LinearLayout) shown(phone.get()).getView().findViewById(R.id.ll_articles)).getChildAt(1).performClick();
        // Recreated while recommended article 201 loads.
        phone.recreate();
        waitForLog("GetArticle response (201)", 1);

        // and from pulling an article to refresh it
        waitFor(() -> shown(phone.get()) instanceof ArticleFragment && shown(phone.get()).getView() != null);
        pullToRefresh(shown(phone.get()).getView());
        // Recreated while the refresh of 101 loads. The expected count is 2 because the first
        // response for 101 was logged earlier in this test.
        phone.recreate();
        waitForLog("GetArticle response (101)", 2);

        // leaving by the home button instead: the article is there on return
        phone.get().onBackPressed();
        waitFor(() -> rows(phone.get()) == 6);
        row(phone.get(), 1).performClick();
        // Pausing, saving state and stopping mimics the home button: the activity lives on, the
        // answer for 102 arrives while it is stopped, and after start and resume the article is
        // shown.
        phone.pause().saveInstanceState(new Bundle()).stop();
        waitForLog("GetArticle response (102)", 1);
        phone.start().resume();
        waitFor(() -> shown(phone.get()) instanceof ArticleFragment && shown(phone.get()).getView() != null);
    }

    private static void waitForLog(String text, long times) throws Exception {
        // Counts every matching line logged so far, so times is a running total for the test, not
        // a count since the last call.
        waitFor(() -> ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith(text)).count() == times);
    }

    private static String text(FlexboxLayout tags, int index) {
        // Every child of the tag layout is a TextView, the separator included.
        return ((TextView) tags.getChildAt(index)).getText().toString();
    }

    /** Loads through the controller as the screens do, and hands back what came. */
    private static Result load(java.util.function.Consumer<OnLoadFinishCallback> call) throws Exception {
        // Carries the result from the callback to the waiting test; waitFor polls it until it is
        // set, whether success or error.
        AtomicReference<Result> result = new AtomicReference<>();
        // The consumer chooses the controller method; it receives the callback as a screen's own
        // would be passed.
        call.accept(new OnLoadFinishCallback() {
            @Override
            public void loaded(OnLoadFinishedCallbackInfo info, Result output) {
                result.set(output);
            }

            @Override
            public OnLoadFinishedCallbackInfo getInfo() {
                return new OnLoadFinishedCallbackInfo("Test", 0, RuntimeEnvironment.getApplication());
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void theBackendsMessageBecomesABackendError() throws Exception {
        MainActivity activity = startApp();
        LoginRepository loginRepository = LoginRepository.getInstance(new LoginDataSource(), activity);
        // The slug pocasi is not among the backend's categories, so the answer is a message
        // instead of articles.
        Result result = load(callback -> ArticlesController.getInstance()
                .getArticles(loginRepository, new Category("Počasí", "9", "pocasi"), callback, false));

        // The controller wraps that message in a BackendError, and processError shows the message
        // text as a toast.
        assertTrue(((Result.Error) result).getError() instanceof BackendError);
        Result.Error.processError(activity, result);
        waitForToast("Category not found");
    }

    @Test
    public void listsComeFromMemoryUnlessForced() throws Exception {
        MainActivity activity = startApp();
        LoginRepository loginRepository = LoginRepository.getInstance(new LoginDataSource(), activity);
        // With the backend down, only lists already held in memory can succeed.
        backend.stop();
        try {
            // Categories were loaded when the app started, so an unforced load is served from
            // memory.
            assertTrue(load(callback -> ArticlesController.getInstance()
                    .getCategories(loginRepository, callback, false)) instanceof Result.Success);
            // Articles for "Brno" were never fetched in this test, so nothing is held and the load
            // fails.
            assertTrue(load(callback -> ArticlesController.getInstance()
                    .getArticles(loginRepository, "Brno", callback, false)) instanceof Result.Error);
            // Forcing skips memory, so the request is made and fails with a NetworkError.
            Result forced = load(callback -> ArticlesController.getInstance()
                    .getCategories(loginRepository, callback, true));
            assertTrue(((Result.Error) forced).getError() instanceof NetworkError);
        } finally {
            backend.start(backend.getPort());
        }
    }
}
