/*
 * Reads the app's stored playback mode from a private preferences file.
 */
package com.cyrevik.zad_ssaim;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {
    private static final String FILE_NAME = "com.cyrevik.zad_ssaim.PodcastPreferences";
    private static final String PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    /**
     * The stored playback mode, STREAM when none is stored.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // The stored text must match a PlaybackMode constant name exactly, since valueOf throws
        // IllegalArgumentException on anything else.
        return PlaybackMode.valueOf(prefs.getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
