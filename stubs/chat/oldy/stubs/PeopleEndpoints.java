// Stands in for the people part of the chat server, which can't be had here: POST /profile (the own
// name, description, preset avatar and the consent to be found, called by ProfileEditor and
// ContactDiscovery) and GET /discover?q= (the search among people who gave that consent). The
// values live in ChatServer's account records, so /me and /user/<nick> return them too. ChatServer
// registers it with one call: PeopleEndpoints.register(server). The assistant (/assistant) is
// AssistantEndpoint's.
package chat.oldy.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PeopleEndpoints {
    final ChatServer server;

    PeopleEndpoints(ChatServer server) { this.server = server; }

    public static void register(ChatServer server) {
        PeopleEndpoints people = new PeopleEndpoints(server);
        server.http.createContext("/profile", people::handle);
        server.http.createContext("/discover", people::handle);
    }

    void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getRawPath();
        // A context takes every path it starts; /profile/status and the like stay the server's.
        if (!path.equals("/profile") && !path.equals("/discover")) { server.handle(exchange); return; }
        int status = 200;
        JSONObject out;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            boolean post = exchange.getRequestMethod().equals("POST");
            JSONObject body;
            try { body = post ? new JSONObject(text.isEmpty() ? "{}" : text) : null; }
            catch (Exception e) { throw ChatServer.bad("Некорректный запрос"); }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            out = route(path, ChatServer.query(exchange.getRequestURI().getRawQuery()), body, token);
        } catch (ChatServer.Refusal refusal) {
            status = refusal.status;
            out = ChatServer.json("error", refusal.getMessage(), "code", refusal.code);
        } catch (Exception error) {
            status = 500;
            out = ChatServer.json("error", "Внутренняя ошибка сервера", "code", "SERVER_ERROR");
        }
        try {
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(bytes); }
        } catch (Exception ignored) {
        } finally { exchange.close(); }
    }

    JSONObject route(String path, Map<String, String> q, JSONObject b, String token) throws Exception {
        synchronized (server) {
            ChatServer.Session session = server.sessions.get(token);
            if (session == null || session.revoked || server.accounts.get(session.nick).deleted)
                throw new ChatServer.Refusal(401, "AUTH_REQUIRED", "Сессия недействительна. Войдите в аккаунт снова.");
            ChatServer.Account me = server.accounts.get(session.nick);
            if (path.equals("/profile") && b != null) return profile(me, b);
            if (path.equals("/discover") && b == null) return discover(me, q.getOrDefault("q", ""));
            throw new ChatServer.Refusal(404, "NOT_FOUND", "Функция недоступна на этом сервере");
        }
    }

    /** Changes only the fields sent and returns the /me record. */
    JSONObject profile(ChatServer.Account me, JSONObject b) throws Exception {
        if (b.has("name")) {
            String name = b.optString("name").trim();
            if (name.isEmpty() || name.length() > 64) throw ChatServer.bad("Введите имя до 64 символов");
            me.name = name;
        }
        if (b.has("bio")) {
            if (b.optString("bio").length() > 500) throw ChatServer.bad("Описание до 500 символов");
            me.bio = b.optString("bio").trim();
        }
        if (b.has("avatar")) {
            if (!b.optString("avatar").matches("preset:[0-9]{1,2}")) throw ChatServer.bad("Неизвестный аватар");
            me.avatar = b.optString("avatar");
        }
        if (b.has("discoverable")) me.discoverable = b.optBoolean("discoverable");
        return server.me(me);
    }

    /** Opted-in people other than the caller whose nick or name contains the query; at most 20. */
    JSONObject discover(ChatServer.Account me, String q) throws Exception {
        String query = q.trim().toLowerCase(Locale.ROOT);
        if (query.length() < 2) throw ChatServer.bad("Введите хотя бы 2 символа");
        JSONArray items = new JSONArray();
        for (ChatServer.Account account : server.accounts.values())
            if (items.length() < 20 && account.discoverable && !account.deleted && !account.nick.equals(me.nick)
                    && (account.nick.contains(query) || account.name.toLowerCase(Locale.ROOT).contains(query)))
                items.put(server.user(account));
        return new JSONObject().put("items", items);
    }
}
