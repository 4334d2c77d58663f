/*
 * Holds a track's display fields and its uri, whose form and type decide how it is played.
 * isAsset, isLocal, isUrl and isExternal classify the uri, and isDownloadable and isReady tell
 * whether the track goes through the audio cache. Identity rests on the uri alone. Items travel
 * between screens and the service as Parcelables, written and read field by field in one fixed
 * order.
 */
package ae.mivotro.SurahYasinMp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type comes from the playlist's track types array: an asset is a
 * file in the playlist's folder under assets, a url a remote audio file, a stream a live stream,
 * and a podcast an RSS feed that the playlist expands into url items.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET,
        URL,
        STREAM,
        PODCAST;

        /**
         * A type name of the track types array, such as "asset". Any other text gives URL.
         */
        static Type parse(String name) {
            // The match ignores case, so "Asset" and "PODCAST" both match. A null name matches
            // nothing and gives URL.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return URL;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public String date;
    public int durationSeconds;
    /**
     * URL unless a constructor or the parcel sets another type.
     */
    public Type type = Type.URL;

    public AudioItem() {
    }

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The item that stands for "no track": it has no uri and matches no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // A null first item is never the same as anything.
        return a != null && a.isSameItem(b);
    }

    /**
     * Two items are the same track when their uris are equal; the empty item is no track.
     */
    public boolean isSameItem(AudioItem other) {
        // A null uri matches nothing, so two empty items are not the same track either.
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    public boolean isUrl() {
        return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /**
     * Only remote audio files can be downloaded into the audio cache.
     */
    public boolean isDownloadable() {
        // Example: a STREAM with an https uri is not downloadable, because only the URL type
        // counts.
        return this.type == Type.URL && isUrl();
    }

    public boolean isLocal() {
        // Local means an asset, an absolute path, or a "file:" uri.
        return isAsset() || (this.uri != null && (this.uri.startsWith("/") || this.uri.startsWith("file:")));
    }

    /**
     * A live stream needs no download and is ready to play from its URL.
     */
    public boolean isReady() {
        return this.type.isLiveStream();
    }

    /**
     * True for a uri this player cannot fetch itself, one neither local nor over http.
     */
    public boolean isExternal() {
        return !isLocal() && !isUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR field for field; a new field has to
        // be added to both.
        out.writeString(this.title);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.uri);
        out.writeString(this.description);
        out.writeString(this.date);
        out.writeInt(this.durationSeconds);
        // The type travels by name and is read back with valueOf.
        out.writeString(this.type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.date = in.readString();
            item.durationSeconds = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
