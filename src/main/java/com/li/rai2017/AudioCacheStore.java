/*
 * Cache contract that AudioCacheMap implements and that the service and receivers call. Setters
 * record what the downloader reports for each URI, getters and resolve answer players and screens,
 * and createPath picks where a new download goes.
 */
package com.li.rai2017;

/** The audio download cache: an item a URI, with its file's path and download status. */
public interface AudioCacheStore {

    CacheItem getItem(String audioUri);

    String getAudioDirectory();

    void setListener(AudioCacheListener listener);

    void setDuration(String audioUri, int duration);

    void setContentLength(String audioUri, int contentLength, DownloadStatus status);

    void setStatus(String audioUri, DownloadStatus status);

    void setPath(String audioUri, String filePath);

    void setDownloaded(String audioUri, boolean downloadExists);

    /**
     * The receivers use this to ignore URIs that the current cache doesn't hold.
     */
    boolean hasItem(String audioUri);

    boolean isDownloaded(String audioUri);

    DownloadStatus getStatus(String audioUri);

    String getPath(String audioUri);

    /** What a player should open for the file URL: the cached file once downloaded, else the URL. */
    String resolve(String fileUrl);

    /** A new path for the URI's download under the audio directory. */
    String createPath(String audioUri);
}
