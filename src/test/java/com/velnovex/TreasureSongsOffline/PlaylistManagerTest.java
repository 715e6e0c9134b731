/*
 * Tests Audioplayer_1597109943_cf207eeabd_PlaylistManager, an IntentService run to its end by
 * AndroidHost.run, for expanding, saving, loading and cancelling a playlist. Results show in the
 * recorded broadcasts, the status read with readStatus and its helpers, and two shared values: the
 * manager's current playlist and the playlist handed to AudioService. Before each test both are
 * reset. Tracks come from the four parallel playlist_* resource arrays, and assertTracks checks
 * the second of two tracks.
 */
package com.velnovex.TreasureSongsOffline;

import static com.velnovex.TreasureSongsOffline.Audioplayer_1597109943_cf207eeabd_PlaylistManager.*;
import static com.velnovex.TreasureSongsOffline.PlaylistStatus.*;
import static com.velnovex.TreasureSongsOffline.R.array.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * X prefixes the manager's extras. Broadcast actions are built from getPrefix().
     */
    private static final String X = "com.velnovex.TreasureSongsOffline.PlaylistManager.extra.",
            B = getPrefix() + "broadcast.", FILE = "list.json", ERROR = B + "ERROR", LOADED = B + "PLAYLIST_LOADED",
            NOT_LOADED = B + "PLAYLIST_NOT_LOADED", EXPANDED_B = B + "PLAYLIST_EXPANDED", SAVED_B = B + "PLAYLIST_SAVED";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost(ERROR, LOADED, NOT_LOADED, EXPANDED_B, SAVED_B);

    @Before
    public void reset() {
        // Each test starts with an empty "id1" playlist and nothing handed to AudioService, which
        // the assertSame and assertNull checks depend on.
        setCurrentPlaylist(new Playlist.PlaylistExpander("id1", "My list").toPlaylist());
        AudioService.onPlaylistLoaded(null);
    }

    private Intent intent(String action, String filename) {
        return new Intent(getPrefix() + "action." + action, null, app,
                Audioplayer_1597109943_cf207eeabd_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    private Intent expand() {
        // SAVE_AFTER_EXPANDING makes EXPAND also save to FILE, which is why the first test expects
        // PLAYLIST_SAVED.
        return intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", playlist_files)
                .putExtra(X + "TITLES_RES_ID", playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", playlist_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private String[] a(int id) {
        return app.getResources().getStringArray(id);
    }

    private String last(String action, String extra) {
        // Takes the most recent broadcast of the action; if there is none, get(-1) throws and the
        // test fails.
        return host.received(action).get(host.received(action).size() - 1).getStringExtra(X + extra);
    }

    private static void assertTracks(Playlist p) {
        assertEquals("id1", p.id);
        assertEquals(2, p.tracks.size());
        Playlist.Track t = p.tracks.get(1);
        // Joins the fields of track index 1 in order: file, title, description, type.
        assertEquals("song2.mp3 Song 2 Second placeholder track audio",
                t.file + " " + t.title + " " + t.description + " " + t.type);
    }

    @Test
    public void expandAddsTracksHandsThemToAudioServiceAndSaves() throws Exception {
        AndroidHost.run(expand());
        assertEquals("id1", host.await(EXPANDED_B).getStringExtra(X + "PLAYLIST_ID"));
        assertTracks(getCurrentPlaylist());
        // assertSame requires the very object the manager holds to be handed to AudioService.
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
        assertEquals(FILE, host.await(SAVED_B).getStringExtra(X + "FILENAME"));
        assertEquals(SAVED, readStatus(app));
        assertFalse(isSavingOrExpanding(app));
    }

    @Test
    public void saveWritesFileThatLoadReadsBack() throws Exception {
        setCurrentPlaylist(new Playlist.PlaylistExpander("id1", "My list").addTracks(a(playlist_files),
                a(playlist_titles), a(playlist_descriptions), a(playlist_track_types)).toPlaylist());
        AndroidHost.run(intent("SAVE", FILE));
        // Clearing the current playlist means only the LOAD from FILE can restore it.
        setCurrentPlaylist(null);
        AndroidHost.run(createLoadIntent(app, FILE));
        assertEquals("id1", host.await(LOADED).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(FRESH, readStatus(app));
        assertTracks(getCurrentPlaylist());
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
    }

    @Test
    public void loadReportsStaleMissingCorruptAndUnnamed() throws Exception {
        // Saves directly through PlaylistStore. The 5 ms sleep makes the file older than the 1 ms
        // MAX_AGE, so the load reports STALE.
        new Playlist.PlaylistStore(getCurrentPlaylist()).save(app, FILE);
        Thread.sleep(5);
        AndroidHost.run(createLoadIntent(app, FILE).putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", last(NOT_LOADED, "STATUS"));
        AndroidHost.run(createLoadIntent(app, "missing"));
        assertEquals(NOT_FOUND, readStatus(app));
        // A file holding only "{" cannot be parsed.
        try (OutputStream out = app.openFileOutput("bad", 0)) {
            out.write('{');
        }
        // a corrupt file leaves the status LOADING, as the manager documents
        AndroidHost.run(createLoadIntent(app, "bad"));
        assertTrue(isLoadingOrExpanding(app));
        assertFalse(isExpanding(app) || isSavingOrExpanding(app));
        // An empty file name is expected to give ERROR with status ERROR_LOADING.
        AndroidHost.run(createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", last(ERROR, "STATUS"));
        // The four loads produce three PLAYLIST_NOT_LOADED broadcasts, no PLAYLIST_LOADED, and
        // nothing handed to AudioService.
        assertEquals(3, host.received(NOT_LOADED).size());
        assertTrue(host.received(LOADED).isEmpty());
        assertNull(AudioService.getPlaylist());
    }

    @Test
    public void saveWithoutPlaylistFails() throws Exception {
        setCurrentPlaylist(null);
        AndroidHost.run(intent("SAVE", FILE));
        assertEquals("ERROR_SAVING", last(ERROR, "STATUS"));
        // With no playlist, SAVE must fail with ERROR_SAVING and write no file.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelBeforeExpandEndsIt() throws Exception {
        // Created with the expand intent, but not started until the next line.
        ServiceController<?> c = Robolectric.buildService(
                Audioplayer_1597109943_cf207eeabd_PlaylistManager.class, expand()).create();
        // CANCEL is handled on the main thread before EXPAND is queued; stopSelf does not destroy
        c.withIntent(intent("CANCEL", null)).startCommand(0, 1).withIntent(expand()).startCommand(0, 2);
        AndroidHost.waitFor(() -> !host.received(ERROR).isEmpty());
        c.destroy();
        // Joins the service's worker threads, found by name, so no late broadcast can change the
        // count below.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("IntentService[Audioplayer")) t.join();
        assertEquals(1, host.received(ERROR).size());
        // Only one ERROR is expected, status CANCELLED_EXPANDING for "id1", and the playlist stays
        // empty and unhanded.
        assertEquals(CANCELLED_EXPANDING, readStatus(app));
        assertEquals("id1", host.received(ERROR).get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertTrue(host.received(EXPANDED_B).isEmpty() && getCurrentPlaylist().tracks.isEmpty());
        assertNull(AudioService.getPlaylist());
    }
}
