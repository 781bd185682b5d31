package com.cyrevik.zad_ssaim;

/**
 * Receives the tags read for a track, or null when it has none, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfoReady(TrackTags trackTags);
}
