/*
 * Sends the app's authentication requests to the backend through Volley: login by email and
 * password, login by a single user id, and upload of a push token with the stored auth token. Each
 * public call first runs NetworkHelper.networkOperation, which probes the host on a background
 * thread and then posts onConnected or onDisconnected to the main thread. Only onConnected builds
 * and queues a POST request. Parse failures, Volley errors and lost connectivity all come back
 * through the caller's OnLoadFinishCallback as a Result.Error, with the callback's own info object
 * passed back as the first argument.
 */
package cz.bellano.android.app.ecko.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import cz.bellano.android.app.ecko.Ecko;
import cz.bellano.android.app.ecko.R;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.data.Result;
import cz.bellano.android.app.ecko.data.model.LoggedInUser;
import cz.bellano.android.app.ecko.errors.BackendError;
import cz.bellano.android.app.ecko.errors.LoginError;
import cz.bellano.android.app.ecko.errors.NetworkError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Class with methods for communication with the Server
 */
public class AuthenticationController {
    /**
     * Used both as the log tag and as the Volley request tag, so queued login requests can be
     * cancelled together with Server.cancelPendingRequests(TAG). networkOperation prefixes it with
     * the class name, giving AuthenticationController.Authentication in its logs.
     */
    public static final String TAG = "Authentication";
    /**
     * Created lazily by getInstance. The controller holds no other state, so every caller shares
     * this one object.
     */
    private static AuthenticationController mInstance;

    /**
     * AuthenticationController instance if already created else return a new AuthenticationController instance
     */
    public static AuthenticationController getInstance() {
        if (mInstance == null) {
            mInstance = new AuthenticationController();
        }

        return mInstance;
    }

    /**
     * Call the server and authenticate with email and pass
     */
    public void authenticate(final String userEmail, final String password, final OnLoadFinishCallback listener) {
        // The callback's info supplies the Context that NetworkHelper needs for the connectivity
        // check. The request is only built after the host answers HTTP 200 within four attempts
        // (one plus three retries).
        NetworkHelper.networkOperation(listener.getInfo().getContext(), TAG, this, new NetworkHelper.INetworkCheckedListener() {
            @Override
            public void onConnected() {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, Server.AUTH_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String stringResponse) {
                                Timber.i("Auth response received");
                                JSONObject response = null;
                                try {
                                    response = new JSONObject(stringResponse);
                                    // A missing "message" or "token" key throws JSONException and
                                    // lands in the catch below. For example,
                                    // {"message":"SUCCESS","token":"abc"} matches
                                    // case-insensitively and yields a user with token abc, while
                                    // {"message":"Wrong password"} becomes a BackendError carrying
                                    // that text.
                                    if (response.getString("message").equalsIgnoreCase("success")) {
                                        String token = response.getString("token");
                                        listener.loaded(listener.getInfo(), new Result.Success<>(new LoggedInUser(token, userEmail, password)));
                                    } else {
                                        listener.loaded(listener.getInfo(), new Result.Error(new BackendError(response.getString("message"))));
                                    }
                                } catch (JSONException e) {
                                    Timber.e(e);
                                    // A body that is not a JSON object, such as an HTML error
                                    // page, ends here with the raw JSONException as the error.
                                    listener.loaded(listener.getInfo(), new Result.Error(e));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                Timber.e(e);
                                // Volley calls this for transport failures and non-2xx statuses
                                // once the retry policy set in addToRequestQueue (25 s timeout,
                                // one retry) is used up.
                                listener.loaded(listener.getInfo(), new Result.Error(e));
                            }
                        }) {
                    // Volley calls getParams when it builds the POST body and sends these pairs
                    // form-encoded. The values are the final arguments captured from authenticate.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("email", userEmail);
                        params.put("password", password);
                        Timber.i("Authenticate: %s", userEmail);

                        return params;
                    }
                };

                // Server.addToRequestQueue sets the tag, retry policy and caching. The listeners
                // above then run on the main thread, which is Volley's default delivery thread.
                Ecko.getInstance().getServer().addToRequestQueue(stringRequest, TAG);
            }

