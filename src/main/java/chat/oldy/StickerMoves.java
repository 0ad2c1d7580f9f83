/*
 * Holds sticker action keys with Russian and English labels in three parallel arrays sharing one
 * index, and checks whether a sticker supports an action.
 */
package chat.oldy;

import org.json.JSONArray;
import org.json.JSONObject;

final class StickerMoves {
    static final String[] KEYS = {"wave", "laugh", "yes", "heart", "dance", "clap", "wink", "surprise", "cry", "sleepy", "celebrate", "shy", "no", "emotions"};
    static final String[] RU = {"Машет рукой", "Смеётся", "Класс!", "Сердечко", "Танцует", "Аплодирует", "Подмигивает", "Удивляется", "Плачет", "Зевает", "Празднует", "Смущается", "Не согласен", "Я в эмоциях · 6 стикеров"};
    static final String[] EN = {"Waves", "Laughs", "Thumbs up", "Heart", "Dances", "Claps", "Winks", "Surprised", "Cries", "Yawns", "Celebrates", "Feels shy", "Disagrees", "My emotions · 6 stickers"};

    /**
     * Any language other than "en" gets the Russian label; index must be valid for both arrays.
     */
    static String label(int index) { return I18n.language().equals("en") ? EN[index] : RU[index]; }

    static boolean supported(JSONObject sticker, String key) {
        JSONArray list = sticker.optJSONArray("actions");
        // Stickers without an "actions" array support only wave, laugh and yes.
        if (list == null) return key.equals("wave") || key.equals("laugh") || key.equals("yes");
        for (int i = 0; i < list.length(); i++) if (key.equals(list.optString(i))) return true;
        return false;
    }
}
