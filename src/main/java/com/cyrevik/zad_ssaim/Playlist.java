/*
 * Holds a soundboard playlist: its descriptive fields, its play modes, its list of AudioItem
 * entries and a cursor that is -1 when no track is current. next() and previous() move the cursor
 * according to the repeat mode. checkState() lets callers make sure shared instances are used only
 * on the main thread. PlaylistExpander turns a screen's parallel resource arrays into a new
 * Playlist and can download .m3u and .pls lists over HTTP. PlaylistFile stores a Playlist as one
 * JSON object in an app-private file and reads it back into a fresh instance, which the copying
 * constructor can take over. playbackState is kept out of both the file and the copy.
 */
package com.cyrevik.zad_ssaim;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one soundboard screen with its cursor and modes. The screen and the playback
 * service share one instance once the service holds it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the cursor moves on: by hand, or because the track ended by itself.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum Source { MANUAL }

    /**
     * Both writing and reading use this charset, so a saved file always decodes with the same
     * encoding it was written in.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    String id;
    String title;
    String url;
    String folder;
    String description;
    String category;
    String author;
    String language;
    String ownerClassName;
    Source source = Source.MANUAL;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Whether the service moves on to another track when one ends.
     */
    boolean advanceMode = true;
    RepeatMode repeatMode = RepeatMode.OFF;
    long lastModified;
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The state of the player for the current track; the service keeps it up to date.
     */
    AudioService.State playbackState = AudioService.State.Stopped;
    /**
     * -1 means no current track. Other values are kept within 0..size()-1 by setCurrentIndex, next
     * and previous.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Copies a playlist read back by PlaylistFile.read().
     */
    Playlist(PlaylistFile file, Context context) {
        // file.data must already be set, as it is after a successful read(). Otherwise the copy
        // has nothing to read from.
        copy(file.data, this);
    }

    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.title = from.title;
        to.url = from.url;
        to.folder = from.folder;
        to.description = from.description;
        to.category = from.category;
        to.author = from.author;
        to.language = from.language;
        to.ownerClassName = from.ownerClassName;
        to.source = from.source;
        to.shuffleMode = from.shuffleMode;
        to.advanceMode = from.advanceMode;
        to.repeatMode = from.repeatMode;
        to.lastModified = from.lastModified;
        // The list itself is copied, so adding or removing items on one playlist leaves the other
        // unchanged. The AudioItem objects are still shared.
        to.items = new ArrayList<AudioItem>(from.items);
        // The index is copied directly, without going through setCurrentIndex's range check.
        to.currentIndex = from.currentIndex;
    }

    /**
     * Playlists are shared with the playback service and changed on the main thread only.
     */
    static void checkState() {
        // The main thread is the only one allowed, so callers on the expander or file threads fail
        // here.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared and changed on the main thread");
        }
    }

    /**
     * True when the screen's track types name a playlist address to expand.
     */
    static boolean isExpandable(Context context) {
        // Returns on the first type name that maps to PLAYLIST. An empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio24927_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two playlists are the same list when they carry the same id.
     */
    boolean matches(Playlist other) {
        // ObjectUtils.equal treats two nulls as equal, so two playlists without an id match each
        // other. A null other never matches.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        // On an empty list no index is valid, so getItem and getUri give null for any index.
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An out-of-range index is silently ignored. With 3 items, setCurrentIndex(3) keeps the
        // old index, while -1 always clears it.
        if (isValidIndex(index) || index == -1) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        // The -1 guard means that "no current track" never counts as current, even when -1 is
        // passed.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track. ONE_TRACK repeats the track only when it ended by itself,
     * ALL_TRACKS wraps around, OFF stops at the end. With no current track the first one is taken.
     *
     * @return false when there is no track to move to
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // With nothing current, the first track is taken whatever the repeat mode or the
            // reason.
            currentIndex = 0;
            return true;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            // The index stays the same and true is returned, so the caller plays the same track
            // again. A MANUAL advance skips this step.
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the last of 3 items (index 2), ALL_TRACKS wraps to 0. OFF, and ONE_TRACK with a
        // MANUAL reason, return false and leave the index at 2.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; ALL_TRACKS wraps around to the last one, the other modes stop
     * at the first.
     *
     * @return false when there is no track to move to
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // With nothing current, previous also starts at the first track, not the last.
            currentIndex = 0;
            return true;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // At index 0, ALL_TRACKS jumps to size()-1. ONE_TRACK is treated like OFF here.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * The whole playlist with the time it was written, kept as JSON in a private file.
     */
    public static class PlaylistFile {

        public enum FileState { NONE, LOADING, SAVING, DONE, CANCELLED, ERROR }

        /**
         * volatile so that a state change from another thread, such as CANCELLED, is seen by the
         * loop of a read() in progress.
         */
        volatile FileState state = FileState.NONE;
        long timestamp;
        Playlist data;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            data = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        void write(DataOutputStream out) throws IOException {
            // The time is also kept in this object, so the caller can see the stamp that was just
            // saved.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // org.json's put drops a key when its value is null. read() therefore uses
                // optString with a null fallback for these fields.
                json.put("id", data.id);
                json.put("title", data.title);
                json.put("url", data.url);
                json.put("folder", data.folder);
                json.put("description", data.description);
                json.put("category", data.category);
                json.put("author", data.author);
                json.put("language", data.language);
                json.put("ownerClassName", data.ownerClassName);
                json.put("source", data.source.name());
                json.put("shuffleMode", data.shuffleMode.name());
                json.put("advanceMode", data.advanceMode);
                json.put("repeatMode", data.repeatMode.name());
                json.put("lastModified", data.lastModified);
                // The raw index is saved, and read() checks it again through setCurrentIndex.
                json.put("currentIndex", data.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : data.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                json.put("items", array);
                // The whole file is the one JSON text, with no header or length, and read() parses
                // everything it reads as that text.
                out.write(json.toString().getBytes(UTF_8));
            } catch (JSONException e) {
                // Wrapping the exception means callers only have to handle IOException.
                throw new IOException(e);
            }
        }

        /**
         * Reads a file written by write(). A missing file throws FileNotFoundException, a damaged
         * one IOException; a cancel stops the read and leaves the state CANCELLED.
         */
        void read(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            // Files are looked up in the app's private storage by this name.
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The cancel check runs once per 4096-byte chunk. Returning here leaves data
                    // and timestamp unchanged and the state CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                // The file is parsed into a new Playlist, so a parse that fails partway never
                // changes the current data.
                Playlist playlist = new Playlist();
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.url = json.optString("url", null);
                playlist.folder = json.optString("folder", null);
                playlist.description = json.optString("description", null);
                playlist.category = json.optString("category", null);
                playlist.author = json.optString("author", null);
                playlist.language = json.optString("language", null);
                playlist.ownerClassName = json.optString("ownerClassName", null);
                // Enum fields use valueOf, so an unknown name throws IllegalArgumentException,
                // which is caught below as a damaged file.
                playlist.source = Source.valueOf(json.getString("source"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.advanceMode = json.getBoolean("advanceMode");
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.lastModified = json.getLong("lastModified");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.getString("title"),
                            entry.getString("description"), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.getString("artist");
                    item.album = entry.getString("album");
                    item.year = entry.getString("year");
                    playlist.items.add(item);
                }
                // A saved index that is now out of range is dropped. With 3 items, a saved 5
                // leaves the new playlist at -1.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                data = playlist;
                timestamp = json.getLong("timestamp");
                // A cancel that arrives during parsing still keeps the parsed data, but the state
                // stays CANCELLED.
                if (!isCancelled()) {
                    state = FileState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.ERROR;
                throw new IOException("Damaged playlist file " + filename, e);
            }
        }
    }

    /**
     * Builds a playlist from a screen's four track arrays. expand() also fetches the .m3u and .pls
     * entries and puts their tracks in their place; build() leaves such entries out.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, FROM_RESOURCES, RUNNING, DONE, CANCELLED }

        /**
         * volatile because cancel() may run on another thread while expand() checks the state
         * between entries.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        String id;
        String title;
        String description;
        String category;
        String author;
        String language;
        String ownerClassName;
        Source source = Source.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private Playlist playlist;
        /**
         * Only set while fetch() is reading, so cancel() can disconnect a download that is in
         * progress.
         */
        private volatile HttpURLConnection connection;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The playlist takes the title of the screen that builds it.
         */
        PlaylistExpander(Context context) {
            // id is left null, so makePlaylist gives this playlist an empty folder.
            this.title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "";
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept as given. files sets the number of tracks, and entry() fills in
            // "" where another array is shorter.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        void cancel() {
            // The state is set before disconnecting, so a fetch interrupted by the disconnect
            // finds the expander already cancelled.
            state = ExpanderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                // Closing the connection ends a fetch that is blocked on the network, rather than
                // waiting out its 10-second timeout.
                current.disconnect();
            }
        }

        Playlist getPlaylist() {
            return playlist;
        }

        /**
         * Builds the playlist from the tracks as they are; playlist addresses are left out.
         */
        Playlist build() {
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length; i++) {
                // build() neither reads nor changes state, so it also works after a cancel.
                AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            playlist = makePlaylist(items);
            return playlist;
        }

        /**
         * Builds the playlist, fetching each playlist address and putting its tracks in its place.
         * An address that can't be fetched is left out. After a cancel getPlaylist() gives null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            // A cancel before the start returns without building, and the previous playlist, if
            // any, stays in place.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            // Cancellation is checked before each entry, so at most the entry in progress finishes
            // after a cancel.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        // Failure here includes a bad address found inside the list, so one
                        // unusable line drops that whole fetched playlist while other entries are
                        // kept.
                        items.addAll(fetch(files[i], entry(descriptions, i)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            if (!isCancelled()) {
                // After a cancel the result is discarded and the state stays CANCELLED.
                playlist = makePlaylist(items);
                state = ExpanderState.DONE;
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // A null or short array gives "". With titles of length 2, index 3 yields "".
            return array != null && index < array.length ? array[index] : "";
        }

        private Playlist makePlaylist(List<AudioItem> items) {
            Playlist result = new Playlist();
            result.id = id;
            result.title = title;
            // Bundled sounds lie in the assets folder named by the first part of the id.
            result.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
            result.description = description;
            result.category = category;
            result.author = author;
            result.language = language;
            result.ownerClassName = ownerClassName;
            result.source = source;
            result.shuffleMode = shuffleMode;
            result.repeatMode = repeatMode;
            result.lastModified = System.currentTimeMillis();
            // advanceMode is left at its default of true and the cursor at -1, so no track is
            // current yet.
            result.items = items;
            return result;
        }

        /**
         * Reads an .m3u or .pls playlist from the web. Its entries are web files, titled by the
         * playlist (an "#EXTINF:-1,Artist - Title" line or a TitleN key) or by their file name.
         */
        private List<AudioItem> fetch(String address, String description) throws IOException {
            URL base = new URL(address);
            HttpURLConnection current = (HttpURLConnection) base.openConnection();
            // Published before connecting, so cancel() can reach the connection during the request
            // and the read.
            connection = current;
            List<String> lines = new ArrayList<String>();
            try {
                current.setConnectTimeout(10000);
                current.setReadTimeout(10000);
                if (current.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + current.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), UTF_8));
                String line;
                // Lines read before a cancel are kept and parsed, but expand() then discards the
                // result.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    lines.add(line.trim());
                }
            } finally {
                current.disconnect();
                // Cleared so that a later cancel() does not disconnect a connection that has
                // already finished.
                connection = null;
            }
            List<AudioItem> found = new ArrayList<AudioItem>();
            // The .pls format is recognised only by a first line of "[playlist]", in any letter
            // case. Anything else is parsed as .m3u.
            boolean pls = !lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]");
            String pendingTitle = null;
            for (String line : lines) {
                if (pls) {
                    String lower = line.toLowerCase(Locale.US);
                    if (lower.startsWith("file") && line.indexOf('=') > 0) {
                        String key = line.substring(4, line.indexOf('='));
                        String trackTitle = plsValue(lines, "title" + key);
                        found.add(webItem(base, line.substring(line.indexOf('=') + 1).trim(), trackTitle, description));
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:-1,Artist - Title" gives "Artist - Title", which applies to the
                    // next address line only.
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    found.add(webItem(base, line, pendingTitle, description));
                    pendingTitle = null;
                }
            }
            return found;
        }

        private static String plsValue(List<String> lines, String key) {
            for (String line : lines) {
                int equals = line.indexOf('=');
                // Keys are compared without regard to letter case, and the first match wins. A
                // missing key gives null, and webItem then falls back to the file name.
                if (equals > 0 && line.substring(0, equals).equalsIgnoreCase(key)) {
                    return line.substring(equals + 1).trim();
                }
            }
            return null;
        }

        private static AudioItem webItem(URL base, String location, String label, String description)
                throws IOException {
            String address = new URL(base, location).toString();
            String artist = "";
            String trackTitle = label;
            // The label is split at the first " - ": "Artist - Title" gives the artist "Artist"
            // and the title "Title".
            if (label != null && label.contains(" - ")) {
                artist = label.substring(0, label.indexOf(" - ")).trim();
                trackTitle = label.substring(label.indexOf(" - ") + 3).trim();
            }
            if (trackTitle == null || trackTitle.length() == 0) {
                trackTitle = address.substring(address.lastIndexOf('/') + 1);
            }
            AudioItem item = new AudioItem(address, trackTitle, description, AudioItem.Type.WEB_FILE);
            item.artist = artist;
            return item;
        }
    }
}
