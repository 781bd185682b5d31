package com.cyrevik.zad_ssaim;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap handed over in AUDIO_CACHE to the private file named by FILENAME and
 * broadcasts SAVED, or ERROR, or CANCELLED when the service is destroyed before the file is in
 * place.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.cyrevik.zad_ssaim.AudioCacheSaver.broadcast.";
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.cyrevik.zad_ssaim.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0 && map != null) {
            // The map goes to a side file first, so an interrupted save leaves the old file whole.
            File part = getFileStreamPath(fileName + ".part");
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)));
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                if (destroyed) {
                    result = "CANCELLED";
                    part.delete();
                } else if (part.renameTo(getFileStreamPath(fileName))) {
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
                part.delete();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.zad_ssaim.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
