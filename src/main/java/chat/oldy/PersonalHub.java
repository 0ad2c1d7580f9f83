package chat.oldy;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The personal space of the "Моё" tab: "Сохранённое" (saved messages, links, notes and reminders)
 * and "Мои файлы и медиа" (attachments from every chat). Everything is read from this phone's
 * vault; nothing here asks the server.
 */
final class PersonalHub {
    /** Back target of the hub as last opened, so its sub-pages lead back the same way. */
    static boolean fromSettings;

    /** A sub-page of the hub (reminders); back returns to the saved items. */
    static LinearLayout page(MainActivity a, String title) {
        return page(a, title, () -> browse(a, "all", fromSettings));
    }

    /**
     * The page frame: a fresh screen, the title with its back action, a scrolling column that
     * takes the height left and the navigation with the "Моё" slot active. Returns the column.
     */
    static LinearLayout page(MainActivity a, String title, Runnable back) {
        a.base("personal");
        a.title(title, back);
        ScrollView scroll = new RefreshScrollView(a);
        LinearLayout column = a.col();
        scroll.addView(column);
        a.root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        SideNavigation.navigation(a, 3);
        return column;
    }

    /**
     * "all" lists notes, reminders, saved messages and links; "media" lists the attachments. Both
     * take the newest first. fromSettings sends back to the settings, otherwise to "Моё".
     */
    static void browse(MainActivity a, String filter, boolean fromSettings) {
        PersonalHub.fromSettings = fromSettings;
        boolean media = filter.equals("media");
        LinearLayout c = page(a, media ? "Мои файлы и медиа" : "Сохранённое",
                fromSettings ? a::settings : () -> SettingsHome.own(a));
        c.setTag("personal-" + filter);
        JSONObject data;
        try { data = a.vault.copy(); }
        catch (Exception e) { a.paragraph(c, Api.message(e)); return; }
        JSONArray messages = data.optJSONArray("messages");
        if (messages == null) messages = new JSONArray();
        JSONObject rooms = data.optJSONObject("rooms");
        if (media) {
            int shown = 0;
            for (int i = messages.length() - 1; i >= 0 && shown < 60; i--) {
                JSONObject m = messages.optJSONObject(i);
                // Stickers and ICQ smileys travel as files too, but they are no attachments.
                if (m == null || !m.optString("kind").equals("file") || m.optBoolean("custom_sticker") || m.optBoolean("icq_smiley")) continue;
                shown++;
                card(a, c, Payload.preview(m) + " · " + a.size(m.optLong("size")),
                        chat(rooms, m.optString("peer")) + " · " + a.messageTime(m), () -> a.openMedia(m), () -> open(a, m));
            }
            if (shown == 0) a.paragraph(c, "Фото, видео, голосовые и файлы из ваших чатов появятся здесь.");
            return;
        }
        SettingsHome.row(a, c, "file", "Заметки", "Идеи, записи и планы", 0xFFFFB72D, () -> PersonalNotes.show(a));
        JSONObject reminders = data.optJSONObject("reminders");
        int planned = 0;
        for (Iterator<String> it = reminders == null ? null : reminders.keys(); it != null && it.hasNext(); )
            if (!reminders.optJSONObject(it.next()).optBoolean("fired")) planned++;
        SettingsHome.row(a, c, "clock", "Напоминания", planned == 0 ? "Удержите сообщение и выберите «Напомнить»"
                : I18n.t("Запланировано: ") + planned, 0xFF9851FF, () -> PersonalReminders.show(a));
        SettingsHome.section(a, c, "Сохранённые сообщения");
        JSONObject saved = data.optJSONObject("saved");
        int shown = 0;
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null || saved == null || !saved.has(m.optString("id"))) continue;
            shown++;
            card(a, c, Payload.preview(m), chat(rooms, m.optString("peer")) + " · " + a.messageTime(m), () -> open(a, m), null);
        }
        if (shown == 0) a.paragraph(c, "Сохранённых сообщений пока нет.");
        SettingsHome.section(a, c, "Ссылки");
        shown = 0;
        for (int i = messages.length() - 1; i >= 0 && shown < 30; i--) {
            JSONObject m = messages.optJSONObject(i);
            String link = m == null || m.optString("kind").equals("control") ? "" : LinkCards.first(m.optString("text"));
            if (link.isEmpty()) continue;
            shown++;
            card(a, c, link, chat(rooms, m.optString("peer")) + " · " + a.messageTime(m), () -> {
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
                catch (Exception e) { a.error(I18n.t("Нет приложения, чтобы открыть ссылку")); }
            }, () -> open(a, m));
        }
        if (shown == 0) a.paragraph(c, "Здесь будут ссылки из переписки.");
    }

    /** The chat a message belongs to, as the lists name it. */
    static String chat(JSONObject rooms, String peer) {
        if (peer.startsWith("thread:")) return I18n.t("Обсуждение");
        JSONObject room = rooms == null || !peer.startsWith("room:") ? null : rooms.optJSONObject(Conversation.room(peer));
        return room != null ? room.optString("title", I18n.t("Сообщество")) : peer.startsWith("room:") ? I18n.t("Сообщество") : "@" + peer;
    }

    /** One entry: the text in bold, the chat and time below; hold (when given) runs on long press. */
    static void card(MainActivity a, LinearLayout c, String text, String detail, Runnable click, Runnable hold) {
        LinearLayout card = a.col();
        a.pad(card, 12);
        card.setBackground(a.glass(18));
        TextView heading = a.label(text, 15, a.TEXT);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setMaxLines(3);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(heading);
        card.addView(a.label(detail, 12, a.MUTED));
        card.setOnClickListener(v -> click.run());
        if (hold != null) card.setOnLongClickListener(v -> { hold.run(); return true; });
        c.addView(card, new LinearLayout.LayoutParams(-1, -2));
        a.space(c, 8);
    }

    /**
     * Opens the message's chat and scrolls to it once the rows are laid out, as a reminder's
     * notification does.
     */
    static void open(MainActivity a, JSONObject message) {
        String peer = message.optString("peer"), id = message.optString("id");
        if (peer.isEmpty()) return;
        a.openChat(peer);
        if (a.screen.equals("chat") && a.chat.equals(peer))
            a.ui.postDelayed(() -> { if (a.chat.equals(peer)) a.jump(id); }, 250);
    }
}
