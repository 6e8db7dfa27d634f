/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other components read through
 * getCurrentPlaylist. Each step records a PlaylistStatus twice: in a field and in a private
 * SharedPreferences file. Because of that, readStatus and the is* helpers can check progress
 * synchronously without a reference to the service. Results go out as broadcasts carrying the file
 * name, playlist id or status. LOAD fills the static playlist from a fresh file, EXPAND appends
 * tracks from string-array resources and may then save, and SAVE writes the static playlist out. A
 * CANCEL request skips the queue in onStartCommand and flags the running PlaylistFile or
 * PlaylistExpander.
 */
package com.li.rai2017;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* PlaylistManager
 *
* Helper service to manage playlists asynchronously.
 *
 */public class Audio68460_PlaylistManager extends IntentService {
    /*
    ***********************************************************************************************
    *          FIELDS
    *
    ***********************************************************************************************
     */
    private static Playlist currentPlaylist;
    /**
     * The worker thread writes this when a load or save begins, and onStartCommand and onDestroy
     * read it on the main thread to cancel that task; volatile lets both threads see the latest
     * task.
     */
    private volatile PlaylistFile fileStore;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand, and no code here resets it. It therefore stays true for
     * the rest of this service instance, so any later EXPAND stops before starting and any later
     * LOAD reports CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast copy this field, so the status has to be set before those
     * broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
    ***********************************************************************************************
    *          C'TOR
    *
    ***********************************************************************************************
     */
    public Audio68460_PlaylistManager() {
        // The name passed here labels the IntentService worker thread that runs onHandleIntent.
        super("Audio68460_PlaylistManager");
    }

    /*
    ***********************************************************************************************
    *          PRIVATE CLASS METHODS
    *
    ***********************************************************************************************
     */
    // Retrieve the in-memory loaded playlist quickly
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives a single service instance and is shared by
        // all callers in the process. It stays null until a LOAD succeeds or setCurrentPlaylist is
        // called.
        return currentPlaylist;
    }

    // Loads the playlist file; returns null if it is stale, cancelled, missing or unreadable
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
        Playlist p = null;
        // Assigned to the field before the blocking load so that a CANCEL arriving on the main
        // thread can mark this loader as cancelled.
        fileStore = new PlaylistFile();
        if(fileStore != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request rather than after a slow read.
                long now = System.currentTimeMillis();
                fileStore.load(this, fileName); // This can take some time.
                // A cancelled or failed load returns null. A failed one ends as ERROR_LOADING; a
                // cancelled one leaves the status as the caller set it.
                boolean invalid = fileStore.isCancelled() || fileStore.isFailed();
                if(fileStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if(!invalid) {
                    // Example with the default limit of 86400000 ms: a file stamped 90000000 ms
                    // earlier is STALE, and a stamp 1000 ms in the future gives age -1000, which
                    // is also STALE. A limit of 0 or less skips the age test, so any readable file
                    // counts as FRESH.
                    long age =  (now - fileStore.timestamp);
                    if(maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    // Faster method for synchronously reading the status
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        // With no STATUS key yet, for example before any request has run, the result stays
        // UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name and the STATUS key must match those used in setStatus.
        SharedPreferences settings = ctxWrapper.getSharedPreferences("com.li.rai2017.Audio68460.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS")) {
            // valueOf turns the enum name stored by setStatus back into its constant.
            result = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    // Direct (synchronous, no broadcasts) setting of the in-memory playlist
    static void setCurrentPlaylist(Playlist pl) {
        // Writes the static field directly, so it can replace or clear the playlist that the next
        // EXPAND or SAVE works on.
        currentPlaylist = pl;
    }
    /**
     * Writes pl to fileName and sends either PLAYLIST_SAVED or an ERROR broadcast. A null
     * playlist, a null or empty file name, or an IOException from the write all end as
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        boolean success = false;
        if(pl != null) {
            if(fileName != null && !"".equals(fileName)) {
                // SAVING is set here as well as by the SAVE action, because the EXPAND path calls
                // this method while the status is EXPANDED. While SAVING holds, onDestroy leaves
                // the file task running.
                setStatus(PlaylistStatus.SAVING);
                // Replaces the field with a writer for pl, so a cancel from now on targets this
                // save rather than an earlier load.
                fileStore = new PlaylistFile(pl);
                if(fileStore != null) {
                    try {
                        fileStore.save(this, fileName);
                        success = true;
                        // Set the new status AFTER writing it to disk, so that a listener reading
                        // the status from SharedPreferences sees SAVED
                        setStatus(PlaylistStatus.SAVED);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.li.rai2017.Audio68460.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.li.rai2017.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // setStatus must run before broadcastError, because the error broadcast copies the status
        // field into its STATUS extra.
        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    /**
     * Updates the field and the preference file. commit() writes synchronously, so once this
     * returns, readStatus called elsewhere in the app sees the new value.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences settings = getSharedPreferences("com.li.rai2017.Audio68460.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("STATUS", st.name());
                editor.commit();
            }
        }
    }
    /**
     * Sends the ERROR broadcast with the current status. The file name and playlist id extras are
     * added only when non-null, so receivers must cope with either one being absent.
     */
    private void broadcastError(String fileName, String extraPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.li.rai2017.Audio68460.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.li.rai2017.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            broadcast.putExtra("com.li.rai2017.PlaylistManager.extra.FILENAME", fileName); // For loaded/saved file
        }
        if(extraPlaylistId != null) { // To ID the playlist we were expanding, etc
            broadcast.putExtra("com.li.rai2017.PlaylistManager.extra.PLAYLIST_ID", extraPlaylistId);
        }
        sendBroadcast(broadcast);
    }

    /*
    ***********************************************************************************************
    *      STATUS CHECKS (SYNCHRONOUS)
    *
    ***********************************************************************************************
     */
    // True while the current playlist is being expanded
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        // These checks read the persisted value, not the field. That lets them work without a
        // service reference, and they report the last status written even after the service has
        // stopped.
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }
    // True while a playlist is being loaded or expanded
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    // True while a playlist is being saved or expanded
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
    ***********************************************************************************************
    *         LIFECYCLE
    *
    ***********************************************************************************************
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING) { // A save in progress must finish writing to disk and is not cancelled.
            if(fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = TaskState.CANCELLED;
            }
        }
        // Unlike the file task, the expander is cancelled whatever the status, including during a
        // save that follows an expansion.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /*
    Using startService, this is where any onStartCommand intent gets delivered (queued intents are handled
    one after another).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for queued intents in arrival order. Only
        // one LOAD, EXPAND or SAVE runs at a time, and a long load delays every request behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.li.rai2017.Audio68460.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.li.rai2017.PlaylistManager.extra.FILENAME");
                // Without this extra, a playlist file older than 86400000 ms counts as stale;
                // passing 0 or less turns the age test off.
                final long maxAgeMillisecs = intent.getLongExtra("com.li.rai2017.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if(fileName != null && !"".equals(fileName)) {
                    // Expensive synchronous work
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel during the load
                    // reports CANCELLED_LOADING even though loadPlaylist also returned null. The
                    // expander test reads whatever expander an earlier EXPAND in this instance
                    // left behind.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.li.rai2017.Audio68460.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast is sent, so a
                                // receiver can fetch it with getCurrentPlaylist; the status stays
                                // FRESH.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.li.rai2017.PlaylistManager.extra.FILENAME", fileName);

                                sendBroadcast(broadcast);
                            }

                        } else {
                            // A null result that was not cancelled means the file was stale,
                            // missing or failed to load. The reason travels in the STATUS extra of
                            // this broadcast, not in an ERROR broadcast.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.li.rai2017.Audio68460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.li.rai2017.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.li.rai2017.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty file name never reaches the disk and is reported through an
                    // ERROR broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.li.rai2017.Audio68460.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist the last LOAD, EXPAND or setCurrentPlaylist
                // left in the static field. With none, it goes straight to ERROR_EXPANDING and
                // sends no id.
                Playlist playlist = currentPlaylist;
                String id;
                if(playlist != null) {
                    id = playlist.getId();
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    boolean save = false;
                    // Each extra names a string-array resource, with 0 when absent. The four
                    // arrays are handed to addTracks in the order files, titles, descriptions,
                    // track types.
                    filesResId = intent.getIntExtra("com.li.rai2017.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.li.rai2017.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.li.rai2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.li.rai2017.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.li.rai2017.PlaylistManager.extra.FILENAME");
                    // The save flag is read unless the file name is the empty string. A null name
                    // still reads it, and savePlaylist then ends as ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra("com.li.rai2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // The return skips the result handling below, so a cancel before the work
                    // starts sends a single ERROR broadcast.
                    if (cancelled) { // Don't start if cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the slow work so that onStartCommand can
                            // cancel it while build runs.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if(expander != null) {
                                // Expensive synchronous work
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descArray = resources.getStringArray(descriptionsResId);
                                String[] tracktypeArray = resources.getStringArray(trackTypesResId);
                                // The builder starts from the current playlist's tracks, title,
                                // description and type, appends the resource tracks, and build
                                // returns the playlist that replaces the local variable.
                                playlist = expander.setTracks(playlist.getTracks()).setTitle(playlist.getTitle()).setDescription(playlist.getDescription()).setType(playlist.getType()).
                                        addTracks(filesArray, titlesArray, descArray, tracktypeArray).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Tested before the null check, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    if (expander != null && expander.isCancelled()) { // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.li.rai2017.Audio68460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // setCurrentPlaylist runs before the broadcast so that receivers see
                            // the expanded playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.li.rai2017.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        // Save only after a successful expansion
                        if(save) {
                            // A save after expansion moves the status from EXPANDED to SAVING and
                            // then to SAVED or ERROR_SAVING, each with its own broadcast.
                            savePlaylist(playlist, fileName);
                        }
                    }
                } else {
                    // No current playlist exists, so there is no id to put in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.li.rai2017.Audio68460.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static playlist. If it is null or the file name is missing,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.li.rai2017.PlaylistManager.extra.FILENAME"));
            } else if ("com.li.rai2017.Audio68460.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
    /**
     * Called when a component starts the service with startService(). A cancel request is handled here right away,
     * independently of the onHandleIntent queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a CANCEL takes effect while the worker is
        // still blocked in a load, expansion or save.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.li.rai2017.Audio68460.PlaylistManager.action.CANCEL".equals(action)) { // Stop the running workers
                // Setting the file task's state to CANCELLED is how a running load learns of the
                // cancel; loadPlaylist and the LOAD branch read it back through isCancelled.
                cancelled = true;
                if(fileStore != null) {
                    fileStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy
                // cancelling any pending tasks.
                this.stopSelf();
            }
        }
        // The super call still queues the intent, so the CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
