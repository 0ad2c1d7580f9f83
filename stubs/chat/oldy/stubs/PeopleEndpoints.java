// Stands in for the people part of the chat server, which can't be had here: POST /profile (the own
// name, description, preset avatar and the consent to be found, called by ProfileEditor and
// ContactDiscovery) and GET /discover?q= (the search among people who gave that consent). The
// values live in ChatServer's account records, so /me and /user/<nick> return them too. ChatServer
// registers it with one call: PeopleEndpoints.register(server). The assistant (/assistant) is
// AssistantEndpoint's.
package chat.oldy.stubs;

import com.sun.net.httpserver.HttpExchange;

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
        ChatServer.serve(exchange, (in, reply) -> {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = exchange.getRequestMethod().equals("POST") ? ChatServer.parse(text) : null;
            return route(path, ChatServer.query(exchange.getRequestURI().getRawQuery()), body, ChatServer.token(exchange));
        });
    }

    JSONObject route(String path, Map<String, String> q, JSONObject b, String token) throws Exception {
        synchronized (server) {
            ChatServer.Account me = server.accounts.get(server.session(token).nick);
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
