package com.cyrevik.zad_ssaim;

import android.os.Environment;

final class Storage {

    private Storage() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
