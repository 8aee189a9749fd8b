/*
 * Static helpers that look up colours, either in the context's own theme or in a throwaway theme
 * built from a single style. Every colour read goes through getColor, which takes the attribute's
 * value from the theme, or a fallback when it is unset; each caller picks its own fallback.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours out of the app theme and out of styles that theme points at, such as the
 * toolbar_theme style.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Resource id that the theme attribute refers to, or 0 when the theme does not set it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed to the final
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme made of the given style alone, so the colour lookups below see that style's values
     * and not the activity theme's.
     */
    public static Resources.Theme getThemeStyle(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values replace any already in the theme; a new theme has
        // none.
        theme.applyStyle(style, true);
        return theme;
    }

    /** colorPrimary of the style; black, the colour of the bare icons, when it has none. */
    public static int getPrimaryColor(Resources.Theme style) {
        return getColor(style, R.attr.colorPrimary, Color.BLACK);
    }

    /** colorAccent of the style; the primary colour when it has none. */
    public static int getSecondaryColor(Resources.Theme style, int primaryColor) {
        return getColor(style, R.attr.colorAccent, primaryColor);
    }

    /** A colour attribute of the context's own theme, black when unset. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // A one-attribute array, so the value sits at index 0. recycle returns the TypedArray to
        // the system, and it must not be used afterwards.
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
