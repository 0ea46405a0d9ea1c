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

    /** Loads no banner into the layout. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** There is no interstitial count to reset. */
    public static void reset() {
    }

    /** Starts the deferred screen; no interstitial is shown before it. */
    public static void startWithInterstitial(Activity activity, DeferredIntent intent) {
        intent.start();
    }
}
