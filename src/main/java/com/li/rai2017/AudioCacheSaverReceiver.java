/*
 * Finishes a save on AudioCacheService by writing its saving, savingFileName and pendingFileName
 * fields directly. For the file being saved, SAVED, CANCELLED and ERROR each notify subscribers,
 * clear the saving flags, and then start loading pendingFileName if one is queued. This way a
 * cache switch waits until the previous cache has been written.
 */
package com.li.rai2017;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives broadcast messages from the save process. */
public class AudioCacheSaverReceiver extends BroadcastReceiver {

	/**
	 * The service whose fields onReceive reads and writes.
	 */
	final AudioCacheService service;
    
    /**
     * Standard constructor.
     */
    public AudioCacheSaverReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    } // constructor()

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        
        final String action = intent.getAction();
		// Only the result for savingFileName is handled. A stale result would otherwise clear the
		// flag of a newer save.
		if ( "com.li.rai2017.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
		    String fname = intent.getStringExtra("com.li.rai2017.extra.FILENAME");
		    // A null name never matches. Because savingFileName is set to empty after a finish, a
		    // duplicate reply is dropped.
		    if ( fname != null 
		    		&& fname.equals(this.service.savingFileName) ) {
		        this.service.broadcastSaved(fname);
		        this.service.saving = false;
		    	this.service.savingFileName = "";
		    	// The pending switch goes ahead after success, cancellation or error alike. saving
		    	// is cleared first so the new load is not blocked.
		    	if ( this.service.pendingFileName != null && this.service.pendingFileName.length() > 0 ) {
			        // The name is passed to loadFile before it is cleared, so pendingFileName is
			        // still set during that call.
			        this.service.loadFile(this.service.pendingFileName);
			        this.service.pendingFileName = "";
		    	}
		    } // if
		} // if
		else {
		    // CANCELLED follows the same steps as SAVED, except for the subscriber broadcast it
		    // sends.
		    if ( "com.li.rai2017.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String fname = intent.getStringExtra("com.li.rai2017.extra.FILENAME");
                if ( fname != null 
                		&& fname.equals(this.service.savingFileName) ) {
                    this.service.broadcastCancelled(fname);
                    this.service.saving = false;
        	    	this.service.savingFileName = "";
        	    	if ( this.service.pendingFileName != null && this.service.pendingFileName.length() > 0 ) {
        		        this.service.loadFile(this.service.pendingFileName);
        		        this.service.pendingFileName = "";
        	    	}
                } // if
		    } // if
		    else {
		        if ( "com.li.rai2017.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
	                String fname = intent.getStringExtra("com.li.rai2017.extra.FILENAME");
	                if ( fname != null 
	                		&& fname.equals(this.service.savingFileName) ) {
	                    // broadcastError takes no file name, unlike the other two outcomes.
	                    this.service.broadcastError();
	                    this.service.saving = false;
	        	    	this.service.savingFileName = "";
	        	    	// A failed save still loads the pending file, so unsaved changes to the
	        	    	// old cache are dropped.
	        	    	if ( this.service.pendingFileName != null && this.service.pendingFileName.length() > 0 ) {
	        		        this.service.loadFile(this.service.pendingFileName);
	        		        this.service.pendingFileName = "";
	        	    	}
	                } // if
		        } // if
		    } // else
		} // else
		        
        return;
    } // onReceive(Context, Intent)

} // class AudioCacheSaverReceiver
