/*
 * Runs SetRingtoneService under Robolectric for an asset track, a missing asset and a track served
 * over local HTTP, and checks the copied file, the media-store row and the default-ringtone
 * setting it leaves. setUp registers MediaProvider under the media-store authority and a local
 * receiver for the RINGTONE_SET and ERROR actions, and that receiver adds each intent it gets to
 * results. run starts the service with the item, folder and type extras. It then drains the looper
 * held in the service's mServiceLooper field, and then the main looper, so the work finishes and
 * its local broadcast is delivered.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The media store: keeps the inserted rows, reports them as audio. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so rows survive from one provider instance and one test to the next; setUp
         * clears them before each test.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every URI is reported as audio/mpeg, whatever it points to.
         */
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }
    }

    private Context context;
    /**
     * run asserts that exactly one intent has arrived here, so a test that calls run twice must
     * clear it in between.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Cleared here because the static list would otherwise still hold rows from an earlier
        // test.
        MediaProvider.rows.clear();
        // Registered under MediaStore.AUTHORITY, so the service's inserts into media-store URIs
        // land in MediaProvider.rows.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // The receiver is on LocalBroadcastManager, so it only catches local broadcasts of the two
        // actions in the filter.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    private Intent run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_TYPE", type);
        // startCommand passes flags 0 and start id 1; get returns the service instance so its
        // looper can be read.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
        // Idling the service's own looper runs the queued start request, so the copy and insert
        // are done before anything is checked.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // The local broadcast is delivered on the main looper, so the receiver only fills results
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * Reads the packaged asset's bytes so the copied file can be compared with them byte for byte.
     */
    private static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        AudioItem item = new AudioItem("track2.mp3", "Evening Drive", "", AudioItem.Type.ASSET);
        // Folder plus item uri give the asset path Audio542684/playlist_2/track2.mp3, which is the
        // path compared below.
        Intent result = run(item, "Audio542684/playlist_2", RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET", result.getAction());
        // The copy is named after the item's uri and placed in the public Ringtones directory
        // because the type is TYPE_RINGTONE.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track2.mp3");
        assertArrayEquals(asset("Audio542684/playlist_2/track2.mp3"), Files.readAllBytes(file.toPath()));
        ContentValues row = MediaProvider.rows.get(0);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Evening Drive", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetGivesError() {
        AudioItem item = new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET);
        Intent result = run(item, "Audio542684/playlist_2", RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR", result.getAction());
        assertNotNull(result.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE"));
        // On failure no row is inserted and the default ringtone stays unset.
        assertTrue(MediaProvider.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteFileIsDownloaded() throws Exception {
        byte[] body = asset("Audio542684/playlist_2/track2.mp3");
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so the later request for gone.mp3 finds no handler and its
        // download fails.
        server.createContext("/audio/remote_track.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
            AudioItem item = new AudioItem(url + "remote_track.mp3", "Remote Track", "", AudioItem.Type.REMOTE_FILE);
            assertEquals(SetRingtoneService.RINGTONE_SET, run(item, "Audio542684/playlist_2", RingtoneManager.TYPE_ALARM).getAction());
            // With TYPE_ALARM the file lands in the public Alarms directory and keeps the last
            // segment of the URL as its name.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote_track.mp3");
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));

            // Clears the first result so run's one-result check holds for the second call.
            results.clear();
            item.uri = url + "gone.mp3";
            // A remote item is run with a null folder, and the failed download must end in ERROR.
            assertEquals(SetRingtoneService.ERROR, run(item, null, RingtoneManager.TYPE_ALARM).getAction());
        }
        finally {
            server.stop(0);
        }
    }
}
