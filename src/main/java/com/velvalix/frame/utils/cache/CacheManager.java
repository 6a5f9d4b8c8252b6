/*
 * Keeps strings by key, in an in-memory map until init sets a directory and in a size-bounded
 * directory of files after that. init and every Cache read and write lock the same Cache object,
 * so the directory and limit never change in the middle of an operation. Each key becomes a file
 * named by the hex MD5 of the key. Reads refresh a file's modification time, and every successful
 * write then deletes the least recently touched files until the total fits maxSize.
 */
package com.velvalix.frame.utils.cache;

import android.content.Context;

import com.velvalix.frame.core.io.FileBytesReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's text cache: one file per key under dir/"text-cache", at most maxSize bytes in all (the
 * oldest files go first). Before init the entries live in memory only. A null key is never stored;
 * a missing entry reads as "".
 */
public class CacheManager {
    private static final CacheManager instance = new CacheManager();
    private final Cache cache = new Cache();

    public static CacheManager getInstance() {
        return instance;
    }

    public void init(Context context, File dir, int maxSize) throws IOException {
        synchronized (cache) {
            cache.dir = new File(dir, "text-cache");
            // Both checks are needed because mkdirs also returns false when the directory already
            // exists.
            if (!cache.dir.isDirectory() && !cache.dir.mkdirs()) throw new IOException("cannot create " + cache.dir);
            // Entries put before init stay in the memory map, which is no longer read once dir is
            // set.
            cache.maxSize = maxSize;
        }
    }

    public Cache getCache() {
        return cache;
    }

    public static class Cache {
        private static final Charset UTF8 = Charset.forName("UTF-8");
        File dir;
        /**
         * Stays 0 until init, which is harmless because trim runs only when dir is set.
         */
        long maxSize;
        private final Map<String, String> memory = new HashMap<>();

        public synchronized String get(String key) {
            if (key == null) return "";
            // containsKey guards the lookup so a missing key reads as "" rather than null.
            if (dir == null) return memory.containsKey(key) ? memory.get(key) : "";
            File f = file(key);
            if (!f.exists()) return "";
            byte[] b = FileBytesReader.readBytes(f.getPath());
            // A null result from the reader is treated like a missing file.
            if (b == null) return "";
            // Touching the file on read makes trim's oldest-first order least-recently-used rather
            // than oldest-written.
            f.setLastModified(System.currentTimeMillis());
            return new String(b, UTF8);
        }

        public synchronized void put(String key, String value) {
            if (key == null) return;
            if (dir == null) {
                // A null value removes the entry instead of storing null, in memory and on disk
                // alike.
                if (value == null) memory.remove(key); else memory.put(key, value);
                return;
            }
            File f = file(key);
            if (value == null) {
                f.delete();
                return;
            }
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(value.getBytes(UTF8));
            } catch (IOException e) {
                // A failed write removes the partial file, so a later get can't return truncated
                // text; trim is skipped on this path.
                f.delete();
                return;
            }
            trim(f);
        }

        public String getString(String key) {
            return get(key);
        }

        public void putString(String key, String value) {
            put(key, value);
        }

        /**
         * Adds up all file sizes, sorts the files by modification time, oldest first, then deletes
         * from the front until the total is at most maxSize. The file just written is skipped, so
         * it survives even if it alone is larger than maxSize. Example: maxSize 100 with files of
         * 60 (oldest), 50 and a new 30 bytes make 140; deleting the 60 leaves 80 and the loop
         * stops.
         */
        private void trim(File keep) {
            File[] files = dir.listFiles();
            // listFiles gives null when the directory can't be listed, and then nothing is
            // trimmed.
            if (files == null) return;
            long total = 0;
            for (File f : files) total += f.length();
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (int i = 0; i < files.length && total > maxSize; i++) {
                if (files[i].equals(keep)) continue;
                total -= files[i].length();
                files[i].delete();
            }
        }

        private File file(String key) {
            try {
                byte[] h = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
                // Every key maps to a 32-character hex name, so arbitrary key text never reaches
                // the file system.
                return new File(dir, String.format("%032x", new BigInteger(1, h)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
