// Stands in for the chat server behind Api (default https://api.oldy.chat), which can't be had here:
// a small HTTPS server on 127.0.0.1 with its state in memory. It keeps accounts, sessions, users,
// rooms, presence, the per-recipient message queue with its push events, history, group history,
// posts and the legal texts, and answers the paths that the app's callers of Api use (/signup,
// /send, /inbox, /history, /posts/delete and the rest). The list `pushes` stands in for the push
// provider: each queued envelope adds one push there instead of a real FCM/RuStore message, and
// `mails` stands in for the mail service (the e-mail confirmation codes). The app reaches the
// server only through the "api_url"/"api_cert" settings that configure() writes.
package chat.oldy.stubs;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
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
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer {
    static final String LEGAL_VERSION = "2026-01";
    static final String HANDLE = "[a-z0-9_]{3,24}";

    /** Pushes the server would send: {nick, provider, token, event, wake}, oldest first. */
    public final List<JSONObject> pushes = Collections.synchronizedList(new ArrayList<>());
    /** Mails the server would send: {email, code}, oldest first. */
    public final List<JSONObject> mails = Collections.synchronizedList(new ArrayList<>());

    final HttpsServer http;
    final String certificate;
    final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Item> events = new HashMap<>();
    final Map<String, long[]> accepted = new HashMap<>();
    final Map<String, JSONObject> posts = new HashMap<>();
    final Set<String> threads = new HashSet<>();
    long seq, numbers = 1000;

    static final class Account {
        String nick, name = "", status = "", provider = "", pushToken = "", acceptedVersion = "";
        String email = "", pendingEmail = "", code = "", bio = "", avatar = "";
        JSONObject backup;
        long number, statusUntil, beat, registered;
        boolean foreground, deleted, discoverable;
        JSONObject keys = new JSONObject();
        final List<Item> history = new ArrayList<>();
        final List<JSONObject> groupItems = new ArrayList<>();
        final Set<String> read = new HashSet<>();
    }

    static final class Session {
        String id, token, nick, device = "", platform = "";
        long seen;
        boolean revoked;
    }

    static final class Room {
        String id, kind, title, handle, owner, bio = "", avatar = "";
        boolean deleted;
        final Map<String, Long> members = new LinkedHashMap<>();
        final Set<String> banned = new HashSet<>();
    }

    static final class Item {
        JSONObject envelope;
        String to, event;
        long seq, serverSeq, serverTime;
        boolean verified, acked;
    }

    static final class Refusal extends RuntimeException {
        final int status;
        final String code;
        Refusal(int status, String code, String text) { super(text); this.status = status; this.code = code; }
    }

    ChatServer(HttpsServer http, String certificate) { this.http = http; this.certificate = certificate; }

    /** Starts the server on 127.0.0.1 and a free port with a fresh certificate for that address. */
    public static ChatServer start() throws Exception {
        File dir = Files.createTempDirectory("chat-server").toFile();
        File store = new File(dir, "server.p12");
        String password = UUID.randomUUID().toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "chat", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "30", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String log = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0)
            throw new IllegalStateException("keytool failed: " + log);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, password.toCharArray()); }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        // The first TLS provider: under Robolectric that is Conscrypt, with which the JDK's own
        // TLS can't start (its EC parameters then come from Conscrypt).
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "chat-server");
            thread.setDaemon(true);
            return thread;
        }));
        ChatServer server = new ChatServer(http, Base64.getEncoder().encodeToString(
                ((X509Certificate) keys.getCertificate("chat")).getEncoded()));
        http.createContext("/", server::handle);
        MediaEndpoints.register(server);
        SettingsEndpoints.register(server);
        NewsEndpoints.register(server);
        AssistantEndpoint.register(server);
        PeopleEndpoints.register(server);
        GameEndpoints.register(server);
        StickerEndpoints.register(server);
        YouTubePreviews.register(server);
        http.start();
        return server;
    }

    /** Points the app at this server: the base URL and the certificate to trust. */
    public ChatServer configure(SharedPreferences prefs) {
        prefs.edit().putString("api_url", url()).putString("api_cert", certificate)
                .putString("update_mirror", url()).putString("previews_url", url()).commit();
        return this;
    }

    public String url() { return "https://127.0.0.1:" + http.getAddress().getPort(); }

    /** TLS with this server's certificate, for another server on 127.0.0.1 (a test's site). */
    public SSLContext tls() { return http.getHttpsConfigurator().getSSLContext(); }

    public void stop() { http.stop(0); }

    void handle(HttpExchange exchange) {
        serve(exchange, (in, reply) -> {
            boolean post = exchange.getRequestMethod().equals("POST");
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = post ? parse(text) : null;
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Object result;
            synchronized (this) { result = route(exchange.getRequestURI().getRawPath(), query, body, token(exchange)); }
            if (result instanceof String) reply.type = "text/html; charset=utf-8";
            return result;
        });
    }

    /** How an endpoint answers: its status (200 unless set) and Content-Type (JSON unless set). */
    static final class Reply {
        int status = 200;
        String type = JSON;
    }

    /** One endpoint's work on a request: a JSONObject or String to send as text, or byte[] as is. */
    interface Handler {
        Object answer(InputStream in, Reply reply) throws Exception;
    }

    static final String JSON = "application/json; charset=utf-8";

    /**
     * Serves one request with the handler and closes the exchange. A Refusal is sent as JSON
     * {error, code} with its status, any other failure as 500 SERVER_ERROR; an empty answer is
     * sent without a body. A failure to send (the client has gone) is dropped.
     */
    static void serve(HttpExchange exchange, Handler handler) {
        Reply reply = new Reply();
        byte[] out;
        try (InputStream in = exchange.getRequestBody()) {
            Object result = handler.answer(in, reply);
            out = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            Refusal refusal = error instanceof Refusal ? (Refusal) error
                    : new Refusal(500, "SERVER_ERROR", "Внутренняя ошибка сервера");
            reply.status = refusal.status;
            reply.type = JSON;
            out = json("error", refusal.getMessage(), "code", refusal.code).toString().getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
        } catch (Exception ignored) {
        } finally { exchange.close(); }
    }

    /** The Bearer token of a request, "" without one. */
    static String token(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    /** A POST's JSON body, {} when empty; text that is not JSON is refused. */
    static JSONObject parse(String text) {
        try { return new JSONObject(text.isEmpty() ? "{}" : text); }
        catch (Exception e) { throw bad("Некорректный запрос"); }
    }

    /** The session of a token whose account is not deleted, else a 401 refusal; call under the server's lock. */
    Session session(String token) {
        Session session = sessions.get(token);
        if (session == null || session.revoked || accounts.get(session.nick).deleted)
            throw new Refusal(401, "AUTH_REQUIRED", "Сессия недействительна. Войдите в аккаунт снова.");
        return session;
    }

    Object route(String path, Map<String, String> q, JSONObject b, String token) throws Exception {
        // Paths open without an account.
        if (path.equals("/handles")) {
            String handle = q.getOrDefault("handle", "").toLowerCase(Locale.ROOT);
            return new JSONObject().put("handle", handle).put("available", handle.matches(HANDLE) && !taken(handle));
        }
        if (path.equals("/signup") && b != null) return signup(b);
        if (path.equals("/legal/info")) return new JSONObject().put("version", LEGAL_VERSION).put("configured", false)
                .put("operator", "").put("support_email", "").put("child_safety_email", "");
        if (path.startsWith("/legal/document/")) return document(path.substring(16), q.getOrDefault("lang", "ru"));
        Session session = session(token);
        session.seen = System.currentTimeMillis();
        Account me = accounts.get(session.nick);
        if (b == null) {
            if (path.equals("/me")) return me(me);
            if (path.equals("/legal/status")) return new JSONObject().put("version", LEGAL_VERSION)
                    .put("accepted_version", me.acceptedVersion);
            if (path.startsWith("/user/")) return user(account(decode(path.substring(6))));
            if (path.startsWith("/identity/user/")) return identity(path.substring(15));
            if (path.startsWith("/identity/room/")) return roomRecord(room(decode(path.substring(15))), me.nick, false);
            if (path.startsWith("/room/")) return roomRecord(member(room(decode(path.substring(6))), me), me.nick, true);
            if (path.equals("/rooms")) {
                JSONArray list = new JSONArray();
                for (Room room : rooms.values()) if (!room.deleted && room.members.containsKey(me.nick)) list.put(roomRecord(room, me.nick, true));
                return new JSONObject().put("rooms", list);
            }
            if (path.equals("/history")) return history(me, q);
            if (path.equals("/inbox")) return inbox(me, number(q.get("after")), number(q.get("wait")));
            if (path.equals("/groups/history")) return groupHistory(me, number(q.get("after")));
            if (path.equals("/groups/history/jobs")) return jobs(me, (int) number(q.get("after")));
        } else switch (path) {
            case "/profile/status": {
                String status = b.optString("status");
                if (!status.matches("playing|driving|busy|available|")) throw bad("Неизвестный статус");
                int hours = Math.max(1, Math.min(24, b.optInt("hours", 1)));
                me.status = status;
                me.statusUntil = status.isEmpty() ? 0 : System.currentTimeMillis() / 1000 + hours * 3600L;
                return new JSONObject().put("status", me.status).put("status_until", me.statusUntil);
            }
            case "/sessions": {
                session.device = b.optString("device", session.device);
                session.platform = b.optString("platform", session.platform);
                JSONArray items = new JSONArray();
                for (Session s : sessions.values()) if (s.nick.equals(me.nick) && !s.revoked)
                    items.put(new JSONObject().put("id", s.id).put("device", s.device).put("platform", s.platform)
                            .put("last_seen", s.seen / 1000).put("current", s == session));
                return new JSONObject().put("items", items);
            }
            case "/sessions/revoke": {
                for (Session s : sessions.values()) if (s.nick.equals(me.nick) && s.id.equals(b.optString("id"))) {
                    s.revoked = true;
                    return new JSONObject().put("revoked", true);
                }
                throw new Refusal(404, "SESSION_NOT_FOUND", "Сессия не найдена");
            }
            case "/account/delete": {
                if (!b.optString("confirm").equals(me.nick)) throw new Refusal(400, "CONFIRM_MISMATCH", "Ник не совпадает");
                me.deleted = true;
                me.keys = new JSONObject();
                me.history.clear();
                me.groupItems.clear();
                for (Session s : sessions.values()) if (s.nick.equals(me.nick)) s.revoked = true;
                for (Room room : rooms.values()) {
                    room.members.remove(me.nick);
                    if (room.owner.equals(me.nick)) room.deleted = true;
                }
                return new JSONObject().put("deleted", true);
            }
            case "/legal/accept": {
                if (!b.optBoolean("accept") || !b.optString("version").equals(LEGAL_VERSION))
                    throw new Refusal(400, "VERSION_CHANGED", "Правила обновились. Загрузите их заново.");
                me.acceptedVersion = LEGAL_VERSION;
                return new JSONObject().put("ok", true).put("version", LEGAL_VERSION);
            }
            case "/room/create": return createRoom(me, b);
            case "/room/join": {
                Room room = room(b.optString("id"));
                if (room.banned.contains(me.nick)) throw new Refusal(403, "BANNED", "Вы заблокированы в этом сообществе");
                room.members.putIfAbsent(me.nick, System.currentTimeMillis());
                return roomRecord(room, me.nick, true);
            }
            case "/room/leave": {
                Room room = member(room(b.optString("id")), me);
                if (room.owner.equals(me.nick)) throw new Refusal(403, "OWNER_CANNOT_LEAVE", "Владелец не может покинуть сообщество");
                room.members.remove(me.nick);
                return new JSONObject().put("left", true);
            }
            case "/room/members": {
                Room room = owned(b.optString("id"), me);
                JSONArray add = b.optJSONArray("add"), remove = b.optJSONArray("remove");
                for (int i = 0; add != null && i < add.length(); i++) {
                    Account peer = account(add.getString(i));
                    if (!room.banned.contains(peer.nick)) room.members.putIfAbsent(peer.nick, System.currentTimeMillis());
                }
                for (int i = 0; remove != null && i < remove.length(); i++)
                    if (!remove.getString(i).equals(room.owner)) room.members.remove(remove.getString(i));
                return roomRecord(room, me.nick, true);
            }
            case "/room/ban": {
                Room room = owned(b.optString("id"), me);
                String nick = b.optString("nick");
                if (nick.equals(room.owner)) throw bad("Владельца нельзя заблокировать");
                if (b.optBoolean("banned")) {
                    room.banned.add(nick);
                    room.members.remove(nick);
                } else room.banned.remove(nick);
                return roomRecord(room, me.nick, true);
            }
            case "/room/update": {
                Room room = owned(b.optString("id"), me);
                if (b.has("title")) {
                    String title = b.optString("title").trim();
                    if (title.isEmpty() || title.length() > 64) throw new Refusal(400, "TITLE_REQUIRED", "Введите название до 64 символов");
                    room.title = title;
                }
                if (b.has("bio")) room.bio = b.optString("bio");
                if (b.has("avatar")) room.avatar = b.optString("avatar");
                return roomRecord(room, me.nick, true);
            }
            case "/email/start": {
                String email = b.optString("email").trim();
                if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new Refusal(400, "EMAIL_INVALID", "Проверьте адрес почты");
                me.pendingEmail = email;
                me.code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
                mails.add(new JSONObject().put("email", email).put("code", me.code));
                System.out.println("chat server: code " + me.code + " for " + email);
                return new JSONObject().put("sent", true);
            }
            case "/email/confirm": {
                if (me.code.isEmpty() || !me.code.equals(b.optString("code").trim()))
                    throw new Refusal(400, "CODE_INVALID", "Неверный код");
                me.email = me.pendingEmail;
                me.code = "";
                return new JSONObject().put("email", me.email).put("verified", true);
            }
            case "/backup/store": {
                if (b.optString("backup").isEmpty()) throw bad("Нет резервной копии");
                me.backup = b;
                return new JSONObject().put("stored", true);
            }
            case "/room/delete": {
                // The room's owner or the server's moderator.
                (SettingsEndpoints.owner(this, me.nick) ? room(b.optString("id")) : owned(b.optString("id"), me)).deleted = true;
                return new JSONObject().put("deleted", true);
            }
            case "/presence/heartbeat": {
                me.beat = System.currentTimeMillis();
                me.foreground = b.optBoolean("foreground");
                return new JSONObject().put("ok", true);
            }
            case "/presence/query": {
                JSONArray peers = b.optJSONArray("peers");
                if (peers == null || peers.length() > 100) throw bad("Нужно от 1 до 100 собеседников");
                JSONObject out = new JSONObject();
                for (int i = 0; i < peers.length(); i++) {
                    Account peer = accounts.get(peers.optString(i));
                    if (peer != null && !peer.deleted) out.put(peer.nick, new JSONObject()
                            .put("online", online(peer)).put("last_seen", peer.beat / 1000));
                }
                return new JSONObject().put("peers", out);
            }
            case "/send": return send(me, b);
            case "/push/register": {
                if (!b.optString("provider").matches("fcm|rustore") || b.optString("token").length() < 16)
                    throw bad("Некорректный push-токен");
                me.provider = b.getString("provider");
                me.pushToken = b.getString("token");
                return new JSONObject().put("registered", true);
            }
            case "/push/event": {
                Item item = events.get(b.optString("event"));
                if (item == null || !item.to.equals(me.nick) || item.acked || !me.history.contains(item))
                    return new JSONObject().put("available", false);
                return new JSONObject().put("available", true).put("envelope", item.envelope)
                        .put("peer", user(account(item.envelope.getString("from"))));
            }
            case "/ack": {
                boolean found = false;
                for (Item item : me.history)
                    if (item.envelope.optString("id").equals(b.optString("id"))
                            && item.envelope.optString("from").equals(b.optString("from"))) item.acked = found = true;
                return new JSONObject().put("acked", found);
            }
            case "/read-state": {
                JSONArray ids = b.optJSONArray("ids"), read = b.optJSONArray("read"), out = new JSONArray();
                for (int i = 0; read != null && i < read.length(); i++) me.read.add(read.getString(i));
                for (int i = 0; ids != null && i < ids.length(); i++) if (me.read.contains(ids.getString(i))) out.put(ids.getString(i));
                return new JSONObject().put("read", out);
            }
            case "/history/store": return store(me, b.optJSONObject("envelope"));
            case "/groups/history/store": return storeGroup(me, b);
            case "/posts/register": {
                String mid = b.optString("mid");
                if (mid.isEmpty()) throw bad("Нет id публикации");
                JSONObject post = posts.get(mid);
                if (post != null && !post.getString("owner").equals(me.nick)) throw new Refusal(409, "MID_TAKEN", "Этот id уже занят");
                if (!b.optString("room").isEmpty()) member(room(b.optString("room")), me);
                if (post == null) posts.put(mid, new JSONObject().put("owner", me.nick).put("room", b.optString("room"))
                        .put("thread", b.optString("thread")).put("video", b.optString("video")));
                return new JSONObject().put("registered", true);
            }
            case "/posts/delete": {
                JSONObject post = posts.get(b.optString("mid"));
                if (post == null || !post.optString("room").equals(b.optString("room")))
                    throw new Refusal(404, "POST_NOT_FOUND", "Публикация не найдена");
                Room room = post.optString("room").isEmpty() ? null : rooms.get(post.optString("room"));
                if (!post.getString("owner").equals(me.nick) && (room == null || !room.owner.equals(me.nick) && !SettingsEndpoints.owner(this, me.nick)))
                    throw new Refusal(403, "NOT_OWNER", "Удалить может только автор");
                post.put("deleted", true);
                return new JSONObject().put("deleted", true).put("mid", b.optString("mid"))
                        .put("room", post.optString("room")).put("deleted_at", System.currentTimeMillis() / 1000);
            }
            case "/threads": {
                member(room(b.optString("room")), me);
                JSONObject post = posts.get(b.optString("post"));
                if (post == null || !post.optString("room").equals(b.optString("room")))
                    throw new Refusal(404, "POST_NOT_FOUND", "Публикация не найдена");
                threads.add(b.optString("room") + ":" + b.optString("post"));
                return new JSONObject().put("ok", true);
            }
            case "/call-config": {
                account(b.optString("peer"));
                // No TURN or STUN server runs here, so the peers use their own addresses only.
                return new JSONObject().put("servers", new JSONArray()).put("relay_only", false);
            }
        }
        throw new Refusal(404, "NOT_FOUND", "Функция недоступна на этом сервере");
    }

    JSONObject signup(JSONObject b) throws Exception {
        String handle = b.optString("handle").toLowerCase(Locale.ROOT);
        if (!handle.matches(HANDLE)) throw new Refusal(400, "HANDLE_INVALID", "От 3 до 24 символов: латиница, цифры или _");
        if (taken(handle)) throw new Refusal(409, "HANDLE_TAKEN", "Этот ник уже занят");
        // Every field besides the sign-up ones is the public part of the identity, kept as sent.
        JSONObject keys = new JSONObject(b.toString());
        for (String field : new String[]{"handle", "name", "accepted_version", "device", "platform"}) keys.remove(field);
        if (keys.optString("sign_key").isEmpty() || keys.optString("enc_key").isEmpty())
            throw new Refusal(400, "PUBLIC_REQUIRED", "Нет открытого ключа");
        Account account = new Account();
        account.nick = handle;
        account.name = b.optString("name", handle);
        account.keys = keys;
        account.number = ++numbers;
        account.registered = System.currentTimeMillis();
        account.acceptedVersion = b.optString("accepted_version");
        accounts.put(handle, account);
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.token = hex(32);
        session.nick = handle;
        session.device = b.optString("device");
        session.platform = b.optString("platform");
        session.seen = System.currentTimeMillis();
        sessions.put(session.token, session);
        return me(account).put("token", session.token);
    }

    JSONObject user(Account account) throws Exception {
        JSONObject out = new JSONObject(account.keys.toString());
        return out.put("nick", account.nick).put("name", account.name).put("avatar", account.avatar).put("bio", account.bio)
                .put("account_number", account.number).put("status", account.status).put("status_until", account.statusUntil)
                .put("moderator", SettingsEndpoints.owner(this, account.nick));
    }

    JSONObject me(Account account) throws Exception {
        return user(account).put("creator_video", MediaEndpoints.creator(this, account.nick)).put("registered_at", account.registered / 1000)
                .put("accepted_version", account.acceptedVersion).put("email", account.email)
                .put("email_verified", !account.email.isEmpty()).put("discoverable", account.discoverable);
    }

    Account account(String nick) {
        Account account = accounts.get(nick);
        if (account == null) throw new Refusal(404, "USER_NOT_FOUND", "Пользователь не найден");
        if (account.deleted) throw new Refusal(410, "ACCOUNT_DELETED", "Аккаунт удалён");
        return account;
    }

    JSONObject identity(String number) throws Exception {
        for (Account account : accounts.values())
            if (Long.toString(account.number).equals(number)) return user(account(account.nick));
        throw new Refusal(404, "USER_NOT_FOUND", "Пользователь не найден");
    }

    boolean taken(String handle) {
        if (accounts.containsKey(handle)) return true;
        for (Room room : rooms.values()) if (handle.equals(room.handle)) return true;
        return false;
    }

    boolean online(Account account) {
        return account.foreground && System.currentTimeMillis() - account.beat < 45_000;
    }

    JSONObject createRoom(Account me, JSONObject b) throws Exception {
        String kind = b.optString("kind"), title = b.optString("title").trim();
        String handle = b.optString("handle").toLowerCase(Locale.ROOT);
        if (!kind.matches("group|channel")) throw bad("Неизвестный тип сообщества");
        if (title.isEmpty() || title.length() > 64) throw new Refusal(400, "TITLE_REQUIRED", "Введите название до 64 символов");
        if (!handle.isEmpty() && !handle.matches(HANDLE)) throw new Refusal(400, "HANDLE_INVALID", "От 3 до 24 символов: латиница, цифры или _");
        if (!handle.isEmpty() && taken(handle)) throw new Refusal(409, "HANDLE_TAKEN", "Этот ник уже занят");
        Room room = new Room();
        room.id = UUID.randomUUID().toString();
        room.kind = kind;
        room.title = title;
        room.handle = handle.isEmpty() ? kind + "_" + room.id.substring(0, 8) : handle;
        room.owner = me.nick;
        long now = System.currentTimeMillis();
        room.members.put(me.nick, now);
        JSONArray members = b.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) room.members.putIfAbsent(account(members.getString(i)).nick, now);
        rooms.put(room.id, room);
        return roomRecord(room, me.nick, true);
    }

    Room room(String id) {
        Room room = rooms.get(id);
        if (room == null || room.deleted) throw new Refusal(404, "ROOM_NOT_FOUND", "Сообщество не найдено");
        return room;
    }

    Room member(Room room, Account me) {
        if (!room.members.containsKey(me.nick)) throw new Refusal(403, "NOT_A_MEMBER", "Вы не участник этого сообщества");
        return room;
    }

    Room owned(String id, Account me) {
        Room room = room(id);
        if (!room.owner.equals(me.nick)) throw new Refusal(403, "NOT_OWNER", "Это может только владелец");
        return room;
    }

    JSONObject roomRecord(Room room, String viewer, boolean full) throws Exception {
        boolean joined = room.members.containsKey(viewer);
        JSONObject out = new JSONObject().put("id", room.id).put("kind", room.kind).put("title", room.title)
                .put("handle", room.handle).put("owner", room.owner).put("bio", room.bio).put("avatar", room.avatar)
                .put("joined", joined).put("premoderation", false);
        if (full || joined) out.put("members", new JSONArray(room.members.keySet()))
                .put("banned", new JSONArray(room.owner.equals(viewer) ? room.banned : Collections.emptySet()));
        return out;
    }

    JSONObject send(Account me, JSONObject b) throws Exception {
        String wake = b.optString("wake");
        JSONObject envelope = new JSONObject(b.toString());
        envelope.remove("wake");
        envelope.remove("action");
        String id = envelope.optString("id"), room = envelope.optString("room");
        if (id.isEmpty() || id.length() > 64) throw new Refusal(400, "BODY_INVALID", "Некорректный конверт");
        if (!envelope.optString("from").equals(me.nick)) throw new Refusal(403, "FROM_MISMATCH", "Отправитель не совпадает с аккаунтом");
        Account to = account(envelope.optString("to"));
        if (!room.isEmpty()) {
            Room target = member(room(room), me);
            if (SettingsEndpoints.restricted(this, me.nick)) throw new Refusal(403, "RESTRICTED", "Модератор ограничил ваши публикации");
            if (!target.members.containsKey(to.nick)) throw new Refusal(403, "NOT_A_MEMBER", "Получатель не участник сообщества");
        }
        Item item = null;
        for (Item old : to.history)
            if (old.envelope.optString("id").equals(id) && old.envelope.optString("from").equals(me.nick)) item = old;
        if (item == null) {
            item = queue(to, envelope, false);
            pushes.add(new JSONObject().put("nick", to.nick).put("provider", to.provider).put("token", to.pushToken)
                    .put("event", item.event).put("wake", wake));
        }
        return new JSONObject().put("stored", true).put("delivered", online(to)).put("seq", item.seq)
                .put("server_seq", item.serverSeq).put("server_time", item.serverTime);
    }

    /** Adds an envelope to a recipient's history; all copies of one message share one server_seq. */
    Item queue(Account to, JSONObject envelope, boolean verified) {
        Item item = new Item();
        item.envelope = envelope;
        item.to = to.nick;
        item.verified = verified;
        item.seq = ++seq;
        long[] first = accepted.computeIfAbsent(envelope.optString("from") + ":" + envelope.optString("id"),
                key -> new long[]{item.seq, System.currentTimeMillis()});
        item.serverSeq = first[0];
        item.serverTime = first[1];
        item.event = hex(24);
        events.put(item.event, item);
        to.history.add(item);
        notifyAll();
        return item;
    }

    /**
     * The caller's envelopes not yet acknowledged after a seq. With none, the request waits up to
     * wait seconds (at most 25) for one; waiting releases the server's lock.
     */
    JSONObject inbox(Account me, long after, long wait) throws Exception {
        long until = System.currentTimeMillis() + Math.max(0, Math.min(25, wait)) * 1000;
        while (true) {
            JSONArray items = new JSONArray();
            for (Item item : me.history) {
                Account from = accounts.get(item.envelope.optString("from"));
                if (item.seq > after && !item.acked && from != null && !from.deleted && items.length() < 100)
                    items.put(new JSONObject().put("event", item.event).put("envelope", item.envelope)
                            .put("peer", user(from)).put("seq", item.seq));
            }
            long left = until - System.currentTimeMillis();
            if (items.length() > 0 || left <= 0 || me.deleted) return new JSONObject().put("items", items);
            wait(left);
        }
    }

    JSONObject history(Account me, Map<String, String> q) throws Exception {
        List<Item> page = new ArrayList<>();
        if (q.containsKey("recent")) page.addAll(me.history.subList(Math.max(0, me.history.size() - 50), me.history.size()));
        else {
            long after = number(q.get("after"));
            for (Item item : me.history) if (item.seq > after && page.size() < 100) page.add(item);
        }
        JSONArray items = new JSONArray();
        for (Item item : page) items.put(new JSONObject().put("envelope", item.envelope).put("seq", item.seq)
                .put("server_seq", item.serverSeq).put("server_time", item.serverTime).put("verified_snapshot", item.verified));
        return new JSONObject().put("items", items);
    }

    JSONObject store(Account me, JSONObject envelope) throws Exception {
        if (envelope == null || envelope.optString("id").isEmpty()) throw new Refusal(400, "BODY_INVALID", "Некорректный конверт");
        if (!envelope.optString("to").equals(me.nick)) throw new Refusal(403, "NOT_OWNER", "Копия должна быть адресована владельцу");
        for (Item item : me.history)
            if (item.envelope.optString("id").equals(envelope.optString("id"))
                    && item.envelope.optString("from").equals(envelope.optString("from")))
                return new JSONObject().put("stored", true).put("seq", item.seq);
        // Only the account itself can write a copy from itself, so such a copy is verified.
        Item item = queue(me, new JSONObject(envelope.toString()), envelope.optString("from").equals(me.nick));
        item.acked = true;
        return new JSONObject().put("stored", true).put("seq", item.seq);
    }

    JSONObject groupHistory(Account me, long after) throws Exception {
        JSONArray items = new JSONArray();
        long next = after;
        for (JSONObject item : me.groupItems) if (item.getLong("seq") > after && items.length() < 100) {
            items.put(item);
            next = item.getLong("seq");
        }
        return new JSONObject().put("items", items).put("next", next);
    }

    JSONObject storeGroup(Account me, JSONObject b) throws Exception {
        Room room = member(room(b.optString("room")), me);
        JSONObject original = b.optJSONObject("original"), wrapper = b.optJSONObject("wrapper");
        if (original == null || wrapper == null || original.optString("id").isEmpty()
                || !original.optString("room").equals(room.id)) throw new Refusal(400, "BODY_INVALID", "Некорректная копия истории");
        if (!wrapper.optString("from").equals(me.nick)) throw new Refusal(403, "FROM_MISMATCH", "Отправитель не совпадает с аккаунтом");
        Account to = account(wrapper.optString("to"));
        if (!room.members.containsKey(to.nick)) throw new Refusal(403, "NOT_A_MEMBER", "Получатель не участник сообщества");
        if (!has(to, room.id, original.getString("id")))
            to.groupItems.add(new JSONObject().put("original", original).put("wrapper", wrapper)
                    .put("room", room.id).put("seq", ++seq));
        return new JSONObject().put("stored", true);
    }

    /** Whether an account holds a message of a room, as a direct copy or as shared history. */
    boolean has(Account account, String room, String mid) {
        for (Item item : account.history)
            if (item.envelope.optString("id").equals(mid) && item.envelope.optString("room").equals(room)) return true;
        for (JSONObject item : account.groupItems)
            if (item.optJSONObject("original").optString("id").equals(mid) && item.optString("room").equals(room)) return true;
        return false;
    }

    /**
     * Share jobs for this member: each group message it holds that members who joined after the
     * message was sent do not hold yet. A copy it got as shared history comes with that wrapper as
     * "access".
     */
    JSONObject jobs(Account me, int after) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<Object[]> held = new ArrayList<>();
        for (Item item : me.history)
            if (item.envelope.optString("to").equals(me.nick) && !item.envelope.optString("from").equals(me.nick))
                held.add(new Object[]{item.envelope, null, item.envelope.optString("room"), item.serverTime});
        for (JSONObject item : me.groupItems) {
            long[] first = accepted.get(item.getJSONObject("original").optString("from") + ":" + item.getJSONObject("original").optString("id"));
            held.add(new Object[]{item.getJSONObject("original"), item.getJSONObject("wrapper"), item.getString("room"),
                    first == null ? 0L : first[1]});
        }
        for (Object[] copy : held) {
            JSONObject original = (JSONObject) copy[0];
            Room room = rooms.get((String) copy[2]);
            if (room == null || room.deleted || !room.kind.equals("group") || !room.members.containsKey(me.nick)
                    || !seen.add(room.id + ":" + original.optString("id"))) continue;
            JSONArray recipients = new JSONArray();
            for (Map.Entry<String, Long> member : room.members.entrySet()) {
                String nick = member.getKey();
                if (nick.equals(me.nick) || nick.equals(original.optString("from")) || member.getValue() <= (Long) copy[3]) continue;
                if (!has(accounts.get(nick), room.id, original.optString("id"))) recipients.put(nick);
            }
            if (recipients.length() == 0) continue;
            JSONObject job = new JSONObject().put("original", original).put("room", room.id).put("recipients", recipients);
            if (copy[1] != null) job.put("access", copy[1]);
            all.add(job);
        }
        int from = Math.max(0, Math.min(after, all.size())), end = Math.min(all.size(), from + 20);
        return new JSONObject().put("items", new JSONArray(all.subList(from, end)))
                .put("more", end < all.size()).put("next", end);
    }

    String document(String kind, String language) {
        boolean en = language.equals("en");
        String title;
        switch (kind) {
            case "privacy": title = en ? "Privacy policy" : "Политика конфиденциальности"; break;
            case "terms": title = en ? "Terms of use" : "Пользовательское соглашение"; break;
            case "community": title = en ? "Community rules" : "Правила сообщества"; break;
            default: throw new Refusal(404, "DOCUMENT_NOT_FOUND", "Документ не найден");
        }
        String body = en ? "This is the test server of a development build. Messages are end-to-end encrypted; the server keeps"
                + " accounts and encrypted envelopes in memory only and forgets them when it stops."
                : "Это тестовый сервер сборки для разработки. Переписка зашифрована на устройствах; сервер хранит"
                + " аккаунты и зашифрованные конверты только в памяти и забывает их при остановке.";
        return "<html><body><h1>" + title + "</h1><p>Oldi Chat · " + LEGAL_VERSION + "</p><p>" + body
                + "</p><footer></footer></body></html>";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            out.put(decode(at < 0 ? pair : pair.substring(0, at)), at < 0 ? "" : decode(pair.substring(at + 1)));
        }
        return out;
    }

    static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    static long number(String value) {
        try { return value == null ? 0 : Long.parseLong(value); }
        catch (NumberFormatException e) { throw bad("Некорректный курсор"); }
    }

    static Refusal bad(String text) { return new Refusal(400, "BODY_INVALID", text); }

    static JSONObject json(String... pairs) {
        JSONObject out = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) out.put(pairs[i], pairs[i + 1]); } catch (Exception ignored) {}
        return out;
    }

    String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }
}
