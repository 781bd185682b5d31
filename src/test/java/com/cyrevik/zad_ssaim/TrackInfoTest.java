/*
 * Checks the track info dialog for bundled sounds, web files and the live radio, and the parsers
 * behind it. Screen tests run host commands and match the dialog line, whose texts the host joins
 * with " | " and whose line breaks it prints as "/". Parser tests build ID3 tags byte by byte with
 * the helpers at the end and feed them to TrackTags. Status pages go to ShoutcastInfo, and to
 * ShoutcastInfoTask, whose background and result steps query() runs one after the other on the
 * test thread.
 */
package com.cyrevik.zad_ssaim;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Track info (context group 6): ID3 tags of sounds and web files, a radio's Shoutcast status.
 */
public class TrackInfoTest extends AppOnHost {
    /**
     * The radio row's address on the host's server, whose port is SERVER_PORT; the failing-fetch
     * test expects it to be remembered as bad.
     */
    private static final String STREAM = "http://127.0.0.1:18927/stream";
    /**
     * The texts expected in the dialog for the web file of row 2, as the host's web folder serves
     * it.
     */
    private static final String DRUM = "Drum roll | Artist | The Web Band | Album | Rolls | Year | 2019 | Description | A drum roll from the web.";

    @Test
    public void bundledSoundsShowTheirOwnTags() {
        // Row 0's own tags appear without any "Getting track info" progress text.
        String screen = run("context 6 0");
        assertTrue(screen, screen.contains("dialog: Track info | Bell | Artist | Cyrevik | Album | Bicycle Sounds | Year | 2017 | Description | A bicycle bell, bundled with the app. | [OK]"));
        assertFalse(screen, screen.contains("Getting track info"));
        screen = run("dialog positive", "context 6 1");
        assertTrue(screen, screen.contains("dialog: Track info | Horn | Artist | Road Crew | Album | Traffic | Year | 2015 | Description | A car horn, bundled with the app. | [OK]"));
    }

    @Test
    public void webFileShowsTheTagsOfTheServersFile() {
        String screen = run("context 6 2");
        assertTrue(screen, screen.contains("dialog: Track info | " + DRUM + " | [OK]"));
        assertFalse(screen, screen.contains("Getting track info"));
    }

    @Test
    public void liveStreamShowsItsStatusAndCountsTheHostAsListener() {
        String screen = run("context 6 3");
        // The regex accepts any of three song names after the station title, with no listeners
        // while nothing plays.
        assertTrue(screen, screen.matches("(?s).*dialog: Track info \\| Soundboard Radio//(clap|drum|whistle) \\| Station \\| Online/"
                + "Listeners: 0 \\(0 unique\\)/Peak listeners: 0/Max listeners: 32/Bitrate: 128 kbps \\| Description \\| Sounds around the clock\\..*"));
        // Tapping the radio opens the host's stream, which the station counts as one listener, one
        // unique, and as the peak.
        screen = run("dialog positive", "tap 3", "context 6 3");
        assertTrue(screen, screen.contains("Online/Listeners: 1 (1 unique)/Peak listeners: 1/Max listeners: 32"));
    }

    @Test
    public void unreachableStreamShowsItsTitleAndIsNotAskedAgain() {
        // With the server down only the item's own title and description are shown, and the
        // stream's address is kept as the last bad one.
        String screen = run("server stop", "context 6 3");
        assertTrue(screen, screen.contains("dialog: Track info | Soundboard Radio | Description | Sounds around the clock. | [OK]"));
        assertEquals(STREAM, host.activity().lastBadHtml);
        // Back up, the server would answer; the stream is remembered as bad and not queried.
        screen = run("dialog positive", "server start", "context 6 3");
        assertTrue(screen, screen.contains("dialog: Track info | Soundboard Radio | Description | Sounds around the clock. | [OK]"));
    }

