// Stand-in for the ad network's content ads (stubs/): no ad is ever loaded or shown.
package com.cyrevik.zad_ssaim;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Content ads of the screens. The ad network is not part of this build, so the ad area is left
 * empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void onActivityRestart() {
        // No ad was loaded, so there is none to reload.
    }
}
