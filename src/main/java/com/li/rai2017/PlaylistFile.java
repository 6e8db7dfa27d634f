/*
 * Persists one Playlist in the context's private file storage as a UTF-8 JSON object, with the
 * write time under "written" and the playlist under "playlist". load() and save() share a volatile
 * TaskState with the managers, which may set CANCELLED from another thread. load checks the state
 * before starting and between reads; save ignores it. A failure sets FAILED unless the file is
 * already cancelled, and a success sets FINISHED only while the state is still RUNNING, so a
 * cancel is never overwritten.
 */
package com.li.rai2017;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a playlist to, and reads it from, a file in the app's private storage, as JSON with the
 * time that it was written. The managers read and set its task state.
 */
public class PlaylistFile {

    /**
     * Package-private so that the managers can set it, and volatile so that the read loop sees a
     * cancel from another thread.
     */
    volatile TaskState state = TaskState.PENDING;
    /** When the file was written, in milliseconds since the epoch. */
    long timestamp;
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    /** The playlist that was read, or handed in to save. */
    public Playlist getPlaylist(Context context) {
        return playlist;
    }

    /**
     * Reads the file unless cancelled. A missing file throws FileNotFoundException, one that
     * can't be read as a playlist IOException.
     */
    public void load(Context context, String filename) throws IOException {
        if (state == TaskState.CANCELLED) {
            return;
        }
        // This also restarts a FAILED or FINISHED file, so a load can be retried or repeated.
        state = TaskState.RUNNING;
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte blocks until the end of the file or until the state leaves
            // RUNNING; after a cancel, try-with-resources still closes the stream.
            for (int n; state == TaskState.RUNNING && (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // A cancel during reading skips parsing, so timestamp and playlist keep their earlier
            // values.
            if (state == TaskState.RUNNING) {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("written");
                playlist = fromJson(json.getJSONObject("playlist"));
            }
        } catch (JSONException e) {
            fail();
            throw new IOException(filename + " is not a playlist file", e);
        } catch (IOException e) {
            fail();
            throw e;
        }
        // Also reached after a cancel, where finish() leaves CANCELLED in place.
        finish();
    }

    /** Writes the playlist with the time now. A save is not cancelled: it runs to its end. */
    public void save(Context context, String filename) throws IOException {
        // The state is set without checking for CANCELLED, so a file cancelled earlier is still
        // written and then marked FINISHED; a cancel during the write stays CANCELLED.
        state = TaskState.RUNNING;
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // This is the file's own write time, separate from the playlist's timestamp field.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject().put("written", timestamp).put("playlist", toJson(playlist));
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            fail();
            throw new IOException(e);
        } catch (IOException e) {
            fail();
            throw e;
        }
        finish();
    }

    private void fail() {
        if (state != TaskState.CANCELLED) {
            state = TaskState.FAILED;
        }
    }

    private void finish() {
        if (state == TaskState.RUNNING) {
            state = TaskState.FINISHED;
        }
    }

    private static JSONObject toJson(Playlist p) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (Playlist.Track t : p.tracks) {
            tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
                    .put("description", t.description).put("trackType", t.trackType));
        }
        // org.json's put drops a key whose value is null, so null strings are not written, and
        // fromJson's optString fallbacks read them back as null.
        return new JSONObject().put("id", p.id).put("name", p.name)
                .put("description", p.description).put("version", p.version)
                .put("timestamp", p.timestamp).put("title", p.title).put("type", p.type)
                .put("language", p.language).put("category", p.category)
                .put("coverImage", p.coverImage).put("created", p.created)
                .put("modified", p.modified).put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist(json.optString("id", null), json.optString("name", null));
        p.description = json.optString("description", null);
        // Number fields use getters that throw JSONException when the key is missing, which load
        // turns into an IOException; string fields are optional.
        p.version = json.getInt("version");
        p.timestamp = json.getLong("timestamp");
        p.title = json.optString("title", null);
        p.type = json.optString("type", null);
        p.language = json.optString("language", null);
        p.category = json.optString("category", null);
        p.coverImage = json.optString("coverImage", null);
        p.created = json.getLong("created");
        p.modified = json.getLong("modified");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            p.tracks.add(new Playlist.Track(t.optString("file", null), t.optString("title", null),
                    t.optString("description", null), t.optString("trackType", null)));
        }
        return p;
    }
}
