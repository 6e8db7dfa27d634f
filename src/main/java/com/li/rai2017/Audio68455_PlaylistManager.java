/*
 * Runs playlist load, expand and save requests as an IntentService, handling one intent at a time
 * on its worker thread and reporting each outcome as a broadcast. Each step records a
 * PlaylistStatus through updateStatus in this class's own preferences file, so static queries such
 * as getStatus and isLoadingOrExpanding can read progress from any context. The in-memory playlist
 * is a static field: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so
 * those two need a prior LOAD or setCurrentPlaylist. CANCEL takes effect in onStartCommand, which
 * flags the instance and cancels the live file or expander task.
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

public class Audio68455_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance in the process and outlives the service; EXPAND
	 * uses it as its source and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;						// Reference to the current playlist in memory
	
	/**
	 * In-memory copy of the last value passed to updateStatus; broadcastError and onDestroy read
	 * it instead of the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Status
	private volatile PlaylistFile fileTask;								// Playlist file task
	private volatile PlaylistExpander expander;							// Playlist expander task
	private volatile boolean cancelled = false;							// Set on a cancel request to allow method completion before termination
	
	public Audio68455_PlaylistManager() {
		super(Audio68455_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads playlist data from file
	 * @param filename Filename
	 * @return Playlist data (null if playlist data loaded from file is too old or filename not found)
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// Stays null on every path except a fresh, uncancelled, successful read.
		Playlist pl = null;

		fileTask = new PlaylistFile();
		if (fileTask != null) {
			try {
				// The age is measured from this time, read before the load starts, against the
				// timestamp the file task holds after loading.
				long current_time = System.currentTimeMillis();
				fileTask.load(this, filename);
				// Returns null. A failed load ends as ERROR_LOADING; a cancelled one leaves the
				// status at LOADING for the caller's cancel check.
				if (fileTask.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				if (fileTask.isCancelled() || fileTask.isFailed()) return pl;
				long file_age = current_time - fileTask.timestamp;
				// Example with the default one-day limit of 86400000 ms: a file stamped 90000000
				// ms earlier gives age 90000000, which is over the limit, so STALE and null. A
				// timestamp later than current_time gives a negative age and is also STALE. A
				// limit of 0 or less skips the check.
				if (max_age_millisecs > 0 && (file_age < 0 || file_age > max_age_millisecs)) {
					updateStatus(PlaylistStatus.STALE);
				} else {
					// The only branch that produces a playlist, and it ends as FRESH.
					pl = fileTask.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the persisted status, so callers without the service instance can query it. A missing
	 * key gives UNKNOWN; the stored string must be a PlaylistStatus constant name for valueOf to
	 * accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.li.rai2017.Audio68455.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * Lets callers set the source for a later EXPAND or SAVE without a LOAD request.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends as ERROR_SAVING; the error broadcast
		// leaves out the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the file task uncancelled.
		updateStatus(PlaylistStatus.SAVING);
		fileTask = new PlaylistFile(playlist);
		if (fileTask == null) return;
		try {
			fileTask.save(this, filename);
			// Reached only when save returns without an IOException.
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.li.rai2017.Audio68455.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					"com.li.rai2017.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the field and the preference together. commit writes synchronously, so the new value is
	 * stored before the caller sends its next broadcast and receivers calling getStatus see it.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.li.rai2017.Audio68455.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();				
			}
		}
	}

	/**
	 * The STATUS extra is taken from the status field, so callers set the status before calling;
	 * null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.li.rai2017.Audio68455.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.li.rai2017.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcastIntent.putExtra(
					"com.li.rai2017.PlaylistManager.extra.FILENAME",
					filename);
		if (playlist_id != null)
			broadcastIntent.putExtra(
					"com.li.rai2017.PlaylistManager.extra.PLAYLIST_ID",
					playlist_id);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Like the two helpers below, reads the persisted status, so it shows the request in progress
	 * or else the last result.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A pending or running file task is marked cancelled unless a save is under way; an active
		// expander is cancelled in the same way.
		if (status != PlaylistStatus.SAVING &&
				fileTask != null &&
				(fileTask.isPending() || fileTask.isRunning())) {		
			fileTask.state = TaskState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, and dispatches on the action string.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.li.rai2017.Audio68455.PlaylistManager.action.LOAD".equals(action)) {
				// Stored before the extras are read, so isLoadingOrExpanding is true for the whole
				// request.
				updateStatus(PlaylistStatus.LOADING);
				// Get filename
				String filename = intent.getStringExtra(
						"com.li.rai2017.PlaylistManager.extra.FILENAME");
				// Get max. file age (if max_age set to 0, no file age check)
				long max_age = intent.getLongExtra(
						"com.li.rai2017.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// Load
				if (filename != null && !"".equals(filename)) {
					// loadPlaylist sets the final status itself, except on cancel, where it stays
					// LOADING.
					Playlist loaded_playlist = loadPlaylist(filename, max_age);
					// Cancel wins even if a playlist was read. An expander left cancelled by an
					// earlier EXPAND also makes this load report CANCELLED_LOADING.
					if (cancelled ||
							(fileTask != null && fileTask.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded_playlist != null) {
						// Load successful
						// Broadcast loaded playlist
						if (loaded_playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.li.rai2017.Audio68455.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers can fetch it through
							// getCurrentPlaylist; the intent carries only the filename and the
							// status stays FRESH.
							currentPlaylist = loaded_playlist;
							broadcastIntent.putExtra(
									"com.li.rai2017.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						} 
					} else {
						// File exceeds maximum age or filename not found
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.li.rai2017.Audio68455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(
								"com.li.rai2017.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.li.rai2017.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} else if ("com.li.rai2017.Audio68455.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				String playlist_id = null;
				// Copied to a local so a setCurrentPlaylist call during the expansion does not
				// change the source.
				Playlist source_playlist = currentPlaylist;				
				if (source_playlist != null) {
					playlist_id = source_playlist.getId();
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					// playlist_id is still null here, so the error broadcast carries neither id
					// nor filename.
					broadcastError(null, playlist_id);
					return;
				}
								
				int files_res_id = 0;
				int titles_res_id = 0; 
				int descriptions_res_id = 0; 
				int track_types_res_id = 0;
				boolean save_after = false;
				String filename = null;

				// Get resource IDs from intent
				files_res_id = intent.getIntExtra(
								"com.li.rai2017.PlaylistManager.extra.FILES_RES_ID",
								0);
				titles_res_id = intent.getIntExtra(
							"com.li.rai2017.PlaylistManager.extra.TITLES_RES_ID",
							0);
				descriptions_res_id = intent.getIntExtra(
				 			"com.li.rai2017.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				 			0);
				track_types_res_id = intent.getIntExtra(
								"com.li.rai2017.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);

				// Check intent for save request after expansion
				filename = intent.getStringExtra(
						"com.li.rai2017.PlaylistManager.extra.FILENAME");
				// Needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty. A null
				// filename still passes this test, and savePlaylist then ends it as ERROR_SAVING.
				if (!"".equals(filename) &&
						intent.getBooleanExtra(
								"com.li.rai2017.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false)) {
					save_after = true;
				}

				// Expand playlist
				Playlist expanded_playlist = null;

				// A cancel that arrived before the build skips the expansion and ends the request
				// with its one CANCELLED_EXPANDING broadcast.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source_playlist.getId());
					return;
				} else if (source_playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(
								source_playlist.getId(), 
								source_playlist.getName());
						if (expander != null) {
							// Each array comes from a resource id taken from the intent, which
							// defaults to 0 when the extra is missing.
							String[] files = res.getStringArray(files_res_id);
							String[] titles = res.getStringArray(titles_res_id);
							String[] descriptions = 
									res.getStringArray(descriptions_res_id);
							String[] track_types = 
									res.getStringArray(track_types_res_id);
							// Copies description, version, timestamp and existing tracks from the
							// source, appends tracks built from the four arrays, and build returns
							// the new playlist.
							expanded_playlist = expander	
									.setDescription(source_playlist.getDescription())
									.setVersion(source_playlist.getVersion())
									.setTimestamp(source_playlist.getTimestamp())
									.setTracks(source_playlist.getTracks())
									.addTracks(files, titles, descriptions, track_types)
									.build();
						}
					}
				}

				// Broadcast broadcastIntent with expanded playlist
				// (playlist maybe null if expansion unsuccessful)
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else if (expanded_playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					if (expanded_playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.li.rai2017.Audio68455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as the current one; the
						// broadcast carries only its id.
						currentPlaylist = expanded_playlist;
						broadcastIntent.putExtra(
								"com.li.rai2017.PlaylistManager.extra.PLAYLIST_ID",
								expanded_playlist.getId());
						sendBroadcast(broadcastIntent);
					}
					// The save follows the EXPANDED broadcast, so the status then moves to SAVING
					// and on to SAVED or ERROR_SAVING.
					if (save_after) savePlaylist(expanded_playlist, filename);
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			} else if ("com.li.rai2017.Audio68455.PlaylistManager.action.SAVE".equals(action)) {
					// SAVING is stored first; savePlaylist stores it again or replaces it with
					// ERROR_SAVING when the current playlist or filename is missing.
					updateStatus(PlaylistStatus.SAVING);
					String filename = intent.getStringExtra(
							"com.li.rai2017.PlaylistManager.extra.FILENAME");		
					savePlaylist(currentPlaylist, filename);
				} else if ("com.li.rai2017.Audio68455.PlaylistManager.action.CANCEL".equals(action)) {
					// Nothing is left to do here: the cancel work already ran in onStartCommand
					// when the intent arrived.
					;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the running
		// tasks while onHandleIntent is still busy; super then queues the CANCEL intent as usual.
		if (intent != null && "com.li.rai2017.Audio68455.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null)
				fileTask.state = TaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
