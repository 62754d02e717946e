/*
 * Tests Playlist on its own: how advance and previous move under each repeat and shuffle mode,
 * saving and loading through PlaylistLoader with its timestamp and failure states, expanding
 * resource arrays and local or served M3U lists through PlaylistExpander, cancelling, and the
 * three equality checks. The list helper builds lists with a fixed id, and the advances helper
 * records where each advance lands, so most expectations are compared as short strings.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Builds count tracks named track0.mp3, track1.mp3 and so on. Each file name doubles as its
     * title, no descriptions are given and every type is "asset". Every list gets the same id and
     * name, so lists of equal size compare as equal.
     */
    private static Playlist list(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Audio542684/playlist_2", "Popular")
                .addTracks(files, files, new String[0], types).build();
    }

    /**
     * Records the current index after each successful advance and -1 after a refused one. For
     * example, three tracks completing in order give [0, 1, 2, -1].
     */
    private static List<Integer> advances(Playlist playlist, Playlist.AdvanceReason reason, int times) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            rows.add(playlist.advance(reason) ? playlist.getCurrentIndex() : -1);
        }
        return rows;
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = list(3);
        // A new list first advances to index 0. Once the last track completes, the next completion
        // is refused.
        assertEquals("[0, 1, 2, -1]", advances(playlist, Playlist.AdvanceReason.TRACK_COMPLETED, 4).toString());
        // A manual advance still moves on after the refused completion, wrapping from the end back
        // to 0.
        assertEquals("[0, 1]", advances(playlist, Playlist.AdvanceReason.MANUAL, 2).toString());
        playlist.previous();
        // Going back from 1 reaches 0, and going back from 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps a completed track current, while a manual advance still moves on and
        // wraps from 2 to 0.
        assertEquals("[2, 2]", advances(playlist, Playlist.AdvanceReason.TRACK_COMPLETED, 2).toString());
        assertEquals("[0]", advances(playlist, Playlist.AdvanceReason.MANUAL, 1).toString());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps on completion, so from 0 the next three are 1, 2, 0.
        assertEquals("[1, 2, 0]", advances(playlist, Playlist.AdvanceReason.TRACK_COMPLETED, 3).toString());
        // An empty list refuses even a manual advance.
        assertFalse(list(0).advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = list(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(5);
        // Shuffling from index 5 changes the play order, which hasSameOrder on a fresh unshuffled
        // copy detects.
        playlist.shuffle();
        Playlist copy = list(8);
        assertFalse(copy.hasSameOrder(playlist));

        List<Integer> rows = advances(playlist, Playlist.AdvanceReason.TRACK_COMPLETED, 8);
        // Seven advances reach every other track and the eighth is refused. Swapping that -1 for
        // the starting 5 must leave eight distinct indices, so the shuffled order begins at the
        // current track.
        assertEquals(-1, (int) rows.remove(7));
        rows.add(5);
        assertEquals(8, new HashSet<>(rows).size());
        playlist.previous();
        // After the refused advance, previous steps back from the seventh visited index to the
        // sixth, rows.get(5).
        assertEquals(rows.get(5), (Integer) playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL mode, the next track follows the natural order from the current
        // index. For example, index 7 wraps to 0.
        assertEquals("[" + (rows.get(5) + 1) % 8 + "]", advances(playlist, Playlist.AdvanceReason.MANUAL, 1).toString());
    }

    @Test
    public void savedListLoadsBackWithItsTimestamp() throws Exception {
        Playlist playlist = list(4);
        playlist.title = "Title";
        playlist.image = "cover.png";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.getItem(1).artist = "Artist";
        playlist.setCurrentIndex(2);
        // The list is shuffled and has a current index before saving, and matches must still hold
        // after the load.
        playlist.shuffle();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio542684_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A loader that has not loaded anything yet reports itself pending.
        assertTrue(loader.isPending());
        loader.load(context, "Audio542684_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed() || loader.isRunning());
        // The loaded timestamp is the save time, so it falls between the two clock readings.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.matches(playlist));
        assertEquals("Audio542684/playlist_2|Popular|Title|cover.png|com.PrilaTo.davidguettamp3popularsong.Audio542684|ALL_TRACKS|Artist",
                loaded.folder + "|" + loaded.name + "|" + loaded.title + "|" + loaded.image + "|"
                        + loaded.activityClassName + "|" + loaded.repeatMode + "|" + loaded.getItem(1).artist);
    }

    @Test
    public void loaderReportsMissingBrokenAndCancelledFiles() throws Exception {
        try {
            // A missing file surfaces as FileNotFoundException, which the managers report as
            // NOT_FOUND.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the managers' NOT_FOUND
        }
        OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "broken.json"));
        // This is valid JSON but its only item is empty. The loader marks itself failed and
        // returns no list instead of throwing.
        out.write("{\"timestamp\": 1, \"playlist\": {\"items\": [{}]}}".getBytes(StandardCharsets.UTF_8));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(context));

        new Playlist.PlaylistLoader(list(2)).save(context, "good.json");
        loader = new Playlist.PlaylistLoader();
        // A loader already marked cancelled before load ends cancelled and gives no list, even
        // though good.json is valid.
        loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        loader.load(context, "good.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void screenArraysExpandTheirAssetM3u() {
        // A screen's real types and files arrays count as expandable. Passing the class-name array
        // for both does not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio542684_track_types, R.array.Audio542684_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.activity_000_classes, R.array.activity_000_classes));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio542684/playlist_2", null);
        // The screen arrays hold four plain entries and one playlist entry. The playlist entry
        // expands into the asset track3.mp3, which gets the title from its M3U.
        Playlist playlist = expander.fromResources(context, R.array.Audio542684_track_files, R.array.Audio542684_track_titles,
                R.array.Audio542684_track_descriptions, R.array.Audio542684_track_types).build();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            rows.append(playlist.getItem(i).type).append(' ').append(playlist.getUri(i)).append('\n');
        }
        assertEquals("ASSET track1.mp3\nASSET track2.mp3\nREMOTE_FILE http://localhost:8080/audio/remote_track.mp3\n"
                + "LIVE_STREAM http://localhost:8080/stream\nASSET track3.mp3\n", rows.toString());
        assertEquals("Studio Band - Night Walk", playlist.getItem(4).title);
        // indexOfUri finds the stream by its address, at position 3 of the five items.
        assertEquals(3, playlist.indexOfUri("http://localhost:8080/stream"));
    }

    @Test
    public void remoteM3uGivesStreamsAndFilesAndAFailedOneGivesNoList() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            // An EXTINF duration of -1 makes the first entry a LIVE_STREAM. The entry with 93
            // becomes a REMOTE_FILE, and its relative path is resolved against the list's URL. The
            // EXTINF text becomes each item's title.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://radio.test/live\n\n#EXTINF:93,Song\nsongs/a.mp3\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        try {
            Playlist playlist = new Playlist.PlaylistExpander("Audio542715/playlist_3", null)
                    .addTracks(new String[]{base + "radio.m3u"}, new String[]{"Radio"}, new String[]{"d"}, new String[]{"playlist"})
                    .build();
            assertEquals(2, playlist.size());
            assertEquals("LIVE_STREAM Radio One http://radio.test/live", line(playlist.getItem(0)));
            assertEquals("REMOTE_FILE Song " + base + "songs/a.mp3", line(playlist.getItem(1)));

            // No context handles /lists/none.m3u, so the server answers 404, and an expander whose
            // only list fails to load builds null.
            assertNull(new Playlist.PlaylistExpander("Audio542715/playlist_3", null)
                    .addTracks(new String[]{base + "none.m3u"}, new String[0], new String[0], new String[]{"playlist"})
                    .build());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    private static String line(AudioItem item) {
        return item.type + " " + item.title + " " + item.uri;
    }

    @Test
    public void cancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio542684/playlist_2", null);
        // A new expander counts as pending until it is used or cancelled.
        assertTrue(expander.isPending());
        expander.cancel();
        // Tracks added after cancel leave the expander cancelled, so build returns null whatever
        // was added.
        expander.addTracks(new String[]{"more.m3u", "track1.mp3"}, new String[0], new String[0], new String[]{"playlist"});
        assertTrue(expander.isCancelled());
        assertNull(expander.build());
    }

    @Test
    public void equalityRules() {
        Playlist playlist = list(3);
        Playlist same = list(3);
        assertTrue(playlist.matches(same) && playlist.isSameAs(same) && playlist.hasSameOrder(same));
        same.setCurrentIndex(1);
        // matches also compares the current index, so moving one copy to index 1 breaks it.
        assertFalse(playlist.matches(same));
        // isSameAs holds between lists of 3 and 1 tracks with the same id and name, while matches
        // does not.
        assertTrue(playlist.isSameAs(list(1)) && !playlist.matches(list(1)));
        // An empty item is not in the list. An item from a different but equal list is found at
        // its position, 2.
        assertArrayEquals(new Object[]{-1, 2}, new Object[]{playlist.indexOf(AudioItem.empty()), playlist.indexOf(same.getItem(2))});
    }
}
