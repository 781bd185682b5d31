/*
 * Posted by onPrepareDialog when dialog 3 has no pending track; it removes that dialog and shows
 * an unable-to-get-track-info toast.
 */
package com.cyrevik.zad_ssaim;

import android.widget.Toast;

final class NoTrackInfoToastRunnable
implements Runnable {
    final Audio24927 activity;

    NoTrackInfoToastRunnable(Audio24927 audio24927) {
        this.activity = audio24927;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
