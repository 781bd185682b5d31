/*
 * Handles one request at a time on IntentService's worker thread. onHandleIntent reads the item,
 * folder and type; copy writes the sound to a file; register enters that file in the media store
 * and returns its content URI; RingtoneManager then makes that URI the default for the type. A
 * non-null intent is answered with one broadcast, whether these steps succeed or throw an
 * IOException or RuntimeException, and that broadcast carries the type back.
 */
package com.cyrevik.zad_ssaim;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * its sound into the public folder of that kind on external storage, registers the copy with the
 * media store and sets it as the default. Broadcasts RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.cyrevik.zad_ssaim.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the request sets the ringtone (type 1).
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the ERROR broadcast and becomes RINGTONE_SET only after every step below
        // succeeds, so any exception leaves it ERROR.
        Intent broadcast = new Intent(PREFIX + "ERROR");
        try {
            // A live stream has no file to copy, so it fails the same way as a missing item.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("No sound file to set");
            }
            // The file is copied before registering because register reads its path and size.
            Uri uri = register(copy(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast.setAction(PREFIX + "RINGTONE_SET");
            broadcast.setData(uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // A receiver's filter must list the default category to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
        sendBroadcast(broadcast);
    }

    /**
     * Copies the bundled asset, or the web file, into the public folder for the type.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Type 2 picks the notifications folder, 4 the alarms folder, and anything else the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the part of the item's uri after its last '/', e.g. sounds/drum.mp3
        // gives drum.mp3; a uri without '/' is used whole.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.uri.substring(item.uri.lastIndexOf('/') + 1));
        target.getParentFile().mkdirs();
        HttpURLConnection connection = null;
        InputStream in;
        // Assets are opened under the folder when one is given, e.g. folder sounds and uri
        // drum.mp3 give sounds/drum.mp3.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Any response but 200 ends the request with an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        // The nested finally blocks close the output, then the input, then the connection, even
        // when the copy throws.
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            // Only web files have a connection; for assets it stays null.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return target;
    }

    /**
     * Adds the copy to the media store as a sound of the type, replacing an entry for the same
     * file.
     */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        // The extension is the lowercased text after the last dot, e.g. Bell.OGG gives ogg; when
        // the map knows no type for it, audio/mpeg is stored.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removing any row with the same file path first keeps one entry per file when the same
        // sound is set again.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        // A refused insert becomes an IOException, so onHandleIntent broadcasts ERROR.
        if (uri == null) {
            throw new IOException("The media store refused " + path);
        }
        return uri;
    }
}
