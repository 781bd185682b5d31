/*
 * Loads a bundled sound's tags off the main thread: doInBackground copies the whole stream of the
 * first descriptor into memory and hands the bytes to TrackTags.parse, and onPostExecute passes
 * the result to the listener on the main thread.
 */
package com.cyrevik.zad_ssaim;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled sound off the main thread and hands them, or null, to the listener.
 */
class AssetTagReaderTask extends AsyncTask<AssetFileDescriptor, Void, TrackTags> implements TrackInfoTask {
    private final TrackInfoListener listener;

    AssetTagReaderTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... descriptors) {
        try {
            InputStream in = descriptors[0].createInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Checking isCancelled per 8 KB chunk ends a long read early; the bytes read so
                // far are still parsed.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                return TrackTags.parse(bytes.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An unreadable descriptor gives null as the result.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackTags trackTags) {
        listener.onTrackInfoReady(trackTags);
    }
}
