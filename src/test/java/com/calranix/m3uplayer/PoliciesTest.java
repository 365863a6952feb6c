/*
 * Plain JUnit checks of the static policy helpers used at startup, during live tuning, for
 * sports-group refresh, for picture sizing and by the movie grid. Each test probes the edges: just
 * inside and just outside a time window, null and empty input, unknown modes and negative sizes.
 * The expected values show how each helper derives its result, so the helpers can change only
 * together with these numbers.
 */
package com.calranix.m3uplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PoliciesTest {
    @Test public void startupRestoresOnlyWhatItMayAndWhileFresh() {
        // Surrounding spaces are trimmed before the scheme check. Uppercase "HTTP" passes only
        // when the third flag is true, and null or a false second flag always refuses.
        assertTrue(StartupPolicy.canRestore(" https://h ", true, false));
        assertFalse(StartupPolicy.canRestore("HTTP://h", true, false));
        assertTrue(StartupPolicy.canRestore("http://h", true, true));
        assertFalse(StartupPolicy.canRestore("https://h", false, true));
        assertFalse(StartupPolicy.canRestore(null, true, true));
        // now is ten windows out, so subtracting one window stays positive. An age of window minus
        // 1 ms is fresh and exactly one window is stale. A save time in the future, a count of
        // zero or a false first flag also count as stale.
        long now = 10 * StartupPolicy.LIVE_FRESH_MS;
        assertTrue(StartupPolicy.freshLiveCatalog(true, now - StartupPolicy.LIVE_FRESH_MS + 1, 1, now));
        assertFalse(StartupPolicy.freshLiveCatalog(true, now - StartupPolicy.LIVE_FRESH_MS, 1, now));
        assertFalse(StartupPolicy.freshLiveCatalog(true, now + 1, 1, now));
        assertFalse(StartupPolicy.freshLiveCatalog(true, now, 0, now));
        assertFalse(StartupPolicy.freshLiveCatalog(false, now, 1, now));
        // The scope is "live-" followed by 64 lowercase hex digits and is repeatable. ("ab","c")
        // and ("a","bc") differ, so the parts are not simply concatenated.
        String scope = StartupPolicy.liveCacheScope("ab", "c", "u");
        assertTrue(scope.matches("live-[0-9a-f]{64}"));
        assertEquals(scope, StartupPolicy.liveCacheScope("ab", "c", "u"));
        assertNotEquals(scope, StartupPolicy.liveCacheScope("a", "bc", "u"));
    }

    @Test public void liveTuneOrdersTheForms() {
        // The extension is read from the path without the query and in lower case, so
        // ".TS?token=a.m3u8" gives "ts", and null gives "".
        assertEquals("ts", LiveTunePolicy.transport("http://h/1.TS?token=a.m3u8"));
        assertEquals("m3u8", LiveTunePolicy.transport("http://h/1.m3u8"));
        assertEquals("", LiveTunePolicy.transport(null));
        // The alternate wins only when its transport matches the preferred one. Otherwise, or when
        // there is no preference, the first URL is kept.
        assertEquals("http://cdn/1.ts", LiveTunePolicy.primary("http://h/1.ts", "http://cdn/1.ts", "ts"));
        assertEquals("http://h/1.ts", LiveTunePolicy.primary("http://h/1.ts", "http://cdn/1.m3u8", "ts"));
        assertEquals("http://h/1", LiveTunePolicy.primary("http://h/1", "http://cdn/1", ""));
        // secondary returns the first argument unless it equals the current one, in which case it
        // returns the hint, and a null hint gives "".
        assertEquals("p", LiveTunePolicy.secondary("p", "hint", "other"));
        assertEquals("hint", LiveTunePolicy.secondary("p", "hint", "p"));
        assertEquals("", LiveTunePolicy.secondary("p", null, "p"));
        // The first timeout is 3,500 ms for zero, 5,200 ms for 4,200 and is capped at 7,000 ms for
        // 60,000.
        assertEquals(3_500L, LiveTunePolicy.firstTimeout(0));
        assertEquals(5_200L, LiveTunePolicy.firstTimeout(4_200));
        assertEquals(7_000L, LiveTunePolicy.firstTimeout(60_000));
        // Attempt 1 tries the second form when there is one. An empty second form, or attempt 2,
        // goes back to the other URL.
        assertEquals("second", LiveTunePolicy.attempt("other", "second", 1));
        assertEquals("other", LiveTunePolicy.attempt("other", "", 1));
        assertEquals("other", LiveTunePolicy.attempt("other", "second", 2));
    }

    static Playlist.Channel live(String name, String group, String id) {
        return new Playlist.Channel(name, group, "", "http://h/" + id + ".ts", "", "", id, Playlist.LIVE);
    }

    @Test public void eventGroupsAreFoundAndReplacedInPlace() {
        assertTrue(SportsRefreshPolicy.isEventGroup("USA | SPORTS PPV"));
        assertTrue(SportsRefreshPolicy.isEventGroup("espn+ (us)"));
        assertTrue(SportsRefreshPolicy.isEventGroup("UK: Formula 1"));
        assertFalse(SportsRefreshPolicy.isEventGroup("MAXIMUM MOVIES"));
        assertFalse(SportsRefreshPolicy.isEventGroup("News"));
        // The first old PPV slot receives the fresh PPV entries, with the two rows for id 5 kept
        // once and fresh non-PPV rows ignored. The second old PPV slot is dropped, which gives A,
        // f1, f2, B.
        List<Playlist.Channel> current = Arrays.asList(live("A", "News", "1"), live("g1", "PPV", "2"), live("B", "Kids", "3"), live("g2", "PPV", "4"));
        List<Playlist.Channel> fresh = Arrays.asList(live("f1", "PPV", "5"), live("f1 again", "PPV", "5"), live("other", "News", "6"), live("f2", "PPV", "7"));
        ArrayList<String> names = new ArrayList<>();
        for (Playlist.Channel c : SportsRefreshPolicy.replaceGroup(current, "PPV", fresh)) names.add(c.name);
        assertEquals(Arrays.asList("A", "f1", "f2", "B"), names);
        // When the current list has no such group, the fresh entries are added after the existing
        // ones.
        assertEquals("f1", SportsRefreshPolicy.replaceGroup(current.subList(0, 1), "PPV", fresh).get(1).name);
        // null means no replacement: the fresh list is missing or holds nothing for the group.
        assertNull(SportsRefreshPolicy.replaceGroup(current, "PPV", fresh.subList(2, 3)));
        assertNull(SportsRefreshPolicy.replaceGroup(current, "PPV", null));
        assertTrue(SportsRefreshPolicy.day(0).matches("\\d{4}-\\d{2}-\\d{2}"));
        // Of the four combinations tried, only (true, true, false, false) may run.
        assertTrue(SportsRefreshPolicy.canRun(true, true, false, false));
        assertFalse(SportsRefreshPolicy.canRun(true, true, true, false));
        assertFalse(SportsRefreshPolicy.canRun(false, true, false, false));
        assertFalse(SportsRefreshPolicy.canRun(true, false, false, true));
    }

    @Test public void aspectModesSizeThePicture() {
        // FIT keeps the 4:3 video inside 1920×1080: the height stays 1080 and the width is
        // 1080×4/3 = 1440. ZOOM fills the width instead, so 1920×3/4 = 1440.
        assertArrayEquals(new int[]{1440, 1080}, AspectLayout.size(1920, 1080, 640, 480, AspectLayout.FIT));
        assertArrayEquals(new int[]{1920, 1440}, AspectLayout.size(1920, 1080, 640, 480, AspectLayout.ZOOM));
        assertArrayEquals(new int[]{1920, 1080}, AspectLayout.size(1920, 1080, 640, 480, AspectLayout.STRETCH));
        // An unknown video size of 0×0 fills the area. WIDE forces 16:9, so 1000×9/16 = 562.5,
        // which becomes 563. STANDARD forces 4:3 whatever the video is, so 750.
        assertArrayEquals(new int[]{1920, 1080}, AspectLayout.size(1920, 1080, 0, 0, AspectLayout.FIT));
        assertArrayEquals(new int[]{1000, 563}, AspectLayout.size(1000, 1000, 0, 0, AspectLayout.WIDE));
        assertArrayEquals(new int[]{1000, 750}, AspectLayout.size(1000, 1000, 1920, 1080, AspectLayout.STANDARD));
        // An unknown mode such as 99 fills the area, and a negative width is clamped to 0.
        assertArrayEquals(new int[]{1920, 1080}, AspectLayout.size(1920, 1080, 640, 480, 99));
        assertArrayEquals(new int[]{0, 5}, AspectLayout.size(-3, 5, 640, 480, AspectLayout.FIT));
        // The label puts spaces around the multiplication sign, and a zero dimension gives an
        // empty label.
        assertEquals("1920 × 1080", StreamResolution.label(1920, 1080));
        assertEquals("", StreamResolution.label(0, 1080));
    }

    @Test public void movieGridKeepsItsFocusAndPublishesCalmly() {
        // The same key always gives the same id, and the empty key gives a fixed constant.
        assertEquals(MovieGridPolicy.stableId("the film|1999"), MovieGridPolicy.stableId("the film|1999"));
        assertNotEquals(MovieGridPolicy.stableId("a"), MovieGridPolicy.stableId("b"));
        assertEquals(0xcbf29ce484222325L, MovieGridPolicy.stableId(""));
        List<Playlist.Channel> items = Arrays.asList(new Playlist.Channel("One", "g", "", "u", "", "", "1", Playlist.MOVIE),
                new Playlist.Channel("Two", "g", "", "u", "", "", "2", Playlist.MOVIE));
        // The key "two" finds the item named Two. A missing key clamps its fallback into range, so
        // 10 gives 1 and -1 gives 0, and an empty list gives -1.
        assertEquals(1, MovieGridPolicy.restoreSelection(items, "two", 0));
        assertEquals(1, MovieGridPolicy.restoreSelection(items, "gone", 10));
        assertEquals(0, MovieGridPolicy.restoreSelection(items, null, -1));
        assertEquals(-1, MovieGridPolicy.restoreSelection(new ArrayList<>(), "two", 0));
        // Publishing happens with zero rows when the first and third flags are set, or with 24
        // rows once 1,500 ms have passed (1,499 ms is too soon). At 9,000 ms it is held back when
        // only the first flag is set or when only the third is.
        assertTrue(MovieGridPolicy.shouldPublish(true, 0, true, 0));
        assertTrue(MovieGridPolicy.shouldPublish(false, 24, false, 1_500));
        assertFalse(MovieGridPolicy.shouldPublish(true, 24, false, 9_000));
        assertFalse(MovieGridPolicy.shouldPublish(false, 24, true, 9_000));
        assertFalse(MovieGridPolicy.shouldPublish(false, 24, false, 1_499));
        // Movie keys are lowercased with spaces collapsed and trimmed, then "|" and the year from
        // the metadata are appended. A title already containing "|" is kept as it is, and live
        // titles get no year.
        assertEquals("the film|1999", Playlist.titleKey(" The  Film ", "Drama • 1999-05-01", Playlist.MOVIE));
        assertEquals("film 2001|x", Playlist.titleKey("Film 2001|x", "1999", Playlist.MOVIE));
        assertEquals("news 1999", Playlist.titleKey("News 1999", "2000", Playlist.LIVE));
    }
}
