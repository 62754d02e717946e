/*
 * Tests Downloads, which fetches a stream server's status page and parses it into TrackData for a
 * listener, against a local HttpServer. The server answers only under /7.html, while each test
 * passes a /live/stream.mp3 address. Data arriving from the page therefore shows that Downloads
 * builds the status-page address from the stream URI's host and port. run() records the order of
 * the listener callbacks in calls.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private HttpServer server;
    private String page;
    private String streamUri;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // page is read on each request, so every test sets it before calling run().
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private TrackData run(String uri) throws Exception {
        // A one-element array lets the anonymous listener store its result, since a local variable
        // it captures must be effectively final.
        TrackData[] delivered = new TrackData[1];
        Downloads task = new Downloads(new Downloads.Listener() {
            @Override
            public void onTrackData(TrackData data) {
                calls.add("data");
                delivered[0] = data;
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        });
        task.execute(new String[]{uri});
        // get() waits for the background work; idling the main looper then runs the listener
        // callbacks posted from it.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return delivered[0];
    }

    @Test
    public void readsTheStatusLineOfTheStreamsServer() throws Exception {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,30,128,Café Trio - Song, Part 2</body></html>";
        TrackData data = run(streamUri);
        assertEquals(Arrays.asList("data"), calls);
        assertEquals(Arrays.asList(12, 1, 40, 500, 30, 128), Arrays.asList(data.currentListeners,
                data.streamStatus, data.peakListeners, data.maxListeners, data.uniqueListeners, data.bitrate));
        assertEquals("Café Trio - Song, Part 2", data.getSongTitle());
    }

    @Test
    public void malformedPageReportsMinus3ThenEmptyData() throws Exception {
        page = "<html><body>Not a status page</body></html>";
        assertEquals(TrackData.empty(), run(streamUri));
        // An unparseable page reports code -3 and then still delivers empty data, in that order.
        assertEquals(Arrays.asList(streamUri + " -3", "data"), calls);
    }

    @Test
    public void unreachableServerReportsMinus1ThenEmptyData() throws Exception {
        int port;
        // The port is bound and then released, so nothing listens on it and the connection fails
        // with code -1.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + port + "/stream";
        assertEquals(TrackData.empty(), run(uri));
        assertEquals(Arrays.asList(uri + " -1", "data"), calls);
    }

    @Test
    public void parserRules() {
        // An upper-case BODY tag with attributes is accepted, and an empty seventh field gives an
        // empty title.
        TrackData offline = Downloads.parse("<html><BODY bgcolor=\"#fff\">0,0,3,100,2,64,</BODY></html>");
        assertEquals(0, offline.streamStatus);
        assertEquals(64, offline.bitrate);
        assertEquals("", offline.getSongTitle());
        // No body tag, only six fields, or a non-numeric field each make parse return null.
        assertNull(Downloads.parse("12,1,40,500,30,128,No body"));
        assertNull(Downloads.parse("<body>12,1,40,500,30,128</body>"));
        assertNull(Downloads.parse("<body>12,on,40,500,30,128,Title</body>"));
    }
}
