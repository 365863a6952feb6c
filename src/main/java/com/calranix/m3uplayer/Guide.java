/*
 * Builds an in-memory programme guide from an XMLTV stream and from short JSON listings, and
 * answers per-channel lookups for the playlist. parse streams the XML once with a pull parser. It
 * records display-name aliases and icons per channel, and keeps programmes that fall in a time
 * window, filling entries with lists sorted by start. parseShort turns one JSON listing into
 * sorted programmes, which putShort merges into shortEntries. upcoming prefers XMLTV data found
 * through the cached resolve and otherwise falls back to the short entries. The date helpers share
 * per-thread calendar and format instances, because those classes are mutable.
 */
package com.calranix.m3uplayer;

import android.util.Base64;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class Guide {
    /**
     * Thread-local because GregorianCalendar is mutable and date reuses it on every call after
     * clear(). Non-lenient, so an out-of-range field such as month 13 throws in getTimeInMillis;
     * date turns that exception into 0.
     */
    private static final ThreadLocal<GregorianCalendar> XML_CLOCK = new ThreadLocal<GregorianCalendar>() {
        @Override
        protected GregorianCalendar initialValue() {
            GregorianCalendar value = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
            value.setLenient(false);
            return value;
        }
    };
    /**
     * Fallback format for text whose first fourteen characters are not all digits, read as UTC.
     */
    private static final ThreadLocal<SimpleDateFormat> SQL_CLOCK = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            value.setTimeZone(TimeZone.getTimeZone("UTC"));
            value.setLenient(false);
            return value;
        }
    };
    /**
     * Formats in the device's default time zone on a 12-hour clock, for example "9:05 PM".
     */
    private static final ThreadLocal<SimpleDateFormat> CLOCK = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("h:mm a", Locale.US);
        }
    };

    /**
     * start and end are epoch milliseconds; sorting, filtering and merging read only these two
     * fields.
     */
    static class Program {
        String title;
        String description;
        long start;
        long end;

        Program(String title, String description, long start, long end) {
            this.title = title;
            this.description = description;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Keyed by key() of a programme's channel attribute; each list is sorted by start once parse
     * finishes.
     */
    final Map<String, ArrayList<Program>> entries = new HashMap<>();
    /**
     * Maps both the key and the nameKey form of each display name to its channel id; the first
     * channel to claim an alias keeps it.
     */
    final Map<String, String> aliases = new HashMap<>();
    final Map<String, String> icons = new HashMap<>();
    /**
     * Caches by object identity, so equal but distinct Channel objects are resolved separately.
     * Nothing ever removes an entry, so entries and aliases must be complete before the first
     * resolve.
     */
    final Map<Playlist.Channel, String> resolvedChannels = new IdentityHashMap<>();
    /**
     * Keyed by shortKey, so JSON listings are kept apart from the XMLTV ids.
     */
    final Map<String, ArrayList<Program>> shortEntries = new HashMap<>();

    static String key(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    static String nameKey(String value) {
        // Strips everything but letters and digits after key(), so "BBC One HD" and "bbc-one hd"
        // both become "bbconehd".
        return key(value).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    static Set<String> requested(Collection<Playlist.Channel> channels) {
        Set<String> keys = new HashSet<>();
        for (Playlist.Channel channel : channels) {
            // Only live channels take part in XMLTV matching. Both the id and the name form are
            // requested.
            if (channel.kind != Playlist.LIVE) continue;
            keys.add(key(channel.id));
            keys.add(nameKey(channel.name));
        }
        return keys;
    }

    static Guide parse(byte[] data) throws Exception {
        // An empty requested set makes parse keep programmes for every channel.
        return parse(new ByteArrayInputStream(data), Collections.<String>emptySet(), null);
    }

    static Guide parse(InputStream input, Set<String> requested, URL baseUrl) throws Exception {
        Guide guide = new Guide();
        XmlPullParser parser = Xml.newPullParser();
        try {
            // Turning off DOCTYPE processing is optional for a parser; if it is unsupported, the
            // exception is ignored and parsing goes on with the default.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        } catch (XmlPullParserException ignored) {
        }
        // A null encoding lets the parser take the charset from the XML declaration.
        parser.setInput(input, null);
        long now = System.currentTimeMillis();
        // Upper edge of the kept window, 72 hours ahead of now.
        long tooFar = now + 72L * 60L * 60L * 1000L;
        // Ids of channel elements whose id or display name matched a request. This only helps
        // programmes that appear after their channel element.
        Set<String> seenChannels = new HashSet<>();
        int event;
        int total = 0;
        String channelId = null;
        boolean keepProgram = false;
        String programChannel = null;
        String title = "";
        String description = "";
        long start = 0;
        long end = 0;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            // Checked on every event so a cancelled loading thread stops promptly with an
            // InterruptedIOException.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (event == XmlPullParser.START_TAG && "channel".equals(parser.getName())) {
                channelId = key(parser.getAttributeValue(null, "id"));
                if (requested.contains(channelId) || requested.contains(nameKey(channelId))) {
                    seenChannels.add(channelId);
                }
            } else if (event == XmlPullParser.START_TAG && "display-name".equals(parser.getName()) && channelId != null) {
                // nextText reads up to the closing tag, so the parser is left on that END_TAG.
                String alias = key(parser.nextText());
                if (!alias.isEmpty()) {
                    if (!guide.aliases.containsKey(alias)) guide.aliases.put(alias, channelId);
                    if (!guide.aliases.containsKey(nameKey(alias))) guide.aliases.put(nameKey(alias), channelId);
                    if (requested.contains(alias) || requested.contains(nameKey(alias))) seenChannels.add(channelId);
                }
            } else if (event == XmlPullParser.START_TAG && "icon".equals(parser.getName()) && channelId != null) {
                String src = parser.getAttributeValue(null, "src");
                if (src != null && !src.isEmpty()) {
                    try {
                        // A relative src is resolved against the guide's own URL. A src that
                        // cannot form a URL is skipped without stopping the parse.
                        guide.icons.put(channelId, baseUrl == null ? src
                                : new URL(baseUrl, src).toString());
                    } catch (Exception ignored) {
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "channel".equals(parser.getName())) {
                // Clearing the id stops later display-name or icon tags from being credited to
                // this channel.
                channelId = null;
            } else if (event == XmlPullParser.START_TAG && "programme".equals(parser.getName())) {
                programChannel = key(parser.getAttributeValue(null, "channel"));
                // The programme's channel counts as wanted if it is requested directly or through
                // its nameKey form, or if its channel element matched earlier.
                keepProgram = requested.isEmpty() || requested.contains(programChannel)
                        || seenChannels.contains(programChannel) || requested.contains(nameKey(programChannel));
                if (keepProgram) {
                    start = date(parser.getAttributeValue(null, "start"));
                    end = date(parser.getAttributeValue(null, "stop"));
                    // Keeps programmes that end after one hour ago and start before tooFar. start
                    // > 0 rejects unparsable dates, and end > start rejects zero-length ones. With
                    // now at 12:00, a 10:30–11:30 programme is kept and a 09:00–10:59 one is
                    // dropped.
                    keepProgram = end > now - 60L * 60L * 1000L && start < tooFar
                            && start > 0L && end > start;
                    title = "";
                    description = "";
                } else {
                    // Resetting here means a skipped programme cannot leak its values into the
                    // next one.
                    title = "";
                    description = "";
                    start = 0L;
                    end = 0L;
                }
            } else if (event == XmlPullParser.START_TAG && "title".equals(parser.getName())
                    && programChannel != null && keepProgram && title.isEmpty()) {
                title = parser.nextText();
            } else if (event == XmlPullParser.START_TAG && "desc".equals(parser.getName())
                    && programChannel != null && keepProgram && description.isEmpty()) {
                description = parser.nextText();
            } else if (event == XmlPullParser.END_TAG && "programme".equals(parser.getName())) {
                // The 350000 cap bounds memory; later programmes are dropped while parsing
                // continues to the end.
                if (programChannel != null && keepProgram && total < 350000) {
                    ArrayList<Program> list = guide.entries.get(programChannel);
                    if (list == null) guide.entries.put(programChannel, list = new ArrayList<>());
                    list.add(new Program(title, description, start, end));
                    total++;
                }
                // A null programmeChannel makes stray title or desc tags outside a programme
                // ignored.
                programChannel = null;
            }
        }
        // Sorting is required because upcoming stops at the first programme still running and
        // assumes start order.
        for (ArrayList<Program> list : guide.entries.values()) Collections.sort(list, (a, b) -> Long.compare(a.start, b.start));
        return guide;
    }

    /**
     * Returns -1 if the range runs past the end or holds a non-digit, so callers test for a
     * negative value. digits("x123", 1, 2) gives 12.
     */
    static int digits(String text, int start, int count) {
        int end = start + count;
        if (end > text.length()) return -1;
        int result = 0;
        for (int i = start; i < end; i++) {
            char value = text.charAt(i);
            if (value < '0' || value > '9') return -1;
            result = result * 10 + (value - '0');
        }
        return result;
    }

    /**
     * Reads the compact XMLTV form, fourteen digits plus an optional offset, as UTC and then
     * applies the offset. Anything else goes to the SQL format, and any failure returns 0.
     */
    static long date(String value) {
        if (value == null) return 0L;
        try {
            String text = value.trim();
            int year = digits(text, 0, 4);
            int month = digits(text, 4, 2);
            int day = digits(text, 6, 2);
            int hour = digits(text, 8, 2);
            int minute = digits(text, 10, 2);
            int second = digits(text, 12, 2);
            if (year < 0 || month < 0 || day < 0 || hour < 0 || minute < 0 || second < 0) {
                return SQL_CLOCK.get().parse(text).getTime();
            }
            GregorianCalendar calendar = XML_CLOCK.get();
            calendar.clear();
            calendar.set(year, month - 1, day, hour, minute, second);
            long time = calendar.getTimeInMillis();
            // substring(14) cannot fail here because the digit checks proved at least fourteen
            // characters. Dropping colons accepts both "+05:30" and "+0530".
            String offset = text.substring(14).trim().replace(":", "");
            if (offset.length() == 5 && (offset.charAt(0) == '+' || offset.charAt(0) == '-')) {
                int hours = digits(offset, 1, 2);
                int minutes = digits(offset, 3, 2);
                // A malformed offset leaves the time as plain UTC.
                if (hours < 0 || hours > 23 || minutes < 0 || minutes >= 60) return time;
                long shift = (hours * 60L + minutes) * 60L * 1000L;
                // A positive offset means local time is ahead of UTC, so the shift is subtracted:
                // 12:00 at +0200 becomes 10:00 UTC.
                time += offset.charAt(0) == '+' ? -shift : shift;
            }
            return time;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Tries each field name in order and returns the first usable value. Whole numbers below
     * 100000000000 are taken as seconds, so 1000 becomes 1000000 ms, and non-positive numbers are
     * skipped. Non-numeric text goes through date, and a missing field yields "", which date turns
     * into 0.
     */
    static long timestamp(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "");
            try {
                long number = Long.parseLong(value);
                if (number <= 0L) continue;
                return number < 100000000000L ? number * 1000L : number;
            } catch (Exception ignored) {
                long parsed = date(value);
                if (parsed > 0L) return parsed;
            }
        }
        return 0L;
    }

    static String decode(String value) {
        if (value == null) return "";
        // Only text shaped like Base64 is decoded. A plain word such as "News" also fits the
        // pattern, so the check on the decoded text decides.
        if (value.length() < 4 || value.length() % 4 != 0 || !value.matches("[A-Za-z0-9+/]+={0,2}")) return value;
        try {
            String decoded = new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
            // The decoded text is discarded for the original if it holds replacement characters
            // from invalid UTF-8, or control characters other than CR, LF and tab.
            return decoded.contains("\uFFFD") || decoded.matches(".*[\\p{Cntrl}&&[^\\r\\n\\t]].*")
                    ? value : decoded;
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Accepts the array under "epg_listings" or "epg", and returns an empty list if neither
     * exists. Items without a positive start and a later end are skipped; malformed JSON throws.
     */
    static ArrayList<Program> parseShort(String body) throws Exception {
        ArrayList<Program> programs = new ArrayList<>();
        JSONObject root = new JSONObject(body);
        JSONArray list = root.optJSONArray("epg_listings");
        if (list == null) list = root.optJSONArray("epg");
        if (list == null) return programs;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            long start = timestamp(item, "start_timestamp", "start", "start_time");
            long end = timestamp(item, "stop_timestamp", "end_timestamp", "end", "stop", "end_time");
            if (start > 0L && end > start) {
                programs.add(new Program(decode(item.optString("title", "")),
                        decode(item.optString("description", "")), start, end));
            }
        }
        Collections.sort(programs, (a, b) -> Long.compare(a.start, b.start));
        return programs;
    }

    /**
     * Lookup order: the id itself if it has programmes or an icon, then aliases for the id's key
     * and nameKey, then for the name's key and nameKey. If nothing matches it falls back to the
     * id, and that miss is cached as well.
     */
    String resolve(Playlist.Channel channel) {
        String cached = resolvedChannels.get(channel);
        if (cached != null) return cached;
        String direct = key(channel.id);
        if (entries.containsKey(direct) || icons.containsKey(direct)) {
            resolvedChannels.put(channel, direct);
            return direct;
        }
        String alias = aliases.get(direct);
        if (alias == null) alias = aliases.get(nameKey(channel.id));
        if (alias == null) alias = aliases.get(key(channel.name));
        if (alias == null) alias = aliases.get(nameKey(channel.name));
        String result = alias == null ? direct : alias;
        resolvedChannels.put(channel, result);
        return result;
    }

    String icon(Playlist.Channel channel) {
        String value = icons.get(resolve(channel));
        return value == null ? "" : value;
    }

    String shortKey(Playlist.Channel channel) {
        // Without a remoteId, the name and id are joined with "|" so channels sharing one of them
        // stay apart.
        return channel.remoteId.isEmpty()
                ? key(channel.name) + "|" + key(channel.id) : channel.remoteId;
    }

    void putShort(Playlist.Channel channel, ArrayList<Program> programs) {
        // An empty list returns early so it never replaces existing listings.
        if (programs.isEmpty()) return;
        String key = shortKey(channel);
        ArrayList<Program> old = shortEntries.get(key);
        if (old == null) {
            shortEntries.put(key, programs);
            return;
        }
        // Merging by start time sorts the result, and a new programme replaces an old one with the
        // same start.
        TreeMap<Long, Program> merged = new TreeMap<>();
        for (Program program : old) merged.put(program.start, program);
        for (Program program : programs) merged.put(program.start, program);
        shortEntries.put(key, new ArrayList<>(merged.values()));
    }

    void mergeShort(Guide other) {
        // putAll replaces whole lists per key, with no per-programme merge unlike putShort.
        if (other != null) shortEntries.putAll(other.shortEntries);
    }

    /**
     * XMLTV programmes win; short entries are used only when no XMLTV programme is still running.
     * Because the size test follows the add, a limit below 1 still returns one programme.
     */
    List<Program> upcoming(Playlist.Channel channel, long now, int limit) {
        ArrayList<Program> result = new ArrayList<>();
        ArrayList<Program> list = entries.get(resolve(channel));
        if (list != null) {
            for (Program program : list) {
                if (program.end <= now) continue;
                result.add(program);
                if (result.size() >= limit) return result;
            }
        }
        if (result.isEmpty()) {
            list = shortEntries.get(shortKey(channel));
            if (list != null) {
                for (Program program : list) {
                    if (program.end <= now) continue;
                    result.add(program);
                    if (result.size() >= limit) return result;
                }
            }
        }
        return result;
    }

    String describe(Playlist.Channel channel) {
        // The first result is the earliest programme not yet ended, which is labelled "Now" even
        // if it starts later.
        List<Program> list = upcoming(channel, System.currentTimeMillis(), 2);
        if (list.isEmpty()) return "No EPG information";
        return "Now: " + list.get(0).title + "    •    Next: "
                + (list.size() > 1 ? list.get(1).title : "—");
    }

    static String time(long value) {
        return CLOCK.get().format(new Date(value));
    }
}
