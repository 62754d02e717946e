/*
 * Shows a playlist of audio tracks in a RecyclerView with a transport bar, and drives playback
 * through a bound AudioService and caching through a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or, when it is expandable, asks
 * Audio542900_PlaylistManager for it; that manager's broadcasts later hand the result over through
 * getCurrentPlaylist. onStart binds both services and registers three local receivers, and onStop
 * undoes all of this. When the audio service connects, the activity adopts or overwrites the
 * service's playlist and runs any pending autoplay. Shuffle and repeat modes are kept in a private
 * preferences file and copied onto both the local and the service playlists.
 */
package com.PrilaTo.davidguettamp3popularsong;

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
import android.graphics.PorterDuff;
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

import com.PrilaTo.davidguettamp3popularsong.AudioService.PlaybackState;
import com.PrilaTo.davidguettamp3popularsong.CacheItem.CacheStatus;
import com.PrilaTo.davidguettamp3popularsong.Playlist.AdvanceReason;
import com.PrilaTo.davidguettamp3popularsong.Playlist.ExpandMode;
import com.PrilaTo.davidguettamp3popularsong.Playlist.PlaylistExpander;
import com.PrilaTo.davidguettamp3popularsong.Playlist.RepeatMode;
import com.PrilaTo.davidguettamp3popularsong.Playlist.ShuffleMode;

/**
 * This is the audio list activity.
 */
