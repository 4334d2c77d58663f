/*
 * An Android service that runs HTTP downloads one at a time on a single worker thread and reports
 * each step through LocalBroadcastManager. onStartCommand records every request in a map keyed by
 * URI and counts it as pending, then queues it. A CANCEL request only sets a flag on the matching
 * Download, which the worker checks before starting and between reads. When a download ends it
 * posts back to the main thread to lower the pending count, and the service stops itself once that
 * count reaches zero.
 */
package ae.mivotro.SurahYasinMp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each echoing the request's
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. It is a plain Service rather than an
 * IntentService so that its CANCEL action, taken on the main thread, reaches the running download.
 * The data goes to a ".part" file that becomes TO_PATH only once complete.
 */
public class FileDownloader extends Service {
    /**
     * The prefix shared by every extra, in both requests and broadcasts.
     */
    private static final String EXTRA = "ae.mivotro.SurahYasinMp3.extra.";

    // Queued and running downloads by URI.
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * A single thread, so queued downloads run strictly one after another.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    // Main thread only: downloads not finished yet, and the last start id to stop with.
    private int pending;
    /**
     * stopSelf(startId) stops only if no later start has arrived, so the newest id is kept for use
     * when the last download finishes.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is recorded for every command, cancels included, so the id used to stop the service
        // is always the latest one.
        this.lastStartId = startId;
        if ("ae.mivotro.SurahYasinMp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A URI that is not in the map has already finished or was never queued, and then the
            // cancel does nothing.
            Download download = this.downloads.get(intent.getStringExtra(EXTRA + "FROM_URI"));
            if (download != null) {
                download.cancelled = true;
            }
        } else {
            Download download = new Download(intent);
            // A second request for the same URI replaces the first in the map, so a later cancel
            // reaches only the newest one.
            this.downloads.put(download.fromUri, download);
            this.pending++;
            this.executor.execute(download);
        }
        // Reached, for example, by a cancel arriving when nothing is pending; the service then
        // stops at once.
        if (this.pending == 0) {
            stopSelf(startId);
        }
        // If the process is killed, the service is not restarted and requests are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The executor is shut down without an interrupt, so queued downloads in the map still
        // run, but they see the flag and broadcast CANCELLED without connecting.
        for (Download download : this.downloads.values()) {
            download.cancelled = true;
        }
        this.executor.shutdown();
        super.onDestroy();
    }

    /**
     * One requested download; cancelled is set from the main thread and read by the worker.
     */
    private class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final String toPath;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            this.toPath = request.getStringExtra(EXTRA + "TO_PATH");
        }

        @Override
        public void run() {
            try {
                download();
            } finally {
                // The two-argument remove deletes the entry only if it is still this Download, so
                // a newer request for the same URI stays reachable by a cancel.
                FileDownloader.this.downloads.remove(this.fromUri, this);
                // pending belongs to the main thread, so the count is lowered there rather than on
                // the worker.
                FileDownloader.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--FileDownloader.this.pending == 0) {
                            stopSelf(FileDownloader.this.lastStartId);
                        }
                    }
                });
            }
        }

        private void download() {
            // Covers a download that was cancelled while it was still queued.
            if (this.cancelled) {
                reply("CANCELLED");
                return;
            }
            reply("DOWNLOADING");
            // Writing to a side file means TO_PATH never holds a partial download.
            File part = new File(this.toPath + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(this.fromUri).openConnection();
                // Connecting and each read give up after 30 seconds with an IOException, which is
                // reported as ERROR.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = this.request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any status from 200 to 299 passes. For example, 206 / 100 is 2, while 304 / 100
                // is 3 and is refused.
                if (code / 100 != 2) {
                    throw new IOException(getString(R.string.download_error_http, code, connection.getResponseMessage()));
                }
                String type = connection.getContentType();
                // Parameters and case are removed, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". A missing Content-Type becomes "", which the refused list can also
                // name.
                String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> refused = this.request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    throw new IOException(getString(R.string.download_error_mime_type, mimeType));
                }
                // An unknown length, which getContentLength gives as -1, is sent as a total of 0.
                long total = Math.max(0, connection.getContentLength());
                long done = 0;
                long lastReport = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The flag is checked before each read, so a cancel takes effect within one 8
                    // KB chunk, or once a blocked read returns.
                    while (!this.cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // At most two reports a second, the first chunk's included.
                        long now = SystemClock.elapsedRealtime();
                        // Here done == n holds only after the first chunk. For example, with
                        // reports at 0 ms and 300 ms, the second is skipped and the next is sent
                        // at 500 ms or later.
                        if (done == n || now - lastReport >= 500) {
                            lastReport = now;
                            progress(done, total);
                        }
                    }
                }
                if (this.cancelled) {
                    part.delete();
                    reply("CANCELLED");
                    return;
                }
                // A final report with the complete count, because throttling may have skipped the
                // last chunk.
                progress(done, total);
                // If the rename fails, an IOException is thrown, which also sends the download
                // through the catch that deletes the part file.
                if (!part.renameTo(new File(this.toPath))) {
                    throw new IOException(getString(R.string.download_error_write, this.toPath));
                }
                reply("DOWNLOADED");
            } catch (IOException e) {
                part.delete();
                // Closing or disconnecting during a cancel can raise an IOException, and that is
                // reported as CANCELLED rather than ERROR.
                if (this.cancelled) {
                    reply("CANCELLED");
                } else {
                    Intent error = intent("ERROR");
                    // Some exceptions carry no message, so their toString is used instead.
                    error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                    send(error);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void progress(long done, long total) {
            Intent progress = intent("PROGRESS");
            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
            send(progress);
        }

        private void reply(String what) {
            send(intent(what));
        }

        // A broadcast of this download with the extras every reply carries.
        private Intent intent(String what) {
            // The action name is built from the step, such as ...broadcast.PROGRESS. Every reply
            // copies the request's identifying extras so that receivers can match it to their
            // track.
            Intent intent = new Intent("ae.mivotro.SurahYasinMp3.FileDownloader.broadcast." + what);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA + "FROM_URI", this.fromUri);
            intent.putExtra(EXTRA + "TO_PATH", this.toPath);
            intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", this.request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            intent.putExtra(EXTRA + "AUTOPLAY", this.request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra, so a missing autoplay intent is
            // stored as a null extra.
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) this.request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            return intent;
        }

        private void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
