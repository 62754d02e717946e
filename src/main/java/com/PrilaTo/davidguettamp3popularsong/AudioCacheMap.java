package com.PrilaTo.davidguettamp3popularsong;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of one cache index file (audio_cache.dat, Audio542NNN_cache.dat), by track
 * URI. Setters add a record for a URI that has none. Methods are synchronized: the cache services
 * read and write maps on their worker threads.
 */
public class AudioCacheMap {
    public interface DeletionListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    /** First int of an index file. */
    private static final int FORMAT_VERSION = 1;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeletionListener deletionListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int initialCapacity, DeletionListener deletionListener) {
        this.items = new LinkedHashMap<>(initialCapacity);
        this.deletionListener = deletionListener;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the record, or CacheItem.empty() for a URI not in the map.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /**
     * The full path of a cached file. key is a URI of the map (its saved file name is used) or a
     * saved file name itself. "" when the URI has no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.savedFileName : key;
        if (name == null || name.length() == 0)
            return "";
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.savedFileName : "";
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).savedFileName = (fileName != null) ? fileName : "";
    }

    /**
     * A file name for the URI's download: the name it already has, or else the name guessed from
     * the URI, with "-1", "-2"... added before the extension while another record or another file
     * in the cache directory uses it.
     */
    public synchronized String createFileName(String uri) {
        CacheItem item = items.get(uri);
        if (item != null && item.savedFileName.length() > 0)
            return item.savedFileName;

        String guessed = URLUtil.guessFileName(uri, null, null);
        int dot = guessed.lastIndexOf('.');
        String base = (dot > 0) ? guessed.substring(0, dot) : guessed;
        String extension = (dot > 0) ? guessed.substring(dot) : "";
        String directory = getDirectory();
        String name = guessed;
        for (int i = 1; isFileNameUsed(name) || new File(directory, name).exists(); i++)
            name = base + "-" + i + extension;
        return name;
    }

    private boolean isFileNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.savedFileName))
                return true;
        }
        return false;
    }

    /**
     * The cache directory: the app's music folder on external storage; "" when that storage is
     * not there.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        File directory = (context != null) ? context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) : null;
        return (directory != null) ? directory.getAbsolutePath() : "";
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The status listener hears only real changes.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(uri, status);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).cached = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Merges other's records into this map. A URI only in other is added. A URI in both takes
     * other's record, unless only this map's record keeps a file. When both keep a file, under
     * different names, this map's file is deleted and the deletion listener told.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items.size());
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                others.put(entry.getKey(), copy(entry.getValue()));
        }

        final List<String[]> duplicates = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                String uri = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(uri);
                if (mine != null && mine.cached && !theirs.cached)
                    continue;
                items.put(uri, theirs);

                // Both keep a file: this map's copy is the duplicate.
                if (mine != null && mine.cached && mine.savedFileName.length() > 0
                        && !mine.savedFileName.equals(theirs.savedFileName))
                    duplicates.add(new String[]{uri, getPath(mine.savedFileName)});
            }
        }

        for (final String[] duplicate : duplicates) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean ok) {
                    DeletionListener listener = deletionListener;
                    if (listener != null)
                        listener.onDeleted(duplicate[0], duplicate[1], ok);
                }
            }).execute(duplicate[1]);
        }
    }

    /**
     * Replaces the records with those of an index file. A download that was running when the
     * file was written is queued again.
     */
    synchronized void load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != FORMAT_VERSION)
                throw new IOException("Unknown cache file format: " + file);
            items.clear();
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                if (item.status == CacheItem.CacheStatus.DOWNLOADING)
                    item.status = CacheItem.CacheStatus.QUEUED;
                item.cached = in.readBoolean();
                item.savedFileName = in.readUTF();
                item.progress = in.readInt();
                items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache status in " + file, e);
        }
    }

    /**
     * Writes the records to an index file, through a temporary file renamed over it.
     */
    synchronized void save(File file) throws IOException {
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                out.writeInt(FORMAT_VERSION);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.savedFileName);
                    out.writeInt(item.progress);
                }
            }
            if (!temp.renameTo(file))
                throw new IOException("Unable to write " + file);
        } finally {
            temp.delete();
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.cached = item.cached;
        copy.savedFileName = item.savedFileName;
        copy.progress = item.progress;
        return copy;
    }
}
