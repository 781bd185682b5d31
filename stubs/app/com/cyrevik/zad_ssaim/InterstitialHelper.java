// Stand-in for the ad network's interstitial helper (stubs/): it never has an ad, so show() runs
// the action at once whatever the mode.
package com.cyrevik.zad_ssaim;

import android.app.Activity;

/**
 * Interstitial ads of the screens, with no ad network behind them.
 */
public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected void requestAd() {
        // No ad network to ask.
    }

    @Override
    protected int getState() {
        return InterstitialMode.RUN_ON_CLOSE;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean isReady(Activity activity) {
        return false;
    }
}
