// Stands in for the chat server's assistant (POST /assistant, called by SelectedAssistant for «AI для
// фрагмента»), which can't be had here: no language model runs, so the answer is made plainly from
// the selected text. ChatServer registers it with one call: AssistantEndpoint.register(server).
// Request {text, question, language}: text is the fragment, "Я: …" / "@nick: …" paragraphs separated
// by blank lines, at most 6000 characters. Answer {answer}: "Во фрагменте N сообщ. Главное:" (for
// language "en": "N messages in the fragment. Main points:") and one line "• <first sentence>" per
// paragraph.
package chat.oldy.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AssistantEndpoint {
    final ChatServer server;

    AssistantEndpoint(ChatServer server) { this.server = server; }

    public static void register(ChatServer server) {
        server.http.createContext("/assistant", new AssistantEndpoint(server)::handle);
    }

    void handle(HttpExchange exchange) {
        ChatServer.serve(exchange, (in, reply) -> {
            try {
                synchronized (server) { server.session(ChatServer.token(exchange)); }
                if (!exchange.getRequestMethod().equals("POST")) throw new ChatServer.Refusal(404, "NOT_FOUND", "Функция недоступна на этом сервере");
                JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return new JSONObject().put("answer", answer(body.optString("text").trim(), body.optString("language")));
            } catch (ChatServer.Refusal refusal) {
                throw refusal;
            } catch (Exception error) {
                // Any other failure here comes of a body that isn't the JSON asked for.
                throw ChatServer.bad("Некорректный запрос");
            }
        });
    }

    static String answer(String text, String language) {
        if (text.isEmpty() || text.length() > 6000)
            throw new ChatServer.Refusal(400, "BODY_INVALID", "Нужен фрагмент до 6000 символов");
        String[] parts = text.split("\n\n");
        StringBuilder answer = new StringBuilder(language.equals("en") ? parts.length + " messages in the fragment. Main points:"
                : "Во фрагменте " + parts.length + " сообщ. Главное:");
        for (String part : parts) {
            String line = part.replaceAll("\\s+", " ").trim();
            int end = line.indexOf(". ");
            answer.append("\n• ").append(end > 0 ? line.substring(0, end + 1) : line);
        }
        return answer.toString();
    }
}
