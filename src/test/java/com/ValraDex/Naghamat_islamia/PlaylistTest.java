/*
 * The test walks one two-track playlist's cursor through each repeat mode and shows what next()
 * and previous() do at its ends.
 */
package com.ValraDex.Naghamat_islamia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cursor rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void cursorFollowsTheRepeatModeAndOutOfRangeIndexesGiveNoItem() {
        String[] two = {"a", "b"};
        // Two tracks with the same strings for file, title and description, both of type
        // REMOTE_FILE.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .addTracks(two, two, two, new String[] {"REMOTE_FILE", "REMOTE_FILE"}).build();
        assertNull(playlist.getItem(-1));
        playlist.setCurrentIndex(1);
        // A manual next at the last track with repeat off leaves the cursor on index 1.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        // A completed last track with repeat off clears the cursor to -1.
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        // ONE_TRACK keeps the cursor on the track that completed.
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 1, and next from 1 goes back to 0.
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
    }
}
