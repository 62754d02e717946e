/*
 * Runs each request on the IntentService worker thread, one after another, so the network and disk
 * work stays off the main thread. onHandleIntent checks the extras, picks the public directory for
 * the type, copies the track there, replaces its media store entry and sets it as the default. It
 * then reads the default back. Every IOException or RuntimeException along the way ends in the
 * single ERROR broadcast. RINGTONE_SET is sent only when the read-back URI equals the new entry.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm sound. The track (an asset of
 * the playlist's folder, or a remote file, which is downloaded) is copied to the shared folder of
 * that type, entered in the media store so the system lists it, and made the type's default. The
 * outcome is broadcast locally: RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Callers put AUDIO_ITEM (a parcelable AudioItem), AUDIO_FOLDER and RINGTONE_TYPE (a
     * RingtoneManager type) on the intent. Receivers register with LocalBroadcastManager for
     * RINGTONE_SET and ERROR, and read ERROR_MESSAGE from the latter.
     */
    public static final String AUDIO_ITEM = "com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.PrilaTo.davidguettamp3popularsong.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE";

    /**
     * Used for both connecting and each read, so a stalled download fails after 15 seconds without
     * data instead of holding the worker.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to a ringtone; any type other than ringtone, notification or
        // alarm is rejected below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IOException("No track to set");
            }
            String directoryName = getDirectoryName(type);
            if (directoryName == null) {
                throw new IOException("Unknown ringtone type " + type);
            }
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // mkdirs is tried only when the directory is absent; a failure here stops before any
            // file is written.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            // A file of the same name already in that directory is overwritten by the copy.
            File file = new File(directory, getFileName(item));
            copyTrack(item, folder, file);
            Uri uri = addToMediaStore(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The call above only logs when the system refuses the track (e.g. no audio type).
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("Cannot make " + file.getName() + " the default sound");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
        }
        catch (IOException | RuntimeException e) {
            Intent error = new Intent(ERROR);
            // Some exceptions carry no message, so the exception's own text is sent instead and
            // the extra is never null.
            error.putExtra(ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The last part of the track's path or web address, e.g. "a.mp3" for "http://host/x/a.mp3?v=1".
     */
    private static String getFileName(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title + ".mp3";
        }
        // getLastPathSegment decodes the segment, so an encoded %2F can yield a slash; replacing
        // it keeps the file directly inside the chosen directory.
        return name.replace('/', '_');
    }

    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.hasRemoteUri()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Only 200 is accepted. The connection is released here because the finally block
            // below is not reached on this path.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        else {
            // As the screens open assets: folder "music" with URI "a.mp3" gives "music/a.mp3".
            String path = (folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        }
        // copied stays false if reading or writing throws, so the finally block deletes the
        // partial file instead of leaving a truncated track.
        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                // Closing the output in its own finally releases the file even when a read or
                // write fails.
                out.close();
            }
            copied = true;
        }
        finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
            if (!copied) {
                file.delete();
            }
        }
    }

    /**
     * Any earlier entry for the same file is replaced, so the system's list shows the track once.
     */
    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // Matches on the absolute path stored in the DATA column.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Only the flag matching the type is true; for example, TYPE_ALARM sets IS_ALARM and
        // clears the other two, and IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(contentUri, values);
        // A null URI means the provider did not add the row; it becomes an IOException, so
        // onHandleIntent broadcasts ERROR.
        if (uri == null) {
            throw new IOException("Cannot add " + path + " to the media store");
        }
        return uri;
    }
}
