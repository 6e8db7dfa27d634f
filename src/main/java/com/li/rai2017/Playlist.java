/*
 * Holds a playlist's metadata and ordered tracks in package-private fields. PlaylistExpander sets
 * them while building, and PlaylistFile sets them while reading JSON; code outside the package
 * only reads them through the getters. Only id and name are final; every other field stays null or
 * zero until it is set. getTracks returns the live list, so a change made through it changes the
 * playlist itself.
 */
package com.li.rai2017;

import java.util.ArrayList;
import java.util.List;

/** A playlist: its metadata and tracks. PlaylistExpander and PlaylistFile fill it in. */
public class Playlist {

    /** One track, as EXPAND's four string arrays give it. */
    public static class Track {
        /**
         * After a file is read, any of these can be null where the track lacked that key; after
         * addTracks they can be "" where an array was shorter.
         */
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    final String id;
    final String name;
    String description;
    int version;
    long timestamp;
    String title;
    String type;
    String language;
    String category;
    String coverImage;
    long created;
    long modified;
    /**
     * Never null: it starts empty and is filled in order by setTracks, addTracks or fromJson.
     */
    final List<Track> tracks = new ArrayList<Track>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getVersion() {
        return version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getLanguage() {
        return language;
    }

    public String getCategory() {
        return category;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public long getCreated() {
        return created;
    }

    public long getModified() {
        return modified;
    }
}
