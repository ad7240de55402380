/*
 * Single-method callback whose action takes no arguments and returns nothing.
 */
package cz.bellano.android.app.ecko.network;

public interface OnSessionRestoredCallback {
    void action();
}
