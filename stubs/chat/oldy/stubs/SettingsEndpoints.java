// Stands in for the settings part of the chat server, which can't be had here: the owner tools
// (/owner/access, /owner/stats, /owner/users), reports and the moderator queue (/reports,
// /reports/mine, /moderation/reports, /moderation/action), the premoderated publications
// (/publications/review, /publications/decision) and the app releases (/updates and the APK at
// /download/OldyChat-latest.apk and /releases/<code>/Oldi.apk, read in byte ranges). ChatServer
// registers it with one call: SettingsEndpoints.register(server). State is in memory. The owner
// is the first account signed up on the server (account number 1001) and is the moderator too.
// A release is published by release(...), a publication waiting for review by publish(...) and a
// sign-in from another device by session(...), as the server's operator and other phones would.
package chat.oldy.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SettingsEndpoints {
    static final Map<ChatServer, SettingsEndpoints> ALL = new WeakHashMap<>();
    static final long OWNER_NUMBER = 1001;
    static final int PAGE = 20;
    static final String APK = "/download/OldyChat-latest.apk";
    static final Set<String> REASONS = Set.of("spam", "harassment", "violence", "sexual_content", "child_safety",
            "impersonation", "copyright", "other");
    static final Set<String> ACTIONS = Set.of("remove_message", "restrict_user", "restore_user", "dismiss", "resolve");

    /** The Content-Range of every APK part served, oldest first. */
    public final List<String> ranges = java.util.Collections.synchronizedList(new ArrayList<>());
    final ChatServer server;
    final List<JSONObject> reports = new ArrayList<>();
    final List<JSONObject> publications = new ArrayList<>();
    /** Authors whose community publishing a moderator restricted. */
    final Set<String> restricted = new HashSet<>();
    JSONObject release;
    byte[] apk;

    SettingsEndpoints(ChatServer server) { this.server = server; }

    /** Adds the settings paths to the chat server once; a second call returns the ones registered. */
    public static synchronized SettingsEndpoints register(ChatServer server) {
        SettingsEndpoints settings = ALL.get(server);
        if (settings != null) return settings;
        settings = new SettingsEndpoints(server);
        for (String path : new String[]{"/owner/", "/reports", "/moderation/", "/publications/", "/updates", "/download/", "/releases/"})
            server.http.createContext(path, settings::handle);
        ALL.put(server, settings);
        return settings;
    }

    /** The owner rule (see the class comment); call under the server's lock. */
    public static boolean owner(ChatServer server, String nick) {
        ChatServer.Account account = server.accounts.get(nick);
        return account != null && !account.deleted && account.number == OWNER_NUMBER;
    }

    /** Whether a moderator restricted this author's publishing in communities. */
    static boolean restricted(ChatServer server, String nick) {
        SettingsEndpoints settings;
        synchronized (SettingsEndpoints.class) { settings = ALL.get(server); }
        if (settings == null) return false;
        synchronized (settings) { return settings.restricted.contains(nick); }
    }

    /** Publishes a release: /updates announces it and the APK is served in ranges. sha256 is announced as given. */
    public synchronized void release(int versionCode, String versionName, String notes, byte[] file, String sha256) throws Exception {
        apk = file.clone();
        release = new JSONObject().put("available", true).put("version_code", versionCode).put("version_name", versionName)
                .put("notes", notes).put("sha256", sha256).put("size", file.length).put("path", APK);
    }

    /** A sign-in of the account on another device (the app itself only signs up): a new session's token. */
    public String session(String nick, String device) {
        synchronized (server) {
            ChatServer.Session session = new ChatServer.Session();
            session.id = UUID.randomUUID().toString();
            session.token = server.hex(32);
            session.nick = server.account(nick).nick;
            session.device = device;
            session.platform = "Android";
            session.seen = System.currentTimeMillis();
            server.sessions.put(session.token, session);
            return session.token;
        }
    }

    /** Queues a publication of an author in a room for review; returns its id. */
    public synchronized String publish(String author, String room, String title, JSONObject payload) throws Exception {
        String id = UUID.randomUUID().toString();
        publications.add(new JSONObject().put("id", id).put("author", author).put("room", room).put("title", title)
                .put("record", new JSONObject().put("payload", payload).toString()).put("status", "pending"));
        return id;
    }

    /** A publication's state: pending, approved or rejected ("" when unknown). */
    public synchronized String publication(String id) {
        for (JSONObject item : publications) if (item.optString("id").equals(id)) return item.optString("status");
        return "";
    }

    void handle(HttpExchange exchange) {
        ChatServer.serve(exchange, (in, reply) -> {
            String path = exchange.getRequestURI().getRawPath();
            boolean post = exchange.getRequestMethod().equals("POST");
            String text = new String(in.readNBytes(64 * 1024), StandardCharsets.UTF_8);
            if (!path.equals(APK) && !path.startsWith("/releases/")) {
                JSONObject body = post ? ChatServer.parse(text) : null;
                return route(path, ChatServer.query(exchange.getRequestURI().getRawQuery()), body, ChatServer.token(exchange));
            }
            Object[] part = download(path, exchange.getRequestHeaders().getFirst("Range"));
            reply.status = (Integer) part[0];
            reply.type = "application/vnd.android.package-archive";
            if (part[2] != null) exchange.getResponseHeaders().set("Content-Range", (String) part[2]);
            return part[1];
        });
    }

    /** {status, bytes, Content-Range}: 206 with exactly the asked range, 200 for the whole file. */
    synchronized Object[] download(String path, String header) {
        if (apk == null || path.startsWith("/releases/") && !path.equals("/releases/" + release.optInt("version_code") + "/Oldi.apk"))
            throw new ChatServer.Refusal(404, "NOT_FOUND", "Файл не найден");
        if (header == null) return new Object[]{200, apk, null};
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(header.trim());
        long start = m.matches() ? Long.parseLong(m.group(1)) : -1;
        long end = m.matches() && !m.group(2).isEmpty() ? Math.min(Long.parseLong(m.group(2)), apk.length - 1) : apk.length - 1;
        if (start < 0 || start > end) throw new ChatServer.Refusal(416, "RANGE_INVALID", "Неверный диапазон");
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(apk, (int) start, part, 0, part.length);
        ranges.add("bytes " + start + "-" + end + "/" + apk.length);
        return new Object[]{206, part, ranges.get(ranges.size() - 1)};
    }

    Object route(String path, Map<String, String> q, JSONObject b, String token) throws Exception {
        if (path.equals("/updates") && b == null)
            synchronized (this) { return release == null ? new JSONObject().put("available", false) : new JSONObject(release.toString()); }
        synchronized (server) {
            ChatServer.Account me = server.accounts.get(server.session(token).nick);
            boolean owner = owner(server, me.nick);
            if (path.equals("/owner/access") && b == null) return new JSONObject().put("allowed", owner);
            synchronized (this) {
                if (path.equals("/reports") && b != null) return report(me, b);
                if (path.equals("/reports/mine") && b == null) return list(me.nick, false);
                if (!owner) throw new ChatServer.Refusal(403, "OWNER_ONLY", "Это доступно только владельцу и модераторам");
                if (path.equals("/owner/stats") && b == null) return stats();
                if (path.equals("/owner/users") && b == null) return users(q.getOrDefault("q", ""), (int) ChatServer.number(q.get("offset")));
                if (path.equals("/moderation/reports") && b == null) return list(null, true);
                if (path.equals("/moderation/action") && b != null) return action(b);
                if (path.equals("/publications/review") && b == null) {
                    JSONArray items = new JSONArray();
                    for (JSONObject item : publications) if (item.optString("status").equals("pending")) items.put(item);
                    return new JSONObject().put("items", items);
                }
                if (path.equals("/publications/decision") && b != null) {
                    String decision = b.optString("decision");
                    if (!decision.matches("approve|reject")) throw ChatServer.bad("Неизвестное решение");
                    for (JSONObject item : publications)
                        if (item.optString("id").equals(b.optString("id")) && item.optString("status").equals("pending")) {
                            item.put("status", decision.equals("approve") ? "approved" : "rejected").put("note", b.optString("note"));
                            return new JSONObject().put("ok", true).put("id", item.optString("id")).put("status", item.optString("status"));
                        }
                    throw new ChatServer.Refusal(404, "PUBLICATION_NOT_FOUND", "Публикация не найдена");
                }
            }
        }
        throw new ChatServer.Refusal(404, "NOT_FOUND", "Функция недоступна на этом сервере");
    }

    JSONObject report(ChatServer.Account me, JSONObject b) throws Exception {
        if (!b.optBoolean("share_consent")) throw ChatServer.bad("Нужно согласие на передачу жалобы модератору");
        if (!REASONS.contains(b.optString("reason"))) throw ChatServer.bad("Неизвестная причина");
        if (!server.accounts.containsKey(b.optString("target"))) throw new ChatServer.Refusal(404, "USER_NOT_FOUND", "Пользователь не найден");
        if (b.optString("excerpt").length() > 4000 || b.optString("detail").length() > 2000) throw ChatServer.bad("Слишком длинная жалоба");
        JSONObject report = new JSONObject().put("id", UUID.randomUUID().toString()).put("reporter", me.nick)
                .put("target", b.optString("target")).put("mid", b.optString("mid")).put("room", b.optString("room"))
                .put("reason", b.optString("reason")).put("excerpt", b.optString("excerpt")).put("detail", b.optString("detail"))
                .put("status", "open").put("resolution", "").put("created_at", System.currentTimeMillis() / 1000);
        reports.add(report);
        return new JSONObject().put("id", report.getString("id")).put("status", "open");
    }

    /** A reporter's own reports (newest first), or the open queue for the moderator. */
    JSONObject list(String reporter, boolean queue) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = reports.size() - 1; i >= 0; i--) {
            JSONObject report = reports.get(i);
            if (queue ? report.optString("status").equals("open") : report.optString("reporter").equals(reporter)) {
                JSONObject row = new JSONObject(report.toString());
                // The moderator sees who is reported, not who reported.
                row.remove("reporter");
                out.put(row);
            }
        }
        return new JSONObject().put("reports", out);
    }

    JSONObject action(JSONObject b) throws Exception {
        String action = b.optString("action"), note = b.optString("note").trim();
        if (!ACTIONS.contains(action)) throw ChatServer.bad("Неизвестное действие");
        JSONObject report = null;
        for (JSONObject r : reports) if (r.optString("id").equals(b.optString("id"))) report = r;
        if (report == null) throw new ChatServer.Refusal(404, "REPORT_NOT_FOUND", "Жалоба не найдена");
        String target = report.optString("target"), mid = report.optString("mid"), resolution;
        switch (action) {
            case "remove_message": {
                if (mid.isEmpty()) throw ChatServer.bad("В жалобе нет сообщения");
                // The reported message leaves every queue and history on the server.
                for (ChatServer.Account account : server.accounts.values()) {
                    for (Iterator<ChatServer.Item> it = account.history.iterator(); it.hasNext(); ) {
                        ChatServer.Item item = it.next();
                        if (item.envelope.optString("id").equals(mid) && item.envelope.optString("from").equals(target)) {
                            it.remove();
                            server.events.remove(item.event);
                        }
                    }
                    account.groupItems.removeIf(item -> item.optJSONObject("original").optString("id").equals(mid));
                }
                JSONObject post = server.posts.get(mid);
                if (post != null) post.put("deleted", true);
                resolution = "Сообщение удалено";
                break;
            }
            case "restrict_user": restricted.add(target); resolution = "Публикации автора ограничены"; break;
            case "restore_user": restricted.remove(target); resolution = "Публикации автора восстановлены"; break;
            case "dismiss": resolution = "Нарушение не подтвердилось"; break;
            default: resolution = "Жалоба рассмотрена";
        }
        report.put("status", action.equals("dismiss") ? "dismissed" : "resolved").put("action", action)
                .put("resolution", note.isEmpty() ? resolution : resolution + ": " + note);
        return new JSONObject().put("ok", true).put("id", report.getString("id")).put("status", report.getString("status"));
    }

    JSONObject stats() throws Exception {
        long now = System.currentTimeMillis();
        int total = 0, today = 0, week = 0;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        String current = day.format(new Date(now));
        for (ChatServer.Account account : server.accounts.values()) {
            if (account.deleted) continue;
            total++;
            if (day.format(new Date(account.registered)).equals(current)) today++;
            if (now - account.registered < 7L * 24 * 3600 * 1000) week++;
        }
        File disk = new File(System.getProperty("java.io.tmpdir"));
        JSONObject out = new JSONObject().put("users_total", total).put("registered_today", today).put("registered_week", week)
                .put("day", current).put("disk_free", disk.getUsableSpace()).put("disk_total", disk.getTotalSpace())
                .put("registration_date_unknown", 0)
                // No web site runs beside this server, so there is nothing to count.
                .put("website", new JSONObject().put("available", false));
        if (release != null) out.put("release", new JSONObject().put("version_name", release.optString("version_name"))
                .put("version_code", release.optInt("version_code")));
        return out;
    }

    /** Accounts in sign-up order whose nick or name contains q, PAGE at a time; next_offset null on the last page. */
    JSONObject users(String q, int offset) throws Exception {
        String needle = q.trim().replace("@", "").toLowerCase(Locale.ROOT);
        List<ChatServer.Account> found = new ArrayList<>();
        for (ChatServer.Account account : server.accounts.values())
            if (!account.deleted && (account.nick.contains(needle) || account.name.toLowerCase(Locale.ROOT).contains(needle))) found.add(account);
        found.sort((x, y) -> Long.compare(x.number, y.number));
        JSONArray users = new JSONArray();
        int from = Math.max(0, Math.min(offset, found.size())), end = Math.min(found.size(), from + PAGE);
        for (ChatServer.Account account : found.subList(from, end))
            users.put(new JSONObject().put("handle", account.nick).put("nick", account.nick).put("name", account.name)
                    .put("number", account.number).put("registered_at", account.registered / 1000));
        return new JSONObject().put("total", found.size()).put("users", users)
                .put("next_offset", end < found.size() ? (Object) end : JSONObject.NULL);
    }
}
