package com.velnovex.TreasureSongsOffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file named FILENAME, publishes its map with AudioCacheService.putCache,
 * and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    String handle(Intent request) {
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(in));
            return "LOADED";
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
