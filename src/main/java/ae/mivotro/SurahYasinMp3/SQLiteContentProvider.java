/*
 * Abstract ContentProvider base holding one ThreadLocal Boolean, so each thread has its own value.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    final private ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
