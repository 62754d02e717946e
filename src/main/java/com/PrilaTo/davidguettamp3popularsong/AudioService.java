package com.PrilaTo.davidguettamp3popularsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist at a time with MediaPlayer: assets of the list's folder, local
 * files and web addresses. The screens bind to it (START) to read its state and hand it their list,
 * and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. Every change is broadcast
 * locally; while a track plays the service runs in the foreground with a notification that reopens
 * the screen owning the list.
 * <p/>
 * All instance methods run on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.PrilaTo.davidguettamp3popularsong.";

    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    private static final int NOTIFICATION_ID = 0x4175;
    /** The offline cache that every screen selects. */
    private static final String SHARED_CACHE = "audio_cache.dat";

    /**
     * The lists the PlaylistManagers loaded in this process, by id, for PLAY requests that name a
     * list the service does not hold.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
    private static volatile AudioService runningService;

    /**
     * Where the next track starts, in milliseconds, when resuming is enabled.
     */
    public int startPosition;
    private boolean resumeEnabled;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;

    // A PLAY request waiting for its list to be loaded by a PlaylistManager.
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    /**
     * Called by a PlaylistManager (on its worker thread) with a fresh list it loaded. A PLAY
     * request waiting for that list is played.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null || playlist.id == null) {
            return;
        }
        loadedPlaylists.put(playlist.id, playlist);
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /**
     * Called by a PlaylistManager (on its worker thread) when an expansion replaces a list: a copy
     * loaded earlier is out of date, so a later request loads the list again.
     */
    public static void onPlaylistExpanded(Playlist replaced) {
        if (replaced != null && replaced.id != null) {
            loadedPlaylists.remove(replaced.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        watchManager(null);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                skip(true);
            } else if (ACTION_PREVIOUS.equals(action)) {
                skip(false);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a list. What plays goes on until the next PLAY; the list's cursor then
     * says which track is current.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
            if (playlist.id != null && playlist.id.equals(pendingPlaylistId)) {
                playPending(playlist);
            }
        }
    }

    /**
     * The track loaded last, or null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.type.isLiveStream();
    }

    /**
     * True while a track is ready in the player (playing or paused).
     */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    /**
     * In milliseconds, or -1 without a track.
     */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds, or -1 without a track or for a stream of unknown length.
     */
    public int getDuration() {
        int duration = hasTrack() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The title of the current track (its address when it has none), or "" before any.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether the next track starts at startPosition instead of its beginning.
     */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    /**
     * PLAY: the TRACK_INDEX row of the list (the list's current row when absent or invalid). A
     * request naming another list (PLAYLIST_ID) plays that list, which its PLAYLIST_LOAD_INTENT
     * has the list's manager load first when the service does not know it.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (listId != null && (playlist == null || !listId.equals(playlist.id))) {
            Playlist known = loadedPlaylists.get(listId);
            if (known == null) {
                requestPlaylist(intent, listId, index, title);
                return;
            }
            setPlaylist(known);
        }
        playTrack(indexOfTitle(index, title));
    }

    private void requestPlaylist(Intent intent, String listId, int index, String title) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        pendingPlaylistId = listId;
        pendingIndex = index;
        pendingTitle = title;
        watchManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Listens to the manager loading a requested list, to give up when it cannot.
     */
    private void watchManager(String managerPrefix) {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        if (managerPrefix == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (pendingPlaylistId != null) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void playPending(Playlist loaded) {
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            watchManager(null);
            playlist = loaded;
            loaded.playbackState = state;
            playTrack(indexOfTitle(pendingIndex, pendingTitle));
        }
    }

    /**
     * The row holding the requested title: the given one, or the first with that title when the
     * list has changed since the request was made.
     */
    private int indexOfTitle(int index, String title) {
        if (title == null || playlist == null) {
            return index;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && title.equals(item.title)) {
            return index;
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (title.equals(playlist.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Plays a row, or resumes it when it is the paused track.
     */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (state != PlaybackState.Stopped && playlist.isCurrentIndex(index) && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Loads the list's current track into a new player; it starts once prepared.
     */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);
        Intent textChanged = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textChanged);
        try {
            setDataSource(player, currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + currentItem.uri, e);
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
    }

    private static boolean isCached(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE);
        return cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists();
    }

    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else if (isCached(item)) {
            // a remote file that the offline cache holds plays from its saved copy
            player.setDataSource(AudioCacheService.findCache(SHARED_CACHE).getPath(item.uri));
        } else {
            // web addresses, file:// addresses and plain file paths
            player.setDataSource(this, Uri.parse(item.uri));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        if (resumeEnabled && startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            Log.w(TAG, "Player error " + what + "/" + extra + " on " + currentItem.uri);
            fail();
        }
        return true;
    }

    private void fail() {
        broadcastError(getString(R.string.audio_error_playing, getNowPlayingText()));
        stop();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * NEXT and PREVIOUS move the list's cursor; a track is started unless the player is stopped.
     */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        if (state != PlaybackState.Stopped) {
            startTrack();
        } else {
            Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            broadcastManager.sendBroadcast(trackChanged);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * In the foreground while preparing or playing; a paused track keeps a notification that can be
     * swiped away; none once stopped.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        String channel = getString(R.string.audio_manager_notification_channel);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channel) == null) {
            manager.createNotificationChannel(
                    new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW));
        }
        String listTitle = (playlist != null && playlist.title != null) ? playlist.title : getString(R.string.app_name);
        Notification notification = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(listTitle)
                .setOngoing(state != PlaybackState.Paused)
                .setContentIntent(createScreenIntent())
                .build();
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Reopens the screen that owns the list, telling it that it comes from the notification.
     */
    private PendingIntent createScreenIntent() {
        String owner = (playlist != null) ? playlist.activityClassName : null;
        if (owner == null) {
            return null;
        }
        Intent intent = new Intent();
        intent.setClassName(this, owner);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(this, 0, intent, flags);
    }
}
