package com.cyrevik.zad_ssaim;

/**
 * Remembers when an interstitial last ran its action or was dismissed.
 */
public final class InterstitialTracker {
    static volatile long lastRefresh;

    private InterstitialTracker() {
    }

    public static void refresh() {
        lastRefresh = System.currentTimeMillis();
    }
}
