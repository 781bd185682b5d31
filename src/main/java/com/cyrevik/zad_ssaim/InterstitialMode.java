package com.cyrevik.zad_ssaim;

/**
 * When an interstitial helper runs its pending action, compared with getState().
 */
public final class InterstitialMode {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_CLOSE = 2;
    public static final int RUN_ON_COMPLETE = 3;

    private InterstitialMode() {
    }
}
