package com.cyrevik.zad_ssaim;

/**
 * How tracks are played: streamed from their address.
 */
public enum PlaybackMode {
    STREAM
}
