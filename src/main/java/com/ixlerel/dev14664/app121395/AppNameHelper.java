package com.ixlerel.dev14664.app121395;

import android.content.Context;

/** The app's name, for the "listening to" share text. */
public final class AppNameHelper {

    private AppNameHelper() {
    }

    /** Token to pass back to getAppName: the string resource of the app label (0 = a plain label). */
    static int getAppLabelIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int token) {
        if (token > 0) {
            return context.getString(token);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
