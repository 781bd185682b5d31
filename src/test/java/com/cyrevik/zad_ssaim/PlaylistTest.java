/*
 * Checks the playlist flow end to end on the host from AppOnHost: the screen and
 * Audio24927_PlaylistManager loading, expanding, saving and cancelling, with the outcome read from
 * the printed screen text and the stored PlaylistStatus. Manager commands are sent either as run
 * strings built from MANAGER and EXTRA or as intents from load. Further tests work on Playlist
 * directly: the PlaylistFile round trip, next and previous under each repeat mode, and
 * PlaylistExpander reading m3u and pls entries served from the local web address.
 */
package com.cyrevik.zad_ssaim;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The playlist: the screen loads, expands and saves it through the playlist manager service.
 */
public class PlaylistTest extends AppOnHost {
    /**
     * Prefix of the manager's action names; LOAD, SAVE, EXPAND or CANCEL is appended.
     */
    private static final String ACTION = "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.action.";
    /**
     * A run command that starts the manager service with the action appended, followed by
     * space-separated extras written as name=value.
     */
    private static final String MANAGER = "service Audio24927_PlaylistManager " + ACTION;
    /**
     * Prefix of the manager's extra names, such as FILENAME or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.cyrevik.zad_ssaim.PlaylistManager.extra.";
    /**
     * Base address of the local test web server that the "server stop" command takes down.
     */
    private static final String WEB = "http://127.0.0.1:18927/";

    private PlaylistStatus status() {
        return Audio24927_PlaylistManager.readStatus(host.activity());
    }

