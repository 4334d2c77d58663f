/*
 * Drives AudioCacheService end to end under Robolectric against a local AudioServer. Tests start
 * and bind the service, send it action intents, and wait for its local broadcasts by running the
 * host in a polling loop. The shared state is the static cache registry, for whose four file names
 * setUp and tearDown register null, and the list of received broadcasts, which the helpers
 * consume. Tests cover downloading with autoplay and deleting, HTML and cancelled downloads,
 * saving, loading and merging cache files, items set before a file is selected, a download that
 * outlives a file switch, and eviction once the map is full.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra that the service reads or broadcasts.
     */
    private static final String P = "ae.mivotro.SurahYasinMp3.";
    /**
     * Every cache file name a test selects; setUp and tearDown register null for each of them, so
     * that no test starts with a map left by another.
     */
    private static final List<String> FILES = Arrays.asList("a.dat", "b.dat", "c.dat", "p.dat");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts other than PROGRESS, in the order they arrive; await removes each one it returns.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * The download notification as it stood at each PROGRESS broadcast.
     */
    private final List<Notification> shownWithProgress = new ArrayList<>();
    private AudioServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        for (String name : FILES) AudioCacheService.registerCache(name, null);
        this.server = new AudioServer();
        newHost();
    }

    /**
     * A Host with a fresh broadcast manager, which this test's receiver then listens to.
     */
    private void newHost() {
        this.host = new Host();
        // PROGRESS comes from FileDownloader and the other actions from AudioCacheService, so one
        // filter catches both.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    // AudioCacheService's receiver, registered first, has just updated it.
                    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    shownWithProgress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
                } else {
                    received.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Both services are destroyed directly, since the test never unbinds or stops them.
        this.host.service(AudioCacheService.class).onDestroy();
        this.host.service(FileDownloader.class).onDestroy();
        this.server.stop();
        for (String name : FILES) AudioCacheService.registerCache(name, null);
    }

    private String url(String path) {
        return this.server.url(path);
    }

    /**
     * Starts and binds the service with the intent the episode screen uses, and selects a file.
     */
    private AudioCacheService start(String filename) {
        // The same intent first starts the service, so it keeps running once unbound, and then
        // binds to it.
        Intent intent = new Intent(P + "AudioCache.action.START", null, this.app, AudioCacheService.class);
        this.app.startService(intent);
        final AudioCacheService[] bound = new AudioCacheService[1];
        this.app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder, so the service instance is read from its weak
                // reference.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        // bound[0] is set only once the host has run, so it is read after this call.
        this.host.run();
        bound[0].selectFile(filename);
        this.host.run();
        // Broadcasts caused by starting and selecting are dropped, so each test waits only for its
        // own.
        this.received.clear();
        return bound[0];
    }

    private void send(String action, String extra, String value) {
        // Starts the service with one string extra as a command, without binding.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, this.app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        this.app.startService(intent);
    }

    /**
     * Runs the host until an AudioCacheService broadcast of that action arrives, and returns it.
     */
    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms each, about ten seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            this.host.run();
            for (Intent intent : this.received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                    // Returning right after the remove means the for-each never goes on over the
                    // changed list.
                    this.received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private void awaitGone(File file) throws InterruptedException {
        // Uses the same ten-second polling as await, for deletions that finish after the call
        // returns.
        for (int i = 0; i < 1000 && file.exists(); i++) {
            this.host.run();
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }

    private void awaitStatus(AudioCacheService service, String uri, CacheItem.CacheState state) throws InterruptedException {
        // Compares by identity, which suits enum states.
        for (int i = 0; i < 1000 && service.getStatus(uri) != state; i++) {
            this.host.run();
            Thread.sleep(10);
        }
        assertEquals(state, service.getStatus(uri));
    }

    @Test
    public void downloadsAutoplaysAnswersAlreadyInCacheAndDeletes() throws Exception {
        AudioCacheService service = start("a.dat");
        String uri = url("/track.mp3");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, this.app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", uri);
        download.putExtra(P + "extra.AUTOPLAY", true);
        // An immutable PendingIntent for the autoplay step; the test later checks that
        // Podcast32743 was started.
        download.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getActivity(this.app, 0,
                new Intent(this.app, Podcast32743.class), PendingIntent.FLAG_IMMUTABLE));
        this.app.startService(download);

        Intent done = await("DOWNLOADED");
        File file = new File(service.getFilePath(uri));
        assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals(AudioServer.LENGTH, Files.readAllBytes(file.toPath()).length);
        // No .part file of the download is left once it is done.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        // The first notification seen at a PROGRESS broadcast already has the full length as its
        // maximum.
        assertEquals(AudioServer.LENGTH, shownWithProgress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(Podcast32743.class.getName(), shadowOf(this.app).getNextStartedActivity().getComponent().getClassName());

        // Asking again for a file already on disk returns true and answers ALREADY_IN_CACHE
        // instead of downloading, leaving the state at READY.
        assertTrue(service.download(uri, false));
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        // Nothing is downloading, so the service is not kept in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The deletion is requested through an intent rather than a direct call.
        send("DELETE", "FROM_URI", uri);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void htmlEndsInErrorAndCancelStopsASlowDownload() throws Exception {
        AudioCacheService service = start("a.dat");
        String page = url("/page.html");
        // The server answers this path with an HTML page: the ERROR broadcast's FILE extra names
        // the text/html type, and neither the file nor a .part file remains.
        assertTrue(service.download(page, false));
        assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(page));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(new File(service.getFilePath(page) + ".part").exists());

        String slow = url("/slow.mp3");
        assertTrue(service.download(slow, false));
        // The cancel is sent only once the download is running, so the cancellation path is tested
        // rather than the queue.
        awaitStatus(service, slow, CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(slow);
        awaitStatus(service, slow, CacheItem.CacheState.CANCELLED);
        assertFalse(service.isDownloaded(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(new File(service.getFilePath(slow) + ".part").exists());
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        AudioCacheService service = start("p.dat");
        // Three items with different fields, a state, a progress count and a downloaded flag, all
        // of which must survive the save.
        service.setStatus("u1", CacheItem.CacheState.PAUSED);
        service.setProgress("u1", 1234);
        service.setDownloaded("u2", true);
        send("SAVE_CACHE", "FILENAME", "p.dat");
        await("SAVED");
        // The JSON form of the saved map is what the reloaded map must equal.
        String saved = AudioCacheService.findCache("p.dat").toJson();

        // A new service whose registry has lost the items loads them back from the file.
        service.onDestroy();
        AudioCacheMap lost = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        AudioCacheService.registerCache("p.dat", lost);
        newHost();
        AudioCacheService restarted = start("p.dat");
        send("LOAD_CACHE", "FILENAME", "p.dat");
        assertEquals("p.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        // LOAD_CACHE replaces the registered map with a new one read from the file.
        assertNotSame(lost, AudioCacheService.findCache("p.dat"));
        assertEquals(saved, AudioCacheService.findCache("p.dat").toJson());
        assertEquals(1234, restarted.getProgress("u1"));

        // As the episode screen does on connecting: select its file, merge and delete the other.
        restarted.selectFile("c.dat");
        this.host.run();
        // u3 exists only in c.dat, so the checks below show the merge added p.dat's items without
        // dropping c.dat's own.
        restarted.setStatus("u3", CacheItem.CacheState.STOPPED);
        restarted.mergeAndDelete("p.dat");
        assertEquals("p.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.PAUSED, restarted.getStatus("u1"));
        assertTrue(restarted.isDownloaded("u2"));
        assertEquals(CacheItem.CacheState.STOPPED, restarted.getStatus("u3"));
        assertTrue(AudioCacheService.findCache("c.dat").contains("u1"));
        // After the merge, p.dat's file is deleted from app storage and its registry entry is
        // removed.
        awaitGone(this.app.getFileStreamPath("p.dat"));
        assertNull(AudioCacheService.findCache("p.dat"));
    }

    /**
     * Items set before any file is selected join the first selected file's map, and a deletion
     * still running when the service is destroyed is recorded in the map it was asked of.
     */
    @Test
    public void itemsBeforeTheFirstFileAreKeptAndADeletionOutlivesTheService() throws Exception {
        // An empty name selects no file, so u1 is held by the service until c.dat is selected.
        AudioCacheService service = start("");
        service.setStatus("u1", CacheItem.CacheState.PAUSED);
        service.selectFile("c.dat");
        this.host.run();
        assertEquals(CacheItem.CacheState.PAUSED, service.getStatus("u1"));
        AudioCacheMap map = AudioCacheService.findCache("c.dat");
        assertTrue(map.contains("u1"));

        // Gives u1 a file name and creates an empty file at its path, so the deletion has a real
        // file to remove.
        map.setFileName("u1", map.generateFileName("http://h/one.mp3"));
        File file = new File(map.getFilePath("u1"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setDownloaded("u1", true);
        assertTrue(service.deleteFile("u1"));
        // The service is destroyed right after the deletion is requested, yet the deletion still
        // completes and is broadcast.
        service.onDestroy();
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        // The map fetched before the service was destroyed shows the deletion.
        assertFalse(map.isDownloaded("u1"));
    }

    @Test
    public void aDownloadOfASwitchedAwayFileReachesItThroughTheUpdater() throws Exception {
        AudioCacheService service = start("a.dat");
        String uri = url("/other.mp3");
        assertTrue(service.download(uri, false));
        // The file switch happens while the download for a.dat's item is running.
        service.selectFile("b.dat");
        assertEquals(uri, await("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // b.dat's map, now the selected one, does not hold the uri, while a.dat's registered map,
        // its written file and the downloaded file on disk all record the download.
        assertFalse(service.contains(uri));
        assertTrue(AudioCacheService.findCache("a.dat").isDownloaded(uri));
        AudioCacheMap written = AudioCacheLoader.read(this.app, "a.dat");
        assertTrue(written.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, written.getStatus(uri));
        assertTrue(new File(written.getFilePath(uri)).exists());
    }

    @Test
    public void theMapDropsItsLeastRecentItemPastItsCapacityWithItsFile() throws Exception {
        final List<String> events = new ArrayList<>();
        // With capacity 2, a third item evicts the least recently used one, and the listener
        // records the deletion of the evicted item's file.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.ChangeListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean isDeleted) {
                events.add("deleted " + key + " " + new File(path).getName() + " " + isDeleted);
            }
        });
        map.statusListener = new AudioCacheStore.StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState newStatus) {
                events.add(fromUri + " " + newStatus);
            }
        };
        map.setStatus("u1", CacheItem.CacheState.QUEUED);
        map.setStatus("u2", CacheItem.CacheState.QUEUED);
        // Only u2 has a file on disk, so its eviction must delete a real file.
        map.setFileName("u2", map.generateFileName("http://h/x/two.ogg?q=1"));
        File two = new File(map.getFilePath("u2"));
        two.getParentFile().mkdirs();
        assertTrue(two.createNewFile());
        // These two sets make u1 more recent than u2; the repeated QUEUED adds no event because
        // the state is unchanged.
        map.setStatus("u1", CacheItem.CacheState.QUEUED);
        map.setStatus("u1", CacheItem.CacheState.DOWNLOADING);
        map.setStatus("u3", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("u2"));
        assertFalse(two.exists());
        assertTrue(map.contains("u1") && map.contains("u3"));
        // The eviction's deletion event comes after u3's status event.
        assertEquals(Arrays.asList("u1 QUEUED", "u2 QUEUED", "u1 DOWNLOADING", "u3 QUEUED",
                "deleted u2 " + two.getName() + " true"), events);
        // Generated names keep the extension, and a file with the same name under another path
        // gets a different generated name.
        assertTrue(two.getName().endsWith(".ogg"));
        assertFalse(two.getName().equals(map.generateFileName("http://h/y/two.ogg")));
    }
}