    @Test
    public void offlineStationWithoutSongShowsThePlainTitle() {
        AudioItem radio = new AudioItem(STREAM, "Radio", "", AudioItem.Type.LIVE_STREAM);
        // The arguments follow the order parse() fills: 2 current listeners, status 0 (printed
        // Offline), peak 3, max 32, 2 unique, 64 kbps, and an empty song, which leaves the plain
        // title "Radio". The call shows the dialog without any fetch.
        host.activity().onTrackInfoReady(radio, new ShoutcastInfo(2, 0, 3, 32, 2, 64, ""));
        String screen = run("show");
        assertTrue(screen, screen.contains("dialog: Track info | Radio | Station | Offline/Listeners: 2 (2 unique)/Peak listeners: 3/Max listeners: 32/Bitrate: 64 kbps | [OK]"));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescriptionOnly() {
        Playlist playlist = ReflectionHelpers.getField(host.activity(), "playlist");
        // The list is swapped for a copy before set(), and the copy becomes the activity's list.
        playlist.items = new ArrayList<>(playlist.items);
        playlist.items.set(0, new AudioItem("missing.mp3", "Gone", "Not bundled.", AudioItem.Type.ASSET));
        String screen = run("context 6 0");
        assertTrue(screen, screen.contains("dialog: Track info | Gone | Description | Not bundled. | [OK]"));
        assertFalse(screen, screen.contains("Getting track info"));
        // A failed open leaves no item pending.
        assertNull(host.activity().pendingItem);
    }

    @Test
    public void progressWithNothingPendingClosesWithAToast() {
        // The dialog opens with no item pending, so it closes at once with a toast instead.
        host.activity().showDialog(3);
        String screen = run("show");
        assertTrue(screen, screen.contains("toast: Unable to get track info"));
        assertFalse(screen, screen.contains("dialog:"));
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() {
        // The cancel comes in the same moment as the request, before the fetch can answer; two
        // seconds later there is no dialog, task or pending item.
        String screen = run("context 6 2 & dialog cancel", "wait 2000");
        assertFalse(screen, screen.contains("dialog:"));
        assertNull(host.activity().metadataTask);
        assertNull(host.activity().pendingItem);
    }

    @Test
    public void fetchAndInfoDialogSurviveRotation() {
        String screen = run("context 6 2 & rotate");
        assertTrue(screen, screen.contains("dialog: Track info | " + DRUM + " | [OK]"));
        screen = run("rotate");
        // Splitting on the dialog prefix and subtracting one counts its occurrences, so a second
        // rotation must not duplicate the dialog.
        assertEquals(screen, 1, screen.split("dialog: ").length - 1);
        assertTrue(screen, screen.contains("dialog: Track info | " + DRUM + " | [OK]"));
        // A bundled sound's fetch waits for the playlist, which loads again after rotation.
        screen = run("dialog positive", "context 6 0 & rotate");
        assertTrue(screen, screen.contains("dialog: Track info | Bell | Artist | Cyrevik | Album | Bicycle Sounds"));
    }

    @Test
    public void id3v23FramesHaveWholeSizes() {
        // The artist body is 1 encoding byte, 7 text bytes and 150 zeros, 158 in all. Above 127,
        // whole and syncsafe sizes differ (00 00 00 9E against 00 00 01 1E), so the parser must
        // read the size this version uses. The trailing zeros must not reach the artist.
        assertEquals("Cyrevik|Bicycle Sounds|2017", tags(TrackTags.parse(id3(3, "TPE1", latin("Cyrevik", 150),
                "TALB", latin("Bicycle Sounds", 0), "TYER", latin("2017", 0)))));
    }

    @Test
    public void id3v24FramesHaveSyncsafeSizesAndTdrcGivesTheYear() {
        // The same frames with syncsafe sizes; the year comes from the start of TDRC's timestamp.
        assertEquals("Cyrevik|Bicycle Sounds|2017", tags(TrackTags.parse(id3(4, "TPE1", latin("Cyrevik", 150),
                "TALB", latin("Bicycle Sounds", 0), "TDRC", latin("2017-05-01", 0)))));
    }

    @Test
    public void id3v22FramesHaveThreeLetterIds() {
        // Version 2.2 frames have three-byte sizes and no flag bytes, as id3() writes them.
        assertEquals("Road Crew|Traffic|2015", tags(TrackTags.parse(id3(2, "TP1", latin("Road Crew", 0),
                "TAL", latin("Traffic", 0), "TYE", latin("2015", 0)))));
    }

    @Test
    public void textFramesAreDecodedByTheirEncoding() {
        // Encoding 1 is UTF-16 with a byte order mark, here little endian, and text stops at the
        // terminator, so "Second" is dropped. Encoding 2 is UTF-16 big endian without a mark, and
        // 3 is UTF-8.
        assertEquals("Caf\u00e9 Crew|Nuit \u00e9t\u00e9|\u00c5r", tags(TrackTags.parse(id3(3,
                "TPE1", text(1, "\ufeffCaf\u00e9 Crew\0Second", "UTF-16LE", 0),
                "TALB", text(2, "Nuit \u00e9t\u00e9", "UTF-16BE", 0), "TYER", text(3, "\u00c5r", "UTF-8", 0)))));
    }

    @Test
    public void withoutId3v2TagsId3v1IsReadElseThereAreNone() {
        // An ID3v1 tag is the last 128 bytes of the data and starts with "TAG". Artist is at
        // offset 33, album at 63 and year at 93, each padded with zeros.
        byte[] v1 = new byte[128];
        put(v1, 0, "TAG");
        put(v1, 33, "Road Crew");
        put(v1, 63, "Traffic");
        put(v1, 93, "2015");
        byte[] titleOnly = id3(3, "TIT2", latin("Horn", 0));
        // The ID3v2 tag holds only a title, so the ID3v1 tag at the end supplies artist, album and
        // year.
        assertEquals("Road Crew|Traffic|2015", tags(TrackTags.parse(concat(titleOnly, new byte[300], v1))));
        // With neither source the result is null, as for all-zero data and data too short for a
        // tag header.
        assertNull(TrackTags.parse(concat(titleOnly, new byte[300])));
        assertNull(TrackTags.parse(new byte[300]));
        assertNull(TrackTags.parse(new byte[5]));
    }

    @Test
    public void readId3v2ReadsTheTagOffAStreamAndNoMore() throws IOException {
        // Each read returns at most 7 bytes, so the tag arrives whole only if the reader keeps
        // reading until it has what it needs.
        InputStream in = new FilterInputStream(new ByteArrayInputStream(concat(
                id3(3, "TPE1", latin("The Web Band", 0), "TALB", latin("Rolls", 0)), new byte[500]))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        };
        // Without a year frame the year is empty, not null.
        assertEquals("The Web Band|Rolls|", tags(TrackTags.readId3v2(in)));
        // The 500 bytes after the tag stay unread, so the reader stops at the size its header
        // declares.
        assertEquals(500, in.available());
        assertNull(TrackTags.readId3v2(new ByteArrayInputStream(new byte[500])));
    }

    @Test
    public void statusLineKeepsCommasInTheSongTitle() {
        // The first six comma fields are numbers; everything after the sixth comma is the song
        // title, commas included.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><BODY> 3,1,5,32,4,128,Song, with comma </BODY></HTML>");
        assertEquals("3 1 5 32 4 128 Song, with comma", info.currentListeners + " " + info.status + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
    }

    @Test
    public void pagesWithoutAStatusLineGiveNoStatus() {
        // A body that is no status line, a line with only five fields, and a status line outside
        // an HTML body each give null.
        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>3,1,5,32,4</body></html>"));
        assertNull(ShoutcastInfo.parse("3,1,5,32,4,128,Song"));
    }

    @Test
    public void statusQueryReportsItsFailureThenNoStatus() throws IOException {
        // Port 0 lets the system pick a free port for a page that answers 200 with an ordinary
        // page.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        String notStatus = "http://127.0.0.1:" + page.getAddress().getPort() + "/live";
        try {
            // A page that answers without a status is reported as error -3 for its address,
            // followed by an empty info.
            assertEquals(Arrays.asList(notStatus, -3, ShoutcastInfo.empty()), query(notStatus));
        } finally {
            page.stop(0);
        }
        run("server stop");
        // With the host's server stopped the stream is unreachable, reported as -1, again followed
        // by an empty info.
        assertEquals(Arrays.asList(STREAM, -1, ShoutcastInfo.empty()), query(STREAM));
    }

    /** What a status query of this stream reports to its listener, in order. */
    private static List<Object> query(String uri) {
        // Collects address and code for an error and the info on success, in the order the task
        // calls back.
        final List<Object> reported = new ArrayList<>();
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
            @Override
            public void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
                reported.add(shoutcastInfo);
            }

            @Override
            public void onInfoError(String uri, int code) {
                reported.add(uri);
                reported.add(code);
            }
        });
        // Hands the background step's result straight to the result step on this thread, with no
        // executor.
        task.onPostExecute(task.doInBackground(uri));
        return reported;
    }

