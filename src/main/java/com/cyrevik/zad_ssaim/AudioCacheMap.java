/*
 * Maps each track address to its CacheItem in a LinkedHashMap guarded by the instance lock;
 * lookups give an empty item for unknown addresses and add nothing. One binary layout, a version
 * and a count then per item address, status name, progress, file path and downloaded flag, serves
 * both the private file through write and read and Parcel transfer, which wraps those bytes in one
 * byte array.
 */
package com.cyrevik.zad_ssaim;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory: a CacheItem per track address. A setter for an unknown address
 * creates its item, and each change of status goes to the listener. The files lie in a folder of
 * the app on external storage.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Checked first by read; any other number is an IOException, which the loader reports as
     * ERROR.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Insertion order is kept, so write emits items in the order their addresses were first set
     * and read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cyrevik.zad_ssaim/audio").getPath();
    }

    @Override
    public void setListener(StatusListener statusListener) {
        listener = statusListener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        // The two setters take the lock separately, so another thread can see the new progress
        // before the new status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            // Compared before overwriting, so setting the same status twice notifies only the
            // first time.
            changed = item.status != status;
            item.status = status;
        }
        // Copied to a local so the null check and the call see the same listener, and the callback
        // runs without holding the map's lock.
        StatusListener current = listener;
        if (changed && current != null) {
            current.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        // Null becomes an empty string, which getFileName reads as no file and which write can
        // store, since writeUTF rejects null.
        itemFor(uri).filePath = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public synchronized String getFileName(String uri) {
        String path = getFilePath(uri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * Names the file after a digest of the address and keeps the address's extension, so each
     * address has its own file: ".../audio/3f2a...e1.mp3".
     */
    @Override
    public String generateFilePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        try {
            StringBuilder hex = new StringBuilder();
            // The 32 hex characters depend on the exact address string, so addresses that differ
            // only by a trailing slash or by case get different files.
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return new File(getCacheDirectory(), hex + extension).getPath();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes every item; AudioCacheSaver keeps this in the app's private file.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // Field order here must match read() field for field; a layout change without a new
        // FILE_VERSION would make old files misread.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Stored by enum name, so renaming a Status constant makes older files fail in read().
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Reads a map written by write().
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        // A negative count reads no items; a repeated address overwrites its earlier item through
        // itemFor.
        for (int i = 0; i < count; i++) {
            CacheItem item = map.itemFor(in.readUTF());
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException so callers handle it like any
                // damaged file.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Creator cannot throw IOException, so bytes that do not hold a valid map become
                // an unchecked exception.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
