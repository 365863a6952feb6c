package com.calranix.m3uplayer;

import java.util.List;

final class MovieGridPolicy {
    /** Deterministic FNV-1a id; Long.MIN_VALUE is mapped to 0. */
    static long stableId(String key) {
        // 64-bit FNV-1a offset basis and prime; overflow wraps, so the same key always yields the
        // same id across runs.
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < key.length(); i++) hash = (hash ^ key.charAt(i)) * 0x100000001b3L;
        return hash == Long.MIN_VALUE ? 0 : hash;
    }

    /** Prefer identity over the previous position. */
    static int restoreSelection(List<Playlist.Channel> items, String focusedKey, int fallbackPosition) {
        if (items.isEmpty()) return -1;
        if (focusedKey != null) {
            for (int i = 0; i < items.size(); i++) {
                if (focusedKey.equals(items.get(i).displayKey)) return i;
            }
        }
        // A key that is not found falls back to the old index, clamped: position 10 with 4 items
        // gives 3, and -1 gives 0.
        return Math.max(0, Math.min(fallbackPosition, items.size() - 1));
    }

    /** Always show the first page immediately; otherwise publish only once idle and settled. */
    static boolean shouldPublish(boolean scrolling, int shown, boolean awaitingSelectionChange,
                                 long sinceLastPublishMs) {
        return shown == 0 || (!scrolling && !awaitingSelectionChange && sinceLastPublishMs >= 1_500);
    }
}
