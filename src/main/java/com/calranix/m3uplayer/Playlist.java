/*
 * Loads a media source either through an Xtream player API account or as a plain M3U playlist, and
 * turns it into Channel rows of live, movie, series and episode kinds. load chooses the path: when
 * the URL yields a server base and credentials are known, it checks the account through api, then
 * restores or fetches the live catalogue, and falls back to the server's M3U export if the API is
 * unusable; otherwise it fetches the URL and hands the text to parse. Category names and their
 * display order are per-kind shared maps, each guarded by its own monitor, written by
 * setCategoryNames and updateCatalogOrder and read through copying getters. Movie and series
 * catalogues, details, episode lists and short guides are fetched later on demand. Every network
 * read goes through fetch or readConnection, which follow redirects by hand and reject downgrades
 * from https to http.
 */
package com.calranix.m3uplayer;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Playlist {
    /**
     * Kind codes stored in Channel.kind; they also index the four-slot loaded array and key the
     * per-kind category maps.
     */
    static final int LIVE = 0, MOVIE = 1, SERIES = 2, EPISODE = 3;
    /**
     * MAX_PLAYLIST is the byte cap passed to fetch for playlist bodies and for every api response:
     * 55 MiB, which is 57,671,680 bytes.
     */
    static final int MAX_PLAYLIST = 55 * 1024 * 1024, MAX_GUIDE = 48 * 1024 * 1024;
    static final boolean ALLOW_HTTP_TEST = true;
    /**
     * Matches any four digits from 1900 to 2099 with no word boundaries, so the year is found even
     * when glued to other text.
     */
    static final Pattern YEAR = Pattern.compile("(?:19|20)\\d{2}");
    /**
     * Builds a dedupe and display key by collapsing whitespace and lowercasing. Live titles use
     * only that. Other kinds append the first year found in meta, unless the name already contains
     * one. Example: name " The  Thing " with meta "Horror  •  1982-06-25" gives "the thing|1982".
     * "Dune 2021" stays "dune 2021" whatever meta says.
     */
    static String titleKey(String name, String meta, int kind) {
        String key = name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        if (kind == LIVE || YEAR.matcher(key).find()) return key;
        Matcher year = YEAR.matcher(meta);
        return key + (year.find() ? "|" + year.group() : "");
    }

    /**
     * Descriptive fields are fixed at construction. displayKey is computed once from name, meta
     * and kind, so it does not follow later changes elsewhere. The three mutable fields hold
     * per-row state set after construction.
     */
    static final class Channel {
        final String name, group, id, url, alternate, logo, remoteId, description, meta, displayKey;
        final int kind;
        String cachedFavoriteId;
        /**
         * For catalogue rows this is the server's added or last_modified value. For M3U episodes,
         * groupM3uEpisodes stores season*1000+episode here as a sort key.
         */
        long added;
        int episodeNumber=0;
        /**
         * Shortest form: a LIVE row with empty alternate URL, logo, remote id, description and
         * meta.
         */
        Channel(String name, String group, String id, String url) { this(name,group,id,url,"","","",LIVE); }

        Channel(String name, String group, String id, String url, String alternate, String logo, String remoteId, int kind) { this(name,group,id,url,alternate,logo,remoteId,kind,"",""); }
        Channel(String name, String group, String id, String url, String alternate, String logo, String remoteId, int kind, String description, String meta) {
            this.name = name; this.group = group; this.id = id; this.url = url; this.alternate = alternate;
            this.logo = logo; this.remoteId = remoteId; this.kind = kind; this.description = description;
            this.meta = meta;
            displayKey = titleKey(name, meta, kind);
        }
    }

    /**
     * Bundles what details returns. backdrop is left mutable because details fills it in after the
     * constructor runs.
     */
    static final class MediaDetails {
        final String description, meta, poster; final ArrayList<Channel> episodes; String backdrop="";
        MediaDetails(String description, String meta, String poster, ArrayList<Channel> episodes) { this.description=description; this.meta=meta; this.poster=poster; this.episodes=episodes; }
    }

    /**
     * Indexes only LIVE rows, keeping the source order both in the flat list and inside each
     * group. byGroup keys follow first-seen group order.
     */
    static final class LiveIndex {
        final ArrayList<Channel> all = new ArrayList<>();
        final LinkedHashMap<String, ArrayList<Channel>> byGroup = new LinkedHashMap<>();
        LiveIndex(Collection<Channel> source) {
            for (Channel c : source) if (c.kind==LIVE) {
                all.add(c); ArrayList<Channel> list=byGroup.get(c.group); if(list==null) byGroup.put(c.group,list=new ArrayList<>()); list.add(c);
            }
        }
        /**
         * "All" and "Favorites" both return the full live list. An unknown group gets an immutable
         * empty list. The other results are the index's own lists, not copies.
         */
        List<Channel> forGroup(String group) { return (group.equals("All") || group.equals("Favorites")) ? all : byGroup.containsKey(group) ? byGroup.get(group) : Collections.emptyList(); }
    }

    /**
     * After an Xtream load this holds live rows only. After parse it holds every M3U row, with
     * episodes replaced by one SERIES row per show.
     */
    final ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Keyed by "m3u-series:<group>|<show>", which is also the remoteId of the matching SERIES row.
     * details uses that key to return the show's episodes.
     */
    final java.util.Map<String, ArrayList<Channel>> localEpisodes = new java.util.LinkedHashMap<>();
    /**
     * Per-kind loaded flags. The Xtream path marks only LIVE, while parse marks all four kinds
     * because a playlist arrives complete.
     */
    final boolean[] loaded = new boolean[4];
    /**
     * Per-kind list of category names in display order. Access goes through synchronized blocks on
     * this map.
     */
    final java.util.Map<Integer, ArrayList<String>> orderedCategories = new java.util.HashMap<>();
    /**
     * Per-kind map from category id to category name, in server order. It is guarded by its own
     * monitor, separately from orderedCategories.
     */
    final java.util.Map<Integer, java.util.Map<String, String>> categoryIds=new java.util.HashMap<>();
    /**
     * mediaBase is what artwork resolves relative and protocol-relative paths against. output is
     * the extension used for primary live URLs; it stays "m3u8" unless the account lists allowed
     * formats.
     */
    String mediaBase="", epg="", base="", user="", pass="", expiry="", output="m3u8"; boolean xtream, allowHttp;
    String preferredLiveTransport=""; long preferredLiveStartupMs=0;
    /**
     * Set by load when live rows were rebuilt from a SavedLiveCatalog instead of being requested
     * with get_live_streams.
     */
    boolean liveCatalogRestored=false;
    /**
     * A previously saved live catalogue: category id-to-name map plus rows. load only uses the
     * rows' names, ids, logos, remote ids and descriptive fields; it rebuilds the URLs.
     */
    static final class SavedLiveCatalog {
        final java.util.Map<String,String> categories; final java.util.List<Channel> rows;
        SavedLiveCatalog(java.util.Map<String,String> categories, java.util.List<Channel> rows){this.categories=categories;this.rows=rows;}
    }
    /**
     * A separate IOException type, so load can rethrow rejected credentials directly instead of
     * trying the M3U fallback.
     */
    static final class AuthFailure extends IOException { AuthFailure(String s){super(s);} }
    /**
     * Captures key="value" pairs. Keys are word characters or hyphens, and values stop at the next
     * double quote.
     */
    static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    static URL url(String value, boolean allowHttp) throws Exception {
        URL parsed=new URL(value.trim());
        if(parsed.getHost().isEmpty()||parsed.getUserInfo()!=null||!(parsed.getProtocol().equalsIgnoreCase("https")||allowHttp&&parsed.getProtocol().equalsIgnoreCase("http")))throw new IOException("Enter a valid HTTP(S) source URL.");
        return parsed;
    }
    /**
     * Same check with http never allowed.
     */
    static URL secure(String value) throws Exception { return url(value,false); }
    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }
    /**
     * URLEncoder writes a space as "+", which a URL path would read as a literal plus, so it is
     * swapped for %20. Example: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
     */
    static String segment(String s) throws Exception { return enc(s).replace("+", "%20"); }
    /**
     * Returns "" when both parts are empty, so no header is sent. Otherwise it Base64-encodes
     * "user:pass" without line breaks; user "u" with an empty password encodes "u:".
     */
    static String basic(String user, String pass) { if (user.isEmpty() && pass.isEmpty()) return ""; return "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP); }
    static String serverBase(URL url) {
        String path = url.getPath() == null ? "" : url.getPath(), lower = path.toLowerCase(Locale.ROOT);
        for (String suffix : new String[]{"/get.php", "/player_api.php", "/xmltv.php"}) if (lower.endsWith(suffix)) { path = path.substring(0, path.length()-suffix.length()); return url.getProtocol() + "://" + url.getAuthority() + path.replaceAll("/+$", ""); }
        if (url.getQuery() != null || url.getRef() != null || lower.endsWith(".m3u") || lower.endsWith(".m3u8") || lower.endsWith(".php") || lower.endsWith(".txt")) return null;
        return url.getProtocol() + "://" + url.getAuthority() + path.replaceAll("/+$", "");
    }
    /**
     * Splits the raw query on "&" and URL-decodes both sides, so "+" becomes a space. Pairs
     * without "=" or with an empty key are skipped, and a repeated key keeps its last value.
     */
    static Map<String, String> query(URL u) throws Exception { Map<String,String> out=new HashMap<>(); if(u.getQuery()==null)return out; for(String p:u.getQuery().split("&")){int i=p.indexOf('='); if(i>0)out.put(URLDecoder.decode(p.substring(0,i),"UTF-8"),URLDecoder.decode(p.substring(i+1),"UTF-8"));}return out; }

    static Playlist load(String inputUser, String inputPass, String inputUrl) throws Exception { return load(inputUser,inputPass,inputUrl,null); }
    /**
     * Credentials typed by the user win over username and password found in the URL's query. The
     * Xtream path allows http only when the source URL itself was http.
     */
    static Playlist load(String inputUser, String inputPass, String inputUrl, SavedLiveCatalog cachedLive) throws Exception {
        URL source=url(inputUrl,true); boolean sourceHttp=source.getProtocol().equalsIgnoreCase("http"); Map<String,String> params=query(source);
        String username=inputUser.isEmpty()&&params.containsKey("username")?params.get("username"):inputUser;
        String password=inputPass.isEmpty()&&params.containsKey("password")?params.get("password"):inputPass;
        String server=serverBase(source);
        // The API path needs a server base and both credentials. Anything else falls through to
        // fetching the URL as a playlist.
        if(server!=null&&!username.isEmpty()&&!password.isEmpty()){
            Playlist p=new Playlist();p.base=server;p.mediaBase=server+"/";p.user=username;p.pass=password;p.allowHttp=sourceHttp;p.xtream=true;
            try{
                // An empty action calls player_api.php with credentials only, which is where
                // user_info is expected.
                JSONObject info=new JSONObject(p.api("")).optJSONObject("user_info");
                if(info==null)throw new IOException("The server did not return account information.");
                // Authentication counts as accepted only when auth is "1" or "true" (any case). A
                // missing value defaults to a rejection.
                if(!"1".equals(info.optString("auth","0"))&&!"true".equalsIgnoreCase(info.optString("auth","false")))throw new AuthFailure("Username or password was rejected by the source.");
                // A missing or empty status is accepted. Any other status except "Active" is
                // treated as a credential failure.
                String status=info.optString("status","Active");if(!status.isEmpty()&&!status.equalsIgnoreCase("Active"))throw new AuthFailure("Source account status: "+status);
                p.expiry=info.optString("exp_date","");
                JSONArray formats=info.optJSONArray("allowed_output_formats");
                // ts wins whenever it is allowed or when m3u8 is not listed. Examples:
                // ["m3u8","ts"] gives ts, ["m3u8"] gives m3u8, and [] gives ts. Without the array,
                // output keeps its "m3u8" default.
                if(formats!=null){boolean ts=false,hls=false;for(int i=0;i<formats.length();i++){String x=formats.optString(i);if("m3u8".equalsIgnoreCase(x))hls=true;if("ts".equalsIgnoreCase(x))ts=true;}p.output=ts||!hls?"ts":"m3u8";}
                p.epg=p.base+"/xmltv.php?username="+enc(username)+"&password="+enc(password);
                // Cached rows are rebuilt with the current credentials and output format, so a
                // changed password or format still yields working URLs.
                if(cachedLive!=null&&!cachedLive.rows.isEmpty()){
                    String liveBase=p.base+"/live/"+segment(username)+"/"+segment(password)+"/";
                    for(Channel old:cachedLive.rows)if(old.kind==LIVE&&!old.remoteId.isEmpty()){
                        String url=liveBase+segment(old.remoteId)+".";
                        Channel c=new Channel(old.name,old.group,old.id,url+p.output,url+(p.output.equals("ts")?"m3u8":"ts"),old.logo,old.remoteId,LIVE,old.description,old.meta);
                        c.added=old.added;p.channels.add(c);
                    }
                    // All or nothing: if any cached row was skipped because it was not LIVE or had
                    // no remote id, the partial list is dropped and the catalogue is requested
                    // fresh.
                    if(p.channels.size()==cachedLive.rows.size()){p.setCategoryNames(LIVE,cachedLive.categories);p.updateCatalogOrder(LIVE,cachedLive.categories,p.channels);p.liveCatalogRestored=true;}else p.channels.clear();
                }
                // loaded[LIVE] is set on both the restored and the fetched path. The
                // empty-catalogue IOException is caught by the generic handler below, so it
                // triggers the M3U fallback, and it is rethrown only if the fallback also fails.
                if(!p.liveCatalogRestored)p.channels.addAll(p.catalog(LIVE));p.loaded[LIVE]=true;if(p.channels.isEmpty())throw new IOException("The source account was accepted but contains no live channels.");
                return p;
            }catch(AuthFailure e){throw e;}catch(Exception e){
                // Fall back to the server's M3U export when the player API is unusable.
                try{
                    // Asks the server for its m3u_plus export over the same scheme rules. If any
                    // step of the fallback fails, its own error is dropped. The original error is
                    // rethrown when it was an IOException, and otherwise replaced by a generic
                    // message.
                    URL request=url(server+"/get.php?username="+enc(username)+"&password="+enc(password)+"&type=m3u_plus&output=m3u8",sourceHttp);
                    byte[] body=fetch(request,"",MAX_PLAYLIST,sourceHttp);Playlist fallback=parse(new String(body, StandardCharsets.UTF_8),request,sourceHttp);
                    // A tvg URL from the playlist header is kept. Only when the header had none is
                    // the guide pointed at the server's xmltv.php.
                    fallback.epg=fallback.epg.isEmpty()?server+"/xmltv.php?username="+enc(username)+"&password="+enc(password):fallback.epg;if(fallback.channels.isEmpty())throw new IOException("No compatible media entries.");return fallback;
                }catch(Exception ignored){if(e instanceof IOException)throw e;throw new IOException("The server did not provide a readable Xtream account or M3U playlist.");}
            }
        }
        if(server!=null&&source.getQuery()==null&&source.getPath().matches("/?"))throw new IOException("Enter a username and password with a server address, or provide a complete M3U playlist URL.");
        // Basic auth is sent only when the URL does not already carry a username parameter. The
        // body is decoded as UTF-8 whatever the server declares.
        byte[] body=fetch(source,params.containsKey("username")?"":basic(username,password),MAX_PLAYLIST,sourceHttp);Playlist p=parse(new String(body, StandardCharsets.UTF_8),source,sourceHttp);if(p.channels.isEmpty())throw new IOException("Your source returned an empty M3U playlist.");return p;
    }

    /**
     * action is appended as given, so callers must encode any ids they add to it. Responses share
     * the MAX_PLAYLIST cap and the http rule of the account.
     */
    String api(String action) throws Exception {
        String endpoint=base+"/player_api.php?username="+enc(user)+"&password="+enc(pass)+(action.isEmpty()?"":"&action="+action);
        return new String(fetch(url(endpoint,allowHttp),"",MAX_PLAYLIST,allowHttp), StandardCharsets.UTF_8);
    }
    /**
     * org.json's optString returns the text "null" for JSON null, so that text is treated as
     * missing as well.
     */
    static String value(JSONObject o, String key, String fallback) { String v=o.optString(key,fallback); return v.equals("null")?fallback:v; }
    /**
     * Returns a copy, so callers may add to it without touching the shared map.
     */
    java.util.Map<String,String> categoryNames(int type){synchronized(categoryIds){java.util.Map<String,String> v=categoryIds.get(type);return v==null?new java.util.LinkedHashMap<String,String>():new java.util.LinkedHashMap<String,String>(v);}}
    /**
     * Stores a copy of the id map and derives the order from the distinct names in map order. The
     * two locks are taken one after the other, never nested.
     */
    void setCategoryNames(int type,java.util.Map<String,String> names){synchronized(categoryIds){categoryIds.put(type,new java.util.LinkedHashMap<>(names));}synchronized(orderedCategories){orderedCategories.put(type,new ArrayList<>(new java.util.LinkedHashSet<>(names.values())));}}
    /**
     * Cached names return at once. A server reply with no categories leaves an empty map, so the
     * next call asks again. Rows without category_id land under the key "".
     */
    java.util.Map<String, String> loadCategories(int type) throws Exception {
        java.util.Map<String,String> names=categoryNames(type);if(!names.isEmpty())return names;
        String action=type==LIVE?"get_live_categories":type==MOVIE?"get_vod_categories":"get_series_categories";
        JSONArray a=new JSONArray(api(action));
        for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null)names.put(value(o,"category_id",""),value(o,"category_name","Uncategorized"));}
        setCategoryNames(type,names);return names;
    }
    /**
     * Any kind other than LIVE or MOVIE maps to the series listing.
     */
    String catalogAction(int type){return type==LIVE?"get_live_streams":type==MOVIE?"get_vod_streams":"get_series";}
    ArrayList<Channel> catalog(int type) throws Exception {
        // Live catalogues are read whole into memory and deduplicated. If the category request
        // fails, whatever names are already cached are used, and rows then fall back to
        // "Uncategorized".
        if(type==LIVE){String action=catalogAction(type);java.util.Map<String,String> categories;try{categories=loadCategories(type);}catch(Exception ignored){categories=categoryNames(type);}ArrayList<Channel> list=uniqueCatalog(parseCatalog(new JSONArray(api(action)),categories,type));updateCatalogOrder(type,categories,list);return list;}
        return catalogProgressive(type,null);
    }
    /**
     * Live rows dedupe by remote id, or by URL when there is none. Other kinds dedupe by
     * displayKey within the same kind and group. Example: two movie rows "Dune" with meta year
     * 2021 in one group collapse to one.
     */
    static String catalogKey(Channel c){return c.kind+"|"+c.group+"|"+(c.kind==LIVE?(c.remoteId.isEmpty()?c.url:c.remoteId):c.displayKey);}
    /**
     * Keeps the first occurrence of each key and preserves the input order.
     */
    static ArrayList<Channel> uniqueCatalog(Collection<Channel> source){ArrayList<Channel> out=new ArrayList<>();HashSet<String> seen=new HashSet<>();for(Channel c:source)if(seen.add(catalogKey(c)))out.add(c);return out;}
    interface CatalogBatch { void accept(ArrayList<Channel> rows); }
    /**
     * Server category order comes first. Groups that appear only in rows, such as "Uncategorized",
     * are appended in row order.
     */
    void updateCatalogOrder(int type,java.util.Map<String,String> categories,Collection<Channel> loaded){java.util.LinkedHashSet<String> ordered=new java.util.LinkedHashSet<>(categories.values());for(Channel c:loaded)ordered.add(c.group);synchronized(orderedCategories){orderedCategories.put(type,new ArrayList<>(ordered));}}
    ArrayList<Channel> catalogProgressive(int type,CatalogBatch batch) throws Exception {
        java.util.Map<String,String> names;try{names=loadCategories(type);}catch(Exception ignored){names=categoryNames(type);}
        ArrayList<Channel> out=readCatalogRows(type,names,"",batch); updateCatalogOrder(type,names,out); return out;
    }
    // Streams catalogue rows one at a time and hands them to the batch callback in chunks.
    ArrayList<Channel> readCatalogRows(int type,java.util.Map<String,String> categories,String categoryId,CatalogBatch batch) throws Exception {
        // An optional category_id narrows the server listing to one category.
        String catalogAction=catalogAction(type)+(categoryId.isEmpty()?"":"&category_id="+enc(categoryId));
        URL url=url(base+"/player_api.php?username="+enc(user)+"&password="+enc(pass)+"&action="+catalogAction,allowHttp);
        // last is a one-element array so the row callback can update the time of the last flush.
        ArrayList<Channel> all=new ArrayList<>(),pending=new ArrayList<>();HashSet<String> seen=new HashSet<>();long[] last={System.currentTimeMillis()};
        // Read timeout 45 s. The connect timeout is capped at 12 s inside readConnection.
        readConnection(url,"",45000,allowHttp,(stream,finalUrl)->{
            CatalogJson.read(new InputStreamReader(stream,StandardCharsets.UTF_8),row->{
                // Each streamed row is parsed on its own, then deduplicated across the whole
                // response. The read aborts once more than 300,000 distinct rows have been
                // collected.
                for(Channel c:parseCatalog(new JSONArray().put(row),categories,type,categoryId))if(seen.add(catalogKey(c))){all.add(c);if(batch!=null)pending.add(c);if(all.size()>300000)throw new IOException("Catalog exceeds supported title limit");}
                // Flush rule: while the total is still 48 or fewer, every 24 pending rows are
                // sent, so the first rows appear quickly (batches at 24 and 48). After that a
                // batch needs 1,500 pending rows or 1.2 s since the last flush. The timer is
                // checked only when a row arrives.
                if(batch!=null&&!pending.isEmpty()&&((all.size()<=48&&pending.size()>=24)||pending.size()>=1500||System.currentTimeMillis()-last[0]>=1200)){batch.accept(new ArrayList<>(pending));pending.clear();last[0]=System.currentTimeMillis();}
            });return null;
        });
        // Sends the remainder. The full list is returned even when batches were delivered.
        if(batch!=null&&!pending.isEmpty())batch.accept(new ArrayList<>(pending));return all;
    }
    /**
     * Several ids can share one name, so each matching non-empty id is requested in turn. Only
     * rows whose group equals the name are kept, deduplicated across all requests.
     */
    ArrayList<Channel> catalogCategory(int type,String categoryName) throws Exception {
        java.util.Map<String,String> names=loadCategories(type);ArrayList<Channel> all=new ArrayList<>();HashSet<String> seen=new HashSet<>();
        for(java.util.Map.Entry<String,String> entry:names.entrySet())if(entry.getValue().equals(categoryName)&&!entry.getKey().isEmpty())for(Channel c:readCatalogRows(type,names,entry.getKey(),null))if(c.group.equals(categoryName)&&seen.add(catalogKey(c)))all.add(c);
        return all;
    }
    /**
     * The primary category_id comes first. Extra ids come from category_ids, or else categories,
     * whose entries may be plain values or objects with category_id or id.
     */
    static java.util.LinkedHashSet<String> categoryMembership(JSONObject o){
        java.util.LinkedHashSet<String> ids=new java.util.LinkedHashSet<>();String primary=value(o,"category_id","");if(!primary.isEmpty())ids.add(primary);
        JSONArray many=o.optJSONArray("category_ids");if(many==null)many=o.optJSONArray("categories");if(many==null)return ids;
        for(int i=0;i<many.length();i++){
            JSONObject category=many.optJSONObject(i);String id=category==null?many.optString(i,""):value(category,"category_id",value(category,"id",""));
            if(!id.isEmpty()&&!id.equals("null"))ids.add(id);
        }
        return ids;
    }
    ArrayList<Channel> parseCatalog(JSONArray a, java.util.Map<String,String> names, int type) throws Exception { return parseCatalog(a,names,type,""); }
    ArrayList<Channel> parseCatalog(JSONArray a, java.util.Map<String,String> names, int type, String requestedCategory) throws Exception {
        // Non-live rows use the /movie/ base. Series rows never get a stream URL here; their
        // episodes get URLs in collectEpisodes.
        ArrayList<Channel> out=new ArrayList<>();String streamBase=base+(type==LIVE?"/live/":"/movie/")+segment(user)+"/"+segment(pass)+"/";
        for(int i=0;i<a.length();i++){
            JSONObject o=a.optJSONObject(i);if(o==null)continue;
            // Rows with no series_id (for series) or stream_id (otherwise) are skipped, since no
            // URL or details request could be built for them.
            String remoteId=value(o,type==SERIES?"series_id":"stream_id","");
            if(remoteId.isEmpty())continue;
            String name=value(o,"name","Channel "+(i+1));
            java.util.LinkedHashSet<String> categoryIds=categoryMembership(o);
            // A row without its own category data adopts the category that was requested.
            if(categoryIds.isEmpty()&&!requestedCategory.isEmpty())categoryIds.add(requestedCategory);
            java.util.LinkedHashSet<String> categories=new java.util.LinkedHashSet<>();
            // Ids missing from the name map are dropped. If none remain, the row goes to
            // "Uncategorized".
            for(String id:categoryIds)if(names.containsKey(id))categories.add(names.get(id));
            if(categories.isEmpty())categories.add("Uncategorized");
            // With a requested category, rows that do not list it are skipped, and a kept row is
            // placed only under that category's name.
            if(!requestedCategory.isEmpty()){
                if(!categoryIds.contains(requestedCategory))continue;
                categories.clear();categories.add(names.get(requestedCategory));
            }
            // A live channel is one browsable title. Movies and series may live in several library categories.
            if(type==LIVE&&categories.size()>1){String primary=categories.iterator().next();categories.clear();categories.add(primary);}
            // Artwork is tried in a fixed order: cover or stream_icon first, then logo, tvg_logo,
            // cover, cover_big and movie_image.
            String logo=value(o,type==SERIES?"cover":"stream_icon","");
            if(logo.isEmpty())logo=value(o,"logo",value(o,"tvg_logo",value(o,"cover",value(o,"cover_big",value(o,"movie_image","")))));
            String tvgId=value(o,"epg_channel_id",value(o,"tvg_id","")), streamUrl="", alternateUrl="";
            // Live rows get both container forms. Example: output "ts" and id 42 give ".../42.ts"
            // with ".../42.m3u8" as the alternate.
            if(type==LIVE){streamUrl=streamBase+segment(remoteId)+"."+output;alternateUrl=streamBase+segment(remoteId)+"."+(output.equals("ts")?"m3u8":"ts");}
            // The extension is reduced to letters and digits, so "m.kv" becomes "mkv". An
            // extension that ends up empty falls back to mp4.
            if(type==MOVIE){String ext=value(o,"container_extension","mp4").replaceAll("[^A-Za-z0-9]","");streamUrl=streamBase+segment(remoteId)+"."+(ext.isEmpty()?"mp4":ext);}
            // One Channel per category, so a movie listed in two categories appears twice with
            // different groups.
            for(String group:categories){
                Channel channel=new Channel(name,group,tvgId,streamUrl,alternateUrl,logo,remoteId,type,value(o,"plot",value(o,"description",value(o,"overview",""))),metadata(o));
                // Uses added, then last_modified, then 0.
                channel.added=o.optLong("added",o.optLong("last_modified",0));
                out.add(channel);
            }
        }
        return out;
    }

    /**
     * Joins the present fields in a fixed order. Example: genre "Drama", releaseDate
     * "2019-05-01T00:00:00", duration "01:52:00", rating "7.5" gives "Drama  •  2019-05-01  •
     * 01:52:00  •  Rating 7.5". A rating of "0" is omitted and dates are cut to 10 characters.
     */
    static String metadata(JSONObject o) {
        ArrayList<String> parts = new ArrayList<>();
        String genre = value(o, "genre", ""), year = value(o, "releaseDate", value(o, "releasedate", value(o, "year", ""))), runtime = value(o, "duration", ""), rating = value(o, "rating", "");
        if (!genre.isEmpty()) parts.add(genre);
        if (!year.isEmpty()) parts.add(year.length() > 10 ? year.substring(0, 10) : year);
        if (!runtime.isEmpty()) parts.add(runtime);
        if (!rating.isEmpty() && !rating.equals("0")) parts.add("Rating " + rating);
        StringBuilder out = new StringBuilder();
        for (String part : parts) { if (out.length() > 0) out.append("  •  "); out.append(part); }
        return out.toString();
    }
    MediaDetails details(Channel c) throws Exception {
        // M3U rows and rows without remote ids make no request. They return their stored fields
        // plus a copy of any local episodes keyed by remoteId.
        if (!xtream || c.remoteId.isEmpty()) return new MediaDetails(c.description,c.meta,c.logo,localEpisodes.containsKey(c.remoteId)?new ArrayList<>(localEpisodes.get(c.remoteId)):new ArrayList<>());
        boolean series = c.kind == SERIES;
        JSONObject root = new JSONObject(api((series ? "get_series_info&series_id=" : "get_vod_info&vod_id=") + enc(c.remoteId)));
        // Some servers wrap fields in "info" and others put them at the top level, so both are
        // read.
        JSONObject o = root.optJSONObject("info"); if (o == null) o = root;
        String description = value(o, "plot", value(o, "description", value(o, "overview", c.description)));
        String poster = value(o, "movie_image", value(o, "cover_big", value(o, "cover", c.logo)));
        String details = metadata(o);
        // Server metadata replaces the row's meta only when it is non-empty.
        MediaDetails out=new MediaDetails(description, details.isEmpty() ? c.meta : details, poster, series?parseEpisodes(root):new ArrayList<Channel>());
        // backdrop_path may be an array, in which case the first entry is used, or a single
        // string.
        JSONArray backdrops=o.optJSONArray("backdrop_path");out.backdrop=backdrops!=null&&backdrops.length()>0?backdrops.optString(0,""):value(o,"backdrop_path","");
        return out;
    }
    ArrayList<Channel> episodes(Channel series) throws Exception {
        return parseEpisodes(new JSONObject(api("get_series_info&series_id=" + enc(series.remoteId))));
    }
    ArrayList<Channel> parseEpisodes(JSONObject root) throws Exception {
        // Episodes are looked for at the top level, then under "data". A JSON null counts as
        // missing.
        ArrayList<Channel> out = new ArrayList<>(); Object episodes = root.opt("episodes"); if (episodes == null || episodes == JSONObject.NULL) { JSONObject info=root.optJSONObject("data"); episodes=info==null?null:info.opt("episodes"); }
        collectEpisodes(episodes, "1", out, new HashSet<String>(), 0);
        Collections.sort(out, (a,b)->{
            if(a.group.equals(b.group))return Integer.compare(a.episodeNumber,b.episodeNumber);
            // "Season " is 7 characters, so groups compare by the number after it. "Season 10"
            // therefore sorts after "Season 2", where plain string order would put it first.
            // Non-numeric groups fall back to string order.
            try{return Integer.compare(Integer.parseInt(a.group.substring(7)),Integer.parseInt(b.group.substring(7)));}catch(Exception ignored){return a.group.compareTo(b.group);}
        });
        return out;
    }
    /**
     * "Season 03" gives "3" and "-1" gives "0". Text that does not parse as an integer, such as
     * "S1", returns the fallback.
     */
    static String seasonNumber(String value,String fallback){String trimmed=value==null?"":value.trim();if(trimmed.toLowerCase(Locale.ROOT).startsWith("season "))trimmed=trimmed.substring(7).trim();try{return String.valueOf(Math.max(0,Integer.parseInt(trimmed)));}catch(Exception ignored){return fallback;}}
    /**
     * Walks arbitrarily shaped episode JSON. Recursion stops past depth 7 or at 50,000 episodes.
     * Containers are objects with no id or with an "episodes" field; other objects are leaf
     * episodes.
     */
    void collectEpisodes(Object value, String season, ArrayList<Channel> out, Set<String> seen, int depth) throws Exception {
        if(depth>7||value==null||value==JSONObject.NULL||out.size()>=50000)return;
        // An array nested directly in an array is treated as a season numbered by its position,
        // starting at 1.
        if(value instanceof JSONArray){JSONArray a=(JSONArray)value;for(int i=0;i<a.length();i++){Object item=a.opt(i);collectEpisodes(item,item instanceof JSONArray?String.valueOf(i+1):season,out,seen,depth+1);}return;}
        if(!(value instanceof JSONObject))return;
        JSONObject o=(JSONObject)value;
        // A season field on the object overrides the inherited season.
        season=seasonNumber(value(o,"season",value(o,"season_number",season)),season);
        String episodeId=value(o,"id",value(o,"episode_id",value(o,"stream_id","")));
        if(episodeId.isEmpty()||o.has("episodes")){
            if(o.has("episodes")){collectEpisodes(o.opt("episodes"),season,out,seen,depth+1);return;}
            ArrayList<String> keys=new ArrayList<>();Iterator<String> it=o.keys();while(it.hasNext())keys.add(it.next());
            // Keys sort numerically where both parse, so "10" follows "2". Array children take
            // their season from the key, as in {"1":[...],"2":[...]}.
            Collections.sort(keys,(a,b)->{try{return Integer.compare(Integer.parseInt(a),Integer.parseInt(b));}catch(Exception ignored){return a.compareTo(b);}});
            for(String key:keys){Object child=o.opt(key);if(child instanceof JSONArray||child instanceof JSONObject)collectEpisodes(child,child instanceof JSONArray?seasonNumber(key,season):season,out,seen,depth+1);}
            return;
        }
        String ext=value(o,"container_extension","mp4").replaceAll("[^A-Za-z0-9]","");
        // The same episode id within the same season is added only once.
        if(!seen.add(season+"|"+episodeId))return;
        int parsedEpisode=o.optInt("episode_num",o.optInt("episode_number",0));
        // A missing or zero episode number becomes one more than the highest already collected in
        // that season. Example: with 3 and 5 present, the next gets 6. The first such episode gets
        // 1.
        if(parsedEpisode<=0){parsedEpisode=1;for(Channel existing:out)if(existing.group.equals("Season "+season))parsedEpisode=Math.max(parsedEpisode,existing.episodeNumber+1);}
        JSONObject info=o.optJSONObject("info");String image=value(o,"movie_image",value(o,"cover",""));if(image.isEmpty()&&info!=null)image=value(info,"movie_image",value(info,"cover_big",value(info,"cover","")));
        // Episode URLs follow the /series/ layout with the sanitized extension, defaulting to mp4.
        // The remote id holds the episode id.
        Channel channel=new Channel(value(o,"title",value(o,"name","Episode "+parsedEpisode)),"Season "+season,"",base+"/series/"+segment(user)+"/"+segment(pass)+"/"+segment(episodeId)+"."+(ext.isEmpty()?"mp4":ext),"",image,episodeId,EPISODE);
        channel.episodeNumber=parsedEpisode;out.add(channel);
    }

    static Channel nextEpisode(List<Channel> episodes, Channel current) {
        if(current==null||current.kind!=EPISODE)return null;boolean found=false;
        // Returns the first playable episode, one with a URL, that comes after the current
        // episode's position in the list. It returns null if the current one is absent or last.
        for(Channel next:episodes){if(found&&next.kind==EPISODE&&!next.url.isEmpty()&&!sameEpisode(next,current))return next;if(sameEpisode(next,current))found=true;}
        return null;
    }
    static Channel previousEpisode(List<Channel> episodes, Channel current) {
        if(current==null||current.kind!=EPISODE)return null;Channel previous=null;
        // Returns the last playable episode seen before the current one, or null when the current
        // one is first or absent.
        for(Channel next:episodes){if(sameEpisode(next,current))return previous;if(next.kind==EPISODE&&!next.url.isEmpty())previous=next;}
        return null;
    }
    /**
     * Matches by identity, or within the same season group by equal non-empty remote id or by
     * equal non-empty URL.
     */
    static boolean sameEpisode(Channel candidate, Channel current) { return candidate==current||candidate.kind==EPISODE&&current.kind==EPISODE&&!candidate.remoteId.isEmpty()&&candidate.remoteId.equals(current.remoteId)&&candidate.group.equals(current.group)||candidate.kind==EPISODE&&current.kind==EPISODE&&!candidate.url.isEmpty()&&candidate.url.equals(current.url)&&candidate.group.equals(current.group); }
    /**
     * Returns a copy of the order list, or an empty list for kinds not yet loaded.
     */
    ArrayList<String> categoryOrder(int type){synchronized(orderedCategories){ArrayList<String> value=orderedCategories.get(type);return value==null?new ArrayList<String>():new ArrayList<>(value);}}
    String artwork(String override, String raw) {
        // A non-blank override replaces the raw value. Any failure yields "".
        if(override!=null&&!override.trim().isEmpty())raw=override.trim();String clean="";
        if(raw!=null&&!raw.isEmpty()&&!raw.equals("null")){try{if(raw.startsWith("//"))raw=(mediaBase.startsWith("https")?"https":"http")+":"+raw;else if(!raw.startsWith("http://")&&!raw.startsWith("https://")){if(mediaBase.isEmpty())return "";raw=new URL(new URL(mediaBase),raw).toString();}clean=url(raw.replace(" ","%20"),true).toString();}catch(Exception ignored){}}
        return clean;
    }

    static interface InputReader<T> { T read(InputStream stream, URL finalUrl) throws Exception; }
    /**
     * Makes at most five requests. The reader must consume the stream inside the callback, because
     * it is closed and the connection dropped on return. The reader also receives the URL after
     * redirects.
     */
    static <T> T readConnection(URL start, String authHeader, int timeoutMs, boolean allowHttp, InputReader<T> reader) throws Exception {
        URL url=start;String auth=authHeader;
        for(int redirect=0;redirect<5;redirect++){
            HttpURLConnection connection=(HttpURLConnection)url.openConnection();connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(Math.min(timeoutMs,12000));connection.setReadTimeout(timeoutMs);connection.setRequestProperty("User-Agent","Mainstream-M3U-Player/1.2");connection.setRequestProperty("Accept-Encoding","gzip");if(!auth.isEmpty())connection.setRequestProperty("Authorization",auth);
            try{
                // Redirect targets pass the same URL check. A step from https to http is refused,
                // and the auth header is dropped once the host or port changes.
                int code=connection.getResponseCode();if(code>=300&&code<400){String location=connection.getHeaderField("Location");if(location==null)throw new IOException("Invalid redirect.");URL next=url(new URL(url,location).toString(),allowHttp);if(url.getProtocol().equalsIgnoreCase("https")&&!next.getProtocol().equalsIgnoreCase("https"))throw new IOException("The source attempted an insecure redirect.");if(!next.getHost().equalsIgnoreCase(url.getHost())||next.getPort()!=url.getPort())auth="";url=next;continue;}
                if(code<200||code>=300)throw new IOException("Source returned HTTP "+code+".");
                try(InputStream raw=connection.getInputStream();PushbackInputStream input=new PushbackInputStream(new BufferedInputStream(raw,32768),2)){
                    // Detect gzip by its magic bytes regardless of the response headers.
                    int first=input.read(),second=input.read();if(second>=0)input.unread(second);if(first>=0)input.unread(first);
                    // 0x1f 0x8b opens every gzip stream, so compressed bodies are unwrapped
                    // whatever the headers say.
                    if(first==0x1f&&second==0x8b){try(InputStream gzip=new GZIPInputStream(input,32768)){return reader.read(gzip,url);}}
                    return reader.read(input,url);
                }
            }finally{connection.disconnect();}
        }throw new IOException("Too many redirects.");
    }

    static byte[] artworkBytes(String raw) throws Exception {
        // Artwork may use http. Reads time out after 10 s and stop with an error past 7 MiB.
        return readConnection(url(raw,true),"",10000,true,(input,finalUrl)->{
            ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[8192];int n;
            while((n=input.read(buffer))!=-1){if(out.size()+n>7*1024*1024)throw new IOException("Artwork too large.");out.write(buffer,0,n);}return out.toByteArray();
        });
    }

    /**
     * Allows 90 s for the guide and passes Guide.parse the URL reached after redirects.
     */
    Guide bulkGuide(String source, final Set<String> ids) throws Exception { return readConnection(url(source,allowHttp),"",90000,allowHttp,(input,finalUrl)->Guide.parse(input,ids,finalUrl)); }
    ArrayList<Guide.Program> shortGuide(Channel c, boolean table) throws Exception {
        if(!xtream||c.remoteId.isEmpty())return new ArrayList<Guide.Program>();
        // The table action asks for the full listing. The short action is capped at 12 entries by
        // the limit parameter.
        String action=table?"get_simple_data_table":"get_short_epg";
        return Guide.parseShort(api(action+"&stream_id="+enc(c.remoteId)+(table?"":"&limit=12")));
    }

    /**
     * Allows http only when the URL itself is http.
     */
    static byte[] fetch(URL url, String auth, int limit) throws Exception { return fetch(url,auth,limit,url.getProtocol().equalsIgnoreCase("http")); }
    /**
     * Same redirect rules as readConnection, but the whole body is buffered. Gzip is detected from
     * Content-Encoding or a ".gz" path rather than from the bytes.
     */
    static byte[] fetch(URL url, String auth, int limit, boolean allowHttp) throws Exception {
        for (int redirect=0; redirect<5; redirect++) {
            HttpURLConnection connection=(HttpURLConnection)url.openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000); connection.setReadTimeout(28000);
            connection.setRequestProperty("Accept-Encoding", "gzip"); connection.setRequestProperty("User-Agent", "Mainstream-M3U-Player/1.1"); if (!auth.isEmpty()) connection.setRequestProperty("Authorization", auth);
            try {
                int code=connection.getResponseCode();
                if(code>=300&&code<400){String location=connection.getHeaderField("Location");if(location==null)throw new IOException("Invalid server redirect.");URL next=url(new URL(url,location).toString(),allowHttp);if(url.getProtocol().equalsIgnoreCase("https")&&!next.getProtocol().equalsIgnoreCase("https"))throw new IOException("The source attempted an insecure redirect.");if(!next.getHost().equalsIgnoreCase(url.getHost())||next.getPort()!=url.getPort())auth="";url=next;continue;}
                // 401 and 403 get a message pointing at the credentials. Any other non-2xx code
                // reports the status.
                if(code==401||code==403)throw new IOException("Source denied access (HTTP "+code+"). Check the URL and login details.");if(code<200||code>=300)throw new IOException("Source returned HTTP "+code+".");
                try(InputStream raw=connection.getInputStream(); InputStream input="gzip".equalsIgnoreCase(connection.getContentEncoding())||url.getPath().endsWith(".gz")?new GZIPInputStream(raw):raw; ByteArrayOutputStream out=new ByteArrayOutputStream()) {
                    // The size check runs before each write, so the buffer never grows past limit.
                    byte[] buffer=new byte[16384]; int n; while((n=input.read(buffer))!=-1){if(out.size()+n>limit)throw new IOException("Source catalog is too large.");out.write(buffer,0,n);}
                    return out.toByteArray();
                }
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many source redirects.");
    }

    /**
     * Keys are lowercased. A repeated key keeps its last value.
     */
    static Map<String,String> attrs(String line){Map<String,String> out=new HashMap<>();Matcher m=ATTRIBUTE.matcher(line);while(m.find())out.put(m.group(1).toLowerCase(Locale.ROOT),m.group(2));return out;}
    /**
     * Returns the first comma outside double quotes. In `#EXTINF:-1 tvg-name="A, B",Name` it skips
     * the quoted comma and returns the one before "Name". It returns -1 if there is none.
     */
    static int comma(String line){boolean quoted=false;for(int i=0;i<line.length();i++){char ch=line.charAt(i);if(ch=='"')quoted=!quoted;if(ch==','&&!quoted)return i;}return -1;}

    static Playlist parse(String text, URL base) throws Exception { return parse(text,base,false); }
    static Playlist parse(String text, URL base, boolean allowHttp) throws Exception {
        // A playlist is complete once parsed, so every kind is marked loaded.
        Playlist result=new Playlist();result.allowHttp=allowHttp;result.mediaBase=base.toString();Arrays.fill(result.loaded,true);
        // A media or master HLS playlist is not a channel list, so it becomes one live channel
        // pointing at the source URL itself.
        if(text.trim().startsWith("#EXTM3U")&&(text.contains("#EXT-X-TARGETDURATION:")||text.contains("#EXT-X-STREAM-INF:"))){result.channels.add(new Channel("HLS stream","Live TV","",base.toString()));return result;}
        // Strips byte-order marks and splits on both LF and CRLF endings.
        String[] lines=text.replace("\ufeff","").split("\\r?\\n");
        String name="", id="", logo="", group="Uncategorized", description="";
        boolean header=false;
        for(String raw:lines){
            String line=raw.trim();if(line.isEmpty())continue;
            // Only the first tvg URL in a comma-separated list is used, resolved against the
            // playlist URL. An invalid one is ignored. Lines before this header are skipped.
            if(line.startsWith("#EXTM3U")){Map<String,String> a=attrs(line);String g=a.containsKey("x-tvg-url")?a.get("x-tvg-url"):a.get("url-tvg");if(g!=null)try{result.epg=url(new URL(base,g.split(",")[0].trim()).toString(),allowHttp).toString();}catch(Exception ignored){}header=true;continue;}
            // Stores attributes for the next URL line. The display name follows the first unquoted
            // comma, with tvg-name as a fallback when it is empty.
            if(line.startsWith("#EXTINF:")){Map<String,String> a=attrs(line);int comma=comma(line);name=comma<0?"":line.substring(comma+1).trim();group=a.containsKey("group-title")?a.get("group-title"):"Uncategorized";id=a.containsKey("tvg-id")?a.get("tvg-id"):"";logo=a.containsKey("tvg-logo")?a.get("tvg-logo"):"";description=a.containsKey("tvg-description")?a.get("tvg-description"):a.containsKey("tvg-plot")?a.get("tvg-plot"):"";if(name.isEmpty()&&a.containsKey("tvg-name"))name=a.get("tvg-name");continue;}
            // Sets the group for the next entry, replacing any group-title from its #EXTINF line.
            if(line.startsWith("#EXTGRP:")){group=line.substring(8).trim();continue;}
            // Other directives and comments are skipped, as are URL lines before the #EXTM3U
            // header.
            if(line.startsWith("#")||!header)continue;
            try{
                // Kind comes from the resolved path: "/movie/" gives MOVIE, "/series/" gives
                // EPISODE, anything else LIVE. Lines that fail the URL check are dropped without
                // error.
                String resolved=url(new URL(base,line).toString(),allowHttp).toString();String path=new URL(resolved).getPath().toLowerCase(Locale.ROOT);
                result.channels.add(new Channel(name.isEmpty()?"Channel "+(result.channels.size()+1):name,group,id,resolved,"",logo,"",path.contains("/movie/")?MOVIE:path.contains("/series/")?EPISODE:LIVE,description,""));
            }catch(Exception ignored){}
            // Parsing stops at 75,000 entries.
            if(result.channels.size()>=75000)break;
            // Pending attributes reset after every URL line, including dropped ones, so they never
            // leak into the next entry.
            name="";id="";logo="";description="";group="Uncategorized";
        }
        // Text without an #EXTM3U header is rejected even when it holds URLs.
        if(!header)throw new IOException("The source did not return an M3U playlist.");
        result.groupM3uEpisodes();
        return result;
    }

    void groupM3uEpisodes(){
        // Captures the show name, then an optional separator, then SxxEyy. Example: "Lost - S02E05
        // The Hunt" gives show "Lost", season 2 and episode 5.
        Pattern episode=Pattern.compile("(?i)^(.+?)\\s*[-–:.]?\\s*S(\\d{1,3})\\s*E(\\d{1,3})(?:\\b.*|$)");
        ArrayList<Channel> output=new ArrayList<>();
        for(Channel channel:channels){
            Matcher match=episode.matcher(channel.name);
            // Only EPISODE rows, those from /series/ paths, are grouped. Other rows and names
            // without the pattern pass through unchanged.
            if(channel.kind==EPISODE&&match.matches()){
                String showName=match.group(1).trim();if(showName.isEmpty()){output.add(channel);continue;}
                String key="m3u-series:"+channel.group+"|"+showName;ArrayList<Channel> list=localEpisodes.get(key);
                // The first episode of a show adds one SERIES row with no URL at that position.
                // Its remoteId is the key into localEpisodes.
                if(list==null){localEpisodes.put(key,list=new ArrayList<Channel>());output.add(new Channel(showName,channel.group,channel.id,"","",channel.logo,key,SERIES,channel.description,channel.meta));}
                Channel child=new Channel(channel.name,"Season "+Integer.parseInt(match.group(2)),channel.id,channel.url,channel.alternate,channel.logo,channel.remoteId,EPISODE,channel.description,channel.meta);
                // The sort key is season*1000+episode. S2E5 gives 2005, and three-digit episode
                // numbers keep seasons apart.
                child.episodeNumber=Integer.parseInt(match.group(3));child.added=Integer.parseInt(match.group(2))*1000L+child.episodeNumber;list.add(child);
            } else output.add(channel);
        }
        // Sorts by that key; the sort is stable, so duplicates keep playlist order.
        for(ArrayList<Channel> list:localEpisodes.values())Collections.sort(list,(a,b)->Long.compare(a.added,b.added));
        // Replaces the channel list in place, so the field keeps the same list object.
        channels.clear();channels.addAll(output);
    }
}
