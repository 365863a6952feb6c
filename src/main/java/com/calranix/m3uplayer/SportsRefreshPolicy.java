/*
 * Flags playlist groups that look like sports or event groups by keyword, formats calendar-day
 * keys, and splices a freshly loaded group's live channels into the current channel list. It also
 * gates when a refresh may run.
 */
package com.calranix.m3uplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class SportsRefreshPolicy {
    /**
     * Each keyword must stand as a whole token, bounded by the start or a space and by a space or
     * the end. So "USA NFL GAMES" matches, but "NFLX" does not.
     */
    private static final Pattern EVENT = Pattern.compile(
            "(?:^| )(?:PPV|PAY PER VIEW|SPORTS?|NFL|NBA|MLB|NHL|NCAA|NCAAF|NCAAB|"
                    + "FOOTBALL|BASKETBALL|BASEBALL|SOCCER|ESPN|BTN|"
                    + "FLOSPORTS|FLO SPORTS|THRILLERTV|THRILLER TV|TRILLERTV|TRILLER TV|"
                    + "PARAMOUNT|MAX|PEACOCK EVENTS|PEAKCOCK EVENTS|"
                    + "PGA|PDC|DARTS|TENNIS|VICTORY|FORMULA 1|F1|MLS|WNBA|UFC|MMA|"
                    + "BOXING|NASCAR|GOLF|UEFA|FIFA|EPL)(?: |$)");

    static boolean isEventGroup(String group) {
        // For example, "Sports: PPV!" normalizes to "SPORTS PPV". Any character outside A–Z and
        // 0–9, including accented letters, becomes a space.
        String normalized = group.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", " ").trim();
        return EVENT.matcher(normalized).find();
    }

    static String day(long millis) {
        // The day is computed in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /**
     * Replaces the live channels of one group with the deduplicated fresh ones, placed where the
     * group first appeared. Returns null when the replacement has no live channels for the group.
     */
    static ArrayList<Playlist.Channel> replaceGroup(List<Playlist.Channel> current, String group,
                                                    List<Playlist.Channel> replacement) {
        ArrayList<Playlist.Channel> fresh = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (replacement != null) {
            for (Playlist.Channel c : replacement) {
                // Only live entries of the group are taken. Duplicates by catalogKey keep their
                // first occurrence.
                if (c.kind == Playlist.LIVE && group.equals(c.group)
                        && seen.add(Playlist.catalogKey(c))) {
                    fresh.add(c);
                }
            }
        }
        // A null or empty replacement, or one with no live entries for the group, leaves the
        // caller's list unused.
        if (fresh.isEmpty()) return null;
        ArrayList<Playlist.Channel> merged = new ArrayList<>(current.size() + fresh.size());
        boolean inserted = false;
        for (Playlist.Channel c : current) {
            // Every live channel of the group is dropped, and the fresh ones are inserted at the
            // first such spot. For example, [A(g), B, C(g)] becomes [fresh…, B].
            if (c.kind == Playlist.LIVE && group.equals(c.group)) {
                if (!inserted) { merged.addAll(fresh); inserted = true; }
            } else {
                merged.add(c);
            }
        }
        // When the group was absent from current, the fresh channels are appended at the end.
        if (!inserted) merged.addAll(fresh);
        return merged;
    }

    static boolean canRun(boolean enabled, boolean online, boolean playerOpen, boolean loading) {
        return enabled && online && !playerOpen && !loading;
    }
}
