package ae.mivotro.SurahYasinMp3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast v1 status line, /7.html on the stream's host and
 * port, and parses it. Any failure (no connection, an HTTP error, a malformed line) gives
 * TrackInfo.empty().
 */
class MetadataTask extends InfoTask<String> {
    MetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer /7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return TrackInfo.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * A body such as "<html><body>12,1,25,100,9,128,Artist - Song</body></html>" holds the current
     * listeners, the status (1 is up), the peak, maximum and unique listeners, the bitrate and the
     * song title, which may itself hold commas.
     */
    private static TrackInfo parse(String body) {
        String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        TrackInfo trackInfo = new TrackInfo(fields[6]);
        trackInfo.currentListeners = Integer.parseInt(fields[0]);
        trackInfo.status = Integer.parseInt(fields[1]);
        trackInfo.peakListeners = Integer.parseInt(fields[2]);
        trackInfo.maxListeners = Integer.parseInt(fields[3]);
        trackInfo.uniqueListeners = Integer.parseInt(fields[4]);
        trackInfo.bitrate = Integer.parseInt(fields[5]);
        return trackInfo;
    }
}
