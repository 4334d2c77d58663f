/*
 * Stateless helpers that read values from a context's theme; a context made by getThemedContext
 * can be passed to the colour helpers to read colours under a style other than the context's own.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the theme: the style an attribute names, a context themed with a style, and the text
 * colours of such a context.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme refers to, or 0 when the theme lacks it.
     */
    static int getThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The final true resolves references, so an attribute that points at another attribute
        // ends at the resource; resourceId stays 0 when the value is a literal rather than a
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    static int getPrimaryColor(Context context) {
        // White is the fallback when the theme defines no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour an attribute of the context's theme holds, or 0 when the theme lacks it.
     */
    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Resolves the single attribute against the context's theme, so index 0 of the result is
        // that attribute.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // recycle hands the TypedArray back to the system, and the finally runs it after the
            // colour has been read for the return.
            values.recycle();
        }
    }
}
