/*
 * Chooses the stream URLs and wait times for tuning a live channel, comparing URLs by transport
 * type.
 */
package com.calranix.m3uplayer;

import java.util.Locale;

final class LiveTunePolicy {
    static final long RETRY_DELAY_MS = 280L;
    static final long FIRST_FALLBACK_MS = 3_500L;
    static final long FINAL_TIMEOUT_MS = 9_500L;

    static String transport(String url) {
        if (url == null) return "";
        int query = url.indexOf('?');
        // The query is removed before the suffix test, so "x/Live.TS?tok=1" gives "ts".
        String path = (query >= 0 ? url.substring(0, query) : url).toLowerCase(Locale.ROOT);
        if (path.endsWith(".ts")) return "ts";
        if (path.endsWith(".m3u8")) return "m3u8";
        return "";
    }

    static String primary(String provided, String storedHint, String providedTransport) {
        if (storedHint != null && !storedHint.isEmpty() && !providedTransport.isEmpty()
                && providedTransport.equals(transport(storedHint))) return storedHint;
        return provided;
    }

    static String secondary(String primary, String storedHint, String chosen) {
        // If another URL was chosen, the primary becomes the fallback. Otherwise the fallback is
        // the stored hint, or empty.
        if (!chosen.equals(primary)) return primary;
        return storedHint == null ? "" : storedHint;
    }

    static long firstTimeout(long firstAverageMs) {
        // A 1,000 ms average gives 3,500, 4,000 gives 5,000, and 9,000 is capped at 7,000.
        return Math.max(FIRST_FALLBACK_MS, Math.min(7_000L, firstAverageMs + 1_000L));
    }

    static String attempt(String otherUrl, String secondaryUrl, int index) {
        // Only attempt index 1 uses a non-empty secondary URL, and every other index uses
        // otherUrl.
        return index == 1 && !secondaryUrl.isEmpty() ? secondaryUrl : otherUrl;
    }
}
