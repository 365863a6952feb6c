package com.calranix.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static ProviderServer provider;

    @BeforeClass public static void start() throws Exception { provider = new ProviderServer(0); }

    @AfterClass public static void stop() { provider.stop(); }

    static String message(String user, String pass, String url) {
        try {
            Playlist.load(user, pass, url);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("signed in");
        return null;
    }

    @Test public void signsInThroughPlayerApiAndFallsBackToExport() throws Exception {
        Playlist p = Playlist.load("demo", "secret", provider.base());
        assertTrue(p.xtream);
        assertEquals("1924992000", p.expiry);
        assertEquals("m3u8", p.output);
        assertEquals(5, p.channels.size());
        assertTrue(p.channels.get(0).url.endsWith("/live/demo/secret/101.m3u8"));
        assertEquals("[News, USA | SPORTS PPV, Kids]", p.categoryOrder(Playlist.LIVE).toString());

        Playlist legacy = Playlist.load("legacy", "oldpass", provider.base());
        assertFalse(legacy.xtream);
        assertTrue(legacy.epg.contains("/xmltv.php?username=legacy"));
        assertEquals(2, legacy.localEpisodes.size());
    }

    @Test public void rejectionsKeepTheCodesMessages() {
        assertEquals("Username or password was rejected by the source.", message("demo", "wrong", provider.base()));
        assertEquals("Enter a username and password with a server address, or provide a complete M3U playlist URL.",
                message("", "", provider.base()));
        assertEquals("Enter a valid HTTP(S) source URL.", message("", "", "ftp://example.invalid/list.m3u"));
        assertTrue(message("", "", provider.base() + "/lists/family.m3u").contains("HTTP 401"));
    }
}
