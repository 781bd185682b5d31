package com.cyrevik.zad_ssaim;

/**
 * Receives Shoutcast query results for one track and passes them to the activity.
 */
final class ShoutcastInfoListener
implements ShoutcastInfoTask.Listener {
    final AudioItem track;
    final Audio24927 activity;

    ShoutcastInfoListener(Audio24927 audio24927, AudioItem audioItem) {
        this.activity = audio24927;
        this.track = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        this.activity.onTrackInfoReady(this.track, shoutcastInfo);
    }

    @Override
    public final void onInfoError(String uri, int code) {
        // An unreachable server or a page that is no status line keeps the stream address as
        // lastBadHtml. Other codes are ignored.
        switch (code) {
            case ShoutcastInfoTask.ERROR_NOT_STATUS:
            case ShoutcastInfoTask.ERROR_UNREACHABLE: {
                this.activity.lastBadHtml = uri;
                break;
            }
            default: {
                break;
            }
        }
    }
}
