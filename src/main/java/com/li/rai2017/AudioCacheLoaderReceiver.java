/*
 * Applies the loader's results to AudioCacheService by writing its loading, loadingFileName,
 * loadedFileName, pendingFileName and cache fields directly. A LOADED result installs the new map
 * as the service's cache. LOADED, CANCELLED and ERROR each notify subscribers and then clear the
 * loading flags. Every branch first checks the broadcast's file name against loadingFileName.
 */
package com.li.rai2017;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcast messages from the load process.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {

	/**
	 * The service whose fields onReceive reads and writes.
	 */
	final AudioCacheService service;

    /**
     * Standard constructor.
     */
    public AudioCacheLoaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    } // constructor()

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        
        final String action = intent.getAction();
		// Results are accepted only for the file currently loading. Results of earlier, superseded
		// loads are ignored.
		if ( "com.li.rai2017.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
		    String fname = intent.getStringExtra("com.li.rai2017.extra.FILENAME");
		    if ( fname != null
		    		&& fname.equals(this.service.loadingFileName) ) {
		        this.service.loadedFileName = fname;
		        // The loaded map replaces the service's cache entirely. A missing extra leaves
		        // cache null and the next line throws.
		        this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.li.rai2017.extra.AUDIO_CACHE");
		        
		        // A load that was also the queued switch target is now done, so the pending name
		        // is cleared and AudioCacheSaverReceiver won't start it a second time.
		        if ( fname.equals(this.service.pendingFileName) ) {
		        	this.service.pendingFileName = "";
		        }
		        
	            /* Replace the listener for the loaded cache */
	            this.service.cache.setListener(new LoaderCacheListener(this));
	            
		        // Subscribers are notified before the loading flags are cleared.
		        this.service.broadcastLoaded(fname);
		        this.service.loading = false;
		        this.service.loadingFileName = "";
		    } // if
		} // if
		else {
		    // A cancelled load keeps the current cache and loadedFileName; only the loading flags
		    // are cleared, after subscribers are told.
		    if ( "com.li.rai2017.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String fname = intent.getStringExtra("com.li.rai2017.extra.FILENAME");
                if ( fname != null
                		&& fname.equals(this.service.loadingFileName) ) {
                    this.service.broadcastCancelled(fname);
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                } // if
		    } // if
		    else {
		        if ( "com.li.rai2017.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
	                String fname = intent.getStringExtra("com.li.rai2017.extra.FILENAME");
	                if ( fname != null
	                		&& fname.equals(this.service.loadingFileName) ) {   
	                    // A failed load leaves the previous cache and loadedFileName unchanged.
	                    this.service.broadcastError();	
	                    // Once loadingFileName is empty, a repeated result for the same file no
	                    // longer matches and is ignored.
	                    this.service.loading = false;
	                    this.service.loadingFileName = "";
	                } // if
		        } // if
		    } // else
		} // else
        return;
    } // onReceive(Context, Intent)

} // class AudioCacheLoaderReceiver
