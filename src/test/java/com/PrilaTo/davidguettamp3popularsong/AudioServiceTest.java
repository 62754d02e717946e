/*
 * Drives AudioService under Robolectric by sending it start-command intents and advancing the main
 * looper, then checks its local broadcasts, its getters and its foreground notification. setUp
 * fakes every media source as a 250 ms track and records every broadcast of the five service
 * actions into broadcasts. It then creates the service without starting it. Each test sets a
 * playlist, issues commands through command(), and reads the results back through sent() and
 * states(). tearDown destroys the service and resets the shadow player's static state, so the fake
 * media info cannot leak into the next test.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.PrilaTo.davidguettamp3popularsong.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(250, 0) gives every source a 250 ms duration and no preparation delay, so
        // prepare completes as soon as the looper runs. Each track then ends after 250 ms of
        // looper time, which is why idle(300) lets exactly one track finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // The filter also accepts CATEGORY_DEFAULT, so broadcasts that carry that category still
        // match; an intent with any category not in the filter would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate only; onStartCommand runs later, once per command() call.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        ShadowMediaPlayer.resetStaticState();
    }

    /** A list of the 684 screen with the given files, of the given types. */
    private Playlist list(String id, String[] files, String type) {
        // Every file gets the same type, and titles are taken by position from One, Two and Three,
        // which is what the now-playing and error texts below check.
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, type);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = id;
        return expander.addTracks(files, new String[]{"One", "Two", "Three"}, new String[0], types).build();
    }

    private Playlist assets(String... files) {
        return list("Audio542684/playlist_2", files, "asset");
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // An index below zero sends no TRACK_INDEX extra. Local broadcasts are delivered through
        // the main looper, so idle(0) is needed before any assertion can see them.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Moves the paused main-looper clock forward by millis and runs everything that falls due,
        // including the shadow player's completion callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The extras the service sent in its broadcasts of one kind, in order; clears the record. */
    private List<Object> sent(String name, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                // Extras are kept as boxed objects, so a list of them prints as, for example,
                // "[1]".
                values.add(intent.getExtras().get(P + "extra." + extra));
            }
        }
        return values;
    }

    private String states() {
        String text = sent("STATE_CHANGED", "STATE").toString();
        // Clearing the record means a later states() or sent() call sees only broadcasts sent
        // after this point.
        broadcasts.clear();
        return text;
    }

    @Test
    public void boundScreenPlaysAnAssetTrackInTheForeground() {
        // The binder holds a reference back to the same service instance, which the next line
        // checks.
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(P + "audio.action.START"));
        assertSame(service, binder.serviceReference.get());
        assertEquals(P + "audio.action.PLAY", service.getPlayAction());
        service.setPlaylist(assets("track1.mp3", "track2.mp3"));

        // Index 1 selects the second file, whose title is "Two" by position.
        command(service.getPlayAction(), 1);

        assertEquals("[1]", sent("TRACK_CHANGED", "TRACK_INDEX").toString());
        assertEquals("[Two]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        // There is no preparation delay, so Preparing is followed at once by Playing.
        assertEquals("[Preparing, Playing]", states());
        assertTrue(service.isPlaying() && service.hasTrack());
        assertEquals(250, service.getDuration());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(context.getString(R.string.audio_manager_notification_channel)));
        // Tapping the notification opens the Audio542684 screen with fromNotification set, as the
        // saved intent of its contentIntent shows.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio542684", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausePlayResumesAndStopEndsTheForeground() {
        service.setPlaylist(assets("track1.mp3", "track2.mp3"));
        command(service.getPlayAction(), 0);
        // Plays for 100 ms so that the position saved at pause is above zero.
        idle(100);
        command(service.getPauseAction(), -1);
        int pausedAt = service.getCurrentPosition();
        assertTrue(shadowOf(service).isForegroundStopped());

        // Playing the same index again resumes from the paused position instead of restarting at
        // zero.
        command(service.getPlayAction(), 0);
        assertTrue(pausedAt > 0 && service.getCurrentPosition() >= pausedAt);

        command(service.getStopAction(), -1);
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states());
        assertFalse(service.hasTrack());
        // Once stop clears the track, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        service.setPlaylist(assets("track1.mp3", "track2.mp3"));
        command(service.getPlayAction(), 0);
        // At 250 ms the first track ends, and the default repeat mode moves on to index 1.
        idle(300);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The last track ends at 500 ms; with the default mode, playback stops instead of
        // wrapping.
        idle(300);
        assertEquals("[Preparing, Playing, Preparing, Playing, Stopped]", states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 1);
        // Track 1 ends 250 ms after it starts, and ALL_TRACKS wraps to index 0, which is then 50
        // ms in.
        idle(300);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        // Track 0 ends 200 ms into this idle, and ONE_TRACK replays it, giving a single
        // TRACK_CHANGED with index 0.
        idle(300);
        assertEquals("[0]", sent("TRACK_CHANGED", "TRACK_INDEX").toString());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextPreviousAndSeekOnMixedTracks() {
        // Both entries are created as assets; the next line retypes the URL entry as a live
        // stream.
        service.setPlaylist(list("Audio542684/playlist_2", new String[]{"track1.mp3", "http://localhost:8080/stream"}, "asset"));
        service.getPlaylist().getItem(1).type = AudioItem.Type.LIVE_STREAM;
        command(service.getPlayAction(), 0);
        command(service.getNextAction(), -1);
        assertTrue(service.isStreaming());
        command(service.getPreviousAction(), -1);
        // Element 0 is the initial play of index 0, so elements 1 and 2 are the changes made by
        // next and previous.
        assertEquals("[1, 0]", sent("TRACK_CHANGED", "TRACK_INDEX").subList(1, 3).toString());
        assertFalse(service.isStreaming());

        // 120 ms lies inside the 250 ms track.
        service.seekTo(120);
        idle(0);
        assertEquals("[120]", sent("POSITION_CHANGED", "SEEK_POSITION").toString());
        assertTrue(service.getCurrentPosition() >= 120);
    }

    @Test
    public void unplayableTrackBroadcastsAnError() {
        service.setPlaylist(assets("missing.mp3"));
        command(service.getPlayAction(), 0);
        // The error text names the track by its title, One, not by its file name.
        assertEquals("[Unable to play One]", sent("ERROR", "ERROR_MESSAGE").toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void playRequestForAnotherListHasItLoadedFirst() throws Exception {
        Playlist other = list("Audio542715/playlist_3", new String[]{"track1.mp3", "track2.mp3"}, "asset");
        // the process-wide record may hold the lists from an earlier test's managers
        AudioService.onPlaylistExpanded(other);
        AudioService.onPlaylistExpanded(list("Audio542733/playlist_4", new String[]{"track1.mp3"}, "asset"));
        service.setPlaylist(assets("track1.mp3"));
        Intent load = new Intent("load", null, context, AudioService.class);
        Intent play = new Intent(P + "audio.action.PLAY");
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        play.putExtra(P + "extra.TITLE", "Two");
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio542715/playlist_3");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio542715.PlaylistManager.");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        controller.withIntent(play).startCommand(0, 2);
        idle(0);
        assertEquals("load", shadowOf(context).getNextStartedService().getAction());

        // Delivering the loaded list makes the service switch to it. Although TRACK_INDEX was 0,
        // the list ends at index 1, the position of the title Two.
        AudioService.onPlaylistLoaded(other);
        idle(0);
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());

        // a list the manager cannot load ends the request with an error
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio542733/playlist_4");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio542733.PlaylistManager.");
        controller.withIntent(play).startCommand(0, 3);
        // Acts as the manager named by the prefix extra, reporting that it could not load the
        // list.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(P + "Audio542733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        idle(0);
        assertEquals(1, sent("ERROR", "ERROR_MESSAGE").size());
        AudioService.onPlaylistExpanded(other);
    }
}
