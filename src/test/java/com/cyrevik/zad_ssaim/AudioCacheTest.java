/*
 * Drives the app through host text commands with run(), then checks the printed broadcasts, the
 * cache service's state and the files it writes. Downloads come from WEB and are compared byte for
 * byte with the copies under stubs/web. Context commands name a menu group and a track position,
 * as TrackListAdapter builds them: 11 download and play, 12 download, 13 cancel, 19 delete.
 * Position 2 is the drum track and 4 the whistle. Several tests cross leave and return, where the
 * cache map is saved to and loaded from a file in the app's own storage.
 */
package com.cyrevik.zad_ssaim;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache: downloads from the screen's context menu, the cache service and its file, and
 * the downloader.
 */
public class AudioCacheTest extends AppOnHost {
    private static final String WEB = "http://127.0.0.1:18927/";
    private static final String DRUM = WEB + "drum.mp3";
    private static final String WHISTLE = WEB + "whistle.mp3";
    /**
     * The leading space separates extras on a command line, e.g. EXTRA + "OVERWRITE=true".
     */
    private static final String EXTRA = " com.cyrevik.zad_ssaim.extra.";

    /**
     * Looked up on each call rather than kept, so after leave and return it reads whichever
     * service instance the host holds then.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** A cache service intent, as "am startservice" sends it. */
    private static String intent(String action, String extras) {
        return "service AudioCacheService com.cyrevik.zad_ssaim.AudioCache.action." + action + EXTRA + extras;
    }

