/*
 * A playlist screen that lists tracks in a RecyclerView under a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar) and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps the download state of each track. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded or expanded by the
 * Audio542684_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns back into the `playlist` field. AudioServiceReceiver mirrors the
 * service's state, position, text and errors into the controls, but only while the service is
 * playing this screen's list. Binding and receiver registration happen in onStart and are undone
 * in onStop. Either the service connection or the playlist load can finish first, so both paths
 * run the one-shot auto-play. Shuffle and repeat modes are kept in shared preferences, and the
 * saved values take priority over the modes stored on the list or the service.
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

public class Audio542684 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop, so updates
	 * arrive only while the screen is started. Every update below goes through the same
	 * null-checked setters that the rest of the activity uses.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This is tested before the action is examined, so state, position, text and error
			// broadcasts are all dropped while the service is unbound or is playing a different
			// list. Another list's playback therefore never alters this screen's controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.STATE");
				// Enum.valueOf throws IllegalArgumentException when the extra is not the name of a
				// PlaybackState constant, and NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// A new track is loading. The title takes the service's text, the pause button
				// shows, and the seek bar and time go back to zero before any position broadcast
				// arrives for the new track.
				case Preparing:
					if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
					updatePlayState(true);
					stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
					break;
				// resetSeekBar looks the seek bar up again if onStop cleared it, so the reset
				// still reaches the view after a restart.
				case Stopped:
					resetSeekBar();
					updatePlayState(false);
					stopBlinking();
					// Clear the status text unless it already shows the no track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
					break;
				// refreshPlaybackUi reads duration and position from the service and starts the
				// once-a-second seekUpdater loop, which is why it runs on each Playing state and
				// not only when the activity starts.
				case Playing:
					refreshPlaybackUi();
					updatePlayState(true);
					stopBlinking();
					break;
				// Pausing leaves the play button showing and makes the current time blink.
				// Blinking runs until a Preparing, Stopped or Playing state calls stopBlinking.
				case Paused:
					updatePlayState(false);
					startBlinking();
					break;
				default:
					break;
				}

				// After any state change the whole list is redrawn so that the row markers for the
				// current track and its state match the service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position shares its unit with the seek bar maximum, which
					// refreshPlaybackUi takes from audioService.getDuration(). TimeFormatter turns
					// the same number into the time label. A missing extra gives 0.
					int time = intent.getIntExtra("com.PrilaTo.davidguettamp3popularsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				}
			}
			else if ("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Three outcomes: an empty or missing text shows the no_track string; a non-empty
				// text is shown as is; and a non-empty text while the service is stopped blanks
				// the title, unless the title already shows no_track.
				String trackText = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.NOW_PLAYING_TEXT");
                // If we don't have any text to display, use the no track string.
				if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                }
                else {
                    // If the player is stopped and the status isn't the no track text, clear it.
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                }
                setTrackTitle(trackText);
			}
			else if ("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title untouched. A present one replaces it,
				// and refreshPlaybackUi keeps it because it only overwrites the title when nothing
				// or no_track is shown.
				String errorString = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE");
				if (errorString != null) {
                    setTrackTitle(errorString);
                }
			}
		}
	}

	/**
	 * Handles the results of the load, expand and save requests sent to
	 * Audio542684_PlaylistManager. A finished load or expansion replaces the `playlist` field with
	 * the manager's current list, carries the current modes over to it, and redraws the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before `playlist` is replaced, because it compares the service's list
				// with the old list held by this activity. It is also true when the service has no
				// list yet. It is false when the service is unbound or is playing another list.
				boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap so the newly loaded list inherits the modes
				// in use now, not the ones it was stored with.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist currentList = Audio542684_PlaylistManager.getCurrentPlaylist();
				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					// Only the LOADED path saves again at this point. The EXPANDED path relies on
					// the SAVE_AFTER_EXPANDING extra that expandPlaylist sends with its request.
					requestPlaylistSave();
					if (isCurrent) {
						// When the service was on this list or had none, it is given the new
						// instance and told to start from position 0, so its index and order
						// follow the list just loaded.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startBlinking();
                        }
					}
				}
			}
			else if ("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was loaded, so the list is rebuilt from the resource arrays. The answer
				// will come back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Read the currently expanded play list, copy the current modes to it,
				// and then replace the currently active list with the new one.
				boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist));
				// The steps follow the LOADED branch, except that no save is requested here and no
				// UI refresh or blinking restart is done.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist currentList = Audio542684_PlaylistManager.getCurrentPlaylist();
				if (currentList != null) {
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					updatePlaylistView();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh spinner is stopped even when the manager had no current list, so it
				// cannot keep spinning after the expansion has finished.
				stopRefreshAnimation();
			}
			else if (!"com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this point. The status names a PlaylistStatus
				// constant, and of these only ERROR_EXPANDING gets any handling, which is to stop
				// the spinner.
				String statusString = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	/**
	 * Registered in onStart for the two results that SetRingtoneService can report. Neither branch
	 * takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills it in or starts its work every time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_SHOW_PROGRESS = 3;

	private static boolean enabled = true;

    // This determines if this activity is reachable or not.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the open
     * dialog, onCreate restores it, and onPrepareDialog scrolls back to it once the dialog is laid
     * out.
     */
    int infoScrollY;
    /**
     * The info* strings hold what the track info dialog shows. They are filled by applyTrackInfo
     * or by the tag callback in startDownloadTrackInfo, and they are saved across recreation so
     * the dialog can be rebuilt without fetching again.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, and after recreation
     * onPrepareDialog of the progress dialog starts the fetch again for it. It is cleared when a
     * result, an error or a cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is set to null once a result is shown.
     */
    CacheTask infoTask;
    /**
     * URL of the last live stream whose metadata fetch returned nothing. It is set from the
     * Downloads listener, so it is declared volatile to keep reads and writes visible across
     * threads.
     */
    volatile String lastBadUrl;
    /**
     * True while the track info dialog is open. It tells onSaveInstanceState to record the scroll
     * offset, and tells onPrepareDialog whether to fill the dialog in.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not set yet. onCreate replaces it before AppInfo.getAppName reads it.
     */
    int appNameResId = -1;
    /**
     * The receivers are non-null only between onStart and onStop. The null checks in onStart keep
     * a receiver from being registered twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created on each cache service connection and cancelled in onStop. The loops in
	 * doInBackground check isCancelled between items, so cancelling stops the pass early.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheListener;
    private boolean cacheBound;
    private boolean retaining;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
    private View infoView;
	private TextView titleView;
    private TextView totalTimeView;
	private SeekBar seekBar;
    private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	/**
	 * A ringtone request waiting for a permission. The type is 1 for ringtone, 2 for notification
	 * and 3 for alarm, and the same number is used as the permission request code. The value -1 in
	 * either field means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * A starting value only. applyThemeColors replaces onColor and offColor from the theme or the
	 * toolbar swatch before the indicators are tinted.
	 */
	private int onColor = -536870913;
	private int offColor = -536870913;
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle. It is kept even when the title view is missing,
	 * because the receivers and refreshPlaybackUi compare it with the no_track string to decide
	 * whether to overwrite or clear the title.
	 */
	private String statusText;
	/**
	 * bindRequested is set when bindService is called, and serviceBound is set when the connection
	 * arrives. onStop unbinds when either one is set, so a bind that is still pending is released
	 * too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set when the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
	 * starts the spinner once it has found the refresh item. The flag is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * The refresh menu item is kept only when this is true. It is set for expandable lists in
	 * onCreate.
	 */
	private boolean needRefresh;
	/**
	 * True when the track resources describe a list that the playlist manager has to expand. It
	 * switches on the JSON load, save and refresh paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Asks to play the first track once both the playlist and the service are ready. It is set
	 * only on a fresh launch that does not come from the notification, and it is cleared after one
	 * attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * The refresh action item, or null while the menu does not exist or the list cannot be
	 * expanded. The spinner methods check it before changing its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * The visibility the time label takes on the next blink tick. It flips after every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so runnables posted from fetch callbacks run on
	 * that thread's looper and can safely touch the dialogs.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * A track index taken from the launch intent's AutoPlayTrack extra, or -1. It takes priority
	 * over autoPlayPending and is used once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Only the three RingtoneManager types are allowed. Any other value throws, so callers must
	 * map the 1, 2 and 3 codes to these types before asking for a label.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
	 * Wi-Fi-only tablets, reports no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Below API 23 the write-settings permission is granted at install time, so nothing has to be
	 * asked.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Checks run in this order: external storage is mounted, a playlist exists, the position is
	 * valid, the item is not a live stream, and a ringtone has a phone. The item, folder and type
	 * are then handed to SetRingtoneService, which reports back through SetRingtoneReceiver.
	 */
	private void startSetRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			// Out-of-range positions, including -1 from a cleared pendingPosition, give a null
			// item and end at the could-not-get-item toast.
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
					// Only the ringtone type needs a phone. Notification and alarm sounds can
					// still be set on devices without telephony.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shares one list row as plain text through ACTION_SEND. When buildTrackText has nothing, it
	 * falls back to a listening-to line with the app name.
	 */
	private void shareTrack(final int position) {
		if (shareEnabled) {
			Intent intent = null;
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					String trackText = buildTrackText(item);
					// buildTrackText returns an empty string only when the item has neither a
					// title nor a URI.
					if (trackText.length() == 0) {
                        trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    }
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, trackText);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			if (intent != null) {
                startActivity(intent);
            }
		}
	}

	/**
	 * Compares the service's list with this activity's list using isSameAs. This decides whether
	 * the service's playback belongs to this screen.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible. A playing state is shown as paused whenever the
	 * service is on another list, so this screen never offers pause for playback it does not own.
	 */
	private void updatePlayState(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			// The buttons live in the control bar that onCreate inflates from a ViewStub. They are
			// found lazily and cached after the first successful lookup.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
			else {
                playButton.setVisibility(View.VISIBLE);
            }
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
			else {
                pauseButton.setVisibility(View.GONE);
            }
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Also forces the time label visible, because the blinker may have stopped on an INVISIBLE
	 * tick. Nothing happens while the label has not been found yet.
	 */
	private void stopBlinking() {
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Publishes an empty list as the manager's current list, then asks the manager service to fill
	 * it from four resource arrays and save it to Audio542684_playlist.json. The result returns as
	 * PLAYLIST_EXPANDED, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542684_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio542684/playlist_2";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.activityClassName = getClass().getName();
		// The new list carries the effective shuffle and repeat modes, and it is published through
		// the static setter before the service is started.
		Audio542684_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542684_track_files);
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542684_track_titles);
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542684_track_descriptions);
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542684_track_types);
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542684_playlist.json");
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Caches the title view after the first lookup. onStop and playTrackAt clear it so that it is
	 * looked up again.
	 */
	private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its message instead of stacking new
	 * toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means "use the toolbar theme's primary text color"; without a toolbar theme,
	 * onColor keeps its previous value. offColor is the theme's secondary color derived from
	 * onColor, or equal to onColor. The transport buttons and texts get onColor; the shuffle and
	 * repeat indicators start with offColor until the update methods tint them by mode.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				onColor = color;
			}
		}
		else {
			onColor = color;
		}
		offColor = onColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			offColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), onColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(onColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(onColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(onColor);
		}
	}

	/**
	 * A background of -1 leaves the control bar's background alone. Otherwise the bar takes the
	 * toolbar swatch color. The primary color is passed on, and -1 there again means
	 * theme-derived.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int primary) {
		if (background != -1) {
			toolbarColor = background;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primary);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Hands newList to the service. When the service holds a list that differs from `playlist`
	 * (which the callers here have already set to newList), it stops unless that list is the same
	 * one, and it locates the playing item in newList. The service's playback state is copied over
	 * in either case. With no service list, newList is set as is.
	 */
	private void applyPlaylist(Playlist newList) {
		if ((audioService != null) && (newList != null)) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.sync();
				// Reaching the inner test means the service's list does not match the activity's.
				// If it is also a different list from newList, the service is left untouched and
				// keeps playing its own list.
				if (!currentList.matches(playlist)) {
					if (!currentList.isSameAs(newList)) {
						return;
					}
					// Make sure the new list has the correct current track index.
					int index = currentList.getCurrentIndex();
					// The old index is trusted only when it still points at the service's current
					// item. Otherwise the playing item is looked up in newList, first as the same
					// item and then by URI. For example, when the playing URI is the sixth entry
					// of newList, the index becomes 5.
					if ((index == -1) || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
						// The current index doesn't match the playing item, so try to locate
						// the playing item in the new list.
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// Carry over the service's playback state.
				newList.playbackState = audioService.getState();
			}
			// Reached both when the service had no list and after the index and state have been
			// carried over. The start position is reset so playback does not resume from an
			// earlier offset.
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The activity's list is published as the manager's current list before the SAVE request is
	 * started, so the save writes the list this screen holds, including its modes and current
	 * index.
	 */
	private void requestPlaylistSave() {
		Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.action.SAVE", null, this, Audio542684_PlaylistManager.class);
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542684_playlist.json");
		Audio542684_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the spinner as the refresh item's action view. Before the menu exists, it only records
	 * the request in progressWhenReady, and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
            progressWhenReady = true;
        }
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, then updates the indicator,
	 * saves the mode under PLAYLIST_MODE and shows the optional toast. Turning shuffle on
	 * reshuffles the activity's list every time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Explicitly set both the shuffle mode and shuffled item order in lists during
		// shuffle mode changes.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentList = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentList != null) {
			currentList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service shares the same instance, or already has the same order, it is
				// not shuffled a second time. That keeps the two lists in step. With no activity
				// list, the service list is always shuffled.
				if (playlist != null ? !currentList.hasSameOrder(playlist) : true) {
					currentList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously. getSavedShuffleMode reads this value back, so the
				// mode outlives the activity.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
	}

	/**
	 * The service gets the mode through its setter, while the activity's list field is assigned
	 * directly. The mode is saved under REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
	}

	/**
	 * SHUFFLE only tints the current icon with onColor. SEQUENTIAL and any other value restore the
	 * plain shuffle icon and tint it with offColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. The other modes restore the plain repeat icon.
	 * ONE_TRACK and ALL_TRACKS end with the onColor tint, and OFF ends with offColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. While the service plays
	 * this list it enables seeking, sets the maximum to the duration, shows position and times,
	 * polls while playing and wires user drags to seekTo. Otherwise everything goes back to the
	 * idle state with the no_track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			int position = 0;
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing, or the no_track text, is shown, so
					// an error message or newer text set by a broadcast is kept.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getCurrentPosition();
					// -1 means the service has no position yet, so the bar and label show zero.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
					if (audioService.isPlaying()) {
                        // seekUpdater posts itself again while the service is playing, so this
                        // starts the once-a-second position loop.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Calls to setProgress from broadcasts and from the poller also reach this
                        // listener. The fromUser test makes sure only drags by the user seek.
                        if (fromUser && (audioService != null)) {
                            // Checked again at drag time because the service may have switched
                            // lists since the listener was installed. The time label follows the
                            // thumb either way.
                            if (Audio542684.this.isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
				updatePlayState(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayState(false);
				setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Scrolls to the row that saveListState stored under listIndex in this activity's private
	 * preferences. The default of 0 means the top of the list.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * A named preferences file, separate from the getPreferences file that holds the scroll
	 * position. It stores the PLAYLIST_MODE and REPEAT_MODE values.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.PrilaTo.davidguettamp3popularsong.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Saves the first fully visible row, and also the list's playback state name and current
	 * index. Nothing is saved while the layout manager is missing.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example a single tall row or an empty list.
			// The top is stored in that case.
			if (index == -1) {
                index = 0;
            }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll position. If the service is already bound, it also runs the one-shot auto-play;
	 * otherwise the flags stay set for onServiceConnected to act on.
	 */
	private void updatePlaylistView() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542684));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if ((playlist != null) && (audioService != null)) {
			// An explicit track from the launch intent takes priority over auto-playing the first
			// row, and it is consumed whether or not it plays.
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another list, so
				// that playback already running or paused on this list is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrackAt(autoPlayTrack);
                }
				autoPlayTrack = -1;
			}
			else {
				// With no pending auto-play, the method returns before autoPlayPending is touched.
				if (!autoPlayPending) {
					return;
				}
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					// Autoplay the first track on the list when the activity is created.
                    playTrackAt(0);
                }
			}
			autoPlayPending = false;
		}

	}

	/**
	 * Marks the position as current and gives the service the whole list with a zero start
	 * position and resume disabled. It then sends the play action with TRACK_INDEX. The item comes
	 * from the adapter, so nothing is sent when the adapter or the service is missing.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeEnabled(false);
			// Play, pause, stop, previous and next intents are built from the action strings the
			// service provides and addressed to the service's own class.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			titleView = null;
			// If the connection has dropped, the service is bound again with the same intent, and
			// onServiceConnected refreshes the UI. Otherwise the controls are refreshed here at
			// once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A background pass that brings each list item's cache record in line with the files on disk
	 * and with the current playback. It returns true when any record changed, and then the list is
	 * redrawn. The activity field must be set before execute, which cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio542684 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean) result;
			// doInBackground always returns a Boolean, so the unboxing here cannot meet a null. A
			// cancelled task never redraws.
			if (!isCancelled() && dataChanged && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Both checks are read once per pass. When the cache cannot be read, every cached
				// file counts as missing.
				boolean cacheReadable = ConnectivityChecker.isCacheAvailable();
				boolean canDownload = ConnectivityChecker.isConnected();
				if (activity.audioService != null) {
					// isPlaying here means the service holds this list. It does not mean that
					// audio is playing.
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// If we're playing the list, get the currently playing track item,
					// otherwise use an empty item that never matches.
					AudioItem activeItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// Walk through our playlist and update the cache status for each item.
					int numTracks = activity.playlist.size();
					for (int index = 0; (index < numTracks) && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
	                        continue;
	                    }
						String fromUri = item.uri;
						boolean matchesActiveItem = item.isSameAs(activeItem);
						// A flagged item whose file is gone or unreadable loses its flag. An item
						// marked DOWNLOADED without a flag gets the flag when the file exists, or
						// goes back to NONE otherwise. Items with no cache record are skipped
						// here.
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.cached) {
								if (!(cacheReadable && activity.isCachedFileAvailable(cacheItem.savedFileName))) {
									activity.cacheService.setItemFlag(fromUri, false);
									dataChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// For example, a DOWNLOADED record whose saved file exists under
								// the cache path gets its cached flag set, and the pass reports a
								// change.
								if (cacheReadable && activity.isCachedFileAvailable(cacheItem.savedFileName)) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
								dataChanged = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// QUEUED items start downloading once the device is connected, as long
							// as they are downloadable and not live streams. This does not count
							// as a change.
							if (canDownload && (status == CacheItem.CacheStatus.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
									&& (!isPlaying || !matchesActiveItem)) {
								// A record still marked PLAYING or STREAMING for a track that is
								// not the active one is out of date, and it is set to STOPPED.
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
								dataChanged = true;
							}
						}
						// The active item's status follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. In any other state, such as preparing or
						// stopped, it is left as it is and does not count as a change.
						if (isPlaying && matchesActiveItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
	                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
	                            }
								else {
	                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
	                            }
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
	                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
							}
							dataChanged = true;
						}
					}
				}
				else {
					// Without a service only the cache flags are brought in line. Playback status
					// records are not touched.
					int numTracks = activity.playlist.size();
					for (int index = 0; (index < numTracks) && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.cached) {
								if (cacheReadable && activity.isCachedFileAvailable(cacheItem.savedFileName)) {
									// A flagged item whose file is present needs no change and is
									// skipped, so it does not set dataChanged.
									continue;
								}
								activity.cacheService.setItemFlag(fromUri, false);
							}
							else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (cacheReadable && activity.isCachedFileAvailable(cacheItem.savedFileName)) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
								}
							}
							dataChanged = true;
						}
					}
				}
			}

			return dataChanged;
		}
	}

	/**
	 * A null or empty file name counts as missing. The full path comes from the cache service.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Builds "title (album, artist, year)" and leaves out empty parts. For example, title "Song"
	 * with artist "Band" and no album gives "Song (Band)". Link items then get their URI appended.
	 * With no title, the URI alone is used. With neither, the text is empty.
	 */
	private String buildTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				trackText = item.title;
				boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
				boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
				boolean hasYear = (item.year != null) && (item.year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackText += " (";
					if (hasAlbum) {
						trackText += item.album;
						if (hasArtist) {
							trackText += ", " + item.artist;
						}
						if (hasYear) {
							trackText += ", " + item.year;
						}
					}
					else if (hasArtist) {
						trackText += item.artist;
						if (hasYear) {
							trackText += ", " + item.year;
						}
					}
					else if (hasYear) {
						trackText += item.year;
					}
					trackText += ")";
				}
				if (item.hasRemoteUri()) {
					if (trackText.length() > 0) {
                        trackText += " ";
                    }
					trackText += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
                trackText = item.uri;
            }
		}
		// Non-empty text is wrapped in the listening_to format, so callers fall back to their own
		// text only when the result is empty.
		return trackText.length() == 0 ? trackText : getString(R.string.listening_to, trackText);
	}

	/**
	 * Stores the pending request and asks the user to allow system-settings writes. On OK the
	 * system screen for this package opens with request code 50, and onActivityResult then goes on
	 * to the storage step. Cancel, Back and the negative button all clear the pending request.
	 */
	private void requestWriteSettingsThenSet(final int pendingType, final int position) {
		this.pendingType = pendingType;
		this.pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.PrilaTo.davidguettamp3popularsong"));
								// The request code 50 is what onActivityResult checks to resume
								// the pending ringtone request.
								startActivityForResult(intent, 50);
							}
							break;
							case Dialog.BUTTON_NEGATIVE:
							default: {
								Audio542684.this.pendingType = -1;
								Audio542684.this.pendingPosition = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio542684.this.pendingType = -1;
						Audio542684.this.pendingPosition = -1;
					}
				}
		);
	}

	/**
	 * Second step of setting a sound: storage permission. When it is already granted, the sound is
	 * set at once from the 1, 2 or 3 code and the pending fields are cleared. Otherwise the
	 * permission is requested with that code as the request code, after a rationale dialog when
	 * the system says one should be shown.
	 */
	private void requestSaveAndSet(final int pendingType, final int position) {
		this.pendingType = pendingType;
		this.pendingPosition = position;
		String message = getString(R.string.file_save_permission_request);
		// pendingType and pendingPosition are already stored, so onRequestPermissionsResult can
		// resume after the system prompt.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio542684.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio542684.this.pendingType
										);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default: {
										Audio542684.this.pendingType = -1;
										Audio542684.this.pendingPosition = -1;
									}
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Audio542684.this.pendingType = -1;
								Audio542684.this.pendingPosition = -1;
							}
						}
				);
			}
			else {
				// The parameter pendingType (1, 2 or 3) is the request code, and
				// onRequestPermissionsResult maps it back to a RingtoneManager type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingType
				);
			}
		}
		else {
			// Maps the context-menu codes to RingtoneManager types. Any other code does nothing,
			// but the pending fields are still cleared.
			switch (pendingType) {
				case 1:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingType = -1;
			this.pendingPosition = -1;
		}
	}

	/**
	 * Both buttons share one click listener. The callers tell them apart by the `which` value,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener onClickListener,
								   final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Fills the dialog fields for a live stream. With no data only the item title is shown.
	 * Artist, album and year are always cleared, so onPrepareDialog hides those sections for
	 * streams.
	 */
	private void applyTrackInfo(AudioItem item, TrackData trackData) {
		if ((trackData == null) || (trackData == TrackData.empty())) {
			infoTitle = item.title;
			infoShoutcast = "";
		}
		else {
			String separator = System.getProperty("line.separator");
			// The stream's current song title goes under the item title after a blank line. For
			// example, item "Radio" with song "Tune" shows "Radio", an empty line, then "Tune".
			infoTitle = trackData.getSongTitle().length() > 0 ? item.title + separator + separator + trackData.getSongTitle() : item.title;
			// Any non-zero streamStatus counts as online. The status is followed by the listener,
			// peak, max and bitrate lines, each ended by the platform's line separator except the
			// last.
			String pingText = getString((trackData.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
			String data = getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + separator;
			data += getString(R.string.metadata_peak_listeners, trackData.peakListeners) + separator;
			data += getString(R.string.metadata_max_listeners, trackData.maxListeners) + separator;
			data += getString(R.string.metadata_bitrate, trackData.bitrate);
			infoShoutcast = pingText + data;
		}
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * It can be called from a fetch callback, so all dialog work is posted to the handler. The
	 * fetch fields are cleared first so that a later onSaveInstanceState does not record the
	 * finished request as still pending.
	 */
	void showTrackInfo(final AudioItem item, final TrackData trackData) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The progress dialog is removed, not dismissed, so the next showDialog builds it
			// again and onPrepareDialog starts a new fetch.
			handler.post(new Runnable() {
                public void run() {
                    Audio542684.this.removeDialog(DIALOG_SHOW_PROGRESS);
                    applyTrackInfo(item, trackData);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
		}
	}

	/**
	 * Picks one of three fetches. Live streams get stream metadata through Downloads; asset items
	 * get their tags read from the bundled file through TrackInfoTask; all other items get their
	 * tags read from their URI through DownloadTask. Each path ends by showing DIALOG_TRACK_INFO,
	 * and the running task is kept in infoTask so it can be cancelled.
	 */
	private void startDownloadTrackInfo(final AudioItem item) {
		if (item.type.isLiveStream()) {
			// A stream that returned nothing last time, or that has no URI, skips the network and
			// shows the empty stream info at once.
			if (isNotLastBadUrl(item.uri)) {
				pendingItem = item;
				Downloads.Listener liveListener = new Downloads.Listener() {
					@Override
					public void onTrackData(TrackData trackData) {
						if ((trackData == null) || (trackData == TrackData.empty())) {
							// Recording the URL makes later requests for the same dead stream skip
							// the fetch.
							lastBadUrl = item.uri;
						}
						showTrackInfo(item, trackData);
					}
				};
				Downloads liveTask = new Downloads(liveListener);
				infoTask = liveTask;
				liveTask.execute(new String[]{item.uri});
			}
			else {
                showTrackInfo(item, TrackData.empty());
            }
			return;
		}
		// Both tag paths share this listener. It shows the tags as they are, except that an empty
		// tag title falls back to the item's title, and the description always comes from the
		// item.
		pendingItem = item;
		InfoCallback listener = new InfoCallback() {
			@Override
			public void onTrackInfo(final TrackMetadata tags) {
				infoTask = null;
				pendingItem = null;
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_SHOW_PROGRESS);
							// For example, tags with no title on an item titled "Intro" show
							// "Intro" as the title.
							infoTitle = ((tags.title != null) && (tags.title.length() > 0)) ? tags.title : item.title;
							infoAlbum = tags.album;
							infoArtist = tags.artist;
							infoYear = tags.year;
							infoShoutcast = "";
							infoDescription = item.description;
							infoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			}
		};
		// Asset paths are taken relative to the playlist's folder. openFd can fail, for example on
		// a missing or compressed asset, and that case falls back to the item's own fields.
		if (item.isAsset()) {
			TrackInfoTask assetTask = new TrackInfoTask(listener);
			infoTask = assetTask;
			try {
				String fromUri = item.uri;
				String folder = playlist.folder;
				// Folder "audio" with URI "a.mp3" gives "audio/a.mp3". A null or empty folder uses
				// the URI alone.
				String path = (folder != null) && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
				assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
			}
			catch (IOException error) {
				// The error still ends in a dialog, with the item's own title and description and
				// no tag fields, so the progress dialog does not stay open.
				error.printStackTrace();
				infoTask = null;
				pendingItem = null;
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_SHOW_PROGRESS);
							applyTrackInfo(item, TrackData.empty());
							infoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			}
			return;
		}
		// Remote and local non-asset items read their tags from the URI.
		DownloadTask fileTask = new DownloadTask(listener);
		infoTask = fileTask;
		fileTask.execute(new String[]{item.uri});
	}

	/**
	 * A null URI counts as the last bad URL, so it leads to the empty stream info.
	 */
	private boolean isNotLastBadUrl(String fromUri) {
		return (fromUri != null) && !fromUri.equals(lastBadUrl);
	}

    /**
     * When the service connects, its instance is taken from the LocalBinder and the controls are
     * refreshed. The activity then adopts the service's list when it is the same list, so both
     * work on one instance with one current index and order. When the service has no list, or an
     * empty one, it is given the activity's list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    // Restart the blinker if the player was left paused.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentList = audioService.getPlaylist();
                // An empty service list counts as no list, and the activity's list replaces it.
                if ((currentList != null) && (currentList.size() != 0)) {
                    // Use the service's copy when it refers to the same list.
                    if (playlist.isSameAs(currentList)) {
                        // From here on, shuffle and index changes made on this screen act directly
                        // on the instance the service plays.
                        playlist = currentList;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                else {
                    // Since there is no playlist, set the one on the activity.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // This mirrors the autoplay step in updatePlaylistView. Either binding or the
                // playlist load can finish first, and whichever finishes with both in place starts
                // playback. autoPlayTrack takes priority over autoPlayPending.
                // As there, playback starts only when the service is stopped, or paused on another list.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        // Only the bound flag changes. audioService keeps the old reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Polls the service position once a second while playing. It stops posting itself as soon as
     * the service is not playing, and the next refreshPlaybackUi on a Playing state starts it
     * again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The repost goes through the seek bar, so the loop ends once the bar is gone.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

	/**
	 * Each run flips the time label between visible and invisible. The timing of the runs is left
	 * to BlinkHandler, which startBlinking and stopBlinking control.
	 */
	private BlinkHandler blinkController = new BlinkHandler(new Runnable() {
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    /**
     * When the cache service connects, a named cache is selected, the service is asked to merge
     * and delete this activity's own cache file, and then a new CacheSyncTask starts to bring the
     * records in line with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio542684_cache.dat");
            // A new task is started on every connection, and onStop cancels the one that is
            // running.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio542684.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio542684_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * parentChecker is static, so every instance of this activity shares one checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the track info dialog and the fetch still in progress, the last bad stream URL, the
	 * refresh flags and the title text. onCreate reads them back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// The key must match the one onCreate reads. Renaming it on one side only loses the value
		// across recreation.
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the previous infoScrollY stays and is not saved.
		if (showingTrackInfo && (infoView != null)) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request 50 returns from the system write-settings screen. If the permission is now granted
	 * and a request is pending, it continues with the storage step; otherwise the pending request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingPosition != -1)) {
					requestSaveAndSet(pendingType, pendingPosition);
				}
			}
			else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks the seek bar up again when needed, then shows zero progress and time.
	 */
	private void resetSeekBar() {
        if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
	}

	/**
	 * Inflates the control bar, wires the buttons and sets up the list. It then restores saved
	 * state, decides on auto-play and obtains the playlist, and finally applies the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio542684_activity_title);

		// The control bar comes from a ViewStub, so its buttons can only be found after inflate
		// runs.
		ViewStub controlBarStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlBarStub != null) {
			controlBarStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			controlBarStub.setInflatedId(View.NO_ID);
			if (controlBarStub.inflate() == null) {
                controlBarStub.setVisibility(View.GONE);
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

		// recycler is used later without a null check by several methods, so this layout must
		// contain the recycler id.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// The -1 guard means the resource id is looked up only once per instance.
		if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

		boolean fromNotification = false;
		boolean gettingTrackInfo = false;
		// Restores the dialog and status fields that onSaveInstanceState stored.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch also counts as showing track info, so that loadPlaylist below does
			// not use the one-day maximum age while the dialog is being restored.
			if (pendingItem != null) {
                gettingTrackInfo = true;
            }
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            // Set the initial title early so when/if the service gets bound
            // it doesn't get blanked.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// An explicit track is honored only on a fresh start, so rotating the screen does not
			// play it again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Opening from the notification or recreating after rotation does not auto-play the first
		// track.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		// While the manager is busy, its result will arrive by broadcast, so no new request is
		// made.
		if (!Audio542684_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542684_track_types, R.array.Audio542684_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours, the maximum age passed for a stored list; 0 is passed
                // instead when track info is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
			else {
				// A list that does not need expanding is built directly from the four resource
				// arrays with the effective modes, and it is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio542684/playlist_2";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio542684_track_files, R.array.Audio542684_track_titles, R.array.Audio542684_track_descriptions, R.array.Audio542684_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getEffectiveShuffleMode();
				loaded.repeatMode = getEffectiveRepeatMode();
				loaded.activityClassName = getClass().getName();
				playlist = loaded.build();
                updatePlaylistView();
            }
		}
		else {
			// Only a fresh start recomputes these flags. After recreation the saved values are
			// kept.
			if (savedInstanceState == null) {
				// The chained assignment sets needRefresh and playlistExpandable to the same
				// result.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio542684_track_types, R.array.Audio542684_track_files);
            }
			// The spinner is started again so an expansion that began before recreation is still
			// shown.
			if (Audio542684_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
            rotation = display.getRotation();
        }

		// Starts with theme-derived colors. onToolbarSwatchReady can replace them later.
		applyThemeColors(-1);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the service reference. The bindings and receivers
	 * are already released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The progress dialog only handles cancelling here. The fetch itself starts in
	 * onPrepareDialog. The info dialog's content view is kept in infoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_SHOW_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the item. The dialog is removed so the
                // next request builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                               public void onCancel(DialogInterface dialog) {
                                                   if (infoTask != null) {
                                                       infoTask.cancel(true);
                                                       infoTask = null;
                                                       pendingItem = null;
                                                       Audio542684.this.removeDialog(DIALOG_SHOW_PROGRESS);
                                                   }
                                               }
                                           }
                );
                return dialog;
            }
            case DIALOG_TRACK_INFO:
                // Inflated without a parent, since the AlertDialog hosts it as its custom view.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
        }
        return super.onCreateDialog(dialogId);
	}

	/**
	 * For the info dialog, each section's heading, rule and text are shown when its field is
	 * non-empty and hidden otherwise. For the progress dialog, the fetch starts here for
	 * pendingItem, so a dialog brought back after recreation fetches again; without an item,
	 * Audio542684_InfoFailedTask is posted instead.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
                // Nothing is filled while the dialog is not marked as showing, or before its view
                // exists.
                if (!showingTrackInfo || (infoView == null)) {
                    return;
                }
				TextView title = (TextView) infoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle
							: getString(R.string.track_has_no_title)
					);
				}
				// The artist, album, year, stream and description blocks below all follow the same
				// show-or-hide pattern.
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistHeadingLine = infoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) infoView.findViewById(R.id.artist_text);
				if ((infoArtist != null) && (infoArtist.length() > 0)) {
					if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
					if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }
					if (artist != null) {
						artist.setText(infoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
					if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.GONE);
                    }
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumHeadingLine = infoView.findViewById(R.id.album_line);
				TextView album = (TextView) infoView.findViewById(R.id.album_text);
				if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
					if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
					if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }
					if (album != null) {
						album.setText(infoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
					if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.GONE);
                    }
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View releaseHeading = infoView.findViewById(R.id.year_heading);
				View releaseHeadingLine = infoView.findViewById(R.id.year_line);
				TextView year = (TextView) infoView.findViewById(R.id.year_text);
				if ((infoYear != null) && (infoYear.length() > 0)) {
					if (releaseHeading != null) {
                        releaseHeading.setVisibility(View.VISIBLE);
                    }
					if (releaseHeadingLine != null) {
                        releaseHeadingLine.setVisibility(View.VISIBLE);
                    }
					if (year != null) {
						year.setText(infoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (releaseHeading != null) {
                        releaseHeading.setVisibility(View.GONE);
                    }
					if (releaseHeadingLine != null) {
                        releaseHeadingLine.setVisibility(View.GONE);
                    }
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadingLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
					if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    }
					if (shoutcast != null) {
						shoutcast.setText(infoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
					if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionHeadingLine = infoView.findViewById(R.id.description_line);
				TextView description = (TextView) infoView.findViewById(R.id.description_text);
				if ((infoDescription != null) && (infoDescription.length() > 0)) {
					if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
					if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }
					if (description != null) {
						description.setText(infoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once the view is laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
					if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }
					if (description != null) {
                        description.setVisibility(View.GONE);
                    }
				}
			}
			break;
			// Starting the fetch from here means it runs whenever the progress dialog appears,
			// both after the context menu's showDialog and when the system shows the dialog again
			// after recreation.
			case DIALOG_SHOW_PROGRESS: {
				AudioItem item = pendingItem;
				if (item != null) {
					startDownloadTrackInfo(item);
				}
				else if (handler != null) {
					// With no item to fetch, the failure task is posted to run on the handler's
					// thread.
					handler.post(new Audio542684_InfoFailedTask(this));
				}
			}
			break;
		}
	}

	/**
	 * maxAge is in milliseconds and passed to the manager. The answer comes back as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.action.LOAD", null, this, Audio542684_PlaylistManager.class);
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542684_playlist.json");
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Checks the submenu entries that match the effective modes each time the menu is prepared, so
	 * changes made with the indicator buttons show here too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
				);
				if (item != null) {
                    item.setChecked(true);
                }
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
                    item.setChecked(true);
                }
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is forced onto the action bar when enabled and removed otherwise. The refresh item
	 * exists only for expandable lists, and it is kept in refreshItem for the spinner methods.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
        else {
			menu.removeItem(R.id.share);
        }
		// A spinner requested before the menu existed starts now that its item can be found.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shuffle entries set handled to false after changing the mode, so the base class also
	 * receives them. Repeat entries reach the base class only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled is false, so the return statement also passes this item to
				// super.onOptionsItemSelected.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat mode is changed only when a playlist exists. Without one, the item
				// goes to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			// Prefers the service's now-playing text, unless it is the no_track text, followed by
			// the remote URI of the current item. Otherwise it uses the activity's current item.
			// The app-name line is the last fallback.
			case R.id.share: {
					String text = "";
					if ((audioService != null) && audioService.hasTrack()) {
						String serviceTitleText = audioService.getNowPlayingText();
						// The no_track text is what the title shows when idle, so it is not shared
						// as a track name.
						if ((serviceTitleText != null) && (serviceTitleText.length() > 0) && !serviceTitleText.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, serviceTitleText);
						}
						AudioItem trackItem = audioService.getCurrentItem();
						if ((trackItem != null) && trackItem.hasRemoteUri()) {
							if (text.length() > 0) {
                                text += " ";
                            }
							text += trackItem.uri;
						}
					}
					else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // Used when the service has no track. It describes the list's current item
                        // even if that item is not playing.
                        text = buildTrackText(playlist.getCurrentItem());
                    }
					// Empty when nothing describes a track, for example with no service track and
					// no current index.
					if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    }
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
                // The scroll position is saved first, so updatePlaylistView can restore it when
                // the expanded list arrives.
                saveListState();
                expandPlaylist();
				Analytics.trackEvent("Audio", "Refresh", "Audio542684");
				break;
			// Sends the service's stop action whatever list the service is playing.
			case R.id.stop: {
				if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
			}
			break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The menu item id carries the row position and the group id selects the action, matching how
	 * onCreateItemContextMenu adds entries. Paths that build a service intent store it in
	 * `intent`, and that intent is started after the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An id of -1 carries no row, so such items go straight to the base class.
		int position = menuItem.getItemId();
		if (position != -1) {
			int group = menuItem.getGroupId();
			Intent intent = null;
			switch (group) {
				// Only records the item and shows the progress dialog. onPrepareDialog starts the
				// fetch.
				case 6: // Track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							pendingItem = item;
							showDialog(DIALOG_SHOW_PROGRESS);
						}
					}
					break;

				// The ringtone, notification and alarm entries ask for the write-settings
				// permission first when it is missing, and go to the storage step otherwise.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSaveAndSet(1, position);
						}
						else {
							requestWriteSettingsThenSet(1, position);
						}
					}
					break;

				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSaveAndSet(2, position);
						}
						else {
							requestWriteSettingsThenSet(2, position);
						}
					}
					break;

				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSaveAndSet(3, position);
						}
						else {
							requestWriteSettingsThenSet(3, position);
						}
					}
					break;

				case 4: // Share
					if (shareEnabled) {
                        shareTrack(position);
                    }
					break;

				// Builds a PendingIntent that starts AudioService playing this track of this list.
				// It carries a nested PendingIntent for reloading the list from its JSON file. The
				// cache service gets the play PendingIntent directly when bound, or through a
				// DOWNLOAD intent otherwise.
				case 11: { // Download and play
						AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
						if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets its own request code. Extras are not used to
							// tell PendingIntents apart, so sharing a code could reuse an earlier
							// one for a different track.
							int requestCode = RequestCodes.next();
							Playlist list = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
							if (list != null) {
								playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_ID", list.id);
							}
							playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_MANAGER_PREFIX", Audio542684_PlaylistManager.getPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TITLE", title);
							}
							// The load intent is wrapped in a second PendingIntent with its own
							// request code and put into the play intent as an extra.
							Intent loadIntent = Audio542684_PlaylistManager.buildLoadIntent(this, "Audio542684_playlist.json");
							playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// Both branches hand over the same play PendingIntent, either
								// through a direct call or through the service intent that is
								// started.
								if (cacheService != null) {
									cacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
								}
								else {
									// Let the cache service download the file and start playback when ready.
									Intent downloadIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								Analytics.trackEvent("Audio", "Play", "Audio542684");
							}
							else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
						}
					}
					break;

				// A bound cache service downloads directly. Otherwise a DOWNLOAD intent with
				// autoplay off is stored in `intent` and started after the switch. Live streams
				// and items that cannot be downloaded are ignored.
				case 12: { // Download
						AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
						if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
							// The intent is only stored here. It is started after the switch like
							// the other service intents.
							if (cacheService == null) {
                                intent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", item.uri);
                                intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", false);
							} else {
                                cacheService.download(item.uri);
                            }
						}
					}
					break;

				case 13: // Cancel download
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

				case 14:
				case 15:
					playTrackAt(position);
					Analytics.trackEvent("Audio", "Play", "Audio542684");
					break;

				// Pause and stop act only when the row is the current track of the list the
				// service is playing. Other rows do nothing.
				case 16: // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;

				case 17: // Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
					}
					break;

				// On the playing row, the track seeks to the start and its stored progress resets.
				// On other rows only the stored progress resets, and only when the cache service
				// is bound. Either change redraws the list.
				case 18: // Rewind to the start
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumeEnabled(false);
							audioService.seekTo(0);
							if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
							changed = true;
						}
						else if (cacheService != null) {
							// No seek is made here, because this row is not the one the service is
							// playing.
							cacheService.setItemProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
						}
					}
					break;

				// Uses a direct call when the cache service is bound, or a DELETE intent started
				// after the switch when it is not.
				case 19: // Delete from cache
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (cacheService == null) {
								intent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", item.uri);
							}
							else {
                                cacheService.deleteCached(item.uri);
                            }
                        }
                    }
                    break;

				default:
					return super.onContextItemSelected(menuItem);
			}
			// Only the paths that built a service intent reach startService. Every handled group
			// returns true.
			if (intent != null) {
				startService(intent);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Adds entries whose group id names the action and whose item id is the row position, which is
	 * the pair that onContextItemSelected decodes. Nothing is added for invalid positions.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a real item. A missing item gets the generic menu
				// title.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			// Ringtone is offered only on devices with telephony. startSetRingtone would refuse it
			// otherwise.
			if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions, such as a row that no longer has an adapter position, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
            return;
        }
        playTrackAt(position);
		Analytics.trackEvent("Audio", "Play", "Audio542684");
	}

	/**
	 * Play resumes the list's current index, or 0 without a list, and returns right after sending
	 * its own intent. Previous and next go through the service only when it plays this list;
	 * otherwise they just move the list's own cursor and redraw. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
            return;
        }
		Intent intent = null;
		int viewId = view.getId();
		// Without a bound service, play does nothing. The early return is only taken on the path
		// that already started its intent.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// getCurrentIndex can be -1 when nothing has been selected yet. The service
				// receives that value unchanged.
				intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
				startService(intent);
				Analytics.trackEvent("Audio", "Play", "Audio542684");
				return;
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            }
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
		} else if (viewId == R.id.prev) {
			// When the service is on this list, the service moves to the previous track and its
			// broadcasts update the screen.
			if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            } else if (playlist != null) {
                // The list only moves its cursor locally, without starting playback, so the
                // highlighted row changes and nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (viewId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a click turns it off.
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		} else if (viewId == R.id.indicator_repeat) {
			// Each click moves one step: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and
			// ALL_TRACKS becomes OFF, each with its own toast.
			Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
			switch (repeatMode) {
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
		if (intent != null) {
			startService(intent);
		}
	}

	/**
	 * The request code is the 1, 2 or 3 type code from requestSaveAndSet. On a grant, the sound is
	 * set for the stored position; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after any result, including denials and codes handled by
		// the base class.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * When returning to the screen, an expandable list is synced again with the manager's last
	 * recorded status: EXPANDED leads to a new expansion, and SAVED leads to a load with the
	 * one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio542684_PlaylistManager.readStatus(this);
			// Other statuses, including a load or expansion still running, make no new request.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
		}
	}

	/**
	 * Returns null only when the preferences cannot be obtained. A missing value defaults to
	 * SEQUENTIAL, and a stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * The saved preference wins whenever there is one. Only a null from getSavedShuffleMode falls
	 * back to the list, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
	 * Same pattern as getSavedShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Same priority as getEffectiveShuffleMode: the preference, then the list, then the service,
	 * then OFF.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
	 * Binds the audio and cache services, registers the three receivers, and refreshes the
	 * controls. Until the service connects, that refresh shows the idle state; onServiceConnected
	 * redraws it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still pending, for example when
        // playTrackAt has already asked for one.
        if (!serviceBound && !bindRequested) {
            Intent intent;

            bindRequested = true;

            // The START action intent is used for binding. With BIND_AUTO_CREATE the service is
            // created if it is not running.
            intent = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound every time it is not bound yet, and cacheConnection starts
        // the sync task when it connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // TRACK_CHANGED is in the filter, but AudioServiceReceiver has no branch for it.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED");

            filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.Audio542684.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

		// This runs before either service has connected, so it relies on isPlayingPlaylist being
		// false while audioService is null.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll row and playback state on every pause, so the next updatePlaylistView can
	 * restore the position.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retaining = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, releases both bindings and all receivers, and drops cached views so
	 * they are looked up again after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy avoids asking for a save during a save or
		// expansion already under way.
		if (playlistExpandable) {
			if (!Audio542684_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
		}

		// Cancelling sets isCancelled, which the task's loops check between items, and it stops
		// onPostExecute from redrawing the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only a bind was requested, so a pending connection does not outlive
		// the started state.
		if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
		}
		if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
		}
		// The control bar views are dropped here, and the lazy lookups in the setters find them
		// again after the restart.
		titleView = null;
		seekBar = null;

		// A spinner left showing would otherwise stay on the refresh item. progressWhenReady is
		// cleared too, so it is not replayed later.
		stopRefreshAnimation();
	}
}
