// STAND-IN for the ad service (ads are not rebuilt here): it loads no ad. See README, "Stand-ins".
package com.ixlerel.dev14664.app121395;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt: it loads no ad and leaves the ad layout empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    static void attachBanner(Activity activity, LinearLayout adLayout) {
    }

    static void refreshAds() {
    }
}