    private static byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void downloadWritesTheServerBytesThenAnswersAlreadyInCache() throws IOException {
        String screen = run("context 12 2", "wait 1500");
        assertTrue(screen, screen.contains("AudioCache.broadcast.DOWNLOADED FROM_URI=" + DRUM));
        String path = cache().getFilePath(DRUM);
        assertArrayEquals(bytes("stubs/web/drum.mp3"), bytes(path));
        assertTrue(cache().isDownloaded(DRUM));

        screen = run("context 12 2");
        // A second download of a cached file is answered from the cache with the stored path and
        // starts no downloader.
        assertTrue(screen, screen.contains("AudioCache.broadcast.ALREADY_IN_CACHE FROM_URI=" + DRUM + " TO_PATH=" + path));
        assertFalse(screen, screen.contains("FileDownloader"));
        // The status went from DOWNLOADED to READY; a second READY is no change and is not told.
        assertTrue(screen, screen.contains("STATUS_CHANGE STATUS=READY"));
        screen = run("context 12 2");
        assertTrue(screen, screen.contains("ALREADY_IN_CACHE") && !screen.contains("STATUS_CHANGE"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        String screen = run("context 11 4", "wait 1500");
        // The track shows as current and playing once its download has finished.
        assertTrue(screen, screen.contains("4 Whistle [current] [playing]"));
        // The player field is private, so it is read by reflection; its source must be the cached
        // file, not the web address.
        MediaPlayer player = ReflectionHelpers.getField(host.service(SoundboardService.class), "player");
        assertEquals(DataSource.toDataSource(cache().getFilePath(WHISTLE)), shadowOf(player).getDataSource());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() {
        run("context 12 4");
        // The cancel arrives while the download started by the previous command is still running.
        String screen = run("context 13 4 & wait 1500");
        assertTrue(screen, screen.contains("FileDownloader.broadcast.CANCELLED FROM_URI=" + WHISTLE));
        assertFalse(screen, screen.contains("DOWNLOADED"));
        assertEquals(CacheItem.Status.CANCELLED, cache().getStatus(WHISTLE));
        String path = cache().getFilePath(WHISTLE);
        // Neither the finished file nor its .part file may remain after a cancel.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        run("context 12 2", "wait 1500");
        String path = cache().getFilePath(DRUM);
        String screen = run("context 19 2");
        assertTrue(screen, screen.contains("AudioCache.broadcast.DELETED FROM_URI=" + DRUM + " TO_PATH=" + path));
        assertFalse(new File(path).exists());
        assertFalse(cache().isDownloaded(DRUM));
        // Deleting returns the status to READY rather than leaving it DOWNLOADED.
        assertEquals(CacheItem.Status.READY, cache().getStatus(DRUM));
        // Nothing is downloaded now: a second delete does nothing.
        screen = run("context 19 2");
        assertFalse(screen, screen.contains("broadcast: AudioCache"));
    }

    @Test
    public void cacheFileBringsTheDownloadsBackAfterLeaveAndReturn() {
        // Left and back twice: the second time the sync started on binding is done before the load.
        run("context 12 2", "context 12 4", "wait 3000", "leave", "return");
        String whistle = cache().getFilePath(WHISTLE);
        String screen = run("leave");
        // Leaving destroys the cache service and writes its map to the screen's cache file.
        assertTrue(screen, screen.contains("service destroyed: AudioCacheService")
                && screen.contains("AudioCacheSaver.broadcast.SAVED FILENAME=Audio24927_cache.dat"));
        // The whistle file is removed while the screen is away, without telling the cache.
        assertTrue(new File(whistle).delete());
        screen = run("return");
        // Returning loads that same file, so the drum entry is still marked downloaded.
        assertTrue(screen, screen.contains("AudioCache.broadcast.LOADED FILENAME=Audio24927_cache.dat"));
        assertTrue(cache().isDownloaded(DRUM));
        // The file removed from storage meanwhile is marked not downloaded by the screen's sync.
        assertFalse(cache().isDownloaded(WHISTLE));
    }

    @Test
    public void downloadOfAVanishedFileFetchesItAgain() throws IOException {
        run("context 12 2", "wait 1500");
        String path = cache().getFilePath(DRUM);
        // The file is removed without telling the cache; the next download must notice this and
        // fetch it again instead of answering ALREADY_IN_CACHE.
        assertTrue(new File(path).delete());
        String screen = run("context 12 2", "wait 1500");
        assertFalse(screen, screen.contains("ALREADY_IN_CACHE"));
        assertTrue(screen, screen.contains("AudioCache.broadcast.DOWNLOADED FROM_URI=" + DRUM));
        assertArrayEquals(bytes("stubs/web/drum.mp3"), bytes(path));
    }

    @Test
    public void downloadsThatFailEndInError() {
        // An HTML page is refused for its content type, ends in ERROR and leaves no file at the
        // cache path.
        String screen = run(intent("DOWNLOAD", "FROM_URI=" + WEB + "page.html"));
        assertTrue(screen, screen.contains("FileDownloader.broadcast.ERROR FROM_URI=" + WEB + "page.html"));
        assertTrue(screen, screen.contains("AudioCache.broadcast.ERROR FILE=" + WEB + "page.html ERROR_MESSAGE=Refused content type text/html"));
        assertEquals(CacheItem.Status.ERROR, cache().getStatus(WEB + "page.html"));
        assertFalse(new File(cache().getFilePath(WEB + "page.html")).exists());

        // A missing file gives HTTP 404 as the error message.
        screen = run(intent("DOWNLOAD", "FROM_URI=" + WEB + "gone.mp3"));
        assertTrue(screen, screen.contains("AudioCache.broadcast.ERROR FILE=" + WEB + "gone.mp3 ERROR_MESSAGE=HTTP 404"));
        assertEquals(CacheItem.Status.ERROR, cache().getStatus(WEB + "gone.mp3"));
    }

    @Test
    public void downloaderReplacesAnExistingFileOnlyWithOverwrite() throws IOException {
        // A file holding the text old is put where the cache would store the drum.
        File target = new File(cache().generateFilePath(DRUM));
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), "old".getBytes("UTF-8"));
        // FileDownloader is started directly with a target path and autoplay, without going
        // through the cache service.
        String start = "service FileDownloader com.cyrevik.zad_ssaim.FileDownloader.action.DOWNLOAD"
                + EXTRA + "FROM_URI=" + DRUM + EXTRA + "TO_PATH=" + target + EXTRA + "AUTOPLAY=true";
        String screen = run(start + " & wait 1500");
        // Without OVERWRITE the downloader still reports DOWNLOADED and echoes its extras, but
        // leaves the old bytes in place.
        assertTrue(screen, screen.contains("FileDownloader.broadcast.DOWNLOADED FROM_URI=" + DRUM + " TO_PATH=" + target + " AUTOPLAY=true"));
        assertEquals("old", new String(bytes(target.getPath()), "UTF-8"));

        // With OVERWRITE=true the same request replaces them with the served file.
        run(start + EXTRA + "OVERWRITE=true", "wait 1500");
        assertArrayEquals(bytes("stubs/web/drum.mp3"), bytes(target.getPath()));
    }

    @Test
    public void loadQueuedBehindASaveStartsWhenTheSaveEnds() {
        // The map holding the downloaded drum is first saved under the screen's file name.
        run("context 12 2", "wait 1500", intent("SAVE_CACHE", "FILENAME=Audio24927_cache.dat"));
        // A file never saved loads as an empty map.
        String screen = run(intent("LOAD_CACHE", "FILENAME=other.dat"));
        assertTrue(screen, screen.contains("AudioCache.broadcast.LOADED FILENAME=other.dat"));
        // Loading other.dat replaced the whole map, so the drum entry is gone.
        assertFalse(cache().contains(DRUM));

        // The started service outlives the leave; binding again saves other.dat, then loads the
        // screen's file.
        screen = run("leave", "return");
        int saved = screen.indexOf("AudioCache.broadcast.SAVED FILENAME=other.dat");
        int loaded = screen.indexOf("AudioCache.broadcast.LOADED FILENAME=Audio24927_cache.dat");
        // Both broadcasts must appear, and the load's must come after the save's.
        assertTrue(screen, saved >= 0 && loaded > saved);
        assertTrue(host.activity().getFileStreamPath("other.dat").exists());
        assertEquals("Audio24927_cache.dat", cache().loadedFileName);
        // No load is left pending once the queued one has run.
        assertEquals("", cache().pendingLoadFileName);
        assertTrue(cache().isDownloaded(DRUM));
    }

    @Test
    public void damagedCacheFileLeavesTheMapAsItIs() throws IOException {
        run("context 12 2", "wait 1500");
        // bad.dat holds bytes the loader can't read as a cache.
        Files.write(host.activity().getFileStreamPath("bad.dat").toPath(), new byte[] {0, 0, 0, 9});
        String screen = run(intent("LOAD_CACHE", "FILENAME=bad.dat"));
        assertTrue(screen, screen.contains("AudioCacheLoader.broadcast.ERROR FILENAME=bad.dat")
                && screen.contains("AudioCache.broadcast.ERROR"));
        // The failed load keeps the previously loaded file name and its map, with the drum still
        // downloaded.
        assertEquals("Audio24927_cache.dat", cache().loadedFileName);
        assertTrue(cache().isDownloaded(DRUM));
    }

    @Test
    public void cacheMapWritesAndReadsItsItemsAndTellsOnlyRealStatusChanges() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        List<String> told = new ArrayList<>();
        // Each notification is recorded as uri and status, so the list shows which calls told the
        // listener.
        map.setListener((uri, status) -> told.add(uri + " " + status));
        map.setStatus(DRUM, CacheItem.Status.QUEUED);
        // The repeated QUEUED is no change and is not told; of the calls below, only the new
        // status from setProgressAndStatus is told, while path, downloaded flag and progress are
        // stored without notice.
        map.setStatus(DRUM, CacheItem.Status.QUEUED);
        map.setProgressAndStatus(DRUM, 7, CacheItem.Status.DOWNLOADED);
        map.setFilePath(DRUM, "/a/drum.mp3");
        map.setDownloaded(DRUM, true);
        // setProgress on an unknown uri creates its item.
        map.setProgress(WHISTLE, 3);
        assertEquals("[" + DRUM + " QUEUED, " + DRUM + " DOWNLOADED]", told.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The map is written and read back through data streams to check that each field survives.
        map.write(new DataOutputStream(out));
        AudioCacheMap read = AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        CacheItem drum = read.getItem(DRUM);
        assertEquals(CacheItem.Status.DOWNLOADED, drum.status);
        assertEquals(7, drum.progress);
        assertEquals("/a/drum.mp3", drum.filePath);
        assertTrue(drum.downloaded);
        assertTrue(read.contains(WHISTLE));
        assertEquals(3, read.getItem(WHISTLE).progress);
        // An item made only by setProgress keeps status NONE after the round trip.
        assertEquals(CacheItem.Status.NONE, read.getItem(WHISTLE).status);
    }
}
