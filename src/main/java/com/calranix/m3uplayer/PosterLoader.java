/*
 * Loads poster bitmaps by URL through three tiers: an in-memory LRU keyed by URL, disk files named
 * by the URL's SHA-256, and finally the injected Decoder. Work runs on two fixed pools: visible
 * requests go to one, speculative prefetches to the other. The jobs map keeps at most one Job per
 * URL so concurrent callers share a result. Each Job captures the generation counter when it is
 * built, and reset or close bump that counter so in-flight work stops caching and delivering.
 * Results reach callbacks through the main Handler, and a failed URL is skipped for 30 seconds.
 */
package com.calranix.m3uplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Prioritized, bounded, cancelable poster loader with memory and disk caches. */
final class PosterLoader {
    /**
     * Thirty days in milliseconds (2,592,000,000); read and trim delete disk files whose
     * modification time is older than this.
     */
    private static final long TTL = 30L * 24 * 60 * 60 * 1000;
    /**
     * 128 MiB (134,217,728 bytes), the disk budget that trim enforces after expired files are
     * removed.
     */
    private static final long MAX_BYTES = 128L * 1024 * 1024;

    interface Callback {
        void complete(Bitmap bitmap);

        /** Whether the result is still wanted; queued work without active callbacks can be dropped. */
        default boolean active() {
            // Callbacks that keep this default are never treated as inactive, so prefetch's sweep
            // never drops visible work they wait on.
            return true;
        }
    }

    /**
     * Used only on a disk miss; a thrown exception is treated the same as a null bitmap.
     */
    interface Decoder {
        Bitmap decode(String url) throws Exception;
    }

    /**
     * Budgeted in bytes, because sizeOf below reports each bitmap's byte count.
     */
    private final LruCache<String, Bitmap> memory;
    /**
     * Queue capacity is 160; once it is full, execute throws and submit completes the job's
     * callbacks with null.
     */
    private final ThreadPoolExecutor visible = pool(3, 160);
    /**
     * Besides prefetch jobs, this pool also runs the disk wipe queued by reset.
     */
    private final ThreadPoolExecutor ahead = pool(2, 64);
    /**
     * Entries are removed only after an identity check, so a stale Job never evicts a newer Job
     * for the same URL.
     */
    private final HashMap<String, Job> jobs = new HashMap<>();
    /**
     * Maps a URL to the time it last failed; insertion order lets delivery drop the oldest entries
     * beyond 1024.
     */
    private final LinkedHashMap<String, Long> failures = new LinkedHashMap<>();
    private final File dir;
    private final Handler main;
    private final Decoder decoder;
    /**
     * Serializes rename-and-trim in write against the directory wipe from reset.
     */
    private final Object diskLock = new Object();
    private volatile int generation = 0;
    /**
     * Counts successful renames, and is only touched under diskLock.
     */
    private int writes = 0;

    PosterLoader(File dir, Handler main, Decoder decoder, int memoryBytes) {
        this.dir = dir;
        this.main = main;
        this.decoder = decoder;
        memory = new LruCache<String, Bitmap>(memoryBytes) {
            protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
        };
    }

    /**
     * Core and maximum sizes are equal, so the pool never grows past workers, and any overflow
     * beyond the bounded queue is rejected.
     */
    private static ThreadPoolExecutor pool(int workers, int capacity) {
        return new ThreadPoolExecutor(workers, workers, 20, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(capacity));
    }

    /**
     * Memory lookup only; it never touches disk or queues work.
     */
    Bitmap cached(String url) { return memory.get(url); }

    /**
     * Checks in order: memory hit, failure within the last 30,000 ms, an existing job to join, and
     * finally a new visible job. The first two cases complete the callback synchronously on the
     * caller's thread.
     */
    void request(String url, Callback callback) {
        if (url.isEmpty()) { callback.complete(null); return; }
        Bitmap hit = memory.get(url);
        if (hit != null) { callback.complete(hit); return; }
        Long failed = failures.get(url);
        if (failed != null && System.currentTimeMillis() - failed < 30_000) {
            callback.complete(null); return;
        }
        Job existing = jobs.get(url);
        if (existing != null) {
            existing.callbacks.add(callback);
            // remove succeeds only while the prefetch is still queued, in which case it is moved
            // to the visible pool. A prefetch that is already running simply gains the callback.
            if (existing.prefetch && ahead.remove(existing)) {
                existing.prefetch = false;
                submit(existing, visible);
            }
            return;
        }
        Job job = new Job(url, false);
        job.callbacks.add(callback);
        jobs.put(url, job);
        submit(job, visible);
    }

