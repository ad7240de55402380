/*
 * Shows a pull-to-refresh list of article summaries in one of three modes, chosen from its
 * arguments: the articles of a tag, the articles of one category, or, with neither, the articles
 * of every category merged into one list. Each load goes to the ArticlesController singleton
 * together with the LoginRepository. Each answer comes back to a ListCallback, which drops it once
 * the fragment has no context, shows errors as toasts, and otherwise passes the typed list on.
 * Tapping a row fetches the full article behind a progress dialog and hands it to the host
 * activity through NavigationCallbacks, which that activity must implement.
 */
package cz.bellano.android.app.ecko.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.bellano.android.app.ecko.R;
import cz.bellano.android.app.ecko.adapter.ArticlesListAdapter;
import cz.bellano.android.app.ecko.data.LoginDataSource;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.data.Result;
import cz.bellano.android.app.ecko.data.model.Article;
import cz.bellano.android.app.ecko.data.model.ArticleSummary;
import cz.bellano.android.app.ecko.data.model.Category;
import cz.bellano.android.app.ecko.network.ArticlesController;
import cz.bellano.android.app.ecko.network.OnLoadFinishCallback;
import cz.bellano.android.app.ecko.network.OnLoadFinishedCallbackInfo;
import cz.bellano.android.app.ecko.ui.navigation.CustomFragment;
import cz.bellano.android.app.ecko.ui.navigation.NavigationCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of articles: of every category (the main screen), of one category, or of one tag.
 */
public class ArticlesListFragment extends CustomFragment implements ArticlesListAdapter.OnClickListener
{
    /**
     * These argument keys are shared by newInstance, which writes them, and onCreate, which reads
     * them back.
     */
    public static final String CATEGORY = "Category";
    public static final String TAG_NAME = "Tag";

    private LoginRepository loginRepository;

    private Category category;

    private String tag;

    private ListView lvArticles;

    private SwipeRefreshLayout pullToRefresh;

    /**
     * Either argument may be null. A non-null tag wins over the category in load, and both null
     * mean the main screen.
     */
    public static ArticlesListFragment newInstance(Category category, String tag)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(CATEGORY, category);
        bundle.putString(TAG_NAME, tag);
        ArticlesListFragment fragment = new ArticlesListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loginRepository = LoginRepository.getInstance(new LoginDataSource(), getContext());

