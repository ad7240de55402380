/*
 * Hosts the app's screens in one fragment container, plus a drawer that lists the categories and a
 * log-in/log-out entry. On first creation it opens the main article list if LoginRepository
 * already has a signed-in user; otherwise it first signs in the default user. A news id from a
 * tapped push message is kept and opened right after the main screen. Fragments ask for navigation
 * through NavigationCallbacks. show pushes each new screen onto the back stack, while openMain
 * clears the stack. Logging in or out clears the ArticlesController before content loads again.
 */
package cz.bellano.android.app.ecko.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cz.bellano.android.app.ecko.R;
import cz.bellano.android.app.ecko.data.LoginDataSource;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.data.Result;
import cz.bellano.android.app.ecko.data.model.Article;
import cz.bellano.android.app.ecko.data.model.ArticleSummary;
import cz.bellano.android.app.ecko.data.model.Category;
import cz.bellano.android.app.ecko.network.ArticlesController;
import cz.bellano.android.app.ecko.network.OnLoadFinishCallback;
import cz.bellano.android.app.ecko.network.OnLoadFinishedCallbackInfo;
import cz.bellano.android.app.ecko.services.FcmMessagingService;
import cz.bellano.android.app.ecko.ui.article.ArticleFragment;
import cz.bellano.android.app.ecko.ui.login.LoginActivity;
import cz.bellano.android.app.ecko.ui.navigation.NavigationCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the screens of the app in one container, and the menu drawer.
 */
public class MainActivity extends FragmentActivity implements NavigationCallbacks
{
    /**
     * This request code is matched in onActivityResult to recognise the LoginActivity result.
     */
    private static final int REQUEST_LOGIN = 1;

    private LoginRepository loginRepository;

    private DrawerLayout drawerLayout;

    private TextView tvLogin;

    private ListView lvCategories;

    /**
     * Refilled each time the drawer opens; item clicks index into it by position, so it must stay
     * in the adapter's order.
     */
    private List<Category> categories = new ArrayList<>();

    /** The article that a tapped push message announced, opened once the main screen is there. */
    private long newsId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loginRepository = LoginRepository.getInstance(new LoginDataSource(), getApplicationContext());

        drawerLayout = findViewById(R.id.drawer_layout);
        tvLogin = findViewById(R.id.tv_login);
        lvCategories = findViewById(R.id.lv_categories);

        tvLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                drawerLayout.closeDrawers();
                // The same entry logs in while the default user is signed in and logs out
                // otherwise; its label is set in openLeftMainMenuDrawerMenu.
                if (loginRepository.isDefaultUser())
                {
                    startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), REQUEST_LOGIN);
                }
                else
                {
                    // After logging out, the controller is cleared and the default user is signed
                    // in again; success then reopens the main screen.
                    loginRepository.logout();
                    ArticlesController.getInstance().Clear();
                    loginDefaultUser();
                }
            }
        });

        lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                drawerLayout.closeDrawers();
                // The position maps straight into categories, because the adapter's titles were
                // built from this list in the same order.
                show(ArticlesListFragment.newInstance(categories.get(position), null));
            }
        });

        // This runs only on a fresh start. After a recreation the fragment manager restores the
        // shown screen, so neither login nor openMain runs again, and the news extra is not read
        // again.
        if (savedInstanceState == null)
        {
            // The id is -1 when the intent has no extra; openMain opens the news only for ids
            // above 0.
            newsId = getIntent().getLongExtra(FcmMessagingService.NEWS_ID, -1);
            if (loginRepository.isLoggedIn())
                openMain();
            else
                loginDefaultUser();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login, or any other result code, leaves the current screen as it is.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK)
        {
            // Clear runs before openMain, so the main list's loads come after it for the newly
            // signed-in user.
            ArticlesController.getInstance().Clear();
            openMain();
        }
    }

    /**
     * Signs in the user that LoginRepository gives when nobody is signed in, then opens the main screen.
     */
    private void loginDefaultUser()
    {
        // getId supplies the id to sign in with. On failure only a toast is shown and no screen is
        // opened.
        loginRepository.login(loginRepository.getId(), new OnLoadFinishCallback()
        {
            @Override
            public void loaded(OnLoadFinishedCallbackInfo info, Result result)
            {
                if (result instanceof Result.Success)
                    openMain();
                else
                    Result.Error.processError(MainActivity.this, result);
            }

            @Override
            public OnLoadFinishedCallbackInfo getInfo()
            {
                return new OnLoadFinishedCallbackInfo("DefaultUser", 0, MainActivity.this);
            }
        });
    }

    @Override
    public void openMain()
    {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so the main
        // screen has nothing under it.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Unlike show, this does not call addToBackStack, so the main list becomes the base of the
        // stack.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new ArticlesListFragment())
                .commit();
        // openNews runs after the main screen's transaction is committed, so the article opens on
        // top of the list and pressing back returns to the list.
        if (newsId > 0)
            openNews();
    }

    private void openNews()
    {
        // Only the id is set; getArticle fetches the full article from that summary.
        ArticleSummary news = new ArticleSummary();
        news.setId(String.valueOf(newsId));
        // The id is reset before the request, so a later openMain, such as the one after a login,
        // does not open the same news again.
        newsId = -1;
        ArticlesController.getInstance().getArticle(loginRepository, news, new OnLoadFinishCallback()
        {
            @Override
            public void loaded(OnLoadFinishedCallbackInfo info, Result result)
            {
                if (result instanceof Result.Success)
                    openArticle((Article) ((Result.Success) result).getData());
                else
                    Result.Error.processError(MainActivity.this, result);
            }

            @Override
            public OnLoadFinishedCallbackInfo getInfo()
            {
                return new OnLoadFinishedCallbackInfo("GetArticle", 0, MainActivity.this);
            }
        }, false);
    }

    @Override
    public void openByTag(String tag)
    {
        show(ArticlesListFragment.newInstance(null, tag));
    }

    @Override
    public void openArticle(Article article)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ArticleFragment.ARTICLE, article);
        ArticleFragment fragment = new ArticleFragment();
        fragment.setArguments(bundle);
        show(fragment);
    }

    @Override
    public void openLeftMainMenuDrawerMenu()
    {
        // The label is refreshed every time the drawer opens, because the login state may have
        // changed since.
        tvLogin.setText(loginRepository.isDefaultUser() ? R.string.log_in : R.string.log_out);

        // The drawer opens at once below; the category list fills in when this answer arrives.
        ArticlesController.getInstance().getCategories(loginRepository, new OnLoadFinishCallback()
        {
            @Override
            public void loaded(OnLoadFinishedCallbackInfo info, Result result)
            {
                if (result instanceof Result.Success)
                {
                    // This replaces the list that item clicks index into, keeping the same order
                    // as the titles built next.
                    categories = (List<Category>) ((Result.Success) result).getData();
                    List<String> titles = new ArrayList<>();
                    for (Category category : categories)
                        titles.add(category.getTitle());
                    lvCategories.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, titles));
                }
                else
                {
                    Result.Error.processError(MainActivity.this, result);
                }
            }

            @Override
            public OnLoadFinishedCallbackInfo getInfo()
            {
                return new OnLoadFinishedCallbackInfo("GetCategories", 0, MainActivity.this);
            }
        }, false);

        drawerLayout.openDrawer(GravityCompat.START);
    }

    private void show(Fragment fragment)
    {
        // Every screen shown this way goes on the back stack. commitAllowingStateLoss lets
        // callbacks that arrive after the activity's state was saved still switch screens, though
        // such a change can be lost on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
