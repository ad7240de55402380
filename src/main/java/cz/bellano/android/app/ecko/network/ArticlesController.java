/*
 * Loads categories, article lists and full articles from the backend over Volley, and keeps them
 * in in-memory caches on one shared instance. Each public getter hands off to a private twin with
 * refreshSession true. The twin answers from cache unless force is set. Otherwise it checks
 * connectivity through NetworkHelper, queues an authorized request, parses the JSON reply and
 * reports a Result through the listener. A non-success reply whose body contains the
 * session-expired marker triggers Reconnect, which reauthenticates and retries the same call once
 * with refreshSession false. Caches are written only after a whole reply parses.
 */
package cz.bellano.android.app.ecko.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import cz.bellano.android.app.ecko.Ecko;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.data.Result;
import cz.bellano.android.app.ecko.data.model.Article;
import cz.bellano.android.app.ecko.data.model.ArticleSummary;
import cz.bellano.android.app.ecko.data.model.Category;
import cz.bellano.android.app.ecko.data.model.LoggedInUser;
import cz.bellano.android.app.ecko.errors.BackendError;
import cz.bellano.android.app.ecko.errors.NetworkError;
import cz.bellano.android.app.ecko.errors.SessionExpiredError;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One process-wide instance holds the caches, so data loaded by any caller is seen by every other
 * caller until it is cleared or replaced.
 */
public class ArticlesController {
    public static final String TAG = "Articles";

    /**
     * Last successful category list, with the two excluded slugs already removed. It is guarded by
     * the controller's own monitor. An empty list counts as no cache, so an empty reply is fetched
     * again on the next call.
     */
    private List<Category> categories = new ArrayList<>();

    /**
     * Article summaries keyed by category slug; the map object itself is the lock for both the
     * cache check and the write.
     */
    private Map<String, List<ArticleSummary>> articlesByCategory = new HashMap<>();

    /**
     * Summaries keyed by the exact tag string passed to getArticles; locked on the map itself.
     */
    private Map<String, List<ArticleSummary>> articlesByTag = new HashMap<>();

    /**
     * Full articles keyed by article id, filled by getArticle; inside the two list parsers a local
     * list with the same name shadows this field.
     */
    private Map<String , Article> articles = new HashMap<>();

    /**
     * When true, every getter bypasses its cache lookup just as force does, though fresh results
     * are still written to the caches.
     */
    private boolean doNotUseCache = false;

    private HashSet<String> actions = new HashSet<>();

    private static ArticlesController mInstance;

    private ArticlesController(){}

