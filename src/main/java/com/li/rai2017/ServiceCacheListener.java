/*
 * Passes each download status change of a cache on, first as a broadcast from the service and then
 * to the client listener, if one is set.
 */
package com.li.rai2017;

/**
 * The service's listener on its cache: a status change goes to the STATUS_CHANGE subscribers and
 * to the listener that a client set on the service.
 */
class ServiceCacheListener implements AudioCacheListener {

    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String audioUri, DownloadStatus status) {
        service.broadcastStatusChange(audioUri, status);
        // The listener is read at each call, so one set or cleared later applies from the next
        // change.
        AudioCacheListener clientListener = service.listener;
        if (clientListener != null) {
            clientListener.onStatusChanged(audioUri, status);
        }
    }
}