    void prefetch(Collection<String> urls) {
        // Drop queued visible work whose callbacks are all inactive, and speculative work
        // that is no longer wanted, before queueing new speculative work.
        LinkedHashSet<String> wanted = new LinkedHashSet<>(urls);
        // The queue is copied to an array first because jobs are removed from it during the loop.
        for (Object o : visible.getQueue().toArray(new Runnable[0])) {
            if (!(o instanceof Job)) continue;
            Job job = (Job) o;
            boolean active = false;
            for (Callback callback : job.callbacks) if (callback.active()) { active = true; break; }
            // A dropped job's callbacks are not completed.
            if (!active && visible.remove(job) && jobs.get(job.url) == job) jobs.remove(job.url);
        }
        for (Object o : ahead.getQueue().toArray(new Runnable[0])) {
            if (!(o instanceof Job) || wanted.contains(((Job) o).url)) continue;
            Job job = (Job) o;
            if (ahead.remove(job) && jobs.get(job.url) == job) jobs.remove(job.url);
        }
        for (String url : wanted) {
            if (url.isEmpty() || memory.get(url) != null || jobs.containsKey(url)) continue;
            Long failed = failures.get(url);
            if (failed != null && System.currentTimeMillis() - failed < 30_000) continue;
            // Uses break rather than continue: the set keeps the caller's order, so earlier URLs
            // win when the queue fills.
            if (ahead.getQueue().remainingCapacity() == 0) break;
            Job job = new Job(url, true);
            jobs.put(url, job);
            submit(job, ahead);
        }
    }

    /**
     * Only queued jobs are removed, and their callbacks receive nothing. Jobs already running
     * still finish and deliver.
     */
    void stopPrefetch() {
        for (Object o : ahead.getQueue().toArray(new Runnable[0])) {
            if (o instanceof Job) {
                Job job = (Job) o;
                if (ahead.remove(job) && jobs.get(job.url) == job) jobs.remove(job.url);
            }
        }
        // Queued visible work is cancelled as well.
        for (Object o : visible.getQueue().toArray(new Runnable[0])) {
            if (o instanceof Job && visible.remove((Job) o) && jobs.get(((Job) o).url) == o) {
                jobs.remove(((Job) o).url);
            }
        }
    }

    /**
     * Disk files, jobs, and failure records are left untouched.
     */
    void trimMemory() { memory.evictAll(); }

    void reset(boolean clearDisk) {
        // The increment comes first, so workers already running see a mismatch and discard their
        // results.
        generation++;
        visible.getQueue().clear();
        ahead.getQueue().clear();
        jobs.clear();
        failures.clear();
        memory.evictAll();
        if (clearDisk) {
            int g = generation;
            try {
                // The wipe is skipped if another reset or close bumps the generation before it
                // runs. If the pool rejects it, for example after close, the disk is left as is.
                ahead.execute(() -> {
                    synchronized (diskLock) {
                        if (g != generation) return;
                        File[] files = dir.listFiles();
                        if (files != null) for (File file : files) file.delete();
                    }
                });
            } catch (RejectedExecutionException ignored) {}
        }
    }

    void close() {
        generation++;
        // Interrupts running workers and discards queued ones; later requests are rejected by
        // submit and complete with null.
        visible.shutdownNow();
        ahead.shutdownNow();
        jobs.clear();
        memory.evictAll();
    }

    private void submit(Job job, ThreadPoolExecutor executor) {
        // The two-argument remove only unmaps this exact job. Its callbacks then get null on the
        // calling thread.
        try { executor.execute(job); } catch (RejectedExecutionException ignored) {
            jobs.remove(job.url, job);
            for (Callback callback : job.callbacks) callback.complete(null);
        }
    }

    private final class Job implements Runnable {
        final String url;
        final int gen = generation;
        /**
         * Not final, because request flips it when it promotes a queued prefetch to the visible
         * pool.
         */
        boolean prefetch;
        final ArrayList<Callback> callbacks = new ArrayList<>();

        Job(String url, boolean prefetch) { this.url = url; this.prefetch = prefetch; }