    /**
     * Creates the instance on the first call; later calls return the same object, so all callers
     * share its caches.
     */
    public static ArticlesController getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ArticlesController();
        }
        return mInstance;
    }

    /**
     * Allows one session refresh per call. With force false and a non-empty cached list, the
     * listener is called before this method returns; otherwise the result arrives later from a
     * network callback.
     */
    public void getCategories(LoginRepository loginRepository, OnLoadFinishCallback listener, boolean force)
    {
        getCategories(loginRepository, listener, force, true);
    }

    /**
     * refreshSession false marks a retry after Reconnect, so a second session-expired reply ends
     * in SessionExpiredError instead of another reauthentication loop.
     */
    private void getCategories(final LoginRepository loginRepository, final OnLoadFinishCallback listener, final boolean force, final boolean refreshSession)
    {
        // Locks on this, the same monitor the response handler uses when it swaps the list, so the
        // size check and the read see one list reference.
        synchronized (this){
            if (!force && !doNotUseCache && categories.size() > 0) {
                Timber.v("Using cached categories");
                // The cached list itself is handed out, not a copy; callers that modify it change
                // what later cache hits return.
                listener.loaded(listener.getInfo(), new Result.Success<List<Category>>(categories));
                return;
            }
        }

        // Context comes from the listener's info and is also passed to Reconnect, so the
        // reauthentication callback can build its own info.
        Context context = listener.getInfo().getContext();
        // onConnected builds and queues the request; onDisconnected reports NetworkError and
        // leaves the cache untouched.
        NetworkHelper.networkOperation(context, "GetCategories", this, new NetworkHelper.INetworkCheckedListener() {
            @Override
            public void onConnected() {
                Response.Listener<String> listenerSuccess = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String output) {
                        Timber.i("GetCategories response: %s", output);

                        try {
                            // Any missing key (message, categories, or a field of an entry) throws
                            // JSONException, which abandons the whole reply, so a partly bad reply
                            // never reaches the cache.
                            JSONObject jsonOutput = new JSONObject(output);
                            String msg = jsonOutput.getString("message");
                            // message is compared case-insensitively, so "Success" or "SUCCESS"
                            // are accepted too.
                            if (msg.equalsIgnoreCase("success")){
                                List<Category> categories = new ArrayList<>();

                                JSONArray categoriesj = jsonOutput.getJSONArray("categories");
                                for (int i = 0; i < categoriesj.length(); i++)
                                {
                                    String title = categoriesj.getJSONObject(i).getString("title");
                                    String id = categoriesj.getJSONObject(i).getString("id");
                                    String slug = categoriesj.getJSONObject(i).getString("slug");

                                    // Two slugs are filtered out of the list. For example, five
                                    // entries with one slugged hlavni yield four categories, and
                                    // that reduced list is both cached and returned.
                                    if (!slug.equals("hlavni") && !slug.equals("aktuality"))
                                    {
                                        categories.add(new Category(title, id, slug));
                                    }
                                }
                                // The field is swapped to the new list rather than the old one
                                // being mutated, so a caller already holding the old list keeps an
                                // unchanged snapshot.
                                synchronized (ArticlesController.this) {
                                    ArticlesController.this.categories = categories;
                                }
                                listener.loaded(listener.getInfo(), new Result.Success<List<Category>>(categories));
                            }
                            else
                            {
                                // Expiry is detected by a substring of the raw body, not by the
                                // message field, so the marker must appear with exactly this
                                // spelling and case.
                                if (output.contains("Session expired"))
                                {
                                    if (refreshSession) {
                                        // Reconnect finishes asynchronously. On success it runs
                                        // this retry with refreshSession false; on failure
                                        // Reconnect itself sends SessionExpiredError to this
                                        // listener, so nothing else is reported here.
                                        Reconnect(loginRepository, context, listener, new OnSessionRestoredCallback() {
                                            @Override
                                            public void action() {
                                                getCategories(loginRepository, listener, force, false);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        listener.loaded(listener.getInfo(), new Result.Error(new SessionExpiredError()));
                                    }
                                }
                                else {
                                    // Any other non-success reply passes the server's message text
                                    // to the caller inside a BackendError.
                                    listener.loaded(listener.getInfo(), new Result.Error(new BackendError(jsonOutput.getString("message"))));
                                }
                            }
                        } catch (JSONException e) {
                            Timber.e(e);
                            // The raw JSONException is reported, not wrapped, so callers see a
                            // parse failure distinctly from a BackendError.
                            listener.loaded(listener.getInfo(), new Result.Error(e));
                        }
                    }
                };


                // Volley routes non-2xx statuses and timeouts here, all wrapped as BackendError; a
                // session expiry sent with an error status therefore never reaches the retry path
                // above.
                Response.ErrorListener listenerError = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e(error);
                        listener.loaded(listener.getInfo(), new Result.Error(new BackendError(error)));
                    }
                };

                StringRequest request = new StringRequest(Request.Method.GET, Server.CATEGORIES_URL, listenerSuccess, listenerError) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // Volley calls getHeaders when it executes the request, so the token is
                        // read at send time. A retry after Reconnect builds a new request and
                        // reads the token again.
                        params.put("Authorization", loginRepository.getToken());
                        return params;
                    }
                };

                Ecko.getInstance().getServer().addToRequestQueue(request, "GetCategories");
            }

            @Override
            public void onDisconnected() {
                // No request is queued when offline; the caller gets NetworkError right from the
                // connectivity check.
                listener.loaded(listener.getInfo(), new Result.Error(new NetworkError()));
            }
        });
    }

    /**
     * Results are cached under category.getSlug(), so two Category objects with the same slug
     * share one cache entry.
     */
    public void getArticles(LoginRepository loginRepository, Category category, OnLoadFinishCallback listener, boolean force)
    {
        getArticles(loginRepository, category, listener, force, true);
    }

    private void getArticles(final LoginRepository loginRepository, final Category category, final OnLoadFinishCallback listener, final boolean force, final boolean refreshSession)
    {
        // This map is its own lock here and in the write below, independent of the monitor used
        // for categories.
        synchronized (articlesByCategory){
            if (!force && !doNotUseCache && articlesByCategory.containsKey(category.getSlug()))
            {
                Timber.v("Using cached articles");
                // The cached list object is returned directly, the same instance stored by the
                // last successful load.
                listener.loaded(listener.getInfo(), new Result.Success<List<ArticleSummary>>(articlesByCategory.get(category.getSlug())));
                return;
            }
        }

        Context context = listener.getInfo().getContext();
        NetworkHelper.networkOperation(context, "GetArticlesByCategory", this, new NetworkHelper.INetworkCheckedListener() {
            @Override
            public void onConnected() {
                Response.Listener<String> listenerSuccess = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String output) {
                        Timber.i("GetArticles response (%s): %s", category.getSlug(), output);

                        try {
                            JSONObject jsonOutput = new JSONObject(output);
                            String msg = jsonOutput.getString("message");
                            if (msg.equalsIgnoreCase("success")) {

                                // Maps each file id to an image URL built as base_url + "/" +
                                // file_name. For example, base_url "a" and file_name "b.jpg" give
                                // "a/b.jpg". A duplicate id keeps the last entry.
                                Map<String, String> imageMap = new HashMap<>();
                                JSONArray images = jsonOutput.getJSONArray("files");
                                for (int i = 0; i < images.length(); i++)
                                {
                                    JSONObject image = images.getJSONObject(i);
                                    String id = image.getString("id");
                                    imageMap.put(id, image.getString("base_url")
                                            + "/"
                                            + image.getString("file_name"));
                                }

                                List<ArticleSummary> articles = new ArrayList<>();

                                JSONArray articlesj = jsonOutput.getJSONArray("articles");
                                for (int i = 0; i < articlesj.length(); i++)
                                {
                                    ArticleSummary articleSummary = new ArticleSummary();

                                    //Datetime
                                    Date datetime = new Date(articlesj.getJSONObject(i).getLong("published_at") * 1000);

                                    // The value above multiplies published_at by 1000 because
                                    // java.sql.Date takes epoch milliseconds and the field is in
                                    // seconds. For example, 1500 becomes 1,500,000. getLong keeps
                                    // the product in long range.
                                    articleSummary.setPublishedAt(datetime);

                                    articleSummary.setPreview(articlesj.getJSONObject(i).getString("preview"));

                                    // recommended_articles is read from the top level of the
                                    // reply, not from the entry, so the same ids are appended to
                                    // every summary in this reply.
                                    if (jsonOutput.has("recommended_articles")) {

                                        JSONArray recommendedJ = jsonOutput.getJSONArray("recommended_articles");
                                        for (int ia = 0; ia < recommendedJ.length(); ia++) {
                                            articleSummary.getRecommendedArticlesIds().add(recommendedJ.getString(ia));
                                        }
                                    }

                                    // An image id missing from files only logs a warning and
                                    // leaves the summary's image unset; the article is still
                                    // listed.
                                    String image = articlesj.getJSONObject(i).getString("image");
                                    if (imageMap.containsKey(image)) articleSummary.setImage(imageMap.get(image));
                                    else Timber.w("Image info missing for id: %s", image);

                                    articleSummary.setTitle(articlesj.getJSONObject(i).getString("title"));
                                    articleSummary.setType(articlesj.getJSONObject(i).getString("type"));
                                    articleSummary.setId(articlesj.getJSONObject(i).getString("id"));
                                    // Summaries from this path carry their Category, while the
                                    // tag-based parser leaves it unset.
                                    articleSummary.setCategory(category);

                                    articles.add(articleSummary);
                                }

                                // The slug's entry is replaced by the freshly built list only
                                // after every entry has parsed.
                                synchronized (articlesByCategory) {
                                    if (articlesByCategory.containsKey(category.getSlug()))
                                        articlesByCategory.remove(category.getSlug());

                                    articlesByCategory.put(category.getSlug(), articles);
                                }
                                // The same list object that was just cached is handed to the
                                // listener.
                                listener.loaded(listener.getInfo(), new Result.Success<List<ArticleSummary>>(articles));
                            } else
                            {
                                // Same expiry handling as getCategories, retrying this category
                                // once with its original force flag.
                                if (output.contains("Session expired"))
                                {
                                    if (refreshSession) {
                                        Reconnect(loginRepository, context, listener, new OnSessionRestoredCallback() {
                                            @Override
                                            public void action() {
                                                getArticles(loginRepository, category, listener, force, false);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        listener.loaded(listener.getInfo(), new Result.Error(new SessionExpiredError()));
                                    }
                                }
                                else {
                                    listener.loaded(listener.getInfo(), new Result.Error(new BackendError(jsonOutput.getString("message"))));
                                }
                            }
                        } catch (JSONException e) {
                            Timber.e(e);
                            // Parse failures leave the previous cached list for this slug in
                            // place.
                            listener.loaded(listener.getInfo(), new Result.Error(e));
                        }
                    }
                };

                Response.ErrorListener listenerError = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e(error);
                        listener.loaded(listener.getInfo(), new Result.Error(new BackendError(error)));
                    }
                };

                // The slug is concatenated onto ARTICLES_URL without URL-encoding.
                StringRequest arrayRequest = new StringRequest(Request.Method.GET, Server.ARTICLES_URL + category.getSlug(), listenerSuccess, listenerError){


                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("Authorization", loginRepository.getToken());
                        return params;
                    }

                };

                Ecko.getInstance().getServer().addToRequestQueue(arrayRequest, "GetArticles");
            }

            @Override
            public void onDisconnected() {
                listener.loaded(listener.getInfo(), new Result.Error(new NetworkError()));
            }
        });
    }

    /**
     * Only the summary's id is used to fetch and look up the article.
     */
    public void getArticle(LoginRepository loginRepository, ArticleSummary article, OnLoadFinishCallback listener, boolean force)
    {
        getArticle(loginRepository, article, listener, force, true);
    }
    private void getArticle(final LoginRepository loginRepository, final ArticleSummary articleSummary, final OnLoadFinishCallback listener, final boolean force, final boolean refreshSession)
    {
        // A cache hit needs the reply's id to equal the summary's id, because the write below keys
        // by the id found in the reply.
        synchronized (articles){
            if (!force && !doNotUseCache && articles.containsKey(articleSummary.getId()))
            {
                Timber.v("Using cached articles");
                listener.loaded(listener.getInfo(), new Result.Success<Article>(articles.get(articleSummary.getId())));
                return;
            }
        }

        Context context = listener.getInfo().getContext();
        NetworkHelper.networkOperation(context, "GetArticle", this, new NetworkHelper.INetworkCheckedListener() {
            @Override
            public void onConnected() {
                // The id is captured once and used for both the log line and the request URL.
                final String id = articleSummary.getId();

                Response.Listener<String> listenerSuccess = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String output) {
                        Timber.i("GetArticle response (%s): %s", id, output);

                        try {
                            JSONObject jsonOutput = new JSONObject(output);
                            String msg = jsonOutput.getString("message");
                            if (msg.equalsIgnoreCase("success")) {

                                Map<String, String> imageMap = new HashMap<>();
                                JSONArray images = jsonOutput.getJSONArray("files");
                                for (int i = 0; i < images.length(); i++)
                                {
                                    JSONObject image = images.getJSONObject(i);
                                    String imageId = image.getString("id");
                                    imageMap.put(imageId, image.getString("base_url")
                                            + "/"
                                            + image.getString("file_name"));
                                }

                                // article, preview, image, title, type, id, content and
                                // is_published are required; a missing one aborts the parse. tags,
                                // gallery and recommended_articles are optional and skipped when
                                // absent.
                                JSONObject articlej = jsonOutput.getJSONObject("article");

                                Article article = new Article();

                                article.setPreview(articlej.getString("preview"));

                                String image = articlej.getString("image");
                                if (imageMap.containsKey(image)) article.setImage(imageMap.get(image));
                                else Timber.w("Image info missing for id: %s", image);

                                article.setTitle(articlej.getString("title"));
                                article.setType(articlej.getString("type"));
                                article.setId(articlej.getString("id"));

                                article.setContent(articlej.getString("content"));

                                article.setPublished(articlej.getBoolean("is_published"));

                                if (articlej.has("tags")) {
                                    JSONArray tags = articlej.getJSONArray("tags");
                                    for (int ia = 0; ia < tags.length(); ia++) {
                                        article.getTags().add(tags.getString(ia));
                                    }
                                }

                                if (articlej.has("gallery")) {
                                    JSONArray gallery = articlej.getJSONArray("gallery");
                                    for (int ia = 0; ia < gallery.length(); ia++) {
                                        article.getGallery().add(gallery.getString(ia));
                                    }
                                }

                                // Here recommended_articles holds full objects rather than ids, as
                                // in the list replies. Each becomes an ArticleSummary with no
                                // category or date.
                                if (jsonOutput.has("recommended_articles")) {

                                    JSONArray recommendedJ = jsonOutput.getJSONArray("recommended_articles");
                                    for (int ia = 0; ia < recommendedJ.length(); ia++) {
                                        JSONObject recommendedArticlej = recommendedJ.getJSONObject(ia);

                                        ArticleSummary recommendedArticle = new ArticleSummary();

                                        recommendedArticle.setPreview(recommendedArticlej.getString("preview"));
                                        recommendedArticle.setTitle(recommendedArticlej.getString("title"));
                                        recommendedArticle.setType(recommendedArticlej.getString("type"));
                                        recommendedArticle.setId(recommendedArticlej.getString("id"));
                                        // Unlike the main image, a recommended image id absent
                                        // from files stores null instead of leaving the field
                                        // untouched.
                                        recommendedArticle.setImage(imageMap.get(recommendedArticlej.getString("image")));

                                        article.getRecommendedArticles().add(recommendedArticle);
                                    }
                                }

                                // Stores the article under its reply id and replaces any earlier
                                // copy, so a forced reload refreshes the cache.
                                synchronized (articles) {
                                    if (articles.containsKey(article.getId()))
                                        articles.remove(article.getId());

                                    articles.put(article.getId(), article);
                                }
                                // The cached Article instance is the one delivered, so later cache
                                // hits return this same object.
                                listener.loaded(listener.getInfo(), new Result.Success<Article>(article));
                            }
                            else
                            {
                                if (output.contains("Session expired"))
                                {
                                    if (refreshSession) {
                                        Reconnect(loginRepository, context, listener, new OnSessionRestoredCallback() {
                                            @Override
                                            public void action() {
                                                // Retries with the same summary and force flag;
                                                // refreshSession false stops a second reconnect.
                                                getArticle(loginRepository, articleSummary, listener, force, false);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        listener.loaded(listener.getInfo(), new Result.Error(new SessionExpiredError()));
                                    }
                                }
                                else {
                                    listener.loaded(listener.getInfo(), new Result.Error(new BackendError(jsonOutput.getString("message"))));
                                }
                            }
                        } catch (JSONException e) {
                            Timber.e(e);
                            listener.loaded(listener.getInfo(), new Result.Error(e));
                        }
                    }
                };

                Response.ErrorListener listenerError = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e(error);
                        listener.loaded(listener.getInfo(), new Result.Error(new BackendError(error)));
                    }
                };

                // The article id is concatenated onto ARTICLE_DATA_URL, and the request is queued
                // under the GetArticles tag like the list requests.
                StringRequest arrayRequest = new StringRequest(Request.Method.GET, Server.ARTICLE_DATA_URL + id, listenerSuccess, listenerError){


                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("Authorization", loginRepository.getToken());
                        return params;
                    }

                };

                Ecko.getInstance().getServer().addToRequestQueue(arrayRequest, "GetArticles");
            }

            @Override
            public void onDisconnected() {
                listener.loaded(listener.getInfo(), new Result.Error(new NetworkError()));
            }
        });
    }

    /**
     * Results are cached by the exact tag string, so tags that differ in case or spacing get
     * separate entries and separate requests.
     */
    public void getArticles(LoginRepository loginRepository, String tag, final OnLoadFinishCallback listener, boolean force)
    {
        getArticles(loginRepository, tag, listener, force, true);
    }
    private void getArticles(final LoginRepository loginRepository, final String tag, final OnLoadFinishCallback listener, final boolean force, final boolean refreshSession)
    {
        synchronized (articlesByTag){
            if (!force && !doNotUseCache && articlesByTag.containsKey(tag))
            {
                Timber.v("Using cached articles");
                listener.loaded(listener.getInfo(), new Result.Success<List<ArticleSummary>>(articlesByTag.get(tag)));
                return;
            }
        }

        Context context = listener.getInfo().getContext();
        NetworkHelper.networkOperation(context, "GetArticlesByTag", this, new NetworkHelper.INetworkCheckedListener() {
            @Override
            public void onConnected() {


                Response.Listener<String> listenerSuccess = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String output) {
                        Timber.i("GetArticlesByTag response: %s", output);

                        try {
                            JSONObject jsonOutput = new JSONObject(output);
                            String msg = jsonOutput.getString("message");
                            if (msg.equalsIgnoreCase("success")) {

                                Map<String, String> imageMap = new HashMap<>();
                                JSONArray images = jsonOutput.getJSONArray("files");
                                for (int i = 0; i < images.length(); i++)
                                {
                                    JSONObject image = images.getJSONObject(i);
                                    String id = image.getString("id");
                                    imageMap.put(id, image.getString("base_url")
                                            + "/"
                                            + image.getString("file_name"));
                                }

                                List<ArticleSummary> articles = new ArrayList<>();

                                JSONArray articlesj = jsonOutput.getJSONArray("articles");
                                for (int i = 0; i < articlesj.length(); i++)
                                {
                                    ArticleSummary articleSummary = new ArticleSummary();

                                    //Datetime
                                    Date datetime = new Date(articlesj.getJSONObject(i).getLong("published_at") * 1000);

                                    articleSummary.setPublishedAt(datetime);

                                    articleSummary.setPreview(articlesj.getJSONObject(i).getString("preview"));

                                    // As in the category parser, the top-level recommended ids are
                                    // appended to every summary in the reply.
                                    if (jsonOutput.has("recommended_articles")) {

                                        JSONArray recommendedJ = jsonOutput.getJSONArray("recommended_articles");
                                        for (int ia = 0; ia < recommendedJ.length(); ia++) {
                                            articleSummary.getRecommendedArticlesIds().add(recommendedJ.getString(ia));
                                        }
                                    }

                                    String image = articlesj.getJSONObject(i).getString("image");
                                    if (imageMap.containsKey(image)) articleSummary.setImage(imageMap.get(image));
                                    else Timber.w("Image info missing for id: %s", image);

                                    articleSummary.setTitle(articlesj.getJSONObject(i).getString("title"));
                                    articleSummary.setType(articlesj.getJSONObject(i).getString("type"));
                                    // No category is set on tag results, unlike summaries loaded
                                    // by Category.
                                    articleSummary.setId(articlesj.getJSONObject(i).getString("id"));

                                    articles.add(articleSummary);
                                }

                                // The tag's entry is replaced only after the whole reply has
                                // parsed.
                                synchronized (articlesByTag) {
                                    if (articlesByTag.containsKey(tag))
                                        articlesByTag.remove(tag);

                                    articlesByTag.put(tag, articles);
                                }
                                listener.loaded(listener.getInfo(), new Result.Success<List<ArticleSummary>>(articles));
                            } else
                            {
                                if (output.contains("Session expired"))
                                {
                                    if (refreshSession) {
                                        Reconnect(loginRepository, context, listener, new OnSessionRestoredCallback() {
                                            @Override
                                            public void action() {
                                                // Retries the same tag once with refreshSession
                                                // false.
                                                getArticles(loginRepository, tag, listener, force, false);
                                            }
                                        });

                                    }
                                    else
                                    {
                                        listener.loaded(listener.getInfo(), new Result.Error(new SessionExpiredError()));
                                    }
                                }
                                else {
                                    listener.loaded(listener.getInfo(), new Result.Error(new BackendError(jsonOutput.getString("message"))));
                                }
                            }
                        } catch (JSONException e) {
                            Timber.e(e);
                            listener.loaded(listener.getInfo(), new Result.Error(e));
                        }
                    }
                };

                Response.ErrorListener listenerError = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.e(error);
                        listener.loaded(listener.getInfo(), new Result.Error(new BackendError(error)));
                    }
                };

                // Tag search uses POST and sends the tag as a form parameter through getParams,
                // not in the URL.
                StringRequest arrayRequest = new StringRequest(Request.Method.POST, Server.ARTICLE_DATA_BY_TAG_URL, listenerSuccess, listenerError) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("Authorization", loginRepository.getToken());

                        return params;
                    }

                    @Override
                    protected Map<String, String> getParams()
                    {
                        // Volley calls getParams to build the POST body and form-encodes this map;
                        // the log line runs each time it is called.
                        Map<String, String>  params = new HashMap<>();
                        params.put("tag", tag);

                        Timber.i("GetArticlesByTag: %s", params.toString());

                        return params;
                    }
                };

                Ecko.getInstance().getServer().addToRequestQueue(arrayRequest, "GetArticles");
            }

            @Override
            public void onDisconnected() {
                // Offline tag searches fail right away with NetworkError and leave the cache
                // untouched.
                listener.loaded(listener.getInfo(), new Result.Error(new NetworkError()));
            }
        });
    }

    /**
     * Reauthenticates with the stored user id. On success it saves the new user and runs the
     * callback. On error it reports SessionExpiredError, wrapping the cause, to the original
     * listener, and the callback is never run.
     */
    private void Reconnect(final LoginRepository loginRepository, final Context context, final OnLoadFinishCallback listener, final OnSessionRestoredCallback callback){
        AuthenticationController.getInstance().authenticate(loginRepository.getId(), new OnLoadFinishCallback<LoggedInUser>() {
            @Override
            public void loaded(OnLoadFinishedCallbackInfo reconnectInfo, Result<LoggedInUser> result) {
                if (result instanceof Result.Success){
                    // The user is saved before the callback runs, so the retried request reads the
                    // refreshed token in getHeaders.
                    loginRepository.setLoggedInUser(((Result.Success<LoggedInUser>) result).getData());
                    callback.action();
                }
                if (result instanceof Result.Error){
                    Exception reconnectError = ((Result.Error) result).getError();
                    listener.loaded(listener.getInfo(), new Result.Error(new SessionExpiredError(reconnectError)));
                }
            }

            @Override
            public OnLoadFinishedCallbackInfo getInfo() {
                // Info for the reconnect call is built fresh on each request, holding tag
                // ArticlesController, code 0 and the caller's context.
                return new OnLoadFinishedCallbackInfo("ArticlesController", 0, context);
            }
        });
    }

    /**
     * Empties only the category and tag list caches; the category list and the full-article cache
     * keep their entries. It takes none of the locks used elsewhere.
     */
    public void Clear()
    {
        articlesByCategory.clear();
        articlesByTag.clear();
    }
}