    private static String tags(TrackTags tags) {
        return tags.artist + "|" + tags.album + "|" + tags.year;
    }

    /**
     * ISO-8859-1 is ID3 text encoding 0.
     */
    private static byte[] latin(String value, int padding) {
        return text(0, value, "ISO-8859-1", padding);
    }

    /** A text frame's body: the encoding byte, the text, then zero bytes. */
    private static byte[] text(int encoding, String value, String charset, int padding) {
        return concat(new byte[] {(byte) encoding}, value.getBytes(Charset.forName(charset)), new byte[padding]);
    }

    /** An ID3v2 tag of this version holding frames given as id and body. */
    private static byte[] id3(int version, Object... frames) {
        // Each frame is its id, a size equal to its body length, then the body. Version 2 writes a
        // three-letter id and a three-byte size. Version 3 writes a four-letter id, a four-byte
        // big-endian size and two flag bytes. Version 4 does the same with a syncsafe size.
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            byte[] body = (byte[]) frames[i + 1];
            int n = body.length;
            tag.write(((String) frames[i]).getBytes(), 0, version == 2 ? 3 : 4);
            byte[] size = version == 2 ? new byte[] {(byte) (n >> 16), (byte) (n >> 8), (byte) n}
                    : version == 3 ? new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0}
                    : concat(syncsafe(n), new byte[2]);
            tag.write(size, 0, size.length);
            tag.write(body, 0, n);
        }
        // The ten-byte header is "ID3", the version, revision 0, flags 0, and the syncsafe size of
        // the frames, not counting the header.
        return concat(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, syncsafe(tag.size()), tag.toByteArray());
    }

    private static byte[] syncsafe(int n) {
        // Seven bits per byte with the top bit clear, so sizes up to 2^28 - 1 fit; 300 = 2 × 128 +
        // 44 is written 00 00 02 2C.
        return new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }

    private static void put(byte[] data, int offset, String value) {
        // Copies length() bytes, which matches the byte count only for ASCII values such as the
        // ID3v1 fields here.
        System.arraycopy(value.getBytes(), 0, data, offset, value.length());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }
}
