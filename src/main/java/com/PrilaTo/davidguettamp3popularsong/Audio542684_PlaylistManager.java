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
 * A background processing class used to load, create, and save a Playlist.
 * <p/>
 * This class can be commanded to perform the following operations:
 * <ul>
 * <li>Load a playlist from a file, and notify when loading is done.</li>
 * <li>Save the current playlist to a file.</li>
 * <li>Expand the current playlist based on the given array resources,
 * and optionally save it to a file.</li>
 * <li>Cancel any loading or expansion process that is in progress.</li>
 * </ul>
 * <p/>
 * Other classes can test the current status of this class by reading the
 * values of the extra fields of these broadcast
 * {@link android.content.Intent}s:
 * <ul>
 * <li><code>PlaylistManager.broadcast.PLAYLIST_LOADED</code></li>
 * <li><code>PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code></li>
 * <li><code>PlaylistManager.broadcast.PLAYLIST_SAVED</code></li>
 * <li><code>PlaylistManager.broadcast.PLAYLIST_EXPANDED</code></li>
 * <li><code>PlaylistManager.broadcast.ERROR</code></li>
 * </ul>
 */
public class Audio542684_PlaylistManager extends IntentService {
  /**
   * Only LOAD and SAVE are package-visible. EXPAND and CANCEL intents can only be built inside
   * this class.
   */
  static final String ACTION_LOAD = "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.action.CANCEL";

