/*
 * Gives AudioService the intent action names that the soundboard's playback controls use.
 */
package com.cyrevik.zad_ssaim;

/**
 * The playback service of the soundboard screens.
 */
public class SoundboardService extends AudioService {
    /**
     * Each action is this prefix plus a verb, e.g. PLAY gives
     * com.cyrevik.zad_ssaim.soundboard.action.PLAY.
     */
    private static final String ACTION = "com.cyrevik.zad_ssaim.soundboard.action.";

    @Override
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    @Override
    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    @Override
    public String getStopAction() {
        return ACTION + "STOP";
    }

    @Override
    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    @Override
    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
