/*
 * Handles playlist requests on an IntentService worker thread, one at a time. A LOAD request reads
 * a playlist file and keeps it only when its age passes a limit, an EXPAND request builds a larger
 * playlist from the current one and four string-array resources, and a SAVE request writes the
 * current playlist out. Every result goes out as a broadcast and through setStatus, which keeps
 * the status in a field and in a private SharedPreferences file that the static checks read from
 * any context. The working playlist lives in a static field that LOAD and EXPAND fill and EXPAND
 * and SAVE use. CANCEL is acted on in onStartCommand, which flags the running PlaylistFile and
 * PlaylistExpander and stops the service.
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

public class Audio68478_PlaylistManager extends IntentService {
    /**
     * Holds the PlaylistFile for the current load or save; volatile because the main thread sets
     * its state through onStartCommand and onDestroy while the worker reads it.
     */
    private volatile
    PlaylistFile store = null;
    /**
     * Builder from the latest EXPAND; it is not cleared afterwards, so a later LOAD's cancel test
     * still consults it.
     */
    private volatile
    PlaylistExpander expander = null;
    /**
     * Static and so kept across service instances; written by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, read as the EXPAND template and as SAVE's data.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Turned on by CANCEL and never turned off in this class, so it stays on for this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Most recent status given to setStatus; read by broadcastError and the NOT_LOADED broadcast
     * to pass the reason on.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Actions and broadcasts include this class's own segment in their names; the extra keys below
     * do not.
     */
    public static final String ACTION_LOAD =
            "com.li.rai2017.Audio68478.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.li.rai2017.Audio68478.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.li.rai2017.Audio68478.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.li.rai2017.Audio68478.PlaylistManager.action.CANCEL";
    /**
     * The four resource-id extras used by EXPAND; each becomes 0 when not supplied.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.li.rai2017.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.li.rai2017.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.li.rai2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.li.rai2017.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Source file for LOAD, target file for SAVE and for saving after EXPAND, and repeated in
     * broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.li.rai2017.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.li.rai2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Missing extra means 86400000 ms, 24 hours; a value of 0 or below skips the age test.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.li.rai2017.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.li.rai2017.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.li.rai2017.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_ERROR =
            "com.li.rai2017.Audio68478.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.li.rai2017.Audio68478.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.li.rai2017.Audio68478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.li.rai2017.Audio68478.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.li.rai2017.Audio68478.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio68478_PlaylistManager() {
        super("Audio68478_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the read was
     * cancelled or failed. A failed read ends as ERROR_LOADING; a cancelled one leaves the status
     * as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The read goes through a new PlaylistFile held in the field so a CANCEL can reach it.
        store = new PlaylistFile();

        if (null != store) {
            try {
                // Taken before loading, so age counts from the start of the read.
                long millis = System.currentTimeMillis();
                store.load(this, filename);

                if (!store.isCancelled() && !store.isFailed()) {
                    // Example: timestamp 2000 and now 9000 give 7000, within a 10000 limit, so
                    // FRESH; with a limit of 5000 it is STALE; a future timestamp is always STALE
                    // unless the limit is 0 or less.
                    long millisDiff = millis - store.timestamp;
                    if ((0 >= maxAgeMillis) || ((0 <= millisDiff) &&
                            (millisDiff <= maxAgeMillis))) {
                        playlist = store.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (store.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file shows as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last persisted by setStatus, or UNKNOWN if none; valueOf throws
     * IllegalArgumentException on text that matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences managerPrefs = contextWrapper.getSharedPreferences(
                "com.li.rai2017.Audio68478.PlaylistManager", Context.MODE_PRIVATE);

        if ((null != managerPrefs) && managerPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    managerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Sets the playlist that the next EXPAND uses as template or SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast;
     * otherwise the file is written and SAVED or ERROR_SAVING follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The save's PlaylistFile takes over the shared store; since status is SAVING,
            // onDestroy does not cancel it.
            store = new PlaylistFile(playlist);

            if (null != store) {
                try {
                    store.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Field first, then preferences, so broadcastError right after sees the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences managerPrefs = getSharedPreferences(
                "com.li.rai2017.Audio68478.PlaylistManager", Context.MODE_PRIVATE);

        if (null != managerPrefs) {
            SharedPreferences.Editor editor = managerPrefs.edit();

            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                // commit writes before returning, so getStatus elsewhere sees the value straight
                // away.
                editor.commit();
            }
        }
    }

    /**
     * Carries the status field, so set the status before calling; null filename or id is simply
     * left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Based on the persisted status, so no service instance is needed; the answer is only the last
     * stored value, which stays LOADING or EXPANDING until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    /*
     * Cancel the PlaylistFile and PlaylistExpander if they are currently active.
     * A running save is left to finish.
     */
        if (status != PlaylistStatus.SAVING)
            if ((null != store) && (store.isPending() || store.isRunning()))
                store.state = TaskState.CANCELLED;

        if ((null != expander) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * The worker thread delivers queued intents here one by one, so jobs never run in parallel.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before checking the filename so isLoadingOrExpanding is true for the
                // whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // No filename, or an empty one, ends the request with ERROR_LOADING and an error
                // broadcast.
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // && binds tighter than ||, so the flag alone, a cancelled store or a
                    // cancelled expander each mark the load cancelled, even with a playlist in
                    // hand.
                    if (cancelled || (null != store) && store.isCancelled() ||
                            (null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is updated before the broadcast so receivers can
                            // fetch it; status remains FRESH as loadPlaylist left it.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored at once so isExpanding and related checks are true while building.
                setStatus(PlaylistStatus.EXPANDING);

                // The template is read once; without one, the request ends in ERROR_EXPANDING and
                // no id is sent.
                Playlist templatePlaylist = currentPlaylist;
                final String playlistId;
                final String[] files, titles, descriptions, trackTypes;
                final String newFilename;
                boolean saveAfterExpansion;

                if (templatePlaylist != null) {
                    playlistId = templatePlaylist.getId();

                    // Ids must point to string-array resources; an absent extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only "" stops the save here; a null filename gets through and savePlaylist
                    // then reports ERROR_SAVING.
                    saveAfterExpansion =
                            !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // If CANCEL came first, the request returns before building, without another
                    // broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.getId());
                        expandedPlaylist = null;
                        return;
                    } else if (templatePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(templatePlaylist.getId(),
                                    templatePlaylist.getName());
                            if (expander != null) {
                                files = res.getStringArray(filesId);
                                titles = res.getStringArray(titlesId);
                                descriptions = res.getStringArray(descriptionsId);
                                trackTypes = res.getStringArray(trackTypesId);

                                // Id and name come from the template via the constructor,
                                // description, language, category and cover image are copied, and
                                // tracks come from the four arrays.
                                expandedPlaylist = expander
                                        .setDescription(templatePlaylist.getDescription())
                                        .setLanguage(templatePlaylist.getLanguage())
                                        .setCategory(templatePlaylist.getCategory())
                                        .setCoverImage(templatePlaylist.getCoverImage())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Tested after build, so a cancel delivered during building overrides a
                    // returned playlist.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != expandedPlaylist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers and a following SAVE see the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }

                        // The save then moves status from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpansion)
                            savePlaylist(expandedPlaylist, newFilename);
                    } else {
                        // Reached when nothing was built, such as when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes the static current playlist; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Called on the main thread for each start, so CANCEL acts while the worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they reach the worker thread's queue.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Writing the state directly makes isCancelled true for the load being read.
            if (null != store)
                store.state = TaskState.CANCELLED;

            if (null != expander)
                expander.cancel();

            // Stopping leads to onDestroy, which cancels a pending or running store and expander
            // once more.
            stopSelf();
        }

        // The CANCEL intent still reaches onHandleIntent through the queue, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
