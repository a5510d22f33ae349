/*
 * Checks how Playlist moves between tracks under each shuffle and repeat mode. Every test starts
 * from the same three-track list built through PlaylistExpander. Besides calling next, previous
 * and setCurrentIndex, the tests read and change Playlist's fields directly (repeatMode,
 * shuffleOrder, items).
 */
package com.music.armaanmaliksongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The playlist's rules: moving through it under each shuffle and repeat mode. */
public class PlaylistTest {
    /**
     * Builds a three-item playlist (a, b, c) whose third item has the "stream" type. Passing no
     * shuffleOrder gives an empty list, and the permutation test shows that build then still
     * produces a full order.
     */
    private static Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode,
                                     Integer... shuffleOrder) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Songs");
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.shuffleOrder = Arrays.asList(shuffleOrder);
        // Four parallel arrays with one entry per track: uri, title, an always-empty third field,
        // and the track type.
        expander.setTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"file", "file", "stream"});
        return expander.build();
    }

    @Test
    public void aTrackThatEndsAdvancesByTheRepeatMode() {
        // With OFF, an automatic advance goes from index 1 to 2. At the last index it returns
        // false and the index stays at 2.
        Playlist off = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        assertTrue(off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        // ALL_TRACKS wraps an automatic advance from the last index (2) back to 0.
        Playlist all = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        // ONE_TRACK makes an automatic advance replay the same index and still return true.
        Playlist one = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void manualMovesWrapInEveryRepeatMode() {
        // Manual moves ignore the repeat mode. A new playlist's manual next lands on 0, previous
        // from 0 wraps to 2, and next from 2 wraps back to 0, even under OFF.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist p = playlist(Playlist.ShuffleMode.SEQUENTIAL, mode);
            assertTrue(p.next(Playlist.AdvanceType.MANUAL));
            assertEquals(0, p.getCurrentIndex());
            assertTrue(p.previous());
            assertEquals(2, p.getCurrentIndex());
            assertTrue(p.next(Playlist.AdvanceType.MANUAL));
            assertEquals(mode.name(), 0, p.getCurrentIndex());
        }
        // An empty playlist has nowhere to move, so both directions return false.
        assertFalse(Playlist.empty().next(Playlist.AdvanceType.MANUAL));
        assertFalse(Playlist.empty().previous());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        // With order 2, 0, 1, the first automatic next goes to item 2. The walk then follows the
        // order and stops with false after item 1.
        Playlist p = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF, 2, 0, 1);
        List<Integer> visited = new ArrayList<>();
        while (p.next(Playlist.AdvanceType.AUTOMATIC)) {
            visited.add(p.getCurrentIndex());
        }
        assertEquals(Arrays.asList(2, 0, 1), visited);
        // Item 2 is first in the order, so previous wraps to the order's last entry, item 1.
        p.setCurrentIndex(2);
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        // From item 1, last in the order, ALL_TRACKS wraps to the order's first entry, item 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleAndBuildKeepAPermutationOfTheItems() {
        Playlist p = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        // Sorting drops whatever order was chosen, so only the set of indices is compared.
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
        // Removing an item directly leaves shuffleOrder stale until shuffle() rebuilds it over the
        // two remaining indices.
        p.items.remove(2);
        p.shuffle();
        order = new ArrayList<>(p.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1), order);
    }

    @Test
    public void addingTracksLeavesTheSourceListAlone() {
        Playlist source = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(source.id, source.title);
        // The expander shares source's list object. The size checks show that addTracks leaves
        // that list at 3 and gives the built playlist 4 items.
        expander.items = source.items;
        Playlist expanded = expander.addTracks(new String[]{"d.mp3"}, new String[]{"D"},
                new String[]{""}, new String[]{"file"}).build();
        assertEquals(3, source.size());
        assertEquals(4, expanded.size());
        // Both were built with the same id and title, and isSameAs still matches them after
        // expansion.
        assertTrue(expanded.isSameAs(source));
    }

}
