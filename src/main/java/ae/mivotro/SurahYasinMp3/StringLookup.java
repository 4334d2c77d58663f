/*
 * Maps between an activity and its position in a string-array resource: lookup() turns the running
 * context into an index, and getParentClassName() turns an index back into a full class name by
 * putting the package name in front.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;

/**
 * Finds screens in R.array.activity_000_classes, whose entries are class names relative to the
 * package.
 */
final class StringLookup {
    private StringLookup() {
    }

    /**
     * The index of the context's own class in the list, or -1 when it is not listed.
     */
    static int lookup(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        String className = context.getClass().getName();
        for (int i = 0; i < classNames.length; i++) {
            // Entries are relative, so the package name is added in front before comparing; a
            // context whose class is not listed under it never matches and yields -1.
            if (className.equals(context.getPackageName() + "." + classNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The full class name at an index of the list, or null for an index outside it.
     */
    static String getParentClassName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return null;
        }
        return context.getPackageName() + "." + classNames[index];
    }
}
