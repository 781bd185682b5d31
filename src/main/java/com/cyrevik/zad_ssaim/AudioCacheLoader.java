/*
 * Each intent is handled on the IntentService worker thread, one at a time; the outcome word is
 * appended to BROADCAST to form the reply action, such as
 * com.cyrevik.zad_ssaim.AudioCacheLoader.broadcast.LOADED, and every reply carries back the file
 * name so a receiver can match it to its request.
 */
package com.cyrevik.zad_ssaim;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the private file named by FILENAME and broadcasts LOADED with
 * the map in AUDIO_CACHE; a file not saved yet gives an empty map. A damaged file gives ERROR, a
 * service destroyed while reading CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.cyrevik.zad_ssaim.AudioCacheLoader.broadcast.";
    /**
     * Written by onDestroy and read on the worker thread, hence volatile; it is checked only after
     * the read ends, so it relabels a finished load rather than stopping it.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FILENAME");
        AudioCacheMap map = null;
        // Stays ERROR when the file name is missing or empty or reading throws.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            try {
                if (file.exists()) {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                    try {
                        map = AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                } else {
                    map = new AudioCacheMap();
                }
                // A cancelled load has read the map but does not send it.
                result = destroyed ? "CANCELLED" : "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.zad_ssaim.extra.FILENAME", fileName);
        if ("LOADED".equals(result)) {
            broadcast.putExtra("com.cyrevik.zad_ssaim.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
