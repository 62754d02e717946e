/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus twice: in the volatile status field and in private shared preferences. Static
 * helpers such as readStatus and isExpanding can therefore query progress from any context. The
 * loaded or expanded playlist lives in a static field shared across service instances, and expand
 * and save both work on it, so a load or setCurrentPlaylist must come first. Cancel is taken in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * @see PlaylistStatus
 * @see Playlist
 */
public class Audio542899_PlaylistManager extends IntentService {

    // actions
    private static final String ACTION_LOAD    = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND  = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE    = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL  = getPrefix() + "action.CANCEL";

    // broadcast notices
    private static final String ACTION_PLAYLIST_LOADED     =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED   =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED      =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR               =
            getPrefix() + "broadcast.ERROR";

    // parameters, broadcast parameters
    private static final String EXTRA_FILENAME            = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS              = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS   = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID         = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID        = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file name is the shared prefix with its trailing dot removed.
     */
    private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * setCurrentPlaylist and getCurrentPlaylist read and write the same field.
     */
    private static Playlist  currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean   cancelled;
    /**
     * One field serves both loading and saving, and onDestroy and the cancel path reach whichever
     * loader was created last.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * broadcastError and the not-loaded broadcast report this value, so it must be set before
     * either is sent.
     */
    private volatile PlaylistStatus            status     = PlaylistStatus.UNKNOWN;
    private        LocalBroadcastManager  broadcastManager;

    /**
     * Constructs a new Audio542899_PlaylistManager instance.
     */
    public Audio542899_PlaylistManager() {
        super("Audio542899_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * would instead get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio542899_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. Every case except
     * cancel leaves its own status; a cancelled load keeps LOADING, and the caller then reports
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (null == loader)
            return playlist;

        try
        {
            long loadStartTime = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return null;

            // Age is measured from when this load started, against the timestamp the loader read.
            long playlistAge = loadStartTime - loader.timestamp;

            // With a max age of 86,400,000 (one day), a playlist stamped 90,000,000 ms before the
            // load began is STALE, and a negative age (a timestamp in the future) is STALE too. A
            // max age of 0 or less accepts any age.
            if ((0 < maxAgeInMillisecs) && ((0 > playlistAge) || (maxAgeInMillisecs < playlistAge)))
            {
                setStatus(PlaylistStatus.STALE);
                playlist = null;
            }
            else
            {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException fnfe)
        {
            // A missing file gets its own NOT_FOUND status, apart from other read errors.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last recorded step even when the service is
     * not running. It gives UNKNOWN if nothing was ever written, and valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((null != prefs) && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * A static method, so the static field initializers above can call it even though it is
     * declared after them.
     */
    public static String getPrefix() {
        return "com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast.
     * Otherwise the playlist is wrapped in a loader stored in the shared field, and status is
     * SAVING, which keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((null == playlist) || (null == filename) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (null == loader)
            return;

        try
        {
            loader.save(this, filename);
            // SAVED and the saved broadcast happen only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the preference in step, so the same value reaches both
     * broadcasts and the static readers.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatusPref(String name, PlaylistStatus value)
    {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (null != prefsEdit)
            {
                prefsEdit.putString(name, value.name());
                // commit writes synchronously on this worker thread, so the status is stored
                // before any broadcast that follows.
                prefsEdit.commit();
            }
        }
    }

    /**
     * Always carries the current status name, so receivers can tell which failure happened; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName)
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        if (null != playlistId)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return (PlaylistStatus.EXPANDING == readStatus(ctx));
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, so both report true while
     * expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is left running while status is SAVING, so a save in progress is not cut off; a
        // pending or running expander is cancelled regardless.
        if ((status != PlaylistStatus.SAVING) &&
                (null != loader) &&
                (loader.isPending() || loader.isRunning()))
            loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;

        if ((null != expander) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Intents arrive here in the order they were queued, one at a time. CANCEL was already acted
     * on in onStartCommand and does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            Resources resources;
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24*60*60*1000 = 86,400,000 ms) when the extra is absent.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((null == filename) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                // A cancelled expander left over from an earlier expand in this service instance
                // also counts as a cancelled load.
                if (cancelled ||
                        ((null != loader) && loader.isCancelled()) ||
                        ((null != expander) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (null != playlist)
                {
                    if (null != playlist)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored in the static field so later EXPAND and SAVE requests work on
                        // this playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // The status extra says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist from an earlier load or setCurrentPlaylist.
                Playlist loadedPlaylist = currentPlaylist;
                if (null == loadedPlaylist)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = loadedPlaylist.id;

                int filesResId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename   = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save      = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (null != loadedPlaylist)
                {
                    resources = getResources();
                    if (null != resources)
                    {
                        // The new expander carries over the id and name, and the lines below copy
                        // author, title, description and image. The four resource arrays are
                        // passed to addTracks in the order files, titles, descriptions, track
                        // types.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (null != expander)
                        {
                            String[] fileURLs = resources.getStringArray(filesResId);
                            String[] itemTitles = resources.getStringArray(titlesResId);
                            String[] itemDescs = resources.getStringArray(descResId);
                            String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = loadedPlaylist.author;
                            expander.title = loadedPlaylist.title;
                            expander.description = loadedPlaylist.description;
                            expander.image = loadedPlaylist.image;
                            playlist = expander.addTracks(fileURLs, itemTitles, itemDescs, playlistTrackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel that lands during expansion still ends in
                // CANCELLED_EXPANDING.
                if ((null != expander) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }

                if (null != playlist)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (null != playlist)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the static current one, so a following
                        // SAVE writes the expanded version.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // If the expansion was successful,
                    // save the (expanded) playlist to a file with the requested filename
                    if (save)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set before savePlaylist so that an onDestroy during the save leaves the loader
                // alone.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker may be mid-load or mid-expand. stopSelf leads to onDestroy, and super still queues
     * the CANCEL intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (null != loader)
                    loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
