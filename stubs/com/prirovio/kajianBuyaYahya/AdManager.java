package com.prirovio.kajianBuyaYahya;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which cannot be had here. It shows no ad: the banner container
 * is left empty, so the screens lay out as they would before an ad arrives.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the container; the container may be null. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when an activity comes back to the front. */
    public static void onActivityRestart() {
    }
}
