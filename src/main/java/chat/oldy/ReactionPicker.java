/*
 * Shows a sheet of six quick reactions for a chat message and queues a reaction control message
 * when one is picked. bind attaches the tap handler to a message view and all of its descendants.
 * show builds the sheet after checking that the message is still in the open chat. choices marks
 * the user's current reaction, and send toggles that reaction and queues the change.
 */
package chat.oldy;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class ReactionPicker {
    /**
     * QUICK and LABELS match by index, and LABELS supplies the accessibility descriptions, so both
     * need the same length and order.
     */
    static final String[] QUICK = {"👍", "\u2764\ufe0f", "😂", "😮", "😢", "🙏"};
    static final String[] LABELS = {"Нравится", "Сердце", "Смешно", "Удивление",
            "Грустно", "Спасибо"};

    static void bind(MainActivity activity, View view, JSONObject message) {
        // Views that already have a click listener keep it. While messages are selected, a tap
        // goes to selection instead of the picker.
        if (!view.hasOnClickListeners()) view.setOnClickListener(ignored -> {
            if (!MessageSelection.selected(activity).isEmpty())
                MessageSelection.show(activity, message);
            else show(activity, message);
        });
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion gives every descendant the same handler, so a tap anywhere inside the
            // message opens the picker.
            for (int i = 0; i < group.getChildCount(); i++)
                bind(activity, group.getChildAt(i), message);
        }
    }

    static void show(MainActivity activity, JSONObject message) {
        try {
            // Nothing opens unless the chat screen is showing this message's peer and the message
            // is still stored.
            if (!activity.screen.equals("chat")
                    || !activity.chat.equals(message.optString("peer"))
                    || activity.vault.message(message.optString("id")) == null) return;
            LinearLayout layout = activity.col();
            layout.setTag("reaction-picker");
            TextView preview = activity.label(Payload.preview(message), 14, activity.MUTED);
            preview.setMaxLines(2);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            layout.addView(preview);
            activity.space(layout, 14);
            layout.addView(choices(activity, message));
            activity.space(layout, 10);
            layout.addView(activity.label("Повторное нажатие убирает вашу реакцию",
                    11, activity.MUTED));
            activity.space(layout, 14);
            layout.addView(activity.button("Другие действия", false,
                    () -> activity.messageMenu(message)));
            activity.space(layout, 6);
            layout.addView(activity.button("Выделить сообщение", false,
                    () -> MessageSelection.show(activity, message)));
            activity.sheet("Реакция на сообщение", layout);
        } catch (Exception error) {
            activity.error(Api.message(error));
        }
    }

    static View choices(MainActivity activity, JSONObject message) throws Exception {
        LinearLayout row = activity.row();
        // The current reaction highlights its button and switches its description to the removal
        // wording.
        String current = mine(activity.vault, message.optString("id"));
        for (int index = 0; index < QUICK.length; index++) {
            String emoji = QUICK[index];
            TextView button = activity.button(emoji, emoji.equals(current),
                    () -> send(activity, message, emoji));
            button.setTag("reaction-choice-" + index);
            button.setContentDescription(LABELS[index]
                    + (emoji.equals(current) ? " — убрать реакцию" : " — поставить реакцию"));
            button.setPadding(0, activity.dp(6f), 0, activity.dp(6f));
            button.setTextSize(25f);
            // Zero width with weight 1 splits the row evenly among the six buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, activity.dp(50f), 1f);
            params.setMargins(activity.dp(1f), 0, activity.dp(1f), 0);
            row.addView(button, params);
        }
        return row;
    }

    /**
     * Reactions are keyed by nick; the result is the user's own emoji, or "" when there is none.
     */
    static String mine(Vault vault, String messageId) throws Exception {
        JSONObject own = vault.reactions(messageId).optJSONObject(vault.nick());
        return own == null ? "" : own.optString("emoji");
    }

    static void send(MainActivity activity, JSONObject message, String emoji) {
        try {
            Vault vault = activity.vault;
            String peer = message.optString("peer");
            String messageId = message.optString("id");
            // The checks from show are repeated because the sheet can outlive the message; a
            // failure surfaces through error.
            if (!activity.screen.equals("chat") || !activity.chat.equals(peer)
                    || vault.message(messageId) == null)
                throw new Exception("Сообщение уже недоступно");
            // Choosing the current emoji again sends an empty value, which removes it; e.g.
            // current 👍 and tapping 👍 queues "".
            String value = emoji.equals(mine(vault, messageId)) ? "" : emoji;
            // The reaction is queued locally, then the service is told there is queued work and
            // the message list is redrawn.
            vault.queueLocal(peer, new JSONObject().put("kind", "control")
                    .put("op", "reaction").put("mid", messageId).put("emoji", value), null);
            ChatService.queued(vault);
            ChatService.changed(activity);
            activity.renderMessages();
        } catch (Exception error) {
            activity.error(Api.message(error));
        }
    }
}
