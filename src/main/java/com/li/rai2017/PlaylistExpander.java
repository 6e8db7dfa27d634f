/*
 * Builds one Playlist, created in the constructor, whose fields every setter writes directly
 * before returning this for chaining. A volatile state lets another thread cancel the build.
 * addTracks moves the state from PENDING to RUNNING and stops adding as soon as it leaves RUNNING.
 * build() returns null once the build is cancelled; otherwise it marks the state FINISHED and
 * returns that same instance.
 */
package com.li.rai2017;

import java.util.List;

/**
 * Builds a new playlist from the current one: its id and name, the metadata and tracks that a
 * manager hands on, then the tracks of EXPAND's four string arrays. Once cancelled, build() gives
 * null.
 */
public class PlaylistExpander {

    private final Playlist playlist;
    /**
     * Volatile so that a cancel() from another thread is seen by the loop in addTracks.
     */
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String name) {
        playlist = new Playlist(id, name);
    }

    public PlaylistExpander setDescription(String description) {
        playlist.description = description;
        return this;
    }

    public PlaylistExpander setVersion(int version) {
        playlist.version = version;
        return this;
    }

    public PlaylistExpander setTimestamp(long timestamp) {
        playlist.timestamp = timestamp;
        return this;
    }

    public PlaylistExpander setTitle(String title) {
        playlist.title = title;
        return this;
    }

    public PlaylistExpander setType(String type) {
        playlist.type = type;
        return this;
    }

    public PlaylistExpander setLanguage(String language) {
        playlist.language = language;
        return this;
    }

    public PlaylistExpander setCategory(String category) {
        playlist.category = category;
        return this;
    }

    public PlaylistExpander setCoverImage(String coverImage) {
        playlist.coverImage = coverImage;
        return this;
    }

    public PlaylistExpander setCreated(long created) {
        playlist.created = created;
        return this;
    }

    public PlaylistExpander setModified(long modified) {
        playlist.modified = modified;
        return this;
    }

    /** The tracks that come first, copied so that the current playlist stays as it is. */
    public PlaylistExpander setTracks(List<Playlist.Track> tracks) {
        // Clears the list first, so a second call replaces the tracks rather than appending; null
        // leaves the list empty.
        playlist.tracks.clear();
        if (tracks != null) {
            playlist.tracks.addAll(tracks);
        }
        return this;
    }

    /**
     * Adds a track for each file, with the title, description and track type at the same
     * position; a shorter array gives "" there.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
        // Only a pending expander starts running. After build() (FINISHED) or cancel(), the loop
        // below adds nothing, so a second addTracks after build leaves the tracks unchanged.
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        // The state is checked before each track, so a cancel in mid-loop keeps the tracks already
        // added, though build() then returns null.
        for (int i = 0; i < files.length && state == TaskState.RUNNING; i++) {
            playlist.tracks.add(new Playlist.Track(files[i], at(titles, i), at(descriptions, i),
                    at(trackTypes, i)));
        }
        return this;
    }

    private static String at(String[] values, int index) {
        // For example, three files and two titles give the third track the title "".
        return index < values.length ? values[index] : "";
    }

    /** The new playlist, or null once cancelled. */
    public Playlist build() {
        if (state == TaskState.CANCELLED) {
            return null;
        }
        // build() may be called again and returns the same instance each time unless the build has
        // been cancelled.
        state = TaskState.FINISHED;
        return playlist;
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
