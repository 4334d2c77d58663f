/*
 * Reports connectivity and external-storage state through static methods that use the context
 * stored by init. isCacheAllowed needs only mounted storage; isDownloadAllowed also needs an
 * active network. init must run before isConnected, which otherwise dereferences a null context.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers whether the device is online and its external storage is mounted, from the context
 * that MainApplication hands over at the app's start. Caching needs the storage; downloading
 * needs both.
 */
final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    static boolean isCacheAllowed() {
        return isStorageReady();
    }

    static boolean isDownloadAllowed() {
        return isConnected() && isStorageReady();
    }

    static boolean isStorageReady() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
