/*
 * Builds and runs the news section inside the activity. It covers a category catalog, a feed that
 * shows either offset pages or a merged timeline, an article reader, a hidden-channel list and
 * admin editors, all as views placed in activity.root. Network work goes through the Transport on
 * a three-thread pool, and results are posted back to the main-thread Handler. There a generation
 * counter checked by valid() drops answers for screens that have since been replaced. Most screen
 * builders start with frame(), which saves the reading position, stops polling and bumps
 * generation. Feed JSON, image files and bitmaps are cached per account, and close() ends all of
 * it.
 */
package chat.oldy;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves a single account; open() stores it in the activity's news field and replaces
 * it when the signed-in nick changes.
 */
final class NewsUi {
    /**
     * Network seam used for every JSON call here; the constructor binds it to activity.api and
     * reads the vault token on each call, and the field is not final, so another implementation
     * can be assigned.
     */
    interface Transport {
        JSONObject call(String path, JSONObject body) throws Exception;

    }

    /**
     * Callback that request() runs on the main thread only while valid() still holds for the
     * captured generation; any exception it throws is shown through failure().
     */
    interface Result {
        void done(JSONObject value) throws Exception;

    }

    /**
     * Pull-to-refresh for the news pages; the gesture lives in RefreshScrollView.
     */
    static final class Refresh extends RefreshScrollView {
        /**
         * Only replaces the inherited spoken text; the refresh runnable is handed straight to the
         * base class.
         */
        Refresh(MainActivity context, Runnable refresh) {
            super(context, refresh);
            spoken = "Обновляем новости";
        }

    }

    /**
     * Scroll anchor for the feed: id of the first card still visible at the top, dy its top edge
     * minus the scroll offset (negative when the card is partly scrolled past), y the raw offset;
     * an empty id means no card was found.
     */
    static final class ReadingPosition {
        String id = "";
        int dy;
        int y;

    }

    /**
     * Snapshot of a live feed screen taken when an article opens, so returnToFeed can reattach the
     * same view tree and state instead of reloading from the server.
     */
    static final class FeedState {
        final LinearLayout list;
        final LinearLayout root;
        final LinearLayout tabs;
        final LinearLayout subtabs;
        final EditText search;
        final ScrollView scroll;
        final boolean saved;
        final String category;
        final String query;
        final String signature;
        final int offset;
        final Integer next;
        final int y;

        /**
         * Reads scroll.getScrollY(), so feedScroll must be non-null; article() only builds a
         * FeedState when the screen is news-feed and feedScroll is set.
         */
        FeedState(NewsUi ui) {
            root = ui.activity.root;
            list = ui.list;
            tabs = ui.tabs;
            subtabs = ui.subtabs;
            search = ui.search;
            scroll = ui.feedScroll;
            category = ui.category;
            query = ui.query;
            signature = ui.feedSignature;
            saved = ui.savedOnly;
            offset = ui.offset;
            next = ui.next;
            y = scroll.getScrollY();
        }

    }

