/*
 * Runs an Android service that keeps a per-URI map of audio cache items and hands every AudioCache
 * call to an AudioCacheMap, falling back to empty or default values once the map is null after
 * onDestroy. Downloads, saves and loads are passed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services through startService. Their results come back as broadcasts, which
 * three inner receivers registered in onCreate turn into map updates and rebroadcast under
 * AudioCache action names. Status changes in the map go through a listener, installed in onCreate
 * and again after each load, that broadcasts STATUS_CHANGE and then calls the optional client
 * listener. Save and load each remember the file name in flight, so a repeat request for that name
 * is dropped and only result broadcasts naming it are acted on.
 */
package com.cyrevik.zad_ssaim;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Used both as a bound service, through the LocalBinder from onBind, and as a started service
 * driven by the action strings checked in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCache
{
    /**
     * Package-visible map that a finished load replaces with a new instance and onDestroy sets to
     * null, which is why every delegating method below checks it first.
     */
    AudioCache cache;
    private final Handler handler;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Together with savingFileName, marks the save in flight; savingFileName is "" when no save is
     * running.
     */
    private boolean saving;
    /**
     * saveCache compares against this to drop a repeat request, and the saver receiver ignores any
     * result whose FILENAME extra does not equal it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Together with loadingFileName, marks the load in flight; loadingFileName is "" when no load
     * is running.
     */
    private boolean loading;
    private String loadingFileName;
    /**
     * Optional client callback; it may be null, so each call site checks it after broadcasting
     * STATUS_CHANGE.
     */
    private AudioCache.StatusListener listener;
    /**
     * Name of the last cache file that loaded successfully; onDestroy saves the map back to it.
     * While it is still "", saveCache returns at once, so nothing is saved.
     */
    String loadedFileName;
    /**
     * Name of a load to start once the running save finishes; it is cleared when that load starts.
     */
    String pendingLoadFileName;

    /**
     * The map is created here so that calls made before onCreate already reach a real map.
     */
    public AudioCacheService() {
        loadedFileName = "";
        pendingLoadFileName = "";
        cache = new AudioCacheMap();
        // A Handler built with no arguments attaches to the Looper of the thread that constructs
        // it.
        handler = new Handler();
    }

    @Override
    public final CacheItem getItem(String uri) {
        CacheItem item;
        // Once onDestroy has nulled the map, callers get CacheItem.empty() instead of a
        // NullPointerException; the getters below follow the same pattern with "", false or
        // Status.NONE.
        if (cache != null) {
            item = cache.getItem(uri);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public final String getCacheDirectory() {
        String directory;
        if (cache != null) {
            directory = cache.getCacheDirectory();
        }
        else {
            directory = "";
        }
        return directory;
    }

    @Override
    public final void setListener(AudioCache.StatusListener statusListener) {
        listener = statusListener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        // With no map, the setters simply do nothing, and the status listener is not called.
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(final String uri, final String path) {
        if (cache != null) {
            cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(final String uri, final boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns false when there is no map, the URI is null or empty, or storage is unavailable on
     * the download path. Returns true when a cached copy is reported or the download service was
     * started, not when the download has finished.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        final boolean started = true;
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // This labeled block stands in for a goto: each break skips the cache hit and falls
        // through to a fresh download.
        checkCache: {
            // Example: with overwrite=false, an item marked downloaded and its file still on disk,
            // the method reports a cache hit. If the file has been removed, the method downloads
            // it again even though the item is marked downloaded.
            if (overwrite || !cache.isDownloaded(uri)) {
                break checkCache;
            }
            final String path = cache.getFilePath(uri);
            if (!new File(path).exists()) {
                break checkCache;
            }
            // Setting READY fires the map listener, so the STATUS_CHANGE broadcast goes out before
            // ALREADY_IN_CACHE.
            cache.setStatus(uri, CacheItem.Status.READY);
            final Intent intent = new Intent();
            intent.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.cyrevik.zad_ssaim.extra.FROM_URI", uri);
            intent.putExtra("com.cyrevik.zad_ssaim.extra.TO_PATH", path);
            intent.putExtra("com.cyrevik.zad_ssaim.extra.AUTOPLAY", autoplay);
            this.sendBroadcast(intent);
            return started;
        }
        // Storage is checked only on the download path, so a cache hit is still reported when
        // storage is unavailable.
        if (!Storage.isAvailable()) {
            return false;
        }
        // The receivers act only on URIs the map contains, and QUEUED is set before the download
        // service starts.
        cache.setStatus(uri, CacheItem.Status.QUEUED);
        final File cacheDirectory = new File(cache.getCacheDirectory());
        // The result of mkdirs is not checked; a directory that already exists is left as it is.
        cacheDirectory.mkdirs();
        // A new path is generated and stored for each download, and the TO_PATH extra is read back
        // from the map.
        final String filePath = cache.generateFilePath(uri);
        cache.setFilePath(uri, filePath);
        final Intent intent2 = new Intent(this, FileDownloader.class);
        intent2.putExtra("com.cyrevik.zad_ssaim.extra.FROM_URI", uri);
        intent2.putExtra("com.cyrevik.zad_ssaim.extra.TO_PATH", cache.getFilePath(uri));
        intent2.putExtra("com.cyrevik.zad_ssaim.extra.ACCEPT_HEADER", "audio/*");
        intent2.putExtra("com.cyrevik.zad_ssaim.extra.AUTOPLAY", autoplay);
        intent2.putExtra("com.cyrevik.zad_ssaim.extra.OVERWRITE", false);
        final ArrayList<String> list = new ArrayList<String>();
        list.add("text/html");
        intent2.putStringArrayListExtra("com.cyrevik.zad_ssaim.extra.UNACCEPTABLE_MIME_TYPES", list);
        this.startService(intent2);
        return started;
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no ERROR_MESSAGE; it is used when no
     * specific message is available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.zad_ssaim.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, so a receiver needs Status.valueOf to get the
     * enum back.
     */
    final void broadcastStatus(final String uri, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.zad_ssaim.extra.STATUS", status.name());
        intent.putExtra("com.cyrevik.zad_ssaim.extra.FILE", uri);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean contains(final String uri) {
        boolean result;
        if (cache != null) {
            result = cache.contains(uri);
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public final boolean isDownloaded(final String uri) {
        boolean result;
        if (cache != null) {
            result = cache.isDownloaded(uri);
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public final CacheItem.Status getStatus(final String uri) {
        CacheItem.Status status;
        if (cache != null) {
            status = cache.getStatus(uri);
        }
        else {
            status = CacheItem.Status.NONE;
        }
        return status;
    }

    @Override
    public final String getFilePath(final String uri) {
        String path;
        if (cache != null) {
            path = cache.getFilePath(uri);
        }
        else {
            path = "";
        }
        return path;
    }

    @Override
    public final String getFileName(final String uri) {
        String fileName;
        if (cache != null) {
            fileName = cache.getFileName(uri);
        }
        else {
            fileName = "";
        }
        return fileName;
    }

    @Override
    public final String generateFilePath(final String uri) {
        String path;
        if (cache != null) {
            path = cache.generateFilePath(uri);
        }
        else {
            path = "";
        }
        return path;
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra; the cast works only while the
     * map is an AudioCacheMap. A second request for the file name already being saved is dropped.
     */
    final void saveCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.cyrevik.zad_ssaim.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.cyrevik.zad_ssaim.extra.FILENAME", fileName);
        // The name is recorded before the service starts, so a result broadcast arriving
        // afterwards can be matched against it.
        saving = true;
        savingFileName = fileName;
        this.startService(intent);
    }

    /**
     * Works like saveCache but sends only the file name; the loaded map comes back in the LOADED
     * broadcast handled by AudioCacheLoaderReceiver.
     */
    final void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cyrevik.zad_ssaim.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        this.startService(intent);
        // Starting the pending file counts as serving that request, so it is cleared here.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Returns true once the preconditions pass, even if the file deletion later fails inside the
     * task; that failure is reported only by broadcast. Returns false when there is no map, the
     * URI is empty, storage is unavailable or the item is not marked downloaded.
     */
    public final boolean delete(final String uri) {
        boolean result = true;
        if (cache != null && uri != null && uri.length() > 0 && Storage.isAvailable() && cache.isDownloaded(uri)) {
            final String path = cache.getFilePath(uri);
            // An empty or null stored path leaves the item unchanged, and the method still returns
            // true.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // FileDeleteTask is given the path, and the Listener callback receives whether
                    // the deletion succeeded.
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public final void onDeleted(final boolean deleted) {
                            if (deleted) {
                                // Clearing downloaded before setting READY means a later
                                // download() will not treat the item as a cache hit.
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                final Intent intent = new Intent();
                                intent.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.DELETED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.cyrevik.zad_ssaim.extra.FROM_URI", uri);
                                intent.putExtra("com.cyrevik.zad_ssaim.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            }
                            else {
                                // Builds the localized message from R.string.unable_to_delete_file
                                // with the path filled in.
                                final String message = getString(R.string.unable_to_delete_file, path);
                                final Intent intent = new Intent();
                                intent.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.ERROR");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.cyrevik.zad_ssaim.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.cyrevik.zad_ssaim.extra.FILE", uri);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(new String[] { path });
                }
                else {
                    // When the file is already gone, only the flags are reset: no DELETED
                    // broadcast is sent, and the status change appears only through STATUS_CHANGE.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Shared by the loader and saver receivers, so listeners tell the two apart only by the
     * FILENAME extra.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.zad_ssaim.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Replaces a null map or the AudioCacheMap.EMPTY sentinel, then wires the listener and
     * registers each receiver only if it is not already set.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The listener broadcasts first and then calls the client listener read from the field at
        // call time, so a later setListener call takes effect.
        cache.setListener(new AudioCache.StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.Status status) {
                broadcastStatus(uri, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(uri, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.cyrevik.zad_ssaim.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyrevik.zad_ssaim.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyrevik.zad_ssaim.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.zad_ssaim.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.cyrevik.zad_ssaim.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.cyrevik.zad_ssaim.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.cyrevik.zad_ssaim.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.registerAppReceiver(saverReceiver, intentFilter2);
                // Registering the saver receiver resets the save state, since no earlier save
                // result can reach this instance.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.cyrevik.zad_ssaim.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.cyrevik.zad_ssaim.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.cyrevik.zad_ssaim.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.registerAppReceiver(loaderReceiver, intentFilter3);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From TIRAMISU onward, registration passes RECEIVER_NOT_EXPORTED so broadcasts from other
     * apps are not delivered; older versions use the overload without flags.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receivers and resets the save and load state, saves the map to the last
     * loaded file, then detaches the listener and drops the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // This must run before the map is set to null, because saveCache returns when the map is
        // null. Clearing savingFileName just above keeps the duplicate check from blocking it.
        saveCache(loadedFileName);
        if (cache != null) {
            // Detaching the listener stops status changes from reaching broadcasts or the client
            // after destruction.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * START and SET_ITEM match a branch but do nothing more than start the service; other unknown
     * actions are ignored as well.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.cyrevik.zad_ssaim.AudioCache.action.START")) {
            if (action.equals("com.cyrevik.zad_ssaim.AudioCache.action.SAVE_CACHE")) {
                final String extraFileName = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to a fixed default cache file name;
                // the load branch uses the same default.
                final String fileName = (extraFileName == null || extraFileName.length() == 0) ? "com.cyrevik.zad_ssaim_cache.dat" : extraFileName;
                this.saveCache(fileName);
            }
            else if (action.equals("com.cyrevik.zad_ssaim.AudioCache.action.LOAD_CACHE")) {
                final String extraFileName2 = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FILENAME");
                final String fileName2 = (extraFileName2 == null || extraFileName2.length() == 0) ? "com.cyrevik.zad_ssaim_cache.dat" : extraFileName2;
                this.loadCache(fileName2);
            }
            else if (!action.equals("com.cyrevik.zad_ssaim.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.cyrevik.zad_ssaim.AudioCache.action.DOWNLOAD")) {
                    this.download(intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FROM_URI"), intent.getBooleanExtra("com.cyrevik.zad_ssaim.extra.OVERWRITE", false), intent.getBooleanExtra("com.cyrevik.zad_ssaim.extra.AUTOPLAY", false));
                }
                else if (action.equals("com.cyrevik.zad_ssaim.AudioCache.action.DELETE")) {
                    this.delete(intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts, ignoring any URI
     * the map does not contain.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // This branch is a separate if from the DOWNLOADED chain below, but the action strings
            // differ, so at most one branch runs.
            if ("com.cyrevik.zad_ssaim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.cyrevik.zad_ssaim.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.cyrevik.zad_ssaim.extra.TO_PATH", toPath);
                    sendBroadcast(broadcast);
                }
            }
            if ("com.cyrevik.zad_ssaim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri2 = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FROM_URI");
                if (fromUri2 != null && fromUri2.length() > 0 && cache.contains(fromUri2)) {
                    final String toPath2 = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.TO_PATH");
                    // Downloaded is set before the status, so code reacting to the DOWNLOADED
                    // status change already sees isDownloaded true.
                    cache.setDownloaded(fromUri2, true);
                    cache.setStatus(fromUri2, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag from the original download request comes back through the
                    // downloader and is forwarded unchanged.
                    final boolean autoplay = intent.getBooleanExtra("com.cyrevik.zad_ssaim.extra.AUTOPLAY", false);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.cyrevik.zad_ssaim.extra.FROM_URI", fromUri2);
                    broadcast.putExtra("com.cyrevik.zad_ssaim.extra.TO_PATH", toPath2);
                    broadcast.putExtra("com.cyrevik.zad_ssaim.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            }
            else if ("com.cyrevik.zad_ssaim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri3 = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FROM_URI");
                if (fromUri3 != null && fromUri3.length() > 0 && cache.contains(fromUri3)) {
                    // A cancelled download only changes the status, so the STATUS_CHANGE broadcast
                    // is the only notice.
                    cache.setStatus(fromUri3, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.cyrevik.zad_ssaim.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri4 = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FROM_URI");
                if (fromUri4 != null && fromUri4.length() > 0 && cache.contains(fromUri4)) {
                    cache.setStatus(fromUri4, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.ERROR_MESSAGE");
                    // A specific message from the downloader is forwarded with the URI; without
                    // one, the generic error is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.cyrevik.zad_ssaim.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.cyrevik.zad_ssaim.extra.FILE", fromUri4);
                        sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose FILENAME equals loadingFileName, so results from other load
     * requests are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.zad_ssaim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The whole map is replaced with the parceled one from the broadcast.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.cyrevik.zad_ssaim.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The new map gets the same broadcasting listener that onCreate installs, so
                    // its status changes still produce STATUS_CHANGE and reach the client.
                    cache.setListener(new AudioCache.StatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.Status status) {
                            broadcastStatus(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.cyrevik.zad_ssaim.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    // The load state is cleared only after LOADED is broadcast, so until then a
                    // repeat request for the same file is still dropped.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.cyrevik.zad_ssaim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName2 = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FILENAME");
                if (fileName2 != null && fileName2.equals(loadingFileName)) {
                    broadcastCancelled(fileName2);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.cyrevik.zad_ssaim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName3 = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FILENAME");
                if (fileName3 != null && fileName3.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Every outcome (saved, cancelled or error) ends the current save and then starts any pending
     * load, so a load waiting on a save runs whether or not the save succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrevik.zad_ssaim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.cyrevik.zad_ssaim.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.cyrevik.zad_ssaim.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    // The save state must be cleared before loadCache runs, so the save and load
                    // bookkeeping do not overlap.
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache already clears pendingLoadFileName when it matches; the clear
                        // that follows also covers the case where loadCache returned early, such
                        // as when the map is null.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.cyrevik.zad_ssaim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName2 = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FILENAME");
                if (fileName2 != null && fileName2.equals(savingFileName)) {
                    broadcastCancelled(fileName2);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.cyrevik.zad_ssaim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName3 = intent.getStringExtra("com.cyrevik.zad_ssaim.extra.FILENAME");
                if (fileName3 != null && fileName3.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
