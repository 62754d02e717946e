/*
 * Handles playlist load, expand and save requests as an IntentService, one at a time on a worker
 * thread, while a cancel request acts at once from onStartCommand. Each step records its
 * PlaylistStatus in a field and in a private preferences file, so callers can poll progress
 * through the static readStatus helpers without a service instance. The loaded or expanded
 * playlist sits in a static field, so expand and save work on whatever an earlier load or
 * setCurrentPlaylist left there. Results go out as local broadcasts carrying the file name, the
 * playlist id or the status name.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.PrilaTo.davidguettamp3popularsong.Playlist.PlaylistExpander;
import com.PrilaTo.davidguettamp3popularsong.Playlist.PlaylistLoader;
import com.PrilaTo.davidguettamp3popularsong.Playlist.PlaylistLoader.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542900_PlaylistManager extends IntentService {
	static private final String _PREFIX = "com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.";
	static public String getPrefix() {
		return _PREFIX;
	}
	static final private String _ACTION_CANCEL = _PREFIX + "action.CANCEL"; 
	static final private String _ACTION_EXPAND = _PREFIX + "action.EXPAND";
	static final private String _ACTION_LOAD = _PREFIX + "action.LOAD";

	static final private String _ACTION_SAVE = _PREFIX + "action.SAVE";
	
	// extras use a prefix without the "Audio542900." part
	static final private String _EXTRA_PREFIX = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.";
	/**
	 * These two extra keys are package-visible, unlike the others, so other classes in the package
	 * can use them when building or reading intents.
	 */
	static final String _EXTRA_FILENAME = _EXTRA_PREFIX + "FILENAME";
	static final  String _EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "FILES_RES_ID";
	static final private String _EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "TITLES_RES_ID";

	static final private String _EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final private String _EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final private String _EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final private String _EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "PLAYLIST_ID";
	static final private String _EXTRA_STATUS = _EXTRA_PREFIX + "STATUS";
	/**
	 * Read as a long. Zero or a negative value turns the staleness check off, and when the extra
	 * is absent the load applies a one-day limit.
	 */
	static final private String _EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final private String _BROADCAST_ACTION_PLAYLIST_LOADED = _PREFIX + "broadcast.PLAYLIST_LOADED";
	static final private String _BROADCAST_ACTION_PLAYLIST_NOT_LOADED = _PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final private String _BROADCAST_ACTION_PLAYLIST_EXPANDED = _PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final private String _BROADCAST_ACTION_PLAYLIST_SAVED = _PREFIX + "broadcast.PLAYLIST_SAVED";
	static final private String _BROADCAST_ACTION_ERROR = _PREFIX + "broadcast.ERROR";
	/**
	 * The status lives in this preferences file under _PREFS_KEY_STATUS, so it outlasts the
	 * service instance and can be read from any context.
	 */
	static private final String _PREFS_FILE_NAME = "com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager";
	static final private String _PREFS_KEY_STATUS = "STATUS";
	/**
	 * Static, so it stays set after the service is destroyed and is shared with callers. LOAD and
	 * EXPAND replace it, and EXPAND and SAVE read it.
	 */
	static private Playlist currentPlaylist = null;
	
	
	
	/**
	 * Like the two helpers below, this reads the persisted status, so it reflects the last step
	 * written by any instance and sees UNKNOWN when nothing has been written yet.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Audio542900_PlaylistManager.readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || 
						playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio542900_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Audio542900_PlaylistManager.readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || 
						playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit intent for this service. The max age is put in explicitly because
	 * onHandleIntent would otherwise apply a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(_ACTION_LOAD, null, context, Audio542900_PlaylistManager.class);
		intent.putExtra(_EXTRA_FILENAME, playlistFileName);
		// maxAgeMillisecs = 0 implies don't check for staleness
		intent.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
			
	/**
	 * Returns UNKNOWN when no status has been stored. A stored name must match a PlaylistStatus
	 * constant, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(_PREFS_KEY_STATUS)) {
			String status = preferences.getString(_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(status);
		} else
			return playlistStatus;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read on the main
	 * thread from onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private	LocalBroadcastManager broadcastManager;
	private volatile PlaylistExpander expander;
	
	
	private volatile PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	

	/**
	 * Carries the current status name so receivers can tell which step failed. The file name and
	 * id extras are added only when they are known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(_BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(_EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(_EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(_BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	public Audio542900_PlaylistManager() {
		super("Audio542900_PlaylistManager");
	}

	/**
	 * Returns null with status left at LOADING when the loader was cancelled, and with
	 * ERROR_LOADING when it failed. Returns null with STALE when the file is too old. Example:
	 * maxAge 86400000 and a timestamp 2 h old gives age 7200000, which is fresh. A timestamp in the
	 * future gives a negative age and counts as stale unless the check is off.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark a running
		// load as cancelled.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// When the loader reports cancelled, neither branch runs, and onHandleIntent then
				// sees loader.isCancelled() and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else 
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist or an empty or null name reports ERROR_SAVING at once, without
		// replacing the loader field.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);	
		} else {	
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy checks for SAVING before marking it
			// cancelled.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);	
				}
			}
		}
	}
	
	@Override public void onCreate() {
		super.onCreate();
		// Every broadcast below uses this manager, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// A loader that is saving is left alone, so only a pending or running load is marked
		// cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) 
				loader.cancelState = CancelState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) 
				expander.cancel();
		}
		super.onDestroy();
		}

	/**
	 * Each branch writes its starting status first, so pollers see work in progress before any
	 * file or resource access.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(_EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Checked after loadPlaylist returns. A cancel that arrives during the load
					// marks the loader, and one that arrived earlier has set cancelled.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {	
						// broadcast playlist loaded
						if (playlist != null) {	
							Intent broadcast = new Intent();
							broadcast.setAction(_BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(_EXTRA_FILENAME, fileName);
							broadcast.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// fresh playlist not loaded
						Intent broadcast = new Intent();
						// The status extra tells receivers why no playlist came back, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.setAction(_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(_EXTRA_STATUS, status.name());
						broadcast.putExtra(_EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				
			} else if (_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist. Without an earlier LOAD or
				// setCurrentPlaylist, the request ends as ERROR_EXPANDING with no id in the error.
				Playlist fromPlaylist = currentPlaylist;
				if (fromPlaylist != null) {
					String playlistId = fromPlaylist.id;
					Playlist toPlaylist = null;
					// parse intent
					int filesResId = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(_EXTRA_FILENAME);
					// An empty file name turns saving off. A missing name keeps the flag as sent,
					// and savePlaylist later reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName) ? 
							false : intent.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false));
					// expand playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						return;
					} else if (fromPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand or onDestroy can cancel it while
							// addTracks or build is running.
							expander = new PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
							if (expander != null) {
								// expand itemList and add it to playlist
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// propagate props from fromPlaylist to toPlaylist
								expander.title = fromPlaylist.title;
								expander.author = fromPlaylist.author;
								expander.description = fromPlaylist.description;
								expander.image = fromPlaylist.image;
								toPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result is used, so a cancelled expansion
					// never replaces currentPlaylist, even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (toPlaylist != null) {
						// The optional save runs only after the expanded broadcast, so receivers
						// get EXPANDED first and then SAVED or an error.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(fromPlaylist);
						if (toPlaylist != null) {	
							// broadcast playlist expanded
							Intent broadcast = new Intent();
							broadcast.setAction(_BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = toPlaylist;
							broadcast.putExtra(_EXTRA_PLAYLIST_ID, toPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// save playlist, if requested to
						if (saveAfterExpanding)
							savePlaylist(toPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment. With none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(_EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step: broadcasts report the field, and readStatus
	 * sees the stored copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(_PREFS_KEY_STATUS, status);
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
		// expander while the worker is still busy with an earlier intent. The intent is still
		// handed to super.onStartCommand.
		if (intent != null) {
			if (_ACTION_CANCEL.equals(intent.getAction())) {
				// cancel loading and/or expanding of current playlist
				cancelled = true;
				if (loader != null) 
					loader.cancelState = CancelState.CANCELLED;
				if (expander != null) 
					expander.cancel();
				// stop service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		// commit writes synchronously. It is reached only from setStatus, whose callers all run on
		// the worker thread.
		SharedPreferences prefs = getSharedPreferences(_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
