package chat.oldy;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each post of a channel has its own discussion, the chat "thread:<room>:<post>". The channel's
 * profile gets an entry that lists the posts with their comment counts and opens a discussion.
 */
final class ChannelDiscussions {
    /** Adds the "Обсуждения" row for a channel; groups talk in the room itself and get none. */
    static void entry(MainActivity a, LinearLayout root, JSONObject room) {
        if (!room.optString("kind").equals("channel")) return;
        String id = room.optString("id");
        int threads = counts(a, id).size();
        TextView row = a.button(I18n.t("Обсуждения постов") + (threads > 0 ? " · " + threads : ""), false, () -> show(a, room));
        row.setTag("channel-discussions");
        row.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(row, new LinearLayout.LayoutParams(-1, -2));
        a.space(root, 10);
    }

    /** Comments per post id of the room, from this phone's history. */
    static Map<String, Integer> counts(MainActivity a, String roomId) {
        Map<String, Integer> counts = new HashMap<>();
        String prefix = "thread:" + roomId + ":";
        try {
            JSONArray messages = a.vault.copy().optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                String peer = m.optString("peer");
                if (peer.startsWith(prefix) && !m.optString("kind").equals("control"))
                    counts.merge(peer.substring(prefix.length()), 1, Integer::sum);
            }
        } catch (Exception ignored) {}
        return counts;
    }

    /** The channel's latest 30 posts, newest first; a tap opens that post's discussion. */
    static void show(MainActivity a, JSONObject room) {
        String id = room.optString("id");
        LinearLayout box = a.col();
        Map<String, Integer> counts = counts(a, id);
        int shown = 0;
        try {
            JSONArray messages = a.vault.copy().optJSONArray("messages");
            for (int i = messages == null ? -1 : messages.length() - 1; i >= 0 && shown < 30; i--) {
                JSONObject post = messages.getJSONObject(i);
                String kind = post.optString("kind");
                if (!post.optString("peer").equals("room:" + id) || kind.equals("control") || kind.equals("signal")) continue;
                shown++;
                String mid = post.optString("id");
                int comments = counts.getOrDefault(mid, 0);
                TextView item = a.button(Payload.preview(post) + "\n" + (comments == 0 ? I18n.t("Обсудить") : I18n.t("Комментарии: ") + comments), false, () -> {
                    if (a.activeSheet != null) a.activeSheet.dismiss();
                    a.openChat("thread:" + id + ":" + mid);
                });
                item.setTag("discussion-" + mid);
                item.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                item.setMaxLines(4);
                item.setEllipsize(TextUtils.TruncateAt.END);
                box.addView(item, new LinearLayout.LayoutParams(-1, -2));
                a.space(box, 6);
            }
        } catch (Exception e) {
            a.paragraph(box, Api.message(e));
        }
        if (shown == 0) a.paragraph(box, "Публикаций пока нет. У каждого поста канала будет своё обсуждение.");
        a.sheet(room.optString("title", I18n.t("Канал")) + " · " + I18n.t("обсуждения"), box);
    }
}
