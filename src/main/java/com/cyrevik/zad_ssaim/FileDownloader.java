/*
 * Downloads run one at a time on the IntentService worker thread, in the order they arrive. Cancel
 * requests are recorded on the main thread in the shared cancelled set. The worker checks that set
 * before it connects and after each chunk it reads. A request is checked for an address and a
 * path, skipped when the target already exists and OVERWRITE is not set, and fetched with
 * 15-second timeouts. It is then filtered by HTTP status and content type, streamed into the .part
 * file and renamed. It ends with a DOWNLOADED, CANCELLED or ERROR broadcast, with DOWNLOADING sent
 * first once the response passes the checks.
 */
package com.cyrevik.zad_ssaim;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and broadcasts DOWNLOADING, DOWNLOADED (with
 * AUTOPLAY passed on), CANCELLED or ERROR (with ERROR_MESSAGE). The file is written beside its
 * path and moved there once complete, so a file at TO_PATH is always whole.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel intent carries this action, with the address to stop in the FROM_URI extra.
     */
    static final String ACTION_CANCEL = "com.cyrevik.zad_ssaim.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.cyrevik.zad_ssaim.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.cyrevik.zad_ssaim.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cyrevik.zad_ssaim.extra.TO_PATH";

    /**
     * Addresses whose download was cancelled before it ended; filled on the main thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * A cancel takes effect at once, also for the download running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        // The superclass also queues the cancel intent for onHandleIntent, which is why
        // onHandleIntent skips that action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are already handled in onStartCommand, so only download requests reach
        // the steps below.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra("com.cyrevik.zad_ssaim.extra.AUTOPLAY", false);
        if (uri == null || path == null) {
            broadcast("ERROR", uri, path, "Missing address or path");
            return;
        }
        // A cancel that arrived while this request was still queued stops it before any connection
        // is opened.
        if (cancelled.remove(uri)) {
            broadcast("CANCELLED", uri, path, null);
            return;
        }
        File target = new File(path);
        // Without OVERWRITE, an existing file counts as done and is reported as DOWNLOADED without
        // contacting the server.
        if (target.exists() && !intent.getBooleanExtra("com.cyrevik.zad_ssaim.extra.OVERWRITE", false)) {
            downloaded(uri, path, autoplay);
            return;
        }
        // Data goes to "<path>.part" so that the target path only ever receives a finished file
        // through the rename below.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Every status other than 200 is an error, for example "HTTP 404 Not Found: <uri>".
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", uri, path, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                return;
            }
            // Only the media type is kept, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", which is then compared against the refused list.
            String type = connection.getContentType() != null
                    ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.cyrevik.zad_ssaim.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                broadcast("ERROR", uri, path, "Refused content type " + type + ": " + uri);
                return;
            }
            broadcast("DOWNLOADING", uri, path, null);
            File folder = part.getParentFile();
            if (folder != null) {
                // Creates any missing folders for the path, because FileOutputStream does not
                // create them.
                folder.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The cancel check runs once per 8192-byte chunk, so a cancel stops the
                    // download within one read.
                    if (cancelled.remove(uri)) {
                        // The stream is closed before the partial file is deleted. The return
                        // still runs the finally blocks, which close the streams again and
                        // disconnect.
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", uri, path, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (target.exists()) {
                // Any older target is removed first so that the rename can take its place.
                target.delete();
            }
            if (!part.renameTo(target)) {
                // The IOException is caught below, which deletes the .part file and broadcasts
                // ERROR with this message.
                throw new IOException("Unable to move the download to " + path);
            }
            downloaded(uri, path, autoplay);
        } catch (IOException e) {
            part.delete();
            // When an exception carries no message, its toString is sent instead, so the error
            // message is never null.
            broadcast("ERROR", uri, path, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // A cancel that came after the end is dropped, so it can't stop a later download.
            cancelled.remove(uri);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void downloaded(String uri, String path, boolean autoplay) {
        Intent intent = broadcastIntent("DOWNLOADED", uri, path);
        // AUTOPLAY is passed back so the receiver knows whether to start playback once the file is
        // ready.
        intent.putExtra("com.cyrevik.zad_ssaim.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcast(String what, String uri, String path, String errorMessage) {
        Intent intent = broadcastIntent(what, uri, path);
        if (errorMessage != null) {
            intent.putExtra("com.cyrevik.zad_ssaim.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String what, String uri, String path) {
        // The action is the prefix plus the event name, for example
        // "com.cyrevik.zad_ssaim.FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        return intent;
    }
}
