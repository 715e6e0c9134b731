/*
 * Checks AudioCacheService under Robolectric. Each test gets a new service, created and started
 * with the START action, plus an AndroidHost that records the STATUS_CHANGE, DOWNLOADING and
 * DELETED broadcasts. The service is destroyed after each test. Tests reach the service through
 * the ServiceBinder client and also through direct members such as cache, setItemFlag and
 * onStartCommand. They then check the item map, the files in the cache folder and the recorded
 * broadcasts. cachedSong builds an entry backed by a real file, which the deletion and capacity
 * tests depend on.
 */
package com.velnovex.TreasureSongsOffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String P = "com.velnovex.TreasureSongsOffline.", B = P + "AudioCache.broadcast.";
    /**
     * Fields start in order, so this receiver is registered before the service below is created
     * and started.
     */
    final AndroidHost host = new AndroidHost(B + "STATUS_CHANGE", B + "DOWNLOADING", B + "DELETED");
    /**
     * startBringsTheServiceUp relies on this START having made the notification channel and the
     * service's listener for downloader broadcasts.
     */
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1);
    final AudioCacheService service = controller.get();

    /** Its receivers would otherwise answer the next test's broadcasts. */
    @After
    public void destroy() {
        controller.destroy();
    }

    @SuppressWarnings("unchecked")
    AudioCacheService client() {
        // The test that uses this holds the result as AudioCacheApi, so it only calls what a bound
        // client can reach.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    /** A cached song whose file is in the cache folder. */
    File cachedSong(String key, String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        // mkdirs is needed because the cache folder may not exist yet. createNewFile must return
        // true, so a name already on disk fails the helper at once.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Both the file name and the cached flag are set, so the entry counts as cached and has a
        // real file behind it.
        service.cache.setFileName(key, name);
        service.setItemFlag(key, true);
        return file;
    }

    @Test
    public void startBringsTheServiceUp() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // Sends what FileDownloader would send. The DEFAULT category is added to match the
        // filters, and the test expects the service to pass it on as its own DOWNLOADING broadcast
        // with the same FROM_URI.
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FROM_URI", "u").putExtra(P + "extra.AUDIO_CACHE_FILENAME", ""));
        assertEquals("u", host.await(B + "DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        AudioCacheApi client = client();
        client.setItemPriorityStatus("u", 3, CacheItem.Status.QUEUED);
        client.setItemStatus("u", CacheItem.Status.QUEUED);
        client.setItemPriority("u", 4);
        client.setItemFlag("u", true);
        client.setItemStatus("u", CacheItem.Status.DOWNLOADED);
        CacheItem item = client.getItem("u");
        // After the mixed setters on "u", the last values win: priority 4 and status DOWNLOADED.
        assertEquals(4, item.priority);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(client.isItemCached("u") && client.hasItem("u") && !client.hasItem("v"));
        // No file name was ever set for "u", so path and name are expected to be empty strings,
        // not null.
        assertEquals("", client.getItemFilePath("u"));
        assertEquals("", client.getItemFileName("u"));
        assertEquals(new File(service.getFilesDir(), "audio").getAbsolutePath(), client.getCacheDirectory());
        // The wait ends once exactly two changes are recorded, and the second must be DOWNLOADED.
        // So the earlier setters are expected to produce a single change between them.
        AndroidHost.waitFor(() -> host.received(B + "STATUS_CHANGE").size() == 2);
        Intent change = host.received(B + "STATUS_CHANGE").get(1);
        assertEquals("DOWNLOADED", change.getStringExtra(P + "extra.STATUS"));
        assertEquals("u", change.getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void deleteRemovesACachedSong() throws Exception {
        // Deleting a local file needs no network
        shadowOf(service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        File file = cachedSong("u", "a.mp3");
        service.setItemStatus("u", CacheItem.Status.DOWNLOADED);
        // Calls onStartCommand directly, with start id 2, instead of going through the controller.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", "u"), 0, 2);
        Intent deleted = host.await(B + "DELETED");
        assertEquals("u", deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists() || service.isItemCached("u"));
        // The entry survives the delete as uncached with status READY. Only an unknown key makes
        // deleteItem return false, and that call must not add the key.
        assertEquals(CacheItem.Status.READY, service.getItem("u").status);
        assertFalse(service.deleteItem("v"));
        assertFalse(service.hasItem("v"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedSongIsDropped() throws Exception {
        cachedSong("old", "a.mp3");
        File used = cachedSong("used", "b.mp3");
        // This fills the map exactly. For a capacity of 10, the two cached songs plus u2 to u9
        // make 10 entries.
        for (int i = 2; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemStatus("u" + i, CacheItem.Status.READY);
        }
        // Reading "old" makes it recently used, so adding "new" evicts "used". Eviction is
        // expected to delete its file and broadcast DELETED with its path.
        service.getItem("old");
        service.setItemStatus("new", CacheItem.Status.QUEUED);
        assertTrue(service.hasItem("old") && service.hasItem("new"));
        assertFalse(service.hasItem("used") || used.exists());
        assertEquals(used.getAbsolutePath(), host.await(B + "DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void newFileNamesAreFreeAndMergedEntriesWin() throws Exception {
        cachedSong("u", "audio1.mp3");
        service.cache.setFileName("v", "audio2.mp3");
        // The new name must avoid audio1.mp3, which is on disk, and audio2.mp3, which is only in
        // the map. It keeps .mp3 even though the URL ends in a query string.
        String name = service.cache.createFileName("http://h/song.mp3?x=1");
        assertTrue(name.endsWith(".mp3"));
        assertFalse(new File(service.getCacheDirectory(), name).exists() || name.equals("audio2.mp3"));

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPriority("u", 7);
        other.setPriority("w", 1);
        // On a shared key, the merged-in entry replaces the local one. So "u" takes priority 7 and
        // loses its cached flag, "v" stays and "w" is added.
        service.cache.mergeFrom(other);
        assertEquals(7, service.getItem("u").priority);
        assertFalse(service.isItemCached("u"));
        assertTrue(service.hasItem("v") && service.hasItem("w"));
    }
}
