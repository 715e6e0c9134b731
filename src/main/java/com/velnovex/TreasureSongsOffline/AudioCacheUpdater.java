package com.velnovex.TreasureSongsOffline;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a download that finished for a cache file other than the current one.
 * It marks KEY downloaded and cached, with PATH's file, in the cache file AUDIO_CACHE_FILENAME,
 * saves that file, and answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    String handle(Intent request) {
        String fileName = request.getStringExtra("com.velnovex.TreasureSongsOffline.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.velnovex.TreasureSongsOffline.extra.KEY");
        String path = request.getStringExtra("com.velnovex.TreasureSongsOffline.extra.PATH");
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            return "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
