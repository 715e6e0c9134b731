package com.velnovex.TreasureSongsOffline;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: Robolectric stands in for Android and SongServer for the host the songs come from.
 * It brings AudioCacheService up, selects a cache file, downloads each song the server offers,
 * saves the cache, and prints each broadcast the app sends and where the songs landed. The songs
 * come from the folder that the system property songs.dir names, or two generated ones.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String P = "com.velnovex.TreasureSongsOffline.", A = P + "AudioCache.";

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        File folder = System.getProperty("songs.dir") != null ? new File(System.getProperty("songs.dir")) : generatedSongs();
        String[] names = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"};
        for (int i = 0; i < names.length; i++) {
            names[i] = A + "broadcast." + names[i];
        }
        AndroidHost host = new AndroidHost(names);
        try (SongServer server = new SongServer(folder)) {
            ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, new Intent(A + "action.START")).create().startCommand(0, 1);
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
            service.switchToCache("songs", false);
            host.runStartedServices();
            String[] songs = folder.list();
            for (String song : songs) {
                controller.withIntent(new Intent(A + "action.DOWNLOAD").putExtra(P + "extra.FROM_URI", server.url(song))).startCommand(0, 1);
            }
            host.runStartedServices();
            controller.withIntent(new Intent(A + "action.SAVE_CACHE")).startCommand(0, 1);
            host.runStartedServices();
            for (Intent intent : host.broadcasts) {
                StringBuilder line = new StringBuilder(intent.getAction().substring(A.length() + 10));
                for (String extra : new String[] {"FROM_URI", "TO_PATH", "FILENAME", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + extra)) {
                        line.append(' ').append(extra).append('=').append(intent.getStringExtra(P + "extra." + extra));
                    }
                }
                System.out.println(line);
            }
            for (String song : songs) {
                File file = new File(service.getItemFilePath(server.url(song)));
                System.out.println(server.url(song) + " landed in " + file + " (" + file.length() + " bytes)");
            }
            controller.destroy();
        }
    }

    static File generatedSongs() throws Exception {
        File folder = Files.createTempDirectory("songs").toFile();
        for (int i = 1; i <= 2; i++) {
            Files.write(new File(folder, "song" + i + ".mp3").toPath(), new byte[100000 * i]);
        }
        return folder;
    }
}