            @Override
            public void onDisconnected() {
                // Reached when the host probe failed on all four attempts; no request is sent.
                listener.loaded(listener.getInfo(), new Result.Error(new NetworkError()));
            }
        });
    }

    /**
     * Logs in with only a user id, posted to the cid endpoint. On success the user is built from
     * the returned token and the id.
     */
    public void authenticate(final String cid, final OnLoadFinishCallback listener) {
        final Context context = listener.getInfo().getContext();
        // Only null is rejected up front, with the same invalid-username message that the server's
        // "User not found" reply maps to. An empty string still goes to the server.
        if (cid == null) {
            listener.loaded(listener.getInfo(), new Result.Error(new LoginError(context.getResources().getString(R.string.invalid_username))));
            return;
        }

        NetworkHelper.networkOperation(context, TAG, this, new NetworkHelper.INetworkCheckedListener() {
            @Override
            public void onConnected() {
                // Login
                StringRequest stringRequest = new StringRequest(Request.Method.POST, Server.AUTH_CID_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String stringResponse) {
                                Timber.i("Auth response received");
                                JSONObject response = null;
                                try {
                                    response = new JSONObject(stringResponse);
                                    if (response.getString("message").equalsIgnoreCase("success")) {
                                        String token = response.getString("token");
                                        listener.loaded(listener.getInfo(), new Result.Success<>(new LoggedInUser(token, cid)));
                                    } else {
                                        // Checks the raw body rather than the parsed message, so
                                        // the phrase matches anywhere in the response. Every other
                                        // failure passes the server's message through unchanged.
                                        if (stringResponse.contains("User not found")) {
                                            listener.loaded(listener.getInfo(), new Result.Error(new LoginError(context.getResources().getString(R.string.invalid_username))));
                                        } else {
                                            listener.loaded(listener.getInfo(), new Result.Error(new BackendError(response.getString("message"))));
                                        }
                                    }
                                } catch (JSONException e) {
                                    Timber.e(e);
                                    listener.loaded(listener.getInfo(), new Result.Error(e));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                Timber.e(e);
                                listener.loaded(listener.getInfo(), new Result.Error(e));
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // The single form field is user_id; no password is sent on this path.
                        params.put("user_id", cid);

                        Timber.i("Authenticate: %s", params.toString());

                        return params;
                    }
                };

                Ecko.getInstance().getServer().addToRequestQueue(stringRequest, TAG);
            }

            @Override
            public void onDisconnected() {
                listener.loaded(listener.getInfo(), new Result.Error(new NetworkError()));
            }
        });
    }

    /**
     * Sends the repository's push token to the notifications endpoint, authorised with the
     * repository's auth token.
     */
    public void notifications(final LoginRepository loginRepository, final OnLoadFinishCallback listener) {
        // Without a push token nothing is sent and the listener is never called, so callers get no
        // result in this case.
        if (loginRepository.getFcm() == null) {
            return;
        }

        // Uses its own tag, SyncFcm, for logging and for the Volley request, so cancelling by TAG
        // leaves this request queued.
        NetworkHelper.networkOperation(listener.getInfo().getContext(), "SyncFcm", this, new NetworkHelper.INetworkCheckedListener() {
            @Override
            public void onConnected() {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, Server.NOTIFICATIONS_URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String stringResponse) {
                                Timber.i("SyncFcm response: %s", stringResponse);
                                JSONObject response = null;
                                try {
                                    response = new JSONObject(stringResponse);
                                    if (response.getString("message").equalsIgnoreCase("success")) {
                                        // Success carries no payload; it only signals that the
                                        // server answered "success".
                                        listener.loaded(listener.getInfo(), new Result.Success<>(null));
                                    } else {
                                        listener.loaded(listener.getInfo(), new Result.Error(new BackendError(response.getString("message"))));
                                    }
                                } catch (JSONException e) {
                                    Timber.e(e);
                                    listener.loaded(listener.getInfo(), new Result.Error(e));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                Timber.e(e);
                                listener.loaded(listener.getInfo(), new Result.Error(e));
                            }
                        }) {
                    // The auth token is sent as the bare Authorization header value, with no
                    // scheme prefix. Both this token and the push token in getParams are read from
                    // the repository when Volley builds the request, which happens after the null
                    // check above.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", loginRepository.getToken());

                        return headers;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("fcm", loginRepository.getFcm());
                        Timber.i("SyncFcm: %s", params.toString());

                        return params;
                    }
                };

                Ecko.getInstance().getServer().addToRequestQueue(stringRequest, "SyncFcm");
            }

            @Override
            public void onDisconnected() {
                listener.loaded(listener.getInfo(), new Result.Error(new NetworkError()));
            }
        });
    }

    /**
     * Reports success synchronously on the caller's thread, skipping both the connectivity check
     * and the server. The LoggedInUser is built from the email and two fixed strings.
     */
    public void authenticateMock(String userEmail, String password, OnLoadFinishCallback loadFinishCallback) {
        loadFinishCallback.loaded(loadFinishCallback.getInfo(), new Result.Success<LoggedInUser>(new LoggedInUser(userEmail, "Tester", "test")));
    }
}
