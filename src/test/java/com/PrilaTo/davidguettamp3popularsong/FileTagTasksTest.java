/*
 * Tests two background tasks that read ID3 tags and hand a TrackMetadata to an InfoCallback:
 * TrackInfoTask reads from an asset file descriptor and DownloadTask from a URL. setUp copies the
 * bytes of one asset into memory and serves them from a local HttpServer only at
 * /files/track1.mp3; every other path gets 404. Because the same file backs both tasks, both tests
 * expect identical tags. finish() waits for the task and then idles the main looper so the
 * callback can run.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileTagTasksTest {
    private static final String ASSET = "Audio542684/playlist_2/track1.mp3";

    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
    private final List<Object> delivered = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (InputStream in = assets.open(ASSET)) {
            for (int b; (b = in.read()) >= 0; ) {
                file.write(b);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/files/track1.mp3");
            // A length of -1 sends headers with no body, which is what a 404 uses here.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? file.size() : -1);
            if (found) {
                exchange.getResponseBody().write(file.toByteArray());
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private final InfoCallback callback = tags -> delivered.add(tags);

    private void finish(CacheTask task) throws Exception {
        // get() only waits for the background result; delivery to the callback happens when the
        // main looper is idled.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> fields(Object tags) {
        TrackMetadata metadata = (TrackMetadata) tags;
        // Order is title, artist, album, year, matching the expected lists below.
        return Arrays.asList(metadata.title, metadata.artist, metadata.album, metadata.year);
    }

    @Test
    public void assetTaskReadsTheAssetsTags() throws Exception {
        TrackInfoTask task = new TrackInfoTask(callback);
        task.execute(new AssetFileDescriptor[]{assets.openFd(ASSET)});
        finish(task);
        assertEquals(1, delivered.size());
        assertEquals(Arrays.asList("Morning Light", "Studio Band", "Sample Sessions", "2019"), fields(delivered.get(0)));
    }

    @Test
    public void downloadTaskReadsTheRemoteFilesTags() throws Exception {
        DownloadTask task = new DownloadTask(callback);
        task.execute(new String[]{base + "track1.mp3"});
        finish(task);
        assertEquals(Arrays.asList("Morning Light", "Studio Band", "Sample Sessions", "2019"), fields(delivered.get(0)));
    }

    @Test
    public void missingRemoteFileGivesTagsWithoutFields() throws Exception {
        DownloadTask task = new DownloadTask(callback);
        task.execute(new String[]{base + "missing.mp3"});
        finish(task);
        // A 404 still produces one callback, carrying a TrackMetadata whose four fields are all
        // null.
        assertEquals(Arrays.asList(null, null, null, null), fields(delivered.get(0)));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        DownloadTask task = new DownloadTask(callback);
        task.execute(new String[]{base + "track1.mp3"});
        task.get();
        // The result is ready but not yet delivered, as when a screen stops in between.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
    }
}
