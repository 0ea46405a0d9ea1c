package com.ValraDex.Naghamat_islamia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ads of the screens. The ad service is not rebuilt: these ad calls are a plain stand-in that shows
 * no ad, so the banner layout stays empty and a screen opened "with an interstitial" opens at once.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Stand-in: loads no banner into the layout. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Stand-in: there is no interstitial count to reset. */
    public static void reset() {
    }

    /** Starts the deferred screen; the stand-in shows no interstitial before it. */
    public static void startWithInterstitial(Activity activity, DeferredIntent intent) {
        intent.start();
    }
}
