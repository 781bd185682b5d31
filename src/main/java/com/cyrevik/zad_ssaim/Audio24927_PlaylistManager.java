/*
 * Runs playlist load, expand and save requests as a queued background service, and reports each
 * outcome both by broadcast and by a status persisted in private shared preferences. The action of
 * each intent picks a branch in onHandleIntent. LOAD reads a file through a PlaylistFile and
 * checks its age. EXPAND builds a new playlist from string-array resources with a PlaylistExpander
 * and may then save it. SAVE writes the current playlist. Results go into the static
 * currentPlaylist, while the static status helpers read the persisted status. A CANCEL intent is
 * caught in onStartCommand, which flags the running file store and expander so the worker can
 * notice after its call returns.
 */
package com.cyrevik.zad_ssaim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; that is why the shared per-instance fields
 * below are volatile.
 */
public class Audio24927_PlaylistManager extends IntentService {

    /**
     * Broadcast actions
     */
    public static final String BROADCAST_ERROR =
        "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when loading finishes without a playlist and without being cancelled; its status extra
     * carries whatever status loading left behind, such as STALE or NOT_FOUND.
     */
    public static final String BROADCAST_NOT_LOADED =
        "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Intent actions
     */
    private static final String ACTION_LOAD =
        "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.action.SAVE";
    /**
     * Never processed from the queue: onStartCommand acts on it at once so it can interrupt work
     * already running on the worker thread.
     */
    private static final String ACTION_CANCEL =
        "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.action.CANCEL";

    /**
     * Intent extras
     */
    private static final String EXTRA_FILENAME =
        "com.cyrevik.zad_ssaim.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
        "com.cyrevik.zad_ssaim.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.cyrevik.zad_ssaim.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.cyrevik.zad_ssaim.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.cyrevik.zad_ssaim.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.cyrevik.zad_ssaim.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.cyrevik.zad_ssaim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.cyrevik.zad_ssaim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cyrevik.zad_ssaim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * setStatus writes the status name under PREF_STATUS in this file, so the static readers can
     * learn the state without a reference to the service instance.
     */
    private static final String SHARED_PREFERENCES_FILE_NAME =
        "com.cyrevik.zad_ssaim.Audio24927.PlaylistManager";
    private static final String PREF_STATUS =
        "STATUS";

    /**
     * Currently loaded or expanded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * File loaded or saved
     */
    private volatile Playlist.PlaylistFile fileStore;

    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Has current action been cancelled?
     */
    private volatile boolean cancelled;


