package com.velnovex.TreasureSongsOffline;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) holds to the app's file of that name,
 * and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    String handle(Intent request) {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null) {
            return "ERROR";
        }
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeTo(out);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
