/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls. Playback is handed to a bound AudioService and downloads and caching to a bound
 * AudioCacheService; both are bound, and three local broadcast receivers registered, in onStart,
 * and all of it is undone in onStop. The service references and receivers are therefore live only
 * between those two calls. The playlist is either built at once from resource arrays in onCreate,
 * or arrives later from Audio542733_PlaylistManager as a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast; that broadcast replaces the activity playlist, syncs it to the service and redraws
 * the list. AudioService broadcasts drive the seek bar, time labels and title, and a per-row
 * context menu sets tones through a chain of permission steps, shares tracks, shows a track info
 * dialog and controls downloads, while shuffle and repeat modes persist in shared preferences.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the row-click and
 * row-context-menu listener of PlaylistAdapter, which is why updateAdapter passes this three
 * times. Callbacks that may finish away from the UI thread, such as the track info results, post
 * through handler before they touch dialogs or views.
 */
public class Audio542733 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color taken from the toolbar palette in onToolbarSwatchReady and painted onto the
     * music control bar. It stays 0 until a swatch other than -1 arrives.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * in the instance state and restored in onCreate. refreshPlaybackUi and the Stopped broadcast
     * branch compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;

    // for audio
    private AudioService audioService;
    /**
     * Non-null exactly while it is registered with broadcastManager: it is created in onStart,
     * then unregistered and cleared in onStop.
     */
    private AudioServiceReceiver audioReceiver;

    // for cache
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects, so each use checks for null, and several actions fall
     * back to starting AudioCacheService with an intent action instead. cacheBound tells onStop
     * whether unbindService is needed.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receivers for SetRingtoneService results and for playlist manager broadcasts; like
     * audioReceiver, they exist only between onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All three receivers are registered here rather than with the system,
     * so only broadcasts sent through LocalBroadcastManager within this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference, and
     * doInBackground checks isCancelled between playlist items, so a cancel stops the loop at the
     * next item.
     */
    private CacheSyncTask cacheTask;

    // track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the dialog's ScrollView in
     * onSaveInstanceState and reapplied in onPrepareDialog, so a rotation keeps the reader's
     * place; each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Contents of track info dialog 2. setShoutcastTrackInfo or the tag callback fills them before
     * showDialog(2), and they are written to the instance state so the dialog can be refilled
     * after recreation. A null or empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is cleared when a result
     * or failure arrives or the dialog is cancelled. A non-null value is saved under
     * GettingTrackInfo, which makes onCreate load the playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    CacheTask trackInfoTask;
    /**
     * Stream uri for which shouldFetchShoutcastInfo refuses a network fetch, so its info dialog
     * opens straight away with empty metadata. It survives recreation through the LastBad7Html
     * key, and volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBad7HtmlUri;

    /**
     * True when the resource track list has to be expanded by the playlist manager. It decides
     * whether onCreate loads from JSON or builds from resources, and it gates the reload in
     * onRestart, the save in onStop and the refresh menu item.
     */
    private boolean playlistIsExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of updateAdapter and
     * onServiceConnected first sees both a playlist and a service clears it.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set in onCreate before any adapter work. Many handlers call recyclerView.getAdapter()
     * without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // for list refresh
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
     * spinner once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it is set together with an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be on screen. Its OK button or cancel clears it,
     * and onSaveInstanceState and onPrepareDialog use it to decide whether to save the scroll
     * position and refill the views.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. onServiceConnected can make it the very same object as the
     * service's playlist, and changes to its index or modes then reach the service directly.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * App name string resource, looked up once in onCreate and used in the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index of a tone request that is
     * waiting on a rationale dialog, the system permission prompt or the write settings screen; -1
     * means none. Each end of that chain resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new mode message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    // action bar color fields
    private int controlColor = -536870913;
    private int dimmedControlColor = -536870913;

    /**
     * serviceBound holds from onServiceConnected until disconnect or onStop. bindRequested is set
     * as soon as bindService is called, so onStart and playTrackAt do not bind a second time while
     * a connection is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row context menu entries and the share action bar item;
     * onContextItemSelected checks each one again before it acts.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so it posts to the UI thread's looper. Results that may
     * arrive on another thread are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index passed as the AutoPlayTrack intent extra on a fresh launch, or -1. It takes
     * priority over autoPlayFirstTrack and returns to -1 once it has been consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * A {@link ServiceConnection} to handle service startup for audio playback
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Runs on the UI thread once a bind from onStart or playTrackAt completes. It stores the
        // service and draws the controls, then reconciles playlists. If the service already holds
        // a non-empty playlist that isSameAs ours, the activity adopts the service's object and
        // points the adapter at it. If the service holds none or an empty one, ours is handed
        // over. Only after that is a pending auto-play request consumed and the mode indicators
        // redrawn.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to LocalBinder, so the service must run in this process; the
            // later steps still test audioService for null before they use it.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            listRefreshEnabled();
            // A service already paused on this playlist makes the current time blink, which
            // matches what a Paused broadcast would have done while the screen was stopped.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // set the current service playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // use the service playlist if it is the same as the activity playlist
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(cacheSyncEnabled());
                        cacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // no service playlist so sync to activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(cacheSyncEnabled());
                }
                cacheSyncEnabled();
                // The same autoplay request is also handled in updateAdapter. Whichever of the two
                // first sees both a playlist and a bound service consumes it, and clearing both
                // fields here keeps a track from being auto-played twice. An explicit
                // AutoPlayTrack index takes priority over playing the first track.
                // As in updateAdapter, it plays only when the service is stopped, or paused on a
                // different playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
            // The indicators resolve saved preferences first, so they show the persisted choice
            // even when the adopted service playlist carried different modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset; the audioService reference is kept.
            serviceBound = false;
        }
    };

    /**
     * A {@link ServiceConnection} to handle service startup for the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is also reached through LocalBinder. The shared cache file is
            // selected before mergeAndDelete is given this screen's own cache file name.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio542733_cache.dat");
            cacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheObserver = null;
            cacheSyncEnabled();
        }
    };

    /**
     * Blinks the current track position while paused
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A progress update handler to handle progress update events
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // show the new progress
                    int value = audioService.getCurrentPosition();
                    if (value != -1)
                    {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                    else
                    {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio542733.this.progressUpdater, 1000L);
                    }
                    return;
                }
                listRefreshEnabled();
            }
        }
    };

    private static boolean refreshOnPlayEnabled()
    {
        return true;
    }

    private static boolean listRefreshEnabled()
    {
        return false;
    }

    private static boolean nowPlayingUpdateEnabled()
    {
        return true;
    }

    /**
     * Returns false. onServiceConnected passes this value to setResumeEnabled, so resume stays off
     * whenever the service playlist is adopted or replaced there.
     */
    private static boolean cacheSyncEnabled()
    {
        return false;
    }

    /**
     * Builds the "listening to" share text for an audio item
     */
    private String getShareText(AudioItem curAudioItem)
    {
        // Worked example: title "Song", artist "Ann", no album, year "2001" and a remote uri give
        // "Song (Ann, 2001)", a space, then the uri. With no title, only the uri is used, without
        // the artist, album and year. A null item, or one with neither title nor uri, yields an
        // empty string, which each caller replaces with share text built from the app name.
        String description = "";

        // check for null and no title
        if (curAudioItem != null)
        {
            String streamTitle = curAudioItem.title;
            if (streamTitle != null && streamTitle.length() > 0)
            {
                // we have a title
                String artist = curAudioItem.artist;
                String album = curAudioItem.album;
                String year = curAudioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined with ", " in the fixed order artist, album, year inside
                // one pair of parentheses; a missing part leaves no empty separator behind.
                if (hasArtist || hasAlbum || hasYear)
                {
                    streamTitle += " (";
                    if (hasArtist)
                    {
                        streamTitle += artist;
                        if (hasAlbum)
                        {
                            streamTitle += ", ";
                            streamTitle += album;
                            if (hasYear)
                            {
                                streamTitle += ", ";
                                streamTitle += year;
                            }
                        }
                        else if (hasYear)
                        {
                            streamTitle += ", ";
                            streamTitle += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        streamTitle += album;
                        if (hasYear)
                        {
                            streamTitle += ", ";
                            streamTitle += year;
                        }
                    }
                    else if (hasYear)
                    {
                        streamTitle += year;
                    }
                    streamTitle += ")";
                }
                description = streamTitle;
                // Only a remote uri is appended; items without one contribute just their formatted
                // title.
                if (curAudioItem.hasRemoteUri())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += curAudioItem.uri;
                }
            }
            else
            {
                // no stream title, do we have a uri?
                String uriString = curAudioItem.uri;
                if (uriString != null && uriString.length() > 0)
                {
                    description = curAudioItem.uri;
                }
            }
        }
        // A non-empty description passes through the listening_to format.
        return description.length() == 0 ? description : getString(R.string.listening_to, description);
    }

    /**
     * Entry to the tone-setting chain once system settings may be written. The pending fields are
     * stored first, because the rationale dialog and onRequestPermissionsResult read them later.
     * With storage permission already granted, the tone is set at once and the pending state is
     * cleared. Otherwise a rationale dialog or the system prompt is shown, and the pending state
     * is left for the result callback.
     */
    private void requestStoragePermission(int requestCode, int itemIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the system prompt is requested only after the user presses
            // OK; Cancel, any other button or dismissing with back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode doubles as the permission request code, so
                                // onRequestPermissionsResult maps it back to a tone type and
                                // combines it with pendingItemIndex.
                                ActivityCompat.requestPermissions(Audio542733.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm. This is the same mapping used
        // by onRequestPermissionsResult and by the context menu groups.
        switch (requestCode)
        {
            case 1:
                setAsTone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsTone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsTone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks Audio542733_PlaylistManager to load the saved JSON playlist; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver. maxAgeMillis
     * is passed through unchanged: onCreate and onRestart pass 86400000 (24 hours), and onCreate
     * passes 0 when track info state was restored.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.action.LOAD", null,
                this, Audio542733_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME",
                "Audio542733_playlist.json");
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from a stream item and its shoutcast metadata
     */
    private void setShoutcastTrackInfo(AudioItem item, TrackData metadata)
    {
        // Metadata counts only when it is non-null and is not the TrackData.empty() instance
        // itself, which is compared by reference. Example: item title "Radio One" with song title
        // "Ann - Song" gives "Radio One", two line separators, then "Ann - Song". The shoutcast
        // text then lists online or offline status, current and unique listeners, peak listeners,
        // max listeners and bitrate on separate lines. Artist, album and year are always blanked,
        // so onPrepareDialog hides those sections for streams.
        String shoutcastText;
        if (metadata != null && metadata != TrackData.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives stream metadata, and onPrepareDialog also calls it with TrackData.empty() when it
     * skips a fetch. The fetch is marked finished first. The dialog swap is then posted through
     * handler so it runs on the UI thread: the progress dialog is removed, the fields are filled,
     * the scroll is reset and info dialog 2 is shown, whose views onPrepareDialog fills.
     */
    void showShoutcastTrackInfo(final AudioItem item, final TrackData metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and dims it, while SHUFFLE keeps the current icon in the full
     * control color. SRC_IN keeps only the icon's shape and recolors all of it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimmedControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service playlist, redraws the
     * indicator, persists the mode under PLAYLIST_MODE and shows the message if one is given. The
     * menu paths pass null and so get no toast. Choosing SHUFFLE calls shuffle each time, so
     * switching it on again reorders the list again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is skipped when hasSameOrder reports it identical to the
            // activity playlist, which was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the indicator click
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, and both active modes end up in the full control color applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimmedControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimmedControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the activity playlist field, so both agree even when they
     * are different objects. The mode is persisted under REPEAT_MODE in the shared mode
     * preferences, where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant;
     * dismissing with back runs the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only when playing is true and the service is playing this playlist.
     * Whenever both views exist, exactly one of them is visible and the other is GONE.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the
     * service supplies the full path and the file is checked on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
               new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null uri never triggers a fetch, and neither does the uri remembered in lastBad7HtmlUri.
     */
    private boolean shouldFetchShoutcastInfo(String uriString)
    {
        return uriString != null && !uriString.equals(lastBad7HtmlUri);
    }

    /**
     * First step of the tone chain when the app may not yet modify system settings. If the user
     * agrees, the system write settings screen for this package opens with request code 50, and
     * onActivityResult resumes the chain through requestStoragePermission with the stored pending
     * values. Declining or cancelling clears them.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.PrilaTo.davidguettamp3popularsong"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track if possible
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless both the service and the new playlist exist, and a service without a
        // playlist is simply handed the new one. If the service playlist matches the activity
        // field, its index is left alone. Otherwise, if it is not the same playlist as the new
        // one, the method returns without touching the service. For the same playlist, the
        // service's index is kept while its item is still the current item; if not, the item is
        // searched with indexOf and then indexOfUri. Example: service index -1 while the current
        // item sits at position 2 of the new list gives index 2.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so rows and controls
                // keep showing playing or paused after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A null or empty message is ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the control color, or the toolbar theme's color when -1, to the music controls
     */
    private void applyControlColor(int color)
    {
        // -1 means no explicit color, so the toolbar theme's primary text color is used; if the
        // theme attribute is missing, controlColor keeps its previous value. The dimmed color is
        // the theme's secondary text color derived from controlColor, or controlColor itself
        // without a theme. Play, pause, previous, next, title and times get the full color, while
        // shuffle and repeat get the dimmed one until their update methods recolor an active mode.
        if (color == -1)
        {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.controlColor = color;
            }
        }
        else
        {
            this.controlColor = color;
        }
        dimmedControlColor = this.controlColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            dimmedControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), this.controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(dimmedControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(dimmedControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    private void setAsTone(int itemIndex, int toneType)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone radio when the type is ringtone. Each failure shows its own message and
        // stops.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(toneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the tone type,
                    // and its result is broadcast back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_TYPE", toneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(toneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up only while the cached reference is null, and if the layout has no such
     * view the call does nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The activity playlist's cursor moves first, even when nothing plays, so the row highlight
     * follows. Playback starts only when the adapter has an item at the index and a service
     * reference exists. The service then gets this playlist with a zero start position and resume
     * off, followed by a play intent carrying TRACK_INDEX. titleView is dropped so that
     * refreshPlaybackUi, which rewrites the title when that view is null, shows the new track's
     * now-playing text.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // Without a live connection, the same play intent is used to bind. The controls are
            // then redrawn by onServiceConnected rather than here.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private String getToneTypeName(int toneType)
    {
        int resId;
        // Only the ringtone, notification and alarm types are accepted. Any other
        // value, including 3, throws IllegalArgumentException.
        if (toneType != RingtoneManager.TYPE_ALARM)
        {
            switch (toneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(toneType)));
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated before the view lookup, so the text reaches the saved state even when
     * the view is missing.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and to save the
     * result to the JSON file. Before the intent is sent, a descriptor is registered as the
     * manager's current playlist. It carries the fixed playlist id that onCreate gives a
     * resource-built list, AUTOMATIC expansion, the resolved modes and this class name. The
     * spinner started here stops on PLAYLIST_EXPANDED or on an ERROR broadcast with
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio542733_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio542733/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio542733_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542733_track_files);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542733_track_titles);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542733_track_descriptions);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542733_track_types);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME",
                "Audio542733_playlist.json");
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist. The adapter is created on first use with this
     * activity as its click, item-click and context-menu listener, and the list then scrolls to
     * the saved row. Auto-play is consumed only when both a playlist and a service are present;
     * otherwise the request stays for onServiceConnected.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio542733));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirstTrack)
                {
                    // With no auto-play request pending, return without clearing anything.
                    return;
                }
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrackAt(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Modes live in a named preferences file that any screen opening the same name shares, unlike
     * the list position, which is kept in getPreferences' file for this activity.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.PrilaTo.davidguettamp3popularsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order is saved preference, then activity playlist, then service, then OFF.
     * getSavedRepeatMode already substitutes OFF for a missing key, so the later fallbacks apply
     * only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same resolution order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; the
     * same holds for the shuffle key below.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The saved row index defaults to 0, the top of the list.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index. Nothing is stored without a layout
     * manager. It runs on every pause and before a refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the time label, looking the bar up again if onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a playlist that isSameAs ours, whatever its playback state. The
     * controls, the transport actions and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) the setting permission is granted at install, so this returns
     * true; from 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean writeEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeEnabled = Settings.System.canWrite(this);
        }
        return writeEnabled;
    }

    /**
     * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE returns
     * false. The ringtone entry is hidden and refused on that basis.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshItem != null)
        {
            // Replacing the item's action view with the progress layout turns the refresh button
            // into a spinner; stopRefreshAnimation restores it with a null action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            // start once the refresh action is available
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * on every call because onStop clears it, and nothing is drawn when the layout has none.
     */
    private void refreshPlaybackUi()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // With the service on this playlist, seeking is enabled and its track is shown;
            // otherwise the code below the if shows a disabled, empty state with the no_track
            // title and redraws the rows.
            if (audioService != null && isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view reference was dropped, no status
                    // exists or the status reads no_track, so an error message or a newer
                    // now-playing text already on screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    // A position or duration of -1 is shown as progress 0 and 0:00.
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-per-second progress loop, which is not started while paused.
                    if (audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // Setting the listener on each call replaces the previous one. Only user drags
                // seek, and only while this playlist is the service's; the time label follows the
                // thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the activity playlist as the manager's current playlist and asks the manager to
     * write it to the JSON file; the resulting PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.action.SAVE", null,
                this, Audio542733_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME",
                "Audio542733_playlist.json");
        Audio542733_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative index is ignored; any other index is played and counted as a Play event.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrackAt(index);
        Analytics.trackEvent("Audio", "Play", "Audio542733");
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info),
     * and item ids carry the row index that onContextItemSelected decodes. Nothing is added for an
     * invalid index. The info entry needs a real item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasTelephony())
            {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem)
            {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem)
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem)
            {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio542733_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // returning from the write settings screen
        if (requestCode == 50)
        {
            // The chain resumes only when settings may now be written and a request is still
            // pending; a refusal drops the pending request.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the activity playlist to the service and starts at its current index, or
            // at 0 without a playlist; without a connected service, the tap does nothing.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio542733");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, previous and next are sent to it.
                // Otherwise only the activity playlist's cursor moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set by onCreateItemContextMenu, and the group id selects
        // the action. An item id of -1 carries no row and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info opens progress dialog 3, and onPrepareDialog then starts the fetch for
        // trackInfoItem.
        if (groupId == 6)
        {
            // track info
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // Tone groups 1 to 3 run the permission chain: write settings first if needed, then
            // storage, then setAsTone. The group number doubles as the request code.
            case 1:
                if (showRingtoneItem)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (showNotificationItem)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (showAlarmItem)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (showShareItem)
                {
                    // Sharing a row uses getShareText, and an empty result falls back to the
                    // listening_to text with the app name.
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = getShareText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play. A play PendingIntent is built for this row with player type 0,
            // the playlist id, the manager prefix, the title when present, and a second
            // PendingIntent that reloads the playlist JSON. Each PendingIntent gets its own
            // request code from RequestCodes.next, so two downloads do not collapse into one
            // PendingIntent that differs only in extras.
            case 11:
                // download and play
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542733_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio542733_PlaylistManager.createLoadIntent(this,
                                "Audio542733_playlist.json");
                        playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent is reported as a failure to start the audio
                        // service.
                        if (playPendingIntent != null)
                        {
                            // A bound cache service queues the download directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same uri and the autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio542733");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with the same routing as above and autoplay off.
            case 12:
                // download
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the selection is consumed with
            // no effect.
            case 13:
                // cancel download
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                Analytics.trackEvent("Audio", "Play", "Audio542733");
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; startPosition and resume are reset first.
            case 16:
                // pause
                if (audioService != null && this.playlist != null &&
                    this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if (audioService != null && this.playlist != null &&
                    this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // play from the beginning
                if (audioService != null && this.playlist != null)
                {
                    // For the active track, the service seeks to 0 and the cached progress is
                    // reset. For any other row, only the cached progress is reset, and only if the
                    // cache service is bound. The rows are redrawn only when something changed.
                    boolean changed = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting goes through the bound cache service or, when unbound, through a DELETE
            // intent to AudioCacheService.
            case 19:
                // delete cached file
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass, and every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Builds the screen. It inflates the control bar into its stub, wires the buttons, sets up
        // the list, restores the saved dialog and status state, and reads auto-play requests
        // before choosing how the playlist arrives. The playlist is ready on return only when it
        // was built from resources; otherwise it comes later by broadcast.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542733_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own
            // layout. onToolbarSwatchReady looks them up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The transport buttons and mode indicators all route taps to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it need not recompute its own
        // bounds on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // Restores the dialog texts and scroll, the remembered stream uri, the item whose info was
        // being fetched, the status text and the refresh flags.
        if (bundle != null)
        {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBad7HtmlUri = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved fetch-in-progress item counts as track info state, like a visible dialog,
            // for the max age chosen below.
            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // AutoPlayTrack is honored only on a fresh creation, so a rotation does not start the
            // track again.
            autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // Fresh launches auto-play the first track unless they were opened from a notification; a
        // recreated screen never does.
        autoPlayFirstTrack = bundle == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from JSON, and any other is
        // built at once from the resource arrays. When the manager is busy, the result arrives by
        // broadcast. Expandability is then recomputed only on a fresh create, because otherwise
        // the saved value was restored, and an expansion in progress shows the spinner.
        if (!Audio542733_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio542733_track_types,
                    R.array.Audio542733_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // A zero max age is passed when track info state was restored, and 86400000 (24
                // hours) otherwise.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio542733/playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio542733_track_files,
                        R.array.Audio542733_track_titles,
                        R.array.Audio542733_track_descriptions,
                        R.array.Audio542733_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                // The built playlist is shown immediately, and onServiceConnected hands it to the
                // service later.
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }
        else
        {
            if (bundle == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio542733_track_types, R.array.Audio542733_track_files);
            }
            if (Audio542733_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 picks the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog 2 is the track info view. It is created once and refilled by onPrepareDialog each
        // time it is shown, and both OK and cancel clear showingTrackInfo. Dialog 3 is an
        // indeterminate progress dialog shown while info is fetched.
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling a running fetch cancels the task, forgets the item and
                        // removes the dialog, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar when showShareAction is set and removed
        // otherwise.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now that refreshItem is known.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adViewContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adViewContent);
    }

    /**
     * Cancels any info fetch and drops the item and service references before the superclass tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // No current-track navigation exists here; the item always answers with the
            // no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateAdapter can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio542733");
                handled = true;
                break;
            // Repeat items are handled only with a playlist; otherwise they go to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                String text = "";
                // Share text prefers the service's now-playing text plus the current remote uri,
                // and without a service track it uses the current playlist row through
                // getShareText. Example: now playing "Ann - Song" with remote uri u gives
                // listening_to applied to "Ann - Song", then a space and u outside the format. An
                // empty result becomes the app-name text.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasRemoteUri())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report unhandled after the mode is applied, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is reported handled even when no service is connected.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so a later create can scroll back to the same
     * row.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown. The title falls
        // back to track_has_no_title. Artist, album, year, shoutcast and description each show
        // their heading, divider line and text only when non-empty, and are GONE otherwise.
        if (id == 2)
        {
            if (this.showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the text's height
                            // is known.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch that matches the item type: stream metadata for live
            // streams, tag reading from an asset file, or a download for other uris. With no item,
            // the failure task is posted instead.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // Live streams get a network metadata fetch unless their uri is the remembered
                    // lastBad7HtmlUri, in which case the info dialog opens at once with empty
                    // metadata.
                    if (shouldFetchShoutcastInfo(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        Downloads shoutcastTask = new Downloads(new Audio542733_TrackLoadListener(this, audioItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showShoutcastTrackInfo(audioItem, TrackData.empty());
                    return;
                }
                trackInfoItem = audioItem;
                // Result callback shared by the asset and remote tag readers. It marks the fetch
                // finished, then posts to the UI thread to swap the progress dialog for the info
                // dialog. Null tags or a missing tag title fall back to the item title, and with
                // null tags the album, artist and year are empty.
                InfoCallback tagsListener = new InfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackMetadata tags)
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ?
                                            tags.title : audioItem.title;
                                    trackInfoAlbum = tags != null ? tags.album : "";
                                    trackInfoArtist = tags != null ? tags.artist : "";
                                    trackInfoYear = tags != null ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset())
                {
                    TrackInfoTask assetTask = new TrackInfoTask(tagsListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                        // or empty folder opens "a.mp3" at the asset root.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the info dialog still appears with just
                        // the item title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    setShoutcastTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched by uri to read its tags.
                DownloadTask remoteTask = new DownloadTask(tagsListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (handler != null)
            {
                handler.post(new Audio542733_InfoFailedTask(this));
            }
        }
    }

    /**
     * Checks the submenu entry that matches the resolved shuffle and repeat modes each time the
     * menu opens, so it reflects changes made with the indicator buttons. Any mode other than
     * ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the tone for the pending row only when a first result exists and is
     * granted; an empty result counts as denial. The pending state is cleared for every code,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsTone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsTone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsTone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Returning from the background with an expandable playlist refreshes the ads. An EXPANDED
     * status then triggers another expansion, a SAVED status reloads the JSON with a 24-hour max
     * age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio542733_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The scroll offset is read live from the dialog only
     * while it is showing; otherwise TrackInfoScrollY is not written, and onCreate defaults it to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7HtmlUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each of which onStop undoes.
     * The playback bind uses the START action with player type 0 and is skipped while bound or
     * pending. Broadcasts sent while the screen was stopped were missed, so refreshPlaybackUi at
     * the end redraws the controls from the service reference held.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * cache sync, unbinds and unregisters. It drops the cached title and seek bar views so the
     * next start looks them up again, and stopRefreshAnimation also clears any deferred spinner
     * request.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistIsExpandable && !Audio542733_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when only bindRequested is set covers a bind still pending. Both flags are
        // cleared so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. The controls are recolored
     * either way, and a text color of -1 means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions; neither
     * branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // successfully set ringtone
            }
            else if ("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get intent action
            String action = intent.getAction();
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the activity playlist with the
            // manager's current one and keep the user's resolved repeat and shuffle modes on it.
            // They then sync it to the service and redraw the list and indicators.
            boolean loaded = "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateServicePlaylist = true;
            if (loaded)
            {
                // only change the service playlist if it is playing this playlist
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateServicePlaylist = false;
                }
                // The modes are resolved before playlist is replaced, so they come from
                // preferences or the old playlist rather than from the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio542733_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    // A loaded playlist is written back through the manager right after the modes
                    // are applied.
                    savePlaylist();
                    // It stays true only when audioService is non-null and holds either no
                    // playlist or the same one.
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshOnPlayEnabled();
                    refreshPlaybackUi();
                    listRefreshEnabled();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    cacheSyncEnabled();
                }
                return;
            }
            if ("com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // one-time only expansion of playlist
                expandPlaylist();
                return;
            }
            if ("com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio542733_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    cacheSyncEnabled();
                }

                // stop refreshing
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action passes this test, so PLAYLIST_SAVED is ignored. An
            // ERROR_EXPANDING status stops the spinner and other statuses are ignored, while an
            // unknown status name makes valueOf throw.
            if (!"com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                && "com.PrilaTo.davidguettamp3popularsong.Audio542733.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            cacheSyncEnabled();
        }
    }

    /**
     * A {@link BroadcastReceiver} for the {@link AudioService} broadcasts
     * Processes audio {@link Intent} broadcasts to update the music controls
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get intent action
            String action = intent.getAction();

            // check if playing this playlist
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // check which broadcast was received
            if ("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED".equals(action))
            {
                // A missing STATE extra makes valueOf throw. Preparing shows the service's
                // now-playing title, the pause button and a zeroed position. Stopped resets
                // progress, shows play and blanks the title unless it reads no_track. Playing
                // redraws everything, which also restarts the progress loop, and Paused shows play
                // and blinks the time. The rows are redrawn after each state.
                String state = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshOnPlayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position extra defaults to 0 when it is absent.
                    int value = intent.getIntExtra("com.PrilaTo.davidguettamp3popularsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                    return;
                }
                listRefreshEnabled();
                return;
            }
            if ("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                nowPlayingUpdateEnabled();

                // get text to display
                String nowPlayingText = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.NOW_PLAYING_TEXT");
                // Example: while stopped, with the title showing "Ann - Song", a new non-empty
                // text clears the title to empty; an empty or missing text always shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // check if stopped but not showing "No track" string
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        // clear text
                        nowPlayingText = "";
                    }
                }
                else
                {
                    // now playing text length is zero
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
                return;
            }
            // Only ERROR passes this test, and its message replaces the title; TRACK_CHANGED is
            // ignored.
            if (!"com.PrilaTo.davidguettamp3popularsong.broadcast.TRACK_CHANGED".equals(action)
                && "com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR".equals(action))
            {
                // get error message
                String errorMessage = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * A {@link AsyncTask} to synchronize the audio item cache with the cache service
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground and onPostExecute use it without a
         * null check; doInBackground reads the activity's fields from a worker thread.
         */
        Audio542733 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reconciles each playlist item's cache record with the files on disk and, when a
            // playback service is present, with what it is playing. Returns true when any record
            // changed, so that the list is redrawn.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheAvailable = ConnectivityChecker.isCacheAvailable();
                boolean downloadAllowed = ConnectivityChecker.isConnected();

                // have both a playlist and an audio cache service
                if (activity.audioService != null)
                {
                    // playing the same playlist?
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // get the currently playing track if this is the playing playlist
                    AudioItem curAudioItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            // check if this is the currently playing track
                            String uriString = audioItem.uri;
                            boolean isSameTrack = audioItem.isSameAs(curAudioItem);

                            // only check cache service if it has the uriString
                            if (activity.audioCacheService.hasItem(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                                // check if there is a flag with no file
                                if (cacheItem.cached)
                                {
                                    // A cached flag is cleared when its file is gone or cache
                                    // storage is unavailable.
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.savedFileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uriString, false);

                                        // indicate a change has been made
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.savedFileName))
                                    {
                                        // the cached file still exists, mark it as a flag
                                        activity.audioCacheService.setItemFlag(uriString, true);
                                    }
                                    else
                                    {
                                        // the cached file no longer exists, item status is now none
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
                                    }

                                    // indicate a change has been made
                                    changed = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With a connection, a record left QUEUED is submitted again if
                                // the item can be downloaded and is not a live stream. PLAYING or
                                // STREAMING on any row other than the active track of this
                                // playlist is reset to STOPPED.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    // queued without downloading, resubmit
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                          cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                         (!playingThisPlaylist || !isSameTrack))
                                {
                                    // only the currently playing track can be playing or streaming
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.STOPPED);

                                    // indicate a change has been made
                                    changed = true;
                                }
                            }

                            // set the currently playing cache item state based on audio service state
                            if (playingThisPlaylist && isSameTrack)
                            {
                                // The active track's record mirrors the service: STREAMING or
                                // PLAYING while playing, and PAUSED while paused. Any other state
                                // leaves the record as it is and does not count as a change.
                                AudioCacheService service;
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setItemStatus(uriString, status);

                                // indicate a change has been made
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service, only the flag and file reconciliation runs, and
                    // items with a valid cached file or a status other than DOWNLOADED are
                    // skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            // only have to check if cache service has the uriString
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                                // check if there is a flag with no file
                                if (cacheItem.cached)
                                {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.savedFileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uriString, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.savedFileName))
                                    {
                                        // the cached file still exists, mark it as a flag
                                        activity.audioCacheService.setItemFlag(uriString, true);
                                    }
                                    else
                                    {
                                        // the cached file no longer exists, item status is now none
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                // indicate a change has been made
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // return the status to the UI thread
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only for a completed, non-cancelled run that changed something,
            // and only while the activity still has its list.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                // notify the adapter of the changed items in the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
