package chat.oldy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Message notifications and the app-wide settings store. Mute and quiet mode belong to the account,
 * so they live in a prefs file per account nick.
 */
final class Notices {
    /** Built-in tones: the R.raw names, in the order of TONE_NAMES. Index 0 is the default. */
    static final String[] TONES = {
            "oldy_chime", "tone_icq_classic", "tone_icq_modern", "tone_chat", "tone_bubble", "tone_drop",
            "tone_bell", "tone_crystal", "tone_soft", "tone_mail", "tone_pager", "tone_retro",
            "tone_arcade", "tone_space", "tone_win"
    };
    static final String[] TONE_NAMES = {
            "Колокольчик Oldi", "ICQ классический", "ICQ новый", "Чат", "Пузырёк", "Капля",
            "Звоночек", "Хрусталь", "Мягкий", "Почта", "Пейджер", "Ретро",
            "Аркада", "Космос", "Победа"
    };
    /** Every message channel id starts with this; the rest follows the sound settings. */
    static final String CHANNEL = "messages-";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static SharedPreferences account(Context c, Vault v) {
        return c.getSharedPreferences("notices-" + v.nick(), Context.MODE_PRIVATE);
    }

    static int tone(Context c) {
        // A stored index outside the list (say, from a build with more tones) falls back to the nearest one.
        return Math.max(0, Math.min(TONES.length - 1, prefs(c).getInt("tone", 0)));
    }

    static String toneName(Context c) {
        SharedPreferences p = prefs(c);
        return p.getString("custom_tone_uri", "").isEmpty() ? I18n.t(TONE_NAMES[tone(c)])
                : p.getString("custom_tone_name", I18n.t("Звук телефона"));
    }

    /** A tone picked from the phone wins over the built-in one. */
    static Uri soundUri(Context c) {
        String custom = prefs(c).getString("custom_tone_uri", "");
        return !custom.isEmpty() ? Uri.parse(custom)
                : Uri.parse("android.resource://" + c.getPackageName() + "/raw/" + TONES[tone(c)]);
    }

    /**
     * Android keeps a channel's sound and vibration as first created, so every combination of tone,
     * sound switch and vibration switch gets its own channel id.
     */
    static String channelId(Context c) {
        SharedPreferences p = prefs(c);
        String sound = p.getBoolean("sound", true) ? soundUri(c).toString() : "silent";
        return CHANNEL + Integer.toHexString((sound + "|" + p.getBoolean("vibration", true)).hashCode());
    }

    /** Creates the current message channel and deletes the ones left from earlier settings. */
    static void prepare(Context c) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        String id = channelId(c);
        for (NotificationChannel old : manager.getNotificationChannels())
            if (old.getId().startsWith(CHANNEL) && !old.getId().equals(id)) manager.deleteNotificationChannel(old.getId());
        NotificationChannel channel = new NotificationChannel(id, I18n.t("Сообщения"), NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(prefs(c).getBoolean("sound", true) ? soundUri(c) : null, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        channel.enableVibration(prefs(c).getBoolean("vibration", true));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * Posts the notice for a stored incoming message. Nothing is posted for own or service rows,
     * with notifications switched off, or for a muted chat. Quiet mode posts without sound and
     * vibration. The text appears only with "preview" on, and never for a disappearing message.
     */
    static void show(Context c, Vault v, JSONObject message, JSONObject sender) throws Exception {
        String chat = message.optString("peer");
        String kind = message.optString("kind");
        long now = System.currentTimeMillis();
        if (message.optBoolean("out") || kind.equals("control") || kind.equals("signal") || chat.isEmpty()
                || !prefs(c).getBoolean("notifications", true) || muted(c, v, chat, now)) return;
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        prepare(c);
        String from = message.optString("from", sender.optString("nick"));
        String name = sender.optString("name", "").trim();
        if (name.isEmpty()) name = "@" + from;
        String text = !message.optString("expire_event").isEmpty() ? I18n.t("Исчезающее сообщение — откройте чат")
                : prefs(c).getBoolean("preview", false) ? Payload.preview(message) : I18n.t("Новое сообщение");
        String title = name;
        if (Conversation.community(chat)) {
            JSONObject room = v.room(Conversation.room(chat));
            if (room != null && !room.optString("title").isEmpty()) {
                title = room.optString("title");
                text = name + ": " + text;
            }
        }
        // One notification per chat and account: a newer message replaces the previous one.
        int id = chat.hashCode();
        PendingIntent open = PendingIntent.getActivity(c, id, new Intent(c, MainActivity.class)
                        .putExtra("chat", chat)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(c, channelId(c))
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setWhen(message.optLong("time", now))
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // A group member whose group alerts only through a summary makes no sound and no
        // vibration; no summary is posted, so quiet notices still show one by one.
        if (quietUntil(c, v) > now)
            builder.setGroup("quiet").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        manager.notify("message:" + v.nick(), id, builder.build());
        account(c, v).edit().putLong("last_posted_at", System.currentTimeMillis()).apply();
    }

    /** -1 = muted with no end, a time in the future = muted until then, 0 or a past time = not muted. */
    static long muteUntil(Context c, Vault v, String chat) {
        return account(c, v).getLong("mute:" + chat, 0);
    }

    static boolean muted(Context c, Vault v, String chat, long now) {
        long until = muteUntil(c, v, chat);
        return until == -1 || until > now;
    }

    /** 0 turns notifications of the chat back on, -1 mutes it with no end. */
    static void mute(Context c, Vault v, String chat, long until) {
        SharedPreferences.Editor editor = account(c, v).edit();
        if (until == 0) editor.remove("mute:" + chat);
        else editor.putLong("mute:" + chat, until);
        editor.apply();
    }

    /** End of the account-wide quiet mode, 0 when it was never set or was ended. */
    static long quietUntil(Context c, Vault v) {
        return account(c, v).getLong("quiet_until", 0);
    }

    static void quiet(Context c, Vault v, long until) {
        account(c, v).edit().putLong("quiet_until", until).apply();
    }
}
