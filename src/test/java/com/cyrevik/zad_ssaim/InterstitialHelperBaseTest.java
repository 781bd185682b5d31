/*
 * Checks when InterstitialHelperBase runs the action passed to show, relative to the ad,
 * onComplete and dismiss. A test subclass answers every hook from two constructor values and logs
 * each tryShow call into a shared list. showCompleteDismiss adds its own markers between the
 * calls, so the order of entries shows when the action ran. Further tests cover the case where no
 * ad is shown and the refresh of InterstitialTracker.lastRefresh.
 */
package com.cyrevik.zad_ssaim;

import android.app.Activity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * InterstitialHelperBase runs the pending action at the moment its mode says.
 */
public class InterstitialHelperBaseTest {
    /**
     * Shared by the Helper and the tests so that ad attempts and actions land in one ordered
     * record; cleared at the start of each showCompleteDismiss run.
     */
    private final List<String> log = new ArrayList<>();

    /** A helper whose ad network shows an ad, or not, in the given mode. */
    private class Helper extends InterstitialHelperBase {
        private final int mode;
        /**
         * Drives both tryShow and isLoaded, so a false value means no ad is loaded and none is
         * shown.
         */
        private final boolean adShown;

        Helper(int mode, boolean adShown) {
            this.mode = mode;
            this.adShown = adShown;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            log.add("ad");
            return adShown;
        }

        @Override
        protected void requestAd() {
        }

        @Override
        protected int getState() {
            return mode;
        }

        @Override
        protected boolean isLoaded() {
            return adShown;
        }

        @Override
        protected boolean isReady(Activity activity) {
            // Always ready, so only adShown decides whether an ad appears.
            return true;
        }
    }

    /** Shows an ad, then completes and dismisses it, logging each step. */
    private List<String> showCompleteDismiss(int mode, boolean adShown) {
        log.clear();
        Helper helper = new Helper(mode, adShown);
        // A null activity is passed because the test subclass never touches it.
        helper.show(null, new Runnable() {
            @Override
            public void run() {
                log.add("action");
            }
        });
        log.add("shown");
        helper.onComplete();
        log.add("completed");
        helper.dismiss();
        // A copy is returned so that the next run's log.clear() cannot alter a list already handed
        // to an assertion.
        return new ArrayList<>(log);
    }

    @Test
    public void actionRunsOnceWhenTheModeSays() {
        // Each mode must run the action exactly once: before the ad, right after it, on
        // onComplete, or only on dismiss, which adds no marker and so leaves the action last.
        assertEquals(Arrays.asList("action", "ad", "shown", "completed"), showCompleteDismiss(InterstitialMode.RUN_BEFORE_SHOW, true));
        assertEquals(Arrays.asList("ad", "action", "shown", "completed"), showCompleteDismiss(InterstitialMode.RUN_AFTER_SHOW, true));
        assertEquals(Arrays.asList("ad", "shown", "completed", "action"), showCompleteDismiss(InterstitialMode.RUN_ON_CLOSE, true));
        assertEquals(Arrays.asList("ad", "shown", "action", "completed"), showCompleteDismiss(InterstitialMode.RUN_ON_COMPLETE, true));
    }

    @Test
    public void withoutAnAdTheActionRunsAtOnce() {
        // RUN_BEFORE_SHOW is left out because it already runs the action before the ad; the other
        // modes must fall back to running it straight after the failed tryShow.
        for (int mode : new int[]{InterstitialMode.RUN_AFTER_SHOW, InterstitialMode.RUN_ON_CLOSE, InterstitialMode.RUN_ON_COMPLETE}) {
            assertEquals(Arrays.asList("ad", "action", "shown", "completed"), showCompleteDismiss(mode, false));
        }
    }

    @Test
    public void eachActionAndDismissalRefreshesTheTracker() {
        Helper helper = new Helper(InterstitialMode.RUN_ON_CLOSE, true);
        // Reset to zero so the later positive check proves that dismiss itself stamped the
        // tracker.
        InterstitialTracker.lastRefresh = 0;
        // With RUN_ON_CLOSE no action runs at show, and the null action must be tolerated when
        // dismiss runs it.
        helper.show(null, null);
        assertEquals("no action ran yet", 0, InterstitialTracker.lastRefresh);
        helper.dismiss();
        assertTrue(InterstitialTracker.lastRefresh > 0);
    }
}
