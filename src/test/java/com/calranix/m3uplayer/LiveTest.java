package com.calranix.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LiveTest extends AppTest {
    String live() throws Exception {
        signIn(provider.base(), "demo", "secret");
        return act("click Live TV", "wait 500");
    }

    @Test public void browsesGroupsAndKeepsFavourites() throws Exception {
        String live = live();
        assertTrue(live, live.contains("  1. All\n  2. Favorites\n  3. News\n  4. USA | SPORTS PPV\n  5. Kids\n  1. [picture] | City News"));
        String favorites = act("long World Report", "click Favorites");
        assertTrue(favorites, favorites.contains("  1. [picture] | ★ World Report"));
        assertFalse(favorites.contains("City News"));
        assertFalse(act("long World Report", "click Favorites").contains("World Report"));
        String news = act("click News");
        assertTrue(news.contains("City News") && news.contains("World Report") && !news.contains("Cartoon Time"));
    }

    @Test public void guideShowsNowNextAndUpcomingAndIsKept() throws Exception {
        String live = live();
        assertTrue(live, live.contains("City News | Now: Morning Headlines    •    Next: Business Today"));
        assertTrue(live.contains("Cartoon Time | No EPG information"));
        long hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
        String chosen = act("click City News");
        assertTrue(chosen, chosen.contains("City News\n" + Guide.time(hour) + "  Morning Headlines\n" + Guide.time(hour + 3_600_000L) + "  Business Today"));
        GuideCache.Snapshot kept = GuideCache.read(device.activity(), provider.base() + "/xmltv.php?username=demo&password=secret");
        assertTrue(GuideCache.isFresh(kept, System.currentTimeMillis()));
        act("back", "restart", "click Live TV", "wait 200");
        assertEquals(1, requests("/xmltv.php - 200"));
    }

    @Test public void watchesInPreviewThenFullScreenAndFallsBackToTheOtherForm() throws Exception {
        live();
        String preview = act("click City News", "wait 500");
        assertTrue(preview, preview.contains("▶ " + provider.base() + "/live/demo/secret/101.m3u8 playing"));
        assertTrue(preview.contains("1280 × 720"));
        String full = act("click City News");
        assertFalse(full.contains("1. All"));
        assertTrue(full, full.contains("101.m3u8 playing") && full.contains("1280 × 720"));
        assertTrue(act("back").contains("1. All"));

        String fallback = act("click World Report", "wait 5000");
        assertTrue(fallback, fallback.contains("▶ " + provider.base() + "/live/demo/secret/102.ts playing"));
        assertEquals("ts", device.activity().playlist.preferredLiveTransport);
        assertTrue(device.activity().playlist.preferredLiveStartupMs > 0);
        assertTrue(act("back").contains("Switch user"));
        assertEquals(1, requests("/live/demo/secret/102.ts - 200"));
    }

    @Test public void audioThatDoesNotPlayIsToldOnTheStatusLine() throws Exception {
        live();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            info.scheduleInfoAtOffset(300, MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING, 0);
            return info;
        });
        String screen = act("click World Report", "wait 1000");
        assertTrue(screen, screen.contains("102.m3u8 playing") && screen.contains("\nWorld Report · audio is not playing\n"));
    }

    @Test public void pictureModeResizesThePlayerAndIsKept() throws Exception {
        signIn(provider.base(), "demo", "secret");
        act("click Settings", "click 4:3", "back", "restart");
        assertTrue(act("click Settings").contains("Picture mode: 4:3"));
        act("back", "click Live TV", "click City News", "wait 500");
        LiveVideoView player = device.activity().live.player;
        assertEquals(player.getMeasuredWidth() * 3, player.getMeasuredHeight() * 4, 4);
        act("back", "back", "click Settings", "click Full Screen / Stretch", "back", "click Live TV", "click City News", "wait 500");
        player = device.activity().live.player;
        assertEquals(device.activity().dp(180), player.getMeasuredHeight());
    }

    @Test public void eventGroupsRefreshOnceADayWhenAllowed() throws Exception {
        live();
        assertEquals(2, requests("/player_api.php get_live_streams 200"));
        act("back", "click Live TV", "wait 200");
        assertEquals(2, requests("/player_api.php get_live_streams 200"));
        device.activity().prefs.edit().clear().commit();
        act("back", "click Settings", "click Refresh event groups daily", "back", "click Live TV", "wait 200");
        assertEquals(2, requests("/player_api.php get_live_streams 200"));
    }
}
