/*
 * Runs playlist work on the service's single worker thread: one request loads a Playlist from a
 * file, another builds an expanded Playlist from the current one plus string-array resources, and
 * a third saves the current playlist. Each result goes out as a local broadcast. The status is
 * kept in a volatile field and also committed to SharedPreferences, so the static checks can read
 * it from any ContextWrapper. The loaded or expanded playlist goes into a static field, and expand
 * and save take their input from there, so a load or setCurrentPlaylist must come first. A cancel
 * request is handled in onStartCommand on the main thread; the worker checks the flags it sets
 * after loading or expanding.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542733_PlaylistManager extends IntentService {
	/**
	 * Actions dispatched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead,
	 * before the intent reaches the worker queue.
	 */
	private static final String ACTION_LOAD = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.action.CANCEL";

	/**
	 * The resource-id extras name string-array resources and are read with getIntExtra, which
	 * gives 0 when an extra is absent.
	 */
	private static final String EXTRA_FILENAME = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.ERROR";

	private static final String PREFIX = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.";
	/**
	 * The status is stored in this preference file under PREF_STATUS, as the enum constant's name.
	 */
	private static final String PREF_NAME = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_STATUS = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.PLAYLIST_ID";

	// ----------------------------------------------------------------------------------------------
	// initializers
	// ----------------------------------------------------------------------------------------------

	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory status; error broadcasts report it, and setStatus keeps it matched with the stored
	 * preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty;
	 * expand and save read their input from here.
	 */
	private static Playlist currentPlaylist;

	public Audio542733_PlaylistManager() {
		super("Audio542733_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio542733_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	// ----------------------------------------------------------------------------------------------
	// state
	// ----------------------------------------------------------------------------------------------

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status, so callers need no reference to a running service.
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or fails. A failure is ERROR_LOADING; on a cancel the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist tracks = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load, so the time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// With a one-day max age (86,400,000 ms) and a file stamped two hours before
					// now, age is 7,200,000, so the playlist is FRESH; a timestamp later than now
					// gives a negative age and STALE.
					if ((maxAgeMilliseconds <= 0)
							|| (age >= 0 && age <= maxAgeMilliseconds)) {
						tracks = loader.getPlaylist(this);

						// FRESH is stored before AudioService is notified, so anything it triggers
						// sees the new status.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(tracks);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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

		return tracks;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the saving loader; onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				// An IOException also falls through to ERROR_SAVING below.
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if the
		// stored name matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREF_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	private void putStatusPref(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stores the enum name, which getStatus turns back into a constant with valueOf.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	// ----------------------------------------------------------------------------------------------
	// broadcasting
	// ----------------------------------------------------------------------------------------------

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure or cancel this was; filename and
		// playlist id are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// localBroadcastManager is set in onCreate, so every broadcast must come after it.
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(broadcast);
	}

	// ----------------------------------------------------------------------------------------------
	// passing the playlist
	// ----------------------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newValue) {
		// Lets other code supply the playlist that a later expand or save request works on.
		currentPlaylist = newValue;
	}

	// ----------------------------------------------------------------------------------------------
	// main service lifecycle
	// ----------------------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader keeps running so the file is not cut off mid-write; otherwise a
		// pending or running loader is marked cancelled. A busy expander is cancelled in either
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request, before the intent is queued, so a cancel
		// takes effect while the worker is still busy.
		boolean cancelIt = false;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
				cancelIt = true;
		}

		if (cancelIt) {
			cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or expander that is still
			// busy.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The worker handles queued intents one at a time, in the order they arrived.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets it to
				// 0.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist tracks = loadPlaylist(filename,
							maxAgeMilliseconds);

					// A cancel from any source outranks a playlist that did load.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (tracks != null) {
						if (tracks != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = tracks;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									tracks.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist tracks = null;
				// Copied to a local so that a concurrent setCurrentPlaylist cannot change the
				// source partway through.
				final Playlist source = currentPlaylist;
				if (source != null) {
					final String sourceId = source.id;
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist, such as the default 0.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename))
							&& (intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));

					if (!cancelled) {
						if (source != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(
										source.id, source.name);
								if (expander != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);

									// The expander keeps the source's metadata before the
									// resource arrays are passed in.
									expander.author = source.author;
									expander.title = source.title;
									expander.description = source.description;
									expander.image = source.image;

									// build produces the expanded playlist that replaces
									// currentPlaylist below.
									tracks = expander.addTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Returning here skips the checks below, so only one error broadcast is
						// sent.
						broadcastError(null, source.id);
						return;
					}

					// A cancel during expansion, from onStartCommand or onDestroy, outranks a
					// playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (tracks != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist; currentPlaylist becomes the
						// expanded one just below.
						AudioService.onPlaylistExpanded(source);
						if (tracks != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = tracks;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									tracks.id);

							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Runs on the same worker thread after the broadcast, so the status goes
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(tracks, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, and for a null playlist or filename it
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ignore because it's handled as a command
			}
		}
	}
}
