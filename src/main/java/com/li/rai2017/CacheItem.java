/*
 * Mutable per-URI record whose package-private fields AudioCacheMap sets directly. The defaults
 * are an empty path, NONE, not downloaded, and zeros.
 */
package com.li.rai2017;

/** What the cache knows of one audio URI. */
public class CacheItem {

    String path = "";
    DownloadStatus status = DownloadStatus.NONE;
    boolean downloaded;
    int duration;
    int contentLength;

    /** A new item that the cache doesn't hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
