/*
 * Deletes the given paths on a background thread and reports one combined result to the callback
 * on the main thread.
 */
package ae.mivotro.SurahYasinMp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= operator always evaluates its right side, so every path is tried even after
            // one fails. A null path counts as a failure, and no paths at all gives true.
            deleted &= path != null && new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback is optional; with none, the result is dropped.
        if (this.callback != null) {
            this.callback.onDeleted(deleted);
        }
    }
}
