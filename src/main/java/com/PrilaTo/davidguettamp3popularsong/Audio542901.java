/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by sending action Intents to a bound AudioService. State
 * comes back through local broadcasts. AudioServiceReceiver updates the title, seek bar and
 * play/pause buttons. PlaylistManagerReceiver installs lists that Audio542901_PlaylistManager
 * loads or expands, handing them over through that manager's static current-playlist slot. Each
 * time AudioCacheService connects, CacheSyncTask checks its records against the files on storage
 * and the player's state. onStart binds both services and registers the three receivers, and
 * onStop undoes the bindings and registrations, so service-driven updates arrive only between
 * those calls.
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

public class Audio542901 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	// Strings
	private String statusText;

	// State
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * The list shown on screen. It may be a different object from the service's list; isSameAs
	 * decides whether the two count as the same list. PlaylistManagerReceiver replaces it, and
	 * onServiceConnected swaps it for the service's object when both are the same list.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;

	// Services
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
	 * then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * True from cacheConnection's onServiceConnected until onStop unbinds or the service
	 * disconnects; onStart binds again only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheApi cacheListener;

	// Handlers
	private final Handler handler = new Handler();

	// Adapters
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Views
	private Toast toast = null;
	/**
	 * These views are looked up lazily with findViewById and cached. onStop clears seekBar and
	 * trackTitleView, so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;

	// Track info dialog views
	private View trackInfoView;

	// Colors
	private int activeColor = -536870913;
	/**
	 * Both tint colors are overwritten by applyToolbarColors, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls again. The inactive tint differs from the active one only when
	 * the theme defines a toolbar theme.
	 */
	private int inactiveColor = -536870913;
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths use it to
	 * build the fallback text.
	 */
	int appNameResId = -1;

	// Custom menu options
	private boolean refreshNeeded;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding. The list
	 * then comes from Audio542901_PlaylistManager instead of being built directly, onRestart
	 * reloads or re-expands it, and onStop saves it. Kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * These flags gate the context menu entries and the share option; this class only reads them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	// Saved track info dialog state
	boolean trackInfoShowing;
	/**
	 * Text for the track info dialog (id 2). showTrackInfo fills these fields, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog copies them into the views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description. It is saved only while the dialog is showing,
	 * restored with a default of 0, and applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Read by isNotLastBadUrl: a live stream whose URI equals this value gets an empty TrackData instead
	 * of a new fetch. It is volatile so that writes from other threads are seen, and it is kept
	 * across recreation under the key LastBad7Html.
	 */
	volatile String lastBadUrl;

	// Async tasks
	CacheTask pendingTask;
	/**
	 * The running cache sync. cacheConnection creates and starts a new one on every connect, and
	 * onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	// Pending data to be passed to various dialogs
	AudioItem pendingItem;

	// Flags used while refresh animation is playing
	private boolean progressActive;
	/**
	 * Toggled on every blink tick, so consecutive ticks alternate the current time between shown
	 * and hidden.
	 */
	private boolean blinkState = false;

	// Service receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers any
	 * that is null, and onStop unregisters each one and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Permissions
	private int permissionRequestCode = -1;
	/**
	 * The pending sound request. Code 1, 2 or 3 selects ringtone, notification or alarm, and the
	 * track is the playlist position; -1 in both means nothing is pending. Both survive the trip
	 * to the write-settings screen so that onActivityResult can continue the request.
	 */
	private int permissionRequestTrack = -1;

	// External parent stuff
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker appChecker = new AndromoActivity.ParentChecker();

	// Display rotation data
	private int displayRotation = -1;

	// If set, play this track once the service is started
	private int autoPlayTrack = -1;

	//
	// Utility methods
	//

	private String getRingtoneTypeName(int ringtoneType) {

		int resourceId;

		// Maps a RingtoneManager type to its display string. Any other value throws, so callers
		// must pass one of the three constants, as setRingtoneOrSound's callers do.
		switch (ringtoneType) {

			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(resourceId);
	}

	/**
	 * Builds the share text for one item. For example, title "Intro", album "Best", artist "Band"
	 * and no year gives "Intro (Best, Band)". A remote URI is appended after a space. An untitled
	 * item uses only its URI and drops the bracket. A null item yields an empty body. A non-empty
	 * result passes through the listening_to format.
	 */
	private String describeItem(AudioItem audioItem) {

		String result = "";

		if (audioItem != null) {

			String title = audioItem.title;

			boolean needAlbum = (audioItem.album != null && audioItem.album.length() > 0);
			boolean needArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
			boolean needYear = (audioItem.year != null && audioItem.year.length() > 0);

			if (title == null || title.length() == 0) {

				if (audioItem.uri != null && audioItem.uri.length() > 0) {

					result = audioItem.uri;
				}
			}
			else {

				if (needAlbum || needArtist || needYear) {

					title += " (";

					if (needAlbum) {

						title += audioItem.album;

						if (needArtist) {

							title += ", " + audioItem.artist;
						}

						if (needYear) {

							title += ", " + audioItem.year;
						}
					}

					else {

						if (needArtist) {

							title += audioItem.artist;

							if (needYear) {

								title += ", " + audioItem.year;
							}
						}

						else {

							if (needYear) {

								title += audioItem.year;
							}
						}
					}

					title += ")";
				}

				result = title;

				if (audioItem.hasRemoteUri()) {

					if (result.length() > 0) {

						result = result.concat(" ");
					}

					result = result.concat(audioItem.uri);
				}
			}
		}

		// Wrapping happens only here. A call with nothing to describe returns "", and both share
		// paths then substitute the app name.
		result = result.length() == 0 ? result : getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Records the code and position before anything else, because the rationale dialog and
	 * onRequestPermissionsResult have to know which track and sound type to set. When storage
	 * access is already granted it acts at once and clears the pending state. Otherwise it either
	 * shows a rationale dialog whose OK asks the system, or asks directly; the answer arrives in
	 * onRequestPermissionsResult under the same code.
	 */
	private void requestStoragePermission(int permissionRequestCode, int position) {

		this.permissionRequestCode = permissionRequestCode;
		this.permissionRequestTrack = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request), (dialogInterface, which) -> {

							switch (which) {

								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio542901.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											Audio542901.this.permissionRequestCode);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									// showConfirmDialog routes Cancel to this same listener, so
									// this branch has to drop the pending request.
									Audio542901.this.permissionRequestCode = -1;
									Audio542901.this.permissionRequestTrack = -1;
									break;
							}
						}, dialogInterface -> {

							// Dismissing the dialog without a button also drops the request.
							Audio542901.this.permissionRequestCode = -1;
							Audio542901.this.permissionRequestTrack = -1;
						});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequestCode);
			return;
		}

		// Codes 1 to 3 match the context menu group ids and the cases in
		// onRequestPermissionsResult.
		switch (permissionRequestCode) {

			case 1:
				setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		this.permissionRequestCode = -1;
		this.permissionRequestTrack = -1;
	}

	/**
	 * Always asks through a confirm dialog first. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult later resumes with
	 * requestStoragePermission, using the code and position saved here.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int position) {

		this.permissionRequestCode = permissionRequestCode;
		this.permissionRequestTrack = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request), (dialogInterface, which) -> {

					switch (which) {

						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.PrilaTo.davidguettamp3popularsong"));
							Audio542901.this.startActivityForResult(intent, 50);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							Audio542901.this.permissionRequestCode = -1;
							Audio542901.this.permissionRequestTrack = -1;
							break;
					}
				}, dialogInterface -> {

					Audio542901.this.permissionRequestCode = -1;
					Audio542901.this.permissionRequestTrack = -1;
				});
	}

	/**
	 * Asks Audio542901_PlaylistManager to read the saved JSON playlist, passing maxAge in
	 * milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and the latter leads to an expansion.
	 */
	private void loadPlaylist(long maxAge) {

		Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.action.LOAD",
				null, this, Audio542901_PlaylistManager.class);

		intent.putExtra(
				"com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542901_playlist.json");
		intent.putExtra(
				"com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Called by the fetch listeners once a track's info is ready. It clears the pending fetch at
	 * once and posts the dialog work to the handler, so that work runs on the thread the handler
	 * was made on, whichever thread calls this. Null or empty TrackData means there is no stream
	 * metadata, and only the item's title and description are shown.
	 */
	void showTrackInfo(AudioItem audioItem, TrackData trackData) {

		pendingTask = null;
		pendingItem = null;

		if (handler != null) {

			handler.post(() -> {

				// Remove the "getting info" dialog
				removeDialog(3);

				String shoutcast;

				if (trackData == null || trackData == TrackData.empty()) {

					trackInfoTitle = audioItem.title;
					shoutcast = "";
				}
				else {

					String lineSeparator = System.getProperty("line.separator");

					// Add shoutcast metadata to the data that will be shown in "track info" dialog

					// Title
					if (trackData.getSongTitle().length() > 0) {

						// For example, an item titled "Radio" whose stream reports the song "Song"
						// gives "Radio", an empty line, then "Song".
						trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
								trackData.getSongTitle();
					}
					else {

						trackInfoTitle = audioItem.title;
					}

					// Shoutcast status
					shoutcast = getString(
							(trackData.streamStatus == 0) ?
									R.string.metadata_status_offline :
									R.string.metadata_status_online
					) + lineSeparator;

					// Current listeners
					shoutcast += getString(
							R.string.metadata_current_listeners, trackData.currentListeners,
							trackData.uniqueListeners
					) + lineSeparator;

					// Peak Listeners
					shoutcast += getString(
							R.string.metadata_peak_listeners, trackData.peakListeners
					) + lineSeparator;

					// Max listeners
					shoutcast += getString(
							R.string.metadata_max_listeners, trackData.maxListeners
					) + lineSeparator;

					// Bitrate
					shoutcast += getString(
							R.string.metadata_bitrate, trackData.bitrate
					);
				}

				// Status, current listeners, peak, max and bitrate take one line each, with no
				// break after the bitrate. The dialog shows this block under its heading only when
				// the block is non-empty.
				trackInfoShoutcast = shoutcast;

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				// Description
				trackInfoDescription = audioItem.description;

				// Reset scroll position
				trackInfoScrollY = 0;

				// The flag is set before showDialog because onPrepareDialog fills the views only
				// while it is true.
				trackInfoShowing = true;
				showDialog(2);
			});
		}
	}

	/**
	 * SHUFFLE only re-tints the current image, while the other modes also reset it to the shuffle
	 * icon. When the controls were not inflated, the view lookup gives null and nothing changes.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleToggle = findViewById(R.id.indicator_shuffle);

		if (shuffleToggle != null) {

			switch (shuffleMode) {

				case SHUFFLE:
					shuffleToggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffleToggle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleToggle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to our list and to the service's list. The service's list is shuffled again
	 * only when there is no local list or hasSameOrder reports a different order. The mode is
	 * stored under PLAYLIST_MODE with a synchronous commit, and getShuffleMode reads it back. A
	 * null or empty message shows no toast; the options menu passes null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

		if (playlist != null) {

			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				playlist.shuffle();
			}
		}

		if (audioService != null) {

			Playlist targetPlaylist = audioService.getPlaylist();

			if (targetPlaylist != null) {

				targetPlaylist.shuffleMode = shuffleMode;

				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

					if (playlist == null || !targetPlaylist.hasSameOrder(playlist)) {

						targetPlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {

				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
	 * and differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView repeatToggle = findViewById(R.id.indicator_repeat);

		if (repeatToggle != null) {

			switch (repeatMode) {

				case OFF:
					repeatToggle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatToggle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatToggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatToggle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(
							ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatToggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatToggle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the local list, tints the indicator, and commits the
	 * mode under REPEAT_MODE, which getRepeatMode reads before anything else. A null or empty
	 * message shows no toast; the options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {

			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {

			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {

				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {

			showToast(message);
		}
	}

	/**
	 * One listener serves both OK and Cancel and must switch on the button id; cancelListener
	 * handles a dismiss without any button.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener okListener,
	                               DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause ends up visible. Pause shows only when playing is true and the
	 * service holds this screen's list, so while the service plays another list this screen shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// Verify that this playlist is playing
		boolean isPlaying = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {

			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {

			if (isPlaying) {

				playButton.setVisibility(View.GONE);
			} else {

				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {

			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (isPlaying) {

				pauseButton.setVisibility(View.VISIBLE);
			} else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URI gives false. Any other URI gives true unless it equals lastBadUrl.
	 */
	private boolean isNotLastBadUrl(String fromUri) {

		boolean result = false;

		if (fromUri != null) {

			result = !fromUri.equals(lastBadUrl);
		}

		return result;
	}

	/**
	 * Reuses a single Toast, so a new message replaces the text of the one already showing. Null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			if (toast == null) {

				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {

				toast.setText(message);
				toast.show();
			}
		}
	}

	//
	// Inner classes
	//

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Both outcomes of SetRingtoneService arrive here, and neither one changes this
			// screen.
			if ("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET".equals(action)) {

				// Nothing to do
			}

			else if ("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR".equals(action)) {

				// Nothing to do
			}
		}
	}

	/**
	 * Installs lists produced by Audio542901_PlaylistManager. LOADED and EXPANDED both adopt
	 * getCurrentPlaylist with the stored modes and hand it to the service when the service was
	 * idle or held the old list. LOADED also saves the list and refreshes the controls, and
	 * EXPANDED stops the refresh spinner. NOT_LOADED starts an expansion, so a missing or stale
	 * file later leads to EXPANDED or ERROR.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// The operation was successful

				boolean playingCurrentPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist)));
				// playingCurrentPlaylist above is taken before playlist is replaced, so it
				// compares the service's list with the old local one. A service with no list
				// counts as a match, while a null service does not.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio542901_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					// The modes stored in preferences override whatever the loaded file carried.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlayingPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (playingCurrentPlaylist) {

						// playingCurrentPlaylist is false whenever audioService was null, so this
						// call runs only with a connected service.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// If paused, start ticker to make the time blink
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {

						if (blinkHandler != null) {

							blinkHandler.start();
						}
					}
				}
			}

			else if ("com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// The operation was unsuccessful (file is missing or old)

				expandPlaylist();
			}

			else if ("com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// The playlist was expanded

				boolean playingCurrentPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio542901_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlayingPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingCurrentPlaylist) {

						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager returned no list.
				stopRefreshAnimation();
			}

			else if ("com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

				// Nothing to do
			}

			else if ("com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				String playlistStatusString =
						intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.STATUS");

				if (playlistStatusString != null) {

					// The extra holds a PlaylistStatus name. Only ERROR_EXPANDING needs handling
					// here, to stop the spinner that expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

					switch (playlistStatus) {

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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Off the main thread, brings each playlist item's cache record in line with the files on
	 * storage and with the player, then redraws the rows if any record changed. The activity
	 * arrives through audio, set by cacheConnection before execute. onStop cancels the task, and
	 * both loops check isCancelled between items.
	 */
	final static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio542901 audio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean dataChanged = false;

			// Runs only with both a list and a connected cache service; otherwise no record is
			// touched and false is returned.
			if (audio.playlist != null && audio.audioCacheService != null) {

				boolean cacheReadable = ConnectivityChecker.isCacheAvailable();
				boolean canDownload = ConnectivityChecker.isConnected();

				// If we're not playing, audioService will be null

				if (audio.audioService != null) {

					// When the service plays another list, currentItem is the empty item, so no
					// row of this list is treated as now playing.
					boolean playingThis = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					AudioItem currentItem = (playingThis ? audio.audioService.getCurrentItem()
							: AudioItem.empty());

					int audioItemCount = audio.playlist.size();

					int i = 0;
					while (i < audioItemCount && !isCancelled()) {

						AudioItem audioItem = audio.playlist.getItem(i);

						if (audioItem != null) {

							String uriString = audioItem.uri;
							boolean isNowPlaying = audioItem.isSameAs(currentItem);

							if (audio.audioCacheService.hasItem(uriString))
							{
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(uriString);

								// An item flagged as cached keeps the flag only while cache
								// storage is readable and its saved file still exists; otherwise
								// the flag is cleared.
								if (cacheItem.cached) {

									boolean okToUseCurrent = false;

									if (cacheReadable) {

										if (audio.audioCacheService != null &&
												cacheItem.savedFileName != null &&
												cacheItem.savedFileName.length() > 0) {
											File cachedFile = new File(
													audio.audioCacheService.getCachedPath(cacheItem.savedFileName));
											okToUseCurrent = cachedFile.exists();
										}
									}

									if (!okToUseCurrent) {

										audio.audioCacheService.setItemFlag(uriString, false);
										dataChanged = true;
									}
								}

								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

									// A finished download that is not yet flagged becomes cached
									// if its file exists, or goes back to NONE if the file is
									// gone. Either way its record changed.
									boolean okToUseCurrent = false;

									if (cacheReadable) {

										if (audio.audioCacheService != null &&
												cacheItem.savedFileName != null &&
												cacheItem.savedFileName.length() > 0) {
											File cachedFile = new File(
													audio.audioCacheService.getCachedPath(cacheItem.savedFileName));
											okToUseCurrent = cachedFile.exists();
										}
									}

									if (okToUseCurrent) {

										audio.audioCacheService.setItemFlag(uriString, true);
									} else {

										audio.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
									}

									dataChanged = true;
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;

								// If we're allowed to download, start any queued file

								if (canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {

									// Queued items start downloading only while connected, and
									// only when they are downloadable and not live streams.
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

										audio.audioCacheService.download(audioItem.uri);
									}
								}

								else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
										cacheStatus == CacheItem.CacheStatus.STREAMING) &&
										(!playingThis || !isNowPlaying)) {

									// A file could be marked as playing when it is stopped or
									// paused. If so, we correct its status.

									audio.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.STOPPED);
									dataChanged = true;
								}
							}

							// The now-playing row takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other player state
							// leaves the record as it is.
							if (playingThis && isNowPlaying)
							{
								if (audio.audioService.isPlaying()) {

									if (audio.audioService.isStreaming()) {

										audio.audioCacheService.setItemStatus(
												uriString, CacheItem.CacheStatus.STREAMING);
									} else {

										audio.audioCacheService.setItemStatus(
												uriString, CacheItem.CacheStatus.PLAYING);
									}

									dataChanged = true;
								}
								else if (audio.audioService.isPaused()) {

									audio.audioCacheService.setItemStatus(
											uriString, CacheItem.CacheStatus.PAUSED);

									dataChanged = true;
								}
							}
						}

						i++;
					}
				}

				// Version with no playing status (audioService is null)

				else {

					// With no player connected, only the cached and downloaded checks run, and
					// play statuses stay as they were stored.
					int audioItemCount = audio.playlist.size();

					int i = 0;
					while (i < audioItemCount && !isCancelled()) {

						AudioItem audioItem = audio.playlist.getItem(i);

						if (audioItem != null) {

							String uriString = audioItem.uri;
							boolean okToUseCurrent;

							if (audio.audioCacheService.hasItem(uriString))
							{
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(uriString);

								if (cacheItem.cached) {

									okToUseCurrent = false;

									if (cacheReadable) {

										if (audio.audioCacheService != null &&
												cacheItem.savedFileName != null &&
												cacheItem.savedFileName.length() > 0) {

											File cachedFile = new File(
													audio.audioCacheService.getCachedPath(cacheItem.savedFileName));
											okToUseCurrent = cachedFile.exists();
										}
									}

									if (!okToUseCurrent) {

										audio.audioCacheService.setItemFlag(uriString, false);
										dataChanged = true;
									}
								}

								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

									okToUseCurrent = false;

									if (cacheReadable) {

										if (audio.audioCacheService != null &&
												cacheItem.savedFileName != null &&
												cacheItem.savedFileName.length() > 0) {

											File cachedFile = new File(
													audio.audioCacheService.getCachedPath(cacheItem.savedFileName));
											okToUseCurrent = cachedFile.exists();
										}
									}

									if (okToUseCurrent) {

										audio.audioCacheService.setItemFlag(uriString, true);
									} else {

										audio.audioCacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
									}

									dataChanged = true;
								}
							}
						}

						i++;
					}
				}
			}

			else if (audio.playlist != null) {

				AudioCacheService service = audio.audioCacheService;
			}

			return dataChanged;
		}

		@Override
		protected void onPostExecute(Boolean dataChanged) {

			// Runs on the main thread. The adapter redraws only when a record changed and the task
			// was not cancelled.
			if (!isCancelled()) {

				if (dataChanged && audio.recyclerView != null) {

					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

					if (adapter != null) {

						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Mirrors the service's broadcasts in the playback controls. Every broadcast is dropped while
	 * the service holds some other list, so this screen never shows another list's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED".equals(action)) {

				String playerState = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.STATE");

				switch (AudioService.PlaybackState.valueOf(playerState)) {

					case Preparing:

						if (audioService != null) {

							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing shows the pause button at once and resets the progress to 0:00
						// before any real position arrives.
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {

							seekBar.setProgress(0);
						}

						setTimeCurrent("0:00");
						break;

					case Playing:

						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused starts the blink ticker that toggles the current time's visibility.
					// Preparing, Playing and Stopped stop it and leave the time visible.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHandler != null) {

							blinkHandler.start();
						}
						break;

					case Stopped:

						if (seekBar == null) {

							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {

							seekBar.setProgress(0);
						}

						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stopped track's title is blanked unless the title is already the
						// no-track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {

							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// recyclerView is set in onCreate, before onStart registers this receiver, so it
				// is present here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					// The position is in the same unit as the bar's maximum, which
					// refreshPlaybackUi sets from getDuration; TimeFormatter turns it into text
					// such as 0:00.
					int current = intent.getIntExtra("com.PrilaTo.davidguettamp3popularsong.extra.SEEK_POSITION", 0);

					seekBar.setProgress(current);
					setTimeCurrent(TimeFormatter.format(current));
				}
			}

			else if ("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText =
						intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.NOW_PLAYING_TEXT");

				// Empty text falls back to the no-track string. Non-empty text is blanked while
				// the player is stopped and the current title is not the no-track string, matching
				// the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {

					nowPlayingText = getString(R.string.no_track);
				}

				else {

					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {

						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}

			else if ("com.PrilaTo.davidguettamp3popularsong.broadcast.TRACK_CHANGED".equals(action)) {

				// Nothing to do
			}

			else if ("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR".equals(action)) {

				String errorMessage =
						intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE");

				if (errorMessage != null) {

					setTrackTitle(errorMessage);
				}
			}
		}
	}

	//
	// Listeners
	//

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The service object comes straight out of the LocalBinder, so calls on audioService
			// are plain method calls in this process.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// If paused, start ticker to make the time blink
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {

				if (blinkHandler != null) {

					blinkHandler.start();
				}
			}

			// A service without tracks is given this screen's list with resume disabled. A service
			// already holding the same list becomes the reference: the screen and the adapter
			// switch to the service's object, so both share one current index. A service playing a
			// different list is left alone.
			if (playlist != null && audioService != null) {

				Playlist targetPlaylist = audioService.getPlaylist();

				if (targetPlaylist == null || targetPlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
				}

				else {

					boolean sameList = playlist.isSameAs(targetPlaylist);

					if (sameList) {

						playlist = targetPlaylist;
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(targetPlaylist);
						}
					}
				}

				// If we need to autoPlay, do so now
				// As in refreshList, a playing track or a pause on this same list is never interrupted.
				boolean canAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());

				// autoPlayTrack comes from the AutoPlayTrack intent extra and takes priority over
				// autoPlayPending, which plays from track 0. Both are consumed here whether or not
				// playback started.
				if (autoPlayTrack >= 0) {

					if (canAutoPlay) {

						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {

					if (canAutoPlay) {

						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;

			// Selects audio_cache.dat as the cache and passes this screen's Audio542901_cache.dat
			// to mergeAndDelete. The sync task starts only after both calls, so it works on the
			// selected cache.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio542901_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.audio = Audio542901.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each tick flips the current time between visible and invisible; BlinkHandler decides when
	 * ticks happen. stopBlinking stops it and forces the view visible, so no tick leaves the time
	 * hidden.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {

		@Override
		public void run() {

			if (timeCurrentView != null) {

				if (blinkState) {

					timeCurrentView.setVisibility(View.VISIBLE);
				} else {

					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Moves the seek bar and current time to the service's position and reposts itself one second
	 * later while the service is playing; once playback stops it stops rescheduling. A position of
	 * -1 shows 0:00.
	 */
	private Runnable progressTicker = new Runnable() {

		@Override
		public void run() {

			if (audioService != null && seekBar != null) {

				int pos = audioService.getCurrentPosition();

				if (pos != -1) {

					seekBar.setProgress(pos);
					setTimeCurrent(TimeFormatter.format(pos));
				} else {

					seekBar.setProgress(pos);
					setTimeCurrent("0:00");
				}

				if (audioService.isPlaying()) {

					// Still playing - restart progress ticker
					seekBar.postDelayed(progressTicker, 1000);
				}
			}
		}
	};

	//
	// Initialization
	//

	private void restoreListPosition() {

		// Reads listIndex from this activity's own preferences (getPreferences), not from
		// getPrefs, and scrolls there. The default is 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {

			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {

				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {

		if (layoutManager != null) {

			// Saves the first fully visible row, or 0 when none is fully visible, together with
			// the list's playback state and current index, in one synchronous commit. onPause and
			// the refresh action call it.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {

				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {

					prefsEditor.putInt("listIndex", position);

					if (playlist != null) {

						prefsEditor.putString(
								"playerState", playlist.playbackState.name());
						prefsEditor.putInt(
								"currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * statusText keeps the last title even when the view is missing. It is the value saved across
	 * recreation and compared with the no-track string elsewhere.
	 */
	private void setTrackTitle(String trackTitle) {

		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setTimeCurrent(String timeCurrent) {

		if (timeCurrentView == null) {

			timeCurrentView = findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {

			timeCurrentView.setText(timeCurrent);
		}
	}

	private void setTimeTotal(String timeTotal) {

		if (timeTotalView == null) {

			timeTotalView = findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {

			timeTotalView.setText(timeTotal);
		}
	}

	/**
	 * -1 means no color was given. The active tint then comes from the toolbar theme's primary
	 * text color, or stays unchanged when there is no toolbar theme. The inactive tint is the
	 * theme's secondary color derived from the active one. The toggles get the inactive tint here,
	 * and the indicator methods re-tint them by mode afterwards.
	 */
	private void applyToolbarColors(int titleColor) {

		if (titleColor == -1) {

			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {

				titleColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.createThemedContext(this, toolbarTheme));
				activeColor = titleColor;
			}
		}

		else {

			activeColor = titleColor;
		}

		// Starts equal to active, so with no toolbar theme both toggles and controls share one
		// color.
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {

			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imageView;

		imageView = findViewById(R.id.play);

		if (imageView != null) {

			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);

		if (imageView != null) {

			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = findViewById(R.id.track_title);

		if (textView != null) {

			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);

		if (textView != null) {

			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);

		if (imageView != null) {

			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);

		if (imageView != null) {

			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imageToggleView;

		imageToggleView = findViewById(R.id.indicator_shuffle);

		if (imageToggleView != null) {

			imageToggleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageToggleView = findViewById(R.id.indicator_repeat);

		if (imageToggleView != null) {

			imageToggleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);

		if (textView != null) {

			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The name does not include this
	 * screen's id.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.PrilaTo.davidguettamp3popularsong.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {

		// The stored preference comes first. loadShuffleMode returns null only when getPrefs does,
		// and otherwise gives SEQUENTIAL when nothing is stored, so the list and service fallbacks
		// below are used only without a preferences file.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null) {

			if (playlist != null) {

				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {

				shuffleMode = audioService.getShuffleMode();
			}
			else {

				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {

		// Same order as getShuffleMode, with OFF as the stored default.
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null) {

			if (playlist != null) {

				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {

				repeatMode = audioService.getRepeatMode();
			}
			else {

				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name())
			);
		}

		return repeatMode;
	}

	private boolean canWriteSettings() {

		// Android M and later

		boolean result = true;

		// Before Android M there is no runtime write-settings permission, so the result stays
		// true.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean isPhone() {

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// True unless the device reports PHONE_TYPE_NONE; a missing telephony service also counts
		// as a phone. The result hides and refuses the ringtone option on devices without
		// telephony.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingCurrentPlaylist() {

		// False with no service or no local list; otherwise isSameAs decides whether the service's
		// list is this screen's list.
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private static boolean isStorageMounted() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void updatePlayingPlaylist(Playlist newPlaylist) {

		// Hands newPlaylist to the service and carries over the player's state. When the service's
		// list matches playlist, only the playback state is copied. When it does not match, the
		// service is left alone unless its list isSameAs newPlaylist, and then the new list's
		// current index is moved to the track being played. A service with no list takes the new
		// one directly.
		if (audioService != null && newPlaylist != null) {

			Playlist playingPlaylist = audioService.getPlaylist();

			if (playingPlaylist != null) {

				Playlist.sync();

				if (!playingPlaylist.matches(playlist)) {

					if (!playingPlaylist.isSameAs(newPlaylist)) {

						return;
					}

					// Keep the currently playing track selected in the new playlist

					int trackIndex = playingPlaylist.getCurrentIndex();

					// The service's index is kept only while it still points at the item being
					// played. Otherwise the item is searched in the new list with indexOf, then
					// indexOfUri; if the playing URI sits at 4 in the new list, index 4 becomes
					// current. An index that is not valid leaves the new list's index unchanged.
					if (trackIndex == -1 ||
							!AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {

							trackIndex = newPlaylist.indexOf(currentItem);

							if (trackIndex == -1) {

								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {

							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {

						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list reports the player's real state, so rows and saved state agree with
				// the service.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void startRefreshAnimation() {

		// With the menu built, the refresh item shows the spinner. Without it, progressActive is
		// set so that onCreateOptionsMenu starts the spinner once the item exists; the flag is
		// also saved across recreation.
		if (refreshItem != null) {

			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressActive = false;
		}
		else {

			progressActive = true;
		}
	}

	private void stopRefreshAnimation() {

		if (refreshItem != null) {

			// Removing the action view restores the normal refresh icon.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressActive = false;
	}

	private void refreshPlaybackUi() {

		// Looked up on every call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {

			// With no service, or a service holding another list, the controls go idle: bar
			// disabled and at 0, both times 0:00, the no-track title, no blinking, and the rows
			// redrawn.
			if (audioService == null || !isPlayingCurrentPlaylist()) {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {

				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when nothing better is shown: no view yet, no text,
				// or the no-track text. A now-playing or error text set by a broadcast stays.
				if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				String timeString;

				if (position != -1) {

					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				} else {

					seekBar.setProgress(0);
					timeString = "0:00";
				}

				setTimeCurrent(timeString);

				int duration = audioService.getDuration();
				// A duration of -1 shows 0:00 for the total as well.
				timeString = "0:00";

				if (duration != -1) {

					timeString = TimeFormatter.format(duration);
				}

				setTimeTotal(timeString);

				// Starts the progress ticker, which keeps rescheduling itself while playing.
				if (audioService.isPlaying()) {

					seekBar.postDelayed(progressTicker, 1000);
				}
			}

			else {

				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while this screen's list is the one playing.
			// Otherwise the time label follows the drag but playback does not move.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					if (fromUser && audioService != null) {

						if (isPlayingCurrentPlaylist()) {

							audioService.seekTo(progress);
						}

						setTimeCurrent(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			// The buttons end in the service's real state, since updatePlayPauseButtons also
			// checks that this list is playing.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setRingtoneOrSound(int position, int ringtoneType) {

		// Checks run in this order: storage mounted, a list, a valid position, not a live stream,
		// and a phone for ringtones. The first check that fails shows a long toast and nothing is
		// sent.
		if (isStorageMounted()) {

			if (playlist != null) {

				AudioItem audioItem = null;

				if (playlist.isValidIndex(position)) {

					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {

					if (audioItem.type.isLiveStream()) {

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {

						if (!isPhone() &&
								ringtoneType == RingtoneManager.TYPE_RINGTONE) {

							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {

							// SetRingtoneService receives the item, the list's folder and the
							// type; its outcome comes back as the broadcasts that
							// SetRingtoneReceiver listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							startService(intent);
						}
					}
				} else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {

				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {

			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaylist() {

		// Only the file name travels in the extras; the list itself goes through the manager's
		// static setCurrentPlaylist, which is set before startService hands the work over.
		Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.action.SAVE",
				null, this, Audio542901_PlaylistManager.class);
		intent.putExtra(
				"com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME", "Audio542901_playlist.json");

		Audio542901_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void stopBlinking() {

		// Stop ticker and make the time visible

		if (blinkHandler != null && timeCurrentView != null) {

			// Needs timeCurrentView. Forcing VISIBLE undoes a tick that left the time hidden.
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	//
	// Media Player Control
	//

	private void playTrack(int position) {

		// The local index is set first and the item is taken from the adapter at the same
		// position. Without an item or a connected service nothing is sent.
		if (playlist != null) {

			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audioItem = null;

		if (adapter != null) {

			audioItem = adapter.getItem(position);
		}

		if (audioItem != null && audioService != null) {

			// The service takes this screen's list with resume disabled, so the play Intent's
			// index refers to this list and playback starts at the beginning of the track.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeEnabled(false);

			Intent intent = new Intent(
					audioService.getPlayAction(), null,
					Audio542901.this, audioService.getClass());
			intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so that setTrackTitle looks the view up again.
			trackTitleView = null;

			// Before the connection exists, the same play Intent is used to bind, and
			// onServiceConnected refreshes the UI; once bound, the UI is refreshed now.
			if (!serviceBound) {

				serviceBinding = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}

			else {

				refreshPlaybackUi();
			}
		}
	}

	//
	// Event Handlers
	//

	@Override
	public void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {

			return;
		}

		playTrack(position);

		Analytics.trackEvent("Audio", "Play", "Audio542901");
	}

	private void expandPlaylist() {

		// Asks the playlist manager to rebuild the list from the track resource arrays and to save
		// it afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
		// ERROR_EXPANDING, and both stop the spinner started here.
		Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio542901_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		// Same id as the list built directly in onCreate, so both paths produce lists with one id.
		playlistExpander.id = "Audio542901/playlist_7";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = getClass().getName();

		// The expander is parked in the manager's static slot before startService, and the manager
		// reads the list from there.
		Audio542901_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio542901_track_files);
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio542901_track_titles);
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio542901_track_descriptions);
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio542901_track_types);
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.FILENAME",
				"Audio542901_playlist.json");
		intent.putExtra("com.PrilaTo.davidguettamp3popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void refreshList() {

		// Does nothing until onCreate has set up the view.
		if (recyclerView == null) {

			return;
		}

		// (Re)create adapter if necessary

		if (recyclerView.getAdapter() == null) {

			// The adapter is created once with this activity as its click and context menu
			// listener; later calls only swap the list.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio542901)
			);
		} else {

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {

				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the row saved by saveListPosition.
		restoreListPosition();

		if (playlist != null && audioService != null) {

			// Same auto-play rule as onServiceConnected, applied here when the service connected
			// before the list was ready. After an attempt both flags are cleared; with nothing
			// pending this returns early.
			if (autoPlayTrack >= 0) {

				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						audioService.isPaused() && !playingThis) {

					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}

			else if (autoPlayPending) {

				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						audioService.isPaused() && !playingThis) {

					playTrack(0);
				}
			}

			else {

				return;
			}

			autoPlayPending = false;
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Without a list there is no menu. An invalid position also gets an empty menu.
		if (playlist == null) {

			return;
		}

		if (playlist.isValidIndex(position)) {

			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {

				menu.setHeaderTitle(audioItem.title);
				// The group id selects the action in onContextItemSelected, and the item id
				// carries the row position back.
				menu.add(6, position,
						Menu.NONE, R.string.audio_context_menu_track_info);
			}

			else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setRingtoneOrSound.
			if (ringtoneMenuEnabled && isPhone()) {

				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {

				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {

				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {

				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the row position set by onCreateItemContextMenu; -1 marks an item this
		// class did not add.
		int position = item.getItemId();

		if (position == -1) {

			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info stores the item and opens dialog 3; onPrepareDialog then starts the fetch
		// from pendingItem.
		if (groupId == 6) {

			// Track info

			if (playlist != null) {

				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {

					pendingItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId) {

			case 1:

				// Ringtone, notification and alarm follow one path. Without write-settings access
				// the user goes to the settings screen first, and onActivityResult continues with
				// the storage permission.
				if (ringtoneMenuEnabled) {

					if (canWriteSettings()) {

						requestStoragePermission(1, position);
					} else {

						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:

				if (notificationMenuEnabled) {

					if (canWriteSettings()) {

						requestStoragePermission(2, position);
					} else {

						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:

				if (alarmMenuEnabled) {

					if (canWriteSettings()) {

						requestStoragePermission(3, position);
					} else {

						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:

				if (shareMenuEnabled) {

					Intent intent = null;

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {

							String listeningTo = describeItem(audioItem);

							// describeItem gives "" for an item with neither title nor URI, so the
							// app name is shared instead.
							if (listeningTo.length() == 0) {

								listeningTo = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {

							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {

						startActivity(intent);
					}
				}
				break;

			case 11:

				// Download the track and play it when ready

				if (playlist != null) {

					// Download then play, only for downloadable items that are not live streams. A
					// play PendingIntent carrying the index, list id, manager prefix and title,
					// plus a second one that reloads the saved playlist, is handed to the cache
					// with the download request.
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Fresh request codes keep these PendingIntents apart from ones made for
						// other tracks, since differing extras alone do not make PendingIntents
						// distinct.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {

							playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_MANAGER_PREFIX",
								Audio542901_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {

							playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TITLE", title);
						}

						Intent loadIntent = Audio542901_PlaylistManager.createLoadIntent(this,
								"Audio542901_playlist.json");
						playIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null) {

							// The bound cache takes the request directly; otherwise the DOWNLOAD
							// action with AUTOPLAY true carries the play PendingIntent to the
							// service.
							if (audioCacheService != null) {

								audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
							} else {

								Intent downloadIntent = new Intent(
										"com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}

							Analytics.trackEvent("Audio", "Play", "Audio542901");
						} else {

							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:

				// Download the track

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Without a bound cache the DOWNLOAD action is sent with AUTOPLAY false;
						// otherwise the bound service downloads directly.
						if (audioCacheService == null) {

							Intent downloadIntent = new Intent(
									"com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {

							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;

			case 13:

				// Cancelling needs the bound cache; without it the selection does nothing.
				if (playlist != null && audioCacheService != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {

						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both ids play the row, the same as a tap.
			case 14:
			case 15:

				playTrack(position);

				Analytics.trackEvent("Audio", "Play", "Audio542901");
				break;

			case 16:

				// Pause, and stop below, act only when the row is the current track of the list
				// the service holds.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:

				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:

				// Resets the row's saved progress to 0. When it is the track playing, the player
				// also seeks to 0. Rows are redrawn only when something changed.
				if (audioService != null && playlist != null) {

					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {

							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null) {

						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:

				// Delete the downloaded track

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {

						// Deletes through the bound cache, or through the DELETE action when none
						// is bound.
						if (audioCacheService == null) {

							Intent deleteIntent = new Intent(
									"com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						} else {

							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	//
	// AndromoActivity implementation
	//

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {

		// The "material" argument is passed to the shared static checker.
		return appChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio542901_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int statusBarColor) {

		// Remember the color for the music controls background

		if (titleColor != -1) {

			// A title color of -1 leaves the control bar background unchanged.
			toolbarColor = titleColor;
			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null) {

				layout.setBackgroundColor(toolbarColor);
			}
		}

		// The status bar color becomes the active tint, and -1 there again means take it from the
		// theme.
		applyToolbarColors(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {

		// Reached after requestStoragePermission asked the system; codes 1 to 3 match the context
		// menu groups. Only a grant of the first permission acts, using the position saved before
		// the request.
		switch (requestCode) {

			case 1: {

				// If the request is cancelled, the result array is empty.

				if (grantResults.length > 0 &&
						grantResults[0]
								== PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(permissionRequestTrack,
							RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {

				// If the request is cancelled, the result array is empty.

				if (grantResults.length > 0 &&
						grantResults[0]
								== PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(permissionRequestTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {

				// If the request is cancelled, the result array is empty.

				if (grantResults.length > 0 &&
						grantResults[0]
								== PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(permissionRequestTrack,
							RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared in every case, including unknown codes handled by super.
		permissionRequestCode = -1;
		permissionRequestTrack = -1;
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Code 50 returns from the write-settings screen. With access granted and a request
		// pending, the storage permission step follows; without access the request is dropped.
		if (requestCode == 50) {

			if (canWriteSettings()) {

				if (permissionRequestCode != -1 && permissionRequestTrack != -1) {

					requestStoragePermission(permissionRequestCode, permissionRequestTrack);
				}
			} else {

				permissionRequestCode = -1;
				permissionRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View view) {

		if (view == null) {

			return;
		}

		int viewId = view.getId();

		// Play hands this screen's list to the service and plays its current index, or 0 with no
		// list. Unlike playTrack it does not bind, so it acts only once the service is connected.
		if (viewId == R.id.play) {

			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio542901.this, audioService.getClass());
				int trackNumber = 0;

				if (playlist != null) {

					trackNumber = playlist.getCurrentIndex();
				}

				intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TRACK_INDEX", trackNumber);
				intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);
				startService(intent);

				Analytics.trackEvent("Audio", "Play", "Audio542901");
			}
		}

		else if (viewId == R.id.pause) {

			if (audioService != null) {

				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}

		else if (viewId == R.id.stop) {

			if (audioService != null) {

				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio542901.this, audioService.getClass());
				startService(intent);
			}
		}

		else if (viewId == R.id.prev) {

			// Prev and next go through the service only while it holds this list. Otherwise they
			// only move the local current index and redraw the rows, without playing.
			boolean usingService = isPlayingCurrentPlaylist();

			if (usingService) {

				Intent intent = new Intent(audioService.getPreviousAction(), null,
						Audio542901.this, audioService.getClass());
				startService(intent);
			}

			else {

				if (playlist != null) {

					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {

						adapter.notifyDataSetChanged();
					}
				}

				else {

					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}

		else if (viewId == R.id.next) {

			boolean usingService = isPlayingCurrentPlaylist();

			if (usingService) {

				Intent intent = new Intent(audioService.getNextAction(), null,
						Audio542901.this, audioService.getClass());
				startService(intent);
			}

			else {

				if (playlist != null) {

					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {

						adapter.notifyDataSetChanged();
					}
				}

				else {

					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}

		else if (viewId == R.id.indicator_shuffle) {

			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}

			else {

				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (viewId == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
			// step.
			switch (repeatMode) {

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

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio542901_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {

			// The control bar is inflated from music_controls. When inflation gives nothing the
			// stub is hidden, and every later control lookup returns null, which each use checks.
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {

				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {

			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {

			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {

			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null) {

			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null) {

			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {

			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {

			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since recyclerView is used without a null check
		// here and in the receivers.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {

			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean trackInfoRequested;

		// Restores the track info dialog fields, the title, and the spinner and refresh flags
		// after recreation.
		if (savedInstanceState != null) {

			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoRequested;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was running when the state was saved counts as a track info request
			// even if the dialog flag was false.
			if (pendingItem != null) {

				trackInfoRequested = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {

				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {

			trackInfoRequested = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;

		if (intent != null) {

			// Auto-play from the intent applies only on a fresh start, never on recreation.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {

			fromNotification = false;
		}

		// A fresh start that did not come from the notification plays track 0 once the service and
		// list are ready.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, the saved list is loaded for expandable resources; otherwise
		// the list is built straight from the resource arrays and shown. While the manager is busy
		// only the flags are set and the spinner restarted, and the result arrives through
		// PlaylistManagerReceiver once onStart registers it.
		if (!Audio542901_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio542901_track_types,
					R.array.Audio542901_track_files);

			if (playlistExpandable) {

				refreshNeeded = true;
				// With a track info dialog showing or requested, 0 is passed as the max age
				// instead of one day (86400000 ms).
				loadPlaylist(!trackInfoShowing && !trackInfoRequested ? 86400000L : 0L);
			} else {

				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio542901/playlist_7";

				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
						R.array.Audio542901_track_files,
						R.array.Audio542901_track_titles,
						R.array.Audio542901_track_descriptions,
						R.array.Audio542901_track_types);

				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();

				// Built in place and shown at once. refreshList also runs any pending auto-play if
				// the service is already connected; otherwise onServiceConnected does.
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {

			// Flags restored on recreation are kept; on a fresh start they are recomputed from the
			// resources.
			if (savedInstanceState == null) {

				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio542901_track_types, R.array.Audio542901_track_files);
			}

			if (Audio542901_PlaylistManager.isExpanding(this)) {

				startRefreshAnimation();
			}
		}

		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null) {

			displayRotation = defaultDisplay.getRotation();
		}

		// -1 takes the tints from the toolbar theme until onToolbarSwatchReady provides real
		// colors.
		applyToolbarColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {

			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {

				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {

					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {

			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. A spinner requested before the menu
		// existed starts here, because refreshItem is now set.
		if (refreshNeeded) {

			refreshItem = menu.findItem(R.id.refresh);

			if (progressActive) {

				startRefreshAnimation();
			}
		} else {

			// A null refreshItem makes startRefreshAnimation fall back to the progressActive flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set checkbox state in shuffle and repeat menu items

		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null) {

			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

			if (subMenu != null) {

				// Checks the submenu items that match the stored modes each time the menu opens.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(shuffleItemId);

				if (subItem != null) {

					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenuItem != null) {

			SubMenu subMenu = repeatModeMenuItem.getSubMenu();

			if (subMenu != null) {

				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;

				switch (repeatMode) {

					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;

					case OFF:   // Fall through
					default:
						break;
				}

				MenuItem subItem = subMenu.findItem(repeatItemId);

				if (subItem != null) {

					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {

			case R.id.shuffle_mode_off:

				// The shuffle choices stay unhandled here, so they also reach super.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:

				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:

				// The repeat choices need a loaded list and are ignored without one.
				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:

				// The item only shows the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:

				// The scroll position is saved first, so refreshList can restore it when the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.trackEvent("Audio", "Refresh", "Audio542901");
				handled = true;
				break;

			case R.id.share:

				String listeningTo = "";

				// Uses the service's now-playing text plus its item's remote URI, even when the
				// service plays another list. The no-track text is never shared as a title.
				if (audioService != null &&
						audioService.hasTrack()) {

					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {

						listeningTo = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasRemoteUri()) {

						if (listeningTo.length() > 0) {
							listeningTo = listeningTo.concat(" ");
						}

						listeningTo = listeningTo + audioItem.uri;
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1) {

					// Without a loaded track in the service, the list's current item is described
					// instead.
					AudioItem audioItem = playlist.getCurrentItem();
					listeningTo = describeItem(audioItem);
				}

				// Nothing to describe shares the app name instead.
				if (listeningTo.length() == 0) {

					String appName = AppInfo.getAppName(this, appNameResId);
					listeningTo = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:

				if (audioService != null) {

					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio542901.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// For expandable lists, re-reads the manager's status: EXPANDED leads to another expansion
		// and SAVED to a reload with the one-day limit; other statuses change nothing.
		if (playlistExpandable) {

			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio542901_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {

				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED) {

				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// An in-flight fetch's item is saved so onCreate treats the dialog as requested after
		// recreation.
		if (pendingItem != null) {

			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read from the dialog's view only while it is showing. Otherwise no
		// offset is written, and onCreate falls back to 0.
		if (trackInfoShowing && trackInfoView != null) {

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
		// progressActive is saved so a spinner requested before the menu existed still starts
		// after recreation.
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action; serviceBinding blocks a second bind while the first is
		// pending.
		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			Intent intent = new Intent(
					"com.PrilaTo.davidguettamp3popularsong.audio.action.START", null,
					Audio542901.this, AudioService.class);
			intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each new connection starts a cache sync in cacheConnection.
		if (!cacheBound) {

			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
		// arrive.
		if (audioServiceReceiver == null) {

			IntentFilter intentFilter =
					new IntentFilter("com.PrilaTo.davidguettamp3popularsong.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.PrilaTo.davidguettamp3popularsong.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {

				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {

			IntentFilter filter =
					new IntentFilter("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {

				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter(
					"com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.PrilaTo.davidguettamp3popularsong.Audio542901.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {

				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date with an already connected service; a new binding
		// refreshes again in onServiceConnected.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();

		// Saves the scroll position on every pause.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the list unless the manager is already saving or expanding it.
		if (playlistExpandable) {

			if (!Audio542901_PlaylistManager.isSavingOrExpanding(this)) {

				savePlaylist();
			}
		}

		if (cacheTask != null) {

			// Cancels the sync task, whose loops stop at the next item.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {

			// Unbinds even while the bind is still pending, then clears both flags so onStart
			// binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {

			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {

			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {

			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {

			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Removes any spinner; progressActive is also cleared.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {

		// Cancels a running track info fetch so it does not report back to this activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		// Only the reference is dropped; the binding was already closed in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {

			// Dialog 2 keeps its inflated view in trackInfoView so that onPrepareDialog and
			// onSaveInstanceState can reach its fields. OK and cancel both clear trackInfoShowing,
			// so the dialog is not reopened after recreation.
			case 2:

				// Track info dialog

				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder alertBuilder =
						new android.support.v7.app.AlertDialog.Builder(this);

				dialog = alertBuilder
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								trackInfoShowing = false;
							}
						})
						.create();

				break;

			case 3:

				// Getting track info dialog

				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				// Cancelling aborts the fetch and removes the dialog, so the next showDialog(3)
				// builds a new one. Without a pending task the dialog closes with no cleanup.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {

						if (pendingTask != null) {

							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

			case 2:

				// Each section (artist, album, year, shoutcast, description) shows its heading,
				// divider and text only when its value is non-empty, and hides all three
				// otherwise.
				if (trackInfoShowing && trackInfoView != null) {

					// Track title
					TextView textView = trackInfoView.findViewById(R.id.title_text);

					if (textView != null) {

						// An empty title shows the track-has-no-title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

							textView.setText(trackInfoTitle);
						} else {

							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {

							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {

							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {

						if (heading != null) {

							heading.setVisibility(View.GONE);
						}

						if (line != null) {

							line.setVisibility(View.GONE);
						}

						if (textView != null) {

							textView.setVisibility(View.GONE);
						}
					}

					// Album

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {

							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {

							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {

						if (heading != null) {

							heading.setVisibility(View.GONE);
						}

						if (line != null) {

							line.setVisibility(View.GONE);
						}

						if (textView != null) {

							textView.setVisibility(View.GONE);
						}
					}

					// Year

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {

							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {

							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {

						if (heading != null) {

							heading.setVisibility(View.GONE);
						}

						if (line != null) {

							line.setVisibility(View.GONE);
						}

						if (textView != null) {

							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {

							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {

							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {

						if (heading != null) {

							heading.setVisibility(View.GONE);
						}

						if (line != null) {

							line.setVisibility(View.GONE);
						}

						if (textView != null) {

							textView.setVisibility(View.GONE);
						}
					}

					// Description

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {

							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {

							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {

								// The scroll is posted so it runs after layout, when the
								// description text has its size.
								scrollView.post(new Runnable() {
									@Override
									public void run() {

										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {

						if (heading != null) {

							heading.setVisibility(View.GONE);
						}

						if (line != null) {

							line.setVisibility(View.GONE);
						}

						if (textView != null) {

							textView.setVisibility(View.GONE);
						}
					}
				}

				break;

			case 3:

				// Runs on every showDialog(3), so each showing starts one fetch. Live streams are
				// fetched only when isNotLastBadUrl allows it. Assets are opened from the playlist's
				// audio folder, and everything else is fetched by URI.
				final AudioItem audioItem = pendingItem;

				if (audioItem != null) {

					if (audioItem.type.isLiveStream()) {

						if (isNotLastBadUrl(audioItem.uri)) {

							pendingItem = audioItem;
							Downloads.Listener trackInfoLoadedListener = new TrackLoadListener(this, audioItem);

							Downloads streamInfoTask = new Downloads(trackInfoLoadedListener);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						}

						else {

							// A URI equal to lastBadUrl skips the network and shows the dialog
							// with the title and description only.
							showTrackInfo(audioItem, TrackData.empty());
						}
					}

					else {

						pendingItem = audioItem;
						InfoCallback trackInfoLoadedListener = new InfoLoadCallback(this, audioItem);

						if (audioItem.isAsset()) {

							TrackInfoTask assetTask =
									new TrackInfoTask(trackInfoLoadedListener);
							pendingTask = assetTask;

							try {

								String filename = audioItem.uri;

								// Asset names are relative to the list's folder: with folder
								// "tracks" and URI "a.mp3", the asset opened is "tracks/a.mp3".
								if (playlist.folder != null &&
										!"".equals(playlist.folder)) {

									filename = playlist.folder + "/" + filename;
								}

								AssetFileDescriptor fileDescriptor =
										getAssets().openFd(filename);
								assetTask.execute(fileDescriptor);
							}

							catch (IOException ex) {

								// Opening the asset failed, so the pending fetch is dropped. The
								// removal of the progress dialog and the toast are posted and run
								// after this preparation returns.
								ex.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null) {

									handler.post(new Runnable() {

										@Override
										public void run() {

											removeDialog(3);
											Toast.makeText(Audio542901.this,
													R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}

						else {

							DownloadTask trackInfoTask =
									new DownloadTask(trackInfoLoadedListener);
							pendingTask = trackInfoTask;
							trackInfoTask.execute(audioItem.uri);
						}
					}
				}
				else {

					// With no pending item, nothing is fetched; the progress dialog is closed with
					// an error toast on a later handler turn.
					if (handler != null) {

						handler.post(new Runnable() {

							@Override
							public void run() {

								removeDialog(3);
								Toast.makeText(Audio542901.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
		}
	}
}
