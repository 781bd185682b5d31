/*
 * Shows a list of audio tracks, plays them through a bound playback service and keeps their
 * download state in step with a bound cache service. onCreate builds the playlist from resource
 * arrays, or, when it is expandable, a playlist manager service loads or expands it and its
 * broadcasts replace the list later. onStart binds both services and registers four receivers, and
 * onStop undoes all of it. The audio connection then hands the playlist to the playback service
 * through onServiceReady. Track info flows from pendingItem to progress dialog 3, then to a tag or
 * stream fetch started in onPrepareDialog, and ends in dialog 2.
 */
package com.cyrevik.zad_ssaim;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio24927
extends AndromoActivity
implements View.OnClickListener,
TrackListAdapter.OnTrackSelectedListener,
TrackListAdapter.OnCreateItemContextMenuListener {
    private static boolean autoplayEnabled = true;
    /**
     * One helper is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached, passing the string "material".
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
    /**
     * This is the list shown on screen and the one handed to the playback service. onServiceReady
     * replaces it with the service's matching copy, and PlaylistManagerReceiver replaces it when a
     * load or expansion finishes, so code should read the field afresh rather than hold an older
     * reference.
     */
    private Playlist playlist;
    /**
     * serviceBound is set only by the connection callback. serviceStartRequested marks a bind
     * already asked for, so onStart does not bind a second time while its own or playTrack's
     * request is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * On connection the service is taken from the binder and onServiceReady merges the playlists.
     * Disconnection clears only serviceBound. audioService keeps its last reference until
     * onDestroy, so a non-null audioService does not by itself mean the service is bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to LocalBinder, so this connection must only be passed to
            // bindService for the playback service.
            Audio24927.this.audioService = (AudioService)((LocalBinder)iBinder).serviceRef.get();
            Audio24927.this.serviceBound = true;
            // This runs after both fields are set, because onServiceReady reads audioService and
            // may start playback.
            Audio24927.this.onServiceReady();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio24927.this.serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection it makes sure the cache service holds this activity's cache file. It then
     * starts a CacheSyncTask that reconciles cache entries with the playlist. Disconnection drops
     * cacheTask but leaves a running task alone.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio24927.this.audioCacheService = (AudioCacheService)((LocalBinder)iBinder).serviceRef.get();
            Audio24927.this.cacheBound = true;
            AudioCacheService audioCacheService = Audio24927.this.audioCacheService;
            // Each activity class has its own cache file; here the name is Audio24927_cache.dat.
            String fileName = "Audio24927" + "_cache" + ".dat";
            if (fileName.length() > 0) {
                // There are three cases. If nothing is loaded yet, this file is loaded now. If
                // another file is loaded, this one is recorded as pending and the other is saved
                // first. If this file is already loaded, any pending name is cleared. For example,
                // with loadedFileName "Other_cache.dat" the call is saveCache("Other_cache.dat")
                // and pendingLoadFileName becomes this file's name.
                if (audioCacheService.loadedFileName != null && audioCacheService.loadedFileName.length() != 0) {
                    if (!fileName.equals(audioCacheService.loadedFileName)) {
                        audioCacheService.pendingLoadFileName = fileName;
                        audioCacheService.saveCache(audioCacheService.loadedFileName);
                    } else {
                        audioCacheService.pendingLoadFileName = "";
                    }
                } else {
                    audioCacheService.loadCache(fileName);
                }
            }
            // Both fields point to the same task. onStop and AudioCacheServiceReceiver cancel it
            // through cacheSyncTask, while the disconnect callback clears only cacheTask.
            Audio24927.this.cacheTask = Audio24927.this.cacheSyncTask = new CacheSyncTask();
            // The activity must be set before execute, since doInBackground reads every field
            // through it.
            Audio24927.this.cacheSyncTask.activity = Audio24927.this;
            Audio24927.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio24927.this.cacheBound = false;
            Audio24927.this.cacheTask = null;
        }
    };
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * These fields hold the contents of the track-info dialog (id 2). onTrackInfoReady,
     * TrackInfoLoadListener and TrackInfoFallbackRunnable fill them. onPrepareDialog shows them
     * and hides any section whose text is null or empty. onSaveInstanceState keeps them across
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the track whose info is being fetched while progress dialog 3 is up. It is saved in
     * the bundle, so a recreated activity shows dialog 3 and fetches again. onTrackInfoReady, the
     * listeners, cancelling the dialog and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * This is the running fetch, or null. onDestroy and cancelling dialog 3 cancel it.
     * PlaylistManagerReceiver reopens dialog 3 only when pendingItem is set and this is null,
     * which is the state left when onPrepareDialog found no playlist for an asset.
     */
    TrackInfoTask metadataTask;
    /**
     * This is the address of the stream whose status fetch last failed as unreachable or not a
     * status page, written by ShoutcastInfoListener. onPrepareDialog skips a new fetch for that
     * address. volatile makes a write from another thread visible to the thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * This is true when Playlist.isExpandable reports that the list goes through the playlist
     * manager. In that case onStop saves the list, onRestart reloads or re-expands it, and the
     * refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When this is set, the first track starts as soon as the playlist and service are both ready,
     * in refreshTrackList or onServiceReady, and the flag is cleared afterwards. onCreate resets
     * it.
     */
    private boolean autoStartPending;
    /**
     * This is set just before a configuration change recreates the activity, so onDestroy and
     * onUserLeaveHint leave playback running in that case. onPause resets it.
     */
    private boolean configChanging;
    private MenuItem refreshMenuItem;
    /**
     * This records a spinner request made before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds the flag set, and the value is kept in
     * the bundle.
     */
    private boolean progressWhenReady;
    /**
     * This decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int lastSeekSentinel = -536870913;
    /**
     * These switch the ringtone, notification, alarm and share entries in each track's context
     * menu, and onContextItemSelected checks them again before acting. showShareAction controls
     * the toolbar share action.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private boolean trackInfoBlinkVisible = false;
    private int toolbarColor;
    private String statusText;
    /**
     * This is read from PodcastPreferences in onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * This is the position of this class in R.array.activity_000_classes, computed once in
     * onCreate, or -1 when absent. Share text uses it to look up the activity title.
     */
    int activityIndex = -1;
    /**
     * These keep a set-as request across the permission dialogs. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and it doubles as the runtime permission request code; the
     * index is the chosen track. Both are -1 when nothing is pending and are cleared together on
     * every outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private int lastVolumeSentinel = -536870913;
    /**
     * The handler is created on the thread that constructs the activity, the main thread, so
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips timeCurrentView between visible and invisible, and does nothing until that
     * view has been found.
     */
    private PeriodicRunnable trackInfoBlinker = new PeriodicRunnable(new Runnable(){

        @Override
        public final void run() {
            if (Audio24927.this.timeCurrentView != null) {
                if (Audio24927.this.trackInfoBlinkVisible) {
                    Audio24927.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio24927.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio24927.this.trackInfoBlinkVisible = !Audio24927.this.trackInfoBlinkVisible;
            }
        }
    });
    /**
     * This is the display rotation recorded in onCreate. onPause treats an unchanged rotation as
     * the user leaving and stops playback. The value -1 never matches a real rotation.
     */
    private int lastRotation = -1;
    /**
     * This copies the service's seek position to the seek bar and time label. It re-posts itself
     * on the seek bar every 1000 ms while the service reports playing, so the loop ends by itself
     * once playback stops or pauses. It does nothing while the service or seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio24927.this.audioService == null) {
                return;
            }
            if (Audio24927.this.seekBar == null) {
                return;
            }
            int position = Audio24927.this.audioService.getSeekPosition();
            // A position of -1 means the service has none: the label reads "0:00" and the seek bar
            // gets -1, which SeekBar clamps to its minimum.
            if (position != -1) {
                Audio24927.this.seekBar.setProgress(position);
                if (Audio24927.this.timeCurrentView == null) {
                    // The view is looked up on first use. A layout without it leaves the field
                    // null, and the label is then skipped.
                    Audio24927.this.timeCurrentView = (TextView)Audio24927.this.findViewById(R.id.time_current);
                }
                if (Audio24927.this.timeCurrentView != null) {
                    String time = TimeFormatter.format(position);
                    Audio24927.this.timeCurrentView.setText(time);
                }
            } else {
                Audio24927.this.seekBar.setProgress(position);
                if (Audio24927.this.timeCurrentView == null) {
                    Audio24927.this.timeCurrentView = (TextView)Audio24927.this.findViewById(R.id.time_current);
                }
                if (Audio24927.this.timeCurrentView != null) {
                    Audio24927.this.timeCurrentView.setText("0:00");
                }
            }
            if (Audio24927.this.audioService.isPlaying()) {
                Audio24927.this.seekBar.postDelayed(this, 1000L);
                return;
            }
        }
    };

    /**
     * Builds the share text for one track, wrapped in the listening_to string, or empty when the
     * track has neither title nor URI. With artist, album and year present, "Song" becomes
     * "Song (Artist, Album, 2001)". Missing parts are skipped without leaving empty commas. No
     * parentheses appear when all three are empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String string;
        if (audioItem != null) {
            string = audioItem.title;
            if (string != null && string.length() > 0) {
                String string2 = audioItem.artist;
                String string3 = audioItem.album;
                String string4 = audioItem.year;
                boolean bl = string2 != null && string2.length() > 0;
                boolean bl2 = string3 != null && string3.length() > 0;
                boolean bl3 = string4 != null && string4.length() > 0;
                // Each present part after the first is preceded by ", ". For example, title "Song"
                // with no artist, album "Blue" and year "1999" gives "Song (Blue, 1999)".
                if (bl || bl2 || bl3) {
                    String string5 = string + " (";
                    if (bl) {
                        string5 = string5 + string2;
                        if (bl2) {
                            string5 = string5 + ", " + string3;
                        }
                        if (bl3) {
                            string5 = string5 + ", " + string4;
                        }
                    } else if (bl2) {
                        string5 = string5 + string3;
                        if (bl3) {
                            string5 = string5 + ", " + string4;
                        }
                    } else if (bl3) {
                        string5 = string5 + string4;
                    }
                    string = string5 + ")";
                }
                // Web addresses are appended after one space, so the shared text for a stream also
                // carries its address; other URIs add nothing.
                if (audioItem.isWebUrl()) {
                    if (string.length() > 0) {
                        string = string + " ";
                    }
                    string = string + audioItem.uri;
                }
            } else {
                // Without a title, the URI alone is used, or an empty string if the URI is missing
                // too. A null item also gives an empty label, so callers fall back to the title.
                String string6 = audioItem.uri;
                if (string6 != null && string6.length() > 0) {
                    string = audioItem.uri;
                } else {
                    string = "";
                }
            }
        } else {
            string = "";
        }
        // For example, title "Song" and artist "Band" give "Song (Band)", which becomes the
        // argument of listening_to.
        return string.length() == 0 ? "" : this.getString(R.string.listening_to, string);
    }

    private void playWithStoragePermission(int type, int trackIndex) {
        // These are stored first because onRequestPermissionsResult receives only the request
        // code, and the track index must survive the dialog and the system prompt.
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission, the user gets an explanation dialog first when the system
        // advises one, and otherwise the system prompt straight away. With the permission granted,
        // the set-as work starts at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio24927.this.pendingPermissionType = -1;
                                Audio24927.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending type read at click time, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audio24927.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio24927.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Audio24927.this.pendingPermissionType = -1;
                                Audio24927.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog by back press or an outside tap clears the request
                        // just as the cancel button does, so a stale index is never used later.
                        Audio24927.this.pendingPermissionType = -1;
                        Audio24927.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // The type is mapped to RingtoneManager's constant. A type outside 1 to 3 does
            // nothing, but the pending request is still cleared below.
            switch (type) {
                case 1: {
                    this.setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // This asks the playlist manager to read Audio24927_playlist.json, passing maxAgeMillis as
        // the maximum-age extra. Callers pass 86,400,000 ms (24 hours) or 0.
        // PlaylistManagerReceiver handles the manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
        // broadcasts.
        Intent intent = new Intent("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.action.LOAD", null, this, Audio24927_PlaylistManager.class);
        intent.putExtra("com.cyrevik.zad_ssaim.PlaylistManager.extra.FILENAME", "Audio24927" + "_playlist" + ".json");
        intent.putExtra("com.cyrevik.zad_ssaim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    void onTrackInfoReady(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // The fetch state is cleared before posting, so a save in between no longer records a
        // pending fetch. The rest is posted to the handler so that the dialog work runs on the UI
        // thread, whichever thread delivers the result.
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler == null) return;
        this.handler.post(new Runnable(){

            @Override
            public final void run() {
                Audio24927.this.removeDialog(3);
                // Null and the shared empty value, compared by identity, both mean there is no
                // stream info, so only the track's own title is shown.
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                    Audio24927.this.trackInfoTitle = audioItem.title;
                    Audio24927.this.trackInfoShoutcast = "";
                } else {
                    String newline = System.getProperty("line.separator");
                    // The song the server reports goes under the track title after a blank line,
                    // for example "Radio", an empty line, then "Current Song".
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        Audio24927.this.trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
                    } else {
                        Audio24927.this.trackInfoTitle = audioItem.title;
                    }
                    // A non-zero status counts as online.
                    String status = shoutcastInfo.status != 0 ? Audio24927.this.getString(R.string.metadata_status_online) : Audio24927.this.getString(R.string.metadata_status_offline);
                    // This builds five lines: status, current and unique listeners, peak
                    // listeners, maximum listeners and bitrate, each formatted from a string
                    // resource.
                    Audio24927.this.trackInfoShoutcast = status + newline + Audio24927.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline + Audio24927.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline + Audio24927.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline + Audio24927.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                // A stream carries no tags, so these sections are hidden in the dialog.
                Audio24927.this.trackInfoArtist = "";
                Audio24927.this.trackInfoAlbum = "";
                Audio24927.this.trackInfoYear = "";
                Audio24927.this.trackInfoDescription = audioItem.description;
                Audio24927.this.trackInfoScrollY = 0;
                Audio24927.this.showingTrackInfo = true;
                Audio24927.this.showDialog(2);
                Audio24927.this.isDifferentFromLastBad(audioItem.uri);
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the button constant. The
        // cancel listener covers back press and outside taps, which call neither button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null address gives false, so onPrepareDialog then opens the dialog with empty stream
        // info instead of fetching.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private void requestSettingsPermission(int type, int trackIndex) {
        // From API 23, writing system sound settings needs a switch that the user turns on in
        // system settings. The positive button therefore opens that screen for this package with
        // request code 50. onActivityResult then checks again and continues with the storage step.
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio24927.this.pendingPermissionType = -1;
                        Audio24927.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cyrevik.zad_ssaim"));
                        Audio24927.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio24927.this.pendingPermissionType = -1;
                        Audio24927.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio24927.this.pendingPermissionType = -1;
                Audio24927.this.pendingTrackIndex = -1;
            }
        });
    }

    private void syncPlaylistWithService(Playlist playlist) {
        // This hands a newly loaded playlist to the service while keeping the service's current
        // track. Nothing happens when either the service or the new playlist is missing.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist currentPlaylist = this.playlist;
                // bl is true when the activity's playlist still is, or equals field by field, the
                // one the service holds; the track lookup below is then skipped.
                boolean bl;
                if (currentPlaylist == servicePlaylist) {
                    bl = true;
                } else if (currentPlaylist instanceof Playlist) {
                    bl = ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source)
                            && ObjectUtils.equal(servicePlaylist.title, currentPlaylist.title)
                            && ObjectUtils.equal(servicePlaylist.url, currentPlaylist.url)
                            && ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.advanceMode, currentPlaylist.advanceMode)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.lastModified, currentPlaylist.lastModified)
                            && ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
                            && ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id);
                } else {
                    bl = false;
                }
                if (!bl) {
                    // When the service's playlist does not match the new one, the method returns
                    // here. The service then keeps its own playlist and nothing is handed over.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int n2 = servicePlaylist.getCurrentIndex();
                    // The search runs when the service has no current index, or when its index
                    // points at a different track from the one it reports as current.
                    if (n2 == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(n2), this.audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist, first by item, then by URI
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        n2 = -1;
                        if (audioItem != null) {
                            if (playlist.items != null) {
                                int n3 = playlist.items.size();
                                for (int i = 0; i < n3; ++i) {
                                    if (audioItem.equals(playlist.items.get(i))) {
                                        n2 = i;
                                        break;
                                    }
                                }
                            }
                            // As a fallback, addresses are compared ignoring case, so "Song.MP3"
                            // in one list matches "song.mp3" in the other.
                            if (n2 == -1) {
                                String string = audioItem.uri;
                                if (playlist.items != null && string != null) {
                                    int n4 = playlist.items.size();
                                    for (int i = 0; i < n4; ++i) {
                                        if (string.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            n2 = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a valid index is applied; with no match the new playlist keeps its own
                    // index.
                    if (playlist.isValidIndex(n2)) {
                        playlist.setCurrentIndex(n2);
                    }
                }
                // The playback state is copied so the list can show the service's state for its
                // tracks.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // This is also reached when the service had no playlist, which gives it the new one
            // directly.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
        }
    }

    private void setStatusText(String text) {
        // The text is kept for onSaveInstanceState. The view is looked up again whenever the
        // cached reference was cleared, as playTrack and onStop do.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        // The local index moves first, even when no item or service is found below.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter)this.playlistView.getAdapter();
        // The item comes from the adapter's playlist; with no adapter, no playlist or no item the
        // method stops.
        AudioItem audioItem = trackListAdapter != null && trackListAdapter.playlist != null ? trackListAdapter.playlist.getItem(trackIndex) : null;
        if (audioItem == null) return;
        if (this.audioService == null) return;
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 1;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.cyrevik.zad_ssaim.extra.TRACK_INDEX", trackIndex);
        this.startService(intent);
        // This is cleared so the next setStatusText finds the title view again.
        this.trackTitleView = null;
        // A service object left from an earlier connection but no longer bound is bound again with
        // the same intent. serviceStartRequested then stops onStart from binding a second time.
        if (this.serviceBound) return;
        this.serviceStartRequested = true;
        this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void setTrackAs(int trackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, item at a valid index, not a
        // live stream, and, for a ringtone only, a phone radio. Each failure shows its own toast.
        // For example, on a device whose phone type is none, notification and alarm sounds can be
        // set but a ringtone cannot.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work and receives the item, the playlist
                        // folder and the ringtone type. Its result broadcasts go to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.zad_ssaim.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cyrevik.zad_ssaim.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cyrevik.zad_ssaim.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeLabel(int ringtoneType) {
        // Any other value throws IllegalArgumentException; the callers in this class pass only
        // these three constants.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        this.playTrack(position);
        Audio24927.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Nothing is added unless the playlist has this index.
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The group id names the action and the item id carries the track index, which
        // onContextItemSelected reads back. The ringtone entry appears only on devices with a
        // phone radio.
        if (this.showRingtoneMenu && this.hasPhoneService()) {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationMenu) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmMenu) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.showShareMenu) return;
        contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio24927_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // This is the same array onCreate searches to compute activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code used by requestSettingsPermission. If the permission is now granted and a
        // request is pending, the flow continues with the storage permission; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.playWithStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service and starts its current index, or index
        // 0 when there is no playlist. Nothing happens before the service is connected.
        if (id == R.id.play) {
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("com.cyrevik.zad_ssaim.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.cyrevik.zad_ssaim.extra.PLAYER_TYPE", 1);
            this.startService(intent);
            Audio24927.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            // When the service is on this playlist, it moves its own track. Otherwise only the
            // local index moves and the list is redrawn, without starting playback.
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        if (id == R.id.next) {
            // Next follows the same split as Previous, and on the local playlist it advances with
            // the MANUAL reason.
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.getString(R.string.audio_shuffle_is_off);
            }
            return;
        }
        if (id != R.id.indicator_repeat) return;
        // This cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Each step saves the mode and
        // shows its message through setRepeatMode.
        switch (this.getRepeatMode()) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set in onCreateItemContextMenu; -1 goes straight to the
        // base class.
        int trackIndex = menuItem.getItemId();
        boolean handled;
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Groups 1 to 3 set the track as a sound. When settings may be written, the
                    // storage-permission step runs next; otherwise the user is first sent to allow
                    // settings writing. Both paths keep the type and index pending.
                    if (this.showRingtoneMenu) {
                        if (this.canWriteSettings()) {
                            this.playWithStoragePermission(1, trackIndex);
                            break;
                        }
                        this.requestSettingsPermission(1, trackIndex);
                    }
                    break;
                }
                case 2: {
                    if (this.showNotificationMenu) {
                        if (this.canWriteSettings()) {
                            this.playWithStoragePermission(2, trackIndex);
                            break;
                        }
                        this.requestSettingsPermission(2, trackIndex);
                    }
                    break;
                }
                case 3: {
                    if (this.showAlarmMenu) {
                        if (this.canWriteSettings()) {
                            this.playWithStoragePermission(3, trackIndex);
                            break;
                        }
                        this.requestSettingsPermission(3, trackIndex);
                    }
                    break;
                }
                case 4: {
                    if (this.showShareMenu) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String label = this.buildTrackLabel(audioItem);
                                // An empty label, as for a track with neither title nor address,
                                // falls back to listening_to with the activity title.
                                String text = label.length() == 0 ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : label;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The fetch is not started here. showDialog(3) leads to
                            // onPrepareDialog, which reads pendingItem and starts it.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        // Groups 11 and 12 download a downloadable, non-live track, with autoplay
                        // on or off. A bound cache service is called directly; otherwise a
                        // DOWNLOAD intent starts the service with the address and the flag.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.cyrevik.zad_ssaim.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.zad_ssaim.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cyrevik.zad_ssaim.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Audio24927.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.cyrevik.zad_ssaim.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.zad_ssaim.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cyrevik.zad_ssaim.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            AudioCacheService audioCacheService = this.audioCacheService;
                            String uri = audioItem.uri;
                            // Only an entry currently DOWNLOADING is cancelled, through a CANCEL
                            // intent to FileDownloader; queued and other entries are left as they
                            // are.
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = audioCacheService.cache.getStatus(uri);
                                if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.cyrevik.zad_ssaim.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.cyrevik.zad_ssaim.extra.FROM_URI", uri);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both play the track.
                    this.playTrack(trackIndex);
                    Audio24927.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(trackIndex);
                    Audio24927.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop apply only when the service is on this playlist and this
                    // track is its current one.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // For the current track, the player is reset and the saved progress set to
                        // 0. For any other track, only the saved progress is cleared. Without a
                        // cache service, a non-current track is not changed and the list is not
                        // redrawn.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.reset();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // The cached file is deleted, directly when the cache service is
                                // bound and through a DELETE intent otherwise.
                                this.audioCacheService.delete(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.cyrevik.zad_ssaim.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.zad_ssaim.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups return the base result straight away. Every group above
                    // counts as handled, even when it did nothing.
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio24927_activity_title);
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // This finds this class in the activity list by full name: an entry "Audio24927" matches
        // "com.cyrevik.zad_ssaim.Audio24927". Without a match the index stays -1.
        if (this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int count = classNames.length;
            int index = -1;
            for (int i = 0; i < count; ++i) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when a track-info fetch was pending or its dialog was
        // showing. The playlist is then loaded with age limit 0.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restored text is shown again at once.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.autoStartPending = false;
        // A load still running from before recreation is not repeated, and the spinner is shown
        // again only if the manager is expanding. Only a fresh start reads expandability here,
        // since the bundle already holds it otherwise.
        if (Audio24927_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio24927_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is one day (86,400,000 ms) normally, and 0 when a track-info fetch
                // was pending or its dialog was showing.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed list is built right away from four parallel resource arrays of files,
                // titles, descriptions and types. It uses the same id string that expandPlaylist
                // builds.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio24927" + "/" + "playlist_" + "241895" + "_" + "62321" + "_" + "24927";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources resources = this.getResources();
                playlistExpander.setTracks(resources.getStringArray(R.array.Audio24927_track_files), resources.getStringArray(R.array.Audio24927_track_titles), resources.getStringArray(R.array.Audio24927_track_descriptions), resources.getStringArray(R.array.Audio24927_track_types));
                playlistExpander.source = Playlist.Source.MANUAL;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshTrackList();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service. Without a display, lastRotation stays -1 and onPause
        // never stops playback.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display == null) return;
        this.lastRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Dialog 2 shows track info. Its view is kept so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll. OK and cancel both clear
                // showingTrackInfo, so a later recreation does not show the dialog again.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio24927.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio24927.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Dialog 3 is the indeterminate wait shown during a fetch. Cancelling it drops
                // pendingItem; if a task is running, it also cancels the task and removes the
                // dialog so it is built again next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio24927.this.pendingItem = null;
                        if (Audio24927.this.metadataTask == null) return;
                        Audio24927.this.metadataTask.cancel(true);
                        Audio24927.this.metadataTask = null;
                        Audio24927.this.removeDialog(3);
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned as an action only when showShareAction is set, and removed
        // otherwise. The refresh item is kept only with needRefreshAction, and a spinner requested
        // earlier starts now that the item exists.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // When the activity is leaving for good, playback that is still running is stopped; a
        // configuration change keeps it running. Any fetch is cancelled and the service reference
        // dropped.
        super.onDestroy();
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                // The share text uses the service's now-playing text, unless it is empty or equals
                // the no_track string, followed by the current item's web address. Without
                // now-playing info it uses the current playlist item. For example, now playing
                // "Song" on a web stream gives listening_to("Song"), a space, then the address. An
                // empty result falls back to the activity title.
                String label = "";
                if (this.audioService != null && this.audioService.hasNowPlaying()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        label = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }
                        label = label + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    label = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                String text = label.length() == 0 ? this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : label;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshTrackList can scroll back
                // to it.
                this.saveListPosition();
                this.expandPlaylist();
                Audio24927.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items apply only when there is a playlist, and they show no toast because
                // the message is null.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // This always just shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Playback stops when the rotation equals the one recorded in onCreate, which treats a
        // pause without rotation as leaving the screen. For example, an activity created at
        // rotation 0 and paused at 0 stops; one paused at rotation 1 during a turn keeps playing.
        // Either way the list position is saved and configChanging cleared.
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.lastRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This runs each time dialog 2 is shown. Each section (artist, album, year, stream info,
        // description) is shown with its heading and divider only when its text is non-empty. The
        // title falls back to track_has_no_title.
        if (id == 2) {
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                } else {
                    textView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            View view = this.trackInfoView.findViewById(R.id.artist_heading);
            View view2 = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.album_heading);
            view2 = this.trackInfoView.findViewById(R.id.album_line);
            textView2 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoAlbum);
                    textView2.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.year_heading);
            view2 = this.trackInfoView.findViewById(R.id.year_line);
            textView2 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoYear);
                    textView2.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView2 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoShoutcast);
                    textView2.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            View view3 = this.trackInfoView.findViewById(R.id.description_heading);
            View view4 = this.trackInfoView.findViewById(R.id.description_line);
            TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                }
                if (view4 != null) {
                    view4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoDescription);
                    textView3.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // This is posted so the scroll applies after the dialog has laid out,
                        // restoring the position saved in onSaveInstanceState.
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio24927.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view3 != null) {
                    view3.setVisibility(View.GONE);
                }
                if (view4 != null) {
                    view4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            return;
        }
        // Each showing of dialog 3 starts a new fetch for pendingItem. Without one, a toast
        // replaces the dialog.
        if (id != 3) return;
        AudioItem audioItem = this.pendingItem;
        if (audioItem == null) {
            if (this.handler == null) return;
            this.handler.post(new NoTrackInfoToastRunnable(this));
            return;
        }
        // File tracks have their tags read, assets through an AssetTagReaderTask and everything
        // else by URL. Live streams go to the stream status fetch below.
        if (!audioItem.type.isLiveStream()) {
            this.pendingItem = audioItem;
            TrackInfoLoadListener trackInfoLoadListener = new TrackInfoLoadListener(this, audioItem);
            if (audioItem.isAsset()) {
                // The folder comes from the playlist. After rotation it may still be loading; the
                // fetch then starts when it arrives.
                if (this.playlist == null) return;
                AssetTagReaderTask assetTagReaderTask = new AssetTagReaderTask(trackInfoLoadListener);
                this.metadataTask = assetTagReaderTask;
                try {
                    String uri = audioItem.uri;
                    String folder = this.playlist.folder;
                    // The asset path is the playlist folder plus the track address, so folder
                    // "sounds" and "a.mp3" give "sounds/a.mp3". A null or empty folder uses the
                    // address alone.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTagReaderTask.execute(this.getAssets().openFd(path));
                }
                catch (IOException iOException) {
                    // A missing asset still opens the dialog, with the track's own title and
                    // description, through TrackInfoFallbackRunnable.
                    iOException.printStackTrace();
                    this.metadataTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                    }
                }
                return;
            }
            UrlTagReaderTask urlTagReaderTask = new UrlTagReaderTask(trackInfoLoadListener);
            this.metadataTask = urlTagReaderTask;
            urlTagReaderTask.execute(audioItem.uri);
            return;
        }
        // A stream whose last status fetch failed is not tried again; the dialog then opens with
        // empty stream info.
        if (this.isDifferentFromLastBad(audioItem.uri)) {
            this.pendingItem = audioItem;
            ShoutcastInfoListener shoutcastInfoListener = new ShoutcastInfoListener(this, audioItem);
            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastInfoListener);
            this.metadataTask = shoutcastInfoTask;
            shoutcastInfoTask.execute(audioItem.uri);
            return;
        }
        this.onTrackInfoReady(audioItem, ShoutcastInfo.empty());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem;
        // This checks the repeat submenu entry for the saved mode, defaulting to the off entry.
        int checkedId = R.id.repeat_mode_off;
        MenuItem menuItem2 = menu.findItem(R.id.repeat_mode);
        if (menuItem2 != null && (subMenu = menuItem2.getSubMenu()) != null) {
            switch (this.getRepeatMode()) {
                case ONE_TRACK: {
                    checkedId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    checkedId = R.id.repeat_mode_all;
                    break;
                }
                default: {
                    break;
                }
            }
            menuItem = subMenu.findItem(checkedId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the pending types. A grant runs setTrackAs with the stored index, and a
        // denial does nothing. The pending request is cleared afterwards for every code, including
        // those passed to the base class.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status re-expands from resources,
        // SAVED reloads the file with the one-day limit, and any other status does nothing.
        if (!this.playlistExpandable) return;
        AdHelper.onActivityRestart();
        PlaylistStatus playlistStatus = Audio24927_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistStatus != PlaylistStatus.SAVED) return;
        this.loadPlaylist(86400000L);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This is called when the activity is recreated for a configuration change, which is how
        // configChanging tells that case apart from leaving.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // pendingItem is stored only when set, so onCreate gets null back otherwise. The dialog's
        // scroll is read from the live view only while it is showing. The keys must match those
        // read in onCreate.
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // The playback service is bound with a START intent unless a binding exists or is already
        // requested. The cache service is bound whenever it is not bound.
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        this.seekBar = (SeekBar)this.findViewById(R.id.seek_bar);
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.cyrevik.zad_ssaim.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.cyrevik.zad_ssaim.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // These are the playback broadcasts: state, now-playing text, position, track and error.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.zad_ssaim.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrevik.zad_ssaim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrevik.zad_ssaim.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrevik.zad_ssaim.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrevik.zad_ssaim.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.zad_ssaim.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrevik.zad_ssaim.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.zad_ssaim.AudioCache.broadcast.LOADED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving. The rest reverses
        // onStart: the sync task is cancelled, both services unbound and all receivers
        // unregistered. Clearing serviceStartRequested lets the next onStart bind again, and the
        // dropped view references are found again on use.
        super.onStop();
        if (this.playlistExpandable && !Audio24927_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int darkColor) {
        // A color of -1 leaves the stored toolbar color unchanged.
        if (color == -1) {
            return;
        }
        this.toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
        // This is called when the user leaves by choice, for example with the Home key. Playback
        // then stops unless a configuration change is under way.
        if (this.audioService == null) return;
        if (this.configChanging) return;
        if (!this.audioService.isPlaying()) return;
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        this.startService(intent);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is set on the service and the playlist, and its name is stored under
        // REPEAT_MODE, the key getRepeatMode reads; commit writes it before returning.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyrevik.zad_ssaim.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One toast is reused, so quick repeated taps replace its text instead of queuing new
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast == null) return;
            this.toast.setText(message);
            this.toast.show();
        }
    }

    private static String getAnalyticsEventName() {
        // This gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // This builds a seed playlist with the fixed id and current modes, without setting tracks,
        // and stores it as the manager's current playlist. It then asks the manager to fill it
        // from the four resource arrays and save it to Audio24927_playlist.json.
        // PlaylistManagerReceiver's PLAYLIST_EXPANDED and ERROR_EXPANDING branches stop the
        // spinner started here.
        Intent intent = new Intent("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio24927_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio24927" + "/" + "playlist_" + "241895" + "_" + "62321" + "_" + "24927";
        playlistExpander.source = Playlist.Source.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio24927_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cyrevik.zad_ssaim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio24927_track_files);
        intent.putExtra("com.cyrevik.zad_ssaim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio24927_track_titles);
        intent.putExtra("com.cyrevik.zad_ssaim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio24927_track_descriptions);
        intent.putExtra("com.cyrevik.zad_ssaim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio24927_track_types);
        intent.putExtra("com.cyrevik.zad_ssaim.PlaylistManager.extra.FILENAME", "Audio24927" + "_playlist" + ".json");
        intent.putExtra("com.cyrevik.zad_ssaim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    private void refreshTrackList() {
        if (this.playlistView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as context and as both listeners;
        // later calls only swap in the current playlist.
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter)this.playlistView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        // This restores the position saved by saveListPosition in this activity's own preferences,
        // defaulting to the top.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (!this.autoStartPending) return;
        if (this.playlist == null) return;
        if (this.audioService == null) return;
        // && binds before ||, so playback starts when the service is stopped, or paused on a
        // different playlist. A service paused on this same playlist is left alone. The flag is
        // cleared only after the playlist and service were both present.
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
            this.playTrack(0);
        }
        this.autoStartPending = false;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // This reads the name stored by setRepeatMode, defaulting to OFF. A stored name that is
        // not a RepeatMode constant makes valueOf throw. The playlist and service are consulted
        // only when the preferences object is null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyrevik.zad_ssaim.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        // The first fully visible row is saved, or 0 when none is, such as while the list is
        // empty.
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        int listIndex = position == RecyclerView.NO_POSITION ? 0 : position;
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", listIndex);
        editor.commit();
    }

    private boolean isPlaylistPlaying() {
        // This is true when the service holds a playlist matching this one, whether or not it is
        // actually playing. Prev and next use it to choose between service and local stepping, and
        // AudioServiceReceiver uses it to drop broadcasts for other playlists.
        if (this.audioService == null) return false;
        if (this.playlist == null) return false;
        if (!this.playlist.matches(this.audioService.getPlaylist())) return false;
        return true;
    }

    private boolean canWriteSettings() {
        // Before API 23 the settings permission is granted at install, so no check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhoneService() {
        // A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, gives false.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager == null) return true;
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
    }

    private void startRefreshSpinner() {
        // When the menu exists, this expands the refresh item's action view. Otherwise the request
        // is remembered in progressWhenReady for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
            return;
        }
        this.progressWhenReady = true;
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // This also drops a deferred spinner request.
        this.progressWhenReady = false;
    }

    private void onServiceReady() {
        // This needs both the playlist and the service.
        if (this.playlist == null) return;
        if (this.audioService == null) return;
        Playlist playlist = this.audioService.getPlaylist();
        // If the service already holds a non-empty playlist matching this one, the activity adopts
        // the service's object, with its index and state, and points the adapter at it. A
        // non-matching playlist is left alone. An empty or missing one is replaced by the
        // activity's playlist.
        if (playlist != null && playlist.size() != 0) {
            if (this.playlist.matches(playlist)) {
                this.playlist = playlist;
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);
                TrackListAdapter trackListAdapter = (TrackListAdapter)this.playlistView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(playlist);
                }
            }
        } else {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
        }
        if (!this.autoStartPending) return;
        this.playTrack(0);
        this.autoStartPending = false;
    }

    private void savePlaylistFile() {
        // This hands the current playlist over through the manager's static slot and asks the
        // manager to write Audio24927_playlist.json. PlaylistManagerReceiver ignores the
        // PLAYLIST_SAVED reply.
        Intent intent = new Intent("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.action.SAVE", null, this, Audio24927_PlaylistManager.class);
        intent.putExtra("com.cyrevik.zad_ssaim.PlaylistManager.extra.FILENAME", "Audio24927" + "_playlist" + ".json");
        Audio24927_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The task runs on a background thread and reads the activity's fields directly. It returns
     * true when any cache entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        Audio24927 activity;

        @Override
        protected final Boolean doInBackground(Void ... arrvoid) {
            boolean bl = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                String string = Environment.getExternalStorageState();
                // Storage counts as readable when it is mounted read-write or read-only.
                boolean bl2 = "mounted".equals(string) || "mounted_ro".equals(string);
                boolean bl3 = Connectivity.isOnline();
                if (this.activity.audioService != null) {
                    boolean bl4 = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, and bl4 being false keeps any row from counting as current.
                    AudioItem audioItem = bl4 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n2 = this.activity.playlist.size();
                    bl = false;
                    // The loop checks for cancellation before each track, so onStop stops it
                    // between entries.
                    for (int i2 = 0; i2 < n2 && !this.isCancelled(); ++i2) {
                        AudioItem audioItem2 = this.activity.playlist.getItem(i2);
                        if (audioItem2 == null) continue;
                        String string3 = audioItem2.uri;
                        // bl5 marks the service's current track, with both addresses passed
                        // through normalizeUri and compared ignoring case.
                        boolean bl5 = audioItem != null && audioItem2.uri != null && audioItem.uri != null ? AudioItem.normalizeUri(audioItem2.uri).equalsIgnoreCase(AudioItem.normalizeUri(audioItem.uri)) : false;
                        if (this.activity.audioCacheService.contains(string3)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(string3);
                            // A cached file that is no longer on storage is marked as not downloaded
                            if (cacheItem.downloaded && !(bl2 && this.activity.audioCacheService != null && string3 != null && string3.length() > 0 && new File(this.activity.audioCacheService.getFilePath(string3)).exists())) {
                                this.activity.audioCacheService.setDownloaded(string3, false);
                                bl = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // When online, queued entries for downloadable, non-live tracks are
                            // sent to download.
                            if (bl3 && status == CacheItem.Status.QUEUED) {
                                if (audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(audioItem2.uri, false, false);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!bl4 || !bl5)) {
                                this.activity.audioCacheService.setStatus(string3, CacheItem.Status.STOPPED);
                                bl = true;
                            }
                        }
                        // The current row then takes the service's state: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (bl4 && bl5) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(string3, CacheItem.Status.STREAMING);
                                    bl = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(string3, CacheItem.Status.PLAYING);
                                    bl = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(string3, CacheItem.Status.PAUSED);
                                bl = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flags are checked.
                    int n3 = this.activity.playlist.size();
                    bl = false;
                    for (int i3 = 0; i3 < n3 && !this.isCancelled(); ++i3) {
                        AudioItem audioItem = this.activity.playlist.getItem(i3);
                        if (audioItem == null) continue;
                        String string4 = audioItem.uri;
                        // Entries that are not cached, not downloaded, or whose file exists are
                        // skipped. With storage unmounted the file test cannot pass, so every
                        // downloaded entry is marked not downloaded.
                        if (!this.activity.audioCacheService.contains(string4) || !this.activity.audioCacheService.getItem(string4).downloaded || bl2 && this.activity.audioCacheService != null && string4 != null && string4.length() > 0 && new File(this.activity.audioCacheService.getFilePath(string4)).exists()) continue;
                        this.activity.audioCacheService.setDownloaded(string4, false);
                        bl = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(bl);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean bl) {
            // Nothing is redrawn after cancellation, when nothing changed, or once the list view
            // is gone.
            if (this.isCancelled()) return;
            if (!bl.booleanValue()) return;
            if (this.activity.playlistView == null) return;
            RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrevik.zad_ssaim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.zad_ssaim.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * This applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's one, a missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = false;
            String action = intent.getAction();
            // updateService is decided against the playlist being replaced: the service takes the
            // new list only if it had none or held a match of the old one.
            if ("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio24927.this.audioService != null && (Audio24927.this.audioService.getPlaylist() == null || Audio24927.this.audioService.getPlaylist().matches(Audio24927.this.playlist))) {
                    updateService = true;
                }
                // The saved repeat and shuffle modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio24927.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio24927.this.getShuffleMode();
                Playlist playlist = Audio24927_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) return;
                Audio24927.this.playlist = playlist;
                Audio24927.this.playlist.repeatMode = repeatMode;
                Audio24927.this.playlist.shuffleMode = shuffleMode;
                Audio24927.this.syncPlaylistWithService(Audio24927.this.playlist);
                Audio24927.this.refreshTrackList();
                // A track-info fetch deferred because the playlist was missing (see
                // onPrepareDialog) resumes now.
                if (Audio24927.this.pendingItem != null && Audio24927.this.metadataTask == null) Audio24927.this.showDialog(3);
                // The loaded playlist is written back to the file.
                Audio24927.this.savePlaylistFile();
                if (!updateService) return;
                Audio24927.this.audioService.setPlaylist(Audio24927.this.playlist);
                Audio24927.this.audioService.playerType = 1;
                return;
            }
            if ("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable file, the playlist is expanded from resources.
                Audio24927.this.expandPlaylist();
                return;
            }
            if ("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is handled like a load, except that nothing is saved here and the spinner
                // stops even when the manager has no playlist.
                if (Audio24927.this.audioService != null && (Audio24927.this.audioService.getPlaylist() == null || Audio24927.this.audioService.getPlaylist().matches(Audio24927.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio24927.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio24927.this.getShuffleMode();
                Playlist playlist = Audio24927_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio24927.this.playlist = playlist;
                    Audio24927.this.playlist.repeatMode = repeatMode;
                    Audio24927.this.playlist.shuffleMode = shuffleMode;
                    Audio24927.this.syncPlaylistWithService(Audio24927.this.playlist);
                    Audio24927.this.refreshTrackList();
                    if (Audio24927.this.pendingItem != null && Audio24927.this.metadataTask == null) Audio24927.this.showDialog(3);
                    if (updateService) {
                        Audio24927.this.audioService.setPlaylist(Audio24927.this.playlist);
                        Audio24927.this.audioService.playerType = 1;
                    }
                }
                Audio24927.this.stopRefreshSpinner();
                return;
            }
            if ("com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if (!"com.cyrevik.zad_ssaim.Audio24927.PlaylistManager.broadcast.ERROR".equals(action)) return;
            String status = intent.getStringExtra("com.cyrevik.zad_ssaim.PlaylistManager.extra.STATUS");
            if (status == null) return;
            // valueOf throws for a status name that is not a PlaylistStatus. Only ERROR_EXPANDING
            // stops the spinner.
            switch (PlaylistStatus.valueOf(status)) {
                case ERROR_EXPANDING: {
                    Audio24927.this.stopRefreshSpinner();
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sync started on binding may have checked the map that the load then replaced, so
            // the loaded map is checked again.
            if (!"com.cyrevik.zad_ssaim.AudioCache.broadcast.LOADED".equals(intent.getAction()) || !Audio24927.this.cacheBound) return;
            // A running sync is cancelled first, so only the new task updates statuses.
            if (Audio24927.this.cacheSyncTask != null) {
                Audio24927.this.cacheSyncTask.cancel(true);
            }
            Audio24927.this.cacheTask = Audio24927.this.cacheSyncTask = new CacheSyncTask();
            Audio24927.this.cacheSyncTask.activity = Audio24927.this;
            Audio24927.this.cacheSyncTask.execute();
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist.
            if (!Audio24927.this.isPlaylistPlaying()) return;
            // A state change redraws the list so its rows show the new state.
            if ("com.cyrevik.zad_ssaim.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.cyrevik.zad_ssaim.extra.STATE");
                intent.getIntExtra("com.cyrevik.zad_ssaim.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio24927.this.playlistView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            if ("com.cyrevik.zad_ssaim.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the seek bar and the time label.
                if (Audio24927.this.seekBar == null) return;
                int position = intent.getIntExtra("com.cyrevik.zad_ssaim.extra.SEEK_POSITION", 0);
                Audio24927.this.seekBar.setProgress(position);
                if (Audio24927.this.timeCurrentView == null) {
                    Audio24927.this.timeCurrentView = (TextView)Audio24927.this.findViewById(R.id.time_current);
                }
                if (Audio24927.this.timeCurrentView == null) return;
                String time = TimeFormatter.format(position);
                Audio24927.this.timeCurrentView.setText(time);
                return;
            }
            if ("com.cyrevik.zad_ssaim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.cyrevik.zad_ssaim.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.cyrevik.zad_ssaim.broadcast.ERROR".equals(action)) return;
            // Error messages replace the title line through setStatusText, which also keeps them
            // for recreation.
            String message = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.ERROR_MESSAGE");
            if (message == null) return;
            Audio24927.this.setStatusText(message);
        }
    }

}
