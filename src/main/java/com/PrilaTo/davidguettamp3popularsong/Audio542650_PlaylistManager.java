/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. Each phase is
 * recorded as a PlaylistStatus in private SharedPreferences and each outcome is announced through
 * LocalBroadcastManager. onHandleIntent dispatches by action: load reads a file through
 * Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources, and save writes the current playlist to a file. The static currentPlaylist links the
 * actions, so expand and save need an earlier load or setCurrentPlaylist. Cancel is handled in
 * onStartCommand on the main thread, which sets flags that the busy worker checks.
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

public class Audio542650_PlaylistManager extends IntentService
{
    /**
     * Serves both as the SharedPreferences file name and as the base of the action and broadcast
     * strings.
     */
    private static final String PREFS_NAME = "com.PrilaTo.davidguettamp3popularsong.Audio542650.PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Extras use their own prefix rather than PREFIX, so senders and receivers must build extras
     * from these constants and not from getPrefix.
     */
    private static final String EXTRA_PREFIX = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * This is the preferences key. STATUS_EXTRA_KEY is the key of the status extra in broadcasts.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA_KEY = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * no shown code resets it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
     * read it to report the cause.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance within the process and is the only hand-off
     * from load to a later expand or save.
     */
    private static Playlist currentPlaylist = null;

    public Audio542650_PlaylistManager()
    {
        super("Audio542650_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist; an intent without this extra
     * would instead default to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio542650_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load sets no status here, and the caller detects it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist;

        playlist = null;
        // A fresh loader per call, kept in the field so onStartCommand and onDestroy can cancel
        // the load in progress.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                long currentTime;
                long age;

                // The time is taken before loading, so the duration of the load itself is not
                // counted in the age.
                currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
                    // the age exceeds the limit and the status becomes STALE. A timestamp in the
                    // future gives a negative age, which is also STALE.
                    age = currentTime - playlistStore.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so other components can query it without a service instance. An
     * absent key yields UNKNOWN; a stored string that names no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result;
        SharedPreferences sharedPrefs;

        result = PlaylistStatus.UNKNOWN;
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY))
        {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Lets callers supply the playlist that a later expand or save will operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio542650_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the loader entirely and reports
     * ERROR_SAVING with an error broadcast. Success reports SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

            return;
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists it together, so static readers such as readStatus see the
     * same phase as this instance.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent;

        intent = new Intent();

        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_KEY, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the two checks below, this reads the persisted status rather than the field, so it
     * reflects the last phase written by any instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;

        status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;

        status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Stores the enum name so readStatus can restore it with valueOf; commit writes synchronously,
     * which is acceptable because every caller runs on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs;
        SharedPreferences.Editor editor;

        sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell error causes apart; filename and playlist id are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;

        intent = new Intent();

        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA_KEY, status.name());
        if (filename != null)
        {
            intent.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    ////////////////////////////////////////////////////////////////////////
    // Overrides 
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here so that it exists before any onHandleIntent call sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending load is cancelled unless a save is under way, so an in-progress write is left
        // to finish; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            {
                playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                Playlist playlist;
                String filename;
                long maxAgeMillis;

                // LOADING is persisted before validation, so even a rejected request passes
                // through it before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(FILENAME_KEY);
                // Without the extra, playlists older than one day are treated as stale.
                maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_KEY, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence over a loaded result, so a playlist that finished
                // loading after cancel is not broadcast as loaded.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent newIntent;

                        newIntent = new Intent();

                        newIntent.setAction(PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so receivers calling getCurrentPlaylist already
                        // see the new playlist.
                        currentPlaylist = playlist;
                        newIntent.putExtra(FILENAME_KEY, filename);
                        newIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);

                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
                else
                {
                    Intent errorIntent;

                    errorIntent = new Intent();

                    // The status extra tells receivers whether the file was stale, missing or
                    // unreadable.
                    errorIntent.setAction(PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(STATUS_EXTRA_KEY, status.name());
                    errorIntent.putExtra(FILENAME_KEY, filename);

                    broadcastManager.sendBroadcast(errorIntent);
                }

                return;
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist;
                Playlist currPlaylist;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                String playlistId;
                boolean saveAfterExpanding;

                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static, so a concurrent setCurrentPlaylist cannot change the
                // source partway through the expansion.
                currPlaylist = currentPlaylist;
                if (currPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                playlist = null;
                playlistId = currPlaylist.id;
                // A missing extra leaves 0, which getStringArray cannot resolve, so all four
                // resource ids must be supplied.
                filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                filename = intent.getStringExtra(FILENAME_KEY);
                // An empty filename disables the follow-up save; a null filename passes this test
                // and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
                // The shared flag is checked once before building; a cancel that arrives during
                // the build is detected through the expander below.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylist.id);
                    return;
                }
                else
                {
                    // Expand the playlist from the resource arrays
                    Resources resources;

                    resources = getResources();
                    if (resources != null)
                    {
                        // The expanded playlist keeps the current playlist's id, name, title,
                        // author, description and image.
                        playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                        // The four arrays are passed together to addTracks.
                        if (playlistExpander != null)
                        {
                            String[] fileNames;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            fileNames = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.title = currPlaylist.title;
                            playlistExpander.author = currPlaylist.author;
                            playlistExpander.description = currPlaylist.description;
                            playlistExpander.image = currPlaylist.image;
                            playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel that arrives during the build reports
                // CANCELLED_EXPANDING and discards the result.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expansion; the expanded
                    // one replaces currentPlaylist immediately afterwards.
                    AudioService.onPlaylistExpanded(currPlaylist);

                    if (playlist != null)
                    {
                        Intent newIntent;

                        newIntent = new Intent();

                        newIntent.setAction(PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        newIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);

                        broadcastManager.sendBroadcast(newIntent);
                    }

                    // The save sends its own PLAYLIST_SAVED or error broadcast after
                    // PLAYLIST_EXPANDED, and it moves the status from EXPANDED through SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }
            else if (ACTION_SAVE.equals(action))
            {
                String filename;

                // savePlaylist sets SAVING again only when its arguments are valid; otherwise it
                // overwrites this with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(FILENAME_KEY);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, so a cancel takes effect at once
     * instead of waiting behind the queued intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistStore != null)
                {
                    playlistStore.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels whatever loader or
                // expander is still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued as usual, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
