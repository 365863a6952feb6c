// Stand-in for an IPTV provider: an HTTP server on 127.0.0.1 that does the work of an Xtream Codes
// server from the data file stubs/provider.json. player_api.php (account check, user_info and the
// catalogue, details and short guide actions), get.php (the M3U export), xmltv.php (the guide,
// with times relative to now), the stream paths /live|movie|series/USER/PASS/ID.EXT, a plain
// playlist behind HTTP Basic auth and the artwork. Run on its own: ProviderServer PORT.
package com.calranix.m3uplayer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderServer {
    final JSONObject data;
    final HttpServer server;
    /** One line a request answered: path, action and status. */
    final List<String> log = Collections.synchronizedList(new ArrayList<>());

    ProviderServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/provider.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ProviderServer provider = new ProviderServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(provider.describe());
    }

    String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    String describe() throws Exception {
        JSONObject list = data.getJSONObject("playlist");
        StringBuilder out = new StringBuilder("Provider stand-in at " + base() + "\n");
        for (JSONObject a : objects(data.getJSONArray("accounts")))
            out.append("  Xtream account ").append(a.getString("username")).append(" / ").append(a.getString("password"))
                    .append(a.getBoolean("api") ? "" : " (player API off)").append('\n');
        out.append("  M3U playlist ").append(base()).append(list.getString("path")).append(" with Basic auth ")
                .append(list.getString("username")).append(" / ").append(list.getString("password")).append('\n');
        out.append("  HLS stream ").append(base()).append("/live/demo/secret/101.m3u8");
        return out.toString();
    }

    void stop() { server.stop(0); }

    static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status;
        try {
            status = answer(exchange, path, query);
        } catch (Exception e) {
            status = send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        String line = path + " " + query.getOrDefault("action", "-") + " " + status;
        log.add(line);
        System.out.println("provider: " + line);
    }

    private int answer(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        JSONObject playlist = data.getJSONObject("playlist");
        if (path.equals(playlist.getString("path"))) {
            String expected = "Basic " + Base64.getEncoder().encodeToString((playlist.getString("username") + ":"
                    + playlist.getString("password")).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return send(exchange, 401, "text/plain", new byte[0]);
            return text(exchange, "audio/x-mpegurl", m3u(data.getJSONArray("accounts").getJSONObject(0), "ts"));
        }
        // Any path under /images/ answers 200 with a 16x16 PNG of one colour drawn from the path's
        // hash, so every artwork URL loads.
        if (path.startsWith("/images/")) return send(exchange, 200, "image/png", png(path.hashCode()));
        String[] parts = path.split("/");
        if (parts.length == 5 && (parts[1].equals("live") || parts[1].equals("movie") || parts[1].equals("series")))
            return stream(exchange, parts[1], account(parts[2], parts[3]), parts[4]);
        JSONObject account = account(query.get("username"), query.get("password"));
        switch (path) {
            case "/player_api.php":
                if (account != null && !account.getBoolean("api")) return send(exchange, 404, "text/plain", new byte[0]);
                if (account == null) return text(exchange, "application/json", new JSONObject().put("user_info", new JSONObject().put("auth", 0)).toString());
                return text(exchange, "application/json", api(account, query));
            case "/get.php":
                if (account == null) return send(exchange, 401, "text/plain", new byte[0]);
                return text(exchange, "audio/x-mpegurl", m3u(account, query.getOrDefault("output", "ts")));
            case "/xmltv.php":
                if (account == null) return send(exchange, 401, "text/plain", new byte[0]);
                return text(exchange, "application/xml", xmltv());
            default:
                return send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    JSONObject account(String user, String pass) throws Exception {
        for (JSONObject a : objects(data.getJSONArray("accounts")))
            if (a.getString("username").equals(user) && a.getString("password").equals(pass)) return a;
        return null;
    }

    private String api(JSONObject account, Map<String, String> query) throws Exception {
        String action = query.getOrDefault("action", ""), category = query.get("category_id");
        switch (action) {
            case "":
                // user_info and server_info carry only these fields; a real Xtream Codes reply
                // also has others, such as connection limits, creation time and the server's time
                // zone and protocol.
                return new JSONObject().put("user_info", new JSONObject().put("username", account.getString("username"))
                        .put("auth", 1).put("status", account.getString("status")).put("exp_date", account.getString("exp_date"))
                        .put("allowed_output_formats", account.getJSONArray("formats")))
                        .put("server_info", new JSONObject().put("url", "127.0.0.1").put("port", server.getAddress().getPort())).toString();
            case "get_live_categories": return data.getJSONArray("live_categories").toString();
            case "get_vod_categories": return data.getJSONArray("vod_categories").toString();
            case "get_series_categories": return data.getJSONArray("series_categories").toString();
            case "get_live_streams": return rows("live", category, "stream_icon").toString();
            case "get_vod_streams": return rows("movies", category, "stream_icon").toString();
            case "get_series": return rows("series", category, "cover").toString();
            case "get_vod_info": {
                JSONObject movie = find("movies", "stream_id", query.get("vod_id"));
                if (movie == null) return "[]";
                return new JSONObject().put("info", details(movie).put("movie_image", image(movie.getString("name")))
                        .put("duration_secs", movie.getInt("seconds")))
                        .put("movie_data", new JSONObject().put("stream_id", movie.getString("stream_id")).put("name", movie.getString("name"))
                                .put("container_extension", movie.getString("container_extension"))).toString();
            }
            case "get_series_info": {
                JSONObject show = find("series", "series_id", query.get("series_id"));
                if (show == null) return "[]";
                JSONObject seasons = show.getJSONObject("seasons"), episodes = new JSONObject();
                JSONArray seasonList = new JSONArray();
                for (String season : keys(seasons)) {
                    JSONArray list = new JSONArray();
                    int number = 0;
                    for (JSONObject e : objects(seasons.getJSONArray(season)))
                        list.put(new JSONObject().put("id", e.getString("id")).put("episode_num", ++number).put("title", e.getString("title"))
                                .put("season", Integer.parseInt(season)).put("container_extension", "mp4")
                                .put("info", new JSONObject().put("duration_secs", e.getInt("seconds")).put("movie_image", image(e.getString("title")))));
                    episodes.put(season, list);
                    seasonList.put(new JSONObject().put("season_number", Integer.parseInt(season)).put("name", "Season " + season));
                }
                return new JSONObject().put("info", details(show).put("name", show.getString("name")).put("cover", image(show.getString("name"))))
                        .put("seasons", seasonList).put("episodes", episodes).toString();
            }
            case "get_short_epg":
            case "get_simple_data_table": {
                JSONObject channel = find("live", "stream_id", query.get("stream_id"));
                JSONArray listings = new JSONArray();
                int limit = action.equals("get_short_epg") && query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
                if (channel != null) for (long[] slot : slots(channel.getString("epg_channel_id"))) {
                    if (listings.length() >= limit) break;
                    String title = data.getJSONObject("programmes").getJSONArray(channel.getString("epg_channel_id")).getString((int) slot[2]);
                    listings.put(new JSONObject().put("title", b64(title)).put("description", b64(title + " on " + channel.getString("name")))
                            .put("start", sql(slot[0])).put("end", sql(slot[1]))
                            .put("start_timestamp", String.valueOf(slot[0] / 1000)).put("stop_timestamp", String.valueOf(slot[1] / 1000)));
                }
                return new JSONObject().put("epg_listings", listings).toString();
            }
            default:
                return "[]";
        }
    }

    static java.util.TreeSet<String> keys(JSONObject object) throws Exception {
        java.util.TreeSet<String> out = new java.util.TreeSet<>();
        object.keys().forEachRemaining(out::add);
        return out;
    }

    private JSONArray rows(String kind, String category, String iconKey) throws Exception {
        JSONArray out = new JSONArray();
        int number = 0;
        for (JSONObject row : objects(data.getJSONArray(kind))) {
            if (category != null && !category.equals(row.getString("category_id"))) continue;
            JSONObject copy = new JSONObject(row.toString());
            copy.remove("forms"); copy.remove("resolution"); copy.remove("seasons"); copy.remove("seconds");
            out.put(copy.put("num", ++number).put(iconKey, image(row.getString("name"))));
        }
        return out;
    }

    private JSONObject details(JSONObject row) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"plot", "genre", "releasedate", "releaseDate", "duration", "rating"})
            if (row.has(key)) out.put(key, row.get(key));
        return out.put("backdrop_path", new JSONArray().put(image(row.getString("name") + " backdrop")));
    }

    private JSONObject find(String kind, String key, String id) throws Exception {
        for (JSONObject row : objects(data.getJSONArray(kind))) if (row.getString(key).equals(id)) return row;
        return null;
    }

    private String image(String name) { return base() + "/images/" + name.replaceAll("[^A-Za-z0-9]+", "-").toLowerCase(Locale.ROOT) + ".png"; }

    private String m3u(JSONObject account, String output) throws Exception {
        String user = account.getString("username"), pass = account.getString("password"), ext = output.equals("m3u8") ? "m3u8" : "ts";
        StringBuilder out = new StringBuilder("#EXTM3U x-tvg-url=\"" + base() + "/xmltv.php?username=" + user + "&password=" + pass + "\"\n");
        Map<String, String> live = names("live_categories"), vod = names("vod_categories"), shows = names("series_categories");
        for (JSONObject c : objects(data.getJSONArray("live")))
            entry(out, c.getString("epg_channel_id"), c.getString("name"), live.get(c.getString("category_id")), "/live/" + user + "/" + pass + "/" + c.getString("stream_id") + "." + ext);
        for (JSONObject m : objects(data.getJSONArray("movies")))
            entry(out, "", m.getString("name"), vod.get(m.getString("category_id")), "/movie/" + user + "/" + pass + "/" + m.getString("stream_id") + "." + m.getString("container_extension"));
        for (JSONObject s : objects(data.getJSONArray("series"))) {
            JSONObject seasons = s.getJSONObject("seasons");
            for (String season : keys(seasons)) {
                int number = 0;
                for (JSONObject e : objects(seasons.getJSONArray(season)))
                    entry(out, "", String.format(Locale.ROOT, "%s S%02dE%02d", s.getString("name"), Integer.parseInt(season), ++number),
                            shows.get(s.getString("category_id")), "/series/" + user + "/" + pass + "/" + e.getString("id") + ".mp4");
            }
        }
        return out.toString();
    }

    private void entry(StringBuilder out, String id, String name, String group, String path) throws Exception {
        out.append("#EXTINF:-1 tvg-id=\"").append(id).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(image(name))
                .append("\" group-title=\"").append(group).append("\",").append(name).append('\n').append(base()).append(path).append('\n');
    }

    private Map<String, String> names(String kind) throws Exception {
        Map<String, String> out = new HashMap<>();
        for (JSONObject c : objects(data.getJSONArray(kind))) out.put(c.getString("category_id"), c.getString("category_name"));
        return out;
    }

    /** Three hour-long slots a channel with programmes, the first starting at the top of this hour. */
    private List<long[]> slots(String channel) throws Exception {
        List<long[]> out = new ArrayList<>();
        JSONObject programmes = data.getJSONObject("programmes");
        if (!programmes.has(channel)) return out;
        // At 14:37 UTC a channel with three programmes gets 14:00–15:00, 15:00–16:00 and
        // 16:00–17:00, so the guide always starts at the current hour rather than following a real
        // schedule.
        long hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
        for (int i = 0; i < programmes.getJSONArray(channel).length(); i++) out.add(new long[]{hour + i * 3_600_000L, hour + (i + 1) * 3_600_000L, i});
        return out;
    }

    private String xmltv() throws Exception {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (JSONObject c : objects(data.getJSONArray("live")))
            out.append("  <channel id=\"").append(c.getString("epg_channel_id")).append("\"><display-name>").append(c.getString("name"))
                    .append("</display-name><icon src=\"").append(image(c.getString("name") + " logo")).append("\"/></channel>\n");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject programmes = data.getJSONObject("programmes");
        for (String channel : keys(programmes))
            for (long[] slot : slots(channel))
                out.append("  <programme start=\"").append(format.format(new Date(slot[0]))).append("\" stop=\"").append(format.format(new Date(slot[1])))
                        .append("\" channel=\"").append(channel).append("\"><title>").append(programmes.getJSONArray(channel).getString((int) slot[2]))
                        .append("</title><desc>On air.</desc></programme>\n");
        return out.append("</tv>\n").toString();
    }

    private int stream(HttpExchange exchange, String kind, JSONObject account, String file) throws Exception {
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot), ext = dot < 0 ? "" : file.substring(dot + 1);
        if (account == null) return send(exchange, 401, "text/plain", new byte[0]);
        if (kind.equals("live")) {
            JSONObject channel = find("live", "stream_id", id);
            if (channel == null || !channel.getJSONArray("forms").toString().contains("\"" + ext + "\"")) return send(exchange, 404, "text/plain", new byte[0]);
            // The master playlist names a variant at ID/index.m3u8, but that path splits into six
            // parts and matches no case below, so it answers 404 and no segment is ever served.
            if (ext.equals("m3u8")) return text(exchange, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION="
                    + channel.getString("resolution") + "\n" + id + "/index.m3u8\n");
            // A live .ts stream is 1504 zero bytes (eight 188-byte packets) and then ends, where a
            // real live channel keeps sending.
            return send(exchange, 200, "video/mp2t", new byte[188 * 8]);
        }
        int seconds = -1;
        if (kind.equals("movie")) {
            JSONObject movie = find("movies", "stream_id", id);
            if (movie != null && movie.getString("container_extension").equals(ext)) seconds = movie.getInt("seconds");
        } else for (JSONObject show : objects(data.getJSONArray("series"))) {
            JSONObject seasons = show.getJSONObject("seasons");
            for (String season : keys(seasons))
                for (JSONObject e : objects(seasons.getJSONArray(season))) if (e.getString("id").equals(id) && ext.equals("mp4")) seconds = e.getInt("seconds");
        }
        if (seconds < 0) return send(exchange, 404, "text/plain", new byte[0]);
        exchange.getResponseHeaders().add("X-Content-Duration", String.valueOf(seconds));
        // A movie or episode body is 4096 zero bytes whatever its length, with the length given
        // only in X-Content-Duration; Range headers are not read, so every request gets the whole
        // body from byte 0.
        return send(exchange, 200, "video/mp4", new byte[4096]);
    }

    private static String b64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    private static String sql(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static int text(HttpExchange exchange, String type, String body) throws IOException {
        return send(exchange, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        return status;
    }

    /** A 16x16 PNG of one colour taken from the seed. */
    static byte[] png(int seed) {
        int size = 16;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int at = y * (1 + size * 3) + 1 + x * 3;
                raw[at] = (byte) (seed >> 16); raw[at + 1] = (byte) (seed >> 8); raw[at + 2] = (byte) seed;
            }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[raw.length + 64];
        int length = deflater.deflate(packed);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", java.util.Arrays.copyOf(packed, length));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] body) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(body.length).array());
        out.writeBytes(name);
        out.writeBytes(body);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
