package com.PrilaTo.davidguettamp3popularsong;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset: execute(AssetFileDescriptor). The descriptor is closed when done.
 */
public class TrackInfoTask extends CacheTask {

    public TrackInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
        // The stream reads only the asset's own bytes and closes the descriptor with itself.
        try (InputStream in = descriptor.createInputStream()) {
            return Id3Reader.read(in);
        } catch (IOException e) {
            e.printStackTrace();
            return new TrackMetadata();
        }
    }
}
