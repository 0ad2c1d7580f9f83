// Stands in for the game records part of the chat server, which can't be had here. ChatServer
// registers it with one call: GameEndpoints.register(server). /game-records/<game> keeps each
// account's best score per game in memory for the two games that have records (skuf, lazurny): GET
// reads the table, POST {score} saves a score; both answer {game, top: [{nick, score}] best first
// (10 at most), mine: the caller's best or 0}. (The owner check /owner/access that GameAccess also
// calls is SettingsEndpoints', with its owner rule.)
package chat.oldy.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameEndpoints {
    final ChatServer server;
    /** game -> nick -> best score. */
    final Map<String, Map<String, Long>> records = new HashMap<>();

    GameEndpoints(ChatServer server) { this.server = server; }

    public static GameEndpoints register(ChatServer server) {
        GameEndpoints games = new GameEndpoints(server);
        server.http.createContext("/game-records/", games::handle);
        return games;
    }

    void handle(HttpExchange exchange) {
        ChatServer.serve(exchange, (in, reply) -> {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = exchange.getRequestMethod().equals("POST") ? ChatServer.parse(text) : null;
            String nick;
            synchronized (server) { nick = server.session(ChatServer.token(exchange)).nick; }
            return route(exchange.getRequestURI().getPath(), nick, body);
        });
    }

    synchronized JSONObject route(String path, String nick, JSONObject body) throws Exception {
        String game = path.substring("/game-records/".length());
        if (!path.startsWith("/game-records/") || !game.matches("skuf|lazurny"))
            throw new ChatServer.Refusal(404, "NOT_FOUND", "Функция недоступна на этом сервере");
        Map<String, Long> table = records.computeIfAbsent(game, g -> new HashMap<>());
        if (body != null) {
            Object score = body.opt("score");
            if (!(score instanceof Integer || score instanceof Long) || ((Number) score).longValue() < 0
                    || ((Number) score).longValue() > 1_000_000_000L) throw ChatServer.bad("Некорректный рекорд");
            table.merge(nick, ((Number) score).longValue(), Math::max);
        }
        List<Map.Entry<String, Long>> best = new ArrayList<>(table.entrySet());
        best.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JSONArray top = new JSONArray();
        for (Map.Entry<String, Long> entry : best.subList(0, Math.min(10, best.size())))
            top.put(new JSONObject().put("nick", entry.getKey()).put("score", entry.getValue()));
        return new JSONObject().put("game", game).put("top", top).put("mine", table.getOrDefault(nick, 0L));
    }
}
