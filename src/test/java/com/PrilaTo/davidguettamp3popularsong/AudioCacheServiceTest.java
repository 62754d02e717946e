/*
 * Robolectric tests that drive AudioCacheService end to end against a JDK HttpServer on a free
 * local port. Robolectric does not run services the code starts, so each one is taken from the
 * shadow application's started-service queue. It is then built from that intent, and its worker
 * looper and the main looper are idled, playing the system's part. Local broadcasts from the
 * service and FileDownloader are collected in received for the checks, while application
 * broadcasts such as the autoplay PendingIntent are read from the shadow. The three index names
 * are registered with null before each test, the same call made before a fresh service must load
 * an index from disk.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache jobs through AudioCacheService's own intents and binder methods, with
 * FileDownloader and the cache index services run as the system would run the intents the code
 * starts, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service and its helpers use.
     */
    private static final String P = "com.PrilaTo.davidguettamp3popularsong.";
    private static final String SHARED = "audio_cache.dat";
    private static final String SCREEN = "Audio542684_cache.dat";
    /**
     * A 50,000-byte body filled from a fixed seed, so every run serves the same content and a
     * saved copy can be compared byte for byte.
     */
    private static final byte[] SONG = new byte[50000];
    /**
     * Half of 5 MiB, 2,621,440 bytes; /big.mp3 is sent as two such halves.
     */
    private static final int HALF = 5 * 1024 * 1024 / 2;

    static {
        new Random(7).nextBytes(SONG);
    }

    private Application app;
    private HttpServer server;
    /**
     * Every local broadcast the recorder gets, in order of arrival.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * The Accept header of each request the server handles, in order.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * Each service controller a test created, destroyed in tearDown.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * halfSent opens once the server has written the first half of /big.mp3, and release lets it
     * write the second half. tearDown opens release too, so a waiting handler ends without its
     * 10-second timeout.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(SCREEN, null);
        AudioCacheService.registerCache("other.dat", null);

        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED", "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        // The DEFAULT category makes the filter also match intents that carry it; intents without
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton: leave no receiver behind.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> service : services)
            service.destroy();
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        if (path.equals("/missing.mp3")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // /page.mp3 answers with an HTML page and an HTML content type; every other path answers
        // with the song as audio/mpeg.
        byte[] body = path.equals("/page.mp3") ? "<html><body>Not here</body></html>".getBytes() : SONG;
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/big.mp3")) {
                // Half, then wait for the test to cancel, then the rest.
                exchange.sendResponseHeaders(200, 2L * HALF);
                out.write(new byte[HALF]);
                out.flush();
                halfSent.countDown();
                // The handler blocks here until the test has cancelled, for at most 10 seconds.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[HALF]);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService newService(String filename) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        // Selecting the index starts AudioCacheLoader, which is run at once so the service has its
        // records before the test goes on.
        service.selectCache(filename);
        runNext(AudioCacheLoader.class);
        return service;
    }

    /** Runs a service the code started, as the system would, to its end. */
    private <T extends IntentService> void run(Class<T> cls, Intent intent) {
        ServiceController<T> controller = start(cls, intent);
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Takes the oldest started intent not taken yet; start fails if there is none or it names
     * another class.
     */
    private <T extends IntentService> void runNext(Class<T> cls) {
        run(cls, shadowOf(app).getNextStartedService());
    }

    private <T extends IntentService> ServiceController<T> start(Class<T> cls, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The intent is delivered with start id 1, as the system would after creating the service.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /**
     * An explicit intent to AudioCacheService, with the URI under extra.FROM_URI.
     */
    private Intent command(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Sending this PendingIntent adds a test.PLAY broadcast to the shadow application, which is
     * how sent() sees autoplay.
     */
    private PendingIntent playIntent() {
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
    }

    /**
     * Looks only at broadcasts sent through the application; local broadcasts go to received
     * instead.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                return true;
        }
        return false;
    }

    /**
     * The latest local broadcast for that AudioCache result, or null if there is none.
     */
    private Intent receivedLast(String result) {
        Intent last = null;
        for (Intent intent : received) {
            if ((P + "AudioCache.broadcast." + result).equals(intent.getAction()))
                last = intent;
        }
        return last;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            if ((P + action).equals(intent.getAction()))
                count++;
        }
        return count;
    }

    /** Lets AsyncTasks finish and deliver on the main thread until result was broadcast. */
    private void awaitReceived(String result) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before the assertion below fails.
        for (int i = 0; i < 500 && receivedLast(result) == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(result + " not broadcast", receivedLast(result));
    }

    private File cachedFile(AudioCacheService service, String uri) {
        // getCachedPath is passed the saved file name, which it accepts in place of the URI.
        return new File(service.getCachedPath(service.getCacheItem(uri).savedFileName));
    }

    @Test
    public void download_fetchesFileAutoplaysSavesIndexThatANewServiceLoads() throws Exception {
        AudioCacheService service = newService(SHARED);
        String uri = url("/song.mp3");
        // DOWNLOAD with autoplay and the PendingIntent to send when done. The record must be
        // QUEUED at once, before any download runs.
        service.onStartCommand(command("DOWNLOAD", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", playIntent()), 0, 2);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(uri).status);

        runNext(FileDownloader.class);

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertArrayEquals(SONG, Files.readAllBytes(cachedFile(service, uri).toPath()));
        assertEquals("audio/*", acceptHeaders.get(0));
        assertNotNull(receivedLast("DOWNLOADED"));
        assertTrue("autoplay intent not sent", sent("test.PLAY"));

        // The last download done, the index is saved; a new service instance loads it.
        runNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath(SHARED).exists());
        // With the name registered as null again, the new service has to read the index back from
        // the saved file.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService reloaded = newService(SHARED);
        assertTrue(reloaded.hasItem(uri));
        assertEquals(item.savedFileName, reloaded.getCacheItem(uri).savedFileName);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, reloaded.getCacheItem(uri).status);
        assertTrue(reloaded.getCacheItem(uri).cached);
    }

    @Test
    public void alreadyCached_leavesForegroundAndNextDownloadSavesIndex() throws Exception {
        AudioCacheService service = newService(SHARED);
        String uri = url("/song.mp3");
        service.download(uri);
        runNext(FileDownloader.class);
        runNext(AudioCacheSaver.class);

        // Asking again for a cached URI only broadcasts ALREADY_IN_CACHE: no downloader starts and
        // the service leaves the foreground.
        service.onStartCommand(command("DOWNLOAD", uri), 0, 2);
        shadowOf(getMainLooper()).idle();
        assertNotNull(receivedLast("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        String next = url("/next.mp3");
        // A new download brings the service back to the foreground until its downloader has
        // finished.
        service.download(next);
        assertFalse(shadowOf(service).isForegroundStopped());
        runNext(FileDownloader.class);
        assertTrue(shadowOf(service).isForegroundStopped());
        runNext(AudioCacheSaver.class);
        AudioCacheMap written = new AudioCacheMap(4, null);
        written.load(app.getFileStreamPath(SHARED));
        // The index written after the second download must include it.
        assertTrue(written.isCached(next));
    }

    @Test
    public void downloadBeforeACacheIsSelected_isKeptInTheSelectedOneAndSaved() throws Exception {
        // An index already on disk with another record, to show that loading merges into the
        // service's records instead of replacing them.
        AudioCacheMap shared = new AudioCacheMap(4, null);
        shared.setStatus("http://h/b.mp3", CacheItem.CacheStatus.QUEUED);
        shared.save(app.getFileStreamPath(SHARED));
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        String uri = url("/song.mp3");
        // No cache is selected yet when this download starts.
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        runNext(FileDownloader.class);

        // What a screen does once bound.
        service.selectCache(SHARED);
        runNext(AudioCacheLoader.class);
        // After the load, both the earlier download and the record from disk are present.
        assertTrue(service.getCacheItem(uri).cached);
        assertTrue(service.hasItem("http://h/b.mp3"));

        // Removed from the list so tearDown does not destroy it a second time; destroying the
        // service starts AudioCacheSaver.
        services.remove(controller);
        controller.destroy();
        runNext(AudioCacheSaver.class);
        AudioCacheMap written = new AudioCacheMap(4, null);
        written.load(app.getFileStreamPath(SHARED));
        assertTrue(written.isCached(uri));
        assertTrue(new File(written.getPath(uri)).exists());
        assertTrue(written.hasItem("http://h/b.mp3"));
    }

    @Test
    public void cancel_stopsRunningDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService service = newService(SHARED);
        String uri = url("/big.mp3");
        assertTrue(service.download(uri));
        // The path is taken before cancelling, to check afterwards that neither it nor its .part
        // file remains.
        String path = service.getCachedPath(uri);
        ServiceController<FileDownloader> downloader = start(FileDownloader.class, shadowOf(app).getNextStartedService());
        // The downloader's worker thread, joined later so its cleanup has finished before the
        // checks.
        Thread worker = ((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread();
        // Waits until half the body is sent, so the cancel arrives mid-transfer.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        // cancelDownload starts FileDownloader with a CANCEL intent. It is handed to the running
        // downloader instance while its worker is still busy with the download.
        downloader.withIntent(cancel).startCommand(0, 2);
        // As the system does after the downloader's stopSelf.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the server write the rest so the transfer can end and the worker thread can finish.
        release.countDown();
        worker.join(10000);
        shadowOf(getMainLooper()).idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        // Exactly one CANCELLED broadcast must be sent.
        assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
        assertFalse(service.getCacheItem(uri).cached);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertNull(receivedLast("DOWNLOADED"));
    }

    @Test
    public void cancelWithNoDownloadRunning_isNoError() {
        // A CANCEL for a URI that is not downloading must not broadcast an error.
        run(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("/song.mp3")));
        assertEquals(0, count("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void delete_removesFileAndUnmarksRecord() throws Exception {
        AudioCacheService service = newService(SHARED);
        String uri = url("/song.mp3");
        service.download(uri);
        runNext(FileDownloader.class);
        File file = cachedFile(service, uri);
        assertTrue(file.exists());

        service.onStartCommand(command("DELETE", uri), 0, 3);
        // The deletion finishes in the background, so the test waits for the DELETED broadcast.
        awaitReceived("DELETED");

        assertFalse(file.exists());
        assertFalse(service.getCacheItem(uri).cached);
        // The record stays after deletion, marked READY and no longer cached.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
        assertEquals(uri, receivedLast("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void htmlAnswer_isRefused() {
        AudioCacheService service = newService(SHARED);
        String uri = url("/page.mp3");
        service.download(uri);
        // The path is taken before downloading, because the refused file must not be left there.
        String path = service.getCachedPath(uri);
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.getCacheItem(uri).cached);
        assertFalse(new File(path).exists());
        // The error broadcast names the URI under extra.FILE, and its message quotes the refused
        // content type.
        assertEquals(uri, receivedLast("ERROR").getStringExtra(P + "extra.FILE"));
        assertTrue(receivedLast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void downloader_refusesErrorStatus() throws Exception {
        File to = new File(app.getFilesDir(), "missing.mp3");
        try {
            // Called directly: a 404 must throw an IOException starting with HTTP 404 and leave
            // neither the target file nor its .part file.
            Downloader.download(url("/missing.mp3"), to, "audio/*", null, null);
            throw new AssertionError("no IOException");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 404"));
        }
        assertFalse(to.exists());
        assertFalse(new File(to.getPath() + ".part").exists());
    }

    @Test
    public void screenCache_isMergedIntoSharedOneAndDeletedOnce() throws Exception {
        // A screen's own index and the shared index, each saved with one record.
        AudioCacheMap screen = new AudioCacheMap(4, null);
        screen.setStatus("http://h/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        screen.save(app.getFileStreamPath(SCREEN));
        AudioCacheMap shared = new AudioCacheMap(4, null);
        shared.setStatus("http://h/b.mp3", CacheItem.CacheStatus.QUEUED);
        shared.save(app.getFileStreamPath(SHARED));

        // What a screen does once bound.
        AudioCacheService service = newService(SHARED);
        // mergeAndDelete starts AudioCacheLoader for the screen index, whose records join the
        // selected shared cache. The screen file is removed afterwards, off the test thread, hence
        // the wait.
        service.mergeAndDelete(SCREEN);
        runNext(AudioCacheLoader.class);
        for (int i = 0; i < 500 && app.getFileStreamPath(SCREEN).exists(); i++)
            Thread.sleep(10);

        assertTrue(service.hasItem("http://h/a.mp3"));
        assertTrue(service.hasItem("http://h/b.mp3"));
        assertFalse(app.getFileStreamPath(SCREEN).exists());
        // Merging the now-deleted file again starts no service.
        service.mergeAndDelete(SCREEN);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForCacheNoLongerSelected_isWrittenByUpdater() throws Exception {
        AudioCacheService service = newService(SHARED);
        String uri = url("/song.mp3");
        service.enqueueDownload(uri, false, true, playIntent());
        // The download intent is taken before the switch. The shared cache is then saved and
        // other.dat loaded, so the download finishes while a different cache is selected.
        Intent download = shadowOf(app).getNextStartedService();
        service.selectCache("other.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);

        run(FileDownloader.class, download);
        // The finished download belongs to an index that is no longer selected, so
        // AudioCacheUpdater writes it into that file instead of the selected records.
        runNext(AudioCacheUpdater.class);

        assertFalse(service.hasItem(uri));
        assertTrue("autoplay intent not sent", sent("test.PLAY"));
        assertEquals(uri, receivedLast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        AudioCacheMap written = new AudioCacheMap(4, null);
        written.load(app.getFileStreamPath(SHARED));
        assertTrue(written.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, written.getStatus(uri));
        assertTrue(new File(written.getPath(uri)).exists());
    }

    @Test
    public void noNetwork_startsNoDownload() {
        AudioCacheService service = newService(SHARED);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is reported.
        shadowOf(manager).setActiveNetworkInfo(null);

        // download returns false and starts no service.
        assertFalse(service.download(url("/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
