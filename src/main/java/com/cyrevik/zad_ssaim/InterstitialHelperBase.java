package com.cyrevik.zad_ssaim;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class with the common functionality for the helpers that manage interstitial ads
 */
@SuppressWarnings("WeakerAccess")
public abstract class InterstitialHelperBase {

    boolean adEnabled = true;

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Init & helpers
    // /////////////////////////////////////////////////////////////////////////////////////////////

    static boolean stateReceived;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static Context appContext;

    /** Class for bindings to broadcasts from the service related to its current state */
    static public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (!"com.cyrevik.zad_ssaim.broadcast.STATE_CHANGED".equals(action)) return;

            String changedState = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.STATE");
            // valueOf throws if the extra is missing or names no State constant, and the exception
            // leaves onReceive.
            switch (AudioService.State.valueOf(changedState)) {
                // Only Paused is handled; every other state is ignored.
                case Paused:
                    // This may be the state change we have been awaiting for
                    if (awaitingItem) {
                        // The flag is cleared only after the item is stored, so only the first
                        // Paused broadcast while waiting fills currentItem.
                        currentItem = (AudioItem) intent.getParcelableExtra("com.cyrevik.zad_ssaim.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    return;
            }
        }
    }

    /**
     * A single receiver is shared by all helpers; null means it is not registered.
     */
    private static AudioServiceReceiver stateReceiver;

    static void registerStateReceiver(Context context) {
        // This guard stops a second registration while one is active.
        if (stateReceiver == null) {
            // Create filter to receive broadcasts related to the service's current state
            IntentFilter filter = new IntentFilter("com.cyrevik.zad_ssaim.broadcast.STATE_CHANGED");
            // With DEFAULT in the filter, broadcasts that carry that category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register what has to occur once the AudioService emits information based on that filter
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // This throws IllegalArgumentException if the receiver is not registered with this
                // context.
                context.unregisterReceiver(stateReceiver);
            }catch (IllegalArgumentException e){
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // The field is reset even if unregistering failed, so a later registerStateReceiver
            // registers again.
            stateReceiver = null;
        }
    }

    // ////////////////////////////

    // The action to execute once the ad gets closed
    private Runnable pendingAction;

    // ////////////////////////////
    // Generics

    // Checks if the interstitial is ready to be shown and triggers it
    protected abstract boolean tryShow(Activity activity);

    // Requests the loading of an interstitial ad
    protected abstract void requestAd();

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Events
    // /////////////////////////////////////////////////////////////////////////////////////////////

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // The action is cleared after it runs, so a later trigger in the same show cycle finds
            // nothing and it runs at most once. If run() throws, the action stays pending.
            pendingAction = null;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////

    // To be implemented in subclasses; tells when the pending action has to be run
    protected abstract int getState();

    // ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Displays an interstitial ad and triggers the provided action according to the current state
     * @param activity - The activity from which it's being called
     * @param action - The action to execute
     * @return <code>true</code> if an ad is displayed, <code>false</code> otherwise
     */
    @SuppressWarnings("unused")
    public final boolean show(Activity activity, Runnable action) {
        // Store the action to execute
        pendingAction = action;
        // Run the action before trying to show the ad when the state asks for it
        if(getState() == InterstitialMode.RUN_BEFORE_SHOW) {
            // After this call pendingAction is null, so the call below does nothing.
            runPendingAction();
            InterstitialTracker.refresh();
        }
        // Try to show an ad
        boolean adShown = tryShow(activity);
        // If the ad is not shown, or the state asks for it, trigger the action immediately
        if(!adShown || getState() == InterstitialMode.RUN_AFTER_SHOW) {
            // When no ad was shown, the action runs here in any mode, so it is not left pending.
            runPendingAction();
            InterstitialTracker.refresh();
        }
        return adShown;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Signals whether an interstitial ad has been loaded and ready to be displayed
     * @return <code>true</code> if the loaded interstitial is ready to be shown, <code>false </code> otherwise
     */
    protected abstract boolean isLoaded();

    /**
     * Determine if the provided activity is compatible to display interstitials
     * @return <code>true</code> if the provided activity is compatible <code>false</code> otherwise
     */
    protected abstract boolean isReady(Activity activity);

    // ////////////////////////////

    /**
     * Override to execute the needed operations once the ad's hidden
     */
    protected void onHidden() {}

    // ////////////////////////////

    /**
     * Signals that the ad has been dismissed
     */
    @SuppressWarnings("unused")
    protected final void dismiss() {
        // Run the pending action only if the state asks for it on close or on completion
        if(getState() == InterstitialMode.RUN_ON_CLOSE || getState() == InterstitialMode.RUN_ON_COMPLETE) runPendingAction();
        // The tracker is refreshed even when no action ran.
        InterstitialTracker.refresh();
    }

    // ////////////////////////////

    /**
     * Signals that the ad has been fully viewed
     * This doesn't mean the ad is already closed.
     */
    protected final void onComplete() {
        // Check the ad's state
        if (getState() == InterstitialMode.RUN_ON_COMPLETE) {
            // Under RUN_ON_COMPLETE the action runs here, and the later dismiss finds it already
            // cleared.
            runPendingAction();
        }
        InterstitialTracker.refresh();
    }

}
