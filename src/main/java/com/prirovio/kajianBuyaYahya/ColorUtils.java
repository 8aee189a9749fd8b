/*
 * Reads colours from the current theme through ThemeUtils and prints a colour as hex; the class
 * holds no state.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.Context;

/**
 * Colour helpers for the screens: the default accent and a printable name of a colour.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The accent of the context's theme, used when a screen has no accent of its own. */
    public static int getDefaultAccent(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The colour written as #RRGGBB. Colours have no names in this app's resources, so the hex
     * form is the name; the context is not needed for it.
     */
    public static String getColorName(Context context, int color) {
        // 0xFF3366CC is masked to 0x3366CC and printed "#3366CC", dropping the alpha byte, and
        // %06X pads 0x00FF00 to "#00FF00".
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * Theme colour of the parent activity at that index of activity_000_classes. Every activity
     * here shares the one app theme, so it is that theme's colorPrimary whatever the index.
     */
    public static int getThemeColor(Context context, int parentClassIndex) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }
}
