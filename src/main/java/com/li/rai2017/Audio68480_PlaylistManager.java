/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the resulting playlist in a static field that every instance shares. Each step writes
 * a PlaylistStatus both to a field and to shared preferences, so other components can poll it
 * through the static readers without binding. Outcomes go out as broadcasts carrying the filename,
 * playlist ID or status name. Cancel requests are intercepted in onStartCommand on the main
 * thread. There they set flags and cancel the storage or expander task that the worker thread is
 * currently polling.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio68480_PlaylistManager extends IntentService {

    /**
     * Broadcast actions sent by this service; every broadcast also carries CATEGORY_DEFAULT, so
     * receivers must filter on these exact strings.
     */
    public static final String BROADCAST_PREFIX = "com.li.rai2017.Audio68480.PlaylistManager.broadcast.";
    public static final String BROADCAST_PREFIX_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PREFIX_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PREFIX_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PREFIX_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PREFIX_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PREFIX = ("com.li.rai2017.Audio68480.PlaylistManager.action.");
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * Extras use their own prefix, which differs from the action and broadcast prefixes, so
     * receivers should use these constants rather than building the keys themselves.
     */
    public static final String EXTRA_PREFIX = ("com.li.rai2017.PlaylistManager.extra.");
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String PREFS = "com.li.rai2017.Audio68480.PlaylistManager";
    public static final String PREFS_STATUS =  "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; this is used as the maximum age when a LOAD
     * intent has no max-age extra.
     */
    static final long PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistExpander expander;
    private volatile PlaylistFile storage;
    /**
     * Only ever set to true, by a cancel intent, so for the rest of this instance every later LOAD
     * ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static and shared across service instances; LOAD replaces it only on success, and EXPAND
     * replaces it with the expanded playlist.
     */
    private static Playlist currentPlaylist;

    public Audio68480_PlaylistManager() {
        super("Audio68480_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise valueOf needs the stored string to
     * be a current constant name, which setStatus guarantees by storing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        );
        if (prefs != null
            && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(
                PREFS_STATUS,
                PlaylistStatus.UNKNOWN.name()
            );
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * These helpers read the persisted value, not the instance field, so they work from any
     * context even when no service instance exists; after a process death mid-task they still
     * report the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus issued after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS, status.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread; a save is left running so its task is not marked CANCELLED while
     * the file is being written.
     */
    @Override
    public void onDestroy() {
        // Cancel an active storage task unless a save is in progress
        if (status != PlaylistStatus.SAVING
            && storage != null
            && (storage.isRunning() || storage.isPending())) {
            storage.state = TaskState.CANCELLED;
        }
        // Cancel an active expansion
        if (expander != null
            && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so actions never
     * overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set initial status
                setStatus(PlaylistStatus.LOADING);
                // Fetch parameters from intent with default values where appropriate
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A maxAgeMS of zero or less turns off the staleness check in loadPlaylist.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                Playlist newPlaylist = null;
                // Mandatory filename extra
                if (filename != null
                    && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(
                        filename,
                        maxAgeMS
                    );
                    // Unless cancelled, notify caller with filename and set current playlist
                    if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        Intent broadcastIntent;
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PREFIX_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist already see it;
                                // loadPlaylist has already set FRESH.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PREFIX_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name gives the reason, for example STALE when the file is
                            // older than maxAgeMS, or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename fails without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set initial status
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already loaded; without one the else branch reports
                // ERROR_EXPANDING with neither filename nor ID.
                Playlist oldPlaylist = Audio68480_PlaylistManager.currentPlaylist;
                String oldPlaylistID = null;
                if (oldPlaylist != null) {
                    // Fetch old playlist ID
                    oldPlaylistID = oldPlaylist.getId();
                    // Fetch parameters from intent with default values (zero) where appropriate
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still asks
                    // for a save; savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                        return;
                    } else if (oldPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so a cancel intent or onDestroy can cancel the
                            // build while it runs.
                            expander = new PlaylistExpander(
                                oldPlaylist.getId(),
                                oldPlaylist.getName()
                            );
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResID);
                                String[] titles = r.getStringArray(titlesResID);
                                String[] descs = r.getStringArray(descriptionsResID);
                                String[] typs = r.getStringArray(trackTypesResID);
                                // The new playlist keeps the old ID, name, description, tracks and
                                // timestamps, and the resource arrays are appended after the
                                // existing tracks.
                                newPlaylist = expander.setDescription(oldPlaylist.getDescription())
                                    .setTracks(oldPlaylist.getTracks())
                                    .setCreated(oldPlaylist.getCreated())
                                    .setModified(oldPlaylist.getModified())
                                    .addTracks(files, titles, descs, typs)
                                    .build();
                            }
                        }
                    }
                    // Unless cancelled, notify caller with new playlist ID
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    } else if (newPlaylist != null) {
                        // EXPANDED is overwritten by SAVING and then SAVED or ERROR_SAVING when a
                        // save follows.
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent;
                        if (newPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PREFIX_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set initial status
                setStatus(PlaylistStatus.SAVING);
                // Fetch parameters from intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none loaded, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel intents are still queued by super.onStartCommand, so they reach the
                // worker thread and do nothing there.
                ; // Termination is handled inside onStartCommand()
            }
        }
    }

    /**
     * Unlike onHandleIntent this runs on the main thread as soon as the intent arrives, so a
     * cancel takes effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist result = null;
        storage = new PlaylistFile();
        if (storage != null) {
            try {
                // The timestamp is taken before load, so time spent reading the file does not
                // count toward the playlist's age.
                final long ts = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled()
                    || storage.isFailed()) {
                    // Nothing to load when cancelled or failed; a failure ends as ERROR_LOADING
                    if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: maxAgeMS 86,400,000 and a file timestamp 90,000,000 ms before ts
                    // gives ageMS 90,000,000, which exceeds the limit, so the status is STALE and
                    // result stays null; a timestamp in the future (negative age) is also STALE.
                    final long ageMS = ts - storage.timestamp;
                    if (maxAgeMS > 0
                        && (ageMS < 0 || ageMS > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Succeeds only when the playlist and filename are both present and the save throws nothing;
     * every other path falls through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null
            && filename != null
            && !"".equals(filename)) {
            // Set again here because EXPAND reaches this after setting EXPANDED, and onDestroy
            // skips cancelling the storage task only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistFile(p);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    // The early return keeps the error handling below from running after a
                    // successful save.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is read from the field, so callers must set the failing status before
     * calling; null arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
