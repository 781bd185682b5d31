package com.cyrevik.zad_ssaim;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v2 tag at the start of a web file off the main thread, without fetching the rest
 * of the file, and hands the tags, or null, to the listener.
 */
class UrlTagReaderTask extends AsyncTask<String, Void, TrackTags> implements TrackInfoTask {
    private final TrackInfoListener listener;

    UrlTagReaderTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return TrackTags.readId3v2(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags trackTags) {
        listener.onTrackInfoReady(trackTags);
    }
}
