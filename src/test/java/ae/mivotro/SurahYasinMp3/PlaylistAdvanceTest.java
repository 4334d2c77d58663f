/*
 * Checks how Playlist chooses its next and previous index. Each case builds ASSET items through
 * one helper, sets the repeat or shuffle mode on the playlist's fields, and compares the index
 * that next or previous returns. The shuffle case makes several calls on one playlist, so each
 * result depends on the current index that the call before it left.
 */
package ae.mivotro.SurahYasinMp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules by which a playlist moves on: repeat modes at its ends, manual against automatic
 * advance, and the shuffle order.
 */
public class PlaylistAdvanceTest {
    /**
     * current may be -1, which one case uses so that next starts at the first item.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode, int current) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem(AudioItem.Type.ASSET, "t" + i, null, null));
        }
        playlist.repeatMode = repeatMode;
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void theEndsFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, 2);
        // With repeat off there is nothing after the last item: -1 comes back and the current
        // index stays at 2.
        assertEquals(-1, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(0, playlist(3, Playlist.RepeatMode.OFF, -1).next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist(3, Playlist.RepeatMode.OFF, 0).previous());
        assertEquals(2, playlist(3, Playlist.RepeatMode.ALL_TRACKS, 0).previous());
        assertEquals(0, playlist(3, Playlist.RepeatMode.ALL_TRACKS, 2).next(Playlist.AdvanceReason.MANUAL));
        // An empty playlist gives -1 even under a repeat mode that would otherwise wrap.
        assertEquals(-1, playlist(0, Playlist.RepeatMode.ALL_TRACKS, -1).next(Playlist.AdvanceReason.AUTOMATIC));
    }

    @Test
    public void oneTrackRepeatsOnlyAtTheEndOfTheTrack() {
        // ONE_TRACK returns the same index only on automatic advance; a manual next moves on as
        // usual.
        assertEquals(1, playlist(3, Playlist.RepeatMode.ONE_TRACK, 1).next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist(3, Playlist.RepeatMode.ONE_TRACK, 1).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleFollowsTheShuffleOrderAndRenewsAnOrderThatDoesNotFit() {
        Playlist shuffled = playlist(3, Playlist.RepeatMode.OFF, 2);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffleOrder = Arrays.asList(1, 2, 0);
        // With the order [1, 2, 0] and current 2, index 2 sits at position 1, so next gives
        // position 2's index, 0, and makes it current.
        assertEquals(0, shuffled.next(Playlist.AdvanceReason.MANUAL));
        // 0 ends the order and repeat is off, so automatic advance stops.
        assertEquals(-1, shuffled.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, shuffled.previous());
        assertEquals(1, shuffled.previous());
        // 1 heads the order, so previous stays on it and does not wrap.
        assertEquals(1, shuffled.previous());

        shuffled.items.add(new AudioItem(AudioItem.Type.ASSET, "t3", null, null));
        // The three-entry order no longer fits four items, so this call replaces it with an order
        // of all four indexes; the sorted check holds whatever that order is.
        shuffled.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, shuffled.shuffleOrder.size());
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted(shuffled.shuffleOrder));
    }

    private static List<Integer> sorted(List<Integer> order) {
        List<Integer> copy = new ArrayList<>(order);
        Collections.sort(copy);
        return copy;
    }
}
