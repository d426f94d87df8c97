package com.ixlerel.dev14664.app121395;

import android.content.Context;
import android.content.res.Configuration;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
