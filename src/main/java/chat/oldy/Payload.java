package chat.oldy;

import org.json.JSONObject;

/** The plaintext message payload that envelopes carry, and the one-line preview of a stored message. */
final class Payload {
    /** Fields that only mean something on this device and never travel. */
    static final String[] LOCAL = {"local", "preview_pending"};

    static String wire(JSONObject payload) throws Exception {
        return checked(new JSONObject(payload.toString())).toString();
    }

    /** Refuses anything but a JSON object of a known kind; local-only fields are dropped. */
    static JSONObject parse(String plain) throws Exception {
        return checked(new JSONObject(plain));
    }

    private static JSONObject checked(JSONObject payload) throws Exception {
        for (String name : LOCAL) payload.remove(name);
        if (!payload.optString("kind").matches("text|file|sticker|control|signal|archive"))
            throw new SecurityException("Unknown payload kind");
        return payload;
    }

    /** The text, or a word for what the message holds when it has no text. */
    static String preview(JSONObject message) {
        String text = message.optString("text").trim();
        if (!text.isEmpty()) return text;
        String mime = message.optString("mime");
        if (message.optString("kind").equals("sticker") || message.optBoolean("custom_sticker")
                || message.has("icq_smiley")) return I18n.t("Стикер");
        if (mime.startsWith("image/")) return I18n.t("Фото");
        if (mime.startsWith("video/") || !message.optString("cloud_video").isEmpty()) return I18n.t("Видео");
        if (mime.startsWith("audio/")) return I18n.t("Голосовое");
        if (message.optString("kind").equals("file")) {
            String name = message.optString("name").trim();
            return name.isEmpty() ? I18n.t("Файл") : name;
        }
        return I18n.t("Сообщение");
    }
}
