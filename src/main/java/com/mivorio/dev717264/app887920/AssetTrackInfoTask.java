/*
 * Reads the tags of one asset through TrackInfo.read, closes the asset's descriptor and passes the
 * result to the listener given at construction.
 */
package com.mivorio.dev717264.app887920;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset from its file descriptor and hands them to the listener.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, and any further arguments are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        // The start offset and length confine the read to the asset's own bytes within the
        // descriptor's file.
        TrackInfo info = TrackInfo.read(retriever -> retriever.setDataSource(
                descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()));
        // The descriptor is closed after reading, so callers must not reuse it. A failed close
        // still returns the result.
        try {
            descriptor.close();
        } catch (IOException ignored) {
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
