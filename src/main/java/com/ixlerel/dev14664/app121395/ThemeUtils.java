package com.ixlerel.dev14664.app121395;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    static boolean isTablet(Context context) {
        // Both LARGE and XLARGE screens count as tablets; the mask drops the other screenLayout
        // bits.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        // Pixel width in the current orientation, so it changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The theme resource that the theme attribute {@code attr} points to; 0 if none. */
    static int getThemeAttribute(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        // The TypedArray must be recycled after reading and not used again.
        a.recycle();
        return id;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Colour of the player controls: the theme's primary text colour. */
    static int getPrimaryColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    /** Colour of the shuffle/repeat indicators: the theme's secondary text colour, else {@code primary}. */
    static int getSecondaryColor(Context themed, int primary) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // Falls back to primary when the theme does not define textColorSecondary.
        int color = a.getColor(0, primary);
        a.recycle();
        return color;
    }

    /** Colour value of the theme attribute {@code attr}; 0 if none. */
    static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
