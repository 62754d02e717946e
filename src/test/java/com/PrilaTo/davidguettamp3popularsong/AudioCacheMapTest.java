/*
 * Robolectric tests of AudioCacheMap, the per-URI record store behind the offline cache. Each one
 * builds small maps with setStatus, setFileName and setDownloaded. They check merging, including
 * deleting a file when both maps keep one, status notifications sent only on change, and unique
 * file names checked against records and files on disk. They also check path lookup by URI or
 * saved name, save and load through a file, and the AudioCacheLoader service broadcasting ERROR
 * for an unreadable index. File work happens in the app's private directories, and background
 * results are fetched by idling the main looper.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static android.os.Looper.getMainLooper;
import static com.PrilaTo.davidguettamp3popularsong.CacheItem.CacheStatus.DOWNLOADED;
import static com.PrilaTo.davidguettamp3popularsong.CacheItem.CacheStatus.DOWNLOADING;
import static com.PrilaTo.davidguettamp3popularsong.CacheItem.CacheStatus.ERROR;
import static com.PrilaTo.davidguettamp3popularsong.CacheItem.CacheStatus.NONE;
import static com.PrilaTo.davidguettamp3popularsong.CacheItem.CacheStatus.QUEUED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the cache records that AudioCacheService and the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * A fresh map for each test, since JUnit creates a new test instance per method; the other
     * maps here are built with the same arguments.
     */
    private final AudioCacheMap map = new AudioCacheMap(8, null);

    @Test
    public void merge_takesOtherRecordsButKeepsKeptFiles() {
        map.setStatus("http://h/1", NONE);
        map.setFileName("http://h/2", "2.mp3");
        map.setDownloaded("http://h/2", true);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("http://h/1", QUEUED);
        other.setStatus("http://h/2", ERROR);
        other.setStatus("http://h/3", DOWNLOADED);

        // Expected: record 1 takes the other map's QUEUED, and record 2 keeps its downloaded file
        // and its own NONE over the other's ERROR. Record 3, unknown here, is added with
        // DOWNLOADED.
        map.merge(other);

        assertEquals(QUEUED, map.getStatus("http://h/1"));
        assertTrue(map.isCached("http://h/2"));
        assertEquals(NONE, map.getStatus("http://h/2"));
        assertEquals(DOWNLOADED, map.getStatus("http://h/3"));
    }

    @Test
    public void merge_deletesThisMapsFileWhenBothKeepOne() throws Exception {
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        File mine = new File(directory, "a.mp3");
        File theirs = new File(directory, "a-1.mp3");
        mine.createNewFile();
        theirs.createNewFile();
        final List<String> deleted = new ArrayList<>();
        // The deletion runs off the test thread and its report arrives through the main looper.
        // That is why the loop below sleeps and idles the looper, up to 500 times 10 ms.
        map.deletionListener = (uri, path, ok) -> deleted.add(uri + " " + path + " " + ok);
        map.setFileName("http://h/a.mp3", "a.mp3");
        map.setDownloaded("http://h/a.mp3", true);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFileName("http://h/a.mp3", "a-1.mp3");
        other.setDownloaded("http://h/a.mp3", true);

        // Both maps keep a downloaded file for the same URI, so the merged record takes the other
        // map's name and this map's file is deleted.
        map.merge(other);
        for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }

        assertEquals(Arrays.asList("http://h/a.mp3 " + mine.getPath() + " true"), deleted);
        assertFalse(mine.exists());
        assertTrue(theirs.exists());
        assertEquals("a-1.mp3", map.getFileName("http://h/a.mp3"));
    }

    @Test
    public void setStatus_addsRecordAndTellsOnlyChanges() {
        final List<String> told = new ArrayList<>();
        // Records each notification as the URI and status joined by a space.
        map.statusListener = (uri, status) -> told.add(uri + " " + status);

        map.setStatus("http://h/1", QUEUED);
        // Setting the same status again must not notify, while the progress update that brings a
        // new status must.
        map.setStatus("http://h/1", QUEUED);
        map.setProgressAndStatus("http://h/1", 5, DOWNLOADING);

        assertTrue(map.hasItem("http://h/1"));
        assertEquals(Arrays.asList("http://h/1 QUEUED", "http://h/1 DOWNLOADING"), told);
    }

    @Test
    public void fileNames_areUniqueAndPathsFoundByUriOrSavedName() throws IOException {
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        map.setFileName("http://a/song.mp3", map.createFileName("http://a/song.mp3"));
        // A second URI whose path also ends in song.mp3 cannot reuse that name, so it gets
        // song-1.mp3.
        map.setFileName("http://b/x/song.mp3", map.createFileName("http://b/x/song.mp3"));
        // A file on disk with no record also blocks its name.
        new File(directory, "song-2.mp3").createNewFile();
        map.setStatus("http://d/live", QUEUED);

        assertEquals("song.mp3", map.getFileName("http://a/song.mp3"));
        assertEquals("song-1.mp3", map.getFileName("http://b/x/song.mp3"));
        // song.mp3 and song-1.mp3 are held by records and song-2.mp3 by the file on disk, so the
        // next new name is song-3.mp3.
        assertEquals("song-3.mp3", map.createFileName("http://c/song.mp3"));
        // A URI that already has a file name gets that same name back, not a new one.
        assertEquals("song.mp3", map.createFileName("http://a/song.mp3"));
        assertEquals(new File(directory, "song-1.mp3").getPath(), map.getPath("http://b/x/song.mp3"));
        // The screens pass the saved file name.
        assertEquals(map.getPath("http://b/x/song.mp3"), map.getPath("song-1.mp3"));
        // A record without a file name gives an empty path.
        assertEquals("", map.getPath("http://d/live"));
    }

    @Test
    public void load_queuesInterruptedDownloadAgain() throws IOException {
        // getFileStreamPath gives a file in the app's private files directory.
        File file = RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat");
        map.setStatus("http://h/1", DOWNLOADING);
        map.setFileName("http://h/2", "2.mp3");
        map.setProgressAndStatus("http://h/2", 1200, DOWNLOADED);
        map.setDownloaded("http://h/2", true);
        map.save(file);

        AudioCacheMap loaded = new AudioCacheMap(8, null);
        loaded.load(file);

        // The record saved while DOWNLOADING comes back QUEUED, so it is fetched again. The
        // finished record keeps its status, cached flag, file name and progress.
        assertEquals(QUEUED, loaded.getStatus("http://h/1"));
        CacheItem item = loaded.getItem("http://h/2");
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertEquals("2.mp3", item.savedFileName);
        assertEquals(1200, item.progress);
    }

    @Test
    public void loader_reportsErrorForUnreadableIndex() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("broken.dat"))) {
            // Bytes that are not a saved index.
            out.write("not an index".getBytes());
        }
        final List<String> results = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction() + " " + intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME"));
            }
        };
        IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.ERROR");
        // LOADED is listened for as well, so a wrong success broadcast would show up in results.
        filter.addAction("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Intent intent = new Intent(app, AudioCacheLoader.class)
                .putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME", "broken.dat");
        ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class, intent).create().startCommand(0, 1);
        // IntentService handles its intents on its own looper, reached through the mServiceLooper
        // field. Idling it runs the load, and idling the main looper then delivers the local
        // broadcast.
        shadowOf((Looper) ReflectionHelpers.getField(loader.get(), "mServiceLooper")).idle();
        shadowOf(getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        assertEquals(Arrays.asList("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.ERROR broken.dat"), results);
        // A failed load registers no cache under that index name.
        assertNull(AudioCacheService.findCache("broken.dat"));
    }
}
