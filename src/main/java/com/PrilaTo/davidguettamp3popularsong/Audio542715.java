/*
 * Shows a playlist of audio tracks in a RecyclerView, with a playback control bar, shuffle and
 * repeat toggles and a per-track context menu. Playback runs in the bound AudioService, and this
 * activity follows it through local broadcasts. Cache state comes from AudioCacheService, which a
 * background CacheSyncTask reconciles with the files on disk. The playlist is either built
 * directly from resource arrays or loaded and expanded by the playlist manager service, which
 * hands results back through a static slot and a broadcast. onStart binds both services and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters. Shuffle and
 * repeat choices persist in shared preferences and are pushed to both the local and the service
 * playlists.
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
 * Implements the click and context-menu callbacks of PlaylistAdapter, so the list rows report taps
 * and menu requests back here, keyed by position.
 */
public class Audio542715
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  private static boolean featureEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached,
   * using the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Background colour from the toolbar swatch, also applied to the music control bar so both
   * match.
   */
  private int toolbarColor;
  /**
   * Last text written to the track title, kept even when the view is missing and saved as
   * StatusText; comparisons against the no_track string decide whether a new title may replace it.
   */
  private String statusText;
  /**
   * Taken from the service's binder on connect and cleared in onDestroy; every use checks it for
   * null because it is unset until the connection arrives.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cache reconciliation task started on every cache service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * View inflated for the track info dialog (id 2); onPrepareDialog fills it from the trackInfo
   * fields below.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, saved and restored so a recreated dialog reopens at
   * the same place.
   */
  int trackInfoScrollY;
  /**
   * These trackInfo strings are written by setTrackInfo and round-tripped through the instance
   * state bundle, so the dialog content survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched for the progress dialog (id 3); non-null means a fetch is in
   * flight, and onSaveInstanceState stores it so the fetch can restart.
   */
  AudioItem pendingItem;
  /**
   * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  CacheTask metadataTask;
  /**
   * URI of the last live stream whose metadata came back empty; isNewUrl uses it to skip querying
   * the same stream again. It is volatile so a write from the metadata callback is visible to
   * other threads.
   */
  volatile String lastBadUrl;
  /**
   * True when the track resources must go through the playlist manager (load or expand to the JSON
   * file); false when the playlist is built straight from the resource arrays.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh launch that did not come from the notification; the first of refreshList
   * or onServiceConnected that has both a playlist and the service consumes it.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item, or null before the options menu exists or when refresh is removed from
   * it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when progress was requested before the menu existed; onCreateOptionsMenu then shows the
   * spinner.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh item stays in the options menu; it is true only for expandable playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheBinding;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app name resource has not been looked up yet.
   */
  int appNameResId = -1;
  /**
   * Menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, with the track index
   * below; -1 in both means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Reloaded from the podcast preferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Icon colours used by applyToolbarTheme and the mode icons: active controls use
   * defaultIconColor and inactive shuffle or repeat states use themeIconColor.
   */
  private int defaultIconColor = -536870913;
  private int themeIconColor = -536870913;
  /**
   * serviceBound is true between onServiceConnected and disconnect or unbind; bindRequested covers
   * the gap between bindService and the connection callback.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate the ringtone, notification, alarm and share entries of the track context menu
   * and the share action of the options menu.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareMenu = true;
  /**
   * Visibility the next blink tick will apply to the current time view.
   */
  private boolean blinkVisible = false;
  /**
   * Posts dialog and UI work from fetch callbacks back to the thread that created the activity.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack extra on a fresh launch, or -1; consumed once by
   * refreshList or onServiceConnected.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to AudioService; onServiceConnected reconciles the local and service playlists,
   * then handles any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service, which may yield null, so later uses still
      // check audioService.
      audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
      serviceBound = true;
      refreshControls();
      // A service paused on this playlist makes the current time blink, as the Paused broadcast
      // would.
      if ((audioService != null) && (isPlaybackActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlink();
      }
      // If the service already holds a non-empty playlist equal to ours, the service's instance is
      // adopted so the list shows its current index and state; if it holds none or an empty one,
      // ours is handed to it. A non-empty but different service playlist is left alone.
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            // Start from the beginning with resume turned off, so a later play does not continue
            // from a stored position.
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
        }
        // An explicit AutoPlayTrack from the launching intent wins over playing the first track.
        // Both flags are cleared so a later reconnect does not start playback again.
        // As in refreshList, playback already running is never interrupted.
        boolean canAutoPlay = (audioService.isStopped()) ||
                ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
      // Runs after the connection because getShuffleMode and getRepeatMode can fall back to the
      // service's modes.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  /**
   * Connection to the cache service; on connect it selects the shared cache file and starts a
   * fresh CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
      cacheBound = true;
      // The shared cache file is selected first, then mergeAndDelete is called with this
      // activity's own cache file name.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio542715_cache.dat");
      cacheTask = new CacheSyncTask();
      // The task reads the activity's playlist and services through this field, so it must be set
      // before execute.
      cacheTask.activity = Audio542715.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheBinding = null;
    }
  };
  // Toggles the current time display while playback is paused.
  private BlinkHandler blinker = new BlinkHandler(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick flips visibility and stores the opposite state for the next tick, so ticks
      // alternate between hidden and shown.
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = (!blinkVisible);
      }
    }
  });
  /**
   * Polls the service once a second while playing, moving the seek bar and the current time label.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      // With no service there is nothing to poll, and the chain of posts ends here.
      if (audioService == null) {
        return;
      }
      if (seekBar != null)
      {
        int position = audioService.getCurrentPosition();
        // getCurrentPosition returns -1 when there is no position, shown as 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        // Reschedules only while playing; onStop clears seekBar, so the next run skips this and
        // the chain stops.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics()
  {
    // Analytics label and type for this screen.
    return getString(R.string.Audio542715_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean isParentReachable()
  {
    // Parent reachability is decided by the shared checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * A background of -1 means no swatch colour, so the control bar keeps its own background; the
   * icon colour is passed on, where -1 means derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int iconColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(iconColor);
  }

  /**
   * Derives both icon colours and paints the control bar. A colour of -1 means use the toolbar
   * theme's primary text colour, and the previous default stays when that theme is missing.
   * themeIconColor becomes the theme's secondary text colour, falling back to the default. Play,
   * pause, previous, next and both time labels use the default; shuffle and repeat start with the
   * theme colour until their update methods recolour them per mode.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
        defaultIconColor = color;
      }
    }
    else
    {
      defaultIconColor = color;
    }
    themeIconColor = defaultIconColor;
    int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      themeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), defaultIconColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(defaultIconColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(defaultIconColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(defaultIconColor);
    }
  }

  /**
   * Builds the control bar and list, restores saved state, reads the launch intent and then either
   * builds the playlist directly or asks the playlist manager for it.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio542715_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated layout keeps the id from its own root view.
      stub.setInflatedId(View.NO_ID);
      // If the stub inflates nothing the slot is hidden.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows do not change the RecyclerView's own size, so layout can skip remeasuring it on item
    // changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }
    boolean trackInfoPending;
    if (bundle != null)
    {
      // trackInfoPending is true when the dialog was showing or a fetch was in flight; it later
      // picks a load age of 0 so the list does not replace content under the dialog.
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadUrl = bundle.getString("LastBad7Html");
      // A restored pending item means the progress dialog will be recreated and onPrepareDialog
      // restarts its fetch.
      pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // Read only on a fresh launch so a recreation does not replay the auto-play.
      autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    autoPlayPending = (bundle == null) && (!fromNotification);
    // While the manager is loading or expanding, its broadcast will deliver the playlist, so no
    // new request is made here.
    if (!Audio542715_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio542715_track_types, R.array.Audio542715_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Asks for the saved JSON with a maximum age of 86400000 ms (one day); while track info is
        // showing or pending it passes 0 instead.
        loadPlaylist((!showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built from the four resource arrays with the saved modes
        // and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio542715/playlist_3";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio542715_track_files, R.array.Audio542715_track_titles, R.array.Audio542715_track_descriptions, R.array.Audio542715_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.activityClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    }
    else
    {
      if (bundle == null) {
        // On a fresh start while the manager is busy, both flags are recomputed from the resources
        // because there is no saved state to restore them from.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542715_track_types, R.array.Audio542715_track_files);
      }
      if (Audio542715_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The default display's rotation at creation is stored in displayRotation.
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // Colours are derived from the theme now; onToolbarSwatchReady may replace them later.
    applyToolbarTheme(-1);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The player type preference is refreshed on each start.
    streamMode = PodcastPreferences.getPlayerType(this);
    // bindRequested blocks a second bind while the first is pending, before onServiceConnected
    // sets serviceBound.
    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;
      // The bind intent carries the START action and player type 0.
      Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start where it is not already bound; its connection
    // starts the sync task.
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered once per start and unregistered in onStop, which
    // also nulls it so the next start registers again; all three use the in-process
    // LocalBroadcastManager.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.TRACK_CHANGED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Shows the idle state until the player service connects and refreshes again.
    refreshControls();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable playlists, the manager's saved status decides the action: EXPANDED triggers a
    // new expansion, SAVED reloads the file with a one-day maximum age, and any other status does
    // nothing.
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio542715_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set when the activity is being recreated for a configuration change and cleared again in
    // onPause.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Stores the list position and playlist state in the activity's preferences each time the
    // screen pauses.
    saveScrollState();
    retainingConfig = false;
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Saves the playlist unless the manager is already saving or expanding.
    if ((playlistExpandable) && (!Audio542715_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding also covers a bind still waiting for its connection, so both flags are reset
    // together.
    if ((serviceBound) || (bindRequested))
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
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
    // Nulling seekBar ends the progress polling chain, and nulling titleView forces a fresh lookup
    // next time.
    titleView = null;
    seekBar = null;
    // The spinner is removed because the manager's broadcasts will not arrive while stopped.
    hideRefreshAction();
  }

  @Override
  public void onDestroy()
  {
    // Cancels any metadata fetch so its callback does not post dialogs for a destroyed activity.
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // The pending item is stored only while a fetch is in flight.
    if (pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    bundle.putString("LastBad7Html", lastBadUrl);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the dialog is on screen; otherwise the last stored
    // value is saved.
    if ((showingTrackInfo) && (trackInfoView != null))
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
    bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  /**
   * Creates the managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress
   * shown while its data loads.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          // Closing by button or by cancel clears the flag, so saved state will not reopen the
          // dialog.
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
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling the progress drops the fetch and its item and removes the dialog, so the
          // next request builds a fresh one; with no task running, nothing is done.
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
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

  /**
   * For id 2, fills each section from the trackInfo fields; for id 3, starts the fetch whose
   * result calls showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title shows the track_has_no_title text instead.
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream info and description each show their heading, divider and
        // text only when non-empty, and otherwise hide all three. setTrackInfo always sets artist,
        // album and year to empty, so those sections are hidden after it runs.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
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
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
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
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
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
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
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
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll restore is posted so it runs after the dialog has laid out its content;
            // it is reached only when a description is shown.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Chooses the fetch by item kind: live streams query stream metadata, assets read the
      // packaged file and anything else is downloaded.
      final AudioItem item = pendingItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A live stream whose URI matches the last empty result is not queried again and shows
          // empty info straight away.
          if (isNewUrl(item.uri))
          {
            pendingItem = item;
            Downloads.Listener streamListener = new Downloads.Listener()
            {
              @Override
              public final void onTrackData(TrackData trackData)
              {
                // An empty result, compared by reference with TrackData.empty(), records the URI
                // so the stream is not queried again.
                if ((trackData == null) || (trackData == TrackData.empty())) {
                  lastBadUrl = item.uri;
                }
                showTrackInfo(item, trackData);
              }
            };
            Downloads streamTask = new Downloads(streamListener);
            metadataTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackData.empty());
          return;
        }
        pendingItem = item;
        InfoCallback listener = new Audio542715_InfoLoadCallback(this, item);
        if (item.isAsset())
        {
          TrackInfoTask assetTask = new TrackInfoTask(listener);
          metadataTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = playlist.folder;
            // A non-empty playlist folder prefixes the asset path; for example folder "audio" and
            // URI "a.mp3" open "audio/a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(item, TrackData.empty());
                }
              });
            }
            return;
          }
        }
        DownloadTask downloadTask = new DownloadTask(listener);
        metadataTask = downloadTask;
        downloadTask.execute(new String[] { item.uri });
        return;
      }
      // Reached when there is no pending item, as after a cancel; the failure task is posted on
      // the handler's thread.
      if (handler != null) {
        handler.post(new Audio542715_InfoFailedTask(this));
      }
    }
  }

  /**
   * Clears the fetch state at once, then on the handler's thread swaps the progress dialog for the
   * track info dialog, scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackData trackData)
  {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, trackData);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * Fills the dialog fields. With stream data, the title becomes the item title, a blank line and
   * the song title, for example "Radio", blank line, "Song"; the stream text has five lines:
   * online or offline (from a non-zero status), current and unique listeners, peak, maximum and
   * bitrate. Without data only the item title is kept and the stream text is empty.
   */
  private void setTrackInfo(AudioItem item, TrackData trackData)
  {
    String shoutcastInfo;
    if ((trackData != null) && (trackData != TrackData.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (trackData.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + separator + separator + trackData.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      shoutcastInfo = new StringBuilder()
          .append(getString(trackData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean isNewUrl(String url)
  {
    // A null URI counts as not new, so such a stream is never queried.
    return (url != null) && (!url.equals(lastBadUrl));
  }

  /**
   * True only when the service holds a playlist equal to this one; the controls talk to the
   * service only in that case.
   */
  private boolean isPlaybackActive()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  private boolean cachedFileExists(String fileName)
  {
    // False while the cache service is not bound or the name is empty, without touching the file
    // system.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getCachedPath(fileName)).exists());
  }

  /**
   * Reuses one Toast so repeated messages update the same toast; empty or null text shows nothing.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      // Play hands this playlist to the service and starts its current index, or index 0 with no
      // playlist, then records a Play analytics event.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
        startService(intent);
        Analytics.trackEvent("Audio", "Play", "Audio542715");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // While the service plays this playlist, previous and next go through it; otherwise they
      // only move the local current index and redraw the list.
      if (isPlaybackActive())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlaybackActive())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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

  /**
   * Menu groups encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
   * the item id carries the list position, which onContextItemSelected reads back.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // No menu is built for an invalid position or when there is no playlist.
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry needs telephony, because setRingtone refuses ringtones without it.
    if ((showRingtoneOption) && (hasTelephony())) {
      menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (showNotificationOption) {
      menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (showAlarmOption) {
      menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (showShareOption) {
      menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A device without a TelephonyManager counts as having telephony.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // An item id of -1 is passed to the base class unhandled.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Track info stores the item and opens the progress dialog, whose onPrepareDialog starts the
    // fetch.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      // Groups 1 to 3 need the system write-settings permission first; without it the user is sent
      // to the settings screen, and the choice resumes in onActivityResult.
      if (showRingtoneOption)
      {
        if (canWriteSettings()) {
          saveWithPermission(1, itemId);
        } else {
          requestSettingsPermission(1, itemId);
        }
      }
      break;
    case 2:
      if (showNotificationOption)
      {
        if (canWriteSettings()) {
          saveWithPermission(2, itemId);
        } else {
          requestSettingsPermission(2, itemId);
        }
      }
      break;
    case 3:
      if (showAlarmOption)
      {
        if (canWriteSettings()) {
          saveWithPermission(3, itemId);
        } else {
          requestSettingsPermission(3, itemId);
        }
      }
      break;
    case 4:
      if (showShareOption)
      {
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(itemId);
          if (item != null)
          {
            // Shares describeItem's text, or "listening to" with the app name when that text is
            // empty.
            String description = describeItem(item);
            String text = description.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : description;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    case 11:
      // Download then play, only for downloadable items that are not live streams: the play intent
      // and a playlist reload intent are wrapped as PendingIntents and queued with the download,
      // through the bound cache service or by starting it with the DOWNLOAD action.
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          // Each PendingIntent gets its own request code from RequestCodes, so it does not match
          // an earlier one that differs only in its extras.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String title = item.title;
          Intent playIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_MANAGER_PREFIX", Audio542715_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TITLE", title);
          }
          Intent loadIntent = Audio542715_PlaylistManager.createLoadIntent(this, "Audio542715_playlist.json");
          playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            Analytics.trackEvent("Audio", "Play", "Audio542715");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      // Download without playing, through the bound service when it is connected or by starting
      // the service otherwise.
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          if (audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            audioCacheService.download(item.uri);
          }
        }
      }
      break;
    case 13:
      // Cancelling a download needs the bound cache service; otherwise nothing happens.
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
          audioCacheService.cancelDownload(item.uri);
        }
      }
      break;
    case 14:
    case 15:
      // Both groups play the selected track.
      playTrack(itemId);
      Analytics.trackEvent("Audio", "Play", "Audio542715");
      break;
    case 16:
      // Pause and stop act only when the selected row is the current track of the playlist the
      // service holds.
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.startPosition = 0;
        audioService.setResumeEnabled(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case 17:
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.startPosition = 0;
        audioService.setResumeEnabled(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case 18:
      // Restart: the current service track seeks to 0 and its stored progress is reset; any other
      // track only has its stored progress reset, which needs the cache service. The list is
      // redrawn only if something was reset.
      if ((audioService != null) && (playlist != null))
      {
        boolean restarted = false;
        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
          }
          restarted = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
          restarted = true;
        }
        if (restarted)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      // Deletes the cached file, through the bound cache service or by starting it with the DELETE
      // action.
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          if (audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", item.uri);
            startService(deleteIntent);
          }
          else
          {
            audioCacheService.deleteCached(item.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Share is pinned as an action when enabled; refresh stays only while needRefreshAction is set,
   * and a spinner requested earlier appears now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareMenu)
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
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the current modes before the menu
   * opens.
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
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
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
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
      // This entry only shows the no_current_track message.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // Refresh keeps the list position, asks the manager to expand the playlist again and records
      // a Refresh analytics event.
      saveScrollState();
      expandPlaylist();
      Analytics.trackEvent("Audio", "Refresh", "Audio542715");
      handled = true;
      break;
    case R.id.repeat_mode_all:
      // Repeat entries act only when a playlist exists; otherwise the base class handles the item.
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
      String text = "";
      // Builds "listening to" text from the service's now-playing text, ignoring the no_track
      // placeholder, and appends the current item's remote URI after a space. Without a service
      // track, the playlist's current item is described instead, and empty text falls back to the
      // app name.
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasRemoteUri()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = describeItem(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      // Stop sends the stop action only when the service is connected, but always counts as
      // handled.
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }

  /**
   * Looks the seek bar up again on each call, since onStop clears it. When the service plays this
   * playlist, it enables the bar, sets range, position and times, starts polling if playing and
   * attaches a seek listener; otherwise it shows the idle state.
   */
  private void refreshControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlaybackActive()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the current one only when there is no cached view, no
          // status text or the placeholder, so other text already shown is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String currentTime;
          // A position of -1 shows 0:00, and a duration of -1 likewise shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only drags by the user seek, and only while the service plays this playlist; the
            // label follows the drag either way.
            if ((fromUser) && (audioService != null))
            {
              if (isPlaybackActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // Idle state: disabled bar at zero, play button, zero times, placeholder title, no blinking
      // and redrawn rows.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the current time.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Passes the manager a skeleton playlist (id, modes, activity class) through its static slot,
   * then starts EXPAND with the four resource arrays and the JSON file name, asking it to save
   * afterwards. The result returns as a PLAYLIST_EXPANDED broadcast, read back through
   * getLoadedPlaylist.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542715_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio542715/playlist_3";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();
    Audio542715_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542715_track_files);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542715_track_titles);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542715_track_descriptions);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542715_track_types);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542715_playlist.json");
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Replaces the refresh icon with a progress layout, or defers that until the menu exists.
   */
  private void showRefreshAction()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    }
    else
    {
      // The menu is not ready yet; show progress once it is created.
      pending = true;
    }
    progressWhenReady = pending;
  }

  /**
   * Restores the refresh icon and clears any deferred request.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressWhenReady = false;
  }

  /**
   * Asks the manager to load the JSON file, passing maxAgeMillis; the answer comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.action.LOAD", null, this, Audio542715_PlaylistManager.class);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542715_playlist.json");
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the write-settings screen opened by requestSettingsPermission; the pending choice
    // resumes if the permission is now held and is dropped otherwise.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
          saveWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists from Android 6 (API 23); earlier versions grant the
    // permission at install, so true is returned.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Remembers the pending choice and asks the user; OK opens the system write-settings screen for
   * this package with request code 50.
   */
  private void requestSettingsPermission(int ringtoneType, int trackIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
        // Any other answer also drops the pending choice.
        case Dialog.BUTTON_NEGATIVE:
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
          return;
        case Dialog.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.PrilaTo.davidguettamp3popularsong"));
          startActivityForResult(intent, 50);
          return;
        default:
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * One click listener serves both buttons and tells them apart by the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Checks in order that external storage is mounted, the playlist exists, the index is valid, the
   * item is not a live stream and that a ringtone has telephony, with a toast for each failure. It
   * then starts SetRingtoneService with the item, folder and type.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    if (hasStorage())
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Hands the current playlist to the manager through its static slot, then asks it to save to the
   * JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.action.SAVE", null, this, Audio542715_PlaylistManager.class);
    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542715_playlist.json");
    Audio542715_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Scrolls to the list position last stored by saveScrollState, or 0 when none was stored.
   */
  private void restoreScroll()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible), and with a playlist its
   * playback state name and current index; commit writes synchronously.
   */
  private void saveScrollState()
  {
    if (layoutManager == null) {
      return;
    }
    int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisible == -1) {
      firstVisible = 0;
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", firstVisible);
        if (playlist != null)
        {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * The stored preference wins; the playlist, the service and then SEQUENTIAL are used only when
   * loadShufflePref returns null, which happens only without a preferences object.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadShufflePref();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Same order as getShuffleMode: the stored preference, then the playlist, the service and
   * finally OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadRepeatPref();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Named shared preferences that hold PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.PrilaTo.davidguettamp3popularsong.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode loadShufflePref()
  {
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // Defaults to SEQUENTIAL when nothing is stored; a stored name that matches no constant
      // makes valueOf throw.
      return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  private Playlist.RepeatMode loadRepeatPref()
  {
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      // Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw.
      return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }

  /**
   * Applies the mode to the local playlist, shuffling it when turned on, and then to the service's
   * playlist. The service's copy is shuffled only when there is no local playlist or its order
   * differs, so a shared instance is not shuffled twice. The mode is persisted, and a toast
   * appears if a message is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL restores the shuffle icon in the dim theme colour; SHUFFLE keeps the current
   * drawable and uses the active default colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button == null) {
      return;
    }
    int color;
    switch (shuffleMode)
    {
    case SEQUENTIAL:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = themeIconColor;
      break;
    case SHUFFLE:
      color = defaultIconColor;
      break;
    default:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      button.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Pushes the mode to the service and the local playlist, updates the icon, persists the mode and
   * shows any message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the dim theme colour; ONE_TRACK shows the repeat-one icon
   * and ALL_TRACKS the plain icon, both in the active default colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view == null) {
      return;
    }
    int color;
    switch (repeatMode)
    {
    case OFF:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = themeIconColor;
      break;
    case ONE_TRACK:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = defaultIconColor;
      break;
    case ALL_TRACKS:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
      color = defaultIconColor;
      break;
    default:
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      view.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Records the choice, then ensures storage permission. When missing, it shows a rationale dialog
   * if the system asks for one, otherwise it requests directly, using the menu group (1 to 3) as
   * the request code so onRequestPermissionsResult can map it back. With the permission held, the
   * group maps to a RingtoneManager type and the pending choice is cleared.
   */
  private void saveWithPermission(int ringtoneType, int trackIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
            case Dialog.BUTTON_NEGATIVE:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              return;
            case Dialog.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio542715.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
              return;
            default:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
      return;
    }
    switch (ringtoneType)
    {
    case 1:
      setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Handles the storage permission request for the ringtone, notification and alarm menu groups.
   * An empty grantResults, as on a cancelled request, sets nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending choice is cleared whatever the outcome, so a later request starts fresh.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  private static boolean hasStorage()
  {
    // True only when external storage is mounted for reading and writing.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Creates the adapter on the first call, with this activity as click and context-menu listener,
   * and afterwards only swaps its playlist. It then restores the scroll and runs the same
   * auto-play rules as onServiceConnected.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542715));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScroll();
    // Without the service, autoPlayPending and autoPlayTrack stay set so onServiceConnected can
    // handle them.
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Moves the current index, then plays only if the adapter has an item at that index and the
   * service exists. If the service is not bound, the same play intent is bound so the connection
   * refreshes the controls; otherwise they are refreshed at once.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeEnabled(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", index);
      startService(intent);
      // Nulling titleView makes the next title update look the view up again.
      titleView = null;
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshControls();
    }
  }

  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;
    default:
      // Only the three RingtoneManager types have names; any other value throws.
      throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }
    return getString(resId);
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts. For example, title "Intro",
   * artist "A" and album "B" give "Intro (A, B)". A remote item adds a space and its URI. With no
   * title, only the URI is used. A non-empty result is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        text = item.hasRemoteUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return text.length() == 0 ? text : getString(R.string.listening_to, text);
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    Analytics.trackEvent("Audio", "Play", "Audio542715");
  }

  private void setTrackTitle(String text)
  {
    // The text is kept in statusText even when the title view is missing, so it can be saved and
    // restored.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Exactly one of play and pause is visible; pause shows only while playing and the service
    // holds this playlist.
    boolean showPause = (playing) && (isPlaybackActive());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void startBlink()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void resetBlink()
  {
    // Stopping the blinker and forcing the view visible ensures playback never ends on a hidden
    // time label; this needs the view to have been looked up.
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Keeps the service's current track position when the loaded playlist replaces the service playlist.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.sync();
        // When the service's playlist does not match ours but equals the incoming one, the current
        // index is carried over. The service's own index is used if it points at the service's
        // current item; otherwise the item is searched in the new playlist by identity, then by
        // URI. For example, a current item at service index 4 found at index 2 makes index 2
        // current.
        if (!servicePlaylist.matches(playlist))
        {
          // A service playing some other playlist is left untouched.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state so rows show the right status.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlists delivered by the manager and hides the spinner when an expansion ends.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // updateService is decided against the playlist held before the replacement: with no
        // service, or when it holds a different non-null playlist, the service is not given the
        // new one.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio542715_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          // The loaded playlist is adopted with the saved modes, synced into the service, shown
          // and written back to the file.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshControls();
          // A service paused on this playlist resumes the blinking time display.
          if ((audioService != null) && (isPlaybackActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
        }
        return;
      }
      if ("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved file, the playlist is expanded from the resources instead.
        expandPlaylist();
        return;
      }
      if ("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as a load, but without saving back or refreshing the controls, and the
        // spinner is hidden even when no playlist was delivered.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio542715_PlaylistManager.getLoadedPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshAction();
        return;
      }
      if ((!"com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.PrilaTo.davidguettamp3popularsong.Audio542715.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // Only an ERROR_EXPANDING status hides the spinner; other statuses are ignored.
          switch (PlaylistStatus.valueOf(status))
          {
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

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Mirrors player broadcasts into the control bar; every broadcast is ignored unless the service
   * holds this playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaybackActive()) {
        return;
      }
      if ("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.STATE");
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title and the pause button and zeroes the position; Stopped
        // resets progress and blanks a real title; Playing refreshes all controls, which restarts
        // polling; Paused starts the blink.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          resetBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          resetBlink();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          refreshControls();
          updatePlayPauseButtons(true);
          resetBlink();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlink();
          break;
        default:
          break;
        }
        // Rows are redrawn after every state change so each row shows its playing state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra is treated as 0.
          int position = intent.getIntExtra("com.PrilaTo.davidguettamp3popularsong.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the placeholder; a non-empty text is blanked while the
        // service is stopped and a real title is showing.
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if ((!"com.PrilaTo.davidguettamp3popularsong.broadcast.TRACK_CHANGED".equals(action))
          && ("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR".equals(action)))
      {
        // Error broadcasts show their message in the title slot, and a missing message changes
        // nothing.
        String errorMessage = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache entries of the playlist in line with the files on disk and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Set by the cache connection before execute; the task reads the activity's playlist and
     * services through it from a background thread.
     */
    Audio542715 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Returns whether any cache entry changed; onPostExecute redraws the list only in that case.
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean cacheAvailable = ConnectivityChecker.isCacheAvailable();
        boolean connected = ConnectivityChecker.isConnected();
        // With the player service connected, each item's cache entry is reconciled with disk and
        // with the player state; the loop stops early once the task is cancelled.
        if (activity.audioService != null)
        {
          boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // On an inactive playlist, the empty item is compared instead, so no row counts as
          // current.
          AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  // A cached flag is cleared when the cache is unavailable or the saved file is
                  // gone.
                  if (!((cacheAvailable) && (activity.cachedFileExists(cacheItem.savedFileName))))
                  {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  if ((cacheAvailable) && (activity.cachedFileExists(cacheItem.savedFileName))) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                // This status is the one read before the updates above, so a just-reset entry is
                // still judged by its old status.
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued downloads start only while connected and only for downloadable items that
                // are not live streams.
                if ((connected) && (status == CacheItem.CacheStatus.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    activity.audioCacheService.download(item.uri);
                  }
                }
                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!active) || (!isCurrent)))
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The current track takes its status from the player: STREAMING or PLAYING while
              // playing, PAUSED when paused, and is left alone when neither.
              if ((active) && (isCurrent))
              {
                CacheItem.CacheStatus playingStatus;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    playingStatus = CacheItem.CacheStatus.STREAMING;
                  } else {
                    playingStatus = CacheItem.CacheStatus.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playingStatus = CacheItem.CacheStatus.PAUSED;
                }
                activity.audioCacheService.setItemStatus(uri, playingStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the player service, only the cached flag is reconciled with the files on disk.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  if ((cacheAvailable) && (activity.cachedFileExists(cacheItem.savedFileName))) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheAvailable) && (activity.cachedFileExists(cacheItem.savedFileName))) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      // Cancellation or no change leaves the list as it is.
      Boolean changed = (Boolean) result;
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
