/*
 * Sends status changes for a cache that the loader brought in through the receiver's service.
 */
package com.li.rai2017;

/** The listener on a cache that the loader brought in: it reports to the loading service. */
class LoaderCacheListener extends ServiceCacheListener {

    LoaderCacheListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
