/*
 * Stores byte arrays as files named after the key's hash inside one cache folder, with string and
 * object put/get pairs built on top. Each put encodes its value to bytes (UTF-8 text or Java
 * serialization) and passes them to write, and each getter fetches bytes through read and decodes
 * them. get hands out one shared instance per folder path, so the synchronized write, read and
 * remove of that instance serialize all access to its files. Errors are logged and are never
 * thrown to the caller.
 */
package com.elvibex.vcs.afinal;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A small key/value cache kept as one file per key in the "ACache" folder of the app's cache
 * dir. It holds strings and Serializable objects and survives restarts. A missing or unreadable
 * entry reads as null.
 */
public class ACache {

    private static final String TAG = "ACache";
    private static final String DIR_NAME = "ACache";
    /**
     * Keyed by the folder's absolute path; every access is guarded by synchronizing on the map
     * itself.
     */
    private static final Map<String, ACache> INSTANCES = new HashMap<>();

    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static ACache get(Context context) {
        // Building the path doesn't create the folder; write creates it on the first store.
        File dir = new File(context.getCacheDir(), DIR_NAME);
        synchronized (INSTANCES) {
            ACache cache = INSTANCES.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                INSTANCES.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    /**
     * Stores the text under key. A null value removes the entry.
     */
    public void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            // UTF-8 bytes are stored raw, with no serialization header, so such an entry reads
            // back through getAsString but not through getAsObject.
            write(key, value.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "put " + key, e);
        }
    }

    public String getAsString(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is a subclass of IOException, which is why decoding
            // failure is caught here and turned into null.
            return null;
        }
    }

    /**
     * Stores the object under key by Java serialization. A null value removes the entry.
     */
    public void put(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        ObjectOutputStream out = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Flushing pushes the object stream's buffered bytes into the array before toByteArray
            // reads it.
            out.flush();
            write(key, bytes.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "put " + key, e);
        } finally {
            close(out);
        }
    }

    public Object getAsObject(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(data));
            return in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "getAsObject " + key, e);
            return null;
        } finally {
            close(in);
        }
    }

    public synchronized boolean remove(String key) {
        // Returns false both when no such file exists and when deletion fails.
        return fileOf(key).delete();
    }

    private File fileOf(String key) {
        // The file name is the decimal hashCode of the key, so key "a" gives "97"; negative hashes
        // give names beginning with '-'.
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    private synchronized void write(String key, byte[] data) throws IOException {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("cannot create " + cacheDir);
        }
        File file = fileOf(key);
        // Bytes go to a ".tmp" sibling first and reach the entry's name only by rename, so this
        // method never leaves the entry file half written.
        File tmp = new File(cacheDir, file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // On rename failure the temp file is removed and the IOException goes up to the put
        // method, which logs it.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot write " + file);
        }
    }

    private synchronized byte[] read(String key) {
        File file = fileOf(key);
        // A missing file and a directory at that path both read as null.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is presized to the file length, but the loop still reads until end of
            // stream.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "read " + key, e);
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
