package com.calranix.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppTest {
    @Test public void moviesFillByCategoryAndComeBackFromTheSnapshot() throws Exception {
        signIn(provider.base(), "demo", "secret");
        String movies = act("click Movies", "wait 500");
        assertTrue(movies, movies.contains("  1. All\n  2. Drama\n  3. Comedy\n  1. [picture] | The Long Road\n  2. [picture] | Quiet Harbour\n  3. "));
        assertTrue(movies.contains("Office Hours"));
        String comedy = act("click Comedy");
        assertTrue(comedy.contains("1. [picture] | Office Hours") && !comedy.contains("Quiet Harbour"));
        act("back", "restart");
        assertTrue(act("click Movies", "wait 300").contains("2. [picture] | Quiet Harbour\n  3. "));
        assertEquals(1, requests("/player_api.php get_vod_streams 200"));
    }

    @Test public void movieDetailsPlayPauseAndSeek() throws Exception {
        signIn(provider.base(), "demo", "secret");
        String details = act("click Movies", "click Quiet Harbour", "wait 300");
        assertTrue(details, details.contains("[Poster ▣]\n[Backdrop ▣]\nQuiet Harbour\nDrama  •  2021-09-17  •  01:35:00  •  Rating 6.8\n"
                + "A lighthouse keeper takes in a stranger after a storm.\n(Play)"));
        String playing = act("click Play", "wait 3000");
        assertTrue(playing, playing.contains("/movie/demo/secret/1002.mkv playing 3s/5700s"));
        assertTrue(playing.contains("(Pause ▣)") && playing.contains("1:35:00"));
        String paused = act("click Pause", "wait 2000");
        assertTrue(paused, paused.contains("1002.mkv 3s/5700s") && paused.contains("00:03"));
        String sought = act("click Fast forward");
        assertTrue(sought, sought.contains("1002.mkv 18s/5700s") && sought.contains("00:18"));
        String back = act("back");
        assertTrue(back.contains("(Play)"));
        assertFalse(back.contains("▶"));
    }

    @Test public void seriesEpisodesPlayOnToTheNext() throws Exception {
        signIn(provider.base(), "demo", "secret");
        String details = act("click Series", "click Harbor Patrol");
        assertTrue(details, details.contains("  1. Season 1 · Harbor Patrol S01E01 - Low Tide\n  2. Season 1 · Harbor Patrol S01E02 - Fog\n"
                + "  3. Season 2 · Harbor Patrol S02E01 - Return\n  4. Season 2 · Harbor Patrol S02E02 - Undertow"));
        assertTrue(act("click Fog", "wait 1000").contains("/series/demo/secret/5012.mp4 playing 1s/120s"));
        String next = act("wait 120000");
        assertTrue(next, next.contains("/series/demo/secret/5021.mp4 playing") && next.contains("Harbor Patrol S02E01 - Return"));
        assertTrue(act("click Previous track").contains("/series/demo/secret/5012.mp4 playing"));
        assertTrue(act("click Next track").contains("/series/demo/secret/5021.mp4 playing"));
        assertTrue(act("click Next track", "wait 121000").contains("4. Season 2 · Harbor Patrol S02E02 - Undertow"));
    }
}
