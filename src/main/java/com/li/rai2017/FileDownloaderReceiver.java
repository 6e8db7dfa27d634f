/*
 * Turns FileDownloader broadcasts into updates of the service's current cache and notifications to
 * the service's own subscribers. Each branch reads FROM_URI and acts only when it is non-empty and
 * the cache holds it. DOWNLOADING and DOWNLOADED set the status and rebroadcast with the path,
 * CANCELLED only sets the status, and ERROR sets the status and forwards the message.
 */
package com.li.rai2017;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receive broadcast signals from file downloader */
public class FileDownloaderReceiver extends BroadcastReceiver {

	/**
	 * The service whose cache field is read again on every broadcast, so a swapped cache takes
	 * effect at once.
	 */
	final AudioCacheService service;
	
    /**
     * Standard constructor.
     */
    public FileDownloaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }
	
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        
        // Each action string matches a name that FileDownloader.broadcastIntent builds.
        final String action = intent.getAction();
        // Updates are applied only to URIs present in the current cache. After a cache switch,
        // broadcasts for items of the old cache are dropped.
        if ( "com.li.rai2017.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
    		final String audioUri = intent.getStringExtra("com.li.rai2017.extra.FROM_URI");
    		// hasItem is checked because AudioCacheMap's setStatus would otherwise add an entry
    		// for a URI the cache doesn't hold.
    		if ( audioUri != null && audioUri.length() > 0 && this.service.cache.hasItem(audioUri) ) {
    	        final String audioPath = intent.getStringExtra("com.li.rai2017.extra.TO_PATH");
    		    // The status change reaches the cache's listener before the service's broadcast
    		    // goes out.
    		    this.service.cache.setStatus(audioUri, DownloadStatus.DOWNLOADING);
    		    this.service.broadcastDownloading(audioUri, audioPath);
    		} // if
        } // if
    	// The actions are distinct, so at most one branch runs even though this test is not
    	// chained with an else.
    	if ( "com.li.rai2017.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
    		final String audioUri = intent.getStringExtra("com.li.rai2017.extra.FROM_URI");
    		if ( audioUri != null && audioUri.length() > 0 && this.service.cache.hasItem(audioUri) ) {
    	        final String audioPath = intent.getStringExtra("com.li.rai2017.extra.TO_PATH");
    		    // The downloaded flag is set before the status, so a listener woken by the status
    		    // already sees the item as downloaded.
    		    this.service.cache.setDownloaded(audioUri, true);
    		    this.service.cache.setStatus(audioUri, DownloadStatus.DOWNLOADED);
    		    // FileDownloader copies AUTOPLAY from the original request; it is false when the
    		    // request had none.
    		    boolean autoPlay = intent.getBooleanExtra("com.li.rai2017.extra.AUTOPLAY", false);
    		    this.service.broadcastDownloaded(audioUri, audioPath, autoPlay);
    		} //  if
    	} // if
        else {
        	if ( "com.li.rai2017.FileDownloader.broadcast.CANCELLED".equals(action) ) {
        		final String audioUri = intent.getStringExtra("com.li.rai2017.extra.FROM_URI");
        		if ( audioUri != null && audioUri.length() > 0 && this.service.cache.hasItem(audioUri) ) {
        		    // A cancelled download gets no subscriber broadcast, only the status change.
        		    this.service.cache.setStatus(audioUri, DownloadStatus.CANCELLED);
        		} // if
            } // if
            else {
            	if ( "com.li.rai2017.FileDownloader.broadcast.ERROR".equals(action) ) {
            		final String audioUri = intent.getStringExtra("com.li.rai2017.extra.FROM_URI");
            		if ( audioUri != null && audioUri.length() > 0 && this.service.cache.hasItem(audioUri) ) {
            		    // The status is set before the message is read, so the item is ERROR
            		    // whichever broadcast follows.
            		    this.service.cache.setStatus(audioUri, DownloadStatus.ERROR);
        	            /* read the error message, if any */
        	            final String strResult = intent.getStringExtra("com.li.rai2017.extra.ERROR_MESSAGE");
        	            // The downloader's message is forwarded when present. Otherwise the
        	            // generic error with an empty file is sent.
        	            if ( strResult != null && strResult.length() > 0 ) {
        	                this.service.broadcastFileError(strResult);
        	            } // if
        	            else {
        	            	this.service.broadcastError();
        	            } // else
            		} // if
                } // if
            } //else
        } // else
        return;
    } // onReceive(Context, Intent)

} // class FileDownloaderReceiver
