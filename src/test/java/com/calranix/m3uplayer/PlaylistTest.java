/*
 * Checks Playlist sign-in, M3U parsing, catalog JSON handling and episode navigation, mostly
 * against one ProviderServer that all tests share. Loading goes through the player API when the
 * account supports it and through the export path otherwise, and rejections surface as exception
 * messages. A second test server, built inline, feeds a large movie envelope to check the catalog
 * batching. Other tests call parse, parseCatalog, parseEpisodes and CatalogJson.read directly on
 * hand-built text or JSON. Each such test traces a small input through to exact names, groups,
 * URLs and counts.
 */
package com.calranix.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.EOFException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Created once before the class and stopped after it, so every test shares the same accounts,
     * lists and request history.
     */
    static ProviderServer provider;

    @BeforeClass public static void start() throws Exception { provider = new ProviderServer(0); }

    @AfterClass public static void stop() { provider.stop(); }

    /**
     * fail throws an AssertionError, so the trailing return is never reached and exists only for
     * the compiler. A null result therefore never stands for success.
     */
    static String message(String user, String pass, String url) {
        try {
            Playlist.load(user, pass, url);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("signed in");
        return null;
    }

    static Playlist xtream() {
        Playlist p = new Playlist();
        p.base = "http://h";
        p.user = "u";
        // The space in the password shows up percent-encoded in built stream URLs as "p%20w".
        p.pass = "p w";
        p.xtream = true;
        return p;
    }

    @Test public void signsInThroughPlayerApiAndFallsBackToExport() throws Exception {
        // The demo account yields 5 live channels. Each has an .m3u8 url with a .ts alternate, and
        // the category order follows the source.
        Playlist p = Playlist.load("demo", "secret", provider.base());
        assertTrue(p.xtream);
        assertEquals("1924992000", p.expiry);
        assertEquals("m3u8", p.output);
        assertEquals(5, p.channels.size());
        assertTrue(p.channels.get(0).url.endsWith("/live/demo/secret/101.m3u8"));
        assertTrue(p.channels.get(0).alternate.endsWith("/live/demo/secret/101.ts"));
        assertEquals("[News, USA | SPORTS PPV, Kids]", p.categoryOrder(Playlist.LIVE).toString());

        // A path ending in /get.php with the legacy account loads through the export. The guide
        // URL is built from the xmltv endpoint and two local episodes are kept.
        Playlist legacy = Playlist.load("legacy", "oldpass", provider.base() + "/get.php");
        assertFalse(legacy.xtream);
        assertTrue(legacy.epg.contains("/xmltv.php?username=legacy"));
        assertEquals(2, legacy.localEpisodes.size());

        // When every saved channel matches the source, the saved live catalog is used and only its
        // 2 channels appear. Adding a channel the source doesn't know, with an empty name map,
        // stops the restore.
        Playlist restored = Playlist.load("demo", "secret", provider.base(), new Playlist.SavedLiveCatalog(p.categoryNames(Playlist.LIVE), p.channels.subList(0, 2)));
        assertTrue(restored.liveCatalogRestored);
        assertEquals(2, restored.channels.size());
        ArrayList<Playlist.Channel> partial = new ArrayList<>(p.channels.subList(0, 1));
        partial.add(new Playlist.Channel("Local", "News", "", "http://x/1.ts"));
        assertFalse(Playlist.load("demo", "secret", provider.base(), new Playlist.SavedLiveCatalog(new HashMap<>(), partial)).liveCatalogRestored);
    }

    @Test public void rejectionsKeepTheCodesMessages() {
        // Each rejection keeps its own message: a wrong password, blank credentials on a bare
        // server, a non-HTTP scheme, credentials embedded in the URL, a 401 on a protected list,
        // and a 404.
        assertEquals("Username or password was rejected by the source.", message("demo", "wrong", provider.base()));
        assertEquals("Enter a username and password with a server address, or provide a complete M3U playlist URL.",
                message("", "", provider.base()));
        assertEquals("Enter a valid HTTP(S) source URL.", message("", "", "ftp://example.invalid/list.m3u"));
        assertEquals("Enter a valid HTTP(S) source URL.", message("", "", "http://a:b@example.invalid/list.m3u"));
        assertEquals("Source denied access (HTTP 401). Check the URL and login details.", message("", "", provider.base() + "/lists/family.m3u"));
        assertEquals("Source returned HTTP 404.", message("legacy", "wrong", provider.base() + "/lists/none"));
    }

    @Test public void queryCredentialsFillOnlyEmptyFields() throws Exception {
        // Username and password taken from the query fill the two empty arguments. The base drops
        // the /get.php path and its query.
        Playlist p = Playlist.load("", "", provider.base() + "/get.php?username=demo&password=secret&type=m3u_plus");
        assertTrue(p.xtream);
        assertEquals("demo", p.user);
        assertEquals(provider.base(), p.base);
        assertNull(Playlist.serverBase(new URL("http://h/list.m3u")));
        assertEquals("http://h:81/panel", Playlist.serverBase(new URL("http://h:81/panel/player_api.php?x=1")));
    }

    @Test public void parseReadsEntriesAfterTheHeaderAndResetsAttributes() throws Exception {
        // The BOM and the URL line before #EXTM3U are ignored. url-tvg names two guides, and the
        // first is resolved against the list URL.
        String text = "\ufeffhttp://ignored/before\n#EXTM3U url-tvg=\"guide.xml, other.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"a.us\" tvg-name=\"A, B\" tvg-logo=\"a.png\" group-title=\"News\",Alpha, the first\nhttp://h/live/1.ts\n"
                + "#EXTINF:-1,\nhttp://h/movie/u/p/2.mp4\n"
                + "#EXTINF:-1 tvg-name=\"Named\"\n#EXTGRP:Kids\nrelative/3.m3u8\n";
        Playlist p = Playlist.parse(text, new URL("http://h/lists/all.m3u"), true);
        assertEquals("http://h/lists/guide.xml", p.epg);
        assertEquals(3, p.channels.size());
        Playlist.Channel first = p.channels.get(0), second = p.channels.get(1), third = p.channels.get(2);
        // The comma inside the quoted tvg-name doesn't split the line, so the name is everything
        // after the comma that follows the attributes.
        assertEquals("Alpha, the first", first.name);
        assertEquals("News", first.group);
        assertEquals("a.us", first.id);
        // The second entry has an empty title, so it is named after its 1-based position. It has
        // no group, so it is Uncategorized, and its logo is empty because attributes from the
        // first entry don't carry over. The /movie/ path makes it a MOVIE.
        assertEquals("Channel 2", second.name);
        assertEquals("Uncategorized", second.group);
        assertEquals("", second.logo);
        assertEquals(Playlist.MOVIE, second.kind);
        // The entry without a comma takes tvg-name, #EXTGRP supplies its group, and its relative
        // URL is resolved against the list.
        assertEquals("Named", third.name);
        assertEquals("Kids", third.group);
        assertEquals("http://h/lists/relative/3.m3u8", third.url);
        try {
            // Text without an #EXTM3U header is rejected even when it holds a valid stream line.
            Playlist.parse("http://h/1.ts\n", new URL("http://h/x.m3u"));
            fail("no header");
        } catch (Exception e) {
            assertEquals("The source did not return an M3U playlist.", e.getMessage());
        }
        // A media playlist, marked by #EXT-X-TARGETDURATION, becomes one channel pointing at the
        // playlist itself rather than at seg.ts.
        Playlist hls = Playlist.parse("#EXTM3U\n#EXT-X-TARGETDURATION:6\nseg.ts\n", new URL("http://h/live.m3u8"));
        assertEquals("HLS stream", hls.channels.get(0).name);
        assertEquals("http://h/live.m3u8", hls.channels.get(0).url);
    }

    @Test public void episodesGroupIntoSeriesInSeasonOrder() throws Exception {
        // Three Drama entries on /series/ paths carry SxxEyy markers and collapse into one SERIES
        // entry named "Show". "Special" has no marker and stays on its own. The News line is on a
        // /live/ path, so it stays LIVE despite its marker, and 5 entries become 3.
        String text = "#EXTM3U\n#EXTINF:-1 group-title=\"Drama\",Show - S02E01\nhttp://h/series/u/p/21.mp4\n"
                + "#EXTINF:-1 group-title=\"Drama\",Show S01E02 Rain\nhttp://h/series/u/p/12.mp4\n"
                + "#EXTINF:-1 group-title=\"Drama\",Special\nhttp://h/series/u/p/99.mp4\n"
                + "#EXTINF:-1 group-title=\"Drama\",Show S01E01\nhttp://h/series/u/p/11.mp4\n"
                + "#EXTINF:-1 group-title=\"News\",Daily S01E01\nhttp://h/live/5.ts\n";
        Playlist p = Playlist.parse(text, new URL("http://h/all.m3u"), true);
        assertEquals(3, p.channels.size());
        Playlist.Channel show = p.channels.get(0);
        assertEquals(Playlist.SERIES, show.kind);
        // The " - " before S02E01 is stripped, so all three episodes share the series name "Show".
        assertEquals("Show", show.name);
        assertEquals("m3u-series:Drama|Show", show.remoteId);
        assertEquals("Special", p.channels.get(1).name);
        assertEquals(Playlist.LIVE, p.channels.get(2).kind);
        List<Playlist.Channel> episodes = p.details(show).episodes;
        // Episodes are sorted by season and then by episode, whatever their order in the list. The
        // season becomes the group, and E02 becomes episodeNumber 2.
        assertEquals(Arrays.asList("Show S01E01", "Show S01E02 Rain", "Show - S02E01"), names(episodes));
        assertEquals("Season 2", episodes.get(2).group);
        assertEquals(2, episodes.get(1).episodeNumber);
    }

    static List<String> names(List<Playlist.Channel> channels) {
        List<String> out = new ArrayList<>();
        for (Playlist.Channel c : channels) out.add(c.name);
        return out;
    }

    @Test public void catalogRowsFollowTheirCategories() throws Exception {
        Playlist p = xtream();
        // Maps category ids to names for parseCatalog. Row 7 names category 1 in category_id, and
        // 2 and 1 again in category_ids, one as a number and one as an {"id"} object.
        Map<String, String> names = new HashMap<>();
        names.put("1", "News");
        names.put("2", "Sports");
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("stream_id", "7").put("name", "Seven").put("category_id", "1").put("category_ids", new JSONArray().put(2).put(new JSONObject().put("id", "1"))))
                .put(new JSONObject().put("name", "No id"))
                .put(new JSONObject().put("stream_id", "8").put("name", "null").put("stream_icon", "null").put("logo", "l.png"));
        // The row without a stream_id is dropped. Row 8's "null" strings count as absent, so it is
        // named "Channel 3" after its position among all rows, falls back to the "logo" field and
        // is Uncategorized.
        ArrayList<Playlist.Channel> live = p.parseCatalog(rows, names, Playlist.LIVE);
        assertEquals(2, live.size());
        assertEquals("News", live.get(0).group);
        // In live mode row 7 is filed under category_id only. Its URL takes the live path with the
        // encoded password and the .m3u8 form.
        assertEquals("http://h/live/u/p%20w/7.m3u8", live.get(0).url);
        assertEquals("Channel 3", live.get(1).name);
        assertEquals("Uncategorized", live.get(1).group);
        assertEquals("l.png", live.get(1).logo);
        ArrayList<Playlist.Channel> movies = p.parseCatalog(rows, names, Playlist.MOVIE);
        // In movie mode a row is listed under each category it names, so row 7 appears under News
        // first and then under Sports, with a /movie/ .mp4 URL.
        assertEquals(Arrays.asList("News", "Sports"), Arrays.asList(movies.get(0).group, movies.get(1).group));
        assertEquals("http://h/movie/u/p%20w/7.mp4", movies.get(0).url);
        // Asking for category id 2 yields two rows, the second of them filed under Sports.
        ArrayList<Playlist.Channel> requested = p.parseCatalog(rows, names, Playlist.MOVIE, "2");
        assertEquals(2, requested.size());
        assertEquals("Sports", requested.get(1).group);
        // metadata joins the genre, the date part of releaseDate and "Rating n" with a bullet
        // separator. A rating of "0" and a genre of "null" are left out, so the second call gives
        // "".
        assertEquals("Drama  •  2021-03-04  •  Rating 7", Playlist.metadata(new JSONObject().put("genre", "Drama").put("releaseDate", "2021-03-04 00:00:00").put("rating", "7")));
        assertEquals("", Playlist.metadata(new JSONObject().put("rating", "0").put("genre", "null")));
    }

    @Test public void catalogStreamsInBatchesAndByCategory() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Category requests get one category, "Films". Other requests get a {"movies": [...]}
            // envelope of 60 rows whose names repeat after 55, plus a bare 7 that is not an
            // object.
            StringBuilder body = new StringBuilder(query.contains("categories") ? "[{\"category_id\":\"5\",\"category_name\":\"Films\"}]" : "{\"movies\":[");
            if (!query.contains("categories")) {
                for (int i = 0; i < 60; i++) body.append(i > 0 ? "," : "").append("{\"stream_id\":").append(i).append(",\"name\":\"Film ").append(i % 55).append("\",\"category_id\":\"5\"}");
                body.append(",7]}");
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        try {
            Playlist p = xtream();
            p.base = "http://127.0.0.1:" + server.getAddress().getPort();
            p.allowHttp = true;
            List<Integer> batches = new ArrayList<>();
            // The listener records the size of each batch it receives. Five repeated titles and
            // the bare number drop out, so 60 rows give 55 channels, delivered as 24, 24 and 7.
            ArrayList<Playlist.Channel> all = p.catalogProgressive(Playlist.MOVIE, rows -> batches.add(rows.size()));
            assertEquals(55, all.size());
            assertEquals(Arrays.asList(24, 24, 7), batches);
            assertEquals(Arrays.asList("Films"), p.categoryOrder(Playlist.MOVIE));
            // catalogCategory looks categories up by name: "Films" returns all 55 rows and an
            // unknown name returns an empty list.
            assertEquals(55, p.catalogCategory(Playlist.MOVIE, "Films").size());
            assertTrue(p.catalogCategory(Playlist.MOVIE, "Other").isEmpty());
        } finally {
            server.stop(0);
        }
        assertEquals(2, Playlist.load("demo", "secret", provider.base()).catalogCategory(Playlist.LIVE, "USA | SPORTS PPV").size());
    }

    static int rows(String json) throws Exception {
        // Returns the row count from CatalogJson.read, and the consumer ignores the rows
        // themselves.
        return CatalogJson.read(new StringReader(json), row -> {});
    }

    @Test public void catalogJsonReadsArraysAndEnvelopes() throws Exception {
        // Only objects count in a top-level array, so the number and the string are skipped and
        // the result is 2. The "]" inside a string and the arrays nested in objects don't end the
        // scan.
        assertEquals(2, rows(" [{\"a\":\"]\"}, 3, \"x\", {\"b\":[1,{}]}]"));
        // Only one top-level array of the envelope is read, so the count is 1 even though "data"
        // and "items" each hold one object. The "items" nested under "extra" and the escaped quote
        // in a string don't disturb the scan.
        assertEquals(1, rows("{\"total\":1,\"extra\":{\"items\":[{}]},\"data\":[{\"n\":\"\\\"}\"}],\"items\":[{}]}"));
        // Non-JSON text, an envelope without any array, a missing colon and a missing comma each
        // give their own message.
        String[][] failures = {{"<html>", "Catalog response is not JSON"}, {"{\"total\":2}", "Source did not return a catalog array"},
                {"{\"data\" [", "Invalid catalog envelope"}, {"[{} {}]", "Invalid catalog array"}};
        for (String[] failure : failures) {
            try {
                rows(failure[0]);
                fail(failure[0]);
            } catch (Exception e) {
                assertEquals(failure[1], e.getMessage());
            }
        }
        // Input that ends mid-array or mid-envelope raises EOFException rather than a message.
        for (String truncated : new String[]{"[{}, {\"a\":", "{\"data\":", "[{}, "}) {
            try {
                rows(truncated);
                fail(truncated);
            } catch (EOFException expected) {
            }
        }
    }

    @Test public void episodesAreCollectedFromEveryShape() throws Exception {
        Playlist p = xtream();
        // Seasons are keyed by strings. "2" sorts before "10", so the order is numeric rather than
        // textual. The repeated id "a" is kept once, and episode_num orders a before b.
        JSONObject bySeason = new JSONObject().put("episodes", new JSONObject()
                .put("10", new JSONArray().put(new JSONObject().put("id", "c").put("episode_num", 1)))
                .put("2", new JSONArray().put(new JSONObject().put("id", "b").put("episode_num", 2).put("container_extension", "m.k.v"))
                        .put(new JSONObject().put("id", "a").put("episode_num", 1)).put(new JSONObject().put("id", "a").put("episode_num", 1))));
        List<Playlist.Channel> episodes = p.parseEpisodes(bySeason);
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(episodes.get(0).remoteId, episodes.get(1).remoteId, episodes.get(2).remoteId));
        assertEquals("Season 10", episodes.get(2).group);
        // The container extension "m.k.v" loses its dots and becomes ".mkv".
        assertEquals("http://h/series/u/p%20w/b.mkv", episodes.get(1).url);
        // Here the episodes are an array of per-season arrays. Entries without episode_num are
        // numbered by their position inside their own array, an untitled entry becomes "Episode
        // n", and a "Season 3" string is used as the group.
        JSONObject nested = new JSONObject().put("data", new JSONObject().put("episodes", new JSONArray()
                .put(new JSONArray().put(new JSONObject().put("id", "x")).put(new JSONObject().put("id", "y").put("title", "Why")))
                .put(new JSONArray().put(new JSONObject().put("stream_id", "z").put("season", "Season 3")))));
        episodes = p.parseEpisodes(nested);
        assertEquals(Arrays.asList("Episode 1", "Why", "Episode 1"), names(episodes));
        assertEquals(2, episodes.get(1).episodeNumber);
        assertEquals("Season 3", episodes.get(2).group);
        // A negative season becomes "0", and a non-numeric one takes the fallback "1".
        assertEquals("0", Playlist.seasonNumber("-4", "1"));
        assertEquals("1", Playlist.seasonNumber("Specials", "1"));
    }

    @Test public void nextAndPreviousEpisodeSkipUnplayableAndRepeatedEntries() {
        // The list holds a; then same, a repeat of a with another URL; then blank, which has no
        // URL; then c; then other, which has a's id but is in Season 2.
        Playlist.Channel a = episode("a", "Season 1", "http://h/a"), same = episode("a", "Season 1", "http://h/a2"),
                blank = episode("b", "Season 1", ""), c = episode("c", "Season 2", "http://h/c"), other = episode("a", "Season 2", "http://h/a3");
        List<Playlist.Channel> list = Arrays.asList(a, same, blank, c, other);
        // Stepping forward from a skips the repeat and the entry without a URL, so c follows.
        // Stepping back from c lands on same, while same has nothing before it except a, its own
        // repeat. other is last, and a channel that is not in the list gets null.
        assertSame(c, Playlist.nextEpisode(list, a));
        assertSame(same, Playlist.previousEpisode(list, c));
        assertNull(Playlist.previousEpisode(list, same));
        assertNull(Playlist.nextEpisode(list, other));
        assertNull(Playlist.nextEpisode(list, new Playlist.Channel("Live", "g", "", "http://h/l")));
        // An entry with an empty id still matches a when its season and URL agree, while the same
        // id in a different season doesn't match.
        assertTrue(Playlist.sameEpisode(episode("", "Season 1", "http://h/a"), a));
        assertFalse(Playlist.sameEpisode(other, a));
    }

    static Playlist.Channel episode(String id, String season, String url) {
        // The id fills the name, remoteId and season fields, and the season string goes in the
        // group field.
        return new Playlist.Channel(id, season, "", url, "", "", id, Playlist.EPISODE);
    }
}
