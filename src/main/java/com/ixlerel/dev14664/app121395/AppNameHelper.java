package com.ixlerel.dev14664.app121395;

import android.content.Context;

/** The app's name, for the "listening to" share text. */
public final class AppNameHelper {

    private AppNameHelper() {
    }

    /** To pass back to getAppName: the string resource of the app label (0 = a plain label). */
    static int getAppLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int labelRes) {
        // A labelRes of 0 means the label is a plain string rather than a resource, so it is read
        // through loadLabel.
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
