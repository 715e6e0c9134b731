package com.velnovex.TreasureSongsOffline;

/**
 * Holds only the two hooks the playlist manager calls. The player itself is not part of this
 * project; here the hooks just keep the playlist handed to them as the one the app plays.
 */
public class AudioService {
    // Set on the manager's worker thread, read from others.
    private static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Called when a stored playlist has been loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * Called with the expanded playlist once an expansion is done.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * The playlist the app plays, or null before any was handed over.
     */
    public static Playlist getPlaylist() {
        return playlist;
    }
}
