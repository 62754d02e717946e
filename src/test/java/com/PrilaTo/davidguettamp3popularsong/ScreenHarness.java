package com.PrilaTo.davidguettamp3popularsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs a screen the way the system does: its bind requests reach live AudioService and
 * AudioCacheService instances, the services it starts run (IntentServices on their worker),
 * and background tasks and loopers are let finish. Also the local web server that the data's
 * remote entries point at.
 */
final class ScreenHarness {
    static final String P = "com.PrilaTo.davidguettamp3popularsong.";
    /** Tracks last 200 s under the host's MediaPlayer. */
    static final int TRACK_MILLIS = 200000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> bound = new HashMap<>();
    private int startId;

    ScreenHarness() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bind(AudioService.class, null, P + "audio.action.START", P + "audio.action.PLAY");
        bind(AudioCacheService.class, (String) null);
    }

    void bind(Class<? extends Service> type, String... actions) {
        Service service = Robolectric.buildService(type).create().get();
        bound.put(type, service);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Audio542684 as the launcher starts it, back from its notification so that nothing auto-plays. */
    ActivityController<Audio542684> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, Audio542684.class).putExtra("fromNotification", true);
        ActivityController<Audio542684> controller = Robolectric.buildActivity(Audio542684.class, intent).setup();
        pump();
        return controller;
    }

    /** Ends the bound services, so that their receivers hear no later test. */
    void close() {
        for (Service service : bound.values()) {
            service.onDestroy();
        }
    }

    @SuppressWarnings("unchecked")
    <T> T service(Class<T> type) {
        return (T) bound.get(type);
    }

    /** Runs started services and the main looper until nothing is left to do. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets time pass on the main looper, e.g. for playback, then pumps. */
    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service live = bound.get(type);
            if (live != null) {
                // the host also records each bind here; a bind without an action starts nothing
                if (intent.getAction() != null) {
                    live.onStartCommand(intent, 0, ++startId);
                }
            } else {
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The title and description of each row the list shows. */
    static List<String> rows(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(text(row, R.id.audio_row_title) + " | " + text(row, R.id.audio_row_description));
        }
        return rows;
    }

    static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** Lays the screen out at a phone's size, so the list has its rows. */
    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /**
     * Serves what the data's remote entries point at: a remote MP3 file (a copy of an asset),
     * a stream's Shoutcast status page and the stream itself.
     */
    static HttpServer server(int port) throws IOException {
        byte[] mp3 = read(RuntimeEnvironment.getApplication().getAssets().open("Audio542684/playlist_2/track3.mp3"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/audio/remote_track.mp3") || path.equals("/stream")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                body = mp3;
            } else if (path.equals("/7.html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                body = "<html><body>12,1,40,100,9,128,Studio Band - Live Set</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            }
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
