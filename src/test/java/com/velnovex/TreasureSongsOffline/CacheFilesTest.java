/*
 * Tests how AudioCacheService writes its item map to app-private files through AudioCacheSaver and
 * reads it back through AudioCacheLoader. send starts the service with a cache action and then
 * runs every service it started, so the file work is done when send returns. savedFile uses send
 * to leave a cache file as an earlier run would. read parses a file with AudioCacheMap.readFrom,
 * so tests check the file itself rather than memory. Unlike AudioCacheTest, the service here is
 * created without a START command.
 */
package com.velnovex.TreasureSongsOffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    static final String P = "com.velnovex.TreasureSongsOffline.", B = P + "AudioCache.broadcast.", FILENAME = P + "extra.FILENAME";
    final AndroidHost host = new AndroidHost(B + "SAVED", B + "LOADED", B + "ERROR", B + "DOWNLOADED");
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();

    /** Its receivers would otherwise answer the next test's broadcasts. */
    @After
    public void destroy() {
        controller.destroy();
    }

    void send(String action, String fileName, boolean onlyIfChanged) throws Exception {
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(FILENAME, fileName)
                .putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged)).startCommand(0, 1);
        // Runs the saver or loader the command started, plus anything those start, until none is
        // left.
        host.runStartedServices();
    }

    /** A cache file holding one downloaded song, written by the service, as in another run. */
    void savedFile(String fileName, String key) throws Exception {
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        service.setItemFlag(key, true);
        // The file name is "<key>.mp3", which switchToCacheLoadsTheFileAndMergesMemory checks
        // after loading.
        service.cache.setFileName(key, key + ".mp3");
        send("SAVE_CACHE", fileName, false);
        host.await(B + "SAVED");
        AudioCacheService.putCache(fileName, null);
    }

    AudioCacheMap read(String fileName) throws Exception {
        try (InputStream in = service.openFileInput(fileName)) {
            return AudioCacheMap.readFrom(in);
        }
    }

    @Test
    public void saveWritesTheCurrentMapOnlyIfChangedWhenAsked() throws Exception {
        service.setItemStatus("u", CacheItem.Status.QUEUED);
        send("SAVE_CACHE", "s", false);
        assertEquals("s", host.await(B + "SAVED").getStringExtra(FILENAME));
        assertEquals(CacheItem.Status.QUEUED, read("s").getItem("u").status);
        // Nothing changed since the last save, so with ONLY_IF_CHANGED the service is expected to
        // start no saver at all.
        send("SAVE_CACHE", "s", true);
        assertNull(shadowOf(service).getNextStartedService());
    }

    @Test
    public void aChangeWhileTheSaverWritesIsSavedNextTime() throws Exception {
        service.setItemStatus("u", CacheItem.Status.QUEUED);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "s")).startCommand(0, 1);
        // Runs the saver by hand instead of with runStartedServices. This lets the test change the
        // map after the file is written but before the main looper delivers SAVED.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(service).getNextStartedService()).create().startCommand(0, 1).get();
        // The saver works on its own thread, so the test polls until it has stopped itself.
        while (!shadowOf(saver).isStoppedBySelf()) {
            Thread.sleep(5);
        }
        // Written; its SAVED is not delivered yet
        Thread.sleep(5);
        service.setItemStatus("v", CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        // The file lacks "v", yet the later save with ONLY_IF_CHANGED writes it. So a change made
        // during a save still counts as unsaved.
        assertFalse(read("s").contains("v"));
        send("SAVE_CACHE", "s", true);
        assertTrue(read("s").contains("v"));
    }

    @Test
    public void switchToCacheLoadsTheFileAndMergesMemory() throws Exception {
        savedFile("l", "u");
        service.switchToCache("l", false);
        // "mem" is added before the loader runs and is expected to survive the merge with the
        // loaded file.
        service.setItemStatus("mem", CacheItem.Status.QUEUED);
        host.runStartedServices();
        assertEquals("l", host.await(B + "LOADED").getStringExtra(FILENAME));
        assertTrue(service.isItemCached("u") && service.hasItem("mem"));
        assertEquals("u.mp3", service.getItemFileName("u"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("u").status);
        // A cache file that does not exist is expected to end in an ERROR broadcast, not LOADED.
        service.switchToCache("missing", false);
        host.runStartedServices();
        host.await(B + "ERROR");
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        savedFile("other", "u");
        service.switchToCache("current", false);
        service.setItemStatus("mem", CacheItem.Status.QUEUED);
        // MERGE_AND_DELETE folds "other" into the current map. The file's removal is waited for
        // because it may come after LOADED.
        AndroidHost.run(new Intent(service, AudioCacheLoader.class).putExtra(FILENAME, "other").putExtra(P + "extra.MERGE_AND_DELETE", true));
        host.await(B + "LOADED");
        assertTrue(service.isItemCached("u") && service.hasItem("mem"));
        AndroidHost.waitFor(() -> !service.getFileStreamPath("other").exists());
        // An empty FILENAME saves to the current cache file, "current", which read then checks.
        send("SAVE_CACHE", "", false);
        assertTrue(read("current").isCached("u"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        savedFile("old", "v");
        // A DOWNLOADED broadcast that names a cache file other than the current one. The entry is
        // expected in "old" beside its earlier "v", with the file name taken from the end of
        // TO_PATH: "/songs/a.mp3" gives "a.mp3".
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "old")
                .putExtra(P + "extra.FROM_URI", "u").putExtra(P + "extra.TO_PATH", "/songs/a.mp3"));
        host.runStartedServices();
        assertEquals("u", host.await(B + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        AudioCacheMap old = read("old");
        assertTrue(old.isCached("u") && old.isCached("v"));
        assertEquals("a.mp3", old.getFileName("u"));
        assertEquals(CacheItem.Status.DOWNLOADED, old.getItem("u").status);
    }

    @Test
    public void destroyingSavesAChangedCache() throws Exception {
        service.switchToCache("d", false);
        host.runStartedServices();
        service.setItemStatus("u", CacheItem.Status.QUEUED);
        // Destroying with an unsaved change starts a saver, which the next line runs so "d" holds
        // "u".
        controller.destroy();
        host.runStartedServices();
        assertTrue(read("d").contains("u"));
    }
}