    final String account;
    /**
     * Three worker threads shared by feed loads, polls, image downloads and engagement calls;
     * close() shuts the pool down, after which submit() silently drops work.
     */
    final ExecutorService jobs = Executors.newFixedThreadPool(3);
    /**
     * Main-looper handler: every worker posts its view updates here, and feedPoll, the search
     * debounce and posted results are queued on it, so close() can drop them all at once.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    final MainActivity activity;
    /**
     * Budget is counted in bytes through sizeOf, so 12 * 1024 * 1024 = 12,582,912 bytes; two
     * 1080x1080 ARGB_8888 bitmaps (4,665,600 bytes each) fit, and a third evicts the least
     * recently used one.
     */
    final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String k, Bitmap v) {
            return v.getAllocationByteCount();
        }

    };
    /**
     * Self-rescheduling poll: each run refreshes the feed and posts itself again 60 s later only
     * while the screen is exactly news-feed; frame(), returnToFeed() and close() remove it, and
     * openFeed() and returnToFeed() start it.
     */
    final Runnable feedPoll = new Runnable() {
        @Override
        public void run() {
            if (!closed) {
                refreshVisible();
                if (activity.screen.equals("news-feed")) ui.postDelayed(this, 60_000);
            }
        }

    };

    /**
     * Timeline events keyed by id; renderTimeline re-inserts them in ascending (released, id)
     * order, so the first key is the oldest and the last the newest, which loadTimelinePage uses
     * as before/after anchors; a repeated id replaces the earlier event.
     */
    final LinkedHashMap<String, JSONObject> timelineItems = new LinkedHashMap<>();

    Transport transport;
    /**
     * Volatile because worker threads read it in submit's wrapper, in quiet() and before network
     * calls, while close() sets it on the main thread.
     */
    volatile boolean closed;
    /**
     * While true, scroll events and rememberPosition() do not save an anchor; it is set before
     * programmatic rebuilds and cleared by renderFeed or by the timeline's posted scroll.
     */
    boolean restoringPosition;
    /**
     * Set while a background refresh or timeline page is in flight; refreshVisible() calls
     * arriving meanwhile only set feedRefreshPending, which is replayed once when the request
     * finishes.
     */
    boolean feedRefreshing;
    boolean feedRefreshPending;
    boolean timelineMode;
    boolean hasOlder;
    boolean hasNewer;

    /**
     * Bumped by frame(), load(), returnToFeed(), back() and close(); async work captures it and
     * valid() discards results whose captured value no longer matches.
     */
    int generation;
    LinearLayout list;
    LinearLayout tabs;
    LinearLayout subtabs;
    EditText search;
    ScrollView feedScroll;
    /**
     * Last server config; kept across screens so the catalog can render at once on the next home()
     * before the new config arrives.
     */
    JSONObject config = new JSONObject();
    String category = "all";
    String query = "";
    /**
     * Catalog filter text, separate from the feed's query so it survives rebuilding the home
     * screen.
     */
    String catalogQuery = "";
    /**
     * String form of the last rendered items array; refreshVisible compares against it to skip
     * re-rendering an unchanged feed.
     */
    String feedSignature = "";
    /**
     * cacheKey() of the feed as it was opened, used as prefix for the stored anchor; empty until a
     * feed has been opened.
     */
    String positionKey = "";
    boolean savedOnly;
    int offset;
    /**
     * Server's next_offset for the paged feed, null when there are no more pages.
     */
    Integer next;

    /**
     * Non-null only while an article opened from a feed is shown; frame() clears it, and article()
     * sets it right after.
     */
    FeedState readerReturn;
    /**
     * View and listener registered by refreshOnFocus(); kept so cancelFocusRefresh() can
     * unregister exactly that pair.
     */
    View focusRefreshView;
    ViewTreeObserver.OnWindowFocusChangeListener focusRefreshListener;

    /**
     * The account is fixed here; a later change of nick makes valid() fail and makes open() build
     * a new instance.
     */
    NewsUi(MainActivity a) {
        activity = a;
        account = a.vault.nick();
        transport = (p, j) -> activity.api.call(p, j, activity.vault.token());

    }

    /**
     * Reuses the current instance unless it is missing, closed or belongs to another nick; an old
     * instance is closed first so its pool and queued callbacks stop. Every path ends on home().
     */
    static void open(MainActivity a) {
        if (a.news == null || a.news.closed || !a.news.account.equals(a.vault.nick()))
        {
            if (a.news != null) a.news.close();
            a.news = new NewsUi(a);
        }
        a.news.home();
    }

    /**
     * Example: a load started at generation 7 is discarded if the user has since opened an article
     * (frame() makes it 8), switched accounts, left the news screens, or the activity is
     * finishing.
     */
    boolean valid(int expected) {
        return !closed && !activity.isFinishing() && !activity.isDestroyed()
                && expected == generation
                && account.equals(activity.vault.nick())
                && activity.screen.startsWith("news");
    }

    /**
     * The task re-checks closed when it actually runs, since it may sit in the queue past close().
     * A rejection after shutdown is swallowed only when the instance is closed or the activity is
     * ending; otherwise it is rethrown.
     */
    void submit(Runnable task) {
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            jobs.execute(() -> {
                if (!closed) task.run();

            });

        } catch (RejectedExecutionException ignored) {
            if (closed || activity.isFinishing() || activity.isDestroyed()) return;
            throw ignored;

        }

    }

    /**
     * Runs the transport on a worker and posts the outcome. Callback exceptions become failure(),
     * and transport errors become failure() too, with a fixed message for an Api.Failure with
     * status 404. Both paths stay silent when valid(expected) no longer holds.
     */
    void request(String path, JSONObject body, int expected, Result done) {
        submit(() -> {
            try {
                JSONObject r = transport.call(path, body);
                ui.post(() -> {
                    if (!valid(expected)) return;
                    try {
                        done.done(r);

                    } catch (Exception e) {
                        failure(Api.message(e));

                    }

                });

            } catch (Exception e) {
                ui.post(() -> {
                    if (valid(expected)) failure(e instanceof Api.Failure f && f.status == 404
                            ? "Новости пока не подключены на сервере." : Api.message(e));
                });

            }

        });

    }

    /**
     * Fire-and-forget call: the result and any error are ignored, and the call is skipped if the
     * instance closed or the nick changed before the task ran.
     */
    void quiet(String path, JSONObject body) {
        submit(() -> {
            try {
                if (!closed && account.equals(activity.vault.nick())) transport.call(path, body);

            } catch (Exception ignored) {}
        });

    }

    /**
     * Builds an object from key, value pairs; a trailing unpaired value is ignored, so
     * object("id", "5", "kind") gives {"id":"5"}.
     */
    JSONObject object(String... values) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < values.length; i += 2)
            try {
                o.put(values[i], values[i + 1]);
            } catch (Exception ignored) {}
        return o;

    }

    /**
     * Form-encodes for query strings, e.g. "a b&c" becomes "a+b%26c"; any encoding failure yields
     * an empty string.
     */
    String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");

        } catch (Exception e) {
            return "";

        }

    }

    /**
     * Compact button for the three-across row: single line, 4 dp side padding, no minimum width,
     * text auto-sized from 10 to 12 sp in 1 sp steps.
     */
    TextView action(String text, boolean primary, Runnable run) {
        TextView button = activity.button(text, primary, run);
        button.setSingleLine(true);
        button.setTextSize(12);
        button.setPadding(activity.dp(4), 0, activity.dp(4), 0);
        button.setMinWidth(0);
        button.setAutoSizeTextTypeUniformWithConfiguration(
                10, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        return button;

    }

    /**
     * Common screen header. rememberPosition() runs first, while list and feedScroll still point
     * at the outgoing screen. The poll, focus listener and pending refresh are then cancelled and
     * generation is bumped, so in-flight results for the old screen are dropped.
     */
    void frame(String title, Runnable back) {
        rememberPosition();
        readerReturn = null;
        ui.removeCallbacks(feedPoll);
        cancelFocusRefresh();
        feedRefreshPending = false;
        generation++;
        activity.base("news");
        LinearLayout row = activity.row();
        TextView returnBack = activity.button("‹", false, back);
        returnBack.setTextSize(30);
        returnBack.setContentDescription("Назад");
        row.addView(returnBack, new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
        TextView label = activity.label(title, 20, activity.TEXT);
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(activity.dp(12), 0, 0, 0);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        activity.root.addView(row);
        activity.space(activity.root, 12);

    }

    /**
     * Catalog screen: three top actions, a channel filter box and a pull-to-refresh grid;
     * refreshing rebuilds the whole screen, and back goes to Entertainment.
     */
    void home() {
        frame("Новости", () -> Entertainment.show(activity));
        // Captured after frame() so the config request below belongs to this screen.
        int expected = generation;
        LinearLayout topActions = activity.row();
        String[] titles = {
                "Настройки",
                "Сохранённые",
                "Скрытые"
        };
        // Paired with titles by index; the tags set below mark the saved (index 1) and hidden
        // (index 2) buttons.
        Runnable[] actions = {
                this::settings,
                () -> openFeed("all", true, ""),
                this::hiddenPage
        };
        for (int i = 0; i < titles.length; i++) {
            TextView button = action(titles[i], false, actions[i]);
            if (i == 1) button.setTag("news-saved");
            if (i == 2) button.setTag("news-hidden");
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    0, activity.dp(44), 1);
            // Every button but the last gets a 5 dp gap on its right.
            if (i < titles.length - 1) p.rightMargin = activity.dp(5);
            topActions.addView(button, p);

        }
        activity.root.addView(topActions);

        activity.space(activity.root, 10);
        search = activity.field(activity.root,
                "Поиск каналов", false);
        search.setSingleLine(true);
        search.setText(catalogQuery);
        search.setTag("news-catalog-search");
        // The listener re-renders only while search still refers to this field, so an EditText
        // left over from an earlier home screen cannot redraw the current list.
        EditText watchedSearch = search;
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
                // Stored even when no re-render happens, so the text reappears the next time
                // home() fills the field.
                catalogQuery = s.toString();
                if (activity.screen.equals("news") && search == watchedSearch)
                    renderCatalog("");

            }

            @Override
            public void afterTextChanged(Editable s) {}

        });
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((v, action, event) -> {
            // A search key with non-blank text opens a cross-category feed search; blank text
            // returns false and leaves the default handling.
            if (action == EditorInfo.IME_ACTION_SEARCH && !catalogQuery.trim().isEmpty())
            {
                openFeed("all", false, catalogQuery.trim());
                return true;

            }
            return false;

        });
        activity.space(activity.root, 10);

        Refresh scroller = new Refresh(activity, this::home);
        list = activity.col();
        list.setTag("news-catalog");
        scroller.addView(list);
        activity.root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        // With a cached config the catalog appears at once; on first visit a skeleton shows until
        // the request below replaces the list.
        if (config.has("categories")) renderCatalog("");
        else skeleton();

        request("/news/config", null, expected, c -> {
            config = c;
            list.removeAllViews();
            // A disabled config leaves only its message (or a default) and no grid.
            if (!c.optBoolean("enabled")) {
                notice(c.optString("message", "Новости временно отключены."));
                return;

            }
            renderCatalog("");

        });

    }

    /**
     * "all" has its own fixed title; an id not found in config falls back to the generic section
     * title.
     */
    String titleFor(String id) {
        if (id.equals("all")) return "Поиск новостей";
        JSONArray categories = config.optJSONArray("categories");
        if (categories != null) for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null && id.equals(category.optString("id")))
                return cleanText(category.optString("title"));

        }
        return "Новости";

    }

    /**
     * Returns "" both for top-level categories and for unknown ids, because optString yields ""
     * when parent is missing.
     */
    String parentFor(String id) {
        JSONArray categories = config.optJSONArray("categories");
        if (categories != null) for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null && id.equals(category.optString("id")))
                return category.optString("parent");

        }
        return "";

    }

    /**
     * An id that is some category's parent opens its sub-page; any other id goes straight to its
     * feed.
     */
    void chooseCategory(String id) {
        JSONArray categories = config.optJSONArray("categories");
        if (categories != null) for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null && id.equals(category.optString("parent"))) {
                categoryPage(id);
                return;
            }
        }
        openFeed(id, false, "");

    }

    /**
     * Sets category to the subject so that catalogBack from a child feed can find the parent
     * through parentFor; this page has no pull-to-refresh.
     */
    void categoryPage(String subject) {
        frame(titleFor(subject), this::home);
        activity.screen = "news-categories";
        category = subject;
        ScrollView scroller = new ScrollView(activity);
        list = activity.col();
        list.setTag("news-subcategories");
        scroller.addView(list);
        activity.root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        renderCatalog(subject);

    }

    /**
     * Fills list with a two-column card grid. With an empty parent it shows top-level channels
     * filtered by catalogQuery; with a parent it shows that parent's children, without filtering,
     * after an "all topics" card for the parent itself. Both tabs and subtabs point to the same
     * grid.
     */
    void renderCatalog(String parent) {
        if (list == null) return;
        list.removeAllViews();
        tabs = activity.col();
        tabs.setTag("news-category-grid");
        subtabs = tabs;
        list.addView(tabs);
        // The filter is lower-cased with Locale.ROOT and compared against lower-cased titles.
        String filter = parent.isEmpty() ? catalogQuery.trim().toLowerCase(Locale.ROOT) : "";
        ArrayList<String[]> visible = new ArrayList<>();
        // This first card carries the parent's own id; its click handler below sends it straight
        // to the parent's feed instead of back into chooseCategory.
        if (!parent.isEmpty()) visible.add(new String[]{
                parent,
                "Все темы"
        });
        JSONArray categories = config.optJSONArray("categories");
        if (categories != null) for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            // hidden() also excludes a category whose parent is hidden.
            if (category != null && parent.equals(category.optString("parent"))
                    && !hidden(category.optString("id")))
                visible.add(new String[]{
                        category.optString("id"),
                        cleanText(category.optString("title"))
                });

        }
        LinearLayout row = null;
        int position = 0;
        for (String[] item : visible) {
            String id = item[0];
            String title = item[1];
            if (!filter.isEmpty() && !title.toLowerCase(Locale.ROOT).contains(filter))
                continue;

            // A new row starts at every even position; with five visible cards, rows start at
            // positions 0, 2 and 4, and the last row gets a filler.
            if (position % 2 == 0) {
                row = activity.row();
                LinearLayout.LayoutParams rowParams =
                        new LinearLayout.LayoutParams(-1, -2);
                rowParams.bottomMargin = activity.dp(10);
                tabs.addView(row, rowParams);

            }

            FrameLayout card = new FrameLayout(activity);
            card.setTag("news-category-" + id);
            card.setContentDescription(title);
            card.setBackground(new NewsCategoryArt(id, activity.light, activity.CARD));
            card.setClipToOutline(true);
            card.setOnClickListener(v -> {
                // Cards other than the parent card go through chooseCategory, so a category with
                // children opens another sub-page.
                if (parent.isEmpty() || !id.equals(parent)) chooseCategory(id);
                else openFeed(id, false, "");

            });

            // Long press offers hiding for every card except the "all" channel, which setHidden
            // refuses anyway.
            if (!id.equals("all")) card.setOnLongClickListener(v -> {
                offerHide(id, title);
                return true;

            });

            TextView label = activity.label(title, 16, activity.TEXT);
            label.setTypeface(null, Typeface.BOLD);
            label.setMaxLines(3);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.BOTTOM | Gravity.START);
            label.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.setPadding(activity.dp(12), activity.dp(46),
                    activity.dp(10), activity.dp(12));
            card.addView(label, new FrameLayout.LayoutParams(-1, -1));

            // Cards grow with font scale above 1: fontScale 1.3 gives scale 0.3 and a height of
            // dp(134.4); at or below 1.0 the scale clamps to 0 and the height is dp(120).
            float scale = Math.max(0,
                    activity.getResources().getConfiguration().fontScale - 1);
            int height = activity.dp(120 + 48 * scale);
            LinearLayout.LayoutParams cell =
                    new LinearLayout.LayoutParams(0, height, 1);
            if (position % 2 == 0) cell.rightMargin = activity.dp(10);
            row.addView(card, cell);
            position++;

        }
        // With an odd count, a weight-1 empty view fills the last row so the final card keeps half
        // width.
        if (position % 2 == 1 && row != null)
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // Even when nothing matches, a non-empty filter still adds the feed-search button below.
        if (position == 0) notice("Каналы не найдены.");

        if (!filter.isEmpty()) list.addView(activity.button(
                "Искать «" + catalogQuery.trim() + "» в новостях", false,
                () -> openFeed("all", false, catalogQuery.trim())));

    }

    /**
     * Saved feeds and top-level categories return to home; a child category returns to its
     * parent's sub-page.
     */
    void catalogBack() {
        String parent = parentFor(category);
        if (savedOnly || parent.isEmpty()) home();
        else categoryPage(parent);

    }

    /**
     * Opens a feed. A hidden category falls back to "all". category, savedOnly and query are set
     * before frame() because the title and cacheKey depend on them. Back goes through catalogBack.
     */
    void openFeed(String newCategory, boolean saved, String newQuery) {
        rememberPosition();
        if (hidden(newCategory)) newCategory = "all";
        category = newCategory;
        savedOnly = saved;
        query = newQuery;
        frame(saved ? "Сохранённые новости" : titleFor(category),
                this::catalogBack);
        activity.screen = "news-feed";
        wallpaper(category);
        search = activity.field(activity.root,
                "Поиск в новостях", false);
        search.setText(query);
        search.setSingleLine(true);
        search.setTag("news-search");
        EditText watchedSearch = search;
        // Debounced search: each change updates query at once, cancels the previous pending load
        // and schedules a new one 380 ms later, so typing three letters quickly triggers a single
        // load.
        search.addTextChangedListener(new TextWatcher() {
            Runnable pending;

            @Override
            public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
                query = s.toString();
                if (pending != null) ui.removeCallbacks(pending);
                pending = () -> {
                    // The delayed load is dropped if the feed screen was left or rebuilt with a
                    // different search field in the meantime.
                    if (closed || !activity.screen.equals("news-feed")
                            || search != watchedSearch) return;
                    load(false);

                };
                ui.postDelayed(pending, 380);

            }

            @Override
            public void afterTextChanged(Editable s) {}

        });
        activity.space(activity.root, 10);
        // In timeline mode the pull gesture fetches older items, and only while hasOlder; in paged
        // mode it reloads the first page.
        feedScroll = new Refresh(activity, () -> {
            if (timelineMode) {
                if (hasOlder) loadTimelinePage(true);
            } else load(false);
        });
        list = activity.col();
        list.setTag("news-feed");
        ScrollView scroller = feedScroll;
        scroller.addView(list);
        activity.root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        // Timeline state from a previous feed is cleared; load() decides again from the server's
        // timeline flag.
        timelineItems.clear();
        timelineMode = false;
        positionKey = cacheKey();
        // Keeps the scroll listener from saving an anchor taken from the skeleton before the first
        // render.
        restoringPosition = true;
        // Each user scroll saves the anchor. In timeline mode, scrolling upward (y < oldY) to
        // within 64 dp of the top loads older items. Events from a replaced scroller are ignored.
        scroller.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (restoringPosition || !activity.screen.equals("news-feed")
                    || feedScroll != scroller) return;
            rememberPosition();
            if (timelineMode && hasOlder && y <= activity.dp(64) && y < oldY)
                loadTimelinePage(true);

        });
        load(false);
        ui.postDelayed(feedPoll, 60_000);

    }

    /**
     * Equal strings mean the same items in the same order; a missing array gives "null".
     */
    static String signature(JSONObject feed) {
        return String.valueOf(feed.optJSONArray("items"));

    }

    /**
     * Unregisters only through a live observer, but always forgets the pair so a later
     * registration starts clean.
     */
    void cancelFocusRefresh() {
        if (focusRefreshView != null && focusRefreshListener != null) {
            ViewTreeObserver observer = focusRefreshView.getViewTreeObserver();
            if (observer.isAlive())
                observer.removeOnWindowFocusChangeListener(focusRefreshListener);

        }
        focusRefreshView = null;
        focusRefreshListener = null;

    }

    /**
     * One-shot deferral: when the window regains focus, the listener removes itself and posts
     * refreshVisible(). It runs only if root is still the same view (token) and the screen is
     * still the feed.
     */
    void refreshOnFocus() {
        cancelFocusRefresh();
        View token = focusRefreshView = activity.root;
        focusRefreshListener = focused -> {
            if (!focused) return;
            cancelFocusRefresh();
            ui.post(() -> {
                if (!closed && activity.root == token && activity.screen.equals("news-feed"))
                    refreshVisible();

            });

        };
        focusRefreshView.getViewTreeObserver().addOnWindowFocusChangeListener(
                focusRefreshListener);

    }

    /**
     * Background refresh of a visible, unsearched feed. An unfocused window defers to
     * refreshOnFocus, and an in-flight request makes it mark a pending refresh. Timeline mode
     * fetches items newer than the last id; paged mode refetches offset 0 and re-renders only when
     * the signature changed, keeping the scroll offset.
     */
    void refreshVisible() {
        if (closed || !activity.screen.equals("news-feed")
                || feedScroll == null) return;
        if (!query.isEmpty()) return;
        if (!activity.root.hasWindowFocus()) {
            refreshOnFocus();
            return;

        }
        cancelFocusRefresh();
        if (feedRefreshing) {
            feedRefreshPending = true;
            return;

        }
        if (timelineMode) {
            if (timelineItems.isEmpty()) load(false);
            else loadTimelinePage(false);
            return;

        }
        int expected = generation;
        LinearLayout surface = list;
        feedRefreshing = true;
        submit(() -> {
            JSONObject result = null;
            try {
                // A failed poll is swallowed and leaves the current feed as it is.
                result = transport.call(feedPath() + "&offset=0", null);

            } catch (Exception ignored) {}
            JSONObject fresh = result;
            ui.post(() -> {
                // Cleared even for stale results so a later refresh is not blocked; a pending
                // request is then replayed once.
                feedRefreshing = false;
                if (fresh != null && valid(expected) && surface == list) {
                    if (!activity.root.hasWindowFocus()) refreshOnFocus();
                    else if (!signature(fresh).equals(feedSignature)) {
                        int y = feedScroll.getScrollY();
                        list.removeAllViews();
                        renderFeed(fresh, false, false);
                        // Posted so the saved offset is applied after the new cards have been laid
                        // out.
                        feedScroll.post(() -> feedScroll.scrollTo(0, y));

                    }

                }
                if (feedRefreshPending) {
                    feedRefreshPending = false;
                    refreshVisible();

                }

            });

        });

    }

    /**
     * Returns a fresh HashSet on each call because the set returned by getStringSet must not be
     * modified; the key is per account.
     */
    Set<String> hiddenChannels() {
        SharedPreferences prefs =
                activity.getSharedPreferences("news-preferences", Context.MODE_PRIVATE);
        return new HashSet<>(
                prefs.getStringSet("hidden-" + account, Collections.emptySet()));

    }

    /**
     * Checks the id itself, then whether its parent in config is hidden; only one level is
     * followed, e.g. hidden {"sport"} hides "football" whose parent is "sport". Preferences are
     * read on every call.
     */
    boolean hidden(String id) {
        Set<String> state = hiddenChannels();
        if (state.contains(id)) return true;

        JSONArray categories = config.optJSONArray("categories");
        if (categories != null) for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null && id.equals(category.optString("id"))
                    && state.contains(category.optString("parent")))
                return true;

        }
        return false;

    }

    /**
     * "all" can never be hidden, and writes for a nick other than this instance's account are
     * ignored. apply() writes asynchronously. If the current category becomes hidden, category
     * falls back to "all".
     */
    void setHidden(String id, boolean value) {
        if (id.equals("all") || !account.equals(activity.vault.nick())) return;
        Set<String> hidden = hiddenChannels();
        if (value) hidden.add(id);
        else hidden.remove(id);
        SharedPreferences prefs =
                activity.getSharedPreferences("news-preferences", Context.MODE_PRIVATE);
        prefs.edit().putStringSet("hidden-" + account, hidden).apply();
        if (hidden(category)) category = "all";

    }

    /**
     * On confirmation the catalog is rebuilt through home(), so the card disappears.
     */
    void offerHide(String id, String title) {
        activity.dialog()
                .setTitle(title)
                .setMessage("Скрыть этот канал из рекомендаций? Вернуть его "
                        + "можно в разделе «Скрытые».")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Скрыть", (d, i) -> {
                    setHidden(id, true);
                    home();

                })
                .show();

    }

    /**
     * Lists only hidden ids that still appear in config categories; restoring one rebuilds this
     * page. The usage hint and the return button are always added.
     */
    void hiddenPage() {
        frame("Скрытые каналы", this::home);
        activity.screen = "news-hidden";
        ScrollView scroller = new ScrollView(activity);
        list = activity.col();
        scroller.addView(list);
        activity.root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        JSONArray categories = config.optJSONArray("categories");
        Set<String> state = hiddenChannels();
        int count = 0;
        if (categories != null) for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) continue;
            String id = category.optString("id");
            if (!state.contains(id)) continue;
            TextView restore = activity.button(
                    category.optString("title") + " · Восстановить",
                    false, () -> {
                setHidden(id, false);
                hiddenPage();

            });
            restore.setTag("news-restore-" + id);
            list.addView(restore);
            count++;

        }
        if (count == 0) notice("Скрытых каналов пока нет.");
        notice("Удерживайте название канала в рекомендациях, чтобы скрыть его. "
                + "Выбор сохраняется для этого аккаунта на телефоне.");
        list.addView(activity.button("Вернуться к каналам", true, this::home));

    }

    /**
     * Only a ThemeLayout root gets the news wallpaper, layered over its existing backdrop.
     */
    void wallpaper(String subject) {
        if (activity.root instanceof ThemeLayout) {
            ThemeLayout root = (ThemeLayout) activity.root;
            root.setBackground(new LayerDrawable(new Drawable[]{
                    root.backdrop,
                    new NewsWallpaper(subject, activity.light)
            }));

        }

    }

    /**
     * Per account, category and saved flag; the query is not part of the key, and load() and
     * renderTimeline skip caching whenever a query is set.
     */
    String cacheKey() {
        return "news-feed-v45-" + account + "-" + category + "-" + savedOnly;

    }

    /**
     * Loads a feed page. Its own ++generation makes any earlier load or refresh result stale. A
     * non-append load saves the position, resets offset to 0 and shows a skeleton. On success the
     * first unsearched page is cached. On failure a cache younger than 48 hours (172,800,000 ms)
     * is rendered with a notice, followed by the error and a retry button.
     */
    void load(boolean append) {
        if (list == null) return;
        int expected = ++generation;

        if (!append) {
            rememberPosition();
            restoringPosition = true;
            offset = 0;
            list.removeAllViews();
            skeleton();

        }
        String key = cacheKey();
        boolean cacheable = query.isEmpty() && !append;
        // The path is built now, so the offset in effect at call time is the one requested.
        String path = feedPath() + "&offset=" + offset;
        submit(() -> {
            try {
                JSONObject feed = transport.call(path, null);
                if (cacheable)
                    activity.getSharedPreferences("news-content",
                                    Context.MODE_PRIVATE)
                            .edit()
                            .putString(key, feed.toString())
                            .putLong(key + "-time", System.currentTimeMillis())
                            .apply();
                ui.post(() -> {
                    if (valid(expected)) renderFeed(feed, append, false);

                });

            } catch (Exception e) {
                ui.post(() -> {
                    if (!valid(expected)) return;
                    removeSkeleton();
                    SharedPreferences prefs =
                            activity.getSharedPreferences("news-content",
                                    Context.MODE_PRIVATE);
                    // A missing timestamp reads as 0, making the age huge, so nothing cached is
                    // used.
                    String cached = cacheable && System.currentTimeMillis()
                            - prefs.getLong(key + "-time", 0)
                            < 172_800_000L
                            ? prefs.getString(key, "") : "";
                    if (!cached.isEmpty()) try {
                        renderFeed(new JSONObject(cached), false, true);

                    } catch (Exception ignored) {}
                    failure(Api.message(e));

                });

            }

        });

    }

    /**
     * Renders a paged response or hands a timeline response to renderTimeline. The signature
     * changes only on a first page. The old "show more" button is removed before appending. Each
     * fresh card reports a view engagement.
     */
    void renderFeed(JSONObject feed, boolean append, boolean cached) {
        if (feed.optBoolean("timeline")) {
            renderTimeline(feed, append, cached);
            return;

        }
        restoringPosition = false;
        if (!append) feedSignature = signature(feed);
        removeSkeleton();
        View old = list.findViewWithTag("news-more");
        if (old != null) list.removeView(old);
        JSONArray items = feed.optJSONArray("items");
        if (cached) notice("Сохранённая лента — нет свежего подключения.");
        // An empty appended page just ends here, leaving no "show more" button since the old one
        // was already removed.
        if (items == null || items.length() == 0) {
            if (!append) notice("Пока нет подходящих новостей. Попробуйте другую "
                    + "категорию или поиск.");
            return;

        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject event = items.optJSONObject(i);
            if (event != null && !hidden(event.optString("category"))) {
                card(event, list);
                if (!cached)
                    quiet("/news/engage", object("id", event.optString("id"),
                            "kind", "view"));

            }

        }
        // A missing or JSON-null next_offset ends paging.
        next = feed.has("next_offset") && !feed.isNull("next_offset")
                ? feed.optInt("next_offset") : null;
        if (next != null) {
            TextView more = activity.button("Показать ещё", false, () -> {
                // The offset is set before load(true), which builds the path from it.
                offset = next;
                load(true);

            });
            more.setTag("news-more");
            list.addView(more);

        }

    }

    /**
     * Builds one feed card. The border takes the category accent's RGB with alpha forced to 0x66,
     * about 40 %; e.g. 0xFF3366CC becomes 0x663366CC. Clicking opens the article, and long press
     * opens moderation when config marks the user as admin.
     */
    void card(JSONObject event, LinearLayout parent) {
        if (hidden(event.optString("category"))) return;
        LinearLayout card = activity.col();
        card.setTag("news-card-" + event.optString("id"));
        GradientDrawable background = activity.shape(activity.CARD, 22);
        background.setStroke(activity.dp(1),
                NewsWallpaper.accent(event.optString("category"))
                        & 0x00FFFFFF | 0x66000000);
        card.setBackground(background);
        activity.pad(card, 14);
        cover(event, card, 180);
        card.addView(activity.label(event.optString("category_title"),
                11, activity.MUTED));
        activity.space(card, 6);
        TextView headline = activity.label(cleanText(event.optString("title")),
                19, activity.TEXT);
        headline.setTypeface(null, Typeface.BOLD);
        card.addView(headline);
        activity.space(card, 7);
        TextView summary = activity.label(cleanText(event.optString("summary")),
                14, activity.MUTED);
        summary.setMaxLines(5);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(summary);
        TextView full = activity.button("Показать всё", false,
                () -> article(event.optString("id")));
        full.setAlpha(0.82f);
        card.addView(full);
        activity.space(card, 10);
        JSONArray videos = event.optJSONArray("videos");
        // The star, when present, is always the last part of the footer; updateReturnedSaved
        // relies on that when toggling it.
        String date = publication(event)
                + (videos != null && videos.length() > 0 ? "  ·  ▶ Видео" : "")
                + (event.optBoolean("saved") ? "  ·  ★" : "");
        TextView meta = activity.label(date, 11, activity.MUTED);
        meta.setTag("news-footer-" + event.optString("id"));
        card.addView(meta);
        card.setOnClickListener(v -> article(event.optString("id")));
        if (config.optBoolean("admin")) card.setOnLongClickListener(v -> {
            moderate(event);
            return true;

        });
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
        activity.space(parent, 12);
        // Entry animation from 45 % alpha and 5 dp lower to its final place over 180 ms, skipped
        // when animations are off.
        if (Notices.prefs(activity).getBoolean("animations", true)) {
            card.setAlpha(.45f);
            card.setTranslationY(activity.dp(5));
            card.animate().alpha(1).translationY(0).setDuration(180);

        }

    }

    /**
     * released is in seconds; zero, negative or missing gives an empty string.
     */
    String publication(JSONObject event) {
        long published = event.optLong("released");
        return published > 0 ? "В Oldi · " + date(published)
                : "";

    }

    /**
     * Always asks for timeline=1; callers append offset, before or after.
     */
    String feedPath() {
        return "/news/feed?timeline=1"
                + "&category=" + enc(category)
                + "&q=" + enc(query)
                + "&saved=" + (savedOnly ? "1" : "0");

    }

    /**
     * Scans list children in order and skips non-card views such as day headings and buttons. With
     * y = 500 and a card spanning 420–700, that card becomes the anchor with dy = -80.
     */
    ReadingPosition currentPosition() {
        ReadingPosition result = new ReadingPosition();
        if (feedScroll == null || list == null) return result;
        int y = feedScroll.getScrollY();
        result.y = y;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            Object tag = child.getTag();
            if (!(tag instanceof String id) || !id.startsWith("news-card-"))
                continue;
            if (child.getBottom() <= y) continue;
            result.id = id.substring("news-card-".length());
            result.dy = child.getTop() - y;
            break;

        }
        return result;

    }

    /**
     * Saves only on the feed screen, outside restores and searches, and only when a card anchor
     * exists.
     */
    void rememberPosition() {
        if (restoringPosition || !activity.screen.equals("news-feed")
                || positionKey.isEmpty() || !query.isEmpty())
            return;
        ReadingPosition position = currentPosition();
        if (position.id.isEmpty()) return;
        activity.getSharedPreferences("news-position", Context.MODE_PRIVATE).edit()
                .putString(positionKey + "-id", position.id)
                .putInt(positionKey + "-dy", position.dy)
                .apply();

    }

    /**
     * released seconds are turned into milliseconds; the same calendar year and day-of-year as now
     * gives the "today" heading, otherwise the date is formatted in the default locale.
     */
    String dayLabel(long time) {
        Calendar now = Calendar.getInstance();
        Calendar event = Calendar.getInstance();
        long millis = time * 1000L;
        event.setTimeInMillis(millis);
        if (event.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && event.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
            return "Сегодняшние новости";
        return "Прошлые новости · "
                + new SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
                .format(new Date(millis));

    }

    /**
     * Merges a page into timelineItems, sorts everything by time, then rebuilds the list with day
     * headings and the older/newer buttons. A non-append render resets the anchor and flags. The
     * posted scroll keeps a reader who was at the bottom there, restores the anchor card
     * otherwise, and lands on the newest items after a full render.
     */
    void renderTimeline(JSONObject feed, boolean append, boolean cached) {
        ReadingPosition position = currentPosition();
        // Measured before the rebuild: at most 24 dp of scroll left below counts as reading at the
        // bottom.
        boolean atBottom = timelineMode && list.getHeight()
                - feedScroll.getHeight() - feedScroll.getScrollY()
                <= activity.dp(24);
        if (!append) {
            timelineItems.clear();
            // Blanking the anchor makes the posted scroll fall through to the last branch, which
            // goes to the bottom where the newest items are.
            position.id = "";
            position.dy = 0;
            hasOlder = feed.optBoolean("has_older");
            hasNewer = feed.optBoolean("has_newer");

        }
        JSONArray incoming = feed.optJSONArray("items");
        if (incoming != null) for (int i = 0; i < incoming.length(); i++) {
            JSONObject event = incoming.optJSONObject(i);
            if (event != null && !hidden(event.optString("category")))
                timelineItems.put(event.optString("id"), event);

        }
        // Suppresses anchor saving until the posted scroll below has run.
        timelineMode = true;
        restoringPosition = true;
        feedSignature = signature(feed);
        list.removeAllViews();
        if (cached) notice("Сохранённая лента — нет свежего подключения.");
        if (hasOlder) {
            TextView older = activity.button("Прошлые новости · показать ещё", false,
                    () -> loadTimelinePage(true));
            older.setTag("news-older");
            list.addView(older);

        }
        ArrayList<JSONObject> ordered = new ArrayList<>(timelineItems.values());
        // Ascending by released, ties broken by id, so repeated renders give a stable order.
        Collections.sort(ordered, (first, second) -> {
            int byTime = Long.compare(first.optLong("released"), second.optLong("released"));
            if (byTime != 0) return byTime;
            return first.optString("id").compareTo(second.optString("id"));
        });
        // Re-inserted in sorted order so that key order stays chronological for loadTimelinePage.
        timelineItems.clear();
        String day = "";
        for (JSONObject event : ordered) {
            timelineItems.put(event.optString("id"), event);
            String label = dayLabel(event.optLong("released"));
            // A heading is added whenever the label differs from the previous event's, so each day
            // gets one heading in the ascending list.
            if (!day.equals(label)) {
                day = label;
                TextView heading = activity.label(day, 13, activity.MUTED);
                heading.setTag("news-day");
                heading.setPadding(0, activity.dp(14), 0, activity.dp(10));
                list.addView(heading);

            }
            card(event, list);

        }
        if (ordered.isEmpty()) notice("Пока нет подходящих новостей. Попробуйте другую "
                + "категорию или поиск.");
        if (hasNewer) {
            TextView newer = activity.button("Новые новости ↓", true,
                    () -> loadTimelinePage(false));
            newer.setTag("news-newer");
            list.addView(newer);

        }
        LinearLayout surface = list;
        ScrollView scroller = feedScroll;
        boolean scrollToBottom = append && atBottom;
        scroller.post(() -> {
            if (list != surface) return;
            // Example: an anchor card with dy = -80 that now starts at 900 after older items were
            // inserted gives y = 980, keeping the card where the reader saw it.
            View anchor = surface.findViewWithTag("news-card-" + position.id);
            int y;
            if (scrollToBottom) y = surface.getHeight();
            else if (anchor != null) y = Math.max(0, anchor.getTop() - position.dy);
            else if (append) y = position.y;
            else y = surface.getHeight();
            scroller.scrollTo(0, y);
            restoringPosition = false;
            rememberPosition();

        });
        // Only a fresh first page without a query is cached, and only that page, not the merged
        // items.
        if (!append && !cached && query.isEmpty())
            activity.getSharedPreferences("news-content", Context.MODE_PRIVATE).edit()
                    .putString(cacheKey(), feed.toString())
                    .putLong(cacheKey() + "-time", System.currentTimeMillis())
                    .apply();

    }

    /**
     * Fetches the page before the oldest or after the newest timeline id, sharing the
     * feedRefreshing guard with refreshVisible. Nothing happens while a request is running or no
     * items exist.
     */
    void loadTimelinePage(boolean older) {
        if (feedRefreshing || timelineItems.isEmpty()) return;
        ArrayList<String> ids = new ArrayList<>(timelineItems.keySet());
        String anchor = ids.get(older ? 0 : ids.size() - 1);
        int expected = generation;
        LinearLayout surface = list;
        feedRefreshing = true;
        submit(() -> {
            JSONObject result = null;
            try {
                result = transport.call(feedPath()
                        + (older ? "&before=" : "&after=") + enc(anchor), null);

            } catch (Exception ignored) {}
            JSONObject page = result;
            ui.post(() -> {
                feedRefreshing = false;
                if (page != null && valid(expected) && surface == list) {
                    if (!activity.root.hasWindowFocus()) {
                        refreshOnFocus();
                        return;

                    }
                    // Only the flag for the requested direction is updated; the other stays as it
                    // was.
                    if (older) hasOlder = page.optBoolean("has_older");
                    else hasNewer = page.optBoolean("has_newer");
                    // An empty page removes the matching button once the server reports nothing
                    // more in that direction; otherwise the items are merged through
                    // renderTimeline.
                    if (page.optJSONArray("items") == null
                            || page.optJSONArray("items").length() == 0) {
                        View marker = list.findViewWithTag(older ? "news-older" : "news-newer");
                        if (marker != null && (older ? !hasOlder : !hasNewer))
                            list.removeView(marker);

                    } else renderTimeline(page, true, false);

                }
                if (feedRefreshPending) {
                    feedRefreshPending = false;
                    refreshVisible();

                }

            });

        });

    }

    /**
     * Takes seconds, formats as day, short month and 24-hour time in the default locale.
     */
    String date(long seconds) {
        return new SimpleDateFormat("d MMM · HH:mm", Locale.getDefault())
                .format(new Date(seconds * 1000));

    }

    /**
     * Without a saved FeedState the feed is reopened from the server. Otherwise the saved root and
     * its views are reattached and the fields restored; ++generation drops any in-flight article
     * requests. The scroll offset is applied after layout.
     */
    void returnToFeed() {
        FeedState returned = readerReturn;
        readerReturn = null;
        if (returned == null) {
            openFeed(category, savedOnly, query);
            return;

        }
        ui.removeCallbacks(feedPoll);
        cancelFocusRefresh();
        feedRefreshPending = false;
        int expected = ++generation;
        activity.colors();
        activity.root = returned.root;
        activity.screen = "news-feed";
        list = returned.list;
        tabs = returned.tabs;
        subtabs = returned.subtabs;
        search = returned.search;
        feedScroll = returned.scroll;
        category = returned.category;
        query = returned.query;
        savedOnly = returned.saved;
        offset = returned.offset;
        next = returned.next;
        feedSignature = returned.signature;
        activity.setContentView(activity.root);
        activity.root.requestApplyInsets();
        // Applied only if nothing else has replaced the feed before the post runs.
        activity.root.post(() -> {
            if (valid(expected) && feedScroll == returned.scroll)
                feedScroll.scrollTo(0, returned.y);

        });
        // A feed left before its first page came (a widget opens it and the article at once) loads now.
        if (list.findViewWithTag("news-loading") != null) load(false);
        // Restarts the poll that frame() stopped when the article opened.
        ui.postDelayed(feedPoll, 60_000);

    }

    /**
     * Opens the reader. The FeedState is captured before frame() replaces the views, and is
     * assigned after, since frame() clears readerReturn. CARD keeps its RGB but its alpha is
     * forced to 0xFF, e.g. 0x80123456 becomes 0xFF123456.
     */
    void article(String id) {
        FeedState returned = activity.screen.equals("news-feed")
                && feedScroll != null ? new FeedState(this) : null;
        frame("Новости", this::returnToFeed);
        readerReturn = returned;
        activity.screen = "news-article";
        int expected = generation;
        if (activity.root instanceof ThemeLayout)
            ((ThemeLayout) activity.root).animateSurface(false);
        // Uses the second colour of the current theme preset as an opaque background.
        activity.root.setBackgroundColor(ThemePresets.COLORS[ThemePresets.current(activity)][1]);
        activity.CARD = activity.CARD & 0x00FFFFFF | 0xFF000000;
        ScrollView scroller = new ScrollView(activity);
        list = activity.col();
        list.setTag("news-reader-surface");
        list.setBackground(activity.shape(activity.CARD, 20));
        activity.pad(list, 16);
        scroller.addView(list);
        activity.root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        skeleton();
        request("/news/event/" + enc(id), null, expected, event -> {
            list.removeAllViews();
            TextView headline = activity.label(cleanText(event.optString("title")),
                    25, activity.TEXT);
            headline.setTypeface(null, Typeface.BOLD);
            list.addView(headline);
            activity.space(list, 8);
            if (event.optLong("released") > 0) notice(publication(event));
            cover(event, list, 230);

            JSONArray videos = event.optJSONArray("videos");
            if (videos != null) for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.optJSONObject(i);
                if (video != null)
                    list.addView(activity.button("▶ Смотреть видео из новости",
                            true, () -> video(video)), new LinearLayout.LayoutParams(-1, -2));

            }
            if (event.optBoolean("conflict"))
                notice("По этому событию есть противоречивые сведения.");

            cleanText(event.optString("summary"));
            String articleText = cleanText(event.optString("text"));
            // An empty text, or text_complete present and false, shows a fixed unavailable
            // message; a missing text_complete counts as complete.
            if (articleText.isEmpty() || event.has("text_complete")
                    && !event.optBoolean("text_complete"))
                articleText = "Эта новость недоступна. Вернитесь в ленту и выберите другую.";
            TextView bodyText = activity.label(articleText, 17, activity.TEXT);
            bodyText.setTag("news-article-text");
            bodyText.setMaxLines(Integer.MAX_VALUE);
            bodyText.setEllipsize(null);
            bodyText.setTextIsSelectable(true);
            bodyText.setLineSpacing(activity.dp(4), 1);
            list.addView(bodyText);
            activity.space(list, 16);

            TextView save = activity.button(
                    event.optBoolean("saved")
                            ? "★ Сохранено — убрать"
                            : "☆ Сохранить", true, () -> {
                        // The new state is derived from the event at click time. On success the
                        // event is updated so the next click flips back, and the returned feed's
                        // card and this button are updated.
                        boolean saved = !event.optBoolean("saved");
                        request("/news/engage", object("id", id, "kind",
                        saved ? "save" : "unsave"),
                                generation, response -> {
                            event.put("saved", saved);
                            updateReturnedSaved(id, saved);
                            TextView button = list.findViewWithTag("news-save");
                            if (button != null) button.setText(saved
                                    ? "★ Сохранено — убрать" : "☆ Сохранить");

                        });

                    });
            save.setTag("news-save");
            list.addView(save);

            list.addView(activity.button("Отправить в чат", false, () -> {
                        try {
                            ChatSharing.choose(activity,
                                    new JSONObject().put("kind", "text")
                                            .put("text", cleanText(event.optString("title"))));

                        } catch (Exception e) {
                            activity.error(Api.message(e));

                        }

                    }));
            sourceLink(event.optString("url"), list);

            JSONArray images = event.optJSONArray("images");
            if (images != null && images.length() > 0) {
                JSONObject image = images.optJSONObject(0);
                // The credit line and photo source link appear only for a first image whose
                // license starts with "CC".
                if (image != null && image.optString("license").startsWith("CC")) {
                    TextView credit = activity.label("Фото: "
                            + cleanText(image.optString("credit"))
                            + " · " + image.optString("license")
                            + " · уменьшено", 11, activity.MUTED);
                    list.addView(credit);
                    sourceLink(image.optString("source_url"), list,
                            "Оригинал фотографии и лицензия");

                }

            }
            // Reported only after the article has rendered.
            quiet("/news/engage", object("id", id, "kind", "open"));

        });

    }

    /**
     * Default label wrapper around the three-argument form.
     */
    void sourceLink(String raw, LinearLayout parent) {
        sourceLink(raw, parent, "Ознакомиться с источником");

    }

    void sourceLink(String raw, LinearLayout parent, String labelText) {
        Uri source;
        try {
            URI uri = new URI(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null || uri.getHost().isEmpty()
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return;
            source = Uri.parse(uri.toASCIIString());

        } catch (Exception e) {
            return;

        }
        activity.space(parent, 8);
        TextView link = activity.label(labelText, 12, activity.MUTED);
        link.setTag("news-source-link");
        link.setPaintFlags(link.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        link.setMinHeight(activity.dp(48));
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.setContentDescription(labelText
                + ". Открыть в браузере");
        link.setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, source)
                        .addCategory(Intent.CATEGORY_BROWSABLE));

            } catch (ActivityNotFoundException missing) {
                activity.error("Не удалось открыть источник: "
                        + "установите браузер.");

            }

        });
        parent.addView(link, new LinearLayout.LayoutParams(-1, -2));

    }

    /**
     * Mirrors a save toggle into the feed kept under the reader. The trailing star is stripped
     * from the footer and re-added if saved. In a saved-only feed an unsaved card is removed along
     * with the next child when that child's class is exactly View.
     */
    void updateReturnedSaved(String id, boolean saved) {
        FeedState feed = readerReturn;
        if (feed == null) return;
        TextView footer = feed.list.findViewWithTag("news-footer-" + id);
        if (footer != null) {
            String text = footer.getText().toString().replaceFirst("  ·  ★$", "");
            footer.setText(text + (saved ? "  ·  ★" : ""));
        }

        if (!feed.saved || saved) return;
        View card = feed.list.findViewWithTag("news-card-" + id);
        if (card == null) return;
        int index = feed.list.indexOfChild(card);
        feed.list.removeView(card);
        if (index < feed.list.getChildCount()
                && feed.list.getChildAt(index).getClass() == View.class)
            feed.list.removeViewAt(index);

    }

    /**
     * Decodes HTML entities (repeating up to four rounds for nested escapes)
     * and strips simple inline markup, turning line-break tags into newlines.
     */
    static String cleanText(String raw) {
        String value = raw == null ? "" : raw;
        // Matches decimal, hex and named entities; named ones need at least two characters.
        Pattern entity = Pattern.compile("&(?:#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]+);");
        // Up to four decoding rounds, stopping early once a round changes nothing. For example,
        // "&amp;amp;lt;" becomes "&amp;lt;", then "&lt;", then "<".
        for (int i = 0; i < 4; i++) {
            Matcher m = entity.matcher(value);
            StringBuffer next = new StringBuffer();
            // Each entity is decoded on its own by Html.fromHtml; quoteReplacement keeps "$" or
            // "\" in decoded text from being read as group references.
            while (m.find()) m.appendReplacement(
                    next, Matcher.quoteReplacement(Html.fromHtml(m.group(), Html.FROM_HTML_MODE_LEGACY).toString()));
            m.appendTail(next);
            String decoded = next.toString();
            if (decoded.equals(value)) break;
            value = decoded;

        }
        // Example: "a&lt;br&gt;&lt;br&gt;&lt;br&gt;b" decodes to "a<br><br><br>b", becomes
        // "a\n\n\nb", and is collapsed to "a\n\nb".
        return value
                .replaceAll("(?i)<(?:br|/p|/div)\\s*/?>", "\n")
                .replaceAll("(?i)</?(?:p|div|span|strong|b|em|i|a|ul|ol|li)(?:\\s+[^<>]*)?>", "")
                .replace('\u00a0', ' ')
                .replaceAll("[ \t]+\n", "\n")
                .replaceAll("\n{3,}", "\n\n")
                .trim();

    }

    /**
     * Opening this page passes an empty JSON object for the account to NewsNotifications.remember,
     * then shows notifications as off; admins also get the source management entry.
     */
    void settings() {
        frame("Настройки новостей", this::home);
        activity.screen = "news-settings";
        list = activity.col();
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(list);
        activity.root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        NewsNotifications.remember(activity, account, new JSONObject());
        notice("Уведомления о новостях: выключено.");
        notice("Свежие новости с фотографиями появляются без звука, вибрации и "
                + "всплывающих уведомлений. В каждом разделе — одна публикация "
                + "каждые 20 минут при наличии свежих проверенных материалов. "
                + "Открытая лента обновляется автоматически, когда вы находитесь в её начале.");
        if (config.optBoolean("admin")) list.addView(activity.button("Управление источниками",
                false, this::admin));

    }

    /**
     * Admin menu: choice 0 toggles pinned, choice 1 toggles important, and choice 2 sends hidden =
     * true (which != 1 is true). Success reloads home.
     */
    void moderate(JSONObject event) {
        String[] actions = {
                event.optBoolean("pinned") ? "Открепить" : "Закрепить",
                event.optBoolean("important") ? "Убрать важность" : "Отметить важной",
                "Скрыть новость"
        };
        activity.dialog().setTitle("Управление новостью")
                .setItems(actions, (d, which) -> {
                    try {
                        JSONObject body = new JSONObject().put("id", event.optString("id"));
                        body.put(which == 0 ? "pinned" : which == 1 ? "important" : "hidden",
                                which == 0 ? !event.optBoolean("pinned")
                                        : which != 1 || !event.optBoolean("important"));
                        request("/news/admin/event", body, generation, r -> home());

                    } catch (Exception e) {
                        activity.error(Api.message(e));

                    }

                }).show();

    }

    /**
     * Source management screen; back returns to settings. A status without a settings object makes
     * getJSONObject throw, which request() turns into failure().
     */
    void admin() {
        frame("Управление новостями", this::settings);
        activity.screen = "news-admin";
        ScrollView scroller = new ScrollView(activity);
        list = activity.col();
        scroller.addView(list);
        activity.root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        skeleton();
        request("/news/admin/status", null, generation, status -> {
            list.removeAllViews();
            notice("Свободно на диске: " + status.optLong("free_mb")
                    + " МБ. Фото-кеш: лимит "
                    + status.getJSONObject("settings").optInt("media_limit_mb")
                    + " МБ.");
            list.addView(activity.button("Добавить источник", true,
                    () -> sourceEditor(new JSONObject())));
            list.addView(activity.button("Проверить источники сейчас", false,
                    () -> request("/news/admin/collect", new JSONObject(),
                            generation,
                            r -> activity.error("Проверка поставлена в очередь"))));
            list.addView(activity.button("Количество, интервалы и разделы", false,
                    () -> settingsEditor(status.optJSONObject("settings"))));

            JSONArray sources = status.optJSONArray("sources");
            if (sources != null) for (int i = 0; i < sources.length(); i++) {
                // A non-object entry makes getJSONObject throw and stops the list through
                // failure().
                JSONObject source = sources.getJSONObject(i);
                String enabled = source.optBoolean("enabled") ? "Включён" : "Отключён";
                list.addView(activity.button(source.optString("name") + " · " + enabled,
                        false, () -> sourceEditor(source)));
                if (!source.optString("error").isEmpty())
                    notice("Последняя проверка: " + source.optString("error"));
                activity.space(list, 6);

            }
            JSONArray jobs = status.optJSONArray("jobs");
            if (jobs != null && jobs.length() > 0)
                notice("Последняя задача: " + jobs.getJSONObject(0).optString("state"));

        });

    }

    /**
     * Edits or creates a source in a dialog. The positive button's listener is replaced after
     * show, so parse errors keep the dialog open. The body copies the source and then overrides
     * format, content mode, name, URL, priority, category and enabled.
     */
    void sourceEditor(JSONObject source) {
        LinearLayout box = activity.col();
        activity.pad(box, 16);
        EditText name = activity.field(box, "Название", false);
        EditText url = activity.field(box, "HTTPS-адрес раздела сайта", false);
        EditText priority = activity.field(box, "Приоритет 0–100", false);
        name.setText(source.optString("name"));
        url.setText(source.optString("url"));
        priority.setText("" + source.optInt("priority", 50));
        priority.setInputType(InputType.TYPE_CLASS_NUMBER);
        Spinner category = new Spinner(activity);
        JSONArray categories = config.optJSONArray("categories");
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        if (categories != null) for (int i = 0; i < categories.length(); i++) {
            JSONObject item = categories.optJSONObject(i);
            titles.add(item.optString("title"));
            ids.add(item.optString("id"));

        }
        category.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, titles));
        // An unknown or missing category gives index -1, clamped to the first entry.
        category.setSelection(Math.max(0, ids.indexOf(source.optString("category"))));
        box.addView(category);
        CheckBox enabled = new CheckBox(activity);
        enabled.setText("Источник включён");
        enabled.setTextColor(activity.TEXT);
        enabled.setChecked(source.optBoolean("enabled", false));
        box.addView(enabled);
        AlertDialog dialog = activity.dialog()
                .setTitle("Источник новостей").setView(box)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                request("/news/admin/source", new JSONObject(source.toString())
                                .put("format", "website")
                                .put("content_mode",
                                        source.optString("content_mode",
                                                "website_candidate"))
                                .put("name", name.getText().toString())
                                .put("url", url.getText().toString())
                                .put("priority", Integer.parseInt(priority.getText().toString()))
                                .put("category", ids.get(category.getSelectedItemPosition()))
                                .put("enabled", enabled.isChecked()), generation,
                        r -> {
                            dialog.dismiss();
                            admin();

                        });

            } catch (Exception e) {
                activity.error("Проверьте название, адрес и приоритет");

            }

        }));
        // Delete is offered only for a source that already has an id; success closes the editor
        // and reloads the admin screen.
        if (!source.optString("id").isEmpty())
            box.addView(activity.button("Удалить источник", false, () -> activity.dialog()
                    .setMessage("Убрать источник из дальнейшей загрузки? "
                            + "Указания авторства старых новостей сохранятся.")
                    .setPositiveButton("Удалить", (d, i) -> request("/news/admin/delete-source",
                            object("id", source.optString("id")), generation,
                            r -> {
                                dialog.dismiss();
                                admin();

                            }))
                    .setNegativeButton("Отмена", null).show()));
        dialog.show();

    }

    /**
     * Number and switch fields are built from parallel key/title arrays and read back by the same
     * index. The standard positive button closes the dialog even when parsing fails.
     */
    void settingsEditor(JSONObject current) {
        LinearLayout box = activity.col();
        activity.pad(box, 16);
        box.addView(activity.label("По одной публикации в каждом разделе каждые "
                + "20 минут, без уведомлений", 14, activity.MUTED));
        String[] numbers = {"media_limit_mb"};

        String[] numberTitles = {"Лимит фото-кеша, МБ"};

        ArrayList<EditText> fields = new ArrayList<>();
        for (int i = 0; i < numbers.length; i++) {
            EditText field = activity.field(box, numberTitles[i], false);
            field.setText("" + current.optInt(numbers[i]));
            field.setInputType(InputType.TYPE_CLASS_NUMBER);
            fields.add(field);

        }
        String[] switches = {"enabled"};

        String[] switchTitles = {"Новости включены"};

        ArrayList<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < switches.length; i++) {
            CheckBox check = new CheckBox(activity);
            check.setText(switchTitles[i]);
            check.setTextColor(activity.TEXT);
            check.setChecked(current.optBoolean(switches[i]));
            boxes.add(check);
            box.addView(check);

        }
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(box);
        activity.dialog().setTitle("Новости и хранение").setView(scroller)
                .setPositiveButton("Сохранить", (d, i) -> {
                    try {
                        JSONObject body = new JSONObject();
                        for (int f = 0; f < numbers.length; f++)
                            body.put(numbers[f], Integer.parseInt(fields.get(f).getText().toString()));
                        for (int s = 0; s < switches.length; s++)
                            body.put(switches[s], boxes.get(s).isChecked());
                        request("/news/admin/settings", body, generation, r -> admin());

                    } catch (Exception e) {
                        activity.error("Проверьте числовые значения");

                    }

                }).setNegativeButton("Отмена", null).show();

    }

    /**
     * Shows only the first image whose path is /news/media/ followed by 64 lowercase hex
     * characters; if none matches, no image is added.
     */
    void cover(JSONObject event, LinearLayout parent, int height) {
        JSONArray loadedImages = event.optJSONArray("images");
        if (loadedImages == null) return;
        for (int i = 0; i < loadedImages.length(); i++) {
            JSONObject loadedImage = loadedImages.optJSONObject(i);
            String path = loadedImage != null ? loadedImage.optString("path") : "";
            if (path.matches("/news/media/[a-f0-9]{64}")) {
                photo(loadedImage, parent, height);
                return;

            }

        }

    }

    /**
     * The object passed as event here is one image entry. A memory-cache hit is set at once;
     * otherwise the bitmap is downloaded on a worker. Only if the image's tag still equals path is
     * it set.
     */
    void photo(JSONObject event, LinearLayout parent, int height) {
        if (event == null) return;
        String path = event.optString("path");
        if (path.isEmpty()) {
            if (event.optString("origin").equals("thematic"))
                parent.addView(activity.label(event.optString("caption"),
                        12, activity.MUTED));
            return;

        }
        ImageView image = new ImageView(activity);
        image.setTag(path);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(activity.shape(ThemeBackdrop.mix(activity.CARD, activity.GREEN, .15f), 16));
        image.setClipToOutline(true);
        image.setContentDescription(event.optString("caption", "Фотография из новости"));
        parent.addView(image, new LinearLayout.LayoutParams(-1, activity.dp(height)));
        Bitmap existing = images.get(path);
        if (existing != null) image.setImageBitmap(existing);
        else submit(() -> {
            try {
                Bitmap loaded = download(path);
                ui.post(() -> {
                    if (!closed && account.equals(activity.vault.nick()) && path.equals(image.getTag()))
                        image.setImageBitmap(loaded);

                });

            } catch (Exception e) {
                ui.post(() -> {
                    if (!closed) image.setContentDescription("Фотография временно недоступна");

                });

            }

        });
        activity.space(parent, 10);

    }

    /**
     * Synchronized so concurrent workers cannot write the same file at once. Order: path check,
     * memory cache, disk file, then network without proxy or redirects, using the api's SSL
     * factory and a bearer token. Bytes are decoded before being written, so undecodable data
     * never reaches disk.
     */
    synchronized Bitmap download(String path) throws Exception {
        if (!path.matches("/news/media/[a-f0-9]{64}")) throw new SecurityException("Invalid news media path");
        Bitmap cached = images.get(path);
        if (cached != null) return cached;
        File directory = new File(activity.getCacheDir(), "news-images");
        directory.mkdirs();
        // The file name is the 64-character hex part of the path plus ".webp".
        File file = new File(directory, path.substring(path.lastIndexOf('/') + 1) + ".webp");
        if (!file.exists()) {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(activity.api.url() + path)
                    .openConnection(Proxy.NO_PROXY);
            connection.setSSLSocketFactory(activity.api.factory());
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Authorization", "Bearer " + activity.vault.token());
            try {
                if (connection.getResponseCode() != 200) throw new IOException("News image unavailable");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream source = connection.getInputStream()) {
                    byte[] block = new byte[8192];
                    int read;
                    while ((read = source.read(block)) != -1) {
                        // Stops past 300,000 bytes: with 295,000 buffered, a further 8,192-byte
                        // read makes 303,192 and aborts.
                        if (body.size() + read > 300_000) throw new IOException("Image too large");
                        body.write(block, 0, read);

                    }

                }
                byte[] data = body.toByteArray();
                Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (decoded == null) throw new IOException("Invalid news image");
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(data);

                }
                images.put(path, decoded);
                cleanup(directory);
                return decoded;

            } finally {
                connection.disconnect();

            }

        }
        // An unreadable disk file is deleted so the next call downloads it again.
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (decoded == null) {
            file.delete();
            throw new IOException("Expired news image");

        }
        images.put(path, decoded);
        return decoded;

    }

    /**
     * Walks files from oldest modification on, deleting each while the total exceeds 32 MiB
     * (33,554,432 bytes) or the file is older than five days. A failed delete does not lower the
     * total, so the next file is also considered for removal.
     */
    void cleanup(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
        long used = 0;
        for (File item : files) used += item.length();
        for (File item : files) if (used > 32L * 1024 * 1024
                || item.lastModified() < System.currentTimeMillis() - 5L * 24 * 60 * 60 * 1000) {
            long size = item.length();
            if (item.delete()) used -= size;

        }

    }

    /**
     * The kind field chooses the player; any other kind goes to an external browser through
     * external().
     */
    void video(JSONObject event) {
        String url = event.optString("url");
        if (event.optString("kind").equals("youtube")) YouTubeBrowser.open(activity, url);
        else if (event.optString("kind").equals("mp4"))
            activity.startActivity(new Intent(activity, NewsVideoActivity.class).putExtra("url", url));
        else external(url);

    }

    /**
     * Requires an exactly lower-case "https" scheme, a host and no user info; any failure,
     * including no activity able to handle the intent, shows one error.
     */
    void external(String text) {
        try {
            Uri uri = Uri.parse(text);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) throw new Exception();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));

        } catch (Exception e) {
            activity.error("Не удалось открыть источник");

        }

    }

    /**
     * Appends to the current list, so callers must have set list first.
     */
    void notice(String text) {
        TextView view = activity.label(text, 14, activity.MUTED);
        view.setPadding(0, activity.dp(8), 0, activity.dp(10));
        list.addView(view);

    }

    /**
     * Retry reloads the feed on the feed screen and rebuilds home from any other screen.
     */
    void failure(String text) {
        removeSkeleton();
        notice(text);
        list.addView(activity.button("Повторить", false, () -> {
            if (activity.screen.equals("news-feed")) load(false);
            else home();

        }));

    }

    /**
     * Three placeholder blocks in a holder tagged news-loading, which removeSkeleton() and
     * returnToFeed() look for. The pulse fades between 45 % and 100 % in 650 ms each way, starting
     * on attach and cancelled on detach.
     */
    void skeleton() {
        if (list == null) return;
        LinearLayout holder = activity.col();
        holder.setTag("news-loading");
        for (int i = 0; i < 3; i++) {
            View card = new View(activity);
            card.setBackground(activity.shape(ThemeBackdrop.mix(activity.CARD, activity.GREEN, .12f), 20));
            holder.addView(card, new LinearLayout.LayoutParams(-1, activity.dp(110)));
            activity.space(holder, 12);

        }
        list.addView(holder);
        if (Notices.prefs(activity).getBoolean("animations", true)) {
            ObjectAnimator pulse = ObjectAnimator.ofFloat(holder, "alpha", .45f, 1f);
            pulse.setDuration(650);
            pulse.setRepeatCount(ObjectAnimator.INFINITE);
            pulse.setRepeatMode(ObjectAnimator.REVERSE);
            holder.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attachedView) {
                    pulse.start();

                }

                @Override
                public void onViewDetachedFromWindow(View detachedView) {
                    pulse.cancel();

                }

            });
            // Starts the pulse at once when the holder is already attached, since that attach
            // happened before the listener was added.
            if (holder.isAttachedToWindow()) pulse.start();

        }

    }

    void removeSkeleton() {
        if (list == null) return;
        View loading = list.findViewWithTag("news-loading");
        if (loading != null) list.removeView(loading);

    }

    /**
     * Returns false outside news screens so the caller handles back itself. On the catalog,
     * generation is bumped before leaving so a pending config result is dropped.
     */
    boolean back() {
        if (!activity.screen.startsWith("news")) return false;
        if (activity.screen.equals("news")) {
            generation++;
            Entertainment.show(activity);
        } else if (activity.screen.equals("news-article")) returnToFeed();
        else if (activity.screen.equals("news-feed")) catalogBack();
        else home();
        return true;

    }

    /**
     * Saves the position before closed is set, then bumps generation so queued results fail
     * valid(). It interrupts workers, drops every posted callback and empties the bitmap cache.
     * The instance is not reused; open() builds a new one.
     */
    void close() {
        rememberPosition();
        readerReturn = null;
        closed = true;
        generation++;
        cancelFocusRefresh();
        feedRefreshPending = false;
        jobs.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        images.evictAll();

    }

}
