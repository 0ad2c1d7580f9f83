// Stands in for the sticker market of the chat server, which can't be had here: POST /stickers/offers
// keeps an author's offer of one of their stickers (image, title, price, confirmed rights) and GET
// /stickers/offers lists the caller's offers. No payment system is connected, so every offer stays a
// draft ("state": "draft") and nothing can be bought. ChatServer registers it with one call:
// StickerEndpoints.register(server).
package chat.oldy.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StickerEndpoints {
    final ChatServer server;
    /** Offers by "<nick>:<sticker id>"; offering the same sticker again replaces the draft. */
    final Map<String, JSONObject> offers = new LinkedHashMap<>();

    StickerEndpoints(ChatServer server) { this.server = server; }

    public static void register(ChatServer server) {
        server.http.createContext("/stickers/offers", new StickerEndpoints(server)::handle);
    }

    void handle(HttpExchange exchange) {
        ChatServer.serve(exchange, (in, reply) -> {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = exchange.getRequestMethod().equals("POST") ? ChatServer.parse(text) : null;
            return route(exchange.getRequestURI().getRawPath(), body, ChatServer.token(exchange));
        });
    }

    JSONObject route(String path, JSONObject b, String token) throws Exception {
        synchronized (server) {
            String nick = server.session(token).nick;
            if (!path.equals("/stickers/offers")) throw new ChatServer.Refusal(404, "NOT_FOUND", "Функция недоступна на этом сервере");
            if (b == null) {
                JSONArray list = new JSONArray();
                for (JSONObject offer : offers.values()) if (offer.getString("author").equals(nick)) list.put(offer);
                return new JSONObject().put("offers", list);
            }
            return offer(nick, b);
        }
    }

    /** Price in kopecks from 1 to 100 000 rubles, in RUB, with the author's confirmation of rights. */
    JSONObject offer(String nick, JSONObject b) throws Exception {
        String id = b.optString("id"), title = b.optString("title").trim();
        if (!id.matches("[A-Za-z0-9_-]{1,80}") || title.isEmpty() || title.length() > 80) throw ChatServer.bad("Некорректный стикер");
        byte[] image;
        try { image = Base64.getDecoder().decode(b.optString("image")); }
        catch (IllegalArgumentException e) { image = new byte[0]; }
        if (image.length == 0 || image.length > 2 * 1024 * 1024) throw ChatServer.bad("Нужно изображение стикера до 2 МБ");
        long price = b.optLong("price_minor");
        if (price < 100 || price > 10_000_000 || !"RUB".equals(b.optString("currency")))
            throw new ChatServer.Refusal(400, "PRICE_INVALID", "Цена от 1 до 100 000 ₽");
        if (!b.optBoolean("rights_confirmed"))
            throw new ChatServer.Refusal(400, "RIGHTS_REQUIRED", "Для продажи нужны права на изображение");
        JSONObject offer = new JSONObject().put("id", id).put("author", nick).put("title", title)
                .put("image", b.getString("image")).put("price_minor", price).put("currency", "RUB")
                .put("state", "draft").put("created_at", System.currentTimeMillis() / 1000);
        offers.put(nick + ":" + id, offer);
        return offer;
    }
}
