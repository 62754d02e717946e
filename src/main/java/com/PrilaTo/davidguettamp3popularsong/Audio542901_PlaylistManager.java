/*
 * Loads, expands and saves one shared current playlist on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Callers send action
 * intents (LOAD, EXPAND, SAVE, CANCEL), and onHandleIntent dispatches them. setStatus records
 * every stage both in a field and in shared preferences, and the static helpers read the stored
 * value from other components. A CANCEL intent is caught in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service. The worker checks those flags
 * after each step, and EXPAND needs a playlist already set by LOAD or setCurrentPlaylist.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542901_PlaylistManager extends IntentService {

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    // internal flag for knowing if we've been cancelled
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written by setStatus, and its name is what the error and not-loaded
     * broadcasts carry, so it must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
	 * setCurrentPlaylist; only a successful LOAD or EXPAND replaces it here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * onHandleIntent and onStartCommand compare the incoming intent action against these strings.
	 */
	private final static String ACTION_LOAD         = "com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE         = "com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND       = "com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL        = "com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    private final static String PLAYLIST_LOADED_BROADCAST                    = "com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_SAVED_BROADCAST                     = "com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String PLAYLIST_EXPANDED_BROADCAST                  = "com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_NOT_LOADED_BROADCAST        = "com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_ERROR_BROADCAST                     = "com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.ERROR";

	private final static String EXTRA_FILENAME                    = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS      = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID                = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID             = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID             = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID         = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING         = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS                 = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID               = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Also serves as the shared-preferences file name, with getPrefix appending a dot to it.
	 */
	private static final String PREFS_NAME                  = "com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager";
	private static final String PREFS_STATUS            = "STATUS";

	private LocalBroadcastManager broadcastManager;

    public Audio542901_PlaylistManager() {
        super("Audio542901_PlaylistManager");
    }

	/**
	 * Sets the max age to 0, which makes loadPlaylist skip the staleness check; an intent without
	 * this extra would instead default to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(context, Audio542901_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

    /**
     * Loads a playlist from the given file
     *
     * @param filename - Name of the playlist file to load
     * @param maxAge - Maximum age in milliseconds; older playlists are discarded (0 disables the check)
     * @return - a Playlist if the load was successful
     * null if the load was unsuccessful
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Every failure path returns null and leaves the reason in status, so the caller sends a
        // not-loaded broadcast that carries it.
        Playlist playlist = null;
        long age = 0;
        // Stored in the field before load runs, so a CANCEL arriving mid-load can set its cancel
        // state.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before the load, so age is measured from when loading began, not from
                // when it finished.
                long startDate = System.currentTimeMillis();

                // Load the playlist file
                playlistLoader.load(this, filename);

                // if a cancel was requested or the playlist load is incomplete, then ignore this returned playlist
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // A cancel sets no status, so the caller's LOADING stays in place unless its
                    // own cancel check replaces it.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // For example, with a timestamp 90,000 ms before startDate and maxAge 60,000, age
                // is 90,000, which exceeds the limit, so the result is STALE; a timestamp later
                // than startDate gives a negative age and is also treated as STALE.
                age = startDate - playlistLoader.timestamp;

                // if max age has elapsed, discard
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH is stored before AudioService is told, and that notification runs on this
                // worker thread.
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
				// notify player of new playlist
				AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException notFound) {
                // This catch must precede the IOException catch, because FileNotFoundException is
                // a subclass of it and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
			catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	// Returns playlist status without updating it
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException
		// for any stored text that is not a constant name, and this class writes only
		// status.name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix()
	{
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The parameter shadows the static field, so this saves whichever playlist is passed in, such
	 * as the freshly expanded one. A null playlist or a null or empty filename ends in
	 * ERROR_SAVING, and the error broadcast may then carry no filename.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename)
    {
		if (currentPlaylist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared field, and because status is SAVING, onDestroy leaves this loader's
		// cancel state alone.
		playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }

	/**
	 * Writes both copies together, so readStatus called from another component sees the same stage
	 * as this instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String preference, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preference, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// updated before the next step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the failing status first; the filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status rather than the field, so any
     * component can query them without a service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
		// IntentService runs onCreate before any onHandleIntent call, so every broadcast helper
		// can rely on this manager being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left running; loads are cancelled through the same cancel
        // state that onStartCommand sets.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the arguments are checked, so even a bad request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || filename.equals("")) {
                    // Bad argument
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
                }
                // After the load returns, any cancel flag takes precedence over the status the
                // load set, so a playlist loaded just before a CANCEL is dropped as
                // CANCELLED_LOADING.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // if a cancel was requested then ignore this returned playlist
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
						playlistExpander != null && playlistExpander.isCancelled()) {
                    // Cancelled while loading
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						// pass filename and playlist id in broadcast
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
                } else {
					// Carries the status set during the load, for example STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why there is no playlist.
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					// pass filename
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
                }
            }
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // expand the playlist
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                String id = null;
                if (currentPlaylist != null) {
                    id = currentPlaylist.id;
                    // Each missing extra defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving happens only when the flag is true and the filename is not empty; a
                    // null filename with the flag set still reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = true;
                    }
					if (cancelled) {
					// Cancelled before expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before addTracks and build run, so a CANCEL
                            // can reach the expander while it is working.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// copy metadata from the current playlist
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.image = currentPlaylist.image;
								// The expanded playlist keeps the id and name given to the
								// expander constructor and the metadata copied above, with the
								// resource arrays' tracks added by addTracks.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
                        }
                    }
                    // if a cancel was requested then ignore this returned playlist
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
                        return;
                    }
                    if (playlist != null) {
                        // The local currentPlaylist still refers to the playlist from before
                        // expansion here, because the static field is replaced only inside the
                        // broadcast block below.
                        setStatus(PlaylistStatus.EXPANDED);

						// notify the audio service
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
                        // The save uses the expanded playlist, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
                        }
						return;
                    }
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
                }
				// Reached only when there was no current playlist to expand, so the error
				// broadcast carries neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if (ACTION_SAVE.equals(action)) {
				// For valid arguments savePlaylist stores SAVING again, and for invalid ones it
				// immediately replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every intent except CANCEL is queued for the worker as usual; CANCEL is handled here on
        // the main thread so it does not wait behind the job it must stop.
        if (intent == null || !ACTION_CANCEL.equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        // flag the cancellation
        cancelled = true;
        // cancel loading and expanding
        if (playlistLoader != null) {
            // The loader is cancelled by setting its state directly, whereas the expander is
            // cancelled through its own cancel method.
            playlistLoader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (playlistExpander != null) {
            playlistExpander.cancel();
        }
        // When IntentService is destroyed its looper quits, so intents still queued after this one
        // are not handled; the CANCEL intent itself is still passed on below and reaches an empty
        // branch in onHandleIntent.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
