package cz.bellano.android.app.ecko.network;

import android.content.Context;

/**
 * Info for web server requests.
 */
public class OnLoadFinishedCallbackInfo {
    /**
     * TAG of the Server or class or method which needs to communicate with the server
     */
    private String tag;
    /**
     * ID of the action
     */
    private int actionId;
    /**
     * Context of the caller (class)
     */
    private Context context;

    /**
     * AuthenticationController takes this Context for connectivity checks and resource strings. It
     * must stay usable until loaded() is called, which may be several seconds later.
     */
    public OnLoadFinishedCallbackInfo(String tag, int actionId, Context context) {
        this.tag = tag;
        this.actionId = actionId;
        this.context = context;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
