package com.PrilaTo.davidguettamp3popularsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to load, save, and expand a playlist. Any tasks sent to this
 * service that are not cancelled before they are executed are run serially
 * in the order they arrive.
 * <p />
 * The "Load" action reads the playlist named in the "FILENAME" intent extra.
 * The playlist is kept internally for expansion and saving.
 * <p />
 * The "Save" action saves the most recently loaded playlist to the file name
 * supplied in the "FILENAME" intent extra. If no file name is supplied the
 * save results in an error.
 * <p />
 * The "Expand" action builds the most recently loaded playlist's track
 * details from the string-array resources whose IDs are supplied in the
 * intent extras.
 * <p />
 * When their main work is done the actions broadcast "PLAYLIST_LOADED",
 * "PLAYLIST_SAVED", or "PLAYLIST_EXPANDED", depending on the action. A load
 * that yields no playlist broadcasts "PLAYLIST_NOT_LOADED"; other errors and
 * cancellations broadcast "ERROR" with the current status.
 * <p />
 * If the "SAVE_AFTER_EXPANDING" boolean intent extra is true on an
 * "Expand" action, the playlist is also saved after it has been expanded.
 */
public class Audio542300_PlaylistManager extends IntentService {

	// Context, system
	private LocalBroadcastManager broadcaster = null;
	/**
	 * Shared by every instance of this service and kept after it is destroyed, for as long as the
	 * process lives. A successful load or expand replaces it, and expand and save read it.
	 */
	private static Playlist lastPlaylist = null;

	// playlist load, save, expand
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, so it must stay volatile. Once set, it stays true for this instance, which
	 * then stops itself.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrored to SharedPreferences by setStatus, so readStatus can report it without access to
	 * this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// load constants
	private static final long MILLISECONDS_PER_DAY = 1000L * 60L * 60L * 24L;

