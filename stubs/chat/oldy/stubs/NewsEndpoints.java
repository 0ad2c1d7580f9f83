// Stands in for the news part of the chat server (its collected news, their pictures and the
// news administration), which can't be had here. ChatServer registers it with one call:
// NewsEndpoints.register(server). It answers /news/config, /news/feed (timeline pages by offset,
// before=<id> and after=<id>, one category or "all", a text search and the account's saved
// items), /news/event/<id>, /news/engage, /news/media/<sha256> and /news/admin/*, from news
// items kept in memory.
// It starts with a few plain seed items of its own (three per category, written below, each with
// one solid-colour picture made here as a PNG) so the feed has content. Sources added through
// /news/admin/source are kept and listed; /news/admin/collect fetches each enabled source's address
// as a plain RSS or Atom feed (over TLS that trusts the chat server stand-in's certificate, which
// the servers on this machine share), adds the items whose link is new to the source's category
// with their title, text, link and videos (a video enclosure or media element, or a YouTube link),
// and records the count and each source's result (an empty error, or the error met).
// News administrators are the nicks in `admins`, which a test or the start command fills.
package chat.oldy.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class NewsEndpoints {
    static final Map<ChatServer, NewsEndpoints> ALL = new WeakHashMap<>();
    static final int PAGE = 10;
    /** The news sections: the ids the app's widgets know, with their titles and picture colours. */
    static final String[][] CATEGORIES = {
            {"games", "Игры и железо", "7a4fd1"},
            {"world", "Мир", "2f7fd8"},
            {"russia", "Россия", "c8463c"},
            {"technology", "Технологии и ИИ", "1fa58c"},
            {"cinema", "Кино и сериалы", "d08a2a"},
            {"sport", "Спорт", "3c9a3c"},
            {"science", "Наука и космос", "3a4fa8"},
            {"auto", "Автомобили", "6d6d6d"}
    };
    static final String[] SEEDS = {"сводка дня", "главное за неделю", "коротко о новом"};

    /** Nicks allowed to use /news/admin/* (and shown the admin tools). */
    public final Set<String> admins = Collections.synchronizedSet(new HashSet<>());
    final ChatServer server;
    final Map<String, Story> stories = new LinkedHashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    final Map<String, Set<String>> saved = new HashMap<>();
    final Map<String, JSONObject> sources = new LinkedHashMap<>();
    final List<JSONObject> jobs = new ArrayList<>();
    boolean enabled = true;
    int mediaLimit = 64;

    static final class Story {
        String id, category, title, summary, text, url = "";
        long released;
        JSONArray images = new JSONArray(), videos = new JSONArray();
        boolean pinned, important, hidden;
        int views, opens;
    }

    NewsEndpoints(ChatServer server) throws Exception {
        this.server = server;
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < CATEGORIES.length * SEEDS.length; i++) {
            String[] category = CATEGORIES[i % CATEGORIES.length];
            Story story = new Story();
            story.id = "seed-" + category[0] + "-" + (i / CATEGORIES.length + 1);
            story.category = category[0];
            story.title = category[1] + ": " + SEEDS[i / CATEGORIES.length];
            story.summary = "Пример новости тестового сервера в разделе «" + category[1] + "».";
            story.text = story.summary + "\n\nЭти записи тестовый сервер создаёт сам при"
                    + " запуске, чтобы в ленте было что читать, искать и сохранять.";
            story.released = now - i * 40L * 60;
            story.images.put(new JSONObject().put("path", "/news/media/" + picture(category[2]))
                    .put("caption", category[1]).put("credit", "Тестовый сервер Oldi").put("license", "CC0")
                    .put("source_url", "").put("origin", "seed"));
            stories.put(story.id, story);
        }
    }

    /**
     * Adds the news paths to the chat server (they take precedence over its "/" handler) once; a
     * second call returns the endpoints already registered.
     */
    public static synchronized NewsEndpoints register(ChatServer server) {
        NewsEndpoints news = ALL.get(server);
        if (news != null) return news;
        try { news = new NewsEndpoints(server); }
        catch (Exception e) { throw new IllegalStateException(e); }
        server.http.createContext("/news/", news::handle);
        ALL.put(server, news);
        return news;
    }

    void handle(HttpExchange exchange) {
        ChatServer.serve(exchange, (in, reply) -> {
            String path = exchange.getRequestURI().getRawPath();
            String token = ChatServer.token(exchange);
            JSONObject body = exchange.getRequestMethod().equals("POST")
                    ? ChatServer.parse(new String(MediaEndpoints.read(in, 1024 * 1024), StandardCharsets.UTF_8)) : null;
            String nick;
            synchronized (server) { nick = server.session(token).nick; }
            synchronized (this) {
                if (body != null || !path.startsWith("/news/media/"))
                    return route(path, ChatServer.query(exchange.getRequestURI().getRawQuery()), body, nick);
                byte[] out = media.get(path.substring(12));
                if (out == null) throw new ChatServer.Refusal(404, "MEDIA_NOT_FOUND", "Фотография не найдена");
                reply.type = "image/png";
                return out;
            }
        });
    }

    JSONObject route(String path, Map<String, String> q, JSONObject b, String nick) throws Exception {
        boolean admin = admins.contains(nick);
        if (b == null) {
            if (path.equals("/news/config")) {
                JSONArray categories = new JSONArray();
                for (String[] category : CATEGORIES)
                    categories.put(new JSONObject().put("id", category[0]).put("title", category[1]).put("parent", ""));
                JSONObject config = new JSONObject().put("enabled", enabled).put("categories", categories).put("admin", admin);
                if (!enabled) config.put("message", "Новости временно отключены.");
                return config;
            }
            if (path.equals("/news/feed")) return feed(nick, q);
            if (path.startsWith("/news/event/")) {
                Story story = story(ChatServer.decode(path.substring(12)));
                return item(story, nick).put("conflict", false).put("text", story.text).put("text_complete", true);
            }
            if (path.equals("/news/admin/status")) {
                admin(admin);
                JSONArray list = new JSONArray();
                for (JSONObject source : sources.values()) list.put(new JSONObject(source.toString()));
                JSONArray recent = new JSONArray();
                for (int i = jobs.size() - 1; i >= 0; i--) recent.put(jobs.get(i));
                return new JSONObject().put("free_mb", new File(System.getProperty("java.io.tmpdir")).getUsableSpace() >> 20)
                        .put("settings", settings()).put("sources", list).put("jobs", recent);
            }
        } else switch (path) {
            case "/news/engage": {
                Story story = story(b.optString("id"));
                Set<String> mine = saved.computeIfAbsent(nick, key -> new HashSet<>());
                switch (b.optString("kind")) {
                    case "view": story.views++; break;
                    case "open": story.opens++; break;
                    case "save": mine.add(story.id); break;
                    case "unsave": mine.remove(story.id); break;
                    default: throw ChatServer.bad("Неизвестное действие");
                }
                return new JSONObject().put("ok", true).put("saved", mine.contains(story.id));
            }
            case "/news/admin/collect": {
                admin(admin);
                int added = 0;
                List<String> results = new ArrayList<>();
                for (JSONObject source : sources.values()) {
                    if (!source.optBoolean("enabled")) continue;
                    try {
                        int count = collect(source);
                        added += count;
                        source.put("error", "");
                        results.add(source.optString("name") + ": " + count);
                    } catch (Exception e) {
                        source.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
                        results.add(source.optString("name") + ": " + source.getString("error"));
                    }
                }
                JSONObject job = new JSONObject().put("state", "Выполнено: новых новостей " + added
                        + (results.isEmpty() ? "" : " (" + String.join("; ", results) + ")")).put("time", System.currentTimeMillis() / 1000);
                jobs.add(job);
                return new JSONObject().put("queued", true);
            }
            case "/news/admin/source": {
                admin(admin);
                String id = b.optString("id"), name = b.optString("name").trim(), url = b.optString("url").trim();
                if (!id.isEmpty() && !sources.containsKey(id)) throw new ChatServer.Refusal(404, "SOURCE_NOT_FOUND", "Источник не найден");
                if (name.isEmpty() || name.length() > 80) throw ChatServer.bad("Введите название до 80 символов");
                URI uri;
                try { uri = new URI(url); } catch (Exception e) { throw ChatServer.bad("Нужен HTTPS-адрес раздела сайта"); }
                if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
                    throw ChatServer.bad("Нужен HTTPS-адрес раздела сайта");
                int priority = b.optInt("priority", -1);
                if (priority < 0 || priority > 100) throw ChatServer.bad("Приоритет — от 0 до 100");
                if (title(b.optString("category")) == null) throw ChatServer.bad("Неизвестный раздел");
                JSONObject source = new JSONObject().put("id", id.isEmpty() ? UUID.randomUUID().toString() : id)
                        .put("name", name).put("url", url).put("priority", priority).put("category", b.optString("category"))
                        .put("enabled", b.optBoolean("enabled")).put("format", b.optString("format", "website"))
                        .put("content_mode", b.optString("content_mode", "website_candidate")).put("error", "");
                sources.put(source.getString("id"), source);
                return source;
            }
            case "/news/admin/delete-source": {
                admin(admin);
                if (sources.remove(b.optString("id")) == null) throw new ChatServer.Refusal(404, "SOURCE_NOT_FOUND", "Источник не найден");
                return new JSONObject().put("deleted", true);
            }
            case "/news/admin/settings": {
                admin(admin);
                int limit = b.optInt("media_limit_mb", mediaLimit);
                if (limit < 1 || limit > 100_000) throw ChatServer.bad("Лимит фото-кеша — от 1 МБ");
                mediaLimit = limit;
                if (b.has("enabled")) enabled = b.optBoolean("enabled");
                return settings();
            }
            case "/news/admin/event": {
                admin(admin);
                Story story = story(b.optString("id"));
                if (b.has("pinned")) story.pinned = b.optBoolean("pinned");
                if (b.has("important")) story.important = b.optBoolean("important");
                if (b.has("hidden")) story.hidden = b.optBoolean("hidden");
                return new JSONObject().put("ok", true);
            }
        }
        throw new ChatServer.Refusal(404, "NOT_FOUND", "Функция недоступна на этом сервере");
    }

    /**
     * A page of the feed, newest first. Without a cursor it starts at offset; before=<id> gives the
     * page just older than that item, after=<id> the page just newer. has_older and has_newer say
     * whether matching items lie beyond the page on either side.
     */
    JSONObject feed(String nick, Map<String, String> q) throws Exception {
        if (!enabled) throw new ChatServer.Refusal(403, "NEWS_DISABLED", "Новости временно отключены.");
        String category = q.getOrDefault("category", "all");
        if (!category.equals("all") && title(category) == null) throw new ChatServer.Refusal(404, "CATEGORY_NOT_FOUND", "Раздел не найден");
        String[] words = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        boolean savedOnly = "1".equals(q.get("saved"));
        Set<String> mine = saved.getOrDefault(nick, Collections.emptySet());
        List<Story> matching = new ArrayList<>();
        for (Story story : stories.values()) {
            if (story.hidden || !category.equals("all") && !category.equals(story.category)
                    || savedOnly && !mine.contains(story.id)) continue;
            String text = (story.title + "\n" + story.summary + "\n" + story.text).toLowerCase(Locale.ROOT);
            boolean found = true;
            for (String word : words) if (!text.contains(word)) found = false;
            if (found) matching.add(story);
        }
        matching.sort((a, b) -> a.released != b.released ? Long.compare(b.released, a.released) : b.id.compareTo(a.id));
        int from, to;
        if (q.containsKey("before") || q.containsKey("after")) {
            boolean older = q.containsKey("before");
            Story anchor = story(q.get(older ? "before" : "after"));
            int at = 0;
            // The first matching item older than the anchor; the anchor itself needn't match.
            while (at < matching.size() && (matching.get(at).released > anchor.released
                    || matching.get(at).released == anchor.released && matching.get(at).id.compareTo(anchor.id) >= 0)) at++;
            if (older) { from = at; to = Math.min(matching.size(), at + PAGE); }
            else {
                to = at;
                while (to > 0 && matching.get(to - 1) == anchor) to--;
                from = Math.max(0, to - PAGE);
            }
        } else {
            from = Math.min(matching.size(), Math.max(0, (int) ChatServer.number(q.get("offset"))));
            to = Math.min(matching.size(), from + PAGE);
        }
        JSONArray items = new JSONArray();
        for (Story story : matching.subList(from, to)) items.put(item(story, nick));
        return new JSONObject().put("timeline", "1".equals(q.get("timeline"))).put("items", items)
                .put("next_offset", to < matching.size() ? (Object) to : JSONObject.NULL)
                .put("has_older", to < matching.size()).put("has_newer", from > 0);
    }

    JSONObject item(Story story, String nick) throws Exception {
        return new JSONObject().put("id", story.id).put("title", story.title).put("category", story.category)
                .put("category_title", title(story.category)).put("released", story.released).put("summary", story.summary)
                .put("images", new JSONArray(story.images.toString())).put("videos", new JSONArray(story.videos.toString())).put("url", story.url)
                .put("saved", saved.getOrDefault(nick, Collections.emptySet()).contains(story.id))
                .put("pinned", story.pinned).put("important", story.important);
    }

    /**
     * Fetches a source's address as an RSS or Atom feed and adds its items whose link (or, without
     * one, title) no item has yet; returns how many it added.
     */
    int collect(JSONObject source) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(source.getString("url")).openConnection();
        if (connection instanceof HttpsURLConnection) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setCertificateEntry("chat", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(server.certificate))));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(tls.getSocketFactory());
        }
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
        Element root;
        try (InputStream in = connection.getInputStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        NodeList entries = root.getElementsByTagName(root.getTagName().equals("feed") ? "entry" : "item");
        int added = 0;
        for (int i = 0; i < entries.getLength(); i++) {
            Story story = new Story();
            story.title = story.text = "";
            NodeList fields = ((Element) entries.item(i)).getElementsByTagName("*");
            for (int j = 0; j < fields.getLength(); j++) {
                Element field = (Element) fields.item(j);
                String name = field.getTagName().replaceFirst(".*:", ""), text = field.getTextContent().trim();
                String href = field.hasAttribute("url") ? field.getAttribute("url") : field.getAttribute("href");
                String rel = field.getAttribute("rel"), type = field.getAttribute("type");
                if (name.equals("title") && story.title.isEmpty()) story.title = text;
                else if (name.matches("description|summary|content|encoded") && href.isEmpty() && story.text.isEmpty()) story.text = text;
                else if (name.equals("link") && rel.matches("|alternate") && story.url.isEmpty()) story.url = href.isEmpty() ? text : href;
                if (!href.isEmpty() && (type.startsWith("video/") || youtube(href))) video(story, href, type);
            }
            if (story.videos.length() == 0 && youtube(story.url)) video(story, story.url, "");
            boolean known = false;
            for (Story other : stories.values())
                known |= other.url.equals(story.url) && (!story.url.isEmpty() || other.title.equals(story.title));
            if (known) continue;
            story.id = "news-" + (stories.size() + 1);
            story.category = source.getString("category");
            story.summary = story.text;
            story.released = System.currentTimeMillis() / 1000;
            stories.put(story.id, story);
            added++;
        }
        return added;
    }

    static boolean youtube(String url) {
        try { return String.valueOf(new URI(url).getHost()).matches("((www|m)\\.)?youtube\\.com|youtu\\.be"); }
        catch (Exception e) { return false; }
    }

    /** Adds a video as the app plays it: "youtube" in the hub, "mp4" in NewsVideoActivity, others outside. */
    static void video(Story story, String url, String type) throws Exception {
        story.videos.put(new JSONObject().put("kind", youtube(url) ? "youtube" : type.equals("video/mp4") ? "mp4" : "video").put("url", url));
    }

    Story story(String id) {
        Story story = stories.get(id);
        if (story == null || story.hidden) throw new ChatServer.Refusal(404, "NEWS_NOT_FOUND", "Новость не найдена");
        return story;
    }

    JSONObject settings() throws Exception {
        return new JSONObject().put("media_limit_mb", mediaLimit).put("enabled", enabled);
    }

    static void admin(boolean admin) {
        if (!admin) throw new ChatServer.Refusal(403, "NOT_ADMIN", "Это может только администратор новостей");
    }

    static String title(String category) {
        for (String[] item : CATEGORIES) if (item[0].equals(category)) return item[1];
        return null;
    }

    /** Stores a 160x90 PNG of one colour and returns its SHA-256 (hex), the name it is served under. */
    String picture(String rgb) throws Exception {
        int width = 160, height = 90, colour = Integer.parseInt(rgb, 16);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflate.write(0);
                for (int x = 0; x < width; x++) {
                    deflate.write(colour >> 16);
                    deflate.write(colour >> 8);
                    deflate.write(colour);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream fields = new DataOutputStream(header);
        fields.writeInt(width);
        fields.writeInt(height);
        fields.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        byte[] bytes = png.toByteArray();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        media.put(hex.toString(), bytes);
        return hex.toString();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
