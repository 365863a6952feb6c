/*
 * Caches logo bitmaps as PNG files in a directory chosen by the caller, one file per URL, named by
 * the SHA-256 hex of that URL. Reads drop entries older than seven days or that fail to decode.
 * Writes go through a temporary file renamed into place, and on the 1st, 17th, 33rd and so on
 * successful write they trim the directory by age and then by total size.
 */
package com.calranix.m3uplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

final class LogoDiskCache {
    /**
     * Seven days in ms, which is 604,800,000.
     */
    private static final long TTL = 7L * 24 * 60 * 60 * 1000;
    /**
     * Size cap of 24 MiB, which is 25,165,824 bytes.
     */
    private static final long MAX_BYTES = 24L * 1024 * 1024;
    /**
     * Counts successful writes across all directories; it decides when trimming runs.
     */
    private static final AtomicInteger writes = new AtomicInteger();

    static File file(File directory, String url) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a 64-character
        // name.
        for (byte part : hash) key.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        return new File(directory, key + ".png");
    }

    static Bitmap read(File directory, String url) {
        try {
            File file = file(directory, url);
            if (!file.isFile()) return null;
            // Age is taken from the file's modification time, which the rename in write carries
            // over from the temporary file.
            if (System.currentTimeMillis() - file.lastModified() > TTL) {
                file.delete();
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // A file that no longer decodes is deleted, so the next load can fetch and store the
            // logo again.
            if (bitmap == null) file.delete();
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }

    static void write(File directory, String url, Bitmap bitmap) {
        File temp = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            File file = file(directory, url);
            // The temporary file is created in the same directory, so the rename stays within one
            // filesystem and readers never see a half-written PNG.
            temp = File.createTempFile("logo-", ".tmp", directory);
            try (FileOutputStream output = new FileOutputStream(temp)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) return;
            }
            if (!temp.renameTo(file)) return;
            if (writes.incrementAndGet() % 16 == 1) trim(directory);
            // Cleared only after a successful rename, so finally deletes the temporary file on
            // every failure path.
            temp = null;
        } catch (Exception ex) {
            // Caching is best effort; failed writes are ignored.
        } finally {
            if (temp != null) temp.delete();
        }
    }

    static void clear(File directory) {
        File[] files = directory.listFiles();
        // Deletes every file in the directory, leftover temporary files included.
        if (files != null) for (File file : files) file.delete();
    }

    /**
     * Synchronized so that writers on several threads do not trim the directory at the same time.
     */
    private static synchronized void trim(File directory) {
        File[] files = directory.listFiles((ignored, name) -> name.endsWith(".png"));
        if (files == null) return;
        long now = System.currentTimeMillis();
        long total = 0;
        for (File file : files) {
            if (now - file.lastModified() > TTL) file.delete();
            else total += file.length();
        }
        if (total <= MAX_BYTES) return;
        // Oldest modification time first, so the least recently written logos are removed until
        // the total is back under the cap.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            long size = file.length();
            if (file.delete()) total -= size;
            if (total <= MAX_BYTES) return;
        }
    }
}