public class Audio542900 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  /**
   * Static, so all instances share it; only isParentReachable uses it, asking whether the parent
   * activity can be reached under the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  
  private static boolean retainPlaybackState = true;
  
  /**
   * -1 means the app name resource has not been looked up yet; onCreate fills it from AppInfo
   * once, and both share paths pass it to AppInfo.getAppName for the fallback message.
   */
  int appNameResId = -1;
  /**
   * Last text given to setTrackTitle, even when no title view exists yet. It is saved and restored
   * with the instance state, and several paths compare it with the no_track string to decide
   * whether the shown title may be overwritten.
   */
  private String statusText;
  /**
   * Swatch colour from onToolbarSwatchReady, painted as the background of the music controls
   * layout.
   */
  private int toolbarColor;
  
  /**
   * Null until onServiceConnected, and cleared again only in onDestroy; nearly every playback path
   * checks it before use.
   */
  private AudioService audioService;
  /**
   * serviceBound turns true once the connection arrives. serviceBinding is set just before
   * bindService and stays set until onStop. Together they keep onStart and playTrackAt from
   * binding twice, and let onStop unbind a bind that is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
   * it from being registered twice.
   */
  private AudioServiceReceiver stateReceiver;
  /**
   * Filled by cacheServiceConnection; many context-menu actions fall back to starting
   * AudioCacheService with an intent when this is still null.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * The playlist shown in the list. It is replaced by the manager's playlist on the LOADED or
   * EXPANDED broadcasts, and by the service's own instance when onServiceConnected finds the two
   * are the same playlist.
   */
  private Playlist playlist;
  private AudioCacheApi cacheListener;

  private PlaylistManagerReceiver playlistReceiver;
  
  /**
   * Sound kind (1 ringtone, 2 notification, 3 alarm) and track index kept across the permission
   * prompts; -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerSource = PlayerType.STREAM;
  
  /**
   * One Toast is reused, so a new message replaces the text of the one already showing instead of
   * queuing another.
   */
  private Toast toast = null;
  /**
   * Both colours are replaced by applyThemeColors, which onCreate calls with -1 and
   * onToolbarSwatchReady calls with the swatch's text colour.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  
  /**
   * The first four flags gate the matching context-menu entries and their handlers;
   * shareMenuEnabled decides whether the options menu keeps its share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  
  /**
   * True when the track resource arrays need expansion by Audio542900_PlaylistManager; it decides
   * whether the playlist is loaded, saved in onStop and re-expanded on restart.
   */
  private boolean playlistExpandable;
  /**
   * shouldAutoPlay is true only for a fresh create that did not come from the notification.
   * autoPlayTrack holds the index from the AutoPlayTrack extra, or -1 for none. The first place
   * that has both a playlist and a service consumes them and resets both.
   */
  private boolean shouldAutoPlay;
  private int autoPlayTrack = -1;
  
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean isRetaining;
  
  /**
   * Toggled by blinkRunnable on each run, so the current-time label alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Bound to the thread that builds the activity; showTrackInfo and onPrepareDialog post dialog
   * work through it.
   */
  private final Handler handler = new Handler();

  /**
   * Looked up again by updatePlaybackViews and nulled in onStop; progressRunnable stops
   * rescheduling itself once it is null.
   */
  private SeekBar seekBar;
  /**
   * Rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * View caches filled lazily by setCurrentTime, setTotalTime and setTrackTitle. trackTitleView is
   * also nulled on purpose, so the next updatePlaybackViews rewrites the title.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Held in fields because updatePlayPauseButtons switches their visibility so that exactly one of
   * them shows.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh menu item while the menu shows it. It is null before onCreateOptionsMenu and when
   * needRefresh has removed the item.
   */
  private MenuItem refreshItem;
  /**
   * needRefresh keeps the refresh item in the menu, and is true for expandable playlists.
   * refreshPending records that progress should show before the menu item exists, so
   * onCreateOptionsMenu can apply it later.
   */
  private boolean needRefresh;
  private boolean refreshPending;
  
  /**
   * All three receivers register with this local manager, so only broadcasts sent inside this app
   * reach them.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Started each time the cache service connects and cancelled in onStop.
   */
  private PlaylistCacheSyncTask cacheTask;
  
  /**
   * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Values shown in the track info dialog. They are written by showTrackInfo, kept in the instance
   * state, and showingTrackInfo says whether the dialog is open.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * pendingItem is the track whose info dialog 3 is fetching, and infoTask is the running lookup.
   * Both are cleared when the lookup ends or is cancelled.
   */
  AudioItem pendingItem;
  CacheTask infoTask;
  /**
   * Declared volatile, so writes from any thread are visible here; onPrepareDialog skips the
   * lookup for a live stream whose path equals it.
   */
  volatile String lastBadUrl;

  
  @Override
  protected boolean isDetailActivity() { return false; }
  
  @Override
  protected boolean isToolbarEnabled() { return true; }
  
  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
  
  @Override
  public String[] getParentClassNamesArray() {
    // Class names of the possible parent activities come from this string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected void setContentView() {
    // Inflates audio_main; onCreate expects it to hold the recycler view and the music_controls
    // stub.
    setContentView(R.layout.audio_main);
  }
  
  @SuppressWarnings("deprecation")
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio542900_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The local broadcast manager must exist before onStart registers the receivers.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio542900_activity_title);
    
    // NO_ID keeps the inflated root's own id from its layout instead of giving it the stub's id;
    // if inflation yields nothing, the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null) stub.setVisibility(View.GONE);
    }
    
    // Each control may be missing from the layout, so every lookup is null-checked before the
    // activity is attached as its click listener.
    if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
    if (playButton != null) { playButton.setOnClickListener(this); }
    if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
    if (pauseButton != null) { pauseButton.setOnClickListener(this); }
    ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
    if (previousButton != null) { previousButton.setOnClickListener(this); }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) { nextButton.setOnClickListener(this); }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) { repeatButton.setOnClickListener(this); }
    
    // The recycler view is used without a null check here and in later methods, so the layout must
    // contain it.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // A fixed size lets the list skip a relayout of itself when its contents change.
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // -1 marks the id as not yet resolved; it is fetched only once.
    if (appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }

    boolean gettingTrackInfo = false;
    // Restores everything onSaveInstanceState wrote. The key strings must match that method
    // exactly, or the values silently come back as defaults.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      
      // The key reads exactly as written here and must stay identical to the one used in
      // onSaveInstanceState.
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pendingItem means a track info lookup was running when the activity was torn down;
      // the playlist request below then passes a zero max age.
      if (pendingItem != null) { gettingTrackInfo = true; }
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      // Puts the last status text back in the title bar before the service connects.
      if (statusText != null) { setTrackTitle(statusText); }
      
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) { 
      // The extra is honoured only on a fresh create; on recreation, for example after rotation,
      // it is -1, so a restored activity does not restart playback.
      autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Example: a first launch from the launcher gives true, while a recreation or a launch with
    // fromNotification gives false.
    shouldAutoPlay = savedInstanceState == null && !fromNotification;
    
    // When the manager is already loading or expanding, no second request is made; its broadcast
    // will deliver the playlist to playlistReceiver.
    if (Audio542900_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        // Expandability is worked out only on a fresh create; on recreation it comes from the
        // saved state.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio542900_track_types, R.array.Audio542900_track_files);
        needRefresh = playlistExpandable;
      }
      // Shows the progress spinner for an expansion that is already running.
      if (Audio542900_PlaylistManager.isExpanding(this)) { showRefreshAction(); }
    }
    else {
      // Otherwise an expandable playlist is requested through the manager, while a plain one is
      // built right here.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio542900_track_types, R.array.Audio542900_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // canExpire is false while the info dialog is open or its lookup is running, and then 0 is
        // passed instead of one day.
        boolean canExpire = !showingTrackInfo && !gettingTrackInfo;
        long maxAgeMillisecs = canExpire ? 86400000 : 0; // max age = 86400000 millisecs = 1 day
        requestPlaylistLoad(maxAgeMillisecs);
      }
      else {
        // Builds the playlist from the four resource arrays under the id "Audio542900/playlist_6",
        // the same id expandPlaylist uses, with the saved shuffle and repeat modes.
        PlaylistExpander playlistBuilder = new PlaylistExpander(this);
        playlistBuilder.id = "Audio542900/playlist_6";
        PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio542900_track_files, 
                                     R.array.Audio542900_track_titles, 
                                     R.array.Audio542900_track_descriptions, R.array.Audio542900_track_types);
        resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.activityClassName = this.getClass().getName();
        playlist = resourceBuilder.build();
        
        // Attaches or updates the adapter; it can also start autoplay if the service is already
        // connected.
        refreshPlaylistView();
      }
    }
    
    // Set this so the hardware volume keys raise and lower media volume instead of ringtone volume
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    
    // Load the content ad
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    // The current rotation is stored in lastRotation; the display lookup is null-checked first.
    Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) { lastRotation = display.getRotation(); }
    
    // -1 asks applyThemeColors to take colours from the toolbar theme rather than from a swatch.
    applyThemeColors(-1);
  }
  
  private boolean isNotLastBadUrl(String url) {
    // A null URL gives false; any other URL gives true unless it equals lastBadUrl.
    return (url == null) ? false : !url.equals(lastBadUrl);
  }
  
  // Remember that the instance is being retained across a configuration change
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Flags the retention first, then lets the base class supply the object that is actually kept.
    isRetaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  private SharedPreferences getAppPreferences() {
    // This named file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from getPreferences,
    // which restoreListPosition and saveListPosition use.
    return getSharedPreferences("com.PrilaTo.davidguettamp3popularsong.AudioActivity", MODE_PRIVATE);
  }
  
  private RepeatMode loadRepeatMode() {
    SharedPreferences preferences = getAppPreferences();
    // A missing key yields OFF; a stored string that names no constant makes valueOf throw. The
    // result is null only when the preferences object is null.
    return preferences != null ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
  }
  
  private ShuffleMode loadShuffleMode() {
    SharedPreferences preferences = getAppPreferences();
    // A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
    return preferences != null ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  /**
   * The fallbacks (playlist, then service, then OFF) apply only when loadRepeatMode returns null.
   * Normally the stored value, or its OFF default, wins over what the playlist or service holds.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else { 
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Same order as getRepeatMode: a stored value or its SEQUENTIAL default wins, and the playlist,
   * the service and SEQUENTIAL are used only when the preferences are unavailable.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else { 
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Scrolls to the index saved by saveListPosition; with nothing saved the list goes to position
   * 0.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences == null) return;
    
    int index = preferences.getInt("listIndex", 0);
    if (layoutManager != null) {
      layoutManager.scrollToPosition(index);
    }
  }
  
  private void saveListPosition() {
    if (layoutManager == null) return;
    
    // If no row is fully visible, INVALID_POSITION (-1) is returned and replaced by 0, so
    // restoreListPosition never scrolls to -1.
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == android.widget.ListView.INVALID_POSITION) { index = 0; }

    // Save the list position and the state of the player
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences == null) return;
    
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) return;
    
    editor.putInt("listIndex", index);

    // The playback state and current index are stored alongside the scroll index whenever a
    // playlist exists.
    if (playlist != null) {
      editor.putString("playerState", playlist.playbackState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }

    // commit writes synchronously before returning.
    editor.commit();
  }

  @Override
  public void onStart() {
    super.onStart();
    
    // Re-read on every start, so a changed player preference takes effect after returning to the
    // activity.
    playerSource = PodcastPreferences.getPlayerType(this);
    
    // Binds only when neither bound nor already binding. The START action carries player type 0,
    // and BIND_AUTO_CREATE creates the service if it is not running.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent service = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.START", null, this, AudioService.class);
      service.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
      bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // The cache service binding is tracked by cacheBound alone, which is set in
      // onServiceConnected.
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Register our broadcast receivers
    if (stateReceiver == null) {
      // Playback broadcasts: state, now-playing text, seek position, track change and error.
      // AudioServiceReceiver acts on all of these except TRACK_CHANGED.
      IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.TRACK_CHANGED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      stateReceiver = new AudioServiceReceiver();
      if (stateReceiver != null) { broadcastManager.registerReceiver(stateReceiver, filter); }
    }
    
    if (ringtoneReceiver == null) {
      // Results from SetRingtoneService, success or error.
      IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) { broadcastManager.registerReceiver(ringtoneReceiver, filter); }
    }
    
    if (playlistReceiver == null) {
      // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
      IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) { broadcastManager.registerReceiver(playlistReceiver, filter); }
    }
    
    // Before the service connects, this shows the idle state (disabled seek bar, 0:00, no_track);
    // onServiceConnected calls it again.
    updatePlaybackViews();
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();
    
    // An expandable playlist is saved on every stop, unless the manager is already saving or
    // expanding.
    if (playlistExpandable && !Audio542900_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    // true interrupts a background sync that is still running; onPostExecute then skips the list
    // refresh.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    // A bind that is still pending is unbound too. Both flags are reset so the next onStart binds
    // again, but audioService keeps its reference until onDestroy.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    
    // Each receiver is nulled after unregistering, so onStart registers a fresh one.
    if (stateReceiver != null) { broadcastManager.unregisterReceiver(stateReceiver); stateReceiver = null; }
    if (ringtoneReceiver != null) { broadcastManager.unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
    if (playlistReceiver != null) { broadcastManager.unregisterReceiver(playlistReceiver); playlistReceiver = null; }
    
    // Dropping the seek bar reference also stops progressRunnable from posting itself again; both
    // views are looked up anew later.
    trackTitleView = null;
    seekBar = null;
    
    // Clears the spinner and refreshPending, so the menu does not show progress after a restart.
    hideRefreshAction();
  }
  
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Together with the fields below, these are the values onCreate restores; each key must match
    // its read there.
    if (pendingItem != null) { outState.putParcelable("GettingTrackInfo", pendingItem); }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is left out and onCreate reads its default 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) { 
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react to a restart. EXPANDED triggers a fresh expansion, SAVED
    // requests a load with a one-day max age, and any other status does nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio542900_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }
  
  @Override
  public void onPause() {
    // The list position is saved on every pause, so restoreListPosition works after a stop or a
    // recreation.
    super.onPause();
    saveListPosition();
    isRetaining = false;
  }
  
  @Override
  public void onDestroy() {
    // Cancels any running track info lookup and drops the service reference before the base
    // teardown.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    
    pendingItem = null;
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Repeats the content ad load from onCreate once the delayed ad load fires.
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * SEQUENTIAL shows the shuffle icon in the secondary colour. SHUFFLE keeps the current drawable
   * and tints it in the primary colour. Any other value resets to the icon in the secondary colour
   * and returns early.
   */
  private void updateShuffleButton(ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    int color;
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private void setShuffleMode(ShuffleMode shuffleMode, String toastString) {
    if (playlist != null) {
      // Turning shuffle on reorders the local playlist straight away; turning it off only records
      // the mode.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) { playlist.shuffle(); }
    }

    // The service's playlist gets the same mode. It is reshuffled only when there is no local
    // playlist or its order differs from the local one, so a shared, already shuffled order is not
    // shuffled a second time.
    Playlist playbackPlaylist = audioService != null ? audioService.getPlaylist() : null; 
    if (playbackPlaylist != null) {
      playbackPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        if (playlist == null || !playbackPlaylist.hasSameOrder(playlist)) {
          playbackPlaylist.shuffle();
        }
      }
    }

    // The indicator, then the stored PLAYLIST_MODE, are updated, and a toast is shown only for a
    // non-empty message (menu paths pass null).
    updateShuffleButton(shuffleMode);
    
    SharedPreferences preferences = getAppPreferences(); 
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit(); 
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name()); 
        editor.commit();
      }
    }
    if (toastString != null && toastString.length() > 0) { showToast(toastString); }
  }

  /**
   * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
   * primary colour and ALL_TRACKS the repeat icon in the primary colour. The final SRC_IN filter
   * decides the tint shown.
   */
  private void updateRepeatButton(RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    
    int color;
    if (repeatButton != null) {
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode first, then the local playlist, the indicator and REPEAT_MODE in the
   * preferences; a non-empty message is shown as a toast.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastString) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    
    if (playlist != null) playlist.repeatMode = repeatMode;
    
    updateRepeatButton(repeatMode);
    SharedPreferences preferences = getAppPreferences(); 
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit(); 
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name()); 
        editor.commit();
      }
    }
    if (toastString != null && toastString.length() > 0) { showToast(toastString); }
  }
  
  /**
   * Brings the seek bar, times, title and play/pause buttons in line with the service. Without a
   * service, or while the service plays a different playlist, everything shows the idle state.
   */
  private void updatePlaybackViews() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // Refreshes the rows so none stays marked as playing.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
      else {
        // we're playing... update the seek bar and the play/pause buttons
        seekBar.setEnabled(true);
        // With a track loaded the bar's max is set to the duration before the progress is applied,
        // so the progress is not clamped by a stale max.
        if (audioService.hasTrack()) {
          // we're not stopped
          seekBar.setMax(audioService.getDuration());
          // Update the track title
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          String timeString = null;
          int position = audioService.getCurrentPosition();
          // -1 from the service means the position is unknown; the bar and label then show the
          // start.
          if (position != -1) {
            seekBar.setProgress(position);
            timeString = TimeFormatter.format(position);
          }
          else {
            seekBar.setProgress(0); timeString = "0:00";
          }
          setCurrentTime(timeString);
          
          // A duration of -1 likewise shows 0:00.
          int duration = audioService.getDuration();
          timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTime(timeString);

          if (audioService.isPlaying()) {
            // the MediaPlayer is playing... post a progress update runnable
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          // we're stopped... reset the seek bar to the beginning
          seekBar.setProgress(0);
        }
        // A new listener is attached on every call. A user drag seeks the service only while it
        // plays this playlist, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // Nothing
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Nothing
          }
        });

        // Final button state from the service; updatePlayPauseButtons also checks the playlist.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }
  
  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only while the service is playing and playing this playlist; in every
    // other case the play button shows.
    boolean play = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
    if (playButton != null) {
      if (play) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
    if (pauseButton != null) {
      if (play) { pauseButton.setVisibility(View.VISIBLE); }
      else { pauseButton.setVisibility(View.GONE); }
    }
  }
  
  private void savePlaylist() {
    // The playlist travels to the manager through its static setCurrentPlaylist, set before the
    // SAVE service starts, together with the JSON file name.
    Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.action.SAVE", null, 
        this, Audio542900_PlaylistManager.class);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542900_playlist.json");
    Audio542900_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Asks the manager service to load the saved JSON playlist. The max age is passed as given (one
   * day, or 0 from onCreate), and the answer arrives as a LOADED or NOT_LOADED broadcast.
   */
  private void requestPlaylistLoad(long maxAgeMillisecs) {
    // Get the playlist
    Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.action.LOAD", null, 
        this, Audio542900_PlaylistManager.class);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME",
                    "Audio542900_playlist.json");
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }
  
  private void expandPlaylist() {
    // Uses the application context so the service intent does not refer to this activity.
    Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.action.EXPAND", null, 
        getApplicationContext(), Audio542900_PlaylistManager.class);

    // Unlike onCreate, no tracks are added; the manager fills this playlist from the four resource
    // ids below. It keeps the same id and the saved modes, and the activity class name is stored
    // with it.
    PlaylistExpander playlistBuilder = new PlaylistExpander(this);
    playlistBuilder.id = "Audio542900/playlist_6";
    playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.activityClassName = this.getClass().getName();
    Audio542900_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542900_track_files);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542900_track_titles);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542900_track_descriptions);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542900_track_types);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542900_playlist.json");
    // The manager is asked to save after expanding, which is why the EXPANDED handler does not
    // call savePlaylist itself.
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    
    // Shows the spinner now, or marks it pending until the menu exists; the EXPANDED or ERROR
    // broadcast hides it.
    showRefreshAction();
  }
  
  private void refreshPlaylistView() {
    if (recyclerView == null) return;
    
    // The adapter is created once with this activity as click and context-menu listener; later
    // calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, 
                                                    R.layout.audio_list_row_audio542900);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) { adapter.setPlaylist(playlist); }
    }
    
    // Restored after the data is set, so the saved index can be scrolled to.
    restoreListPosition();

    if (playlist != null && audioService != null) {
      // An explicit autoPlayTrack takes precedence over shouldAutoPlay. Both are cleared even when
      // nothing starts, so autoplay is tried only once.
      if (autoPlayTrack >= 0) {
        boolean isTrackChanging = !playlist.isSameAs(audioService.getPlaylist());
        // Playback starts only when the service is stopped, or paused on another playlist.
        // Example: paused on this same playlist, nothing starts and the paused track is kept.
        if (audioService.isStopped() || (audioService.isPaused() && isTrackChanging)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1; shouldAutoPlay = false;
      }
      else if (shouldAutoPlay) {
        boolean isTrackChanging = !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && isTrackChanging)) {
          playTrackAt(0);
        }
        shouldAutoPlay = false;
      }
    }
  }
  
  // Makes the service use the new playlist, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Both a service and a new playlist are needed; otherwise the service is left untouched.
    if (audioService == null || newPlaylist == null) return;
    
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.sync();
      // Callers assign newPlaylist to the playlist field first, so this compares the service list
      // with the new one. When they differ and are not the same playlist either, the method
      // returns and the service keeps its own list.
      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSameAs(newPlaylist)) return;
        
        // The service's index is trusted only when it points at the item the service is really
        // playing. Otherwise the item is searched in the new list, by item and then by URI; with
        // no current item the index is -1.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) { index = newPlaylist.indexOfUri(currentItem.uri); }
          }
          else {
            index = -1;
          }
        }
        // An index of -1 or out of range leaves the new playlist's current index as it was.
        if (newPlaylist.isValidIndex(index)) { newPlaylist.setCurrentIndex(index); }
      }
      // The new playlist takes over the service's playback state, so the list shows the same
      // state.
      newPlaylist.playbackState = audioService.getState();
    }
    // Also reached when the service has no playlist at all; startPosition is reset on every swap.
    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }
  
  private void setAsSound(int position, int soundType) {
    // Checks run in this order: mounted storage, a playlist, an item at the position, not a live
    // stream, and telephony for ringtones. Each failure shows its own toast.
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type; its outcome is broadcast to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 
                     Toast.LENGTH_LONG).show();
    }
  }
  
  private void showRefreshAction() {
    // With the menu item present the progress view is attached at once. Otherwise refreshPending
    // records the request, and onCreateOptionsMenu applies it later.
    boolean animate = true;
    if (refreshItem != null) { android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress); animate = false; }
    refreshPending = animate;
  }
  
  private void hideRefreshAction() {
    // A null action view brings back the item's normal icon.
    if (refreshItem != null) { android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null); }
    refreshPending = false;
  }
  
  private void applyThemeColors(int color) {
    // -1 means take the primary text colour from the toolbar theme. If no toolbar theme is set,
    // primaryColor keeps its previous value.
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    }
    else {
      primaryColor = color;
    }
    
    // The secondary color is derived from the toolbar theme when one is set
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
    }
    
    // Play, pause, previous, next, title and times use the primary colour; the shuffle and repeat
    // indicators use the secondary colour.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) { playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) { pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
    
    TextView track = (TextView)findViewById(R.id.track_title);
    if (track != null) { track.setTextColor(primaryColor); }
    TextView current = (TextView)findViewById(R.id.time_current);
    if (current != null) { current.setTextColor(primaryColor); }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) { prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) { nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }

    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) { shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) { repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

    TextView total = (TextView)findViewById(R.id.time_total);
    if (total != null) { total.setTextColor(primaryColor); }
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A -1 swatch leaves the controls' background unchanged, while the text colour is always
    // passed on; -1 there makes applyThemeColors use the theme.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor); 
  }
  
  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException, and setAsSound only passes these three.
   */
  private String getSoundTypeName(int soundType) {
    int nameId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
    }
    return getString(nameId);
  }
  
  private void stopBlinking() {
    // Stops the blinker and forces the time label visible, so it cannot stay hidden in the middle
    // of a blink.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }    
  }
  
  private String describeTrack(AudioItem item) {
    // With title "T", artist "A", album "B" and no year the text is "T (A, B)"; album "B" and year
    // "Y" without an artist give "T (B, Y)". A web URL appends its path after a space. An empty
    // title falls back to the path alone, and a null item to an empty string; listening_to wraps
    // a text that is not empty.
    String description = "";
    if (item != null) {
      description = item.title;
      if (description != null && description.length() > 0) {
        String artistName = item.artist;
        String albumName = item.album;
        String albumYear = item.year;
        boolean hasArtist = artistName != null && artistName.length() > 0;
        boolean hasAlbum = albumName != null && albumName.length() > 0;
        boolean hasYear = albumYear != null && albumYear.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          description += " (";
          if (hasArtist) {
            description += artistName;
            if (hasAlbum) description += ", " + albumName;
            if (hasYear) description += ", " + albumYear;
          }
          else if (hasAlbum) {
            description += albumName;
            if (hasYear) description += ", " + albumYear;
          }
          else if (hasYear) {
            description += albumYear;
          }
          description += ")";
        }
        if (item.hasRemoteUri()) {
          if (description.length() > 0) description += " ";
          description += item.uri;
        }
      }
      else {
        description = "";
        if (item.uri != null && item.uri.length() > 0) { description = item.uri; }
      }
    }
    description = description.length() == 0 ? description : getString(R.string.listening_to, description);
    return description;
  }

  private void showToast(String message) {
    // Empty or null messages are ignored; the toast is created on first use and its text is
    // replaced afterwards.
    if (message != null && message.length() > 0) {
      if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the title view cannot be found, so the text survives into
    // the saved state.
    statusText = title;
    if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
    if (trackTitleView != null) { trackTitleView.setText(title); }
  }
  
  private void playTrackAt(int position) {
    // The local selection moves first, so rows and the play button refer to this index.
    if (playlist != null) { playlist.setCurrentIndex(position); }
    
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item comes from the adapter. Without an item, or without a connected service, nothing is
    // sent.
    AudioItem playlistItem = adapter != null ? adapter.getItem(position) : null;
    if (playlistItem != null && audioService != null) {
      // The service is given this playlist, starts at position 0 and has resume disabled before
      // the play intent carries the track index.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeEnabled(false);
      
      Intent intent = new Intent(audioService.getPlayAction(),
                                 null, 
                                 this,
                                 audioService.getClass());
      intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached title view makes updatePlaybackViews rewrite the title for the new
      // track.
      trackTitleView = null;
      
      // If the service is not bound yet, the play intent is also used to bind; onServiceConnected
      // then refreshes the views.
      if (!serviceBound) {
        serviceBinding = true; 
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackViews();
      }
    }
  }
  
  private boolean canWriteSettings() {
    // Before Android M no special grant is needed, so this returns true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports no
    // telephony.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  private void setCurrentTime(String time) {
    if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
    if (currentTimeView != null) { currentTimeView.setText(time); }
  }
  
  private void setTotalTime(String time) {
    if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
    if (totalTimeView != null) { totalTimeView.setText(time); }
  }

  private boolean isPlayingThisPlaylist() {
    // True only when a service and a playlist exist and the service holds the same playlist.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }
  
  // Checks whether the cached file for the given cache filename exists
  private boolean hasCachedFile(String filename) {
    // Null or empty names, or an unbound cache service, give false; otherwise the file at the
    // cache service's path for the name must exist.
    return cacheService != null && filename != null && filename.length() > 0 &&
           new File(cacheService.getCachedPath(filename)).exists();
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Dialog 2 shows track info and dialog 3 shows progress while the info is fetched; other ids
    // go to the base class.
    switch(id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        
          dialog = new android.support.v7.app.AlertDialog.Builder(this)
                           .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             // Both OK and cancel clear showingTrackInfo, so the dialog is not
                             // reopened after a recreation.
                             @Override
                             public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                           })
                           .setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                           }).create();
          break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the lookup, clears pendingItem and removes the dialog, so the next
        // showDialog(3) builds a fresh one and runs onPrepareDialog again.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true); infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled from the trackInfo fields. Each section (heading, divider line, text) is
    // shown only when its value is non-empty and hidden with GONE otherwise.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows the track_has_no_title string instead.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : 
                                                   getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
          if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
          if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
        }
        else {
          if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
          if (artistLine != null) { artistLine.setVisibility(View.GONE); }
          if (artistText != null) { artistText.setVisibility(View.GONE); }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
          if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
          if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
        }
        else {
          if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
          if (albumLine != null) { albumLine.setVisibility(View.GONE); }
          if (albumText != null) { albumText.setVisibility(View.GONE); }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
          if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
          if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
        }
        else {
          if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
          if (yearLine != null) { yearLine.setVisibility(View.GONE); }
          if (yearText != null) { yearText.setVisibility(View.GONE); }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
          if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
          if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
        }
        else {
          if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
          if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
          if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
          if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
          if (descriptionText != null) { 
            descriptionText.setText(trackInfoDescription); 
            descriptionText.setVisibility(View.VISIBLE);
            
            // The scroll restore is posted, so it runs after the dialog lays out its content;
            // before layout scrollTo would have no effect.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
          if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
          if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
        }
      }
    }
    else if (id == 3) {
      // Dialog 3 starts the lookup for pendingItem. The item is copied into a final local so the
      // posted runnables can use it.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // For a live stream a lookup runs only when its path differs from lastBadUrl; otherwise
          // empty info is shown at once.
          if (isNotLastBadUrl(item.uri)) {
            pendingItem = item;
            Downloads.Listener callback = new Audio542900_TrackLoadListener(this, item);
            Downloads infoTask = new Downloads(callback);
            this.infoTask = infoTask;
            infoTask.execute(item.uri);
          }
          else {
            showTrackInfo(item, TrackData.empty());
          }
        }
        else {
          // Other tracks use Audio542900_InfoLoadCallback; assets are opened through the asset
          // manager and anything else is downloaded by its URI.
          pendingItem = item;
          InfoCallback callback = new Audio542900_InfoLoadCallback(this, item);
          if (item.isAsset()) {
            TrackInfoTask infoTask = new TrackInfoTask(callback);
            this.infoTask = infoTask;
            try {
              // With folder "music" and URI "a.mp3" the asset path is "music/a.mp3"; a null or
              // empty folder leaves the URI as it is.
              String fullPath = item.uri;
              String playlistFolder = playlist.folder; 
              if (playlistFolder != null && !"".equals(playlistFolder)) {
                fullPath = playlistFolder + "/" + fullPath;
              }
              infoTask.execute(getAssets().openFd(fullPath));
            }
            catch (IOException ex) {
              // If opening the asset fails, the lookup state is cleared and empty info is posted,
              // so the progress dialog is still replaced.
              ex.printStackTrace();
              this.infoTask = null;
              pendingItem = null;
              if (handler != null) { 
                handler.post(new Runnable() {
                  @Override
                  public void run() { showTrackInfo(item, TrackData.empty()); }
                }); 
              }
            }
          }
          else {
            DownloadTask infoTask = new DownloadTask(callback);
            this.infoTask = infoTask;
            infoTask.execute(item.uri);
          }
        }
      }
      else if (handler != null) {
        // With no pending item a failure task is posted instead of a lookup.
        handler.post(new Audio542900_InfoFailedTask(this));
      }
    }
  }
  
  /**
   * Clears the lookup state at once, then on the handler thread removes the progress dialog, fills
   * the fields for dialog 2 and shows it. TrackData.empty() is compared by identity.
   */
  void showTrackInfo(final AudioItem item, final TrackData trackData) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcastInfo = "";
          // Set the title for the dialog
          if (trackData == null || trackData == TrackData.empty()) {
            // With no data, only the item's title is used and the stream section stays empty.
            trackInfoTitle = item.title;
          }
          else {
            String lineSep = System.getProperty("line.separator"); 
            // Example: title "T" with song "S" gives "T", two line separators, then "S"; an empty
            // song title leaves just "T".
            trackInfoTitle = trackData.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + trackData.getSongTitle() : item.title;
            
            // Online or offline, then current and unique listeners, peak, maximum and bitrate,
            // each on its own line.
            shoutcastInfo = getString(trackData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo += lineSep;
            shoutcastInfo += getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners);
            shoutcastInfo += (lineSep + getString(R.string.metadata_peak_listeners, trackData.peakListeners));
            shoutcastInfo += (lineSep + getString(R.string.metadata_max_listeners, trackData.maxListeners));
            shoutcastInfo += (lineSep + getString(R.string.metadata_bitrate, trackData.bitrate));
          }
          trackInfoShoutcast = shoutcastInfo;
          
          // Artist, album and year are always cleared here, so those sections are hidden; the
          // description comes from the item and the scroll starts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
        }
      }); 
    }
  }
  
  /**
   * Reconciles the cache service's entries for each track with the files on storage and with live
   * playback in the background, returning a Boolean. onPostExecute refreshes the list only when
   * something changed. The activity field must be set before execute.
   */
  final class PlaylistCacheSyncTask extends AsyncTask {
    Audio542900 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object... params) {
      boolean needsUpdate = false;
      // Without a playlist or a cache service there is nothing to reconcile, and false is
      // returned.
      if (activity.playlist == null || activity.cacheService == null) {
        return needsUpdate;
      }
      
      boolean hasStorage = ConnectivityChecker.isCacheAvailable(); 
      boolean hasConnectivity = ConnectivityChecker.isConnected();
      
      if (activity.audioService != null) {
        // The service's current item counts only when the service holds this playlist; otherwise
        // an empty item is used, so no track matches.
        boolean audioServiceAvailable = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        AudioItem serviceItem = audioServiceAvailable ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int trackCount = activity.playlist.size();
        // The loop stops early once the task is cancelled, which onStop does.
        for (int i=0; i < trackCount && !isCancelled(); i++) {
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) continue;
          String filePath = audioItem.uri;
          boolean isServiceItem = audioItem.isSameAs(serviceItem);
          if (activity.cacheService.hasItem(filePath)) {
            CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
            // A flagged entry whose file is gone, or whose storage is unavailable, loses its
            // cached flag.
            if (cacheItem.cached) {
              boolean keepItem = hasStorage && activity.hasCachedFile(cacheItem.savedFileName);
              if (!keepItem) {
                activity.cacheService.setItemFlag(filePath, false);
                needsUpdate = true;
              }
            }
            else if (cacheItem.status == CacheStatus.DOWNLOADED) {
              boolean keepItem = hasStorage && activity.hasCachedFile(cacheItem.savedFileName);
              if (keepItem) {
                activity.cacheService.setItemFlag(filePath, true);
              }
              else {
                activity.cacheService.setItemStatus(filePath, CacheStatus.NONE);
              }
              needsUpdate = true;
            }
            
            CacheStatus cacheStatus = cacheItem.status;
            // With connectivity, queued downloadable tracks that are not live streams are sent to
            // download again.
            if (hasConnectivity && cacheStatus == CacheStatus.QUEUED) {
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                activity.cacheService.download(audioItem.uri);
              }
            }
            else if ((cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING) &&
                     (!audioServiceAvailable || !isServiceItem)) {
              activity.cacheService.setItemStatus(filePath, CacheStatus.STOPPED);
              needsUpdate = true;
            }
          }

          // The service's current track gets its live status, STREAMING or PLAYING, or PAUSED; a
          // stopped service leaves it unchanged.
          if (audioServiceAvailable && isServiceItem) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setItemStatus(filePath, CacheStatus.STREAMING);
              }
              else {
                activity.cacheService.setItemStatus(filePath, CacheStatus.PLAYING);
              }
              needsUpdate = true;
            }
            else if (activity.audioService.isPaused()) {
              activity.cacheService.setItemStatus(filePath, CacheStatus.PAUSED);
              needsUpdate = true;
            }
          }
        }
      }
      else {
        // Without a service only the file checks run. Example: a flagged entry whose file exists
        // gives updateItem false, so it alone does not trigger a refresh.
        int trackCount = activity.playlist.size();
        for (int i=0; i < trackCount && !isCancelled(); i++) {
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) continue;
          String filePath = audioItem.uri;
          if (activity.cacheService.hasItem(filePath)) {
            CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
            boolean updateItem = true;
            if (cacheItem.cached) {
              boolean keepItem = hasStorage && activity.hasCachedFile(cacheItem.savedFileName);
              if (!keepItem) {
                activity.cacheService.setItemFlag(filePath, false);
              }
              else {
                updateItem = false;
              }
            }
            else if (cacheItem.status == CacheStatus.DOWNLOADED) {
              boolean keepItem = hasStorage && activity.hasCachedFile(cacheItem.savedFileName);
              if (keepItem) {
                activity.cacheService.setItemFlag(filePath, true);
              }
              else {
                activity.cacheService.setItemStatus(filePath, CacheStatus.NONE);
              }
            }
            else {
              updateItem = false;
            }
            needsUpdate = needsUpdate || updateItem;
          }
        }
      }
      return needsUpdate;
    }

    @Override
    protected void onPostExecute(Object result) {
      // The result is the Boolean returned by doInBackground.
      boolean needsUpdate = (Boolean)result;
      if (isCancelled() || !needsUpdate || activity.recyclerView == null) return;
      
      RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Advances the SeekBar periodically while the track is playing
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Posted from updatePlaybackViews and reposted each second while the service plays. It stops
      // once the seek bar is nulled in onStop or playback stops.
      if (audioService == null) { return; }

      if (seekBar != null) {
        // An unknown position (-1) is still passed to the bar, but the label shows 0:00.
        int position = audioService.getCurrentPosition();
        String timeString = null;
        if (position != -1) {
          seekBar.setProgress(position);
          timeString = TimeFormatter.format(position);
        }
        else {
          seekBar.setProgress(position);
          timeString = "0:00";
        }
        setCurrentTime(timeString);
        
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };
          
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is this app's LocalBinder, and the service comes from its serviceReference;
      // audioService is null-checked below before use.
      audioService = (AudioService)((LocalBinder)service).serviceReference.get();
      serviceBound = true;

      // Views are refreshed first; when the service is paused on this playlist the time label
      // starts blinking.
      updatePlaybackViews();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
        if (blinker != null) { blinker.start(); }
      }

      if (playlist != null && audioService != null) {
        // Make sure the service is using our playlist
        Playlist servicePlaylist = audioService.getPlaylist();
        // An absent or empty service playlist is replaced by this one.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // overwrite the service's empty playlist
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
        }
        else {
          // When both are the same playlist the activity adopts the service's instance and gives
          // it to the adapter, so list and service share one object.
          if (playlist.isSameAs(servicePlaylist)) {
            // use the service's playlist -- it's the same
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
          }
        }
        
        // Autoplay runs here when the service connects after the playlist is ready;
        // refreshPlaylistView covers the opposite order. Both clear autoPlayTrack and
        // shouldAutoPlay so the start happens once. As in refreshPlaylistView, playback starts
        // only if the service is stopped, or is paused on a different playlist.
        boolean canAutoPlay = audioService.isStopped() ||
                (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) { playTrackAt(autoPlayTrack); }
          autoPlayTrack = -1; shouldAutoPlay = false;
        }
        else if (shouldAutoPlay) {
          if (canAutoPlay) { playTrackAt(0); }
          shouldAutoPlay = false;
        }
      }
      
      // Indicators show the saved modes now that a service exists.
      updateShuffleButton(getShuffleMode());
      updateRepeatButton(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Selects the shared audio_cache.dat, merges this activity's own cache file into it, then
      // starts a sync task; each connection starts a new task.
      cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
      cacheBound = true;
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio542900_cache.dat");
      cacheTask = new PlaylistCacheSyncTask();
      cacheTask.activity = Audio542900.this;
      cacheTask.execute();
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Clears the bound flag so the next onStart binds again.
      cacheListener = null;
    }
  };
  
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service is playing this activity's playlist, so another
      // playlist's playback does not change these views.
      if (!isPlayingThisPlaylist()) { return; } 
      
      if ("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.STATE");
        // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
        PlaybackState playbackState = PlaybackState.valueOf(state);
        switch (playbackState) {
          // Preparing already shows the pause button and resets the time, so the controls respond
          // before audio starts.
          case Preparing:
            if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
            updatePlayPauseButtons(true);
            // Stop blinking the current time
            stopBlinking();
            if (seekBar != null) { seekBar.setProgress(0); }
            setCurrentTime("0:00");
            break;
          case Playing:
            updatePlaybackViews();
            updatePlayPauseButtons(true);
            // Stop blinking the current time
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Paused starts the blink on the current time.
            if (blinker != null) { blinker.start(); }
            break;
          // Stopped resets the bar and time, and clears the title unless it already shows the
          // no_track placeholder.
          case Stopped:
            if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
            if (seekBar != null) { seekBar.setProgress(0); }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every state change refreshes the rows so the playing marker follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
      else if ("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED".equals(action)) {
        // Seek updates are dropped while no seek bar is cached, for example after onStop.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.PrilaTo.davidguettamp3popularsong.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. When the service is stopped and the title is not no_track,
        // the new text is replaced by an empty title.
        if (nowPlaying == null || nowPlaying.length() == 0) { 
          nowPlaying = getString(R.string.no_track); 
        }
        else {
          if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
        }

        setTrackTitle(nowPlaying);
      }
      else if ("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR".equals(action)) {
        String errorString = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE");
        // A non-null error message replaces the track title.
        if (errorString != null) { setTrackTitle(errorString); }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }  
          
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service was on the old playlist, or had none, is worked out before the field
        // is replaced, and decides below whether the service gets the new playlist.
        boolean matchesAudioServicePlaylist = 
            audioService != null && 
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        // The loaded playlist comes through the manager's static getCurrentPlaylist and takes the
        // current shuffle and repeat modes.
        Playlist activePlaylist = Audio542900_PlaylistManager.getCurrentPlaylist();
        if (activePlaylist != null) {
          playlist = activePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          
          refreshPlaylistView();
          updateShuffleButton(getShuffleMode());
          updateRepeatButton(getRepeatMode());
          
          // Saves the loaded playlist back through the manager.
          savePlaylist();
          if (matchesAudioServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          
          updatePlaybackViews();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
            if (blinker != null) { blinker.start(); }
          }
        }
      }
      else if ("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing could be loaded, so the playlist is built by expansion.
        expandPlaylist();
      }
      else if ("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as LOADED without saving, since the expansion request already asked the
        // manager to save.
        boolean matchesAudioServicePlaylist = 
            audioService != null && 
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist activePlaylist = Audio542900_PlaylistManager.getCurrentPlaylist();
        if (activePlaylist != null) {
          playlist = activePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          
          refreshPlaylistView();
          updateShuffleButton(getShuffleMode());
          updateRepeatButton(getRepeatMode());
          
          if (matchesAudioServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        
        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshAction();
      }
      else if ("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved
      }
      else if ("com.PrilaTo.davidguettamp3popularsong.Audio542900.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Only ERROR_EXPANDING hides the spinner; a status name that is no PlaylistStatus
          // constant makes valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private void ensureStoragePermission(int requestCode, int position) {
    // pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
    // pendingPosition the track index. Both survive the permission prompt and are reset to -1
    // once handled or refused. The sound kind doubles as the request code read in
    // onRequestPermissionsResult.
    pendingRequestCode = requestCode;
    pendingPosition = position;
    // Granted: the sound is set at once and the pending values cleared. With a rationale due, a
    // confirm dialog asks first; otherwise the system prompt appears straight away. Prompt results
    // arrive in onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        == PackageManager.PERMISSION_GRANTED) {
      switch(requestCode) {
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1; pendingPosition = -1;
    }
    else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) { 
      showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // The stored sound kind is used as the request code, so onRequestPermissionsResult
              // knows which sound to set.
              ActivityCompat.requestPermissions(Audio542900.this, 
                  new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                  pendingRequestCode);  
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1; pendingPosition = -1;
              break;
            default:
              pendingRequestCode = -1; pendingPosition = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1; pendingPosition = -1;
        }
      });
    }
    else {
      ActivityCompat.requestPermissions(this, 
          new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
          requestCode);
    }
  }
  
  /**
   * Always asks first. OK opens the system write-settings screen for this package under request
   * code 50, and onActivityResult continues with the storage step; any other choice or cancel
   * clears the pending values.
   */
  private void ensureSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.PrilaTo.davidguettamp3popularsong")); 
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1; pendingPosition = -1;
            break;
          default:
            pendingRequestCode = -1; pendingPosition = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1; pendingPosition = -1;
      }
    });
  }
  
  /**
   * The same listener serves OK and Cancel, and tells them apart by the button id.
   */
  private void showConfirmDialog(String message, 
      DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okClickListener)
        .setNegativeButton(android.R.string.cancel, okClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Codes 1 to 3 set the stored track as ringtone, notification or alarm sound when the first
      // result is a grant. Other codes go to the base class. The pending values are cleared in
      // every case.
      switch (requestCode) {
          case 1:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
              }
              break;
          case 2:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
              }
              break;
          case 3:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
              }
              break;
          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
      }
      pendingRequestCode = -1; pendingPosition = -1;
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Both ringtone results are received, and neither changes anything here.
      if ("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET".equals(action) ||
          "com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR".equals(action)) {
        // No action is taken for ringtone results
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // Show or hide the Share button based on the implementation's preferences
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    
    // Show or hide the Refresh Playlist button based on its current state
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) { showRefreshAction(); }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The shuffle sub-item matching the current mode is checked.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null) {
        MenuItem shuffleOffItem = shuffleSubMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? 
           R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleOffItem != null) { shuffleOffItem.setChecked(true); }
      }
    }
    
    // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
    int repeatModeId = R.id.repeat_mode_off;
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatItem = repeatSubMenu.findItem(repeatModeId);
        if (repeatItem != null) { repeatItem.setChecked(true); }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean didHandle = true;
    switch (item.getItemId()) {
      // This entry only shows a no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.share:
        String trackDescription = "";
        // A loaded service track gives its now-playing text, unless it is the no_track
        // placeholder, followed by its URI when the URI is remote. Otherwise the playlist's
        // current item is described. With neither, the app name fills the listening_to message.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && 
              !trackTitle.equals(getString(R.string.no_track))) {
            trackDescription = getString(R.string.listening_to, trackTitle);
          }
          
          AudioItem currentAudioItem = audioService.getCurrentItem();
          if (currentAudioItem != null && currentAudioItem.hasRemoteUri()) {
            if (trackDescription.length() > 0) trackDescription += " ";
            trackDescription += currentAudioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) { 
          trackDescription = describeTrack(playlist.getCurrentItem());
        }
        String shareMessage = trackDescription.length() == 0 ? 
            getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : trackDescription;

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
        startActivity(intent);
        break;
      // The shuffle items set the mode but report unhandled, so the base class also sees the
      // selection.
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        didHandle = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        didHandle = false;
        break;
      // Each repeat item applies only when a playlist exists; otherwise it is left to the base
      // class.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
        }
        else {
          didHandle = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        }
        else {
          didHandle = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        }
        else {
          didHandle = false;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, 
              this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.refresh:
        // The scroll position is saved before the list is rebuilt by expansion.
        saveListPosition();
        expandPlaylist();
        Analytics.trackEvent("Audio", "Refresh", "Audio542900");
        break;
      default:
        didHandle = false;
        break;
    }
    // The base class is asked only when this method did not handle the item.
    return didHandle || super.onOptionsItemSelected(item);
  }
  
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track position and the group id the action, as set in
    // onCreateItemContextMenu.
    int index = item.getItemId();
    
    // -1 means no track position, so the item goes to the base class.
    if (index != -1) {
      int groupId = item.getGroupId();
      switch(groupId) {
        // Storing pendingItem before showing dialog 3 matters, because onPrepareDialog reads it to
        // start the lookup.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          return true;
          
        // Write-settings access is checked first and storage permission second; the group id
        // doubles as the sound kind and the request code.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(1, index);
            }
            else {
              ensureSettingsPermission(1, index);
            }
          }
          return true;
          
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(2, index);
            }
            else {
              ensureSettingsPermission(2, index);
            }
          }
          return true;
          
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(3, index);
            }
            else {
              ensureSettingsPermission(3, index);
            }
          }
          return true;
          
        case 4:
          // The track text from describeTrack is shared, or the app name message when it is empty;
          // a missing item or playlist shows an error toast.
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String trackDescription = describeTrack(audioItem);
                String shareMessage = trackDescription.length() == 0 ? 
                    getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : trackDescription;

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) { startActivity(intent); }
          }
          return true;
          
        // Queues a download that plays the track once it is ready. The play intent carries the
        // index, player type 0, playlist id, manager prefix, title, and a PendingIntent that lets
        // the service reload the saved playlist.
        case 11:
          // Download the track and play it when it is ready
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // A fresh code per PendingIntent keeps it from matching an earlier PendingIntent for
              // an equal intent.
              int requestCode = RequestCodes.next();
              String title = audioItem.title;
              Intent playIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.PLAY", null, 
                  this, AudioService.class);
              playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_MANAGER_PREFIX", 
                  Audio542900_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TITLE", title);
              }
              Intent loadIntent = Audio542900_PlaylistManager.createLoadIntent(this, "Audio542900_playlist.json");
              playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_LOAD_INTENT", 
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null) {
                // A bound cache service gets the request directly; otherwise AudioCacheService is
                // started with a DOWNLOAD intent carrying the same autoplay PendingIntent.
                if (cacheService != null) {
                  cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                }
                else {
                  Intent downloadIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD", 
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                }
                Analytics.trackEvent("Audio", "Play", "Audio542900");
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          return true;
          
        case 12:
          // Download the track
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            // Only downloadable tracks that are not live streams are downloaded; without a bound
            // cache service the download goes through a service intent with autoplay off.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService == null) {
                Intent downloadIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD", 
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
              else {
                cacheService.download(audioItem.uri);
              }
            }
          }
          return true;
          
        case 13:
          // Cancel the download
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          return true;
          
        // Both groups play the track at the position, as a row click does.
        case 14:
        case 15:
          playTrackAt(index);
          Analytics.trackEvent("Audio", "Play", "Audio542900");
          return true;
          
        case 16:
          // Pause the current track
          if (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          return true;
          
        case 17:
          // Stop the current track
          if (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          return true;
          
        case 18:
          // Rewind the track to the beginning
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(index), 0);
              }
              changed = true;
            }
            else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(index), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
          }
          return true;
          
        case 19:
          // Delete the downloaded file
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // Without a bound cache service the delete goes through a DELETE service intent.
              if (cacheService == null) {
                Intent deleteIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DELETE", 
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
              else {
                cacheService.deleteCached(audioItem.uri);
              }
            }
          }
          return true;
          
        default:
          break;
      }
      
    }
    return super.onContextItemSelected(item);
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the write-settings screen opened by ensureSettingsPermission. The grant is
    // checked directly, so the result code does not matter, and the storage step runs only with
    // both pending values set.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingPosition != -1) {
          ensureStoragePermission(pendingRequestCode, pendingPosition);
        }
      }
      else {
        pendingRequestCode = -1; pendingPosition = -1;
      }
    }
    // The base class sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions from the adapter are ignored.
    if (position < 0) return;
    playTrackAt(position);
    Analytics.trackEvent("Audio", "Play", "Audio542900");
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    // Each entry's item id is the track position and its group id the action, which
    // onContextItemSelected decodes. Only valid positions get a menu.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        // Track info is offered only when the item exists; otherwise a generic header is used.
        contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      // The ringtone entry also needs telephony, as setAsSound does.
      if (ringtoneEnabled && hasTelephony()) {
        contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      
      if (notificationEnabled) {
        contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      
      if (alarmEnabled) {
        contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      
      if (shareEnabled) {
        contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }
  
  private static boolean isStorageMounted() {
    // Only the fully mounted external storage state counts.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  final Runnable blinkRunnable = new Runnable() {
    @Override
    public void run() {
      // Each run flips the time label between visible and invisible.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  };
  
  /**
   * Field initializers run in order, so blinkRunnable is already set when passed here. start() is
   * called on pause and stopBlinking stops it.
   */
  final BlinkHandler blinker = new BlinkHandler(blinkRunnable);

  @Override
  public void onClick(View v) {
    if (v == null) return;

    switch (v.getId()) {
    case R.id.play:
      // Play gives the service this playlist from position 0 and plays its current index, or index
      // 0 without a playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        
        Intent playIntent = new Intent(audioService.getPlayAction(), null, 
            this, audioService.getClass());
        playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        Analytics.trackEvent("Audio", "Play", "Audio542900");
      }
      break;
    case R.id.pause:
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
            this, audioService.getClass());
        startService(pauseIntent);
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, 
            this, audioService.getClass());
        startService(stopIntent);
      }
      break;
    case R.id.prev:
      // While the service plays this playlist, previous and next go to it; otherwise only the
      // local selection moves and the rows refresh.
      if (isPlayingThisPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, 
            this, audioService.getClass());
        startService(prevIntent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.next:
      if (isPlayingThisPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, 
            this, audioService.getClass());
        startService(nextIntent);
      }
      else if (playlist != null) {
        playlist.advance(AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.indicator_shuffle:
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new mode.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      break;
      
    case R.id.indicator_repeat:
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
      // step.
      RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
      break;
    default:
      break;
    }
  }
}
