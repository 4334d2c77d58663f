/*
 * Tracks the download state of audio files in an in-memory cache map for the currently selected
 * cache file, and drives separate downloader, loader, saver and updater services through intents.
 * Requests arrive either through the bound binder methods or through onStartCommand actions. The
 * inner receivers registered in onCreate take each worker's result broadcasts, update the map and
 * re-send app-level AudioCache broadcasts over the local broadcast manager. The current map and
 * filename, a static registry that hands maps to other components by filename, a pending-download
 * set with a counter that controls the foreground notification, and change/save timestamps are
 * shared by all these paths. savingFilename and loadingFilename keep a second save or load of the
 * same file from starting while one is outstanding.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheStore by passing each query or update to the current map. When that map is
 * null, which happens after onDestroy, each method returns a fallback instead: NONE, -1, an empty
 * string, false or an empty item.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Set in onCreate and used by every broadcast method and receiver registration, so none of
     * them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    // Process-wide registry of cache maps, keyed by cache filename.
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache file whose save has been started but not yet reported. startSaver drops a
     * second request for the same name while it is set, and the saver receiver resets it to an
     * empty string on SAVED, CANCELLED or ERROR for that name. It is null until onCreate sets it
     * to an empty string.
     */
    private String savingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the loader is working on. loadFile skips a request for this same
     * name, and the loader receiver clears it once the outcome arrives.
     */
    private String loadingFilename;

    // URIs of downloads that were started or reported to this service and are not finished yet.
    private Set<String> pendingDownloads;

    // Counter: how many downloads are in progress while in the foreground.
    private int activeDownloadCount;

    /**
     * Every AudioCacheMap this service creates gets this capacity of 1024.
     */
    static int defaultCapacity() { return 1024; }

    /**
     * Set on each item status change and after a load or merge. It is compared with lastSaveTime,
     * which is set only when the saver reports SAVED. Both start at 0, so nothing counts as
     * changed until the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * An empty name means no file has been selected yet, and selectFile treats that as the first
     * selection.
     */
    private String currentFilename = "";
    /**
     * Is only ever reset to an empty string in the code shown here. When it is non-empty, it is
     * loaded after a save finishes and cleared after a matching load.
     */
    private String queuedFilename = "";
    /**
     * Built once and reused, so progress updates change the same builder instead of creating a new
     * notification each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each call raises the active count by one and posts the foreground notification again under
     * the same id. The receivers lower the count for each finished pending download and call
     * stopForeground once it reaches zero.
     */
    private void showForeground(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to every map this service creates or adopts. It turns a deletion result into a
     * DELETED broadcast, or into an ERROR broadcast that carries the formatted unable-to-delete
     * message.
     */
    private AudioCacheMap.ChangeListener cacheCallback = new AudioCacheMap.ChangeListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so statusListener, which is declared further down,
     * is still null here. onCreate attaches it later.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), cacheCallback);

    /**
     * With a bound instance, the save happens directly in that instance. Without one, a SAVE_CACHE
     * intent is sent through the application context, which creates the service if it is not
     * running. That request names no file, so onStartCommand falls back to currentFilename.
     */
    static void requestSave(Context ctx, AudioCacheService svc) {
        if (svc != null) {
            // Service bound — save directly from in-memory cache
            svc.saveIfChanged();
        } else {
            // Service not bound — start the service with a save request
            Intent intent = new Intent("ae.mivotro.SurahYasinMp3.AudioCache.action.SAVE_CACHE", null,
                ctx.getApplicationContext(), AudioCacheService.class);
            // Makes onStartCommand skip the save when hasChangesSinceSave is false.
            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.ONLY_IF_CHANGED", true);
            ctx.startService(intent);
        }
    }

    /**
     * The registry is static, so every instance in the process shares it. It is created lazily as
     * a ConcurrentHashMap. A null map removes the entry, and a null or empty filename is ignored.
     * For example, registerCache("x", m) followed by findCache("x") returns m, and
     * registerCache("x", null) makes it return null again.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null) return;
        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Stores a lasting flag under the key "notfound_" plus the filename in the private
     * "AudioCacheService" preferences, so the flag survives restarts. apply() writes it
     * asynchronously. mergeAndDelete reads the flag through isMarkedNotFound and stops asking the
     * loader for that file.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putBoolean("notfound_" + filename, true);
                ed.apply();
            }
        }
    }

    /**
     * Returns false for a null or empty name and for any file that has never been flagged.
     */
    private static boolean isMarkedNotFound(Context ctx, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Does nothing for an empty name, a null map, or a file already being saved. A save for a
     * different name is not blocked and simply replaces savingFilename. The map is registered
     * first because the saver's intent carries only the filename. ContextCompat uses
     * startForegroundService on API 26 and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saverIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    // Makes the cache registered under filename the current one, loading it from disk if it is not registered yet.
    private void switchCurrent(String filename, boolean switchActive) {
        // Loads the file from disk only when no map is registered under it yet.
        AudioCacheMap existing = findCache(filename);
        if (existing == null) {
            AudioCacheMap gathered = cache;
            cache = new AudioCacheMap(defaultCapacity(), cacheCallback);
            // With switchActive, the entries of the previous map are merged into the fresh one, so
            // state built before the switch is carried over. Without it, the old map is dropped
            // here. In selectFile, saveAndRelease has already registered it under the old name.
            if (switchActive && gathered != null) cache.mergeFrom(gathered);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            // The loader's LOADED broadcast later calls switchCurrent again. That call finds the
            // map registered just above and adopts it.
            loadFile(filename);
        } else {
            // Listeners are attached again because a registered map may have been detached by
            // onDestroy or built elsewhere.
            existing.changeListener = cacheCallback;
            existing.statusListener = statusListener;
            if (switchActive && cache != null && existing != cache) {
                existing.mergeFrom(cache);
            }
            cache = existing;
        }
        // Set after the swap. The LOADED handler compares against this name, so a load that
        // finishes for a file that is no longer current is not adopted.
        currentFilename = filename;
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that was removed.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null) return null;
        return cacheRegistry.get(filename);
    }

    /**
     * Does nothing if no status change has happened since the last SAVED. startSaver also drops
     * the request when currentFilename is empty or already being saved.
     */
    private void saveIfChanged() {
        if (!hasChangesSinceSave()) return;
        System.currentTimeMillis();
        startSaver(currentFilename, cache);
    }

    /**
     * Sent by startDownload when the item is marked downloaded and its file still exists, so no
     * download is started.
     */
    private void broadcastAlreadyCached(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", fromUri);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers. The extra holds the cache filename, not an item
     * URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map under its own name before saving, so a later switchCurrent back to
     * that file finds it in memory instead of loading it.
     */
    private void saveAndRelease() {
        registerCache(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as the save, for
     * example both at 1000, does not count as unsaved.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Attached to every map that becomes current. Each status change stamps lastChangeTime so the
     * next saveIfChanged actually saves. It then broadcasts STATUS_CHANGE with the enum name and
     * the URI under the FILE extra, and finally forwards the change to externalListener if one is
     * set.
     */
    private AudioCacheStore.StatusListener statusListener = new AudioCacheStore.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.STATUS", newStatus.name());
            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. The notification
     * is ongoing and alerts only once, so repeated progress updates from the downloader receiver
     * do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Always saves the current map, whatever name is passed in. onStartCommand's SAVE_CACHE can
     * therefore write the current map under a filename taken from the intent.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The set is created lazily and set back to null when it empties, which is why every reader
     * checks for null. Adding a URI that is already pending changes nothing.
     */
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles results from the updater service, which records downloads for cache files other than
     * the current one (see the forwarding in FileDownloaderReceiver). SAVED fires the autoplay
     * intent and re-broadcasts DOWNLOADED. CANCELLED and ERROR only clear the pending bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.SurahYasinMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri  = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.KEY");
                String filePath = null;
                boolean callAutoplay = false;
                PendingIntent autoplayIntent = null;
                // An intent without a key is ignored entirely, including its autoplay request.
                if (fromUri != null && fromUri.length() > 0) {
                    filePath = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.PATH");
                    callAutoplay = intent.getBooleanExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY", false);
                    if (callAutoplay) {
                        autoplayIntent = intent.getParcelableExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // If the PendingIntent was cancelled, autoplay is skipped silently.
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // The DOWNLOADED broadcast goes out either way. Only a URI that this service
                    // still counts as pending also lowers the active count.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // Setting the set back to null when it empties keeps it in step with
                            // trackDownload's lazy creation and isPending's null check.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        activeDownloadCount--;
                        // The count is clamped at zero. When the last active download ends,
                        // unsaved changes are saved and the foreground notification is removed.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    } else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            } else {
                // A cancellation from the updater sends no broadcast of its own and only touches
                // URIs that are pending here.
                if ("ae.mivotro.SurahYasinMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else {
                    // Same bookkeeping as for CANCELLED. This path sends no error broadcast.
                    if ("ae.mivotro.SurahYasinMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.KEY");
                        if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. An event is applied to the current map when its
     * AUDIO_CACHE_FILENAME names the current cache file, or when the current map already contains
     * the URI. DOWNLOADED events for other files are also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentForFilename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such events are applied only if the URI is
            // already in the current map.
            boolean intentForCurrentFile = intentForFilename != null && intentForFilename.equals(currentFilename);

            // Also marks downloads that were started elsewhere as pending, so their later
            // DOWNLOADED, CANCELLED or ERROR event is counted here.
            if ("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (intentForCurrentFile || cache.contains(fromUri))) {
                    String toFilePath = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    trackDownload(fromUri);
                    broadcastDownloading(fromUri, toFilePath);
                }
            }

            // This is a separate if, not an else-if. Only one branch matches, because the action
            // strings differ, and the else further down belongs to this if.
            if ("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                // A DOWNLOADED event without a URI is dropped before any forwarding.
                if (fromUri == null || fromUri.length() <= 0) return;

                if (intentForCurrentFile || cache.contains(fromUri)) {

                    String filePath = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.TO_PATH");
                    // The flag is set before the status, so anything reacting to the DOWNLOADED
                    // status already sees the item as downloaded.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Fire the autoplay intent once the file exists.
                    if (intent.getBooleanExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // This is computed before the URI is removed from the pending set, because
                    // isPending would return false afterwards. For example, a pending URI for
                    // another file gives true here and still lowers the count below.
                    boolean decrementCount = intentForCurrentFile || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Sent even when the URI was not pending, so listeners hear of every completed
                    // download that touches the current map.
                    broadcastDownloaded(fromUri, filePath);

                    // Only downloads that were counted lower the counter. Events for the current
                    // file always count.
                    if (decrementCount) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Downloads for another cache file are recorded through AudioCacheUpdater.
                if (!intentForCurrentFile) {
                    // This also runs when the URI is in the current map but the event names
                    // another file. In that case the current map is updated above and the event is
                    // forwarded as well.
                    String filePath = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.TO_PATH");
                    if (intentForFilename != null && intentForFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && filePath != null && filePath.length() > 0) {
                        // Started as a foreground service with an explicit component.
                        Intent updaterIntent = new Intent("ae.mivotro.SurahYasinMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Forward the downloader's extras (autoplay included)
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        // These puts come after the copied extras, so they override any same-named
                        // values from the downloader's intent.
                        updaterIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUDIO_CACHE_FILENAME", intentForFilename);
                        updaterIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.KEY", fromUri);
                        updaterIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else {
                // Progress only updates the notification. The map is not changed.
                if ("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String progressUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                    if (progressUri != null && progressUri.length() > 0 && (intentForCurrentFile || cache.contains(progressUri))) {
                        long downloadedBytes = intent.getLongExtra("ae.mivotro.SurahYasinMp3.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("ae.mivotro.SurahYasinMp3.extra.TOTAL_BYTES", 0L);
                        String progressPath = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.TO_PATH");
                        // Shows only the last path segment, split on '/' or, if there is none, on
                        // '\'. For example, "/a/b/track.mp3" shows "track.mp3", a path without
                        // separators is shown whole, and a missing path shows an empty text.
                        String filename = "";
                        if (progressPath != null) {
                            filename = progressPath;
                            int slash = filename.lastIndexOf('/');
                            if (slash < 0) slash = filename.lastIndexOf('\\');
                            if (slash >= 0) filename = filename.substring(slash + 1);
                        }
                        // The byte counts are narrowed to int because setProgress takes ints. With
                        // indeterminate set to false, the bar shows downloaded out of total.
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) downloadedBytes, false)
                            .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else {
                    // Sets the status to CANCELLED for any matching event. Only events for the
                    // current file, or for a pending URI, change the count.
                    if ("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String key = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                        if (key != null && key.length() > 0 && (intentForCurrentFile || cache.contains(key))) {
                            cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                            if (intentForCurrentFile || isPending(key)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(key);
                                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                                }
                                activeDownloadCount--;
                                if (activeDownloadCount <= 0) {
                                    activeDownloadCount = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    } else {
                        // The downloader's error message is put in the FILE extra.
                        // broadcastErrorFor, by contrast, puts the URI in FILE and the message in
                        // ERROR_MESSAGE, so ERROR listeners receive both shapes.
                        if ("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                            String key = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                            if (key != null && key.length() > 0 && (intentForCurrentFile || cache.contains(key))) {
                                cache.setStatus(key, CacheItem.CacheState.ERROR);
                                String errMsg = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.ERROR_MESSAGE");
                                if (errMsg != null && errMsg.length() > 0) {
                                    Intent errIntent = new Intent();
                                    errIntent.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.ERROR");
                                    errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    errIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.FILE", errMsg);
                                    broadcastManager.sendBroadcast(errIntent);
                                } else {
                                    // Without a message, the generic ERROR with an empty FILE
                                    // extra is sent.
                                    broadcastError();
                                }
                                // Count handling is the same as in the CANCELLED branch.
                                if (intentForCurrentFile || isPending(key)) {
                                    if (pendingDownloads != null) {
                                        pendingDownloads.remove(key);
                                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                                    }
                                    activeDownloadCount--;
                                    if (activeDownloadCount <= 0) {
                                        activeDownloadCount = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on outcomes for savingFilename and ignores reports about any other file. Each
     * accepted outcome clears savingFilename, then loads queuedFilename if it is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.SurahYasinMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped at the moment the report arrives, so hasChangesSinceSave stays false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Cleared before the queued load, so a new save of any file can start again.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            // A cancelled save re-broadcasts CANCELLED with the filename and leaves lastSaveTime
            // unchanged, so the changes still count as unsaved.
            if ("ae.mivotro.SurahYasinMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
                if (cancelledFilename != null && cancelledFilename.equals(savingFilename)) {
                    broadcastCancelled(cancelledFilename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            // A failed save sends the generic ERROR and also leaves lastSaveTime unchanged.
            if ("ae.mivotro.SurahYasinMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cancelledFilename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
                if (cancelledFilename != null && cancelledFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED event in merge-and-delete mode folds another cache file
     * into the current map. A normal LOADED event adopts the map for the current file. CANCELLED,
     * FILE_NOT_FOUND and ERROR clear loadingFilename when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.SurahYasinMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;

                // Merge & Delete: merge the loaded cache with the active one, delete its file and mark it as not found
                if (intent.getBooleanExtra("ae.mivotro.SurahYasinMp3.extra.MERGE_AND_DELETE", false)) {
                    boolean mergeAndDeleteCompleted = false;

                    // Takes effect only for a file other than the current one that has a map
                    // registered under its name. Otherwise nothing changes and no LOADED is sent.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap loadedCache = AudioCacheService.findCache(filename);
                        if (loadedCache != null) {
                            // Take over the active cache's items and make the loaded cache current.
                            if (loadedCache != null) {
                                // The loaded map takes over this service's listeners and absorbs
                                // the current map's entries.
                                loadedCache.changeListener = cacheCallback;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                // Registered under the current filename, so the merged content is
                                // saved as the current file rather than the merged one.
                                registerCache(currentFilename, cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. FileDeleter deletes asynchronously, and its result is
                            // ignored.
                            File file = getFileStreamPath(filename);
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean deleted) {
                                    }
                                });
                                fileDeleter.execute(filePath);
                            }
                            // Once flagged, this file is never handed to the loader by
                            // mergeAndDelete again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                // Only the registry entry is removed. The map object lives on as
                                // the current map under currentFilename.
                                cacheRegistry.remove(filename);
                            }
                            mergeAndDeleteCompleted = true;
                        }
                    }
                    if (mergeAndDeleteCompleted) {
                        // Stamping a change makes the next saveIfChanged write the merged map.
                        lastChangeTime = System.currentTimeMillis();
                        // The LOADED broadcast carries the merged file's name, not the current
                        // filename.
                        broadcastLoaded(filename);
                    }

                    // Merge mode never touches loadingFilename, because mergeAndDelete starts the
                    // loader without setting it.
                    return;
                }

                // A plain load is adopted only if its file is still current. switchCurrent finds
                // the map registered under that name, and if that map is the current one, no merge
                // happens.
                if (filename.equals(currentFilename)) {
                    switchCurrent(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
                // Cleared even when the loaded file was not adopted, so a later loadFile for any
                // name can start.
                loadingFilename = "";
                return;
            }
            // Applies only to the file being loaded, which keeps stale cancellations from clearing
            // a newer load.
            if ("ae.mivotro.SurahYasinMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else {
                if ("ae.mivotro.SurahYasinMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
                    // In merge mode a missing file only records the not-found flag. No error is
                    // broadcast and loadingFilename is left unchanged.
                    boolean mergeAndDeleteFlag = intent.getBooleanExtra("ae.mivotro.SurahYasinMp3.extra.MERGE_AND_DELETE", false);
                    // Loader confirmed no disk data — mark as not found
                    // to prevent futile re-loading later.
                    if (mergeAndDeleteFlag) {
                        markNotFound(AudioCacheService.this, filename);
                        return;
                    }
                    // A normal missing-file result is reported as the generic ERROR, and the file
                    // is not flagged as not found.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                } else {
                    if ("ae.mivotro.SurahYasinMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        // Errors in merge mode are dropped. Normal-mode errors are reported only
                        // for the file being loaded.
                        String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
                        boolean mergeAndDeleteFlag = intent.getBooleanExtra("ae.mivotro.SurahYasinMp3.extra.MERGE_AND_DELETE", false);
                        // Merge & Delete error — skip
                        if (mergeAndDeleteFlag) return;
                        if (filename != null && filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder around this instance, so a bound client can call the
     * public methods directly. requestSave relies on such a reference.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Does nothing after onDestroy has set the map field to null.
     */
    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cache != null) cache.setProgressAndStatus(uri, progress, status);
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(uri, status);
    }

    /**
     * Also used by the deletion callbacks, with the item URI and the path of the deleted file.
     */
    final void broadcastDeleted(String fromUri, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", fromUri);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns -1 when no map exists.
     */
    @Override
    public final int getProgress(String uri) {
        if (cache != null) return cache.getProgress(uri);
        return -1;
    }

    /**
     * Starts a download without overwriting and without an autoplay PendingIntent.
     */
    public final boolean download(String fromUri, boolean scheduleAutoplay) {
        return startDownload(fromUri, false, scheduleAutoplay, null);
    }

    /**
     * Checks run in this order. A URI already pending returns true without starting a new request.
     * A missing map or an empty URI returns false. An item marked downloaded whose file still
     * exists is set to READY and announced as already cached. Otherwise, with a network
     * connection, a download is started. Without a connection the method returns false.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean scheduleAutoplay, PendingIntent autoplayIntent) {
        // Already downloading
        if (isPending(fromUri)) return true;
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        // An item marked downloaded whose file is gone falls through and is downloaded again, as
        // it is when overwrite is true.
        if (!overwrite && cache.isDownloaded(fromUri)) {
            String existingPath = cache.getFilePath(fromUri);
            if (new File(existingPath).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyCached(fromUri, existingPath);
                return true;
            }
        }

        // Not in cache: try downloading from network
        if (NetworkState.isConnected()) {
            // Raises the active count once for each download started here. trackDownload below
            // makes the URI pending, and that is what lets the receivers lower the count again
            // when the download ends.
            Notification notification = getNotificationBuilder().setContentText("").build();
            showForeground(notification);
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // mkdirs does nothing if the directory already exists, and its result is not checked.
            File dir = new File(cache.getCacheDirectory());
            dir.mkdirs();
            // The generated name is stored before getFilePath is read below, so TO_PATH points at
            // the new file.
            String outFile = cache.generateFileName(fromUri);
            cache.setFileName(fromUri, outFile);
            // Start FileDownloader intent
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", fromUri);
            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY", scheduleAutoplay);
            // Tags the request with the file that is current now. If the user switches files
            // before the reply arrives, the receiver forwards the result to the updater instead of
            // the then-current map.
            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                intent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // Passed through to the downloader together with the other extras.
            intent.putExtra("ae.mivotro.SurahYasinMp3.extra.OVERWRITE", overwrite);

            // HTML responses are not accepted as audio files.
            ArrayList<String> unacceptableMimes = new ArrayList<>();
            unacceptableMimes.add("text/html");
            // The downloader receives text/html as a MIME type it must reject.
            intent.putStringArrayListExtra("ae.mivotro.SurahYasinMp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
            // Started with startService, not as a foreground service. The foreground notification
            // is raised by this service itself.
            startService(intent);
            trackDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Returns NONE when no map exists.
     */
    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        if (cache != null) return cache.getStatus(uri);
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns an empty string when no map exists.
     */
    public final String getCacheDirectory() {
        if (cache != null) return cache.getCacheDirectory();
        return "";
    }

    /**
     * Returns false when no map exists.
     */
    public final boolean isDownloaded(String uri) {
        if (cache != null) return cache.isDownloaded(uri);
        return false;
    }

    /**
     * Does nothing after onDestroy.
     */
    public final void setProgress(String uri, int progress) {
        if (cache != null) cache.setProgress(uri, progress);
    }

    /**
     * The filename must not be null, because length() is called on it, and an empty name is
     * ignored. Selecting the current file does nothing. If another file is current, it is saved
     * and registered, then the new file is switched to without a merge. With no current file, the
     * switch merges, so entries gathered before any selection move into the new file.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // Prevent redundant loading or saving if already loaded
                if (filename.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    // After the save is started, control falls through to the switch below.
                    saveAndRelease();
                } else {
                    switchCurrent(filename, true);
                    return;
                }
            }
            switchCurrent(filename, false);
        }
    }

    /**
     * The filename must not be null. Starts the loader in merge mode unless the name is empty, is
     * the current file, or is flagged as not found. The result arrives as a LOADED or
     * FILE_NOT_FOUND broadcast with MERGE_AND_DELETE set.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                // Is not current file & not marked as not found
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME", filename);
                    intent.putExtra("ae.mivotro.SurahYasinMp3.extra.MERGE_AND_DELETE", true);
                    // Start merge & delete loader
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false for a null URI and while no download is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Sends an ERROR with an empty FILE extra when there is no URI or message to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true as soon as the item is marked downloaded, even though the actual deletion
     * finishes later and asynchronously. It returns false without network, for an empty URI, or
     * for an item not marked downloaded.
     */
    public final boolean deleteFile(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isConnected()) {
                if (cache.isDownloaded(fromUri)) {
                    String filePath = cache.getFilePath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The map is captured, as onDestroy may null the field before the deletion ends.
                            final AudioCacheMap map = cache;
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    // On success the item goes back to not downloaded and READY,
                                    // and DELETED is broadcast with the path. On failure, an error
                                    // with the formatted message is sent.
                                    if (success) {
                                        map.setDownloaded(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(new String[]{filePath});
                        } else {
                            // When the file is already gone, the item is reset at once and no
                            // broadcast is sent.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts the URI in FILE and the readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Re-sends the downloader's DOWNLOADING event under this service's own action name.
     */
    private void broadcastDownloading(String fromUri, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", fromUri);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the downloader receiver and by the updater receiver.
     */
    final void broadcastDownloaded(String fromUri, String toFilePath) {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", fromUri);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns CacheItem.empty() when no map exists.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) return cache.getItem(uri);
        return CacheItem.empty();
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(uri, downloaded);
    }

    public final boolean contains(String uri) {
        if (cache != null) return cache.contains(uri);
        return false;
    }

    public final String getFilePath(String uri) {
        if (cache != null) return cache.getFilePath(uri);
        return "";
    }

    public final String getFileName(String uri) {
        if (cache != null) return cache.getFileName(uri);
        return "";
    }

    /**
     * Only a QUEUED or DOWNLOADING item triggers a CANCEL request to the downloader. The status is
     * not changed here. It changes when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("ae.mivotro.SurahYasinMp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI", uri);
                intent.putExtra("ae.mivotro.SurahYasinMp3.extra.TIMESTAMP", System.currentTimeMillis());
                // Tags the request with the current file, as startDownload does.
                intent.putExtra("ae.mivotro.SurahYasinMp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Sent after a normal load is adopted and after a merge-and-delete completes.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("ae.mivotro.SurahYasinMp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips a request for a file that is already loading. loadingFilename is set before the loader
     * starts, so a repeat call made while the load is running is dropped.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                // Clear queued filename after loading
                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    // Notified on every item status change.
    private StatusListener externalListener;

    // ========== Service Lifecycle ==========

    @Override
    public void onCreate() {
        // Everything below depends on the broadcast manager, so it is fetched first.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Create notification channel (Android 8.0)
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" must match the one
        // used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is created with low importance, is hidden on the lock screen, and shows
            // no badge, lights or vibration.
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // Initialize AudioCacheMap
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Replaces the map only if it is missing or the shared EMPTY instance. The map built
            // by the field initializer is normally kept.
            cache = new AudioCacheMap(defaultCapacity(), cacheCallback);
        }
        // Attaches the status listener here because it was still null when the field initializer
        // built the map.
        cache.statusListener = statusListener;

        // Register FileDownloader receiver
        if (downloaderReceiver == null) {
            // All receivers are registered with the local broadcast manager, so only local
            // broadcasts from this process reach them. Each filter requires CATEGORY_DEFAULT.
            IntentFilter downloaderFilter = new IntentFilter("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Register AudioCacheSaver receiver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("ae.mivotro.SurahYasinMp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save outstanding.
                savingFilename = "";
            }
        }

        // Register AudioCacheLoader receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("ae.mivotro.SurahYasinMp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load outstanding.
                loadingFilename = "";
            }
        }

        // Register AudioCacheUpdater receiver
        if (updaterReceiver == null) {
            // Listens for the updater's results on downloads recorded for other cache files.
            IntentFilter updaterFilter = new IntentFilter("ae.mivotro.SurahYasinMp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("ae.mivotro.SurahYasinMp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Always return true so onRebind() is called on rebind
        return true;
    }

    /**
     * Receivers are unregistered first, so no worker result can reach the map after it is
     * detached.
     */
    @Override
    public void onDestroy() {
        // Unregister receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here means the saveIfChanged below is not blocked by a save
            // of the same file that is still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache to disk if changed
        saveIfChanged();

        // Nullify listeners to avoid calling dead callbacks
        if (cache != null) {
            // Only the listeners are removed. The map itself stays in the static registry.
            cache.statusListener = null;
            cache.changeListener = null;
        }
        // From here on, the delegating methods return their fallback values.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Dispatches on the action. START and SET_ITEM do nothing, and unknown actions are ignored.
     * The intent and its action must be non-null. START_NOT_STICKY keeps the system from
     * recreating the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        String action = intent.getAction();
        if (!action.equals("ae.mivotro.SurahYasinMp3.AudioCache.action.START")) {
            if (action.equals("ae.mivotro.SurahYasinMp3.AudioCache.action.SAVE_CACHE")) {
                // Save cache to disk
                String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
                // If filename is not provided, use the current filename
                if (filename == null || filename.length() == 0) {
                    // If neither the intent nor the service has a filename, startSaver receives an
                    // empty or null name and does nothing.
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                boolean onlyIfChanged = intent.getBooleanExtra("ae.mivotro.SurahYasinMp3.extra.ONLY_IF_CHANGED", false);
                // Without ONLY_IF_CHANGED the save happens even when nothing has changed since the
                // last save.
                if (!onlyIfChanged || hasChangesSinceSave()) {
                    saveFile(filename);
                }
            } else {
                // Load cache from disk
                if (action.equals("ae.mivotro.SurahYasinMp3.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FILENAME");
                    // If filename is not provided, use the current filename
                    if (filename == null || filename.length() == 0) {
                        if (currentFilename != null && currentFilename.length() > 0) {
                            filename = currentFilename;
                        }
                    }

                    // If neither a filename nor a current file exists, nothing is loaded.
                    if (filename != null && filename.length() > 0) {
                        loadFile(filename);
                    }
                } else {
                    // Set item: nothing to do
                    if (!action.equals("ae.mivotro.SurahYasinMp3.AudioCache.action.SET_ITEM")) {
                        // Download file
                        if (action.equals("ae.mivotro.SurahYasinMp3.AudioCache.action.DOWNLOAD")) {
                            String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("ae.mivotro.SurahYasinMp3.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY", false);
                            PendingIntent autoplayIntent = intent.getParcelableExtra("ae.mivotro.SurahYasinMp3.extra.AUTOPLAY_INTENT");
                            // The result is ignored. Outcomes reach callers only through the
                            // broadcasts.
                            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                        } else {
                            // Delete file from cache
                            if (action.equals("ae.mivotro.SurahYasinMp3.AudioCache.action.DELETE")) {
                                String fromUri = intent.getStringExtra("ae.mivotro.SurahYasinMp3.extra.FROM_URI");
                                // The boolean result is ignored here as well.
                                deleteFile(fromUri);
                            }
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }
}
