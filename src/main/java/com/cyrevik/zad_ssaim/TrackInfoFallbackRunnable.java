/*
 * Shows the track-info dialog with only the track's own title and description when its asset
 * cannot be opened. It first removes the progress dialog and clears the fetch state. It then
 * empties the tag and stream fields so those sections hide, and resets the description scroll to
 * the top.
 */
package com.cyrevik.zad_ssaim;

final class TrackInfoFallbackRunnable
implements Runnable {
    final AudioItem track;
    final Audio24927 activity;

    TrackInfoFallbackRunnable(Audio24927 audio24927, AudioItem audioItem) {
        this.activity = audio24927;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
