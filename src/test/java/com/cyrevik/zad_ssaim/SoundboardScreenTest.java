/*
 * Drives the soundboard screen through text commands run on the host, then checks the printed
 * screen and the playback service behind it. Tests issue taps, clicks, menu picks, rotations and
 * waits, and match fragments of the printed rows, status line, toasts and broadcasts. "[current]"
 * marks the activated row and "[playing]" the selected one. Timing relies on the host giving every
 * local file the same duration, so one wait of that length plus a margin lets one track end.
 */
package com.cyrevik.zad_ssaim;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.cyrevik.zad_ssaim.host.AndroidHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The soundboard screen and its playback service, as the start command drives them.
 */
public class SoundboardScreenTest extends AppOnHost {

    /**
     * Looks the service up by the class it runs under; the host gives null before the first start
     * or bind, and after it has destroyed the service.
     */
    private AudioService service() {
        return host.service(SoundboardService.class);
    }

    /**
     * Each line is checked on its own and in any order; a miss prints the whole screen, so the
     * message shows what was there instead.
     */
    private static void assertShows(String screen, String... lines) {
        for (String line : lines) {
            assertTrue(line + " in\n" + screen, screen.contains(line));
        }
    }

    @Test
    public void opensWithTheShippedTracks() {
        String screen = run("show");
        assertShows(screen, "title: Soundboard\n", "  0 Bell\n", "  1 Horn\n", "  2 Drum roll\n",
                "  3 Soundboard Radio\n", "  4 Whistle\n", "  5 Clap\n");
        // No content ad is added: the ad area has no child views after launch.
        assertEquals(0, ((LinearLayout) host.activity().findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void rowMenuOffersTheActionsThatApply() {
        // Row 0 is a bundled sound that is neither current nor playing. Each "context G 0" line is
        // action group G offered for row 0, whose item id is the row position.
        String bundled = run("longpress 0");
        assertShows(bundled, "context 1 0:", "context 2 0:", "context 3 0:", "context 4 0:", "context 6 0:",
                "context 14 0:", "context 18 0:");
        // Groups 11 and 16 only appear for the current, playing row, as the long press after
        // tapping row 2 shows.
        assertFalse(bundled, bundled.contains("context 11 0:") || bundled.contains("context 16 0:"));
        run("tap 2");
        assertShows(run("longpress 2"), "context 11 2:", "context 12 2:", "context 13 2:", "context 19 2:",
                "context 16 2:", "context 17 2:");
    }

    @Test
    public void tappedTracksPlayFromTheirSource() {
        String screen = run("tap 0");
        assertShows(screen, "  0 Bell [current] [playing]\n", "STATE_CHANGED STATE=Playing CURRENT_ITEM=Bell");
        assertTrue(service().isPlaying());
        assertShows(run("tap 2"), "  2 Drum roll [current] [playing]\n");
        // Row 3 is the live radio; its open stream counts as one listener on the host's server.
        assertShows(run("tap 3"), "  3 Soundboard Radio [current] [playing]\n", "radio listeners: 1");
        assertTrue(service().isStreaming());
    }

    @Test
    public void unplayableTrackPutsTheErrorInTheStatusLine() {
        // With the web host down, the web file of row 2 cannot be opened, so the reason follows
        // the colon and the service ends stopped.
        String screen = run("server stop", "tap 2");
        assertShows(screen, "status: Unable to play Drum roll: ", "broadcast.ERROR ERROR_MESSAGE=");
        assertTrue(service().isStopped());
    }

    @Test
    public void transportButtonsDriveTheService() {
        run("tap 0");
        assertShows(run("click next"), "  1 Horn [current] [playing]\n");
        assertShows(run("click prev"), "  0 Bell [current] [playing]\n");
        // Pausing keeps the row current but drops the playing marker.
        assertShows(run("click pause"), "  0 Bell [current]\n");
        assertTrue(service().isPaused());
        run("click play");
        assertTrue(service().isPlaying());
        run("click stop");
        assertTrue(service().isStopped());
        // The options menu's stop works like the stop button, even right after play.
        run("click play", "menu stop");
        assertTrue(service().isStopped());
    }

    @Test
    public void leavingStopsPlaybackButRotatingDoesNot() {
        // Rotation recreates the screen but keeps the service playing and the row marked; leaving
        // the screen stops playback.
        run("tap 1", "rotate");
        assertTrue(service().isPlaying());
        assertShows(run("show"), "  1 Horn [current] [playing]\n");
        assertShows(run("menu stop"), "STATE_CHANGED STATE=Stopped CURRENT_ITEM=Horn");
        run("tap 1", "leave");
        assertTrue(service().isStopped());
    }

    @Test
    public void repeatIndicatorCyclesAndTheMenuShowsTheMode() {
        // The indicator cycles off, current track, all tracks, off; the first click lands on the
        // current-track mode, so repeat starts off.
        assertShows(run("click indicator_repeat"), "toast: Repeating current song");
        assertShows(run("menu repeat_mode"), "repeat_mode_single: Repeat current track [checked]");
        assertShows(run("click indicator_repeat"), "toast: Repeating all songs");
        assertShows(run("click indicator_repeat"), "toast: Repeat is off");
        assertShows(run("menu repeat_mode_all", "menu repeat_mode"), "repeat_mode_all: Repeat all tracks [checked]");
        // The mode picked from the menu is saved under REPEAT_MODE in the screen's preferences,
        // here as ALL_TRACKS.
        assertEquals("ALL_TRACKS", host.activity().getSharedPreferences("com.cyrevik.zad_ssaim.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void trackEndsMoveOnByTheRepeatMode() {
        // Each wait is one track length plus 100 ms, so one track ends per wait. Repeat off:
        // Whistle moves on to Clap, then the last track's end stops the service. Repeat current:
        // Clap starts again. Repeat all: Clap wraps to Bell, and prev from Bell wraps back to
        // Clap.
        run("tap 4");
        host.waitFor(AndroidHost.TRACK_MILLIS + 100);
        assertShows(run("show"), "  5 Clap [current] [playing]\n");
        host.waitFor(AndroidHost.TRACK_MILLIS + 100);
        assertTrue("stops after the last track", service().isStopped());
        run("click indicator_repeat", "tap 5");
        host.waitFor(AndroidHost.TRACK_MILLIS + 100);
        assertShows(run("show"), "  5 Clap [current] [playing]\n");
        run("click indicator_repeat");
        host.waitFor(AndroidHost.TRACK_MILLIS + 100);
        assertShows(run("show"), "  0 Bell [current] [playing]\n");
        run("click prev");
        assertShows(run("show"), "  5 Clap [current] [playing]\n");
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        // With nothing played the text names the app; after a tap it names the current track;
        // group 4 on a row names that row's track with its details and address.
        assertShows(run("menu share"), "SEND type=text/plain TEXT=Listening to Soundboard\n");
        assertShows(run("tap 1", "menu share"), "TEXT=Listening to Horn\n");
        assertShows(run("context 4 4"), "TEXT=Listening to Whistle (Referee) http://127.0.0.1:18927/whistle.mp3\n");
        AudioItem bell = ((TrackListAdapter) ((RecyclerView) host.activity().findViewById(R.id.recycler)).getAdapter())
                .playlist.getItem(0);
        // Editing the adapter's bell item shows that share reads album and year when it runs; an
        // empty album drops out together with its comma.
        bell.album = "Bicycle Sounds";
        bell.year = "2017";
        assertShows(run("context 4 0"), "TEXT=Listening to Bell (Bicycle Sounds, 2017)\n");
        bell.album = "";
        assertShows(run("context 4 0"), "TEXT=Listening to Bell (2017)\n");
    }

    @Test
    public void rowActionsPlayPauseStopAndReset() {
        // Group 14 plays the row, 18 returns it to the start, 16 pauses, 14 resumes and 17 stops,
        // each checked on the service.
        run("context 14 1");
        assertTrue(service().isPlaying());
        host.waitFor(1000);
        assertShows(run("show"), "time: 0:01");
        run("context 18 1");
        assertTrue("back at the start", service().getSeekPosition() < 1000);
        run("context 16 1");
        assertTrue(service().isPaused());
        run("context 14 1");
        assertTrue(service().isPlaying());
        run("context 17 1");
        assertTrue(service().isStopped());
    }

    @Test
    public void goToCurrentTrackToasts() {
        // Nothing has been played, so there is no current track to go to.
        assertShows(run("menu goto_current_track"), "toast: No current track");
    }

    @Test
    public void playIntentResumesOnlyThePausedCurrentTrack() {
        // onStartCommand is called directly with hand-picked start ids, bypassing the host. The
        // first play intent resumes the paused current track. The second comes a second later and
        // must not restart it, so the position stays at or past 1000 ms.
        run("tap 0", "click pause");
        AudioService service = service();
        Intent play = new Intent(service.getPlayAction()).putExtra("com.cyrevik.zad_ssaim.extra.TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isPlaying());
        host.waitFor(1000);
        service.onStartCommand(play, 0, 2);
        assertTrue("a playing track goes on", service.getSeekPosition() >= 1000);
    }
}
