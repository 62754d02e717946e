package com.PrilaTo.davidguettamp3popularsong;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the cursor and the modes AudioService plays them by.
 * <p/>
 * A list is identified by its id, "Audio542NNN/playlist_K", which is also its assets folder: an
 * asset track opens {@code folder + "/" + uri}. The list keeps a play order besides the order of
 * its rows; it differs from the rows only after {@link #shuffle()}, and is used in SHUFFLE mode.
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * How a list with playlist entries is expanded: AUTOMATIC lists are expanded by their screen's
     * PlaylistManager whenever no fresh saved copy exists.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: MANUAL for the next control, TRACK_COMPLETED when a track has played
     * to its end (only then does repeat-one hold the cursor, and the end of the list stop it).
     */
    public enum AdvanceReason {
        MANUAL, TRACK_COMPLETED
    }

    private static final String TAG = "Playlist";
    private static final Object PUBLISH_LOCK = new Object();
    private static final Random random = new Random();
    private static int published;

    public String id;
    public String name;
    public String folder;
    public String title;
    public String author;
    public String description;
    public String image;
    /**
     * The screen that owns the list; the playback notification reopens it.
     */
    public String activityClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * order[k] is the row played k-th in SHUFFLE mode.
     */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = new ArrayList<>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when any entry of the types array is a playlist, which the screen's PlaylistManager
     * has to expand before the list can be shown.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.fromName(valueAt(types, i)) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acquires the lock that lists built or loaded on a worker thread are published under, so
     * everything written into them before is seen by the calling thread.
     */
    public static void sync() {
        synchronized (PUBLISH_LOCK) {
            // taking the lock is all that is needed
        }
    }

    private void publish() {
        synchronized (PUBLISH_LOCK) {
            published++;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item of a row, or null for a row the list does not have.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same list: the same id, whatever its tracks and cursor.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Full equality: the same list with the same tracks, play order and cursor.
     */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist list = (Playlist) other;
        if (!isSameAs(list) || list.items.size() != items.size() || !hasSameOrder(list)
                || list.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order. The current row is put first, so playing on from it reaches every
     * other row once.
     */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            swap(i, random.nextInt(i + 1));
        }
        if (isValidIndex(currentIndex)) {
            swap(0, stepOf(currentIndex, true));
        }
    }

    private void swap(int i, int j) {
        int row = order[i];
        order[i] = order[j];
        order[j] = row;
    }

    /**
     * The position of a row in the play order of the current mode, or -1 for no row.
     */
    private int stepOf(int row, boolean shuffled) {
        if (!isValidIndex(row)) {
            return -1;
        }
        if (!shuffled) {
            return row;
        }
        for (int step = 0; step < order.length; step++) {
            if (order[step] == row) {
                return step;
            }
        }
        return -1;
    }

    private int rowAt(int step) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
    }

    /**
     * Moves the cursor to the next track of the play order. A completed track stays current with
     * repeat ONE_TRACK; past the last track the cursor goes back to the first, except for a
     * completed track without repeat ALL_TRACKS, where the list has ended.
     *
     * @return false when the list is empty or has ended; the cursor is then left alone.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        boolean completed = reason == AdvanceReason.TRACK_COMPLETED;
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = stepOf(currentIndex, shuffleMode == ShuffleMode.SHUFFLE) + 1;
        if (next >= items.size()) {
            if (completed && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = rowAt(next);
        return true;
    }

    /**
     * Moves the cursor to the previous track of the play order, from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int step = stepOf(currentIndex, shuffleMode == ShuffleMode.SHUFFLE) - 1;
        currentIndex = rowAt(step < 0 ? items.size() - 1 : step);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("title", title);
        json.put("author", author);
        json.put("description", description);
        json.put("image", image);
        json.put("activityClassName", activityClassName);
        json.put("expandMode", expandMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray orderJson = new JSONArray();
        JSONArray itemsJson = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            orderJson.put(order[i]);
            itemsJson.put(items.get(i).toJson());
        }
        json.put("order", orderJson);
        json.put("items", itemsJson);
        return json;
    }

    /**
     * Reads a list written by toJson(), stopping early (with null) once the loader is cancelled.
     * Enum names that are not constants throw IllegalArgumentException.
     */
    static Playlist fromJson(JSONObject json, PlaylistLoader loader) throws JSONException {
        JSONArray itemsJson = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < itemsJson.length(); i++) {
            if (loader.isCancelled()) {
                return null;
            }
            items.add(AudioItem.fromJson(itemsJson.getJSONObject(i)));
        }
        Playlist playlist = new Playlist(optString(json, "id"), items);
        playlist.name = optString(json, "name");
        playlist.folder = optString(json, "folder");
        playlist.title = optString(json, "title");
        playlist.author = optString(json, "author");
        playlist.description = optString(json, "description");
        playlist.image = optString(json, "image");
        playlist.activityClassName = optString(json, "activityClassName");
        playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray orderJson = json.getJSONArray("order");
        if (orderJson.length() != items.size()) {
            throw new JSONException("order has " + orderJson.length() + " rows for " + items.size());
        }
        for (int i = 0; i < items.size(); i++) {
            playlist.order[i] = orderJson.getInt(i);
        }
        return playlist;
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static String valueAt(String[] values, int index) {
        return (values != null && index < values.length) ? values[index] : "";
    }

    /**
     * The screen named by the first part of a list id ("Audio542684/playlist_2" gives this
     * package's Audio542684), or null.
     */
    static String ownerOf(String id) {
        int slash = (id != null) ? id.indexOf('/') : -1;
        if (slash <= 0) {
            return null;
        }
        String className = Playlist.class.getName();
        return className.substring(0, className.lastIndexOf('.') + 1) + id.substring(0, slash);
    }

    /**
     * Reads and writes a list as a JSON file in the app's files folder, with the time it was
     * written. A load can be cancelled from another thread through cancelState; a save is not.
     */
    public static class PlaylistLoader {
        public enum CancelState {
            NONE, CANCELLED
        }

        private enum Stage {
            PENDING, RUNNING, DONE
        }

        public volatile CancelState cancelState = CancelState.NONE;
        /**
         * When the file was written, in milliseconds since the epoch (set by load and save).
         */
        public long timestamp;

        private final Playlist source;
        private volatile Stage stage = Stage.PENDING;
        private Playlist playlist;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader that saves the given list.
         */
        public PlaylistLoader(Playlist playlist) {
            source = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and an unreadable one
         * IOException; content that is not a saved list makes hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            stage = Stage.RUNNING;
            try {
                String text = read(new FileInputStream(new File(context.getFilesDir(), filename)));
                if (text == null) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                Playlist loaded = fromJson(json.getJSONObject("playlist"), this);
                if (loaded != null) {
                    loaded.publish();
                }
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Not a saved playlist: " + filename, e);
                failed = true;
            } finally {
                stage = Stage.DONE;
            }
        }

        /**
         * The whole stream as text, or null once cancelled.
         */
        private String read(InputStream in) throws IOException {
            try {
                StringBuilder text = new StringBuilder();
                InputStreamReader reader = new InputStreamReader(in, Charset.forName("UTF-8"));
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return null;
                    }
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                in.close();
            }
        }

        /**
         * Writes the list given to the constructor, stamped with the current time. The file is
         * replaced only once the new content is complete.
         */
        public void save(Context context, String filename) throws IOException {
            stage = Stage.RUNNING;
            try {
                if (source == null) {
                    throw new IOException("No playlist to save");
                }
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", source.toJson());
                File file = new File(context.getFilesDir(), filename);
                File temp = new File(context.getFilesDir(), filename + ".tmp");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes(Charset.forName("UTF-8")));
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                stage = Stage.DONE;
            }
        }

        /**
         * The loaded list, or null when nothing (or nothing valid) was loaded.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }
    }

    /**
     * Builds a list from the four track arrays of a screen. An entry of type "playlist" is an M3U
     * file (an asset of the list's folder or a web address) and is replaced by its entries: relative
     * ones are assets of the M3U's folder, web addresses are remote files, or live streams when their
     * #EXTINF length is negative. Reading an M3U blocks; the managers do it on their worker thread,
     * and cancel() stops it from another thread.
     */
    public static class PlaylistExpander {
        private enum Stage {
            PENDING, RUNNING, DONE
        }

        public String id;
        public String name;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String author;
        public String description;
        public String image;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistExpander(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * The managers' expander; asset M3U files are then read through the application.
         */
        public PlaylistExpander(String id, String name) {
            this.context = null;
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * Adds one track per file, expanding playlist entries. A missing title, description or
         * type counts as empty (an empty type is an asset).
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            stage = Stage.RUNNING;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(valueAt(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    expand(files[i], valueAt(descriptions, i));
                } else {
                    items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), type));
                }
            }
            return this;
        }

        private void expand(String uri, String description) {
            try {
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
                    http.setConnectTimeout(15000);
                    http.setReadTimeout(15000);
                    connection = http;
                    if (cancelled) {
                        return;
                    }
                    try {
                        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + http.getResponseCode() + " for " + uri);
                        }
                        readM3u(http.getInputStream(), uri, description);
                    } finally {
                        http.disconnect();
                        connection = null;
                    }
                } else {
                    Context assets = (context != null) ? context : AndromoApplication.getAppContext();
                    if (assets == null) {
                        throw new IOException("No context to open " + uri);
                    }
                    String path = (id != null && id.length() > 0) ? id + "/" + uri : uri;
                    readM3u(assets.getAssets().open(path), uri, description);
                }
            } catch (IOException e) {
                if (!cancelled) {
                    Log.w(TAG, "Unable to expand " + uri, e);
                    failed = true;
                }
            }
        }

        /**
         * @param m3uUri the M3U's own uri, against which relative entries are resolved.
         */
        private void readM3u(InputStream in, String m3uUri, String description) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
            try {
                boolean remote = m3uUri.startsWith("http://") || m3uUri.startsWith("https://");
                int slash = m3uUri.lastIndexOf('/');
                String assetDir = (!remote && slash >= 0) ? m3uUri.substring(0, slash + 1) : "";
                String entryTitle = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = (comma >= 0 ? line.substring(8, comma) : line.substring(8)).trim();
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        live = length.startsWith("-");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean web = line.startsWith("http://") || line.startsWith("https://");
                        String entryUri;
                        AudioItem.Type type;
                        if (web || remote) {
                            entryUri = web ? line : new URL(new URL(m3uUri), line).toString();
                            type = live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE;
                        } else {
                            entryUri = assetDir + line;
                            type = AudioItem.Type.ASSET;
                        }
                        String name = (entryTitle != null && entryTitle.length() > 0)
                                ? entryTitle : line.substring(line.lastIndexOf('/') + 1);
                        items.add(new AudioItem(entryUri, name, description, type));
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /**
         * The list, or null when the expansion was cancelled or an M3U could not be read.
         */
        public Playlist build() {
            stage = Stage.DONE;
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, items);
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.image = image;
            playlist.activityClassName = (activityClassName != null) ? activityClassName : ownerOf(id);
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.publish();
            return playlist;
        }

        /**
         * Stops the expansion; an M3U download in progress is cut off.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }
    }
}