    /** Asks the manager to load a file with this age limit, as the screen does. */
    private String load(String file, long maxAge) {
        // Sends LOAD as an intent rather than a run string so that the age limit goes in as a long
        // extra.
        host.activity().startService(new Intent(ACTION + "LOAD").setClass(host.activity(), Audio24927_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        // The intent only starts the service; run("show") collects what the screen printed as a
        // result.
        return run("show");
    }

    /**
     * Only the artist is set beyond the constructor, matching what the expander fills in for
     * served tracks.
     */
    private static AudioItem web(String file, String title, String artist, String description) {
        AudioItem item = new AudioItem(WEB + file, title, description, AudioItem.Type.WEB_FILE);
        item.artist = artist;
        return item;
    }

    @Test
    public void screenExpandsOnFirstStartLoadsTheSavedFileAfterAndRefreshes() {
        // With no saved file, the first start reports NOT_FOUND, then expands the bundled arrays,
        // including served tracks 4 and 5, and saves the result.
        String screen = run("show");
        assertTrue(screen, screen.contains("NOT_LOADED STATUS=NOT_FOUND") && screen.contains("PLAYLIST_EXPANDED")
                && screen.contains("PLAYLIST_SAVED") && screen.contains("2 Drum roll\n  3 Soundboard Radio\n  4 Whistle\n  5 Clap\n"));
        screen = run("leave");
        // Leaving the screen saves the playlist under the default file name.
        assertTrue(screen, screen.contains("PLAYLIST_SAVED FILENAME=Audio24927_playlist.json"));
        screen = run("return");
        // Returning loads the saved file instead of expanding again.
        assertTrue(screen, screen.contains("PLAYLIST_LOADED") && !screen.contains("EXPANDED"));
        screen = run("relaunch");
        assertTrue(screen, screen.contains("PLAYLIST_LOADED") && !screen.contains("EXPANDED") && screen.contains("5 Clap\n"));
        screen = run("menu refresh & menu");
        // Refresh forces a new expansion; the menu shows the spinning refresh item while it runs.
        assertTrue(screen, screen.contains("refresh: Refresh [spinning]") && screen.contains("PLAYLIST_EXPANDED"));
        screen = run("menu");
        // Once expansion ends, the refresh item is back to its plain state.
        assertTrue(screen, screen.contains("refresh: Refresh\n"));
    }

    @Test
    public void staleFileIsExpandedAgainAndWithTheServerDownTheBundledSoundsStay() {
        // 90,000,000 ms is 25 hours, enough to make the saved file stale; with the server stopped
        // the served tracks cannot be fetched.
        String screen = run("server stop", "leave", "wait 90000000", "relaunch");
        // Only the bundled entries 0 to 3 remain, and the list ends before the status line.
        assertTrue(screen, screen.contains("NOT_LOADED STATUS=STALE") && screen.contains("PLAYLIST_EXPANDED")
                && screen.contains("0 Bell\n  1 Horn\n  2 Drum roll\n  3 Soundboard Radio\nstatus"));
    }

    @Test
    public void managerSavesLoadsAndExpandsAsAsked() {
        String screen = run(MANAGER + "SAVE " + EXTRA + "FILENAME=t.json");
        assertTrue(screen, screen.contains("PLAYLIST_SAVED FILENAME=t.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        screen = run(MANAGER + "LOAD " + EXTRA + "FILENAME=t.json");
        assertTrue(screen, screen.contains("PLAYLIST_LOADED FILENAME=t.json"));
        screen = run(MANAGER + "EXPAND " + EXTRA + "FILES_RES_ID=" + R.array.Audio24927_track_files + " " + EXTRA + "TITLES_RES_ID="
                + R.array.Audio24927_track_titles + " " + EXTRA + "DESCRIPTIONS_RES_ID=" + R.array.Audio24927_track_descriptions
                + " " + EXTRA + "TRACK_TYPES_RES_ID=" + R.array.Audio24927_track_types);
        // EXPAND by itself does not save the result.
        assertTrue(screen, screen.contains("PLAYLIST_EXPANDED") && !screen.contains("SAVED"));
        assertEquals(PlaylistStatus.EXPANDED, status());
        // The four track arrays expand to six entries.
        assertEquals(6, Audio24927_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void managerReportsMissingDamagedAndUnnamedFilesAndAFailedExpansionStopsTheSpinner() throws Exception {
        // A name that does not exist gives NOT_FOUND together with that name.
        assertTrue(run(MANAGER + "LOAD " + EXTRA + "FILENAME=none.json").contains("NOT_LOADED STATUS=NOT_FOUND FILENAME=none.json"));
        try (OutputStream out = host.activity().openFileOutput("bad.json", 0)) {
            // Truncated JSON, so the file exists but cannot be parsed, giving ERROR_LOADING rather
            // than NOT_FOUND.
            out.write("{\"items\":".getBytes("UTF-8"));
        }
        assertTrue(run(MANAGER + "LOAD " + EXTRA + "FILENAME=bad.json").contains("NOT_LOADED STATUS=ERROR_LOADING FILENAME=bad.json"));
        // LOAD or SAVE without a FILENAME extra is reported as ERROR with the matching status.
        assertTrue(run(MANAGER + "LOAD").contains("ERROR STATUS=ERROR_LOADING"));
        assertTrue(run(MANAGER + "SAVE").contains("ERROR STATUS=ERROR_SAVING"));
        Audio24927 screen = host.activity();
        // Selecting refresh starts an expansion; clearing the current playlist before it is shown
        // makes it end in ERROR_EXPANDING.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        Audio24927_PlaylistManager.setCurrentPlaylist(null);
        assertTrue(run("show").contains("ERROR STATUS=ERROR_EXPANDING"));
        String menu = run("menu");
        // Even after a failed expansion the spinner must stop.
        assertTrue(menu, menu.contains("refresh: Refresh\n"));
    }

    @Test
    public void cancelDuringAnExpansionEndsCancelled() {
        // The short wait lets the expansion start, so that CANCEL interrupts it instead of
        // arriving first.
        String screen = run("menu refresh & wait 30 & " + MANAGER + "CANCEL");
        // The error names the playlist being expanded and the cancelled status.
        assertTrue(screen, screen.contains("ERROR PLAYLIST_ID=Audio24927/playlist_241895_62321_24927 STATUS=CANCELLED_EXPANDING"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void loadTakesAFileNoOlderThanMaxAgeUnlessTheCheckIsOff() throws Exception {
        run(MANAGER + "SAVE " + EXTRA + "FILENAME=age.json");
        // A file saved just now is within a 1000 ms limit.
        assertTrue(load("age.json", 1000).contains("PLAYLIST_LOADED FILENAME=age.json"));
        run("wait 2000");
        // After 2000 ms the same file is older than the 1000 ms limit and reported STALE.
        assertTrue(load("age.json", 1000).contains("NOT_LOADED STATUS=STALE"));
        // A limit of zero turns the age check off.
        assertTrue(load("age.json", 0).contains("PLAYLIST_LOADED FILENAME=age.json"));
        // The same file stamped an hour ahead.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(host.activity().getFileStreamPath("age.json").toPath()), "UTF-8"));
        try (OutputStream out = host.activity().openFileOutput("future.json", 0)) {
            // 3,600,000 ms is one hour added to the stored timestamp.
            out.write(json.put("timestamp", json.getLong("timestamp") + 3600000).toString().getBytes("UTF-8"));
        }
        // A timestamp in the future is refused as STALE even under a 24-hour limit.
        assertTrue(load("future.json", 86400000).contains("NOT_LOADED STATUS=STALE"));
    }

    @Test
    public void playlistFileGivesBackTheWholePlaylistWithItsTime() throws Exception {
        // Every field gets its own value so that any field dropped or swapped in the round trip
        // shows up.
        Playlist playlist = new Playlist();
        playlist.id = "i";
        playlist.title = "t";
        playlist.url = "u";
        playlist.folder = "f";
        playlist.description = "d";
        playlist.category = "c";
        playlist.author = "a";
        playlist.language = "l";
        playlist.ownerClassName = "o";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.advanceMode = false;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.lastModified = 7;
        AudioItem item = new AudioItem(WEB + "drum.mp3", "Drum roll", "A drum", AudioItem.Type.WEB_FILE);
        item.artist = "The Web Band";
        item.album = "Rolls";
        item.year = "2019";
        playlist.items.add(new AudioItem("bell.mp3", "Bell", "A bell", AudioItem.Type.ASSET));
        playlist.items.add(item);
        // The current index must also survive the round trip.
        playlist.setCurrentIndex(1);
        Playlist.PlaylistFile written = new Playlist.PlaylistFile(playlist);
        try (DataOutputStream out = new DataOutputStream(host.activity().openFileOutput("p.json", 0))) {
            written.write(out);
        }
        // The pause makes a timestamp taken at read time differ from the written one, so the later
        // equality shows that the time came from the file.
        host.waitFor(50);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.activity(), "p.json");
        Playlist read = new Playlist(file, host.activity());
        assertEquals(written.timestamp, file.timestamp);
        assertEquals(Playlist.PlaylistFile.FileState.DONE, file.state);
        // Joining the string fields checks them all in one comparison, in order.
        assertEquals("i t u f d c a l o", String.join(" ", read.id, read.title, read.url, read.folder, read.description,
                read.category, read.author, read.language, read.ownerClassName));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertFalse(read.advanceMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(7, read.lastModified);
        assertEquals(playlist.items, read.items);
        assertEquals(1, read.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = new Playlist();
        // next on an empty playlist reports failure.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        for (String title : new String[] {"a", "b", "c"}) {
            playlist.items.add(new AudioItem(title, title, "", AudioItem.Type.ASSET));
        }
        // On a fresh playlist, next moves to the first track.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // With the default repeat mode, previous cannot go back from the first track.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // With the default repeat mode, reaching the end of the last track does not advance.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track when it ends, yet a manual next from the last track
        // still fails.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(1);
        // ONE_TRACK does not block a manual step between tracks.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps next from the last track to 0 and previous from 0 back to the last.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void expandReadsM3uAndPlsInPlaceAndLeavesOutWhatCannotBeFetched() {
        // Mixes a bundled asset, an address that cannot be fetched, an m3u, a pls and a web file;
        // the files array doubles as the titles.
        String[] files = {"bell.mp3", WEB + "none.m3u", WEB + "more.m3u", WEB + "more.pls", WEB + "drum.mp3"};
        String[] types = {"asset", "playlist", "playlist", "playlist", "web_file"};
        // The descriptions "M" and "P" mark which playlist file each expanded entry came from.
        String[] descriptions = {"", "", "M", "P", ""};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio24927/x", "T");
        Playlist playlist = expander.expand(files, files, descriptions, types).getPlaylist();
        assertEquals(Playlist.PlaylistExpander.ExpanderState.DONE, expander.state);
        // The folder is the part of the playlist id before the slash.
        assertEquals("Audio24927", playlist.folder);
        // none.m3u is left out; each playlist's entries replace it in place and take its
        // description, and an entry with no title from the file is titled with its file name.
        java.util.List<AudioItem> expected = Arrays.asList(new AudioItem("bell.mp3", "bell.mp3", "", AudioItem.Type.ASSET),
                web("whistle.mp3", "Whistle", "Referee", "M"), web("clap.mp3", "Clap", "Audience", "M"),
                web("clap.mp3", "Clap", "Audience", "P"), web("whistle.mp3", "whistle.mp3", "", "P"), web("drum.mp3", WEB + "drum.mp3", "", ""));
        assertEquals(expected, playlist.items);
        // Built straight from the arrays, playlist addresses are left out; a cancelled expansion gives none.
        expander = new Playlist.PlaylistExpander("a/b", "T");
        // setTracks and build skip the fetching, so playlist-type entries are dropped and only the
        // asset and the web file remain.
        expander.setTracks(files, files, descriptions, types);
        assertEquals(Arrays.asList(expected.get(0), expected.get(5)), expander.build().items);
        expander = new Playlist.PlaylistExpander("a/b", "T");
        // Cancelling before expand makes the expansion produce no playlist.
        expander.cancel();
        assertNull(expander.expand(files, files, descriptions, types).getPlaylist());
    }
}
