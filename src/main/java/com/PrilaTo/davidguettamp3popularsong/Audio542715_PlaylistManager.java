/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. LOAD reads a
 * playlist file through a PlaylistLoader and keeps a fresh result in the static loadedPlaylist.
 * EXPAND builds a new playlist from that stored one plus four string-array resources, and may then
 * save it. SAVE writes the stored playlist to a file. Each step records a PlaylistStatus both in
 * the status field and in shared preferences, and the static readers let other components query
 * that status without a service instance. A CANCEL intent is acted on in onStartCommand on the
 * main thread, where it flags the running loader or expander while the worker is busy.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542715_PlaylistManager extends IntentService {
    // Prefixes of action, broadcast and extra names
    static final String PREFIX = "com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix, not PREFIX, in both the request intents and the
     * broadcasts, so receivers must read extras under it.
     */
    static final String PREFIX_EXTRA = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.";
    /**
     * Name of the preferences file that holds the persisted status under STATUS_KEY.
     */
    static final String SHARED_PREFS_NAME = "com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager";
    
    static private final String STATUS_KEY = "STATUS";
    
    static private final String ACTION_LOAD = PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE = PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    static private final String EXTRA_FILES_RES_ID =
            PREFIX_EXTRA + "FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID =
            PREFIX_EXTRA + "TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID =
            PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID =
            PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
    static private final String EXTRA_FILENAME =
            PREFIX_EXTRA + "FILENAME";
    static private final String EXTRA_SAVE_AFTER_EXPANDING =
            PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
    static private final String EXTRA_MAX_AGE_MILLISECS =
            PREFIX_EXTRA + "MAX_AGE_MILLISECS";
   /**
    * The latest fully loaded, maybe expanded but not yet saved, playlist
    */
    static private Playlist loadedPlaylist = null;
    
    public Audio542715_PlaylistManager() {
        super("Audio542715_PlaylistManager");
    }
    
    @Override public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy() {
        /*
         * Stop the loader if it is still working, unless the status is
         * SAVING, and stop any expansion that is still working.
         */
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // The SAVING exception exists because savePlaylist reuses the loader field for the
            // writer, so during a save this field holds the writer and it is left alone.
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect even while
     * onHandleIntent is busy with an earlier job on the worker thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is never cleared, so any LOAD or EXPAND handled later by this same
                // service instance also ends as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Implements an IntentService method
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     * 
     * @param intent The Intent that was passed to Context.startService()
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist loaded = null;
            // Defaults to one day. A value of 0 or less turns the age check off.
            final long MAX_AGE_MILLISECS = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            
            // A null or empty filename fails at once with ERROR_LOADING, and when the filename is
            // null the error broadcast carries no filename extra.
            if (filename != null && !"".equals(filename)) {
                loaded = loadPlaylist(filename, MAX_AGE_MILLISECS);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // This check runs after the load, so a CANCEL that arrived while the file was being
            // read takes precedence over any result.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loaded != null) {
                
                broadcastLoaded(loaded, filename);
                
            } else {
                // A null result comes with the status that loadPlaylist set, such as STALE or
                // NOT_FOUND, and the not-loaded broadcast passes that status name on.
                broadcastNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from whatever the last LOAD, EXPAND or setLoadedPlaylist call
            // stored; with nothing stored it fails with ERROR_EXPANDING and an error broadcast
            // that has no extras besides the status.
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expanded = null;
            String playlistId = playlist.id;

            // Each resource ID defaults to 0 when its extra is missing.
            final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int DESCRIPTIONS_RES_ID = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int TRACK_TYPES_RES_ID = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String outputFile = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards needs both the extra and a filename. An outputFile of "" gives
            // false whatever the extra says. A null outputFile still reads the extra, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(outputFile) ? intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false) : false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(FILES_RES_ID);
                        String[] perTrackTitles = res.getStringArray(TITLES_RES_ID);
                        String[] perTrackDescriptions = res.getStringArray(DESCRIPTIONS_RES_ID);
                        String[] trackTypes = res.getStringArray(TRACK_TYPES_RES_ID);
                        // The constructor takes only the id and name, so the other header fields
                        // are copied onto the expander before build.
                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.image = playlist.image;
                        expanded = expander.addTracks(files, perTrackTitles,
                                perTrackDescriptions, trackTypes).build();
                    }
                }
            }

            // A CANCEL that flagged the expander during addTracks or build is detected here, after
            // the work has finished.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                // broadcastExpanded replaces loadedPlaylist with the expanded playlist before
                // sending, so a later SAVE writes the expanded one.
                broadcastExpanded(expanded);
                
                if (saveAfterExpanding) {
                    savePlaylist(expanded, outputFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String outputFile = intent.getStringExtra(EXTRA_FILENAME);
            // Writes whatever loadedPlaylist holds at this moment; with nothing stored,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, outputFile);
        } else if (ACTION_CANCEL.equals(action)) {
            /*
             * This action was handled in onStartCommand.
             */
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file passes
     * the age check. Every other path returns null, and the status it sets tells the caller why.
     */
    private Playlist loadPlaylist(final String filename,
            final long MAX_AGE_MILLISECS) {
        Playlist loaded = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return loaded;
        }
        try {
            // Taken before the load, so the time spent reading does not add to the file's age.
            final long NOW = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long AGE = NOW - loader.timestamp;
                // A maximum of 0 or less skips this check, and a negative age (a timestamp after
                // now) counts as stale. Example: with the one-day default of 86,400,000 ms and a
                // file stamped two days ago, AGE is 172,800,000, so the status becomes STALE and
                // null is returned.
                if (MAX_AGE_MILLISECS > 0
                        && (AGE < 0 || AGE > MAX_AGE_MILLISECS)) {
                    setStatus(PlaylistStatus.STALE);
                    return loaded;
                }
                loaded = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loaded);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, separate from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
     * error broadcast with the filename. Success ends in SAVED plus a saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean errorSaving = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            errorSaving = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field is why onDestroy leaves the loader alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoaded(final Playlist loaded, final String filename) {
        if (loaded != null) {
            final Intent PLAYLIST_LOADED_INTENT = new Intent();
            PLAYLIST_LOADED_INTENT.setAction(PREFIX
                    + "broadcast.PLAYLIST_LOADED");
            PLAYLIST_LOADED_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast is sent, so receivers that call
            // getLoadedPlaylist get this one.
            loadedPlaylist = loaded;
            PLAYLIST_LOADED_INTENT.putExtra(
                    PREFIX_EXTRA + "FILENAME", filename);
            PLAYLIST_LOADED_INTENT.putExtra(
                    PREFIX_EXTRA + "PLAYLIST_ID",
                    loaded.id);
            broadcastManager.sendBroadcast(PLAYLIST_LOADED_INTENT);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent INTENT = new Intent();
        INTENT.setAction(PREFIX
                + "broadcast.PLAYLIST_NOT_LOADED");
        INTENT.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        INTENT.putExtra(PREFIX_EXTRA + "STATUS", status.name());
        INTENT.putExtra(PREFIX_EXTRA + "FILENAME", filename);
        broadcastManager.sendBroadcast(INTENT);
    }

    private void broadcastExpanded(final Playlist expanded) {
        if (expanded != null) {
            final Intent PLAYLIST_EXPANDED_INTENT = new Intent();
            PLAYLIST_EXPANDED_INTENT.setAction(PREFIX
                    + "broadcast.PLAYLIST_EXPANDED");
            PLAYLIST_EXPANDED_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expanded;
            PLAYLIST_EXPANDED_INTENT.putExtra(PREFIX_EXTRA + "PLAYLIST_ID",
                    expanded.id);
            broadcastManager.sendBroadcast(PLAYLIST_EXPANDED_INTENT);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent PLAYLIST_SAVED_INTENT = new Intent();
        PLAYLIST_SAVED_INTENT.setAction(PREFIX
                + "broadcast.PLAYLIST_SAVED");
        PLAYLIST_SAVED_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
        PLAYLIST_SAVED_INTENT.putExtra(
                PREFIX_EXTRA + "FILENAME", filename);
        broadcastManager.sendBroadcast(PLAYLIST_SAVED_INTENT);
    }

    /**
     * The status name is always sent. The filename and playlist ID extras are added only when
     * non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent ERROR_INTENT = new Intent();
        ERROR_INTENT.setAction(PREFIX
                + "broadcast.ERROR");
        ERROR_INTENT.addCategory(Intent.CATEGORY_DEFAULT);
        ERROR_INTENT.putExtra(PREFIX_EXTRA + "STATUS", status.name());
        if (filename != null) {
            ERROR_INTENT.putExtra(PREFIX_EXTRA + "FILENAME", filename);
        }
        if (playlistId != null) {
            ERROR_INTENT.putExtra(PREFIX_EXTRA + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(ERROR_INTENT);
    }

    static Intent createLoadIntent(final Context context,
            final String playlistFile) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio542715_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // Setting 0 here turns the age check off, so loads started through this helper accept a
        // file of any age. A LOAD intent without this extra gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
     * to the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper self) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences PREFS = self.getSharedPreferences(
                SHARED_PREFS_NAME, MODE_PRIVATE);
        if (PREFS != null) {
            if (PREFS.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        PREFS.getString(STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * These checks read the persisted status, not the status field, so they work from any context
     * without a running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper self) {
        final PlaylistStatus CURRENT_STATUS = readStatus(self);
        return CURRENT_STATUS == PlaylistStatus.LOADING
                || CURRENT_STATUS == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper self) {
        return readStatus(self) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper self) {
        final PlaylistStatus STATUS = readStatus(self);
        return STATUS == PlaylistStatus.SAVING
                || STATUS == PlaylistStatus.EXPANDING;
    }
    
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // The status is persisted on every change so that the static readers see the same value as
        // this instance.
        saveStatusPref(STATUS_KEY, newStatus);
    }
    
    private void saveStatusPref(final String key,
            final PlaylistStatus newStatus) {
        final SharedPreferences PREFS = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (PREFS != null) {
            final SharedPreferences.Editor PREFS_EDITOR = PREFS.edit();
            if (PREFS_EDITOR != null) {
                PREFS_EDITOR.putString(key, newStatus.name());
                // commit writes synchronously, so the status is stored before the job moves on to
                // its next step.
                PREFS_EDITOR.commit();
            }
        }
    }
    
    /**
     * Broadcast actions are this prefix followed by "broadcast." and a name, so receivers can
     * build their filters from it.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Set when a CANCEL action arrives
    private volatile boolean cancelled = false;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    // Kept so that running work can be cancelled
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Volatile for the same cross-thread reason as status. Neither field is ever set back to null,
     * so each keeps its last object after the job ends.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    
}
