/*
 * Keeps one Playlist and at most one MediaPlayer: play() releases the old player, announces the
 * new track, picks a data source and prepares it asynchronously, then onPrepared starts playback
 * and the position loop while onCompletion and onError move on or stop. Every state change passes
 * through setState, which also copies the state into the playlist. The repeat mode lives in the
 * playlist once one is set and in a field of the service before that. The cache receiver lets a
 * finished download start its track.
 */
package com.cyrevik.zad_ssaim;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled asset under the playlist folder, a
 * web file (its cached copy once downloaded) or a live stream by its address. When a track ends
 * it moves on by the repeat mode. Subclasses name the actions they answer in onStartCommand.
 * Every change is broadcast with CATEGORY_DEFAULT: STATE_CHANGED, POSITION_CHANGED (each second
 * while playing), TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String BROADCAST = "com.cyrevik.zad_ssaim.broadcast.";
    private static final String EXTRA = "com.cyrevik.zad_ssaim.extra.";

    /**
     * The kind of screen that drives the player; sent with each state change.
     */
    public int playerType;
    /**
     * Null until setPlaylist; until then onStartCommand answers only pause and stop.
     */
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Read only by setPlaylist; the cache receiver goes by the AUTOPLAY extra of each broadcast
     * instead.
     */
    private boolean autoPlay;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * Created with the service on the main thread, so the position loop and its broadcasts run
     * there.
     */
    private final Handler handler = new Handler();
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while Playing, so a pause or stop ends the loop at its next
            // run.
            if (state == State.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Plays a track from its file once the audio cache has it and autoplay was asked for.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Downloads without autoplay, or arriving before any playlist, are ignored.
            if (!intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) || playlist == null || uri == null) {
                return;
            }
            // The first playlist entry whose address equals FROM_URI exactly is played; no match
            // does nothing.
            for (int i = 0; i < playlist.size(); i++) {
                if (uri.equals(playlist.getUri(i))) {
                    play(i);
                    return;
                }
            }
        }
    };

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getPreviousAction();

    public abstract String getNextAction();

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("com.cyrevik.zad_ssaim.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 the flag keeps other apps from sending to this receiver; older releases take
        // no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first so a late cache broadcast cannot call play() while the player is
        // being released.
        unregisterReceiver(cacheReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /**
     * A play intent names its track in TRACK_INDEX; the paused current track resumes, the playing
     * one goes on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist == null || action == null) {
            return START_NOT_STICKY;
        } else if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // When the playlist rejects the index, the current index is used, raised to 0 if
            // negative: no extra and current index -1 give track 0.
            if (!playlist.isValidIndex(index)) {
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            // Same index and same address means the loaded track: a stopped one restarts and a
            // preparing one is left alone; any other track starts from its beginning.
            boolean current = playlist.isCurrentIndex(index) && AudioItem.isSameTrack(currentItem, playlist.getItem(index));
            if (current && state == State.Paused) {
                resume();
            } else if (!current || state == State.Stopped) {
                play(index);
            }
        } else if (action.equals(getPreviousAction())) {
            // previous() and next() move the playlist's current index themselves; a false result
            // leaves playback untouched.
            if (playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts the track at this index of the playlist from its beginning.
     */
    void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // No playlist or no item for the index leaves everything as it was.
        if (item == null) {
            return;
        }
        // The index is committed and the old player released before anything can fail, so a failed
        // start leaves the new track current and the service Stopped.
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "CURRENT_ITEM", item));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder when it has one: folder
                // "music" and address "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(cachedPath(item));
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * The downloaded copy of a web file, else its address.
     */
    private static String cachedPath(AudioItem item) {
        if (item.isDownloadable()) {
            // A fresh map serves because generateFilePath depends only on the address and the
            // storage directory; the file's presence on disk is the only check, not the cache's
            // downloaded flag.
            String path = new AudioCacheMap().generateFilePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return item.uri;
    }

    private void fail(AudioItem item, String reason) {
        releasePlayer();
        setState(State.Stopped);
        // The message fills unable_to_play with the track's title, or its address when untitled,
        // and the reason.
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, item.toString(), reason)));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.Playing);
        // Removing a pending run first keeps a second prepare from starting a second loop.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * A track that ends by itself moves the playlist on by its repeat mode; at the end of the
     * list playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With advanceMode off, or when next() refuses, playback stops after each track.
        if (playlist != null && playlist.advanceMode && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem, "error " + what + ", " + extra);
        // True marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void pause() {
        // Only a Playing track pauses; a pause while Preparing is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(State.Playing);
        handler.post(positionUpdater);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * Puts the player back to the start of the track.
     */
    void reset() {
        // Only Playing or Paused have a prepared player to seek; the position is broadcast at once
        // instead of at the next tick.
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(0);
            broadcastPosition();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private void broadcastPosition() {
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getSeekPosition()));
    }

    private static Intent broadcast(String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The position in the current track in milliseconds, -1 when no track is loaded.
     */
    int getSeekPosition() {
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        // Preparing counts as playing, so a live stream still buffering already reports as
        // streaming.
        return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
    }

    State getPlaybackState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean hasNowPlaying() {
        return currentItem != null && state != State.Stopped;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Artist "A" with title "T" gives "A - T"; with no artist, toString gives the title or
        // else the address.
        return currentItem.artist.length() > 0 ? currentItem.artist + " - " + currentItem : currentItem.toString();
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * With autoplay on, a playlist handed over while nothing plays starts at its current track.
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a playlist whose current track is the loaded one takes over the live state; any
        // other keeps the state it carried.
        if (playlist != null && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            playlist.playbackState = state;
        }
        if (autoPlay && state == State.Stopped && playlist != null && playlist.size() > 0) {
            // A negative current index starts the first track.
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }
}
