/*
 * Runs an Android service that keeps an in-memory audio download cache and hands the slow work to
 * other components: AudioCacheSaver writes the cache, AudioCacheLoader reads it, FileDownloader
 * fetches audio, and FileDeleteTask removes files. The AudioCacheStore methods forward to the
 * cache field and fall back to empty, false or NONE values once onDestroy has set that field to
 * null. Three receivers, registered in onCreate and unregistered in onDestroy, listen for the
 * broadcasts of the downloader, saver and loader. The package-private broadcast methods send
 * intents under the service's own action names. selectFile, saveFile and loadFile share
 * loadedFileName, pendingFileName and the loading and saving name fields: switching files saves
 * the loaded one first and keeps the requested name as pending.
 */
package com.li.rai2017;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/** Manage the Audio download "cache" */
public class AudioCacheService 
	extends Service 
    implements AudioCacheStore
{
    /**
     * Name of the cache file currently in use; when it is empty, selectFile loads the requested
     * file at once and onDestroy's save is skipped.
     */
    String loadedFileName = "";
    /**
     * Set by loadFile and reset by onCreate and onDestroy; loadFile compares loadingFileName to
     * skip a repeat request for the same name.
     */
    boolean loading;
    String loadingFileName;
    /**
     * File asked for by selectFile while another file is loaded; it waits for the save of the
     * loaded file, and loadFile clears it once that name is loaded.
     */
    String pendingFileName = "";
    /**
     * Delegate for every stored value; onDestroy sets it to null, after which the forwarding
     * methods return defaults.
     */
    AudioCacheStore cache = new AudioCacheMap();
    AudioCacheListener listener;
    private final Handler handler = new Handler();
    /**
     * Set by saveFile and reset by onCreate and onDestroy; saveFile skips a request whose name
     * equals savingFileName.
     */
    boolean saving;
    String savingFileName;

    /**
     * Starts AudioCacheSaver with the whole map and the target name; an empty name, a null cache,
     * or a name already in savingFileName starts nothing.
     */
    private void saveFile(String fname)
    {
        if ( fname != null && fname.length() > 0 && cache != null && ! fname.equals(savingFileName) ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast needs cache to be an AudioCacheMap, otherwise a ClassCastException is
            // thrown.
            intent.putExtra("com.li.rai2017.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.li.rai2017.extra.FILENAME", fname);
            // The state is recorded before startService so that a second call for the same name is
            // rejected by the guard above.
            saving = true;
            savingFileName = fname;
            startService(intent);           
        } // if
      
     	return;         	
    } // saveFile(String)
    
    /**
     * A null receiver means it is not registered; onCreate tests for null so it never registers
     * one twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * From API 33 (TIRAMISU) the flagged overload with RECEIVER_NOT_EXPORTED keeps broadcasts from
     * other apps away from these receivers; older releases use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } // if
        else {
            this.registerReceiver(receiver, filter);
        } // else
    } // registerAppReceiver(BroadcastReceiver, IntentFilter)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#getItem(java.lang.String)
     */
    @Override
    public final CacheItem getItem(String audioUri) {
        // Like the other forwarding accessors, this returns a neutral value (here
        // CacheItem.empty()) when the cache has been released.
        return cache != null ? cache.getItem(audioUri) : CacheItem.empty();
    } // getItem(String)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#getAudioDirectory()
     */
    @Override
    public final String getAudioDirectory() {
        return cache != null ? cache.getAudioDirectory() : "";
    } // getAudioDirectory()

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#setListener(com.li.rai2017.AudioCacheListener)
     */
    @Override
    public final void setListener(AudioCacheListener listener) {
        // Only the service keeps this listener; the cache's own listener is the
        // ServiceCacheListener installed in onCreate.
        this.listener = listener;       
    } // setListener(AudioCacheListener)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#setDuration(java.lang.String, int)
     */
    @Override
    public final void setDuration(String audioUri, int duration) {
        if ( cache != null ) {
            cache.setDuration(audioUri, duration);
        } // if
         
        return;
    } // setDuration(String, int)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#setContentLength(java.lang.String, int, com.li.rai2017.DownloadStatus)
     */
    @Override
    public final void setContentLength(String audioUri, int contentLength,
            DownloadStatus status) {
        if ( cache != null ) {
            cache.setContentLength(audioUri, contentLength, status);
        } // if
        
        return;
    } // setContentLength(String, int, DownloadStatus)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#setStatus(java.lang.String, com.li.rai2017.DownloadStatus)
     */
    @Override
    public final void setStatus(String audioUri, DownloadStatus status) {
        if ( cache != null ) {
            cache.setStatus(audioUri, status);
        } // if
        
        return;
    } // setStatus(String, DownloadStatus)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#setPath(java.lang.String, java.lang.String)
     */
    @Override
    public final void setPath(String audioUri, String filePath) {
        if ( cache != null ) {
            cache.setPath(audioUri, filePath);
        } // if
        
        return;
    } // setPath(String, String)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#setDownloaded(java.lang.String, boolean)
     */
    @Override
    public final void setDownloaded(String audioUri, boolean downloadExists) {
        if ( cache != null ) {
            cache.setDownloaded(audioUri, downloadExists);
        } // if
        
        return;
    } // setDownloaded(String, boolean)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#hasItem(java.lang.String)
     */
    @Override
    public final boolean hasItem(String audioUri) {
        // With no cache, every URI counts as unknown.
        return cache != null ? cache.hasItem(audioUri) : false;
    } // hasItem(String)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#isDownloaded(java.lang.String)
     */
    @Override
    public final boolean isDownloaded(String audioUri) {
        return cache != null ? cache.isDownloaded(audioUri) : false;
    } // isDownloaded(String)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#getStatus(java.lang.String)
     */
    @Override
    public final DownloadStatus getStatus(String audioUri) {
        // A released cache reports NONE for every URI.
        return cache != null ? cache.getStatus(audioUri) : DownloadStatus.NONE;
    } // getStatus(String)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#getPath(java.lang.String)
     */
    @Override
    public final String getPath(String audioUri) {
        return cache != null ? cache.getPath(audioUri) : "";
    } // getPath(String)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#resolve(java.lang.String)
     */
    @Override
    public final String resolve(String fileUrl) {
        return cache != null ? cache.resolve(fileUrl) : "";
    } // resolve(String)

    /* (non-Javadoc)
     * @see com.li.rai2017.AudioCacheStore#createPath(java.lang.String)
     */
    @Override
    public final String createPath(String audioUri) {
        // download stores the path returned here, so with no cache it would store "".
        return cache != null ? cache.createPath(audioUri) : "";
    } // createPath(String)

    /**
     * @param audioUri
     * @param audioPath
     */
    final void broadcastDeleted(String audioUri, String audioPath) {
        
        /* prepare a broadcast intent for subscribers */
        Intent intent = new Intent();
        // Subscribers get both the source URI and the local path of the deleted file.
        intent.setAction("com.li.rai2017.AudioCache.broadcast.DELETED");
        // Filter matching requires each category of the intent to be in the filter, so receivers
        // must add CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.li.rai2017.extra.FROM_URI", audioUri);
        intent.putExtra("com.li.rai2017.extra.TO_PATH", audioPath); 

        /* send the broadcast to indicate the deletion of the file */
        sendBroadcast(intent);
        
        return;
    } // broadcastDeleted(String, String)

    /**
     * @param audioUri
     * @param audioPath
     */
    final void broadcastDownloading(String audioUri, String audioPath) {
        
        /* prepare a broadcast intent for subscribers */
        Intent intent = new Intent();
        // Same extras as DELETED, sent under the DOWNLOADING action.
        intent.setAction("com.li.rai2017.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.li.rai2017.extra.FROM_URI", audioUri);
        intent.putExtra("com.li.rai2017.extra.TO_PATH", audioPath);

        /* send the broadcast to indicate the download in progress */
        sendBroadcast(intent);
        
    } // broadcastDownloading(String, String)

    /**
     * @param audioUri
     * @param audioPath
     * @param autoplay
     */
    final void broadcastDownloaded(String audioUri, String audioPath, boolean autoplay ) {
    
        /* prepare a broadcast intent for subscribers */
        Intent intent = new Intent();
        intent.setAction("com.li.rai2017.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.li.rai2017.extra.FROM_URI", audioUri);
        intent.putExtra("com.li.rai2017.extra.TO_PATH", audioPath);
        // The autoplay flag is passed through so that receivers can decide whether to start
        // playback.
        intent.putExtra("com.li.rai2017.extra.AUTOPLAY", autoplay);
        
        sendBroadcast(intent);
        
        return;
    } // broadcastDownloaded(String, String, boolean)

    final void broadcastStatusChange(String audioUri, DownloadStatus downloadStatus) {
        
        /* prepare a broadcast intent for subscribers */
        Intent intent = new Intent();
        intent.setAction("com.li.rai2017.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name string; a null downloadStatus throws a
        // NullPointerException here.
        intent.putExtra("com.li.rai2017.extra.STATUS", downloadStatus.name());
        intent.putExtra("com.li.rai2017.extra.FILE", audioUri);
        
        sendBroadcast(intent);
        
        return;
    } // broadcastStatusChange(String, DownloadStatus)

    final void broadcastError() {
                
        /* prepare a broadcast intent for subscribers */
        Intent intent = new Intent();
        // ERROR is shared with broadcastErrorMessage and broadcastFileError; this variant sends an
        // empty FILE and no ERROR_MESSAGE, so receivers tell the variants apart by their extras.
        intent.setAction("com.li.rai2017.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.li.rai2017.extra.FILE", "");
               
        sendBroadcast(intent);
        
        return;
    } // broadcastError()

    /**
     * @param filename
     * @param msg
     */
    final void broadcastErrorMessage(String filename, String msg) {
                
        /* prepare a broadcast intent for subscribers */
        Intent intent = new Intent();
        intent.setAction("com.li.rai2017.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this variant carries a text message.
        intent.putExtra("com.li.rai2017.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.li.rai2017.extra.FILE", filename);
        
        sendBroadcast(intent);
        
        return;
    } // broadcastErrorMessage(String, String)

    /**
     * @param file
     */
    final void broadcastFileError(String file) {

        /* prepare a broadcast intent for subscribers */
        Intent intent = new Intent();
        intent.setAction("com.li.rai2017.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Names the file that failed but gives no message.
        intent.putExtra("com.li.rai2017.extra.FILE", file);

        sendBroadcast(intent);

        return;
    } // broadcastFileError(String)

    /**
     * @param fname
     */
    final void broadcastSaved(String fname) {

    	/* prepare a broadcast intent for subscribers */
        Intent intent = new Intent();
        // Reports that saving of the named file has finished.
        intent.setAction("com.li.rai2017.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.li.rai2017.extra.FILENAME", fname);

        /* send the broadcast to indicate the end of the save request */
    	sendBroadcast(intent);
    	
    	return;
    } // broadcastSaved(String)

    /**
     * @param fname
     */
    final void broadcastCancelled(String fname) {
    	
    	/* prepare a broadcast intent for subscribers */
        Intent intent = new Intent();
        // Reports a cancelled request for the named file.
        intent.setAction("com.li.rai2017.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.li.rai2017.extra.FILENAME", fname);

        /* send the broadcast to indicate the cancellation of the request */
    	sendBroadcast(intent);
    	
        return;
    } // broadcastCancelled(String)

    /**
     * Starts loading the cache from the given file.
     */
    final void loadFile(String fname) {
        // Same guards as saveFile: a null or empty name, no cache, or the name already being
        // loaded starts nothing.
        if ( fname != null && fname.length() > 0 && cache != null && ! fname.equals(loadingFileName) ) { 
        
        	/* Indicate service in process of loading a file */
        	Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.li.rai2017.extra.FILENAME", fname);
            loading = true;
            loadingFileName = fname;
            startService(intent);

	        // Loading the pending name fulfils the selectFile request, so the pending entry is
	        // cleared.
	        if ( fname.equals(this.pendingFileName) ) {
	        	this.pendingFileName = "";
	        } // if
         } // if
 
        return;
    } // loadFile(String)

    /**
     * @param fname
     */
    final void broadcastLoaded(String fname) {
        
        /* prepare a broadcast intent for subscribers */
        Intent intent = new Intent();
        // Reports that loading of the named file has finished.
        intent.setAction("com.li.rai2017.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.li.rai2017.extra.FILENAME", fname);
        
        /* send the broadcast to indicate the end of the load request */
        sendBroadcast(intent);
        
        return;
    } // broadcastLoaded(String)

    /**
     * Switches to the given cache file, saving the current one first.
     */
    public final void selectFile(String fname) {
        // Example: with "a.dat" loaded, selecting "b.dat" makes "b.dat" pending and saves "a.dat"
        // without loading anything yet; selecting "a.dat" again only clears the pending name; with
        // nothing loaded, the file is loaded at once.
        if ( fname != null && fname.length() > 0 ) {
            if ( ! ((loadedFileName == null) || (loadedFileName.length() == 0)) ) {
	            if ( ! fname.equals(loadedFileName) ) {
	                pendingFileName = fname;
	                this.saveFile(loadedFileName);
	            } // if
	            else {
	            	this.pendingFileName = "";
	            }
            } // if
            else {
            	this.loadFile(fname);
            }
        } // if
        
        return;
    } // selectFile(String)

    /**
     * Only a DOWNLOADING entry leads to a CANCEL request to FileDownloader; QUEUED, READY and
     * other states are left alone.
     */
    public final void cancelDownload(String audioUri) {
    	if ( this.cache != null && audioUri != null && audioUri.length() > 0 ) {
    		DownloadStatus downloadStatus = this.cache.getStatus(audioUri);
    		if ( downloadStatus != DownloadStatus.QUEUED ) {
    			if ( downloadStatus == DownloadStatus.DOWNLOADING ) {
			        // Explicit intent that carries both the CANCEL action and the FileDownloader
			        // class, built on the application context.
			        Intent intent = new Intent ( "com.li.rai2017.FileDownloader.action.CANCEL", null, 
			        		getApplicationContext(), FileDownloader.class);
			        intent.putExtra("com.li.rai2017.extra.FROM_URI", audioUri);
			        
			        this.startService(intent);
    			} // if
    		} // if
    	} // if
    	
    	return;
    } // cancelDownload(String)
    
    /**
     * Returns false for an empty URI, a released cache, no network, or an entry not marked
     * downloaded. It returns true when the path is empty (nothing happens), when the file is
     * already gone (the entry is reset), or when a deletion task has started, whose outcome comes
     * later.
     */
    public final boolean deleteCachedFile(String audioUri) {
    	boolean status = true;
    	
    	if ( cache != null && audioUri != null && audioUri.length() > 0 ) {
	    	if ( NetworkUtils.isAvailable(this) ) {	    		
	    		if ( cache.isDownloaded(audioUri) ) {
				    		                        
	                String audioPath = this.cache.getPath(audioUri);
	                if ( audioPath != null && audioPath.length() > 0 ) {
	                	File audioFile = new File(audioPath);
	                	if ( audioFile.exists() )
	                	{
	                		// DeleteRequest carries the service, the URI and the path, and the
	                		// task receives the path again as its argument.
	                		FileDeleteTask task = new FileDeleteTask(new DeleteRequest(this, audioUri, audioPath));
	                		task.execute(new String[] { audioPath });
	                	}
	                	else
	                	{
		                	// The file is already gone, so the entry is marked not downloaded and
		                	// READY without any deletion.
		                	this.cache.setDownloaded(audioUri, false);
		                	this.cache.setStatus(audioUri, DownloadStatus.READY);
	                	}
	                } // if
	    		} // if
	    		else {
	    			status = false;
	    		} // else
	    	} // if
	    	else {
	    		status = false;
	    	} // else
    	} // if
    	else {
    		status = false;
    	} // else
    	
    	return (status);
    } // deleteCachedFile(String)
    
    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new AudioCacheBinder(this);
    } // onBind(Intent)

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        
        // Replaces a missing cache or the shared EMPTY instance with a fresh map, so the listener
        // set next is never put on EMPTY.
        if ( cache == null || (cache == AudioCacheMap.EMPTY) ) {
            cache = new AudioCacheMap();
        } // if
        
        cache.setListener(new ServiceCacheListener(this));
        
       	// Subscribes to the four FileDownloader actions: DOWNLOADED, DOWNLOADING, CANCELLED and
       	// ERROR.
       	if ( this.downloaderReceiver == null ) {
    		/* Start listening for broadcasts from download service */
    		IntentFilter intentFilter = new IntentFilter("com.li.rai2017.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.li.rai2017.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.li.rai2017.FileDownloader.broadcast.CANCELLED");
       		intentFilter.addAction("com.li.rai2017.FileDownloader.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);   

    		this.downloaderReceiver = new FileDownloaderReceiver(this);   		
       		if ( this.downloaderReceiver != null ) {
        		this.registerAppReceiver(this.downloaderReceiver, intentFilter);          	
	        } // if
    	} // if

       	if ( this.saverReceiver == null ) {
    		/* Start listening for broadcasts from save request */
    		IntentFilter intentFilter = new IntentFilter("com.li.rai2017.AudioCacheSaver.broadcast.SAVED");
    		intentFilter.addAction("com.li.rai2017.AudioCacheSaver.broadcast.CANCELLED");
    		intentFilter.addAction("com.li.rai2017.AudioCacheSaver.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);   

    		this.saverReceiver = new AudioCacheSaverReceiver(this);   		
       		if ( this.saverReceiver != null ) {
        		this.registerAppReceiver(this.saverReceiver, intentFilter); 
        		// Save state starts out clear when the saver receiver is registered.
        		this.saving = false;
            	this.savingFileName = "";
	        } // if
    	} // if
        if ( this.loaderReceiver == null ) {
    		/* Start listening for broadcasts from the load request */
    		IntentFilter intentFilter = new IntentFilter("com.li.rai2017.AudioCacheLoader.broadcast.LOADED");
    		intentFilter.addAction("com.li.rai2017.AudioCacheLoader.broadcast.CANCELLED");
    		intentFilter.addAction("com.li.rai2017.AudioCacheLoader.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);   

    		this.loaderReceiver = new AudioCacheLoaderReceiver(this);   		
       		if ( this.loaderReceiver != null ) {
        		this.registerAppReceiver(this.loaderReceiver, intentFilter); 
        		// Load state starts out clear in the same way.
        		this.loading = false;
            	this.loadingFileName = "";
	        } // if
    	} // if
       	
        return;
    } // onCreate()
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
    
    	// Each receiver is unregistered only if it is present, then set to null so that a later
    	// check sees it as gone.
    	if ( this.downloaderReceiver != null ) {
    		this.unregisterReceiver(this.downloaderReceiver);
    		this.downloaderReceiver = null;
    	} // if
    	
    	if ( this.saverReceiver != null ) {
    		this.unregisterReceiver(this.saverReceiver);
    		this.saverReceiver = null;
    		// savingFileName is cleared before the saveFile call below, so the duplicate guard
    		// cannot block saving the loaded file.
    		this.saving = false;
        	this.savingFileName = "";
    	} // if

    	if ( this.loaderReceiver != null ) {
    		this.unregisterReceiver(this.loaderReceiver);
    		this.loaderReceiver = null;
    		this.loading = false;
        	this.loadingFileName = "";
    	} // if
    	
    	// Runs before the cache is set to null, because saveFile needs a non-null cache and puts
    	// the map in the intent.
    	this.saveFile(this.loadedFileName);
    	
        if ( this.cache != null ) {
            // Detaches the listener before the service drops its reference to the cache.
            this.cache.setListener(null);
        } // if
            
        this.cache = null;
        
        return;
    } // onDestroy() 

    /**
     * Returns true when the file is already cached (ALREADY_IN_CACHE is broadcast) or a download
     * has been handed to FileDownloader; returns false for an empty URI, a released cache or no
     * network.
     */
    public final boolean download(String audioUri, boolean overwrite, boolean autoPlay) {
        boolean status = true;
        
        if ( this.cache != null && audioUri != null && audioUri.length() > 0 ) {
                           
        	if ( ! overwrite && this.cache.isDownloaded(audioUri) ) {
                String audioPath = this.cache.getPath(audioUri);
                // An empty stored path gives a File that does not exist, so the code falls through
                // and downloads again.
                File audioFile = new File(audioPath);
	        	if ( audioFile.exists() ) {
		        	// Example: with overwrite false and the entry downloaded with its file
		        	// present, the status becomes READY, the broadcast is sent, and the method
		        	// returns true without any network check.
		        	this.cache.setStatus(audioUri, DownloadStatus.READY);
		                        
	            	/* prepare a broadcast intent for subscribers */
	                Intent intent = new Intent();
	                intent.setAction("com.li.rai2017.AudioCache.broadcast.ALREADY_IN_CACHE");
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra("com.li.rai2017.extra.FROM_URI", audioUri);
	                intent.putExtra("com.li.rai2017.extra.TO_PATH", audioPath); 
	                intent.putExtra("com.li.rai2017.extra.AUTOPLAY", autoPlay);
	                
	                this.sendBroadcast(intent);
	            	
	            	return (true);
	        	} // if
        	} // if
        	
        	if ( NetworkUtils.isAvailable(this) ) {
                // Marked QUEUED before the downloader starts; cancelDownload ignores QUEUED
                // entries.
                this.cache.setStatus(audioUri, DownloadStatus.QUEUED);
                
	            File audioDir = new File(this.cache.getAudioDirectory());
	            // The result of mkdirs is ignored; a directory that already exists is fine.
	            audioDir.mkdirs();
	
	            // A new path is created and stored for each download, and the stored value is read
	            // back for TO_PATH.
	            String newPath = this.cache.createPath(audioUri);
	            this.cache.setPath(audioUri, newPath);
	            
	            Intent intent = new Intent(this, FileDownloader.class);
	            intent.putExtra("com.li.rai2017.extra.FROM_URI", audioUri);
	            intent.putExtra("com.li.rai2017.extra.TO_PATH", this.cache.getPath(audioUri));
	            intent.putExtra("com.li.rai2017.extra.ACCEPT_HEADER", "audio/*");
	            intent.putExtra("com.li.rai2017.extra.AUTOPLAY", autoPlay);
	            // The downloader always gets OVERWRITE false; the overwrite argument only decides
	            // above whether an existing cached file is reused.
	            intent.putExtra("com.li.rai2017.extra.OVERWRITE", false);
	            ArrayList<String> unacceptable = new ArrayList<String>();
	            // An HTML response, such as an error page, is listed as unacceptable for an audio
	            // download.
	            unacceptable.add("text/html");
	            intent.putStringArrayListExtra("com.li.rai2017.extra.UNACCEPTABLE_MIME_TYPES",
	            		unacceptable);            
	             
	            this.startService(intent);
        	} // if
            else {
                status = false;
            } // else                   
        } // if
        else {
            status = false;            
        } // else
                   
        return (status);
    } // download(String, boolean, boolean)

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Actions are matched by string comparison; an action that matches none of the branches
        // does nothing.
        String action = intent.getAction();
        
        if ( action.equals("com.li.rai2017.AudioCache.action.START") ) {
            /* Used to initialize the service - do nothing */
        } // START
        else {
        
            if ( action.equals("com.li.rai2017.AudioCache.action.SAVE_CACHE") ) {
                String fname = intent.getStringExtra("com.li.rai2017.extra.FILENAME");
                if ( ((fname == null) || (fname.length() == 0)) ) {
                    // Default cache file name when none is given; LOAD_CACHE uses the same
                    // default.
                    fname = "com.li.rai2017_cache.dat";
                } // if
                
                this.saveFile(fname);
            } // SAVE_CACHE
            else {
                
                if ( action.equals("com.li.rai2017.AudioCache.action.LOAD_CACHE") ) {
                    String fname = intent.getStringExtra("com.li.rai2017.extra.FILENAME");
                    if ( ((fname == null) || (fname.length() == 0)) ) {
                        fname = "com.li.rai2017_cache.dat";
                    } // if
                    
                    this.loadFile(fname);
                } // LOAD_CACHE
                else {

                    // SET_ITEM is accepted but does nothing.
                    if ( action.equals("com.li.rai2017.AudioCache.action.SET_ITEM") ) {
                	    /* nothing to do */
                    } // SET_ITEM
                    else {
                        
                        if ( action.equals("com.li.rai2017.AudioCache.action.DOWNLOAD") ) {
                            
                            String audioUri = intent.getStringExtra("com.li.rai2017.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.li.rai2017.extra.OVERWRITE", false);
                            boolean autoPlay = intent.getBooleanExtra("com.li.rai2017.extra.AUTOPLAY", false);
                            
                            // The success flag is dropped; failures are not reported back to the
                            // sender of this intent.
                            this.download(audioUri, overwrite, autoPlay);
                        } // DOWNLOAD
                        else {
                            
                            if ( action.equals("com.li.rai2017.AudioCache.action.DELETE") ) {
                                
                                String audioUri = intent.getStringExtra("com.li.rai2017.extra.FROM_URI");
                                
                                this.deleteCachedFile(audioUri);
                            } // DELETE
                        } // else
                    } // else
                } // else
            } // else
        } // else
        
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless start intents are still pending.
        return (START_NOT_STICKY);                   
    } // onStartCommand(Intent, int, int)

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return(true);
    } // onUnbind(Intent)
} // class AudioCacheService
