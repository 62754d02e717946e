/*
 * Drives each screen's activity under Robolectric as a user would and checks what the user would
 * see or get. ScreenHarness binds live AudioService and AudioCacheService instances and runs the
 * services each screen starts, and a local HttpServer serves the screen's web entries. The tests
 * act through clicks, options menu items, context menu items and seek bar events, then check
 * AudioService state, the player bar views, dialogs, toasts, started activities, notifications and
 * files. Every helper that acts pumps the harness afterwards, so started services and the main
 * looper have finished before any assertion. setUp and tearDown give each test a fresh harness and
 * server and clear static shadow state between parameter runs.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives a screen's jobs through each screen, as a user would, with its services run by
 * ScreenHarness: the list, playback and the player bar, the controls, shuffle and repeat, track
 * info, the ringtone, sharing, refresh, playback in the service across rotation, auto-play and
 * the offline cache. Every screen is a copy of one template, so each job is one test over all of
 * them; a screen joins by its line in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * One row per screen, and every test runs once for each row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio542300"},
                {"Audio542650"},
                {"Audio542684"},
                {"Audio542715"},
                {"Audio542733"},
                {"Audio542899"},
                {"Audio542900"},
                {"Audio542901"},
        });
    }

    private final String screen;
    private ScreenHarness harness;
    private HttpServer server;
    /**
     * Replaced by each launch and by recreate, so helpers always work on the current screen
     * instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        harness = new ScreenHarness();
        // Port 0 lets the system choose a free port. serveLocally reads back the actual port.
        server = ScreenHarness.server(0);
        // Clears earlier logs so the refresh test finds only its own analytics lines.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Destroys the bound services so their receivers cannot react during the next test.
        harness.close();
        server.stop(0);
        // Clears the media info provider and the AsyncTask executor override that the
        // ScreenHarness constructor installed, before the next test builds a new harness.
        ShadowMediaPlayer.resetStaticState();
        ShadowPausedAsyncTask.reset();
    }

    /** Launches the screen as the launcher does, with extras, and lets it settle. */
    private Activity launch(String extra, Object value) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(harness.app, ScreenHarness.P + screen);
        // Only Integer and Boolean values become extras. launch(null, null) therefore starts the
        // screen with no extra, as a plain fresh launch.
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(extra, (Boolean) value);
        }
        // setup takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(Class.forName(ScreenHarness.P + screen).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // Pumping lets the playlist manager and the services finish, and laying out gives the
        // RecyclerView its row views for rows and tapRow.
        harness.pump();
        ScreenHarness.layout(activity);
        return activity;
    }

    private Activity launch() throws Exception {
        // fromNotification=true is the launch in which the screen does not start playback by
        // itself.
        return launch("fromNotification", true);
    }

    private AudioService audio() {
        return harness.service(AudioService.class);
    }

    private int array(String name) {
        // Looks the array up by name, for example "Audio542684_track_titles". getIdentifier
        // returns 0 if the screen has no such array.
        return activity.getResources().getIdentifier(screen + "_track_" + name, "array", activity.getPackageName());
    }

    /** Points the screen's web entries at this test's server instead of localhost:8080. */
    private PlaylistAdapter serveLocally() {
        // Rewrites each adapter item's uri in place, so later playback, caching and track info use
        // this test's server. Items without the localhost:8080 prefix are left unchanged.
        PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            item.uri = item.uri.replace("http://localhost:8080", base);
        }
        return adapter;
    }

    private String bar(int id) {
        // Looks the view up from the decor view, so player bar views are found too. Gives null
        // when the view is not a TextView.
        return ScreenHarness.text(activity.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        harness.pump();
    }

    private void option(int id) {
        // The menu item carries only its id, which is all the screen's handler is given here.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        harness.pump();
    }

    /** Picks a row's context menu entry: the group is the action, the item id the row. */
    private void rowAction(int group, int row) {
        // For example, rowAction(6, 2) opens track info for row 2, and rowAction(4, 0) shares row
        // 0.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        harness.pump();
    }

    private void tapRow(int row) {
        ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        harness.pump();
    }

    private Intent nextActivity() {
        // Each call takes the next started activity off the queue, so a second call gets a later
        // intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithItsTitleAndRowsThroughItsPlaylistManager() throws Exception {
        launch();
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName())),
                activity.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(array("titles"));
        List<String> rows = ScreenHarness.rows(activity);
        assertEquals(titles.length, rows.size());
        // The first four rows show their array titles. Row 4 is the playlist entry, which expands
        // to an M3U track instead.
        for (int i = 0; i < 4; i++) {
            assertTrue(rows.get(i), rows.get(i).startsWith(titles[i] + " | "));
        }
        // the playlist entry is expanded by the manager into the track that its M3U names
        assertTrue(rows.get(4), rows.get(4).startsWith("Studio Band - "));
        // The first start saved the expanded list to the screen's file.
        assertTrue(new File(activity.getFilesDir(), screen + "_playlist.json").isFile());

        // a second start loads the saved list instead of expanding the arrays again
        controller.pause().stop().destroy();
        // The saved file is marked as just modified before the second launch.
        new File(activity.getFilesDir(), screen + "_playlist.json").setLastModified(System.currentTimeMillis());
        launch();
        assertEquals(rows, ScreenHarness.rows(activity));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollowsAndSeeks() throws Exception {
        launch();
        assertFalse(audio().isPlaying());
        tapRow(1);
        // Two seconds of playback make the bar read "0:02". The 200,000 ms track length shows as
        // "3:20", and the seek bar's maximum equals it.
        harness.pass(2000);
        assertTrue(audio().isPlaying());
        String title = activity.getResources().getStringArray(array("titles"))[1];
        assertEquals(title, audio().getCurrentItem().title);
        assertEquals(title, bar(R.id.track_title));
        assertEquals("3:20", bar(R.id.time_total));
        assertEquals("0:02", bar(R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        // A user seek to 61,000 ms moves the player there, and the time then reads "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        harness.pump();
        assertEquals(61000, audio().getCurrentPosition());
        assertEquals("1:01", bar(R.id.time_current));
    }

    @Test
    public void controlsPlayPauseStopNextAndPreviousAndTheTimeBlinksWhilePaused() throws Exception {
        launch();
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        int first = audio().getPlaylist().getCurrentIndex();

        click(R.id.next);
        assertEquals(first + 1, audio().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(first, audio().getPlaylist().getCurrentIndex());

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));
        List<Integer> seen = new ArrayList<>();
        // Samples the time view every 500 ms for two seconds while paused. The time must be seen
        // both visible and invisible, because it blinks.
        for (int i = 0; i < 4; i++) {
            harness.pass(500);
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));

        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(shown(R.id.time_current));
        // Stop is an options menu item, not a button, and afterwards only play is shown.
        option(R.id.stop);
        assertTrue(audio().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndRestored() throws Exception {
        launch();
        click(R.id.play);
        // From the defaults, one indicator click sets shuffle and one sets repeat to ONE_TRACK.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        // Shuffle on and repeat all are the last choices made, and they must come back after the
        // screen is destroyed and launched again.
        option(R.id.shuffle_mode_on);

        controller.pause().stop().destroy();
        launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Calls onPrepareOptionsMenu explicitly so the restored modes are applied to the check
        // marks before they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * Opens the track info of a row and returns the info dialog. The host prepares a managed
     * dialog only when it creates it (a device does so at each showDialog), so the info dialog
     * is removed first.
     */
    private Dialog trackInfo(int row) {
        activity.removeDialog(2);
        // Context menu group 6 is track info, and the item id picks the row.
        rowAction(6, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String field(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Gives null for a hidden field, so an assertEquals on a field that should have been shown
        // fails with null.
        return view.getVisibility() == View.VISIBLE ? ((android.widget.TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTagsOfFilesTheStatusOfAStreamAndAToastOnFailure() throws Exception {
        launch();
        serveLocally();
        // Row 0 is a bundled track and row 2 the remote file served locally. Their tags differ in
        // the year.
        for (int row : new int[]{0, 2}) {
            Dialog info = trackInfo(row);
            assertEquals("Studio Band", field(info, R.id.artist_text));
            assertEquals("Sample Sessions", field(info, R.id.album_text));
            assertEquals(row == 0 ? "2019" : "2021", field(info, R.id.year_text));
            // screens title a file by its title tag (300, 650, 684, 733) or by its row (the others)
            String title = field(info, R.id.title_text);
            String rowTitle = activity.getResources().getStringArray(array("titles"))[row];
            // Accepts either title rule, because the screens differ in whether a file is titled by
            // its tag or by its row.
            assertTrue(title, title.equals(row == 0 ? rowTitle : "Night Walk") || title.equals(rowTitle));
        }
        Dialog stream = trackInfo(3);
        // Row 3 is the stream. Its title and status come from the page served at /7.html, whose
        // numbers fill the listener and bitrate strings checked below.
        assertTrue(field(stream, R.id.title_text), field(stream, R.id.title_text).endsWith("Studio Band - Live Set"));
        String status = field(stream, R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));

        // Shows the track info dialog without choosing a row through the menu, which makes the
        // screen show an error toast.
        activity.showDialog(3);
        harness.pump();
        // 901 keeps its own wording for this toast
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.equals(activity.getString(R.string.unable_to_get_track_info))
                || toast.equals(activity.getString(R.string.error_could_not_get_selected_item)));
    }

    @Test
    public void setsATrackAsNotificationSoundAfterTheWriteSettingsAndStorageSteps() throws Exception {
        // The ringtone job needs MediaStore's provider and mounted external storage to copy and
        // register the file.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS refused, confirming the dialog sends the user to the system settings
        // page for this package instead.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        rowAction(2, 0);
        Dialog latest = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.pump();
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission and storage access are granted, the settings result resumes the job.
        // Row 0's track1.mp3 is then copied into the notifications folder and set as the default
        // notification sound.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        harness.pump();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.mp3");
        assertTrue(file.isFile());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // Row 3 is a live stream, which cannot be set as a ringtone, so the screen answers with a
        // toast.
        rowAction(1, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndWhatPlays() throws Exception {
        launch();
        // Group 4 shares a row, sending its title in the listening_to text.
        rowAction(4, 0);
        String title = activity.getResources().getStringArray(array("titles"))[0];
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(2);
        // Sharing from the options menu describes what is playing and ends with its uri.
        // nextActivity returns this second intent because the first was already taken.
        option(R.id.share);
        String text = nextActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, audio().getNowPlayingText())));
        assertTrue(text, text.endsWith(audio().getCurrentItem().uri));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerOnTheRefreshItem() throws Exception {
        launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull(refresh);
        // Gives Analytics an instance so the refresh is logged under the FirebaseAnalytics tag.
        // The log is cleared again so the check below sees only the refresh.
        Analytics.firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(activity);
        ShadowLog.clear();
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item shows an action view, the spinner, which is
        // removed once the pump has let the manager finish.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        harness.pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        // The list is rebuilt by the refresh, so the screen is laid out again before the rows are
        // counted.
        ScreenHarness.layout(activity);
        assertEquals(5, ScreenHarness.rows(activity).size());
        assertEquals(PlaylistStatus.SAVED.name(), activity.getSharedPreferences(ScreenHarness.P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.startsWith("Refresh");
        }
        assertTrue(logged);
    }

    @Test
    public void playbackGoesOnInTheServiceAndTheScreenShowsItAfterRotation() throws Exception {
        launch();
        tapRow(1);
        harness.pass(1000);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playback that is running shows one notification.
        assertEquals(1, shadowOf(notifications).size());
        // The recreated screen binds to the same running service. After 1000 + 1000 ms its bar
        // must show the track, the pause button and "0:02".
        controller.recreate();
        activity = controller.get();
        harness.pass(1000);
        ScreenHarness.layout(activity);
        assertTrue(audio().isPlaying());
        assertEquals(audio().getNowPlayingText(), bar(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("0:02", bar(R.id.time_current));
    }

    @Test
    public void autoPlaysOnAFreshLaunchButNotFromTheNotification() throws Exception {
        launch("fromNotification", true);
        assertFalse(audio().isPlaying());
        controller.pause().stop().destroy();
        // AutoPlayTrack=2 starts the screen playing index 2 by itself.
        launch("AutoPlayTrack", 2);
        assertTrue(audio().isPlaying());
        assertEquals(2, audio().getPlaylist().getCurrentIndex());
        // Stopping before the next launch ensures that the playback checked next comes from the
        // plain launch, which starts at index 0.
        option(R.id.stop);
        controller.pause().stop().destroy();
        launch(null, null);
        assertTrue(audio().isPlaying());
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
    }

    @Test
    public void aFreshLaunchLeavesRunningPlaybackAlone() throws Exception {
        launch();
        tapRow(1);
        harness.pass(2000);
        controller.pause().stop().destroy();
        // the service connects after the list has loaded, as it can on a device
        shadowOf(harness.app).declareActionUnbindable(ScreenHarness.P + "audio.action.START");
        // The connection count taken before launch is the index of the first connection the next
        // launch adds.
        int bound = shadowOf(harness.app).getBoundServiceConnections().size();
        launch(null, null);
        shadowOf(harness.app).getBoundServiceConnections().get(bound)
                .onServiceConnected(new ComponentName(harness.app, AudioService.class), audio().onBind(new Intent()));
        harness.pump();
        // Row 1 remains current at 2 s or later, so the fresh launch did not restart or replace
        // the running playback.
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        assertTrue(audio().getCurrentPosition() >= 2000);
    }

    @Test
    public void theAutoPlayTrackIsNotPlayedAgainAfterRotation() throws Exception {
        launch("AutoPlayTrack", 2);
        option(R.id.stop);
        // The recreated screen gets the same launch intent with AutoPlayTrack=2, yet the stopped
        // player must stay stopped.
        controller.recreate();
        activity = controller.get();
        harness.pass(1000);
        assertTrue(audio().isStopped());
    }

    @Test
    public void cacheHandlersDownloadPlayFromTheFileAndDelete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        // Row 2 is the remote file, now pointing at this test's server, and its rewritten uri is
        // the cache key.
        String uri = serveLocally().getItem(2).uri;
        AudioCacheService cache = harness.service(AudioCacheService.class);
        // Group 11 downloads the row into the cache and plays it.
        rowAction(11, 2);
        assertTrue(cache.hasCachedFile(uri));
        File file = new File(cache.getCachedPath(uri));
        assertTrue(file.isFile());
        assertTrue(audio().isPlaying());
        assertEquals(uri, audio().getCurrentItem().uri);

        harness.pass(5000);
        // After five seconds of playback, group 18 sends the position back under one second. Group
        // 17 then stops, and group 19 deletes the cached file along with its cache entry.
        rowAction(18, 2);
        assertTrue(audio().getCurrentPosition() < 1000);
        rowAction(17, 2);
        assertTrue(audio().isStopped());
        rowAction(19, 2);
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(uri));
    }
}
