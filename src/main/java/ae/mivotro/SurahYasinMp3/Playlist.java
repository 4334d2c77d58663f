/*
 * Holds an ordered track list, its current index, player state and the shuffle and repeat modes,
 * and walks it with next and previous over the order from playOrder. Builder builds a playlist at
 * once from resource arrays by running PlaylistBuilder on the calling thread. PlaylistBuilder
 * turns array entries and RSS podcast feeds into tracks, with a volatile state that another thread
 * can cancel. PlaylistFile saves a playlist as JSON in a private file and reads it back.
 * Playlist.init must run before a feed is read from the assets, and random is created lazily by
 * initialize.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its current index, the play state of that track and the shuffle
 * and repeat modes by which it advances. The screens and AudioService share one instance.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a next asked for by the user, AUTOMATIC the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /**
     * AUTOMATIC playlists are built from the app's resource arrays.
     */
    public enum Source {
        AUTOMATIC
    }

    /**
     * Shared by every playlist's shuffle; it stays null until initialize runs.
     */
    private static Random random;
    /**
     * The application context, handed over by MainApplication at the app's start: PlaylistBuilder,
     * whose expand gets no Context, opens asset feeds with it.
     */
    private static Context appContext;

    /**
     * Compared by matches; the part before the first slash becomes classNameFragment.
     */
    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String url;
    public String options;
    /**
     * The screen class that built the playlist, and the id's first part, which names that screen.
     */
    public String className;
    public String classNameFragment;
    public Source source = Source.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * A permutation of 0 to size-1 used in SHUFFLE mode; any list whose size matches the items is
     * used as it stands.
     */
    public List<Integer> shuffleOrder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Saved and restored by PlaylistFile alongside the index.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track. next from -1 goes to the first track in play order, because
     * indexOf(-1) is -1 and position + 1 is 0.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    static void init(Context context) {
        appContext = context;
    }

    /**
     * Safe to call again; the Random is made only once.
     */
    static void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when any of the track types is a podcast feed, which must be expanded into its episodes.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array is read, and the loop stops at the first podcast.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, give null rather than throwing.
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    /**
     * Two playlists match when they have the same id, whichever instance holds it.
     */
    public boolean matches(Playlist other) {
        // A playlist without an id never matches, not even another playlist without one.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * Unlike matches, true only for the very same object.
     */
    public boolean isSame(Playlist other) {
        return this == other;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked, so an out-of-range value makes getCurrentItem return null.
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Uses List.indexOf, so it returns the first item equal to the argument, or -1.
        return this.items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri returns -1 at once; with duplicates the first match wins.
        for (int i = 0; uri != null && i < this.items.size(); i++) {
            if (uri.equals(this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new random play order of all the tracks.
     */
    public void shuffle() {
        // Ensures the Random exists before Collections.shuffle uses it; for three tracks [0, 1, 2]
        // may become, for example, [2, 0, 1].
        initialize();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        this.shuffleOrder = order;
    }

    /**
     * The track indices in play order: the shuffle order in SHUFFLE mode, made anew when it does
     * not fit the tracks, else the tracks as listed.
     */
    private List<Integer> playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one left over from a different track count such as after an
            // expansion, is replaced by a fresh shuffle.
            if (this.shuffleOrder == null || this.shuffleOrder.size() != this.items.size()) {
                shuffle();
            }
            return this.shuffleOrder;
        }
        // SEQUENTIAL builds a new identity order on every call, so nothing is cached.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when there is none. At
     * the end of a track ONE_TRACK plays it again; past the last track ALL_TRACKS starts over and
     * OFF stops, leaving the current index alone.
     */
    public int next(AdvanceReason reason) {
        // An empty playlist returns -1 and leaves the index untouched.
        if (this.items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only at a track's natural end; a MANUAL next moves on, and an invalid
        // index falls through to the normal advance.
        if (reason == AdvanceReason.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        List<Integer> order = playOrder();
        // An index that is not in the order gives position -1, so the next track is the first in
        // play order.
        int position = order.indexOf(this.currentIndex);
        // With three tracks in SEQUENTIAL order and current index 2, position 2 fails 3 < 3, so
        // ALL_TRACKS wraps to 0 and OFF returns -1 with the index still 2.
        if (position + 1 < order.size()) {
            this.currentIndex = order.get(position + 1);
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = order.get(0);
        } else {
            // Returning before the assignment keeps the last track current when playback ends.
            return -1;
        }
        return this.currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track
     * ALL_TRACKS goes to the last one, and the other modes stay on the first.
     */
    public int previous() {
        // Unlike next, previous ignores ONE_TRACK and never returns -1 for a non-empty list.
        if (this.items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With shuffle order [2, 0, 1] and current index 0, position is 1, so previous moves to
        // track 2.
        int position = order.indexOf(this.currentIndex);
        if (position > 0) {
            this.currentIndex = order.get(position - 1);
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            // From the first track, or from an index not in the order, ALL_TRACKS wraps to the
            // last track in play order.
            this.currentIndex = order.get(order.size() - 1);
        } else {
            // The other modes settle on the first track, which also turns a current index of -1
            // into a real one.
            this.currentIndex = order.get(0);
        }
        return this.currentIndex;
    }

    /**
     * Builds a playlist at once from the screen's resource arrays.
     */
    public static class Builder {
        /**
         * Set before setTracks and build; it becomes the playlist id and, through idPrefix, its
         * classNameFragment.
         */
        public String id;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The class name of the screen that builds the playlist.
         */
        public String category;
        /**
         * Empty until setTracks, so build without setTracks gives a playlist with no tracks.
         */
        private List<AudioItem> items = new ArrayList<>();

        /**
         * Nothing is stored from the context.
         */
        public Builder(Context context) {
        }

        public Builder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Expands on the calling thread, so any podcast feed among the entries is downloaded
            // before this returns.
            Resources res = context.getResources();
            // The items replace any set earlier. A failed feed leaves the tracks gathered before
            // it, because expand keeps its partial list and this builder does not check the failed
            // state.
            this.items = new PlaylistBuilder(this.id, null).expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes)).items;
            return this;
        }

        public Playlist build() {
            // title, folder and the other text fields are left null by this builder.
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.source = this.source;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.className = this.category;
            playlist.classNameFragment = idPrefix(this.id);
            // The playlist takes this builder's list itself, so later changes through either are
            // seen by both.
            playlist.items = this.items;
            return playlist;
        }
    }

    /**
     * "Audio338424/playlist_0" gives "Audio338424", the screen that owns the playlist.
     */
    static String idPrefix(String id) {
        // An id without a slash, such as "abc", gives indexOf -1, clamped to 0, and so the empty
        // string.
        return id == null ? "" : id.substring(0, Math.max(id.indexOf('/'), 0));
    }

    /**
     * Turns the entries of the track arrays into tracks on the playlist managers' worker thread. A
     * cancel from another thread stops it between entries.
     */
    public static class PlaylistBuilder {
        /**
         * The iTunes podcast namespace URI, compared with each element's namespace in readFeed.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String title;
        public String folder;
        public String description;
        public String author;
        public String url;
        public String options;
        public List<AudioItem> items;
        /**
         * Goes STARTED, RUNNING, then FINISHED or FAILED; CANCELLED can replace any of them and is
         * never left.
         */
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.STARTED;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds tracks for the entries to the items already held: a podcast entry gives a url track
         * per feed item with an enclosure, any other entry one track of its type. The arrays run in
         * parallel; a missing title, description or type counts as empty, and an empty type as a
         * url. A feed that cannot be fetched or parsed ends the expansion as failed.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Becomes RUNNING only if no cancel came first.
            advance(PlaylistFile.FileState.RUNNING);
            // Works on a copy of the items already held, so a second call appends to the earlier
            // result.
            List<AudioItem> expanded = this.items != null ? new ArrayList<>(this.items) : new ArrayList<AudioItem>();
            try {
                // Cancellation is checked only between entries; a feed being read goes on to its
                // end.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // entry gives "" for a missing type, which parse is relied on to read as a url
                    // track.
                    AudioItem.Type type = AudioItem.Type.parse(entry(types, i));
                    if (type == AudioItem.Type.PODCAST) {
                        // Feed tracks are added in the feed's order, at the entry's place among
                        // the other tracks.
                        readFeed(files[i], expanded);
                    } else {
                        expanded.add(new AudioItem(type, files[i], entry(titles, i), entry(descriptions, i)));
                    }
                }
                // A cancel leaves the state CANCELLED, because advance does not overwrite it.
                advance(PlaylistFile.FileState.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                // Only feed errors are caught; a runtime exception from AudioItem or the parser
                // propagates and leaves items as they were.
                e.printStackTrace();
                advance(PlaylistFile.FileState.FAILED);
            }
            // Also runs after a failure or cancel, so items then hold the tracks gathered up to
            // that point.
            this.items = expanded;
            return this;
        }

        private static String entry(String[] values, int index) {
            // A null or short array yields "" instead of throwing, so the arrays may differ in
            // length as long as files is the longest.
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Reads the RSS feed at an http(s) URL or an asset path. Each item with an enclosure adds a
         * url track.
         */
        private void readFeed(String file, List<AudioItem> tracks) throws IOException, XmlPullParserException {
            // The try-with-resources closes the stream on every path. Any other path is opened
            // from the assets through appContext, which Playlist.init must have set.
            try (InputStream in = file.startsWith("http://") || file.startsWith("https://")
                    ? new URL(file).openStream() : appContext.getAssets().open(file)) {
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing splits prefixed names into namespace and local name, which
                // the tag mapping below relies on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                // The item being filled, or null outside an item element.
                AudioItem item = null;
                // END_TAG events are handled before START_TAG ones within the same loop, so an
                // item is closed before the next one opens.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    // An item without an enclosure has a null uri and is dropped.
                    if (event == XmlPullParser.END_TAG && item != null && "item".equals(name)) {
                        if (item.uri != null) {
                            tracks.add(item);
                        }
                        item = null;
                    }
                    // Only start tags carry data; text is read through nextText below.
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // Plain RSS elements have no namespace; of the iTunes ones only the duration
                    // is read.
                    String tag = "".equals(parser.getNamespace()) ? name
                            : ITUNES.equals(parser.getNamespace()) ? "itunes:" + name : "";
                    // Elements outside an item, such as the channel's own title, are skipped, and
                    // a nested item start inside an open item is ignored.
                    if (item == null && "item".equals(tag)) {
                        // Feed tracks are always of type URL, whatever the feed entry's type was.
                        item = new AudioItem(AudioItem.Type.URL, null, null, null);
                    } else if (item != null) {
                        if ("enclosure".equals(tag)) {
                            // The url attribute has no namespace; a missing one leaves uri null,
                            // so the item is dropped.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            // nextText moves the parser to the element's end tag, and the next
                            // loop pass continues after it.
                            item.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if ("pubDate".equals(tag)) {
                            item.date = parser.nextText().trim();
                        } else if ("itunes:duration".equals(tag)) {
                            // A malformed duration counts as 0 seconds rather than failing the
                            // feed.
                            item.durationSeconds = seconds(parser.nextText());
                        }
                    }
                }
            }
        }

        /**
         * An itunes:duration of "ss", "mm:ss" or "hh:mm:ss" in seconds; 0 for any other text.
         */
        private static int seconds(String duration) {
            // Each part multiplies the running total by 60: "1:02:03" gives 1, then 62, then 62 ×
            // 60 + 3 = 3723.
            int seconds = 0;
            try {
                for (String part : duration.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                // "12.5" or an empty string fails parseInt and gives 0.
                return 0;
            }
            return seconds;
        }

        /**
         * The playlist of the expanded items, or null when a feed could not be read, which the
         * managers report as ERROR_EXPANDING.
         */
        public Playlist build() {
            // A cancelled build still returns a playlist of the partial items; only FAILED gives
            // null.
            if (this.state == PlaylistFile.FileState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.title = this.title;
            playlist.folder = this.folder;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.url = this.url;
            playlist.options = this.options;
            playlist.classNameFragment = idPrefix(this.id);
            // className stays null here, unlike Playlist.Builder, which sets it from category.
            playlist.items = this.items != null ? this.items : new ArrayList<AudioItem>();
            return playlist;
        }

        /**
         * Moves to the next state unless cancelled, so a cancel made at any time is kept.
         */
        private synchronized void advance(PlaylistFile.FileState next) {
            // Synchronized with cancel, so a cancel cannot fall between this check and the write.
            if (!isCancelled()) {
                this.state = next;
            }
        }

        public synchronized void cancel() {
            // Volatile, so the expanding thread sees it at its next isCancelled check.
            this.state = PlaylistFile.FileState.CANCELLED;
        }

        public boolean isCancelled() {
            // An unsynchronized read of the volatile state, used as the loop guard in expand.
            return this.state == PlaylistFile.FileState.CANCELLED;
        }

        /**
         * Made and not yet expanding.
         */
        public boolean isStarted() {
            // Gives false again once expand has begun.
            return this.state == PlaylistFile.FileState.STARTED;
        }

        public boolean isRunning() {
            return this.state == PlaylistFile.FileState.RUNNING;
        }
    }

    /**
     * A playlist stored as JSON, with the time it was written, in a private file of the app.
     */
    public static class PlaylistFile {
        public enum FileState {
            STARTED,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile: another thread cancels by setting CANCELLED, which read and write
         * check as they go.
         */
        public volatile FileState state = FileState.STARTED;
        /**
         * When the file was written, in currentTimeMillis.
         */
        public long timestamp;
        /**
         * Set only by the constructor that takes a playlist; write needs it, read does not.
         */
        private Playlist playlist;
        /**
         * Set by a complete read; toPlaylist reads this and cannot be used before one.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException and an unreadable one
         * IOException; a cancel while reading leaves the state CANCELLED.
         */
        public void read(Context context, String name) throws IOException {
            // Reset at each call, so a cancel made before the read began is lost.
            this.state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            // getFileStreamPath puts the name in the app's private files directory.
            try (Reader reader = new InputStreamReader(new FileInputStream(context.getFileStreamPath(name)), StandardCharsets.UTF_8)) {
                char[] buffer = new char[8192];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked after each 8192-character chunk; returning leaves json and timestamp
                    // from any earlier read.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                // The whole text is parsed only after the full file is in memory.
                this.json = new JSONObject(text.toString());
                // A file without a timestamp is unreadable and fails as a JSON error.
                this.timestamp = this.json.getLong("timestamp");
                this.state = FileState.FINISHED;
            } catch (JSONException e) {
                // Malformed JSON is rethrown as IOException, so callers handle a single exception
                // type.
                fail();
                throw new IOException("Unreadable playlist file " + name, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        private void fail() {
            // A cancel stays CANCELLED even when the read or write then fails.
            if (!isCancelled()) {
                this.state = FileState.FAILED;
            }
        }

        /**
         * The playlist of the file read last.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // The new playlist starts with an empty items list, which the loop below fills.
                Playlist playlist = new Playlist();
                // Keys that are missing, as write omits null fields, come back as null through the
                // fallback.
                playlist.id = this.json.optString("id", null);
                playlist.title = this.json.optString("title", null);
                playlist.folder = this.json.optString("folder", null);
                playlist.description = this.json.optString("description", null);
                playlist.author = this.json.optString("author", null);
                playlist.url = this.json.optString("url", null);
                playlist.options = this.json.optString("options", null);
                playlist.className = this.json.optString("className", null);
                playlist.classNameFragment = this.json.optString("classNameFragment", null);
                // source, shuffleMode, repeatMode, playerState, currentIndex and items are
                // required; a missing key, or a name valueOf does not know, ends in IOException.
                playlist.source = Source.valueOf(this.json.getString("source"));
                playlist.shuffleMode = ShuffleMode.valueOf(this.json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
                playlist.playerState = AudioService.PlayerState.valueOf(this.json.getString("playerState"));
                // The index is restored as stored, without a range check.
                playlist.currentIndex = this.json.getInt("currentIndex");
                // A missing shuffleOrder leaves null, so playOrder shuffles anew in SHUFFLE mode.
                JSONArray order = this.json.optJSONArray("shuffleOrder");
                if (order != null) {
                    playlist.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        playlist.shuffleOrder.add(order.getInt(i));
                    }
                }
                // An empty array gives an empty playlist.
                JSONArray items = this.json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(entry.getString("type")), entry.optString("uri", null),
                            entry.optString("title", null), entry.optString("description", null));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    item.date = entry.optString("date", null);
                    // A missing duration reads as 0.
                    item.durationSeconds = entry.optInt("durationSeconds");
                    playlist.items.add(item);
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                // Covers bad enum names from valueOf as well as JSON errors, so the caller sees
                // one exception type.
                throw new IOException("Unreadable playlist", e);
            }
        }

        /**
         * Writes the playlist to the named file through a temporary file, so a cancelled or failed
         * write leaves the earlier file in place.
         */
        public void write(Context context, String name) throws IOException {
            // Needs the playlist from the constructor.
            this.state = FileState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The timestamp is taken before the JSON is built and is kept on this object even
                // if the write fails.
                this.timestamp = System.currentTimeMillis();
                json.put("timestamp", this.timestamp);
                json.put("id", this.playlist.id);
                // A null value drops the key from the JSON, and toPlaylist reads the missing key
                // back as null.
                json.put("title", this.playlist.title);
                json.put("folder", this.playlist.folder);
                json.put("description", this.playlist.description);
                json.put("author", this.playlist.author);
                json.put("url", this.playlist.url);
                json.put("options", this.playlist.options);
                json.put("className", this.playlist.className);
                json.put("classNameFragment", this.playlist.classNameFragment);
                json.put("source", this.playlist.source.name());
                json.put("shuffleMode", this.playlist.shuffleMode.name());
                json.put("repeatMode", this.playlist.repeatMode.name());
                json.put("playerState", this.playlist.playerState.name());
                json.put("currentIndex", this.playlist.currentIndex);
                // Omitted when null, which toPlaylist reads back as null.
                if (this.playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(this.playlist.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : this.playlist.items) {
                    // A cancel seen here returns before any file is touched, leaving the earlier
                    // file and state CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = new JSONObject();
                    entry.put("type", item.type.name());
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("date", item.date);
                    entry.put("durationSeconds", item.durationSeconds);
                    items.put(entry);
                }
                json.put("items", items);
                // The text goes first to a sibling ".part" file, and the real name changes only
                // through the rename below.
                String partName = name + ".part";
                // FileOutputStream truncates any ".part" left by an earlier attempt.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(partName)), StandardCharsets.UTF_8)) {
                    writer.write(json.toString());
                }
                // A cancel that lands during the write of the part file is caught here, before the
                // rename.
                if (isCancelled() || !context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(name))) {
                    // The part file is removed whether it was cancelled or the rename failed.
                    context.deleteFile(partName);
                    // A cancel ends quietly; only a failed rename throws.
                    if (!isCancelled()) {
                        throw new IOException("Unable to write " + name);
                    }
                    return;
                }
                // Reached only after the rename succeeded.
                this.state = FileState.FINISHED;
            } catch (JSONException e) {
                fail();
                throw new IOException("Unable to write " + name, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        public boolean isCancelled() {
            // Also true when a cancel arrived while a read or write was in progress.
            return this.state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == FileState.FAILED;
        }

        public boolean isStarted() {
            return this.state == FileState.STARTED;
        }

        public boolean isRunning() {
            return this.state == FileState.RUNNING;
        }
    }
}
