/*
 * Stores one catalog per source URL and type as a file that is gzip-compressed and then encrypted
 * by CacheFrames with the key from Vault, and loads it back. The payload is a version int, a
 * completeness flag, a timestamp, category key/value pairs and channel rows, with each string as a
 * length-prefixed UTF-8 field. read gives null on any absence or mismatch, and writeChecked builds
 * a temporary file that replaces the real one only after every stream layer has closed.
 */
package com.calranix.m3uplayer;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.SecretKey;

final class CatalogCache {
    static final long FRESH_MS = 48L * 60 * 60
            * 1_000;
    /**
     * Version written by writeChecked; read also accepts 1.
     */
    private static final int VERSION = 2;
    private static final int MAX_STRING = 2 * 1_024
            * 1_024;
    private static final int MAX_ROWS = 300_000;

    /**
     * Result of read: categories keep file order through LinkedHashMap, and complete is true for
     * every version 1 file.
     */
    static final class Snapshot {
        final long timestamp;
        final Map<String, String> categories;
        final ArrayList<Playlist.Channel> rows;
        final boolean complete;

        Snapshot(long timestamp,
                 Map<String, String> categories,
                 ArrayList<Playlist.Channel> rows,
                 boolean complete) {
            this.complete = complete;
            this.timestamp = timestamp;
            this.categories = categories;
            this.rows = rows;
        }
    }

    /**
     * Example: URL a/b+c with type 2 gives catalog-v1-a_b-c-2.bin; the prefix must stay in step
     * with clear.
     */
    static File file(Context context, String url, int type) {
        return SnapshotFiles.file(context, "catalog-v1-"
                + url.replace('/', '_').replace('+',
                '-') + "-" + type + ".bin");
    }

    /**
     * A 4-byte byte count then the UTF-8 bytes, capped at 2 MiB so readString can check the length
     * before allocating.
     */
    static void writeString(DataOutputStream out, String value)
            throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING) {
            throw new IOException("Catalog field too large");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Rejects negative or over-cap lengths before allocating, so a corrupt length cannot force a
     * huge array.
     */
    static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > MAX_STRING) {
            throw new IOException("Invalid catalog field");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Layers run file, decryption, gzip, buffering, data input: the reverse of writeChecked.
     */
    static Snapshot read(Context context, String url, int type) {
        File file = SnapshotFiles.existing(context, file(context,
                url, type).getName());
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream stream = new FileInputStream(file)) {
            SecretKey key = Vault.key(false);
            if (key == null) {
                return null;
            }
            try (DataInputStream in = new DataInputStream(new
                    BufferedInputStream(new GZIPInputStream(
                    CacheFrames.read(stream, key))))) {
                // An unknown version, an out-of-range count or trailing bytes return null but
                // leave the file in place; only a thrown exception deletes it.
                int version = in.readInt();
                if (version != 1 && version != VERSION) {
                    return null;
                }
                // Version 1 snapshots carry no completeness flag.
                boolean complete = version == 1
                        || in.readBoolean();
                long timestamp = in.readLong();
                int categoryCount = in.readInt();
                if (categoryCount < 0
                        || categoryCount > 20_000) {
                    return null;
                }
                Map<String, String> categories =
                        new LinkedHashMap<>();
                for (int i = 0; i < categoryCount; ++i) {
                    categories.put(readString(in),
                            readString(in));
                }
                int rowCount = in.readInt();
                if (rowCount < 0 || rowCount > MAX_ROWS) {
                    return null;
                }
                ArrayList<Playlist.Channel> rows =
                        new ArrayList<>(rowCount);
                for (int i = 0; i < rowCount; ++i) {
                    // Strings are read in write order, name through remoteId, then description and
                    // meta, with the caller's type inserted before the last two because type is
                    // not stored in the file.
                    Playlist.Channel channel =
                            new Playlist.Channel(readString(in),
                                    readString(in), readString(in),
                                    readString(in), readString(in),
                                    readString(in), readString(in), type,
                                    readString(in), readString(
                                    in));
                    channel.added = in.readLong();
                    rows.add(channel);
                }
                if (in.read() != -1) {
                    return null;
                }
                return new Snapshot(timestamp,
                        categories, rows, complete);
            }
        } catch (Exception ignored) {
            // Any decode, decrypt or I/O failure deletes the file, so the same bad snapshot is not
            // read again.
            file.delete();
            return null;
        }
    }

    static void write(Context context,
                      String url,
                      int type,
                      Map<String, String> categories,
                      ArrayList<Playlist.Channel> rows,
                      boolean complete,
                      long timestamp) {
        writeChecked(context, url, type, categories,
                rows, complete, timestamp);
    }

    static boolean writeChecked(Context context,
                                String url,
                                int type,
                                Map<String, String> categories,
                                ArrayList<Playlist.Channel> rows,
                                boolean complete,
                                long timestamp) {
        // Writing to a .tmp file first means a failed or partial write never replaces an existing
        // snapshot.
        File file = file(context, url, type);
        File temporary = new File(file.getPath() + ".tmp");
        try {
            SecretKey key = Vault.key(false);
            if (key == null) {
                return false;
            }
            // Closing out at the end of this block closes every layer down to the file, which
            // makes gzip write its trailer and CacheFrames its last frames; the rename must wait
            // for that. stream is then closed again, which FileOutputStream allows.
            try (FileOutputStream stream =
                         new FileOutputStream(temporary);
                 DataOutputStream out = new DataOutputStream(
                         new BufferedOutputStream(new GZIPOutputStream(
                                 CacheFrames.write(stream,
                                         key))))) {
                out.writeInt(VERSION);
                out.writeBoolean(complete);
                out.writeLong(timestamp);
                out.writeInt(categories.size());
                for (Map.Entry<String, String>
                        entry : categories.entrySet()) {
                    writeString(out, entry.getKey());
                    writeString(out, entry.getValue());
                }
                out.writeInt(rows.size());
                for (Playlist.Channel channel : rows) {
                    for (String value : new String[]{channel.name,
                            channel.group, channel.id,
                            channel.url, channel.alternate,
                            channel.logo, channel.remoteId,
                            channel.description, channel.meta}) {
                        writeString(out, value);
                    }
                    out.writeLong(channel.added);
                }
            }
            // A failed rename removes the temporary file and reports false, leaving any older
            // snapshot as it was.
            if (!temporary.renameTo(file)) {
                temporary.delete();
                return false;
            }
            return true;
        } catch (Exception ignored) {
            temporary.delete();
            return false;
        }
    }

    static void clear(Context context) {
        SnapshotFiles.clear(context, "catalog-v1-");
    }

}
