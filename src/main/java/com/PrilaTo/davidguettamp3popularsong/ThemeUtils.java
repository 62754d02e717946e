package com.PrilaTo.davidguettamp3popularsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads values of the current theme, e.g. the toolbar theme and its text colours.
 */
public class ThemeUtils {
    /**
     * The resource (e.g. a style) the theme attribute points at, or 0 if the theme has none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        }
        finally {
            values.recycle();
        }
    }

    public static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The colour of a theme attribute (the default colour of a colour list), or 0 if the theme has
     * none.
     */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        }
        finally {
            values.recycle();
        }
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The inactive colour that goes with activeColor: activeColor dimmed as much as the theme's
     * secondary text is dimmed against its primary text (e.g. white 100% and 70% gives activeColor
     * at 70%). Without a secondary text colour, activeColor itself.
     */
    public static int getSecondaryTextColor(Context context, int activeColor) {
        int secondary = getColor(context, android.R.attr.textColorSecondary);
        int primaryAlpha = Color.alpha(getPrimaryTextColor(context));
        if (secondary == 0 || primaryAlpha == 0) {
            return activeColor;
        }
        int alpha = Math.min(255, Math.round(Color.alpha(activeColor) * Color.alpha(secondary) / (float) primaryAlpha));
        return (alpha << 24) | (activeColor & 0x00FFFFFF);
    }
}
