/*
 * Turns the result of an asset or URL tag read into the track-info dialog. It removes the progress
 * dialog and clears pendingItem and metadataTask, so recreation does not fetch again. It then
 * copies the tags into the activity's fields and opens dialog 2, where any empty field hides its
 * section.
 */
package com.cyrevik.zad_ssaim;

final class TrackInfoLoadListener
implements TrackInfoListener {
    final AudioItem track;
    final Audio24927 activity;

    TrackInfoLoadListener(Audio24927 audio24927, AudioItem audioItem) {
        this.activity = audio24927;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackTags trackTags) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.track.title;
        // A null result opens the dialog with the title and description only.
        if (trackTags != null) {
            this.activity.trackInfoArtist = trackTags.artist;
            this.activity.trackInfoAlbum = trackTags.album;
            this.activity.trackInfoYear = trackTags.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
