/*
 * Builds the home-screen widgets. Each widget id has a JSON choice stored in private preferences:
 * account, kind ("news" or "chat"), target, title and preview flag. data() turns that choice, plus
 * the signed-in vault or the stored news feed, into a Data holding header texts and at most
 * MAX_ROWS newest Items. views() renders that Data into RemoteViews, with clicks leading back to
 * MainActivity, the config screen or the provider's refresh broadcast. changed() folds bursts of
 * change notices into one updateAll() pass on a single background thread. handle() checks a widget
 * launch against the current account before opening the news feed or the chat.
 */
package chat.oldy;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class OldiWidgets {
    static final String ACTION_REFRESH = "chat.oldy.WIDGET_REFRESH";
    static final String ACTION_OPEN = "chat.oldy.WIDGET_OPEN";
    static final String ACTION_ITEM = "chat.oldy.WIDGET_ITEM";
    static final String EXTRA_ID = "oldi_widget_id";
    static final String EXTRA_ACCOUNT = "widget_account";
    static final String EXTRA_ITEM = "widget_item";
    /**
     * Pairs of category id and display title; handle() passes the categories to the news UI in
     * this order, and category() and categoryTitle() search it linearly.
     */
    static final String[][] NEWS = {
            {"games", "Игры и железо"},
            {"world", "Мир"},
            {"russia", "Россия"},
            {"technology", "Технологии и ИИ"},
            {"cinema", "Кино и сериалы"},
            {"sport", "Спорт"},
            {"science", "Наука и космос"},
            {"auto", "Автомобили"}
    };
    /**
     * data() keeps only this many rows, and it trims only after sorting, so the survivors are the
     * newest.
     */
    static final int MAX_ROWS = 12;
    /**
     * The scheduled refresh that has not finished yet, or null when there is none; it is read and
     * written only under the class lock.
     */
    static ScheduledFuture<?> pending;
    /**
     * Set by every changed() call and cleared just before a pass starts, so a notice that arrives
     * during updateAll() is seen by the finally block and causes one more pass.
     */
    static boolean dirty;
    /**
     * A single thread, so two updateAll() passes never run at the same time.
     */
    static final ScheduledThreadPoolExecutor WORK = new ScheduledThreadPoolExecutor(1);
    static {
        // A cancelled task leaves the queue at once instead of waiting out its delay.
        WORK.setRemoveOnCancelPolicy(true);
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("oldi-widgets", Context.MODE_PRIVATE);
    }

    static ComponentName provider(Context c) {
        return new ComponentName(c, OldiWidgetProvider.class);
    }

    static int[] ids(Context c) {
        return AppWidgetManager.getInstance(c).getAppWidgetIds(provider(c));
    }

    /**
     * True only while the id still exists and belongs to this provider; a deleted id gives null
     * info and a foreign id gives another component.
     */
    static boolean bound(Context c, int id) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(c).getAppWidgetInfo(id);
        return info != null && provider(c).equals(info.provider);
    }

    /**
     * The choice is stored under "widget-<id>". A missing entry parses as "{}" and corrupt text
     * also yields an empty object, so callers never get null; valid() rejects both.
     */
    static JSONObject config(Context c, int id) {
        try {
            return new JSONObject(prefs(c).getString("widget-" + id, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * commit() writes synchronously, so an update() started right after sees the new value.
     */
    static void save(Context c, int id, JSONObject value) {
        prefs(c).edit().putString("widget-" + id, value.toString()).commit();
    }

    static boolean category(String value) {
        for (String[] item : NEWS)
            if (item[0].equals(value))
                return true;
        return false;
    }

    /**
     * Unknown ids get the generic news title instead of null.
     */
    static String categoryTitle(String value) {
        for (String[] item : NEWS)
            if (item[0].equals(value))
                return item[1];
        return "Новости";
    }

    /**
     * The account must be 3 to 24 lowercase letters, digits or underscores. A news target must be
     * a known category id. A chat target is either a nick of the same form or "room:" followed by
     * 36 hex digits or dashes. Any other kind fails.
     */
    static boolean valid(JSONObject value) {
        String account = value.optString("account");
        String kind = value.optString("kind");
        String target = value.optString("target");
        if (!account.matches("[a-z0-9_]{3,24}"))
            return false;
        if (kind.equals("news"))
            return category(target);
        if (kind.equals("chat"))
            return target.matches("[a-z0-9_]{3,24}|room:[a-f0-9-]{36}");
        return false;
    }

    /**
     * Produces the same keys that valid() and data() read back.
     */
    static JSONObject choice(String account, String kind, String target,
            String title, boolean preview) throws Exception {
        return new JSONObject().put("account", account).put("kind", kind)
                .put("target", target).put("title", title).put("preview", preview);
    }

    /**
     * Example: three calls within 100 ms. The first schedules a pass at +350 ms; the next two only
     * set dirty and return, because that future is not done. If widgets exist but the pass throws
     * before the finally, pending is still cleared. With no widgets placed, nothing is scheduled
     * at all.
     */
    static synchronized void changed(Context c) {
        Context app = c.getApplicationContext();
        if (ids(app).length == 0)
            return;
        dirty = true;
        if (pending != null && !pending.isDone())
            return;
        pending = WORK.schedule(() -> {
            // dirty is cleared before rendering and not after, so a change made while updateAll()
            // runs is not lost.
            synchronized (OldiWidgets.class) {
                dirty = false;
            }
            try {
                updateAll(app);
            } finally {
                synchronized (OldiWidgets.class) {
                    // pending must be nulled first: inside its own task the future is not yet
                    // done, so changed() would otherwise return without scheduling the follow-up
                    // pass.
                    pending = null;
                    if (dirty)
                        changed(app);
                }
            }
        }, 350, TimeUnit.MILLISECONDS);
    }

    /**
     * A failure on one widget is swallowed, so the remaining widgets still update.
     */
    static void updateAll(Context c) {
        for (int id : ids(c)) {
            try {
                update(c, id);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns a copy of the vault's account data only when the choice is valid, the vault is not
     * erased, it has a token, and its nick equals the configured account. Otherwise it returns
     * null, which data() turns into a sign-in prompt.
     */
    static JSONObject account(Context c, JSONObject config) throws Exception {
        Vault vault = ChatService.vault(c);
        if (!valid(config) || vault.erased || vault.token().isEmpty()
                || !vault.nick().equals(config.optString("account")))
            return null;
        return vault.copy();
    }

    static String clipped(String value, int limit) {
        if (value == null)
            return "";
        String clean = value.replaceAll("[\\p{Cc}&&[^\\n\\t]]", "").trim();
        if (clean.length() <= limit)
            return clean;
        return clean.substring(0, limit) + "…";
    }

    /**
     * Never throws: any exception inside falls through to the catch, which returns an inactive
     * placeholder.
     */
    static Data data(Context c, JSONObject config) {
        Data data = new Data();
        try {
            JSONObject account = account(c, config);
            if (account == null) {
                // A valid choice without a matching login names the account to sign into; an
                // invalid choice asks the user to pick something.
                data.empty = valid(config)
                        ? "Войдите в аккаунт @" + config.optString("account") + " в Oldi"
                        : "Выберите переписку или новости";
                return data;
            }
            String kind = config.optString("kind");
            String target = config.optString("target");
            data.active = true;
            data.title = clipped(config.optString("title", "Oldi"), 80);
            if (kind.equals("news")) {
                data.title = categoryTitle(target);
                data.subtitle = "Новости · Oldi";
                // Reads the stored feed for this account and category through WidgetNews.
                JSONObject all = WidgetNews.read(c,
                        config.optString("account"), target);
                JSONArray items = all.optJSONArray("items");
                if (items != null)
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        // Items without an id are dropped, because the id feeds both the click
                        // fill-in and stableId().
                        if (item == null || item.optString("id").isEmpty())
                            continue;
                        data.items.add(new Item(item.optString("id"),
                                clipped(item.optString("category_title",
                                        data.title), 80),
                                clipped(item.optString("title"), 300),
                                item.optLong("released") * 1000));
                    }
                // "fetched" is in milliseconds, since it is compared with currentTimeMillis(); 0
                // means the feed was never fetched.
                long checked = all.optLong("fetched");
                data.empty = "Пока нет загруженных новостей. Нажмите ↻";
                data.status = checked == 0
                        ? "Ожидаем обновления · настроить"
                        : "Проверено " + time(checked) + " · настроить";
                // After 40 minutes (2,400,000 ms) the status is marked as saved news. Example:
                // fetched 41 minutes ago gives 2,460,000, so the marker is shown.
                if (System.currentTimeMillis() - checked > 40 * 60_000L
                        && checked > 0)
                    data.status = "Сохранённые новости · " + time(checked)
                            + " · настроить";
            } else {
                JSONObject contacts = account.optJSONObject("contacts");
                JSONObject rooms = account.optJSONObject("rooms");
                // A "room:<id>" target is looked up in rooms by the id after the 5-character
                // prefix; any other target is looked up in contacts by nick. A missing map or
                // entry makes the chat unavailable.
                JSONObject peer = target.startsWith("room:")
                        ? rooms == null ? null : rooms.optJSONObject(target.substring(5))
                        : contacts == null ? null : contacts.optJSONObject(target);
                if (peer == null) {
                    data.active = false;
                    data.title = "Oldi Chat";
                    data.empty = "Переписка недоступна. Выберите другую.";
                    return data;
                }
                boolean room = target.startsWith("room:");
                // Rooms use "title" and contacts use "name", both falling back to the title saved
                // in the choice.
                data.title = clipped(peer.optString(room ? "title" : "name",
                        config.optString("title")), 80);
                data.subtitle = room
                        ? peer.optString("kind").equals("channel")
                        ? "Канал · Oldi" : "Группа · Oldi"
                        : "Переписка · Oldi";
                data.empty = "В этой переписке пока нет сообщений";
                JSONArray log = account.optJSONArray("messages");
                JSONObject deleted = account.optJSONObject("deleted_posts");
                if (log != null)
                    for (int i = 0; i < log.length(); i++) {
                        JSONObject message = log.optJSONObject(i);
                        // Keeps only messages for this peer whose kind is text, file or sticker (a
                        // missing kind counts as text), and skips any id listed in deleted_posts.
                        if (message == null
                                || !target.equals(message.optString("peer"))
                                || !message.optString("kind", "text")
                                .matches("text|file|sticker")
                                || deleted != null
                                && deleted.has(message.optString("id")))
                            continue;
                        String from = message.optBoolean("out")
                                ? config.optString("account")
                                : message.optString("from");
                        JSONObject contact = contacts == null ? null
                                : contacts.optJSONObject(from);
                        String author = message.optBoolean("out") ? "Вы"
                                : contact == null ? from
                                : contact.optString("name", from);
                        // A blank contact name falls back to the nick, or to a generic label when
                        // the nick is empty too.
                        if (author.trim().isEmpty())
                            author = from.isEmpty() ? "Участник" : from;
                        // With preview off, a fixed placeholder replaces the message content.
                        String text = config.optBoolean("preview")
                                ? Payload.preview(message)
                                : "Новое сообщение";
                        // Messages with an expire_event never show content, even with preview on.
                        if (!message.optString("expire_event").isEmpty())
                            text = "Исчезающее сообщение — откройте чат";
                        data.items.add(new Item(message.optString("id"),
                                clipped(author, 70), clipped(text, 400),
                                message.optLong("time")));
                    }
            }
            // Newest first; equal times fall back to descending id, so rows keep the same order
            // between renders.
            data.items.sort((first, second) -> {
                int compare = Long.compare(second.time, first.time);
                return compare != 0 ? compare
                        : second.id.compareTo(first.id);
            });
            if (data.items.size() > MAX_ROWS)
                data.items.subList(MAX_ROWS, data.items.size()).clear();
            return data;
        } catch (Exception e) {
            data.active = false;
            data.items.clear();
            data.title = "Oldi Chat";
            data.empty = "Откройте Oldi, чтобы загрузить историю";
            return data;
        }
    }

    /**
     * Times from today show as HH:mm and older ones as dd.MM HH:mm; zero or negative values give
     * "".
     */
    static String time(long value) {
        if (value <= 0)
            return "";
        return new SimpleDateFormat(
                DateUtils.isToday(value) ? "HH:mm" : "dd.MM HH:mm",
                Locale.getDefault()).format(new Date(value));
    }

    /**
     * The per-id data URI keeps intents for different widgets from comparing equal, so their
     * PendingIntents stay separate. CLEAR_TOP with SINGLE_TOP hands the intent to an existing
     * MainActivity at the top instead of stacking a new one.
     */
    static Intent open(Context c, int id, JSONObject config) {
        return new Intent(c, MainActivity.class)
                .setAction(ACTION_OPEN)
                .setData(Uri.parse("oldi-widget://open/" + id))
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_ACCOUNT, config.optString("account"))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    static RemoteViews row(Context c, Item item) {
        RemoteViews row = new RemoteViews(c.getPackageName(),
                R.layout.oldi_widget_row);
        row.setTextViewText(R.id.widget_author, item.author);
        row.setTextViewText(R.id.widget_text, item.text);
        row.setTextViewText(R.id.widget_time, time(item.time));
        // The fill-in carries only the item id; the list's pending intent template supplies the
        // rest when the row is tapped.
        row.setOnClickFillInIntent(R.id.widget_row,
                new Intent().putExtra(EXTRA_ITEM, item.id));
        return row;
    }

    static RemoteViews views(Context c, int id, JSONObject config, Data data) {
        RemoteViews root = new RemoteViews(c.getPackageName(), R.layout.oldi_widget);
        root.setTextViewText(R.id.widget_title, data.title);
        root.setTextViewText(R.id.widget_subtitle, data.subtitle);
        root.setTextViewText(R.id.widget_empty, data.empty);
        root.setTextViewText(R.id.widget_status, data.status);
        // Takes the first code point rather than the first char, so a surrogate pair is not split;
        // an empty title shows "O".
        root.setTextViewText(R.id.widget_badge, data.title.isEmpty() ? "O"
                : data.title.substring(0,
                data.title.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault()));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(c, id, open(c, id, config), flags);
        root.setOnClickPendingIntent(R.id.widget_header, open);
        root.setOnClickPendingIntent(R.id.widget_empty, open);
        // The template uses the same request code as the header intent, but its action differs, so
        // it is a separate PendingIntent. It must be mutable on Android 12+ so the row's fill-in
        // extras can be merged in; the other intents stay immutable.
        root.setPendingIntentTemplate(R.id.widget_list,
                PendingIntent.getActivity(c, id,
                        open(c, id, config).setAction(ACTION_ITEM),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_MUTABLE : 0)));
        // The status line doubles as the link to this widget's configuration screen.
        root.setOnClickPendingIntent(R.id.widget_status,
                PendingIntent.getActivity(c, id, new Intent(c, WidgetConfigActivity.class)
                        .setData(Uri.parse("oldi-widget://configure/" + id))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), flags));
        root.setOnClickPendingIntent(R.id.widget_refresh,
                PendingIntent.getBroadcast(c, id, new Intent(c, OldiWidgetProvider.class)
                        .setAction(ACTION_REFRESH)
                        .setData(Uri.parse("oldi-widget://refresh/" + id)), flags));
        root.setEmptyView(R.id.widget_list, R.id.widget_empty);
        // On Android 12+ the rows are passed inline with stable ids; older versions load them
        // through the OldiWidgetRows service, which update() then tells to reload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RemoteViews.RemoteCollectionItems.Builder rows =
                    new RemoteViews.RemoteCollectionItems.Builder()
                            .setViewTypeCount(1).setHasStableIds(true);
            for (Item item : data.items)
                rows.addItem(stableId(item.id), row(c, item));
            root.setRemoteAdapter(R.id.widget_list, rows.build());
        } else {
            root.setRemoteAdapter(R.id.widget_list,
                    new Intent(c, OldiWidgetRows.class)
                            .setData(Uri.parse("oldi-widget://rows/" + id))
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        }
        return root;
    }

    /**
     * 64-bit FNV-1a over the UTF-16 chars, with multiplication wrapping on overflow, so the same
     * item id always maps to the same row id.
     */
    static long stableId(String value) {
        long result = 0xcbf29ce484222325L;
        for (int i = 0; i < value.length(); i++)
            result = (result ^ value.charAt(i)) * 0x100000001b3L;
        return result;
    }

    static void update(Context c, int id) {
        JSONObject config = config(c, id);
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        manager.updateAppWidget(id, views(c, id, config,
                data(c, config)));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            manager.notifyAppWidgetViewDataChanged(id, R.id.widget_list);
    }

    /**
     * Returns false only for intents that did not come from a widget; every other path handles the
     * intent itself and returns true.
     */
    static boolean handle(MainActivity activity, Intent intent) {
        if (!intent.hasExtra(EXTRA_ID))
            return false;
        int id = intent.getIntExtra(EXTRA_ID, -1);
        String account = intent.getStringExtra(EXTRA_ACCOUNT);
        String itemId = intent.getStringExtra(EXTRA_ITEM);
        // Removing the widget extras means a later hasExtra check on this intent no longer treats
        // it as a widget launch.
        intent.removeExtra(EXTRA_ID);
        intent.removeExtra(EXTRA_ITEM);
        JSONObject config = config(activity, id);
        // If the widget is gone or its choice is invalid, the management screen opens instead.
        if (!bound(activity, id) || !valid(config)) {
            WidgetConfigActivity.manage(activity);
            return true;
        }
        // Both the stored account and the account carried in the intent must equal the current
        // vault nick.
        if (!config.optString("account").equals(activity.vault.nick())
                || account == null
                || !account.equals(activity.vault.nick())) {
            activity.error("Этот виджет относится к другому аккаунту Oldi. "
                    + "Переключитесь на @" + config.optString("account") + ".");
            return true;
        }
        // Reruns data() to reuse its checks; if it comes back inactive, its message is shown as
        // the error.
        Data data = data(activity, config);
        if (!data.active) {
            activity.error(data.empty);
            return true;
        }
        if (config.optString("kind").equals("news")) {
            // The news UI is reused only if it is open and belongs to the same account; otherwise
            // the old one is closed and replaced.
            if (activity.news == null || activity.news.closed
                    || !activity.news.account.equals(activity.vault.nick())) {
                if (activity.news != null)
                    activity.news.close();
                activity.news = new NewsUi(activity);
            }
            // Seeds categories from NEWS when the news config has none yet; the /news/config reply
            // below replaces the whole config once it arrives.
            if (!activity.news.config.has("categories"))
                try {
                    JSONArray categories = new JSONArray();
                    for (String[] item : NEWS)
                        categories.put(new JSONObject().put("id",
                                item[0]).put("title", item[1])
                                .put("parent", ""));
                    activity.news.config.put("categories", categories);
                } catch (Exception ignored) {
                }
            activity.news.openFeed(config.optString("target"), false, "");
            // Article ids are passed on only if they are 1 to 128 letters, digits, underscores or
            // dashes.
            if (itemId != null && itemId.matches("[A-Za-z0-9_-]{1,128}"))
                activity.news.article(itemId);
            NewsUi ui = activity.news;
            // Captures ui, so the reply lands on this instance even if activity.news is replaced
            // later.
            ui.request("/news/config", null, ui.generation, response -> ui.config = response);
            return true;
        }
        String peer = config.optString("target");
        activity.openChat(peer);
        // Jumps only to a message that exists in the vault and belongs to the opened peer, and
        // only 250 ms after openChat.
        if (itemId != null) {
            try {
                JSONObject message = activity.vault.message(itemId);
                if (message != null && peer.equals(message.optString("peer")))
                    activity.ui.postDelayed(
                            () -> activity.jump(itemId), 250);
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * The defaults are what an unconfigured widget shows.
     */
    static final class Data {
        boolean active;
        String title = "Oldi Chat";
        String subtitle = "Сообщения и новости";
        String empty = "Выберите переписку или новости";
        String status = "Oldi · настроить";
        final ArrayList<Item> items = new ArrayList<>();
    }

    /**
     * time is in milliseconds; 0 means unknown and displays as "".
     */
    static final class Item {
        final String id, author, text;
        final long time;
        Item(String id, String author, String text, long time) {
            this.id = id;
            this.author = author;
            this.text = text;
            this.time = time;
        }
    }
}
