package com.velnovex.TreasureSongsOffline;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore reads and writes one to a private file of the app;
 * PlaylistExpander builds one with tracks added.
 */
public class Playlist {
    public String id;
    public String title;
    public String subtitle;
    public String artwork;
    public String description;
    public Bundle extras;
    public List<Track> tracks = new ArrayList<>();

    /**
     * Builds the playlist from a loaded store. The context is not used.
     */
    public Playlist(PlaylistStore store, Context context) {
        Playlist stored = store.playlist;
        id = stored.id;
        title = stored.title;
        subtitle = stored.subtitle;
        artwork = stored.artwork;
        description = stored.description;
        extras = stored.extras;
        tracks.addAll(stored.tracks);
    }

    private Playlist() {
    }

    /**
     * One track of a playlist.
     */
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Loads or saves a playlist as a JSON object in a private file of the app:
     * {"timestamp", "id", "title", "subtitle", "artwork", "description", "extras": {key: string},
     * "tracks": [{"file", "title", "description", "type"}]}. A null field is left out. Only the
     * string values of extras are stored. The state field may be set to CANCELLED from another
     * thread; load and save check it between tracks.
     */
    public static class PlaylistStore {
        public enum StoreState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the playlist was stored, in ms since the epoch.
         */
        public long timestamp;
        private Playlist playlist = new Playlist();

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a corrupt one sets FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                Playlist playlist = new Playlist();
                playlist.id = getString(json, "id");
                playlist.title = getString(json, "title");
                playlist.subtitle = getString(json, "subtitle");
                playlist.artwork = getString(json, "artwork");
                playlist.description = getString(json, "description");
                JSONObject jsonExtras = json.optJSONObject("extras");
                if (jsonExtras != null) {
                    Bundle extras = playlist.extras = new Bundle();
                    JSONArray names = jsonExtras.names();
                    for (int i = 0; names != null && i < names.length(); i++) {
                        String key = names.getString(i);
                        extras.putString(key, jsonExtras.getString(key));
                    }
                }
                JSONArray jsonTracks = json.getJSONArray("tracks");
                for (int i = 0; i < jsonTracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = jsonTracks.getJSONObject(i);
                    playlist.tracks.add(new Track(getString(track, "file"), getString(track, "title"),
                            getString(track, "description"), getString(track, "type")));
                }
                this.playlist = playlist;
            } catch (JSONException e) {
                failUnlessCancelled();
                return;
            }
            doneUnlessCancelled();
        }

        /**
         * Writes the file with the current time as timestamp. When cancelled, nothing is written.
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            long now = System.currentTimeMillis();
            byte[] bytes;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("subtitle", playlist.subtitle);
                json.put("artwork", playlist.artwork);
                json.put("description", playlist.description);
                if (playlist.extras != null) {
                    JSONObject jsonExtras = new JSONObject();
                    for (String key : playlist.extras.keySet()) {
                        Object value = playlist.extras.get(key);
                        if (value instanceof String) {
                            jsonExtras.put(key, value);
                        }
                    }
                    json.put("extras", jsonExtras);
                }
                JSONArray jsonTracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject jsonTrack = new JSONObject();
                    jsonTrack.put("file", track.file);
                    jsonTrack.put("title", track.title);
                    jsonTrack.put("description", track.description);
                    jsonTrack.put("type", track.type);
                    jsonTracks.put(jsonTrack);
                }
                json.put("tracks", jsonTracks);
                bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                failUnlessCancelled();
                throw new IOException(e.getMessage(), e);
            }
            if (isCancelled()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            }
            timestamp = now;
            doneUnlessCancelled();
        }

        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = StoreState.FAILED;
            }
        }

        private void doneUnlessCancelled() {
            if (!isCancelled()) {
                state = StoreState.DONE;
            }
        }

        /**
         * The string at name, or null when it is missing.
         */
        private static String getString(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    /**
     * Builds a new playlist from an id, a title and the tracks added to it. cancel() may be
     * called from another thread; addTracks checks it between tracks.
     */
    public static class PlaylistExpander {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        public String subtitle;
        public String artwork;
        public String description;
        public Bundle extras;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Appends one track per file, taking its title, description and type from the same
         * index, or "" where an array is shorter. Stops when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.extras = extras;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        private static String itemAt(String[] items, int index) {
            return (items != null && index < items.length) ? items[index] : "";
        }
    }
}
