/*
 * At the app's start, hands the application context to NetworkState, AudioCacheMap and Playlist,
 * whose static members use it later.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.Application;

/**
 * The app's Application: at start it hands its context to the static helpers that need one,
 * NetworkState, AudioCacheMap and Playlist.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Each init only stores the context, so the order of these three calls does not matter;
        // all must run before any of those helpers is used.
        NetworkState.init(this);
        AudioCacheMap.init(this);
        Playlist.init(this);
    }
}
