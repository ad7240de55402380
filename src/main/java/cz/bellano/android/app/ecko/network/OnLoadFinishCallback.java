/*
 * Generic completion callback: loaded receives the request info and a Result of T.
 */
package cz.bellano.android.app.ecko.network;

import cz.bellano.android.app.ecko.data.Result;

/**
 * Callbacks for loading functions.
 */
public interface OnLoadFinishCallback<T> {
    void loaded(OnLoadFinishedCallbackInfo info, Result<T> output);

    OnLoadFinishedCallbackInfo getInfo();
}
