/*
 * Shows an audio playlist as a scrolling list with transport controls, a seek bar and a track info
 * dialog, and drives playback by sending start-service intents to a bound AudioService. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio542899_PlaylistManager, whose results arrive as local broadcasts. Playback state arrives
 * the same way and updates the seek bar, title and buttons. onStart binds AudioService and
 * AudioCacheService and registers the receivers; onStop saves, unbinds and unregisters, so
 * callbacks only run between them. Context-menu selections share tracks, fetch track info, manage
 * cached downloads and set ringtones once settings and storage permissions are granted.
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
 * Acts as the click listener for every control button and as both row listeners of
 * PlaylistAdapter; refreshAdapter passes this activity in for all three roles.
 */
public class Audio542899 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it about the "material"
     * parent for this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * recyclerView and layoutManager are set up in onCreate. layoutManager also supplies the first
     * fully visible row, which saveListPosition stores and restoreListPosition scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // track info
    private View trackInfoView;
    /**
     * The trackInfo strings hold the text of the track info dialog (id 2). applyTrackInfo fills
     * them and onPrepareDialog shows each non-empty one with its heading. onSaveInstanceState and
     * onCreate carry all six across recreation, so an open dialog reappears with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel clears it.
     * When it is restored as true, onCreate reloads an expandable playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog(3) and
     * onPrepareDialog reads it to start the fetch. showTrackInfo, a cancel or a failure clear it.
     * onSaveInstanceState saves it, so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Canceling the progress dialog or onDestroy cancels it, and
     * showTrackInfo clears it.
     */
    CacheTask infoTask;
    // the stream URL whose status page last gave no valid track info
    volatile String lastBadUrl;
    /**
     * Vertical scroll offset of the info dialog's text. It is reset to 0 for fresh info, read from
     * the live view in onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    // pending permission request
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, this is the sound request waiting on a permission; -1 means none.
     * Codes 1, 2 and 3 select ringtone, notification and alarm. The pair survives the trip to the
     * system settings page (request 50) and the storage permission prompt, and the answers reset
     * both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell the placeholder from a real title.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * The three text views are looked up lazily on first use. titleView is reset to null in
     * playTrack and onStop, and updateSeekBar treats a null titleView as a cue to rewrite the
     * title from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The blink runnable flips this on each run, alternating the current-time view between visible
     * and invisible.
     */
    private boolean blinkOn = false;
    /**
     * The activity's playlist. onServiceConnected may swap in the service's own instance when both
     * are the same list, and PlaylistManagerReceiver replaces it with whatever the manager loaded
     * or expanded.
     */
    private Playlist playlist;
    /**
     * updateSeekBar looks this up again on every call and onStop sets it to null, which makes
     * seekBarUpdater stop at its null check.
     */
    private SeekBar seekBar;
    /**
     * Play and pause share one slot on screen: updatePlayButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // preference management
    private boolean ringtoneEnabled = true;
    /**
     * Each flag decides whether onCreateItemContextMenu adds its entry, and onContextItemSelected
     * checks it again before acting. The ringtone entry also needs isPhone.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * True keeps the share item in the toolbar as an always-shown action; false removes it from
     * the options menu.
     */
    private boolean showShareAction = true;

    // active and inactive button colors
    private int activeColor = 0xdfffffff;
    /**
     * applyThemeColor overwrites activeColor and inactiveColor from the toolbar theme. The
     * inactive color tints the shuffle and repeat indicators when their mode is off; the active
     * color tints everything else.
     */
    private int inactiveColor = 0xdfffffff;
    // audio service interface
    private AudioService audioService;
    /**
     * -1 marks the app name resource as unresolved. Share texts fall back to the app name looked
     * up with this id.
     */
    int appNameResId = -1;
    /**
     * Status bar color from the toolbar swatch, applied as the background of the music controls.
     */
    private int toolbarColor;
    // true if service is bound
    private boolean serviceBound = false;
    /**
     * bindRequested is set when bindService is called, and serviceBound is set when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind call is paired with one unbind.
     */
    private boolean bindRequested = false;
    /**
     * The refresh menu item. It is null before the menu exists or when refresh is removed;
     * showRefresh puts a progress view on it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True when showRefresh ran before refreshItem existed; onCreateOptionsMenu then shows the
     * progress view.
     */
    private boolean progressPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Together with autoPlay it is used up by whichever of onServiceConnected and
     * refreshAdapter first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    // auto play if requested
    private boolean autoPlay;
    // handler for posting to the UI thread
    private final Handler handler = new Handler();
    /**
     * Whether the track resources need expanding by the playlist manager. It picks the load path
     * in onCreate and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Non-null once the cache service connects. The download, cancel, progress and delete actions
     * call it directly when it is present; download and delete fall back to start-service intents
     * otherwise.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;
    /**
     * showToast reuses this toast, so a new message replaces the text of the one already shown
     * rather than queueing another toast.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager, from
     * onStart until onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection it keeps the service reference, refreshes the seek bar, restarts the pause
        // blink, reconciles the two playlists and runs any pending auto-play, then refreshes the
        // shuffle and repeat icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service paused on this playlist restarts the blinking time display, as the Paused
            // broadcast would.
            if(audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this activity's list, with resume off and start
                // position 0.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if(playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over plain auto-play. Both are
                // reset so reconnecting after onStop does not start playback again.
                // As in refreshAdapter, playback already running is never interrupted.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: a service paused on a different playlist gives canAutoPlay true, and
                // playback switches to this list; paused on this playlist gives false, and the
                // paused track is left as it is.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if(autoPlay) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
            // Runs last, so the icons reflect the saved modes, or the service's modes when the
            // preferences give none.
            updateButtonsFromPrefs();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * The cache connection keeps the service, selects the shared cache file, merges and deletes
     * this activity's own cache file, then starts a CacheRefreshTask to reconcile cache entries
     * with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio542899_cache.dat");
            // The task reads the playlist and both services through this activity reference;
            // onStop cancels it.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio542899.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnection clears only the flag and cacheApi; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * Drives the paused indicator: each time BlinkHandler runs this runnable, the current-time
     * view flips between visible and invisible. hideTitleBlink stops it and leaves the view
     * visible.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    // refreshes the seek bar and current time once per second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself only while isPlaying, which ends the one-second
                    // loop on pause or stop; updateSeekBar starts it again.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The title and type here label this screen in analytics events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542899_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. A null item, or one
     * with no title and no URI, yields an empty text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // append the available details in parentheses
                if(hasArtist || hasAlbum || hasYear) {
                    // Details go in parentheses, comma separated, in artist, album, year order.
                    // Examples: title T with artist A and album B gives "T (A, B)"; album B and
                    // year Y only gives "T (B, Y)"; year Y only gives "T (Y)".
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        if(hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items add their URI after a space, e.g. "T (A) " followed by the URI;
                // local items keep only the title.
                nowPlayingText = audioItem.hasRemoteUri() ?
                        (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // An empty text stays empty, so callers can substitute the app name; otherwise the text is
        // placed into the listening_to string.
        return nowPlayingText.length() == 0 ? nowPlayingText : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request first, because the rationale dialog and the permission prompt answer
     * later through callbacks that read the pending pair. Without storage permission it asks,
     * after a rationale when Android says one is due, and uses the request code itself as the
     * permission request code. With permission it sets the sound at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if(!hasPermission) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(shouldShowRationale) {
                // explain and then request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // default falls into the negative case, so any button other than
                                // OK drops the pending request.
                                switch(which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code goes on to onRequestPermissionsResult,
                                        // whose cases 1 to 3 mirror the switch below.
                                        ActivityCompat.requestPermissions(Audio542899.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio542899.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // we have permission
            switch(requestCode) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types, matching the
                // context-menu group ids.
                default:
                    // do nothing
                    break;
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so a later result cannot replay this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file and passes maxAge in
     * milliseconds. The answer comes back through PlaylistManagerReceiver: PLAYLIST_LOADED
     * installs the list, and PLAYLIST_NOT_LOADED makes it expand from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.action.LOAD", null, this,
                Audio542899_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542899_playlist.json");
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the dialog strings for one item. Without stream data (null, or the TrackData.empty()
     * instance, compared by reference) the title is the item title and the status text is empty.
     * Otherwise the song title is appended after a blank line, and the status text lists online
     * state, listeners and bitrate on separate lines. Artist, album and year are always cleared,
     * so onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, TrackData trackData) {
        String shoutcastInfo = "";
        if(trackData == null || trackData == TrackData.empty()) {
            trackInfoTitle = item.title;
        } else {
            String newLine = System.getProperty("line.separator");
            if(trackData.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song title "Song" give "Radio", a blank line,
                // then "Song".
                trackInfoTitle = item.title + newLine + newLine + trackData.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus reads as online; zero reads as offline.
            shoutcastInfo = getString(trackData.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners,
                            trackData.currentListeners, trackData.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, trackData.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, trackData.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, trackData.bitrate);
        }
        trackInfoShoutcast = shoutcastInfo;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the handler. The progress
     * dialog is removed before the info dialog is shown, with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackData trackData) {
        infoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, trackData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Negative positions carry no row and are ignored; other positions play the row and log a Play
     * event.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        // else play track
        playTrack(position);

        Analytics.trackEvent("Audio", "Play", "Audio542899");
    }

    /**
     * The group id encodes the action and the item id the row position; onContextItemSelected
     * decodes both. Groups used here: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Entries appear only for a valid index, and the info entry also needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // offer ringtone only on devices with a phone
            if(ringtoneEnabled && isPhone()) {
                // The phone check keeps the ringtone entry off devices without telephony;
                // setRingtone checks again before acting.
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the WRITE_SETTINGS page. If writing is now allowed and a
     * request is pending, it moves on to the storage permission step; otherwise the pending
     * request is dropped. Every result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            default:
                // do nothing
                break;
            case 50:
                boolean canWriteSettings = canWriteSettings();
                if(canWriteSettings) {
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // we now have WRITE_SETTINGS
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the whole playlist to the service and starts at the playlist's current index, or
     * 0 without a playlist. Pause and stop only send actions. Previous and next go to the service
     * when it holds this playlist; otherwise they move only the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio542899");
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                if(isPlayingCurrent()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingCurrent()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF. Each change shows a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the row position; an id of -1 carries no row and goes to the base class.
     * Groups 11 to 19 act on playback and the download cache for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);
            // Group 6 remembers the item and shows the progress dialog; onPrepareDialog(3) then
            // starts the fetch.
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // The sound entries need WRITE_SETTINGS first; once that is granted,
            // setRingtoneWithPermission handles storage.
            case 1:
                if(ringtoneEnabled) {
                    if(!canWriteSettings()) {
                        showWriteSettingsDialog(1, position);
                    } else {
                        setRingtoneWithPermission(1, position);
                    }
                }
                return true;
            case 2:
                if(notificationEnabled) {
                    if(!canWriteSettings()) {
                        showWriteSettingsDialog(2, position);
                    } else {
                        setRingtoneWithPermission(2, position);
                    }
                }
                return true;
            case 3:
                if(alarmEnabled) {
                    if(!canWriteSettings()) {
                        showWriteSettingsDialog(3, position);
                    } else {
                        setRingtoneWithPermission(3, position);
                    }
                }
                return true;
            case 4:
                // Share falls back to the app name inside listening_to when the item yields no
                // text.
                if(shareEnabled) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            String shareText = nowPlayingText.length() == 0 ?
                                    getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) :
                                    nowPlayingText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                Analytics.trackEvent("Audio", "Play", "Audio542899");
                return true;
            // Downloads first, then plays. The play PendingIntent carries the track index,
            // playlist id, manager prefix, title and a second PendingIntent that reloads the
            // playlist file. Each PendingIntent gets its own code from RequestCodes.next(), since
            // PendingIntents with equal intents and the same code are shared. Live streams and
            // items that are not downloadable are skipped.
            case 11:
                // download and play when done
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
                        if(playlist != null) {
                            playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542899_PlaylistManager.getPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio542899_PlaylistManager.createLoadIntent(this,
                                "Audio542899_playlist.json");
                        playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if(playPendingIntent != null) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // autoplay flag and the play PendingIntent.
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent cacheIntentService = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntentService.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI",
                                        audioItem.uri);
                                // flag for playing when done
                                cacheIntentService.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY",
                                        true);
                                cacheIntentService.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntentService);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio542899");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download only, with the same bound-or-start choice as group 11 and autoplay set to
            // false.
            case 12:
                // download without playing
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntentService = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntentService.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI",
                                    audioItem.uri);
                            // do not play when done
                            cacheIntentService.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntentService);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service holds; other rows are ignored.
            case 16:
                if(audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if(isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                if(audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if(isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Group 18 rewinds. On the current track it seeks to 0 and clears the saved progress;
            // on another row it only clears the saved progress in the cache. Either way the rows
            // redraw.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean needUpdate = false;
                    if(isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        // restart from time zero
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else if(audioCacheService != null) {
                        // save setting in cache
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                    if(needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntentService = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntentService.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntentService);
                        }
                    }
                }
                return true;
        }
    }

    /**
     * Order matters. The controls are inflated and wired before the list is set up, saved state is
     * restored before the load decision so restored flags can change it, and the intent's
     * auto-play request is read before any path that calls refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542899_activity_title);
        ViewStub extraContentView = (ViewStub) findViewById(R.id.music_controls);
        if(extraContentView != null) {
            // The stub is filled with music_controls; if nothing is inflated, the stub is hidden.
            extraContentView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the music_controls layout on the inflated view instead
            // of replacing it.
            extraContentView.setInflatedId(View.NO_ID);
            View inflated = extraContentView.inflate();
            if(inflated == null) {
                extraContentView.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
          playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that changes to its items do not alter its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name resource id as not yet resolved.
        if(appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if(savedInstanceState != null) {
            // restore track info state
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored pending item means a fetch was cut off; gettingTrackInfo then forces a
            // fresh playlist load below.
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                gettingTrackInfo = true;
            }

            // get track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // get current scroll position of text
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also writes statusText back.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get param
        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // Only a fresh start reads the extra, so a rotation does not replay the requested
            // track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto play if first start
        autoPlay = (savedInstanceState == null && !fromNotification);

        // autoPlay is set only on a fresh start that was not launched from a notification. When
        // the manager is idle, this activity decides: expandable lists are loaded through the
        // manager, and the others are built here and shown at once. When the manager is busy,
        // playlist stays null here and PlaylistManagerReceiver installs the result.
        if(!Audio542899_PlaylistManager.isLoadingOrExpanding(this)) {
            // if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio542899_track_types,
                    R.array.Audio542899_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // reload if older than 24 hours unless restoring track info
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 24 * 60 * 60 * 1000L;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. A max age of 0 is passed while track info
                // is shown or being fetched.
                loadPlaylist(maxAge);
            } else {
                // construct list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio542899/playlist_5";
                builder = builder.fromResources(this,
                        R.array.Audio542899_track_files,
                        R.array.Audio542899_track_titles,
                        R.array.Audio542899_track_descriptions,
                        R.array.Audio542899_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name marks every list built by this activity as its own.
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the restored flags stand; a fresh start recomputes them. The spinner
            // shows if an expansion is already running.
            if(savedInstanceState == null) {
                // if playlist is expandable
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio542899_track_types,
                        R.array.Audio542899_track_files);
                needRefresh = playlistExpandable;
            }
            if(Audio542899_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // set up to change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // load ads into the content layout
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // remember current rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Records the current rotation in lastRotation.
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * These are managed dialogs: onCreateDialog builds each id once and the activity reuses it
     * until removeDialog, while onPrepareDialog runs on every showDialog. Id 3 is the
     * indeterminate fetch progress and id 2 the info dialog built around trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch runs. It stops the task, forgets the item
                        // and removes the dialog, so the next showDialog(3) builds a new one.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // build dialog
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so the dialog is not restored after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Adds share as a permanent toolbar action or removes it, and keeps refresh only for lists
     * that need it. It shows a spinner on refresh if one was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // add share menu item if requested
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // if refresh in progress
            if(progressPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // After a delayed ad load, the content ad is loaded again into its layout.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any running fetch, forgets the pending item and drops the service reference before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items set handled only when acted on; everything else falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch(item.getItemId()) {
            default:
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saving the scroll position first lets refreshAdapter put the list back at the
                // same row once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                Analytics.trackEvent("Audio", "Refresh", "Audio542899");
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text unless it is the no_track
                // placeholder, plus a remote URI; else the playlist's last current item through
                // getNowPlayingText; else the app name. Example: service text "Song" with a remote
                // URI gives the listening_to text for "Song", a space, then the URI.
                String currentTitle = "";
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        currentTitle = getString(R.string.listening_to, trackTitle);
                    }
                    // also append URI if it exists
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasRemoteUri()) {
                        if(currentTitle.length() > 0) {
                            currentTitle += " ";
                        }
                        currentTitle += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // not playing but showing last track played
                    AudioItem audioItem = playlist.getCurrentItem();
                    currentTitle = getNowPlayingText(audioItem);
                }

                if(currentTitle.length() == 0) {
                    currentTitle = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTitle);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row, playback state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled only while showingTrackInfo is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            default:
                break;
            case 2:
                if(showingTrackInfo) {
                    if(trackInfoView != null) {
                        // Each section below follows one rule: a non-empty string shows its
                        // heading, divider line and text; an empty or null one hides all three.
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if(titleText != null) {
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        // show track info: show fields that have data
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if(artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if(artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if(artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if(artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if(artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if(albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if(albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if(albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if(albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if(albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear != null && trackInfoYear.length() > 0) {
                            if(yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if(yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if(yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if(yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if(yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if(shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if(shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if(shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if(shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if(shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        // description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if(descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if(descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if(descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted because the new text has not been laid
                                    // out yet, and a scroll before layout has no content height to
                                    // move into.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if(descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if(descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if(descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }

        // Dialog 3 starts the fetch for pendingItem. Live streams fetch stream data with Downloads
        // unless the URL was the last one that gave nothing. Asset items read track data from the
        // asset file with TrackInfoTask, and other items use DownloadTask on the URI.
        switch(id) {
            default:
                break;
            case 3:
                if(pendingItem != null) {
                    // capture copy of item
                    final AudioItem item = pendingItem;
                    // The final local lets the listener and the posted runnables keep the item
                    // after pendingItem is cleared.
                    if(item.type.isLiveStream()) {
                        if(isNotLastBadUrl(item.uri)) {
                            pendingItem = item;
                            Downloads.Listener listener = new Downloads.Listener() {
                                @Override
                                public void onTrackData(TrackData trackData) {
                                    // remember pages without usable track info
                                    lastBadUrl = (trackData == null || trackData == TrackData.empty()) ?
                                            item.uri : null;
                                    // Results go through showTrackInfo, which clears infoTask and
                                    // pendingItem before the dialog switch.
                                    showTrackInfo(item, trackData);
                                }
                            };
                            Downloads downloads = new Downloads(listener);
                            infoTask = downloads;
                            downloads.execute(item.uri);
                        } else {
                            // use last track data for this URL
                            showTrackInfo(item, TrackData.empty());
                        }
                    } else {
                        pendingItem = item;
                        // get track info asynchronously
                        InfoCallback listener = new Audio542899_InfoLoadCallback(this, item);
                        // determine if from assets or elsewhere
                        if(item.isAsset()) {
                            TrackInfoTask trackInfoTask = new TrackInfoTask(listener);
                            infoTask = trackInfoTask;
                            try {
                                String assetUri = item.uri;
                                // Asset paths are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" open "music/a.mp3". An empty or null folder
                                // leaves the uri unchanged.
                                String folder = playlist.folder;
                                if(folder != null && !"".equals(folder)) {
                                    assetUri = folder + "/" + assetUri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetUri);
                                trackInfoTask.execute(fd);
                            } catch(IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // show what is known about the track
                                            showTrackInfo(item, TrackData.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            DownloadTask downloadTask = new DownloadTask(listener);
                            infoTask = downloadTask;
                            downloadTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the failure task is posted instead of a fetch.
                    if(handler != null) {
                        handler.post(new Audio542899_InfoFailedTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if(shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeMenuItem = shuffleModeSubMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if(shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if(repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = 0;
                switch(repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(id);
                if(repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission. A grant sets the sound for the saved
     * index, and a denial does nothing. The pending pair is reset after every result, including
     * other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the foreground, expandable lists are checked against the manager's saved
     * status. EXPANDED expands again from resources; SAVED reloads the file with a 24-hour max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio542899_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                // 24 hour max age
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // indicate config is retained
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate. The trackInfo strings are saved even when
     * no dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // if track info pending, save track for resuming download
        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // save last/current html for which no track info could be found
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        // save if showing track info
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // if showing and valid
        if(showingTrackInfo && trackInfoView != null) {
            // get current scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);
            // Reading the scroll from the live view keeps the reading position across a rotation.
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save regardless of state
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type and binds AudioService with a START intent unless a bind is already
     * done or requested. It binds the cache service, registers each receiver that is not yet
     * registered, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service if not already bound
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        if(audioServiceReceiver == null) {
            // filter on types of broadcasts we care about
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create receiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }
        // The two results of SetRingtoneService.
        if(setRingtoneReceiver == null) {
            // filter on types of broadcasts we care about
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create receiver and register it
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, actionFilter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if(playlistManagerReceiver == null) {
            // filter on types of broadcasts we care about
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create receiver and register it
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, actionFilter);
            }
        }

        // update controls
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services and unregisters the receivers.
     * Dropping seekBar stops seekBarUpdater at its null check.
     */
    @Override
    public void onStop() {
        super.onStop();

        // if playlist not saved and not saving playlist
        if(playlistExpandable && !Audio542899_PlaylistManager.isSavingOrExpanding(this)) {
            // save playlist
            savePlaylistFile();
        }
        if(cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if(serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * A status color of -1 means none. toolbarHex is passed on, where -1 again means the theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarHex, int toolbarHex) {
        if(statusBarHex != -1) {
            toolbarColor = statusBarHex;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarHex);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, activeColor becomes the toolbar theme's primary text color, or keeps its current
     * value when the theme attribute resolves to 0. inactiveColor is the theme's secondary text
     * color derived from activeColor, or equals it without a theme. Play, pause, previous, next
     * and the time and title texts use the active color; shuffle and repeat start in the inactive
     * one.
     */
    private void applyThemeColor(int active) {
        if(active == -1) {
            // -1 uses the toolbar theme color
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                active = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = active;
            }
        } else {
            activeColor = active;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Label for a sound type in messages. Only ringtone, notification and alarm are valid;
     * anything else throws.
     */
    private String getTypeLabel(int type) {
        int stringId = 0;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is saved and
     * restored either way.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(titleString);
        }
    }

    /**
     * Before sending the EXPAND intent, it puts a playlist into the manager's static slot, built
     * from the same id, modes and class name as onCreate uses but without the resource arrays. The
     * arrays and the file name travel as extras, with saving after expansion requested. The
     * spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542899_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio542899/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio542899_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542899_track_files);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542899_track_titles);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542899_track_descriptions);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542899_track_types);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542899_playlist.json");
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * scroll row. Pending auto-play runs here when the service is already bound, under the same
     * rule as onServiceConnected: start only if the service is stopped, or paused on another
     * playlist. The request is used up either way.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio542899));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                // synchronize playlist from master copy
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts while the service is stopped, or is paused on a
                // different playlist. Pending flags are cleared even when playback is not started.
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            } else if(autoPlay) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    /**
     * The playlist cursor moves even when nothing can play. Playback starts only when the adapter
     * has an item at index and the service is bound; the service gets this playlist, start
     * position 0 and resume off before the PLAY intent.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Resetting titleView makes updateSeekBar rewrite the title from the service.
            titleView = null;
            // Binding here is tracked by bindRequested, which onStop unbinds. The
            // seek bar is then updated by onServiceConnected instead.
            if(!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * The bar is enabled only while the service holds this playlist. With a track loaded, the max
     * is the duration and the position and times are filled in. The title comes from the service
     * if none or only the placeholder is shown, and the one-second updater starts while playing.
     * Otherwise everything resets to 0:00, the no_track title and the play button.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Example: after a stop, statusText is the no_track string, so the next update
                    // replaces it with the service's text.
                    if(titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeString;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. A drag seeks the service only while it
                // holds this playlist, but the time text follows the thumb regardless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * If the menu item does not exist yet, only progressPending is set, and onCreateOptionsMenu
     * shows the spinner later.
     */
    private void showRefresh() {
        boolean pending;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // show once the menu item exists
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Removes the spinner view and clears any pending request to show it.
     */
    private void hideRefresh() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Broadcasts are ignored while the service holds another playlist. STATE_CHANGED updates
     * buttons, blink and times for each state and redraws the rows; POSITION_CHANGED moves the
     * bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title; TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts if not playing the current playlist
            if(!isPlayingCurrent()) {
                return;
            }
            if("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.STATE");
                // valueOf needs the extra to name a PlaybackState constant exactly; a null or
                // unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Stopped:
                        // zero out time fields
                        if(seekBar == null) {
                            // The bar may not have been looked up yet, so Stopped finds it before
                            // resetting.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        hideTitleBlink();
                        // clear title if status is track title
                        if(statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            // A real title is cleared; the placeholder stays.
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        hideTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        hideTitleBlink();
                        break;
                    case Paused:
                        // Pause starts the blinking time display; Playing, Preparing and Stopped
                        // stop it.
                        updatePlayButtons(false);
                        if(blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.PrilaTo.davidguettamp3popularsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // update current time
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
            } else if("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. Example: while stopped with "Song" on
                // screen, a new non-empty text blanks the title instead of replacing it.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        // don't change user-set status text when not playing
                        nowPlayingText = "";
                    }
                }
                // set title text
                setTrackTitle(nowPlayingText);
            } else if("com.PrilaTo.davidguettamp3popularsong.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Ignores every intent it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // for now ignore received Intents
        }
    }

    /**
     * Matches both SetRingtoneService results but acts on neither.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED install the list, NOT_LOADED expands from
     * resources, SAVED is ignored, and ERROR hides the spinner for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the playlist to the service if it has none or the same one
                boolean autoplay = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)));

                // The service may take the new list only if it is bound and has no playlist or the
                // same playlist as the old one; this is computed before playlist is replaced.
                // Examples: no service gives false, a service with no playlist gives true, and a
                // service holding another list gives false.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542899_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    // Loaded lists take their modes from the preferences, not from the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist may hand the list to the service as well.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateButtonsFromPrefs();
                    // Writes the merged list back to the file through the manager.
                    savePlaylistFile();
                    if(autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if(audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is expanded from resources.
                expandPlaylist();
            } else if ("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED but without the save, since the EXPAND intent already asked the
                // manager to save.
                boolean autoplay = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542899_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateButtonsFromPrefs();
                    if(autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
            } else if ("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the spinner. valueOf throws for a status name that is
                // not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        default:
                            // do nothing
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list is put into the manager's static slot before the SAVE intent, which carries only
     * the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542899.PlaylistManager.action.SAVE", null, this,
                Audio542899_PlaylistManager.class);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542899_playlist.json");
        Audio542899_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A service without a playlist simply gets the new one. If the service's list matches the
     * field playlist, which the receiver has just set to newPlaylist, no index work is needed. A
     * service playlist that is not the same as the new one is left in place and the method
     * returns. Otherwise the service's current item stays selected in the new list and its
     * playback state is copied over.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.sync();
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        // leave the service's unrelated playlist in place
                        return;
                    }
                    // keep the service's current item selected in the new playlist
                    int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
                    // if index is empty or does not point to the current item
                    if(serviceCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem())) {
                        // find current item in new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        // The service's index is kept only if it points at the service's current
                        // item. Otherwise the item is looked up in the new list, first as an item
                        // and then by URI, giving -1 if absent.
                        int currentItemIndex = -1;
                        if(currentItem != null) {
                            currentItemIndex = newPlaylist.indexOf(currentItem);
                            if(currentItemIndex == -1) {
                                // try to find URI only
                                currentItemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        serviceCurrentIndex = currentItemIndex;
                    }
                    // An index that is not valid for the new list leaves its cursor unchanged.
                    if(newPlaylist.isValidIndex(serviceCurrentIndex)) {
                        newPlaylist.setCurrentIndex(serviceCurrentIndex);
                    }
                }
                // get player state from service
                newPlaylist.playbackState = audioService.getState();
            }
            // Example: the service index is -1 while its current item sits at 6 in the reloaded
            // list; indexOf returns 6, and the new list's cursor moves to 6 before the service
            // takes it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The saved preference decides, and an unset key reads as OFF. The playlist, service and OFF
     * fallbacks apply only if loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The saved preference decides, and an unset key reads as SEQUENTIAL. The playlist, service
     * and SEQUENTIAL fallbacks apply only if loadShufflePref returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Both the handler and the time view must exist; the view is left visible after the blinking
     * stops.
     */
    private void hideTitleBlink() {
        if(blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; the text is dropped if the layout has no such
     * view.
     */
    private void setCurrentTime(String timeString) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * setRepeatMode stores the constant's name; valueOf throws for any stored text that is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Pause shows only if playing and the service holds this playlist; in every other case play
     * shows.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrent();
        if(playButton == null) {
          playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
          if(showPause) {
            playButton.setVisibility(View.GONE);
          } else {
            playButton.setVisibility(View.VISIBLE);
          }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
              pauseButton.setVisibility(View.VISIBLE);
            } else {
              pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and a phone for the ringtone type; each failure shows its own toast.
     * SetRingtoneService then gets the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if(isStorageMounted()) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage does not.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below API level M, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then asks the user. OK opens the system WRITE_SETTINGS page for this
     * package with request code 50, which onActivityResult answers; any other button or a cancel
     * drops the request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // open the system page for granting WRITE_SETTINGS
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.PrilaTo.davidguettamp3popularsong"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shared guard: true only when the service and the playlist both exist and the playlist is the
     * same as the service's.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as not a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Update controls from preferences
     */
    private void updateButtonsFromPrefs() {
        // update shuffle and repeat indicators
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sequential resets the icon and dims it; shuffle only brightens it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon. In ALL_TRACKS the second setColorFilter replaces the
     * first, so the icon ends up in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.
                            getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the preferences; commit writes
     * synchronously. The menu callers pass null text, so only the button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String snackbarText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(snackbarText != null && snackbarText.length() > 0) {
            showToast(snackbarText);
        }
    }

    /**
     * The local playlist is shuffled when SHUFFLE is chosen. The service's list is shuffled only
     * when its order differs from the local one, so a shared instance is not shuffled twice.
     * Without a local playlist the service's list is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String snackbarText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // show message
        if(snackbarText != null && snackbarText.length() > 0) {
            showToast(snackbarText);
        }
    }

    /**
     * A named preferences file for the modes, unlike getPreferences in saveListPosition, which is
     * private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.PrilaTo.davidguettamp3popularsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A null URI counts as bad, so no fetch starts for it.
     */
    private boolean isNotLastBadUrl(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadUrl);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * cache's path for it.
     */
    private boolean isCachedFile(String filename) {
        boolean result = false;
        if(audioCacheService != null &&
                filename != null && filename.length() > 0) {
            File cachedFile = new File(
                    audioCacheService.
                            getCachedPath(filename));
            result = cachedFile.exists();
        }
        return result;
    }

    /**
     * One click listener serves both OK and Cancel, so it must switch on which.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener
                                           onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // build alert
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A -1 (no fully visible row) is stored as 0. It also stores the playback state and current
     * index; restoreListPosition reads only the row.
     */
    private void saveListPosition() {
        // save list position and playback state
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Scrolls to the saved row, or to 0 when none is saved.
     */
    private void restoreListPosition() {
        // restore last position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Asynchronous task to update cache for current playlist.
     * <p>
     * Notifies adapter of any changes.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads the activity's playlist and services from the
         * worker thread and returns true if any cache entry changed; onPostExecute then redraws
         * the rows.
         */
        Audio542899 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean result = false;

            // check if playlist exists or cache service is not active
            if(activity.playlist == null || activity.audioCacheService == null) {
                return result;
            }

            // A cached file counts as usable only when isCacheAvailable is true and the file
            // exists; isConnected gates restarting queued downloads.
            boolean onWifi = ConnectivityChecker.isCacheAvailable();
            boolean onNetwork = ConnectivityChecker.isConnected();

            // if we have a service reference
            if(activity.audioService != null) {
                // For another playlist the current item is AudioItem.empty(), so no row counts as
                // current.
                boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = isSamePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                // loop on each item
                int size = activity.playlist.size();
                // For each row it reconciles the cached flag with the file, restarts queued
                // downloads when online, and marks stale PLAYING or STREAMING rows STOPPED. It
                // then sets the current row to STREAMING, PLAYING or PAUSED from the service. Each
                // pass checks isCancelled so onStop can end it early.
                for(int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if(item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    // if URI is in cache
                    if(activity.audioCacheService.hasItem(uri)) {
                        // refresh cache item
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // If the flag is on but the file is unusable, the flag is cleared. If the
                        // flag is off but the status is DOWNLOADED, the flag is set when the file
                        // is usable; otherwise the status resets to NONE.
                        if(cacheItem.cached) {
                            // clear the flag if the cached file is not usable
                            if(!(onWifi && activity.isCachedFile(cacheItem.savedFileName))) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                result = true;
                            }
                        } else {
                            // if downloaded
                            if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if(onWifi && activity.isCachedFile(cacheItem.savedFileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                        // update item status as needed
                        CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
                        // Queued downloads restart only on a network and only for downloadable,
                        // non-live items. A PLAYING or STREAMING row that is not the service's
                        // current item becomes STOPPED.
                        if(onNetwork && cacheItemStatus == CacheItem.CacheStatus.QUEUED) {
                            // restart queued downloads of downloadable, non-live items
                            if(item.isDownloadable() &&
                                    !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if(cacheItemStatus == CacheItem.CacheStatus.PLAYING ||
                                cacheItemStatus == CacheItem.CacheStatus.STREAMING) {
                            // item is marked as playing but is not the current item
                            if(!isSamePlaylist || !isCurrentItem) {
                                // set status to stopped
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                result = true;
                            }
                        }
                    }

                    // correct the state if this is the current item
                    if(isSamePlaylist && isCurrentItem) {
                        // if playing
                        if(activity.audioService.isPlaying()) {
                            // if streaming
                            if(activity.audioService.isStreaming()) {
                                // set to streaming
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheStatus.STREAMING);
                            } else {
                                // set to playing
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheStatus.PLAYING);
                            }
                            result = true;
                        } else if(activity.audioService.isPaused()) {
                            // set to paused
                            activity.audioCacheService.setItemStatus(uri,
                                    CacheItem.CacheStatus.PAUSED);
                            result = true;
                        }
                    }
                }
            } else {
                // loop on each item
                int size = activity.playlist.size();
                // Without the service only the cached flags are reconciled; playing states stay as
                // they are.
                for(int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if(item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if(activity.audioCacheService.hasItem(uri)) {
                        // refresh cache item
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if(cacheItem.cached) {
                            // clear the flag if the cached file is not usable
                            if(!(onWifi && activity.isCachedFile(cacheItem.savedFileName))) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                result = true;
                            }
                        } else {
                            // if downloaded
                            if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if(onWifi && activity.isCachedFile(cacheItem.savedFileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object data) {
            // if something changed
            if(!isCancelled() && (Boolean) data && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    // refresh adapter
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
