package com.calranix.m3uplayer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Pure decisions for the home catalog startup lifecycle. */
final class StartupPolicy {
    static final long LIVE_FRESH_MS = 24L * 60 * 60 * 1000;

    /** Non-http servers can be restored; plain http:// servers only when allowed. */
    static boolean canRestore(String server, boolean credentialsPresent, boolean allowPlaintext) {
        String value = server == null ? "" : server.trim();
        if (!credentialsPresent || value.isEmpty()) return false;
        return allowPlaintext || !value.toLowerCase(Locale.ROOT).startsWith("http://");
    }

    /** Derives the storage namespace from a SHA-256 over the three identity fields. */
    static String liveCacheScope(String server, String epg, String username) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null field throws here and is rethrown as IllegalStateException. Each length is
            // written as a big-endian 4-byte prefix.
            for (String value : new String[]{server, epg, username}) {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                int length = bytes.length;
                // Length-prefixed fields make tuples such as ("ab", "c") and ("a", "bc") distinct.
                digest.update(new byte[]{(byte) (length >>> 24), (byte) (length >>> 16),
                        (byte) (length >>> 8), (byte) length});
                digest.update(bytes);
            }
            // The result is "live-" plus 64 hex digits. It is deterministic, so one identity
            // always maps to the same storage prefix.
            StringBuilder out = new StringBuilder("live-");
            for (byte b : digest.digest()) {
                out.append(Character.forDigit((b & 0xff) >>> 4, 16));
                out.append(Character.forDigit(b & 0x0f, 16));
            }
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException("Could not derive catalog identity", error);
        }
    }

    /** A save time in the future or older than a day is not fresh. */
    static boolean freshLiveCatalog(boolean restored, long savedAt, int channels, long now) {
        // With the 24-hour window, a save 23 hours ago is fresh and one exactly 24 hours ago is
        // not. savedAt 0 counts as never saved.
        return restored && channels > 0 && savedAt > 0 && savedAt <= now
                && now - savedAt < LIVE_FRESH_MS;
    }
}
