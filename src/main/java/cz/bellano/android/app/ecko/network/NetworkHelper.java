package cz.bellano.android.app.ecko.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import timber.log.Timber;

/**
 * Dispatch the network operations, if device is connected to network or not.
 */
public class NetworkHelper {

    /**
     * Listener used to implement the onConnected() or the onDisconnect() methods.
     */
    public interface INetworkCheckedListener {
        /**
         * Call this method to implement the on connected event.
         */
        void onConnected();

        /**
         * Call this method to implement the on disconnected event.
         */
        void onDisconnected();
    }

    /**
     * Check if the network is available and the backend host answers with HTTP 200, retrying the given number of times.
     */
    private static boolean isNetworkConnected(Context context, long correlationId, String tag, int retries) {
        Timber.d("Checking if network is available %s (%s) (retry %s) (%s)", correlationId, tag, retries, Server.getHostUrl());
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Blocking: it performs a real HTTP request, so it must stay off the main thread. With
        // retries 3 there are up to 4 attempts of at most 3 s connect plus 3 s read each, about 24
        // s in the worst case.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                URL url = new URL(Server.getHostUrl());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                // Only 200 counts as reachable; any other status, including other 2xx codes, uses
                // up one attempt.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    // Backend answered with another status code
                    if (retries != 0) {
                        return isNetworkConnected(context, correlationId, tag, retries - 1);
                    } else {
                        return false;
                    }
                }
            } catch (MalformedURLException e) {
                // In case of malformed URL exception.
                Timber.e(e);
                if (retries != 0) {
                    return isNetworkConnected(context, correlationId, tag, retries - 1);
                } else {
                    return false;
                }
            } catch (IOException e) {
                // In case backend is not running or crashing.
                Timber.d("Warning. Could not access the backend. %s", correlationId);
                if (retries != 0) {
                    return isNetworkConnected(context, correlationId, tag, retries - 1);
                } else {
                    return false;
                }
            }
        } else {
            // There is no delay between attempts, so with no active network all four checks run
            // back to back.
            if (retries != 0) {
                return isNetworkConnected(context, correlationId, tag, retries - 1);
            } else {
                return false;
            }
        }
    }

    /**
     * Execute a network operation if device is connected to the network or not.
     */
    public static void networkOperation(final Context context, final String tag, final Object caller, INetworkCheckedListener listener) {
        // Callbacks are posted to an async Handler on the main looper, so onConnected() and
        // onDisconnected() always run on the main thread.
        networkOperation(context, tag, caller, listener, HandlerCompat.createAsync(Looper.getMainLooper()));
    }

    /**
     * Same as above, but without a caller, so the log tag is just the tag.
     */
    public static void networkOperation(final Context context, final String tag, INetworkCheckedListener listener) {
        networkOperation(context, tag, null, listener, HandlerCompat.createAsync(Looper.getMainLooper()));
    }

    /**
     * Check the connection in a background thread and post the matching listener callback to the handler.
     */
    private static void networkOperation(final Context context, final String tag, final Object caller, INetworkCheckedListener listener, Handler handler) {
        // For example, caller AuthenticationController with tag "Authentication" gives
        // "AuthenticationController.Authentication". It is used only in log lines.
        final String fullTag = caller != null ? String.format("%s.%s", caller.getClass().getSimpleName(), tag) : tag;
        final Runnable isConnectedTask = new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        };
        final Runnable isNotConnectedTask = new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected();
            }
        };
        // The current time in milliseconds ties together the log lines of one check. Two
        // operations started in the same millisecond share an id.
        long correlationId = Calendar.getInstance().getTime().getTime();

        Runnable isConnectedAsyncTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // 3 retries means up to 4 attempts.
                    if (isNetworkConnected(context, correlationId, fullTag, 3)) {
                        Timber.d("Connected to internet %s (%s)", correlationId, fullTag);
                        if (handler != null) {
                            handler.post(isConnectedTask);
                        }
                    } else {
                        Timber.d("NOT Connected to internet %s (%s)", correlationId, fullTag);
                        if (handler != null) {
                            handler.post(isNotConnectedTask);
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        };

        // Each operation starts its own thread.
        Thread connectionThread = new Thread(isConnectedAsyncTask);
        connectionThread.start();
    }
}
