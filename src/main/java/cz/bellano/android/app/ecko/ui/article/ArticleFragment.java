/*
 * Shows one full article: header image, title, HTML preview and body with clickable links, a paged
 * image gallery with arrows, tappable tags and a list of recommended articles. The Article arrives
 * as a serializable argument read in onCreate. onCreateView then builds the fixed UI and calls
 * populate, which rebuilds every article-dependent view so it can run again after a reload.
 * Tapping a recommended row fetches that full article and asks the host to open it, while
 * pull-to-refresh refetches the current article in place. The host context must implement
 * NavigationCallbacks, because the menu, logo, tag and article handlers cast it.
 */
package cz.bellano.android.app.ecko.ui.article;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;

import cz.bellano.android.app.ecko.R;
import cz.bellano.android.app.ecko.adapter.ArticlesListAdapter;
import cz.bellano.android.app.ecko.adapter.GalleryListAdapter;
import cz.bellano.android.app.ecko.data.LoginDataSource;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.data.Result;
import cz.bellano.android.app.ecko.data.model.Article;
import cz.bellano.android.app.ecko.data.model.ArticleSummary;
import cz.bellano.android.app.ecko.network.ArticlesController;
import cz.bellano.android.app.ecko.network.OnLoadFinishCallback;
import cz.bellano.android.app.ecko.network.OnLoadFinishedCallbackInfo;
import cz.bellano.android.app.ecko.ui.ArticleSummaryView;
import cz.bellano.android.app.ecko.ui.navigation.CustomFragment;
import cz.bellano.android.app.ecko.ui.navigation.NavigationCallbacks;
import cz.bellano.android.app.ecko.util.ExternalFontSetter;

import timber.log.Timber;

public class ArticleFragment extends CustomFragment implements ArticlesListAdapter.OnClickListener
{
    /**
     * Argument key under which the caller stores the serialized Article.
     */
    public static final String ARTICLE = "Article";

    private LoginRepository loginRepository;

    /**
     * Current article; a successful refresh replaces it, and populate and the gallery adapter are
     * then rebuilt from it.
     */
    private Article article;

    private GalleryListAdapter galleryListAdapter;

    private SwipeRefreshLayout pullToRefresh;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for refreshes; the recommended-article click path obtains the repository again on
        // its own.
        loginRepository = LoginRepository.getInstance(new LoginDataSource(), getContext());

        // Must run before the adapter is created, because the adapter reads the gallery of the
        // article set here.
        processBundle();

        galleryListAdapter = new GalleryListAdapter(article.getGallery(), getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_article, container, false);

        ImageButton ibDrawerMenu = rootView.findViewById(R.id.drawer_menu_btn);

        ibDrawerMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((NavigationCallbacks) getContext()).openLeftMainMenuDrawerMenu();
            }
        });

        ImageView ivLogo = rootView.findViewById(R.id.iv_logo);
        ivLogo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((NavigationCallbacks) getContext()).openMain();
            }
        });

        // populate looks views up in rootView, so it can only run after the inflate above.
        populate();

        TextView tvBack = rootView.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getActivity().onBackPressed();
            }
        });

        ExternalFontSetter.setBoldFont(getContext(), tvBack);

        final ViewPager galleryPager = rootView.findViewById(R.id.vp_gallery);
        final ImageView ivArrowLeft = rootView.findViewById(R.id.iv_arrow_left);
        final ImageView ivArrowRight = rootView.findViewById(R.id.iv_arrow_right);

        galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Arrow visibility follows the page being scrolled. With 3 images, position 0
                // hides the left arrow and position 2 hides the right one; with a single image
                // both are hidden.
                if (position == 0)
                    ivArrowLeft.setVisibility(View.GONE);
                else
                    ivArrowLeft.setVisibility(View.VISIBLE);

                if (position == article.getGallery().size() - 1)
                    ivArrowRight.setVisibility(View.GONE);
                else
                    ivArrowRight.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        ivArrowLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Steps back one page unless the pager is already on the first; exceptions
                    // from paging are ignored and the tap then has no effect.
                    if (galleryPager.getCurrentItem() != 0)
                        galleryPager.setCurrentItem(galleryPager.getCurrentItem() - 1);
                } catch (Exception e)
                {
                }
            }
        });

        ivArrowRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Steps forward one page unless already on the last, so with 3 images a tap on
                    // page 2 does nothing.
                    if (galleryPager.getCurrentItem() != article.getGallery().size() - 1)
                        galleryPager.setCurrentItem(galleryPager.getCurrentItem() + 1);
                } catch (Exception e)
                {
                }
            }
        });

        // With an empty gallery the pager and both arrows are hidden and no adapter is attached.
        if (article.getGallery().size() == 0)
        {
            galleryPager.setVisibility(View.GONE);
            ivArrowLeft.setVisibility(View.GONE);
            ivArrowRight.setVisibility(View.GONE);
        }
        else
        {
            galleryPager.setAdapter(galleryListAdapter);
        }

        pullToRefresh = rootView.findViewById(R.id.pullToRefresh);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                Timber.i("Refreshing activities as user requested");

                pullToRefresh.setRefreshing(true);
                // Refetches the article currently shown; loadArticle replaces it and redraws the
                // views when the result arrives.
                loadArticle(article);
                pullToRefresh.setRefreshing(false);
            }
        });

        return rootView;
    }

    private void processBundle()
    {
        Bundle bundle = getArguments();

        if (bundle != null)
        {
            if (bundle != null && bundle.containsKey(ARTICLE))
            {
                // Callers must supply this argument, because onCreate reads the gallery from the
                // article right after this.
                article = (Article) bundle.getSerializable(ARTICLE);

                Timber.d("Using article '%s' (%s) from saved instance", article.getTitle(), article.getId());
            }
        }
    }

    private void populate()
    {
        ImageView ivTile = rootView.findViewById(R.id.iv_tile);

        // Same loading rule as the list rows: the splash logo covers both the loading time and a
        // failed load.
        Picasso.get().load(article.getImage())
                .placeholder(R.drawable.img_splash_logo)
                .error(R.drawable.img_splash_logo)
                .into(ivTile);

        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        tvTitle.setText(article.getTitle());
        ExternalFontSetter.setBoldFont(getContext(), tvTitle);

        TextView tvPreview = rootView.findViewById(R.id.tv_preview);
        TextView tvContent = rootView.findViewById(R.id.tv_content);

        // Android N and later take an explicit mode, where FROM_HTML_MODE_COMPACT separates block
        // elements with single line breaks; older versions use the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            tvPreview.setText(Html.fromHtml(article.getPreview(), Html.FROM_HTML_MODE_COMPACT));
            tvContent.setText(Html.fromHtml(article.getContent(), Html.FROM_HTML_MODE_COMPACT));
        }
        else
        {
            tvPreview.setText(Html.fromHtml(article.getPreview()));
            tvContent.setText(Html.fromHtml(article.getContent()));
        }

        // LinkMovementMethod makes the links inside the rendered HTML respond to taps.
        tvPreview.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        ExternalFontSetter.setRegularFont(getContext(), tvPreview);
        ExternalFontSetter.setRegularFont(getContext(), tvContent);

        TextView tvRecommended = rootView.findViewById(R.id.tv_recommended);
        ExternalFontSetter.setBoldFont(getContext(), tvRecommended);

        if (article.getRecommendedArticles().size() > 0)
        {
            tvRecommended.setVisibility(View.VISIBLE);
            LinearLayout llArticles = rootView.findViewById(R.id.ll_articles);
            // Rows are cleared first because populate runs again after a refresh and would
            // otherwise append a second set.
            llArticles.removeAllViews();
            for (ArticleSummary rArticle : article.getRecommendedArticles())
            {
                ArticleSummaryView asView = new ArticleSummaryView(getContext(), rArticle);
                asView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The clicked view is the row itself, so the summary it stores identifies
                        // which article to fetch.
                        ArticleSummaryView articleSummaryView = (ArticleSummaryView) view;
                        ArticleFragment.this.onClick(view, articleSummaryView.getArticleSummary());
                    }
                });

                llArticles.addView(asView);
            }
        }
        else
        {
            tvRecommended.setVisibility(View.GONE);
        }

        FlexboxLayout flTags = rootView.findViewById(R.id.fl_tags);

        if (article.getTags().size() == 0)
        {
            flTags.setVisibility(View.GONE);
        }
        else
        {
            flTags.setVisibility(View.VISIBLE);
            // Tags are cleared for the same reason as the recommended rows, since populate can run
            // repeatedly.
            flTags.removeAllViews();

            for (int i = 0; i < article.getTags().size(); i++)
            {
                final String tag = article.getTags().get(i);
                TextView tvTag = new TextView(getContext());

                // Each tag is wrapped in <u> so it renders underlined.
                String underlinedHtml = String.format("<u>%s</u>", tag);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                    tvTag.setText(Html.fromHtml(underlinedHtml, Html.FROM_HTML_MODE_COMPACT));
                else
                    tvTag.setText(Html.fromHtml(underlinedHtml));

                // Padding is 4 raw pixels on the left, and the single-argument setTextSize uses
                // scaled pixels, so the text is 16sp.
                tvTag.setPadding(4, 0, 0, 0);
                tvTag.setTextSize(16);
                tvTag.setTextColor(getContext().getResources().getColor(R.color.main_orange));

                // The final local tag is captured, so each view opens the listing for its own tag
                // through the host.
                tvTag.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ((NavigationCallbacks) getContext()).openByTag(tag);
                    }
                });

                ExternalFontSetter.setRegularFont(getContext(), tvTag);

                flTags.addView(tvTag);

                // A comma follows every tag except the last, so three tags produce five views:
                // tag, comma, tag, comma, tag.
                if (i < article.getTags().size() - 1)
                {
                    TextView tvComma = new TextView(getContext());
                    tvComma.setText(",");

                    tvComma.setTextSize(16);

                    flTags.addView(tvComma);
                }
            }
        }
    }

    /**
     * Shows a progress dialog and fetches the full article for the tapped summary. On success the
     * host opens it as a new screen; on error the shared error handler reports it.
     */
    @Override
    public void onClick(final View view, ArticleSummary article)
    {
        showProgressDialog();

        ArticlesController.getInstance().getArticle(LoginRepository.getInstance(new LoginDataSource(), getContext()), article, new OnLoadFinishCallback()
        {
            @Override
            public OnLoadFinishedCallbackInfo getInfo()
            {
                return new OnLoadFinishedCallbackInfo("GetArticle", 0, getContext());
            }

            @Override
            public void loaded(OnLoadFinishedCallbackInfo source, Result result)
            {
                // Returns early when the fragment is no longer attached, since the cast and error
                // handling below need a context; the dialog is then not dismissed here.
                if (getContext() == null)
                    return;
                if (result instanceof Result.Success)
                {
                    // This local has the same name as the parameter but holds the fetched full
                    // article, not the tapped summary.
                    Article article = (Article) ((Result.Success) result).getData();
                    ((NavigationCallbacks) getContext()).openArticle(article);
                }
                else if (result instanceof Result.Error)
                {
                    Result.Error.processError(getContext(), result);
                }

                // Dismissed after both success and error results.
                dismissProgressDialog();
            }
        }, false);
    }

    /**
     * Refetches the given article and updates this fragment in place instead of navigating to a
     * new screen.
     */
    private void loadArticle(ArticleSummary newArticle)
    {
        showProgressDialog();

        ArticlesController.getInstance().getArticle(loginRepository, newArticle, new OnLoadFinishCallback()
        {
            @Override
            public OnLoadFinishedCallbackInfo getInfo()
            {
                return new OnLoadFinishedCallbackInfo("GetArticle", 0, getContext());
            }

            @Override
            public void loaded(OnLoadFinishedCallbackInfo source, Result result)
            {
                if (getContext() == null)
                    return;
                if (result instanceof Result.Success)
                {
                    // The field is replaced before populate, because populate reads the field.
                    article = (Article) ((Result.Success) result).getData();
                    populate();
                    // A new adapter is built because the old one holds the previous article's
                    // gallery list.
                    galleryListAdapter = new GalleryListAdapter(article.getGallery(), getContext());
                    ViewPager galleryPager = rootView.findViewById(R.id.vp_gallery);
                    galleryPager.setAdapter(galleryListAdapter);
                }
                else if (result instanceof Result.Error)
                {
                    Result.Error.processError(getContext(), result);
                }

                dismissProgressDialog();
            }
        }, true);
    }
}
