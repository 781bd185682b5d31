package com.cyrevik.zad_ssaim;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page (/7.html on the stream's host and
 * port) off the main thread. On failure the listener gets onInfoError with the stream's address
 * and a code, then ShoutcastInfo.empty(): -1 when the server can't be reached, -2 when it answers
 * with an HTTP error, -3 when its answer is not a status line.
 */
class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_HTTP = -2;
    static final int ERROR_NOT_STATUS = -3;

    interface Listener {
        void onInfoLoaded(ShoutcastInfo shoutcastInfo);

        void onInfoError(String uri, int code);
    }

    private final Listener listener;
    private String uri;
    private int errorCode;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast serves the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1 && page.size() < 65536) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                errorCode = ERROR_NOT_STATUS;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo == null) {
            listener.onInfoError(uri, errorCode);
            listener.onInfoLoaded(ShoutcastInfo.empty());
        } else {
            listener.onInfoLoaded(shoutcastInfo);
        }
    }
}
