package com.PrilaTo.davidguettamp3popularsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Reads the status of a live stream's Shoutcast server: execute(String uri) fetches the /7.html
 * page of the stream's scheme, host and port. Its body is one line: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate, song title (which may hold
 * commas). A failure is reported through onError with the stream URI and a negative code; then
 * onTrackData always follows, with TrackData.empty() after a failure.
 */
public class Downloads extends CacheTask {
    /** The page could not be fetched (no connection, an error status, a bad URI). */
    static final int ERROR_CONNECTION = -1;
    /** The page is not a status line. */
    static final int ERROR_MALFORMED = -3;

    /**
     * Receives the stream data of a Downloads task.
     */
    public interface Listener {
        void onTrackData(TrackData data);

        default void onError(String url, int code) {
        }
    }

    private String uri;
    private int error;

    public Downloads(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(Object... params) {
        uri = (String) params[0];
        String page;
        try {
            URL stream = new URL(uri);
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return TrackData.empty();
        }
        TrackData data = parse(page);
        if (data == null) {
            error = ERROR_MALFORMED;
            return TrackData.empty();
        }
        return data;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (error != 0) {
            listener.onError(uri, error);
        }
        super.onPostExecute(result);
    }

    private static String fetch(URL page) throws IOException {
        URLConnection connection = open(page);
        // A Shoutcast server answers agents that are not browsers with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        // Without a charset in the Content-Type, HTTP text is ISO-8859-1.
        String charset = "ISO-8859-1";
        String type = connection.getContentType();
        int at = type == null ? -1 : type.toLowerCase(Locale.US).indexOf("charset=");
        if (at >= 0) {
            charset = type.substring(at + 8).split(";")[0].trim();
        }
        return new String(bytes.toByteArray(), charset);
    }

    /**
     * Parses the status line in the page's body; null when the page holds none.
     */
    static TrackData parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        start = start < 0 ? -1 : lower.indexOf('>', start);
        int end = start < 0 ? -1 : lower.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        // The title is the seventh field and keeps any commas of its own.
        String[] fields = page.substring(start + 1, end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackData data = new TrackData();
        try {
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.streamStatus = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        data.songTitle = fields[6];
        return data;
    }
}