        /**
         * Disk is read first, then the decoder, then the result is posted for delivery. The disk
         * write happens last, after posting, so callbacks are not held back by compression.
         */
        @Override public void run() {
            if (gen != generation) return;
            Bitmap bitmap = read(url);
            boolean fromNetwork = false;
            // Skips the network when a reset happened during the disk read.
            if (bitmap == null && gen == generation) {
                try {
                    bitmap = decoder.decode(url);
                    fromNetwork = bitmap != null;
                } catch (Exception ignored) {}
            }
            if (gen != generation) return;
            if (bitmap != null) memory.put(url, bitmap);
            // Deliver on the main thread only while this job is still the current one for its key.
            Bitmap result = bitmap;
            main.post(() -> {
                // Rejects delivery when the job was dropped and replaced by a newer one for the
                // same URL. The bitmap may already sit in memory by then.
                if (gen != generation || jobs.get(url) != this) return;
                jobs.remove(url);
                if (result == null) {
                    // Recording the failure makes request and prefetch skip this URL for 30
                    // seconds.
                    failures.put(url, System.currentTimeMillis());
                    while (failures.size() > 1024) failures.remove(failures.keySet().iterator().next());
                } else {
                    // A success clears any earlier failure.
                    failures.remove(url);
                }
                for (Callback callback : callbacks) callback.complete(result);
            });
            // Only network results are written, so a disk hit is never rewritten.
            if (fromNetwork) write(url, bitmap, gen);
        }
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving 64 characters plus the suffix. For
     * example, byte 0xC6 gives 12 and then 6, written as "c6".
     */
    private File file(String url) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            name.append(Character.forDigit((b & 0xFF) >> 4, 16));
            name.append(Character.forDigit(b & 0x0F, 16));
        }
        return new File(dir, name + ".thumb");
    }

    /**
     * Returns null when the file is missing, expired, undecodable, or any step throws, so run
     * falls back to the decoder. Expired and corrupt files are deleted.
     */
    private Bitmap read(String url) {
        try {
            File f = file(url);
            if (!f.isFile()) return null;
            long now = System.currentTimeMillis();
            if (now - f.lastModified() > TTL) { f.delete(); return null; }
            Bitmap decoded = BitmapFactory.decodeFile(f.getPath());
            if (decoded == null) f.delete();
            // The file mtime is the LRU clock; refresh it at most once an hour.
            else if (now - f.lastModified() > 3_600_000) f.setLastModified(now);
            return decoded;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Compresses into a temp file in the same directory, then renames it into place, so read never
     * sees a partial file.
     */
    private void write(String url, Bitmap source, int g) {
        File destination = null;
        File temp = null;
        try {
            // The final isDirectory covers mkdirs returning false because another thread created
            // the directory first.
            if (g != generation || (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())) return;
            destination = file(url);
            temp = File.createTempFile("poster-", ".tmp", dir);
            try (FileOutputStream out = new FileOutputStream(temp)) {
                // PNG keeps the alpha channel and ignores the quality value; JPEG uses quality 86.
                Bitmap.CompressFormat format = source.hasAlpha()
                        ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                if (!source.compress(format, 86, out)) return;
            }
            synchronized (diskLock) {
                // Checked under the disk mutex so a reset cannot lose the race after the check.
                if (g == generation && temp.renameTo(destination) && (++writes % 24) == 1) trim();
            }
        } catch (Exception ignored) {
        } finally {
            // After a successful rename the temp path no longer exists, so this delete only
            // removes leftovers.
            if (temp != null) temp.delete();
        }
    }

    /**
     * Only ".thumb" files are considered, so in-progress ".tmp" files are ignored.
     */
    private void trim() {
        File[] files = dir.listFiles((folder, name) -> name.endsWith(".thumb"));
        if (files == null) return;
        long total = 0;
        for (File file : files) {
            if (System.currentTimeMillis() - file.lastModified() > TTL) file.delete();
            else total += file.length();
        }
        if (total <= MAX_BYTES) return;
        // Oldest modification time comes first. Files already deleted as expired report 0, so they
        // sort first, their delete fails, and total is unchanged.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            long size = file.length();
            // The size is subtracted only when the delete actually succeeds.
            if (file.delete()) total -= size;
            if (total <= MAX_BYTES) return;
        }
    }
}
