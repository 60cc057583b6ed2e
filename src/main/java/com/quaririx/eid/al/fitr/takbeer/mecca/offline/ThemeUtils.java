package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the music controls, taken from the app theme and the toolbar's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource the theme attribute attr points to, or 0. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** context with the theme themeResId on top of its own. */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of the theme attribute attr, or 0 if the theme has none. */
    static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** The primary text colour of the themed context, for controls that are on. */
    static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** activeColor as the themed context shows disabled things: at its disabledAlpha. */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            int alpha = Math.round(array.getFloat(0, 0.5f) * 255);
            return (activeColor & 0x00FFFFFF) | (alpha << 24);
        } finally {
            array.recycle();
        }
    }
}