        // MainActivity creates the main screen with the plain constructor, so there are no
        // arguments. Both fields then stay null, which load treats as the all-categories mode.
        if (getArguments() != null)
        {
            category = (Category) getArguments().getSerializable(CATEGORY);
            tag = getArguments().getString(TAG_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_articles, container, false);

        // The host context is cast to NavigationCallbacks, so a host that does not implement it
        // makes these taps throw ClassCastException.
        rootView.findViewById(R.id.drawer_menu_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((NavigationCallbacks) getContext()).openLeftMainMenuDrawerMenu();
            }
        });

        rootView.findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((NavigationCallbacks) getContext()).openMain();
            }
        });

        lvArticles = rootView.findViewById(R.id.lv_articles);

        pullToRefresh = rootView.findViewById(R.id.pullToRefresh);
        // A pull passes force as true down to ArticlesController; the first load, when the view is
        // created, passes false.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                load(true);
            }
        });

        // The load starts here rather than in onCreate because show needs lvArticles and
        // pullToRefresh, which exist only after inflation.
        load(false);

        return rootView;
    }

    private void load(final boolean force)
    {
        OnLoadFinishCallback callback = new ListCallback<ArticleSummary>()
        {
            @Override
            void loaded(List<ArticleSummary> articles)
            {
                // In a single category's list the first row is marked first; in a tag's list no
                // row is.
                mark(articles, category != null);
                show(articles);
            }
        };

        // The checks run in this order: tag, then category, then neither, which means the main
        // screen.
        if (tag != null)
            ArticlesController.getInstance().getArticles(loginRepository, tag, callback, force);
        else if (category != null)
            ArticlesController.getInstance().getArticles(loginRepository, category, callback, force);
        else
            ArticlesController.getInstance().getCategories(loginRepository, new ListCallback<Category>()
            {
                @Override
                void loaded(List<Category> categories)
                {
                    loadCategories(categories, 0, new ArrayList<ArticleSummary>(), force);
                }
            }, force);
    }

    /**
     * Loads the articles of each category in turn and shows them all in one list.
     */
    private void loadCategories(final List<Category> categories, final int index, final List<ArticleSummary> all, final boolean force)
    {
        // The recursion ends when index reaches the list size; with no categories at all it ends
        // at once and shows an empty list.
        if (index == categories.size())
        {
            // Only the first article overall is featured, because mark cleared featured on every
            // row. For example, if category A has 0 articles and category B has 3, B's first row
            // is both first and featured.
            if (all.size() > 0)
                all.get(0).setFeatured(true);
            show(all);
            return;
        }

        // Each request starts only from the previous one's callback, so articles are appended in
        // category order. An error on any category stops the chain after its toast, and nothing is
        // shown.
        ArticlesController.getInstance().getArticles(loginRepository, categories.get(index), new ListCallback<ArticleSummary>()
        {
            @Override
            void loaded(List<ArticleSummary> articles)
            {
                mark(articles, true);
                all.addAll(articles);
                loadCategories(categories, index + 1, all, force);
            }
        }, force);
    }

    /**
     * The flags are changed in place on the given summaries: first is set only on index 0 and only
     * when markFirst is true, and featured is cleared on all of them.
     */
    private void mark(List<ArticleSummary> articles, boolean markFirst)
    {
        for (int i = 0; i < articles.size(); i++)
        {
            articles.get(i).setFirst(markFirst && i == 0);
            articles.get(i).setFeatured(false);
        }
    }

    private void show(List<ArticleSummary> articles)
    {
        // This stops the refresh spinner for both pulled and initial loads; each call replaces the
        // list with a new adapter.
        pullToRefresh.setRefreshing(false);
        lvArticles.setAdapter(new ArticlesListAdapter(getContext(), articles, this));
    }

    @Override
    public void onClick(View view, ArticleSummary article)
    {
        // CustomFragment makes the dialog non-cancelable, so it stays up until
        // dismissProgressDialog runs in the callback.
        showProgressDialog();

        ArticlesController.getInstance().getArticle(loginRepository, article, new OnLoadFinishCallback()
        {
            @Override
            public OnLoadFinishedCallbackInfo getInfo()
            {
                return new OnLoadFinishedCallbackInfo("GetArticle", 0, getContext());
            }

            @Override
            public void loaded(OnLoadFinishedCallbackInfo source, Result result)
            {
                // Once the fragment has lost its context, the callback returns without navigating,
                // showing an error or touching the dialog.
                if (getContext() == null)
                    return;
                if (result instanceof Result.Success)
                {
                    // On success the data is expected to be a full Article, not a summary.
                    Article article = (Article) ((Result.Success) result).getData();
                    ((NavigationCallbacks) getContext()).openArticle(article);
                }
                else if (result instanceof Result.Error)
                {
                    // A result that is neither Success nor Error only dismisses the dialog.
                    Result.Error.processError(getContext(), result);
                }

                dismissProgressDialog();
            }
        }, false);
    }

    /**
     * Hands a loaded list on while this screen is shown, or tells the person what went wrong.
     */
    private abstract class ListCallback<T> implements OnLoadFinishCallback
    {
        /**
         * Subclasses receive only the unpacked list, and only on success.
         */
        abstract void loaded(List<T> items);

        @Override
        public OnLoadFinishedCallbackInfo getInfo()
        {
            // Every list load, including the category list, reports itself as "GetArticles".
            return new OnLoadFinishedCallbackInfo("GetArticles", 0, getContext());
        }

        @Override
        public void loaded(OnLoadFinishedCallbackInfo source, Result result)
        {
            // getContext is null after the fragment detaches, so late answers are dropped.
            if (getContext() == null)
                return;
            if (result instanceof Result.Success)
            {
                // This cast is unchecked: each subclass's type parameter must match what the
                // controller returns for that request.
                loaded((List<T>) ((Result.Success) result).getData());
            }
            else if (result instanceof Result.Error)
            {
                // On failure the spinner is stopped here, because show is never reached.
                pullToRefresh.setRefreshing(false);
                Result.Error.processError(getContext(), result);
            }
        }
    }
}
