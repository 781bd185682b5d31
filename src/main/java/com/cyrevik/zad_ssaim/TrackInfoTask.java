package com.cyrevik.zad_ssaim;

/**
 * A running fetch of track info, whichever kind it is; AsyncTask's own cancel() answers it. A
 * cancelled task reports nothing to its listener.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
