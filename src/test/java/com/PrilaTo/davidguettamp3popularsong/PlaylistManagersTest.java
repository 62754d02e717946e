/*
 * Runs each screen's PlaylistManager IntentService under Robolectric with LOAD, EXPAND, SAVE and
 * CANCEL intents, then checks the local broadcasts it sends back and the STATUS it keeps in shared
 * preferences. Each parameter row gives a screen name and a playlist number, and the constructor
 * builds the playlist id and file name from them. setUp finds the manager class by name and
 * registers a receiver that turns each reply into a "NAME [status] [id]" string in replies, so a
 * test can compare the whole sequence at once. run queues intents on one service instance, idles
 * its worker looper and then idles the main looper.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The eight PlaylistManagers, driven with their screen's action strings; the replies are those
 * their screen's receiver filter matches.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The package prefix that class names, action strings and extra keys are all built on.
     */
    private static final String P = "com.PrilaTo.davidguettamp3popularsong.";

    /**
     * Each row holds a screen name and the number k in its playlist id. The name pattern labels
     * each run by its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio542300", 0}, {"Audio542650", 1}, {"Audio542684", 2},
                {"Audio542715", 3}, {"Audio542733", 4}, {"Audio542899", 5}, {"Audio542900", 6}, {"Audio542901", 7}});
    }

    private final String screen;
    private final String id;
    private final String file;
    /**
     * Every reply the receiver hears, in delivery order. Tests clear it when they want only later
     * replies.
     */
    private final List<String> replies = new ArrayList<>();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp from the screen name, because the class differs for each parameter row.
     */
    private Class<? extends IntentService> manager;

    public PlaylistManagersTest(String screen, int k) {
        this.screen = screen;
        // For example, ("Audio542684", 2) gives the id "Audio542684/playlist_2" and the file
        // "Audio542684_playlist.json".
        this.id = screen + "/playlist_" + k;
        this.file = screen + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The class is named screen + "_PlaylistManager". If a screen has no such class,
        // Class.forName throws and setUp fails before any test runs.
        manager = (Class<? extends IntentService>) Class.forName(P + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        // Only these five screen-specific reply actions match, so broadcasts meant for other
        // screens never reach replies.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        // IntentFilter matching requires every category on an intent to appear in the filter, so a
        // reply may carry no category or only the default one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps the last dot-separated part of the action. For example,
                // "...PlaylistManager.broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
                String reply = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // The status and id extra keys have no screen part, so they are shared by all the
                // managers.
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                String listId = intent.getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID");
                // The status and id are appended only when present. This gives strings such as
                // "PLAYLIST_NOT_LOADED STALE" or "PLAYLIST_LOADED Audio542684/playlist_2".
                replies.add(reply + (status != null ? " " + status : "") + (listId != null ? " " + listId : ""));
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Every request carries the file name extra, so each manager reads and writes its own
        // screen's file.
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action);
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", file);
        return intent;
    }

    /** Runs the intents through one manager instance, its worker and the main looper. */
    private void run(Intent... intents) {
        // A single created instance takes every intent. Start ids 1..n queue them in order on the
        // IntentService worker.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // mServiceLooper is IntentService's private worker looper, and idling it runs the queued
        // intents. The main looper is idled next because LocalBroadcastManager delivers broadcasts
        // through a handler on it, so replies would otherwise stay empty.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        // Reads STATUS from the screen's own preferences file and returns null when the manager
        // has stored none.
        return context.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** Hands the manager its current list, as the screen does before EXPAND and SAVE. */
    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // Uses the first declared method found whose name starts with "set" and whose only
        // parameter is a Playlist. It is invoked with a null target, so it must be static. If none
        // is found, the test fails with "no setter".
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().startsWith("set") && Arrays.equals(method.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                method.setAccessible(true);
                method.invoke(null, playlist);
                return;
            }
        }
        throw new AssertionError("no setter");
    }

    private Playlist placeholder() {
        // A list with just the test's id and a title; this helper adds no tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = id;
        expander.title = "Title";
        return expander.build();
    }

    private int array(String name) throws Exception {
        // Reads the R.array field by reflection, for example "Audio542684_track_files". A screen
        // missing the field makes getField throw.
        return R.array.class.getField(screen + "_track_" + name).getInt(null);
    }

    @Test
    public void loadsAFreshSavedListButNotAStaleOrMissingOne() throws Exception {
        // The first load sees a file saved a moment ago, so the manager reports it loaded and
        // FRESH.
        new Playlist.PlaylistLoader(placeholder()).save(context, file);
        run(intent("LOAD"));
        assertEquals("[PLAYLIST_LOADED " + id + "]", replies.toString());
        assertEquals("FRESH", status());

        File saved = new File(context.getFilesDir(), file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back by 25 * 3600 * 1000 = 90,000,000 ms (25 hours), which the
        // next LOAD must report as STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        FileOutputStream out = new FileOutputStream(saved);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        // Clears the first reply so the assertion below sees only the stale and the missing load.
        replies.clear();
        run(intent("LOAD"));
        // With the file gone, the third LOAD has to answer NOT_FOUND.
        assertTrue(saved.delete());
        run(intent("LOAD"));
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND]", replies.toString());
    }

    @Test
    public void aFileThatIsNotASavedListEndsInErrorLoading() throws Exception {
        // The file exists but is not JSON, so loading fails instead of returning NOT_FOUND.
        Files.write(new File(context.getFilesDir(), file).toPath(), "not a list".getBytes(StandardCharsets.UTF_8));
        run(intent("LOAD"));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", replies.toString());
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void expandsTheScreenArraysAndSavesTheResult() throws Exception {
        // EXPAND works on the manager's current list. Its id is the one echoed in the
        // PLAYLIST_EXPANDED reply.
        setCurrentPlaylist(placeholder());
        Intent expand = intent("EXPAND");
        expand.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", array("files"));
        expand.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", array("titles"));
        expand.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array("types"));
        // This flag makes the manager save after expanding, which adds the PLAYLIST_SAVED reply
        // checked next.
        expand.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        run(expand);
        assertEquals("[PLAYLIST_EXPANDED " + id + ", PLAYLIST_SAVED]", replies.toString());
        assertEquals("SAVED", status());

        // Reads the file back with a fresh loader to prove the expanded list was really written.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, file);
        Playlist expanded = loader.getPlaylist(context);
        assertEquals(context.getResources().getStringArray(array("files")).length, expanded.size());
        // The expanded list has one item per entry of the files array, and its last item resolves
        // to track3.mp3.
        assertEquals("track3.mp3", expanded.getUri(expanded.size() - 1));
        // The saved list is tied to its screen's activity class, P + screen.
        assertEquals("Title|" + P + screen, expanded.title + "|" + expanded.activityClassName);
    }

    @Test
    public void savesTheCurrentList() throws Exception {
        setCurrentPlaylist(placeholder());
        run(intent("SAVE"));
        assertEquals("[PLAYLIST_SAVED]", replies.toString());
        assertEquals("SAVED", status());
        assertTrue(new File(context.getFilesDir(), file).exists());
    }

    @Test
    public void cancelEndsTheLoadQueuedAfterIt() throws Exception {
        // A valid saved file is in place, so the only reason this LOAD can fail is the CANCEL
        // queued before it.
        new Playlist.PlaylistLoader(placeholder()).save(context, file);
        run(intent("CANCEL"), intent("LOAD"));
        assertEquals("[ERROR CANCELLED_LOADING]", replies.toString());
        assertEquals("CANCELLED_LOADING", status());
    }

    @Test
    public void cancelEndsTheExpandQueuedAfterItAsCancelledOnly() throws Exception {
        setCurrentPlaylist(placeholder());
        // This EXPAND carries no array extras. The test checks that it ends only with the
        // cancelled error, with no PLAYLIST_EXPANDED or PLAYLIST_SAVED after it.
        run(intent("CANCEL"), intent("EXPAND"));
        assertEquals("[ERROR CANCELLED_EXPANDING " + id + "]", replies.toString());
        assertEquals("CANCELLED_EXPANDING", status());
    }
}