	/**
	 * Creates the service.
	 */
	public Audio542300_PlaylistManager() {
		super("Audio542300_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved timestamp is
	 * accepted. A load intent without the extra gets one day.
	 */
	static Intent createLoadIntent(final Context context,
			final String fileName) {
		final Intent intent = new Intent(Audio542300_PlaylistManager.ACTION_LOAD,
				null, context,
				Audio542300_PlaylistManager.class);
		intent.putExtra(Audio542300_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio542300_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String PREFS_NAME = "com.PrilaTo.davidguettamp3popularsong.Audio542300.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Returns null on cancel, loader failure, stale data, missing file or I/O error. On cancel the
	 * status is left as the caller set it (LOADING); a loader failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		if (this.loader != null) {
			try {
				final long loadingStart = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// A negative difference means the saved timestamp lies in the future, and that
				// also counts as stale. For example, with a one-day limit (86,400,000 ms), a file
				// saved 25 hours ago gives a diff of 90,000,000 and is STALE.
				final long diff = loadingStart - this.loader.timestamp;
				if (maxAge > 0L && (diff < 0L || diff > maxAge)) {
					newStatus = PlaylistStatus.STALE;
					setStatus(newStatus);
					return playlist;
				}
				playlist = this.loader.getPlaylist(this);
				newStatus = PlaylistStatus.FRESH;
				setStatus(newStatus);
				// AudioService hears of the load before the caller sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException fnfe) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored text that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = unknown;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				final String statusText = prefs.getString(
						STATUS_KEY, unknown.name());
				status = PlaylistStatus.valueOf(statusText);
			}
		}
		return status;
	}

	/**
	 * Ends with a dot. All action and broadcast names are built on it.
	 */
	public static String getActionPrefix() {
		return "com.PrilaTo.davidguettamp3popularsong.Audio542300.PlaylistManager.";
	}

	// misc
	private static final String EXTRA_PREFIX =
			"com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.";

	/** Extra for the playlist file name. */
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";

	/** Extra for action "Load". */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// actions

	/** Action: load a playlist. */
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";

	/** Action: expand a playlist. */
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";

	/** Extra for action "Expand". */
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";

	/** Extra for action "Expand". */
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";

	/** Extra for action "Expand". */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/** Extra for action "Expand". */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/** Extra for action "Expand". */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Action: save a playlist. */
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";

	/** Action: cancel the operation currently in progress (if any). */
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	// local broadcasts

	private static final String BROADCAST_PREFIX =
			getActionPrefix() + "broadcast.";

	/**
	 * Broadcast: the playlist requested by action "Load" was loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcast: the playlist requested by action "Load" was
	 * not loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast: the playlist requested by action "Save" was saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Broadcast: the playlist requested by action "Expand" was expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast: an action failed or was cancelled.
	 */
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	// broadcast extras

	/** Extra for playlist broadcasts. */
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	/** Extra for "PLAYLIST_NOT_LOADED" and "ERROR" broadcasts. */
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

	/**
	 * Keeps the field and the stored preference in step. Broadcasts read the field, and the static
	 * checks read the preference.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}

	/**
	 * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING. Every path
	 * ends in exactly one SAVED or ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist,
			final String fileName) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		if (playlist != null && fileName != null
				&& !"".equals(fileName)) {
			newStatus = PlaylistStatus.SAVING;
			setStatus(newStatus);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				newStatus = PlaylistStatus.SAVED;
				setStatus(newStatus);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		newStatus = PlaylistStatus.ERROR_SAVING;
		setStatus(newStatus);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcaster.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit updates the preferences before returning, so a readStatus that follows
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the current field value, so setStatus must come before every broadcastError call.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return Audio542300_PlaylistManager.lastPlaylist;
	}

	static void setLastPlaylist(final Playlist playlist) {
		Audio542300_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * These checks read the stored status, so a status written before the service stopped is still
	 * reported afterwards.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.LOADING == status) ||
				(PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.SAVING == status) ||
				(PlaylistStatus.EXPANDING == status));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use while the status is SAVING is not marked cancelled on destroy.
		if ((PlaylistStatus.SAVING != this.status) && (this.loader != null)) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService can pass a null intent when the service is restarted. Such a call does
		// nothing.
		if (intent != null) {
			String filename;
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The limit defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three cancel signals counts: the service flag, the loader state or
					// the expander state.
					if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled())
							&& ((this.expander == null) || !this.expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent intentLoaded = new Intent();
								intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								Audio542300_PlaylistManager.lastPlaylist = playlist;
								intentLoaded.putExtra(EXTRA_FILENAME, filename);
								intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(intentLoaded);
							}
						}
						else {
							final Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
							intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(intentNotLoaded);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist from the last load or expand. With none, the ERROR
				// broadcast carries no file name and no playlist ID.
				final Playlist shortPlaylist = getLastPlaylist();
				if (shortPlaylist != null) {
					final String playlistId = shortPlaylist.id;
					// Each ID defaults to 0 when its extra is absent. All four must name
					// string-array resources for getStringArray to return.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty file name turns off saving. A null name still attempts the
					// save, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = ("".equals(filename) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shortPlaylist.id);
						return;
					}
					else
					{ // expand
						if (shortPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(
										shortPlaylist.id, shortPlaylist.name);
								if (this.expander != null) {
									final String[] files =
											resources.getStringArray(filesResId);
									final String[] titles =
											resources.getStringArray(titlesResId);
									final String[] descriptions =
											resources.getStringArray(descriptionsResId);
									final String[] trackTypes =
											resources.getStringArray(typesResId);
									// The expander receives only the ID and name, so the remaining
									// playlist details are copied over here.
									this.expander.title = shortPlaylist.title;
									this.expander.author = shortPlaylist.author;
									this.expander.description = shortPlaylist.description;
									this.expander.image = shortPlaylist.image;
									playlist = this.expander.addTracks(files,
											titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// a cancel that reaches the running expander is reported below as cancelled
					if ((this.expander != null) && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shortPlaylist.id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the short playlist, before lastPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(shortPlaylist);
						if (playlist != null) {
							final Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							Audio542300_PlaylistManager.lastPlaylist = playlist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(intentExpanded);
						}
						if (saveAfterExpand) {
							// The save runs after PLAYLIST_EXPANDED, so listeners see the
							// expansion before PLAYLIST_SAVED or ERROR.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set even when savePlaylist rejects its input, which then moves the
				// status straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing (handled in onStartCommand)
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. A cancel therefore reaches the task in
	 * progress instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including a cancel, is still queued, and onHandleIntent ignores the cancel
		// action.
		return super.onStartCommand(intent, flags, startId);
	}

}
