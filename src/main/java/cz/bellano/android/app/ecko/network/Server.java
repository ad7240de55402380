package cz.bellano.android.app.ecko.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Used for asynchronous requests to the server.
 */
public class Server {
    /**
     * TAG for the log class
     */
    public static final String TAG = "Server";

    private static final String HOST_URL_DEV = "https://backend.example";
    private static final String HOST_URL_PROD = "https://backend.example";

    /**
     * These are computed once when the class loads. Setting "ecko.host" later changes getHostUrl()
     * but not these constants. By default AUTH_URL is HOST_URL_PROD + "/api/v1/auth".
     */
    public static final String CATEGORIES_URL = getApiHostUrl() + "articles";
    public static final String ARTICLES_URL = getApiHostUrl() + "articles/";
    public static final String ARTICLE_DATA_URL = getApiHostUrl() + "articles/get/";
    public static final String ARTICLE_DATA_BY_TAG_URL = getApiHostUrl() + "articles/tag";
    public static final String AUTH_URL = getApiHostUrl() + "auth";
    public static final String SESSION_URL = getApiHostUrl() + "auth/session";
    public static final String LOGOUT_URL = getApiHostUrl() + "auth/logout";
    public static final String AUTH_CID_URL = getApiHostUrl() + "auth/cid";
    public static final String NOTIFICATIONS_URL = getApiHostUrl() + "auth/notifications";

    /**
     * instance of Server class
     */
    private static Server instance;
    /**
     * RequestQueue for the requests to the server
     */
    private RequestQueue mRequestQueue;
    /**
     * Context the Server class was created with
     */
    private Context mContext;
    /**
     * ImageLoader for the Server class. Responsible for downloading the images from the server.
     */
    private ImageLoader imageLoader;

    public static String getHostUrl() {
        // The system property "ecko.host" overrides the default host when set.
        return System.getProperty("ecko.host", HOST_URL_PROD);
    }

    public static String getApiHostUrl() {
        return getHostUrl() + "/api/v1/";
    }

    /**
     * Init mContext with Server context and init the ImageLoader class.
     */
    private Server(Context context) {
        mContext = context;
        initImageLoader();
    }

    /**
     * Return an instance of a class if not already exist
     *
     * @return Server
     */
    public static Server getInstance(Context context) {
        // Only the first caller's context is kept; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new Server(context);
        }
        return instance;
    }

    /**
     * Creating and cache the ImageLoader with an LRU cache.
     */
    private void initImageLoader() {
        // getRequestQueue() needs mContext, so the constructor must set mContext before calling
        // this.
        imageLoader = new ImageLoader(this.getRequestQueue(), new ImageLoader.ImageCache() {
            // The budget is one eighth of the max heap in KiB. For example, a 256 MiB heap gives
            // 268435456 / 1024 / 8 = 32768 KiB.
            int size = (int) Runtime.getRuntime().maxMemory() / 1024 / 8;
            private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(size) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    // Measured in KiB to match the unit of the budget above.
                    return bitmap.getByteCount() / 1024;
                }
            };

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Return the ImageLoader
     *
     * @return ImageLoader
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Load an image from a server in an ImageView
     */
    public void loadImage(final ImageView imgView, String imgURL) {
        imageLoader.get(imgURL, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley first calls this with a null bitmap when the image is not cached, which
                // clears the view until the download arrives.
                imgView.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * MEthod to init a request queue in the first call or return the existing one if already init.
     *
     * @return RequestQueue
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    /**
     * Add a request to the request queue with a tag.
     *
     * @param req - Request
     * @param tag - Tag of the operation
     * @param <T> - The response json type
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        VolleyLog.d("Adding request to queue: %s", req.getUrl());

        // 25 s timeout, one retry, no backoff growth
        req.setRetryPolicy(new DefaultRetryPolicy(
                25000,
                1,
                1.0F));

        // With the retry policy above, a request, POST included, can take about 50 s (two 25 s
        // attempts) before the error listener runs.
        req.setShouldCache(true);

        getRequestQueue().add(req);
    }

    /**
     * CAncel all pending requests where the tag equals to the object
     */
    public void cancelPendingRequests(Object tag) {
        // Does nothing if no request was ever queued. The tag must equal the one stored on the
        // request, and an empty tag was stored as TAG.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
