/*
 * The per-item states that FileDownloaderReceiver and FileDeleteTask set; AudioCacheMap stores
 * them by name.
 */
package com.li.rai2017;

/** Where an audio file stands in the download cache. */
public enum DownloadStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
