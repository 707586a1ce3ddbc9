package com.mivorio.dev717264.app887920;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the music controls, taken from the theme (R.attr.toolbar_theme names the toolbar's
 * theme) or from a toolbar swatch colour.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, 0 if the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The colour of a theme attribute, 0 if the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /** The context themed with themeRes (e.g. the toolbar theme), for the getters below. */
    public static Context obtainTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary);
    }

    /** The accent, dimmed as the theme dims its secondary text against its primary text. */
    public static int getSecondaryColor(Context theme, int accent) {
        return ColorUtils.setAlphaComponent(accent, Color.alpha(resolveColor(theme, android.R.attr.textColorSecondary)));
    }

    /** The background colour of the theme themeRes. */
    public static int getThemeBackgroundColor(Context context, int themeRes) {
        return resolveColor(obtainTheme(context, themeRes), android.R.attr.colorBackground);
    }

    /** Black or white, whichever reads better on the background. */
    public static int getForegroundColor(int background) {
        return ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** A tint for controls that are off: the accent halfway towards the background. */
    public static int getSecondaryColor(int background, int accent) {
        return ColorUtils.blendARGB(accent, background, 0.5f);
    }
}
