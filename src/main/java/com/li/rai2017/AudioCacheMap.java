/*
 * Holds one CacheItem per audio URI in insertion order, plus the download directory, and serves as
 * the cache that the service and receivers update. Setters create items on demand through item(),
 * while getters read through getItem(), which hands back an empty item without storing it, so
 * queries never grow the map. writeTo and readFrom define one binary layout, which the file saver,
 * the loader and the Parcelable form all share.
 */
package com.li.rai2017;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by audio URI, with the directory that downloads go to. A setter for a URI
 * that the map doesn't hold yet adds its item. It travels whole in intents, and the saver and
 * loader write and read it in the same form.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so writeTo writes items in the order they were first
     * added and readFrom rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final String audioDirectory;
    /**
     * There is at most one listener; setListener replaces any earlier one, and null turns
     * notifications off.
     */
    private AudioCacheListener listener;

    public AudioCacheMap() {
        this(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.li.rai2017/files/audio").getPath());
    }

    private AudioCacheMap(String audioDirectory) {
        this.audioDirectory = audioDirectory;
    }

    /**
     * Get-or-create: this is the only path that adds entries, and every setter and readFrom use
     * it.
     */
    private CacheItem item(String audioUri) {
        CacheItem item = items.get(audioUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(audioUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String audioUri) {
        CacheItem item = items.get(audioUri);
        // A URI that isn't held gets a new empty item that is not stored, so it reads as not
        // downloaded, with status NONE and an empty path.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getAudioDirectory() {
        return audioDirectory;
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDuration(String audioUri, int duration) {
        item(audioUri).duration = duration;
    }

    @Override
    public void setContentLength(String audioUri, int contentLength, DownloadStatus status) {
        item(audioUri).contentLength = contentLength;
        setStatus(audioUri, status);
    }

    /** The listener hears of the change only when the status differs from the item's. */
    @Override
    public void setStatus(String audioUri, DownloadStatus status) {
        CacheItem item = item(audioUri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(audioUri, status);
            }
        }
    }

    @Override
    public void setPath(String audioUri, String filePath) {
        item(audioUri).path = filePath;
    }

    @Override
    public void setDownloaded(String audioUri, boolean downloadExists) {
        item(audioUri).downloaded = downloadExists;
    }

    @Override
    public boolean hasItem(String audioUri) {
        return items.containsKey(audioUri);
    }

    @Override
    public boolean isDownloaded(String audioUri) {
        return getItem(audioUri).downloaded;
    }

    @Override
    public DownloadStatus getStatus(String audioUri) {
        return getItem(audioUri).status;
    }

    @Override
    public String getPath(String audioUri) {
        return getItem(audioUri).path;
    }

    @Override
    public String resolve(String fileUrl) {
        String path = getPath(fileUrl);
        // Falls back to the URL unless the item is flagged downloaded and its file still exists.
        // An unknown URI has an empty path and is never downloaded, so its URL comes back.
        return isDownloaded(fileUrl) && new File(path).exists() ? path : fileUrl;
    }

    /** The URI's hash keeps two files of the same name apart; its last segment is kept to read. */
    @Override
    public String createPath(String audioUri) {
        String name = Uri.parse(audioUri).getLastPathSegment();
        name = Integer.toHexString(audioUri.hashCode())
                + (name != null ? "-" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(audioDirectory, name).getPath();
    }

    void writeTo(DataOutput out) throws IOException {
        // Layout: the directory as UTF, the item count as int, then for each item the URI, path,
        // status name, downloaded flag, duration and content length, in the order readFrom reads
        // them back.
        out.writeUTF(audioDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.duration);
            out.writeInt(item.contentLength);
        }
    }

    static AudioCacheMap readFrom(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(in.readUTF());
        for (int i = in.readInt(); i > 0; i--) {
            // Because item() is used, a URI repeated in the input overwrites the earlier entry's
            // fields instead of adding a second entry.
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.status = DownloadStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.duration = in.readInt();
            item.contentLength = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // The map is written as one byte-array blob in the file layout. A checked IOException,
            // such as writeUTF rejecting a string longer than 65535 encoded bytes, is rethrown
            // unchecked because writeToParcel can't throw it.
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
            new Parcelable.Creator<AudioCacheMap>() {
                @Override
                public AudioCacheMap createFromParcel(Parcel source) {
                    try {
                        // createByteArray reads back the single blob written above. The listener
                        // is not carried, so a received map has none until setListener is called.
                        return readFrom(new DataInputStream(
                                new ByteArrayInputStream(source.createByteArray())));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public AudioCacheMap[] newArray(int size) {
                    return new AudioCacheMap[size];
                }
            };
}
