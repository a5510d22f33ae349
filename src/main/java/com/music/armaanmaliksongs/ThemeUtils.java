package com.music.armaanmaliksongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from themes. Colours are -1 when the theme does not set them.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getColor(Context context, int attr) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        // -1 is also opaque white (0xFFFFFFFF), so a theme that sets white reads the same as one
        // that sets nothing.
        int color = typedArray.getColor(0, -1);
        // The TypedArray must not be read after recycle(), so the value is copied out first.
        typedArray.recycle();
        return color;
    }

    /** The style an attribute of the context's theme points at, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        int resId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resId;
    }

    public static Resources.Theme loadTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        // With force set to true, the style's values replace any the new theme already had.
        theme.applyStyle(resId, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme) {
        // Reads the app's own colorPrimary attribute, not the platform one; -1 when the theme does
        // not set it.
        TypedArray typedArray = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = typedArray.getColor(0, -1);
        typedArray.recycle();
        return color;
    }

    /** The theme's secondary text colour, or the fallback when it sets none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        TypedArray typedArray = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = typedArray.getColor(0, fallback);
        typedArray.recycle();
        return color;
    }
}