  /**
   * Static so the playlist outlives each service instance, which stops itself once its queue is
   * empty. The worker thread writes it, and other classes read it through getCurrentPlaylist().
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set on the main thread by onStartCommand() and read on the worker thread, so it must stay
   * volatile. It is never reset, so one cancel affects the rest of this instance's queue.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audio542684_PlaylistManager() {
    super("Audio542684_PlaylistManager");
  }

  /**
   * A max age of 0 disables the freshness check. An intent without this extra falls back to
   * 86400000 ms (24 hours) in onHandleIntent().
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio542684_PlaylistManager.class);
    intent.putExtra(
        "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME",
        filename);
    intent.putExtra(
        "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
        (long) 0);
    return intent;
  }

  /**
   * Loads the playlist
   *
   * @param filename        The name of the file from which we should load it.
   * @param maxAgeMillisecs The maximum age a saved playlist can be for it to be
   *                        considered fresh. Zero or less means no limit.
   * @return The loaded Playlist, or {@code null} if this method could not
   *         load the playlist or the saved playlist is stale.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist loadedPlaylist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        long loadingStart = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled()
            && !playlistLoader.hasFailed()) {
          // The save time comes from the loader, so the age is measured against when loading
          // began. For example, a start of 1,000,000 and a save time of 400,000 give an age of
          // 600,000 ms.
          long loadingAge = loadingStart - playlistLoader.timestamp;
          // A negative age (save time later than the load start) counts as stale unless the limit
          // is 0 or less.
          if (maxAgeMillisecs <= 0 || (loadingAge >= 0 && loadingAge <= maxAgeMillisecs)) {
            loadedPlaylist = playlistLoader.getPlaylist(this);
            // The status is committed before AudioService is notified, so readers of readStatus()
            // already see FRESH.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  /**
   * Attempt to read the PlaylistStatus with which the most
   * recent playlist operation ended.
   *
   * @param context The Context to use when opening the shared preferences
   *                in which the status is stored.
   *
   * @return The saved PlaylistStatus, or PlaylistStatus.UNKNOWN
   *  if none is available.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // The stored string must be a PlaylistStatus constant name, as written by saveStatus().
      // Otherwise valueOf throws IllegalArgumentException.
      savedStatus = PlaylistStatus.valueOf(statusString);
    }
    return savedStatus;
  }

  /**
   * Returns the common prefix of the actions and broadcasts of this Service.
   */
  public static String getPrefix() {
    return "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Attempts to save the given playlist to the file with the given
   * filename.
   * <p/>
   * Broadcasts a local intent that the playlist has been saved on
   * success, or an intent that there was an error while trying to save the
   * playlist.
   *
   * @param playlist A Playlist object, or {@code null}. If {@code null}, an
   *                 error is broadcast.
   * @param filename The name of the file to which the playlist should
   *                 be saved.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename is rejected before any file work. Only the error status and
    // broadcast are produced.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader != null) {
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Both the field and the shared preferences are updated. broadcastError() reads the field, and
   * the static is*() checks read the preferences. Callers must therefore set the status before
   * broadcasting.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * Broadcasts a local intent that the playlist has been saved to disk.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(
        "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
        "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME",
        filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Attempts to save the PlaylistStatus for future reference.
   *
   * @param prefsKey The key under which the value should be saved.
   * @param status   The PlaylistStatus object to save.
   */
  private void saveStatus(String prefsKey, PlaylistStatus status) {
    SharedPreferences prefs =
        getSharedPreferences("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefsKey, status.name());
        // commit() writes synchronously, so the status is on disk before the next step or
        // broadcast runs.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts a local Intent that the most recent playlist operation
   * failed. The current status is passed as an "extra" field in the Intent.
   *
   * @param filename   The name of the playlist file, or {@code null}.
   * @param playlistId The id of the playlist, or {@code null}.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(
        "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
        "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra(
          "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra(
          "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not marked cancelled while a save is in progress, so a running save is left to
    // finish.
    if (status != PlaylistStatus.SAVING &&
        playlistLoader != null &&
        (playlistLoader.isPending()
            || playlistLoader.isRunning())) {
      playlistLoader.cancelState =
          Playlist.PlaylistLoader.CancelState.CANCELLED;
    }
    if (playlistExpander != null &&
        (playlistExpander.isPending()
            || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles the load, expand and save actions on the worker thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before the filename is checked, so even invalid requests briefly report LOADING to
        // the static status checks.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(
            "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME");
        final long maxAgeMillisecs = intent.getLongExtra(
            "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
            DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a cancel wins even when a playlist was
          // returned.
          if (cancelled ||
              (playlistLoader != null && playlistLoader.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              Intent playlistIntent = new Intent();
              playlistIntent.setAction(
                  "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_LOADED");
              playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast goes out, so receivers calling getCurrentPlaylist()
              // get the new playlist.
              currentPlaylist = loadedPlaylist;
              playlistIntent.putExtra(
                  "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME",
                  filename);
              playlistIntent.putExtra(
                  "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.PLAYLIST_ID",
                  loadedPlaylist.id);
              broadcastManager.sendBroadcast(playlistIntent);
            }
          } else {
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(
                "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Reports STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist().
            playlistIntent.putExtra(
                "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS", status.name());
            playlistIntent.putExtra(
                "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(playlistIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist loadedPlaylist = currentPlaylist;
        if (loadedPlaylist != null) {
          // Kept so error broadcasts name the playlist that was being expanded.
          String originalPlaylistId = loadedPlaylist.id;
          // All four ids default to 0. Each must name a string-array resource, or getStringArray()
          // throws Resources.NotFoundException.
          int filesArrayResId = intent.getIntExtra(
              "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesArrayResId = intent.getIntExtra(
              "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsArrayResId = intent.getIntExtra(
              "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesArrayResId = intent.getIntExtra(
              "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra(
              "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME");
          // A missing filename (null) passes the empty check. savePlaylist() then rejects it and
          // broadcasts an error.
          boolean doSave =
              !"".equals(filename) &&
                  intent.getBooleanExtra(
                      "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      false);
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          } else if(loadedPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander =
                  new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesArrayResId);
                String[] titles = resources.getStringArray(titlesArrayResId);
                String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                // Metadata is copied from the current playlist, so the expanded one keeps the same
                // title, author, description and image.
                playlistExpander.author = loadedPlaylist.author;
                playlistExpander.description = loadedPlaylist.description;
                playlistExpander.title = loadedPlaylist.title;
                playlistExpander.image = loadedPlaylist.image;
                expandedPlaylist =
                    playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(loadedPlaylist);
            if (expandedPlaylist != null) {
              Intent playlistIntent = new Intent();
              playlistIntent.setAction(
                  "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast and before the optional save, so both use the
              // expanded playlist.
              currentPlaylist = expandedPlaylist;
              playlistIntent.putExtra(
                  "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.PLAYLIST_ID",
                  expandedPlaylist.id);
              broadcastManager.sendBroadcast(playlistIntent);
            }
            if (doSave) {
              // On success this overwrites the EXPANDED status with SAVED, or with ERROR_SAVING on
              // failure.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist() sets SAVING again, or ERROR_SAVING if the playlist or filename is
        // missing.
        setStatus(PlaylistStatus.SAVING);
        Playlist loadedPlaylist = currentPlaylist;
        final String filename = intent.getStringExtra(
            "com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME");
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here on the main thread, because onHandleIntent() only runs queued intents one at a
    // time. A cancel queued there would wait behind the load or expansion it should stop.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.cancelState =
            Playlist.PlaylistLoader.CancelState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Leads to onDestroy(), which also cancels any loader or expander still running.
      stopSelf();
    }
    // The cancel intent is still queued to the worker, where onHandleIntent() ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
