package com.calranix.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    static final long HOUR = 3_600_000L;
    final long now = System.currentTimeMillis();
    final long hour = now / HOUR * HOUR;

    @Before public void keyStore() { AndroidKeyStoreStandIn.install(); }

    static String xml(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time)) + " +0000";
    }

    String programme(String channel, long start, long end, String title) {
        return "<programme start=\"" + xml(start) + "\" stop=\"" + xml(end) + "\" channel=\"" + channel + "\"><title>" + title + "</title><desc>d</desc></programme>";
    }

    Guide guide() throws Exception {
        String text = "<?xml version=\"1.0\"?><!DOCTYPE tv SYSTEM \"xmltv.dtd\"><tv>"
                + "<channel id=\"One.UK\"><display-name>BBC One HD</display-name><icon src=\"logos/one.png\"/></channel>"
                + "<channel id=\"two\"><display-name>BBC One HD</display-name></channel>"
                + programme("one.uk", hour + HOUR, hour + 2 * HOUR, "Later")
                + programme("one.uk", hour, hour + HOUR, "Now On")
                + programme("one.uk", now - 3 * HOUR, now - 2 * HOUR, "Long Gone")
                + programme("one.uk", now + 100 * HOUR, now + 101 * HOUR, "Too Far")
                + programme("other", hour, hour + HOUR, "Elsewhere")
                + "<programme start=\"bad\" stop=\"" + xml(hour) + "\" channel=\"one.uk\"><title>Broken</title></programme></tv>";
        Playlist.Channel one = new Playlist.Channel("BBC One", "g", "one.uk", "http://h/1");
        return Guide.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), Guide.requested(Arrays.asList(one)), new URL("http://h/guide/xmltv.xml"));
    }

    @Test public void parseKeepsRequestedProgrammesInTheWindow() throws Exception {
        Guide guide = guide();
        assertEquals(1, guide.entries.size());
        assertEquals(Arrays.asList("Now On", "Later"), titles(guide.entries.get("one.uk")));
        assertEquals("one.uk", guide.aliases.get("bbconehd"));
        assertEquals("http://h/guide/logos/one.png", guide.icons.get("one.uk"));
        Playlist.Channel byName = new Playlist.Channel("BBC-One HD", "g", "", "http://h/2");
        assertEquals("one.uk", guide.resolve(byName));
        assertEquals("http://h/guide/logos/one.png", guide.icon(byName));
        assertEquals("Now: Now On    •    Next: Later", guide.describe(byName));
        assertEquals("No EPG information", guide.describe(new Playlist.Channel("Unknown", "g", "x", "http://h/3")));
        assertEquals(2, Guide.parse(("<tv>" + programme("a", hour, hour + HOUR, "A") + programme("b", hour, hour + HOUR, "B") + "</tv>").getBytes(StandardCharsets.UTF_8)).entries.size());
    }

    static ArrayList<String> titles(java.util.List<Guide.Program> programs) {
        ArrayList<String> out = new ArrayList<>();
        for (Guide.Program program : programs) out.add(program.title);
        return out;
    }

    @Test public void datesAndTimestampsReadEveryForm() throws Exception {
        assertEquals(Date.UTC(121, 2, 4, 10, 0, 0), Guide.date("20210304120000 +0200"));
        assertEquals(Date.UTC(121, 2, 4, 13, 30, 0), Guide.date("20210304120000 -01:30"));
        assertEquals(Date.UTC(121, 2, 4, 12, 0, 0), Guide.date("20210304120000"));
        assertEquals(Date.UTC(121, 2, 4, 12, 0, 0), Guide.date("20210304120000 +2500"));
        assertEquals(Date.UTC(121, 2, 4, 12, 0, 5), Guide.date("2021-03-04 12:00:05"));
        assertEquals(0L, Guide.date("20211304120000"));
        assertEquals(0L, Guide.date(null));
        JSONObject item = new JSONObject().put("start", "0").put("start_timestamp", "1700000000").put("end", "2021-03-04 12:00:05").put("ms", "1700000000000");
        assertEquals(1700000000000L, Guide.timestamp(item, "start", "start_timestamp"));
        assertEquals(1700000000000L, Guide.timestamp(item, "ms"));
        assertEquals(Date.UTC(121, 2, 4, 12, 0, 5), Guide.timestamp(item, "missing", "end"));
        assertEquals(0L, Guide.timestamp(item, "missing"));
        assertEquals("Hello World", Guide.decode("SGVsbG8gV29ybGQ="));
        assertEquals("Test", Guide.decode("Test"));
        assertEquals("AAAA", Guide.decode("AAAA"));
        assertEquals("News", Guide.decode("News"));
    }

    @Test public void shortGuideFillsGapsAndMerges() throws Exception {
        Guide guide = guide();
        Playlist.Channel remote = new Playlist.Channel("Remote", "g", "", "http://h/4", "", "", "42", Playlist.LIVE);
        String body = "{\"epg_listings\":[{\"title\":\"" + android.util.Base64.encodeToString("Second".getBytes(), android.util.Base64.NO_WRAP)
                + "\",\"start_timestamp\":\"" + (hour + HOUR) / 1000 + "\",\"stop_timestamp\":\"" + (hour + 2 * HOUR) / 1000 + "\"},"
                + "{\"title\":\"First\",\"start\":\"" + xml(hour) + "\",\"end\":\"" + xml(hour + HOUR) + "\"},{\"title\":\"Empty\",\"start\":\"5\",\"end\":\"1\"}]}";
        ArrayList<Guide.Program> programs = Guide.parseShort(body);
        assertEquals(Arrays.asList("First", "Second"), titles(programs));
        guide.putShort(remote, programs);
        guide.putShort(remote, new ArrayList<>(Arrays.asList(new Guide.Program("Replaced", "", hour, hour + HOUR))));
        guide.putShort(remote, new ArrayList<>());
        assertEquals(Arrays.asList("Replaced", "Second"), titles(guide.upcoming(remote, now, 5)));
        assertEquals(1, guide.upcoming(remote, now, 1).size());
        Guide next = new Guide();
        next.mergeShort(guide);
        assertEquals(Arrays.asList("Replaced", "Second"), titles(next.upcoming(remote, now, 5)));
        assertTrue(Guide.parseShort("{\"other\":[]}").isEmpty());
    }

    @Test public void snapshotRoundTripsAndJudgesFreshness() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Guide guide = guide();
        String url = "http://h/xmltv.php?username=a+b&password=c/d";
        assertNull(GuideCache.read(context, url));
        Vault.key(true);
        GuideCache.write(context, url, guide, now);
        GuideCache.Snapshot snapshot = GuideCache.read(context, url);
        assertEquals(now, snapshot.timestamp);
        assertEquals(Arrays.asList("Now On", "Later"), titles(snapshot.guide.entries.get("one.uk")));
        assertEquals(guide.aliases, snapshot.guide.aliases);
        assertTrue(GuideCache.isFresh(snapshot, now));
        assertFalse(GuideCache.isFresh(snapshot, now + GuideCache.FRESH_MS));
        assertFalse(GuideCache.isFresh(new GuideCache.Snapshot(now, guide), hour + 2 * HOUR - 1));
        GuideCache.write(context, "http://h/empty", new Guide(), now);
        assertNull(GuideCache.read(context, "http://h/empty"));

        File file = GuideCache.file(context, url);
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        bytes[bytes.length - 30] ^= 1;
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        assertNull(GuideCache.read(context, url));
        assertFalse(file.exists());
        GuideCache.write(context, url, guide, now);
        GuideCache.clear(context);
        assertNull(GuideCache.read(context, url));
    }
}
