package com.PrilaTo.davidguettamp3popularsong;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of a remote file: execute(String uri). The download stops after the ID3v2 tag
 * when that tag has all four fields; otherwise the whole file is read for its ID3v1 tag.
 */
public class DownloadTask extends CacheTask {

    public DownloadTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        try (InputStream in = open(new URL((String) params[0])).getInputStream()) {
            return Id3Reader.read(in);
        } catch (IOException e) {
            e.printStackTrace();
            return new TrackMetadata();
        }
    }
}
