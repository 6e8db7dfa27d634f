/*
 * Gives a bound client a direct reference to the AudioCacheService passed in at construction, so
 * the client can call the service's methods itself.
 */
package com.li.rai2017;

import android.os.Binder;

/** What a client that binds to the AudioCacheService gets: the service itself. */
public class AudioCacheBinder extends Binder {

    private final AudioCacheService service;

    public AudioCacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
