/*
 * Callback that AudioCacheMap.setStatus invokes only when an item's status actually changes.
 */
package com.li.rai2017;

/** Told when the download status of an item in the cache changes. */
public interface AudioCacheListener {

    void onStatusChanged(String audioUri, DownloadStatus status);
}
