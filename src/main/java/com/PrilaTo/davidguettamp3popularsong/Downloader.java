package com.PrilaTo.davidguettamp3popularsong;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP into a file, reporting progress. The body is written to
 * {@code <file>.part} and renamed when complete, so the target file only ever exists whole.
 */
public class Downloader {
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressIntervalBytes();

        /** The response's length, or -1 when the server does not give it. */
        void setTotalBytes(long total);

        /** Returns true to cancel the download. */
        boolean onProgress(long downloaded);
    }

    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Fetches url into to. accept (may be null) is sent as the Accept header; a response whose
     * MIME type is in rejectedMime (may be null), a status other than 2xx or a body shorter than
     * its Content-Length fails with an IOException. The listener (may be null) hears progress
     * each getProgressIntervalBytes() bytes and once at the end; when it asks to cancel, the
     * partial file is deleted and the method returns without a target file.
     */
    public static void download(String url, File to, String accept, Collection<String> rejectedMime, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File part = new File(to.getPath() + ".part");
        boolean complete = false;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);

            String mime = connection.getContentType();
            if (mime != null) {
                int i = mime.indexOf(';');
                mime = (i >= 0 ? mime.substring(0, i) : mime).trim().toLowerCase(Locale.US);
                if (rejectedMime != null && rejectedMime.contains(mime))
                    throw new IOException("Unacceptable content type " + mime + ": " + url);
            }

            long total = connection.getContentLength();
            if (listener != null)
                listener.setTotalBytes(total);

            boolean cancelled = false;
            long downloaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long reported = 0;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (listener != null && downloaded - reported >= listener.getProgressIntervalBytes()) {
                        reported = downloaded;
                        cancelled = listener.onProgress(downloaded);
                    }
                }
            }
            if (!cancelled && listener != null)
                cancelled = listener.onProgress(downloaded);
            if (cancelled)
                return;
            if (total >= 0 && downloaded != total)
                throw new IOException("Received " + downloaded + " of " + total + " bytes: " + url);

            if (to.exists() && !to.delete())
                throw new IOException("Unable to replace " + to);
            if (!part.renameTo(to))
                throw new IOException("Unable to rename " + part + " to " + to);
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete)
                part.delete();
        }
    }
}
