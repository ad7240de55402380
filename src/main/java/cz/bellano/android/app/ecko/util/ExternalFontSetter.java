/*
 * Gives text views one of three weights of the platform sans-serif family: bold, medium or
 * regular. Each method replaces only the view's typeface.
 */
package cz.bellano.android.app.ecko.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets the app's fonts on text views.
 */
public class ExternalFontSetter {

    public static void setBoldFont(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    public static void setMediumFont(Context context, TextView textView) {
        // Medium comes from a separate font family with NORMAL style, not from a style flag.
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    public static void setRegularFont(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
}