    public Audio24927_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio24927_PlaylistManager.class.getSimpleName());
    }

    /**
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     *
     * @param context: Context in which this method is called
     *
     * @return The status of this service, retrieved from a preference setting.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN until setStatus has stored something; setStatus stores newStatus.name(),
        // so valueOf maps the string back to the same constant.
        PlaylistStatus status =  PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status =
                PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     *
     * @param context: Context in which this method is called
     *
     * @return If this service is in the expanding status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * @param context: Context in which this method is called
     *
     * @return If this service is in the loading or expanding status.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because an expand replaces currentPlaylist just as a load
        // does.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * @param context: Context in which this method is called
     *
     * @return If this service is in the saving or expanding status. (This takes into account that
     * playlists will be saved after expanding if so requested.)
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A file store is left untouched while the status is SAVING, so only a load or save that
        // is still in progress under any other status gets marked cancelled here.
        if (status != PlaylistStatus.SAVING
            && fileStore != null
            && (fileStore.state == Playlist.PlaylistFile.FileState.LOADING
                || fileStore.state == Playlist.PlaylistFile.FileState.SAVING)) {
            // Cancel a partially loaded or saved playlist file
            fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null
            && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            // Cancel an unfinished expander
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,1000 * 60 * 60 * 24);
                final Playlist playlist;
                if (file != null && !"".equals(file)) {
                    playlist = loadPlaylist(file, maxAge);
                    // Cancel can arrive from the main thread while loadPlaylist is blocked, so all
                    // three flags are checked only after it returns. The cancelled check also
                    // catches a cancel that came before this intent started.
                    if (cancelled
                        || fileStore != null && fileStore.isCancelled()
                        || expander != null && expander.isCancelled()) {
                        // Loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (playlist != null) {
                        // Status stays FRESH, as loadPlaylist set it on success.
                        currentPlaylist = playlist;
                        // Broadcast intent
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, file);
                        sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, file);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a file store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                 setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Expanding works from the playlist that is already loaded; with none, the else
                // branch at the end reports ERROR_EXPANDING with no filename or id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Resources res = getResources();
                    playlistId = oldPlaylist.id;
                    // Retrieve resources as arrays of strings...
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Save playlist only if requested and the filename is not empty...
                    final boolean savePlaylist =
                        !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Catches a cancel that arrived before expansion began; no expander is created
                    // in that case.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        playlist = null;
                    } else if (oldPlaylist != null && res != null) {
                        expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descr = res.getStringArray(descrResId);
                            String[] types = res.getStringArray(typesResId);
                            // Copy current playlist's metadata...
                            expander.description = oldPlaylist.description;
                            expander.category = oldPlaylist.category;
                            expander.author = oldPlaylist.author;
                            expander.language = oldPlaylist.language;
                            playlist = expander.expand(files, titles, descr, types).getPlaylist();
                        }
                    }

                    // Here isCancelled reflects a cancel delivered through onStartCommand while
                    // expand was running.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            // Broadcast intent
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see that
                        // broadcast first. savePlaylist then moves the status to SAVING and on to
                        // SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, or a null or empty filename, savePlaylist skips
                // writing and reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel action is handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /**
         * Special handling of ACTION_CANCEL as this requires quick action, bypassing the
         * intent queue in onHandleIntent()...
         */
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The worker may be blocked in read, write or expand, so these flags are the only way
            // it learns of the cancel. stopSelf then leads to onDestroy.
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues the intent; when onHandleIntent reaches it, the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String filename, long maxAge) {
        // Load playlist from file previously persisted with PlaylistFile.write()
        // (If file is stale, playlist loading fails.)
        Playlist playlist = null;

        fileStore = new Playlist.PlaylistFile();
        // Read from file
        if (fileStore != null) {
            try {
                // The time is taken before reading, so the time spent reading is not counted
                // toward the file's age.
                long now = System.currentTimeMillis();
                fileStore.read(this, filename);
                if (!fileStore.isCancelled() && fileStore.state != Playlist.PlaylistFile.FileState.ERROR) {
                    // A read that was cancelled or ended in the ERROR state leaves playlist null
                    // and the status unchanged.
                    long age = now - fileStore.timestamp;
                    // Is playlist file stale?
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        // Playlist age is OK: Copy data to destination data structures...
                        playlist = new Playlist(fileStore, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
            && filename != null && !"".equals(filename)) {
            // Save playlist file
            setStatus(PlaylistStatus.SAVING);
            // Create a file representation of the current playlist.
            fileStore = new Playlist.PlaylistFile(playlist);
            // A final local copy keeps this method working on one object, even though fileStore is
            // a shared volatile field.
            final Playlist.PlaylistFile file = fileStore;
            try {
                if (file != null) {
                    // Marking the state SAVING lets onStartCommand and onDestroy tell that a write
                    // is in progress.
                    file.state = Playlist.PlaylistFile.FileState.SAVING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(
                                    new BufferedOutputStream(
                                        openFileOutput(filename, Context.MODE_PRIVATE)));
                        file.write(out);
                        file.state = Playlist.PlaylistFile.FileState.DONE;
                    } catch (IOException ioe) {
                        // The state is set to ERROR before the rethrow so that observers of the
                        // file store see the failure; the outer catch then reports it.
                        file.state = Playlist.PlaylistFile.FileState.ERROR;
                        throw ioe;
                    } finally {
                        if (out != null) {
                            // Flush sits in finally so buffered bytes reach the file. The inner
                            // finally closes the stream even if flush throws, and a flush failure
                            // still goes to the outer catch.
                            try {
                                // Write buffer to file...
                                out.flush();
                            } catch (IOException ioee) {
                                throw ioee;
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // Reached only when both write and flush succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast intent
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
                // Returning here on success skips the error report below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or any IOException from opening,
        // writing, flushing or closing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void setStatus(PlaylistStatus newStatus) {
        // Persist the status set in SharedPreferences
        status = newStatus;
        SharedPreferences prefs =
            getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }


    /**
     * Read by onDestroy on the main thread and written by the worker, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status that explains the failure, plus a filename or playlist id only
        // when the caller knew one.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
