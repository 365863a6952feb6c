/*
 * Keeps one program guide per playlist URL on disk as a gzip-compressed binary snapshot, passed
 * through CacheFrames with a key from Vault, and loads it back with size checks. write streams a
 * version, a timestamp, the alias and icon maps, then each channel's programs, and read parses
 * them in the same order, so the two field sequences must stay in step. read also drops programs
 * that ended more than an hour ago, and isFresh then judges a loaded snapshot by its age and how
 * well it covers the present.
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
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.SecretKey;

final class GuideCache {
    static final long FRESH_MS = 24L * 60L * 60L * 1000L;
    private static final int VERSION = 1;
    private static final int MAX_CHANNELS = 25_000;
    private static final int MAX_PROGRAMS = 350_000;

    static final class Snapshot {
        final long timestamp;
        final Guide guide;

        Snapshot(long timestamp, Guide guide) {
            this.timestamp = timestamp;
            this.guide = guide;
        }
    }

    // Fresh when at least half of the non-empty channels cover both now and the next hour.
    static boolean isFresh(Snapshot snapshot, long now) {
        // FRESH_MS is 24 hours, so a snapshot 25 hours old is stale however well it covers the
        // schedule.
        if (snapshot == null || now - snapshot.timestamp >= FRESH_MS || snapshot.guide.entries.isEmpty()) return false;
        int channels = 0;
        int covered = 0;
        for (ArrayList<Guide.Program> programs : snapshot.guide.entries.values()) {
            if (programs.isEmpty()) continue;
            channels++;
            boolean coversNow = false;
            boolean coversNextHour = false;
            for (Guide.Program program : programs) {
                if (program.start <= now && program.end > now) coversNow = true;
                if (program.end > now + 60L * 60L * 1000L) coversNextHour = true;
                if (coversNow && coversNextHour) break;
            }
            if (coversNow && coversNextHour) covered++;
        }
        // With 5 non-empty channels, 3 covered gives 6 >= 5 and counts as fresh, while 2 covered
        // gives 4 < 5 and does not.
        return channels > 0 && covered * 2 >= channels;
    }

    static File file(Context context, String url) {
        String key = url.replace('/', '_').replace('+', '-');
        return SnapshotFiles.file(context, "guide-v1-" + key + ".bin");
    }

    static Snapshot read(Context context, String url) {
        File file = SnapshotFiles.existing(context, file(context, url).getName());
        if (!file.exists()) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            SecretKey key = Vault.key(false);
            // Without a key the file is left in place and no snapshot is returned.
            if (key == null) return null;
            try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(CacheFrames.read(input, key))))) {
                if (data.readInt() != VERSION) return null;
                long timestamp = data.readLong();
                Guide guide = new Guide();
                readMap(data, guide.aliases, 200_000);
                readMap(data, guide.icons, MAX_CHANNELS);
                int channels = data.readInt();
                if (channels < 0 || channels > MAX_CHANNELS) return null;
                // The cutoff comes from the current clock, not the stored timestamp, so a later
                // read can keep fewer programs from the same file.
                long visibleAfter = System.currentTimeMillis() - 60L * 60L * 1000L;
                int programs = 0;
                for (int i = 0; i < channels; i++) {
                    String channel = CatalogCache.readString(data);
                    int count = data.readInt();
                    // The limit is on the running total across channels, written as a subtraction
                    // so the sum cannot overflow; after 349,990 programs, a channel may declare at
                    // most 10.
                    if (count < 0 || count > MAX_PROGRAMS - programs) return null;
                    programs += count;
                    ArrayList<Guide.Program> values = new ArrayList<>();
                    for (int j = 0; j < count; j++) {
                        long start = data.readLong();
                        long end = data.readLong();
                        String title = CatalogCache.readString(data);
                        String description = CatalogCache.readString(data);
                        if (end > visibleAfter) values.add(new Guide.Program(title, description, start, end));
                    }
                    if (!values.isEmpty()) guide.entries.put(channel, values);
                }
                // Trailing bytes mark a malformed stream. A guide whose programs have all ended
                // yields null but keeps its file.
                if (data.read() != -1 || guide.entries.isEmpty()) return null;
                return new Snapshot(timestamp, guide);
            }
        } catch (Exception exception) {
            // Any parse or stream failure, including a bad count in readMap, deletes the file.
            // Early null returns such as a version mismatch do not.
            file.delete();
        }
        return null;
    }

    static void write(Context context, String url, Guide guide, long timestamp) {
        // Empty guides are never written, which matches read rejecting a guide with no entries.
        if (guide.entries.isEmpty()) return;
        File file = file(context, url);
        // Data goes to a side file first, so only a fully written stream is moved onto the target
        // name.
        File temp = new File(file.getPath() + ".tmp");
        try {
            SecretKey key = Vault.key(false);
            if (key == null) return;
            // The resources close before the rename, which flushes the gzip trailer and the frame
            // into the temp file.
            try (FileOutputStream output = new FileOutputStream(temp);
                 DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(CacheFrames.write(output, key))))) {
                data.writeInt(VERSION);
                data.writeLong(timestamp);
                writeMap(data, guide.aliases);
                writeMap(data, guide.icons);
                // read rejects more than MAX_CHANNELS channels or MAX_PROGRAMS programs in total,
                // and each program spends two longs and two strings.
                data.writeInt(guide.entries.size());
                for (Map.Entry<String, ArrayList<Guide.Program>> entry : guide.entries.entrySet()) {
                    CatalogCache.writeString(data, entry.getKey());
                    data.writeInt(entry.getValue().size());
                    for (Guide.Program program : entry.getValue()) {
                        data.writeLong(program.start);
                        data.writeLong(program.end);
                        CatalogCache.writeString(data, program.title);
                        CatalogCache.writeString(data, program.description);
                    }
                }
            }
            if (!temp.renameTo(file)) temp.delete();
        } catch (Exception exception) {
            temp.delete();
        }
    }

    static void clear(Context context) {
        // Removes the guide files for every URL, since all of them share this prefix.
        SnapshotFiles.clear(context, "guide-v1-");
    }

    static void writeMap(DataOutputStream output, Map<String, String> values) throws IOException {
        output.writeInt(values.size());
        for (Map.Entry<String, String> item : values.entrySet()) {
            CatalogCache.writeString(output, item.getKey());
            CatalogCache.writeString(output, item.getValue());
        }
    }

    /**
     * Entries are added to the caller's map. A bad count throws, so read's catch deletes the file.
     */
    static void readMap(DataInputStream input, Map<String, String> values, int maximum) throws IOException {
        int count = input.readInt();
        if (count < 0 || count > maximum) throw new IOException("Invalid guide index");
        for (int i = 0; i < count; i++) values.put(CatalogCache.readString(input), CatalogCache.readString(input));
    }
}
