/*
 * Sign-in and account screens tested end to end through AppTest's device, provider, signIn, act
 * and requests helpers. Each step script, such as "click", "type", "wait", "back" or "restart", is
 * followed by a check of the resulting screen as text, and requests counts the provider's log
 * lines. Stored state is checked in the activity's preferences, Vault and files.
 */
package com.calranix.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {
    /**
     * The home menu as rendered text; its presence marks a finished sign-in.
     */
    static final String HOME = "Live TV\nMovies\nSeries\nAccount\nSwitch user\nSettings";

    @Test public void formPlaysTheMutedDemoBehindIt() throws Exception {
        String screen = device.screen();
        // The form shows the bundled demo clip from the raw resources playing behind it.
        assertTrue(screen, screen.contains("▶ android.resource://com.calranix.m3uplayer/" + R.raw.demo + " playing"));
        assertTrue(screen, screen.contains("[Server or playlist URL: ]\n[Username: ]\n[Password: ]\n(Show)"));
        assertTrue(act("type Password pw", "click Show").contains("[Password: pw]\n(Hide)"));
        String hidden = act("click Hide");
        // A hidden password shows one bullet per character, so "pw" becomes two. After sign-in the
        // demo clip is gone from the screen.
        assertTrue(hidden, hidden.contains("[Password: ••]\n(Show)"));
        assertFalse(signIn(provider.base(), "demo", "secret").contains("android.resource"));
    }

    @Test public void xtreamAccountSignsInAndSavesItsSecret() throws Exception {
        assertTrue(signIn(provider.base(), "demo", "secret").contains(HOME));
        // Signing in stores the password in Vault, read back from the activity's preferences.
        assertEquals("secret", Vault.read(device.activity().prefs).getString("pass"));
    }

    @Test public void rejectionsShowTheCodesMessageOnTheForm() throws Exception {
        String screen = signIn(provider.base(), "demo", "wrong");
        // A rejected sign-in keeps the username and a masked five-character password on the form,
        // next to the source's message.
        assertTrue(screen, screen.contains("[Username: demo]\n[Password: •••••]"));
        assertTrue(screen.contains("Username or password was rejected by the source."));
        // Typing with no value clears each field, so retrying shows the blank-credential message
        // and Vault stays empty.
        screen = act("type Username", "type Password", "click Sign in", "wait 100");
        assertTrue(screen, screen.contains("Enter a username and password with a server address, or provide a complete M3U playlist URL."));
        assertNull(Vault.read(device.activity().prefs));
    }

    @Test public void playlistWithBasicAuthGroupsEpisodesIntoSeries() throws Exception {
        // The list needs basic auth. Its episodes group into two series, and the live categories
        // list All and Favorites before the source's own groups.
        assertTrue(signIn(provider.base() + "/lists/family.m3u", "family", "sofa").contains(HOME));
        String series = act("click Series", "wait 500");
        assertTrue(series, series.contains("1. [picture] | Harbor Patrol\n  2. [picture] | Kitchen Table"));
        String details = act("click Harbor Patrol");
        assertTrue(details, details.contains("4. Season 2 · Harbor Patrol S02E02"));
        String live = act("back", "back", "click Live TV");
        assertTrue(live, live.contains("(Back)\nLive TV\n  1. All\n  2. Favorites\n  3. News\n  4. USA | SPORTS PPV\n  5. Kids\n"));
        String news = act("click News");
        assertTrue(news, news.contains("Kids\n  1. [picture] | City News") && news.contains("\n  2. [picture] | World Report") && !news.contains("3. [picture]"));
    }

    @Test public void hlsStreamUrlOpensAsOneChannel() throws Exception {
        signIn(provider.base() + "/live/demo/secret/101.m3u8", "", "");
        String live = act("click Live TV", "click All");
        assertTrue(live, live.contains("  1. HLS stream | No EPG information\n▶"));
    }

    @Test public void accountWithoutPlayerApiSignsInThroughItsExport() throws Exception {
        assertTrue(signIn(provider.base(), "legacy", "oldpass").contains(HOME));
        // Exactly one export request, answered 200, is made for the account without a player API.
        assertEquals(1, requests("/get.php - 200"));
        String live = act("click Live TV", "click News");
        assertTrue(live, live.contains("  3. News\n  4. USA | SPORTS PPV\n  5. Kids\n  1. [picture] | City News"));
        assertTrue(live.contains("World Report") && !live.contains("Cartoon Time"));
        assertTrue(act("back", "click Movies").contains("Quiet Harbour"));
    }

    @Test public void reopeningSignsInAgainFromTheFreshSnapshot() throws Exception {
        signIn(provider.base(), "demo", "secret");
        // After a restart the player API is called again, which makes two calls in all, but the
        // live streams are not fetched a second time. The channel list still shows Cartoon Time.
        assertEquals(1, requests("/player_api.php get_live_streams 200"));
        String screen = act("restart");
        assertTrue(screen, screen.contains(HOME));
        assertEquals(2, requests("/player_api.php - 200"));
        assertEquals(1, requests("/player_api.php get_live_streams 200"));
        assertTrue(act("click Live TV").contains("Cartoon Time"));
    }

    @Test public void switchingUserWipesSecretsAndCaches() throws Exception {
        signIn(provider.base(), "demo", "secret");
        // Playing a channel and opening Movies fill the preferences, at least three saved-library
        // files and the logo cache. Switch user empties all of them and clears Vault, and a
        // restart then shows the sign-in form.
        act("click Live TV", "click City News", "wait 3000", "back", "click Movies", "wait 500", "back");
        MainActivity context = device.activity();
        assertTrue(context.prefs.getAll().toString().contains("/demo/secret/"));
        File library = new File(context.getFilesDir(), "saved-library");
        assertTrue(library.list().length >= 3);
        assertTrue(new File(context.getCacheDir(), "logos").list().length > 0);
        String form = act("click Switch user");
        assertTrue(form, form.contains("[Server or playlist URL: ]"));
        assertEquals(0, library.list().length);
        assertEquals(0, new File(context.getCacheDir(), "logos").list().length);
        assertNull(Vault.read(device.activity().prefs));
        assertFalse(context.prefs.getAll().toString().contains("secret"));
        assertTrue(act("restart").contains("(Sign in)"));
    }

    @Test public void accountShowsServerAndExpiry() throws Exception {
        signIn(provider.base(), "demo", "secret");
        String account = act("click Account");
        assertTrue(account, account.contains("Server: " + provider.base() + "\nUsername: demo\nExpires: 2031-01-01"));
        // An expiry of "null" formats as an empty string.
        assertEquals("", MainActivity.expiryDate("null"));
        assertTrue(act("back").contains(HOME));
    }
}
