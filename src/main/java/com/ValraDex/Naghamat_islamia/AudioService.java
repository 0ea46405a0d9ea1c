package com.ValraDex.Naghamat_islamia;

/**
 * Playback service. For now it holds only what the playlist managers and the playlist model call:
 * the player states and the hooks a manager calls before it broadcasts a loaded or expanded list.
 */
public class AudioService {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The list a playlist manager last loaded or expanded, kept for the service to pick up. */
    static volatile Playlist managedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        managedPlaylist = playlist;
    }
}
