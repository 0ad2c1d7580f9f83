/*
 * Runs the app's only activity. It picks the first screen from the stored account, rebuilds whole
 * screens in code on each navigation, and sends intents, activity results and change broadcasts to
 * the matching screen. base() resets the per-screen fields (composer, chat key, lists, back
 * action) before a screen adds its views to root, so every screen method starts with it. refresh()
 * and refreshAppearance() decide what to rebuild from the screen name. Network calls and vault
 * writes run on the serial work queue, or on the sending queue for media, and their results come
 * back through runOnUiThread; most of those callbacks first check that vault still holds the
 * account that started the job.
 */
package chat.oldy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher activity and the hub of every screen. Screens are built in code: base() starts a
 * fresh root, the other classes fill it through the helpers below, and the palette fields follow
 * the chosen theme.
 */
public final class MainActivity extends Activity {
    /** Background job that may throw; task() and mediaSendTask() show the failure to the user. */
    interface Task { void run() throws Exception; }

    /**
     * The current account's store. It is replaced on sign-up and sign-out, so background jobs
     * capture it in a local variable and compare that with this field before they touch the UI.
     */
    Vault vault;
    /**
     * Server client. Each call is given the token of the account captured by its caller, not read
     * from vault at run time, so a queued request keeps the identity it started with.
     */
    Api api;
    /** Serial: callers rely on jobs running in the order they were queued. */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    /** Outgoing media runs on its own queue so a long upload does not hold up other work. */
    final ExecutorService sending = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler for posted and delayed UI steps, such as the delayed jump in route() and
     * the quiet-label binding in chats().
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /** Decoded bitmaps, budgeted by bytes (24 MiB). */
    final LruCache<String, Bitmap> mediaCache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Each entry is counted by its bitmap's allocated bytes, so the limit bounds memory rather
        // than the number of images; entries past the budget are evicted least recently used
        // first.
        protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * resumed is true between onResume and onPause.
     */
    boolean resumed, policyDialog;
    NotificationSetup notificationSetup;
    NewsUi news;
    PeerNames peerNames;
    Presence presence;
    /**
     * App-internal change broadcast receiver. It is registered in onCreate and unregistered in
     * onDestroy, so it refreshes the screen only while this activity exists.
     */
    BroadcastReceiver changes;

    /**
     * Palette of the current theme, filled by colors(). The UI-kit helpers read these fields when
     * they build a view, so views built before a theme change keep the old colors until their
     * screen is rebuilt.
     */
    int TEXT, MUTED, GREEN, CARD, BG, INK;
    /**
     * True when the theme's mode is light. It picks the alert dialog style and the color of the
     * sign-up refusal text.
     */
    boolean light;

    /**
     * Top layout of the current screen, replaced by each base() call. Callbacks compare it with a
     * saved reference to tell whether the user has left the screen they belong to.
     */
    LinearLayout root;
    /**
     * screen names the current view and drives refresh(), onBackPressed() and refreshAppearance().
     * settingsSection is read by refreshAppearance() to choose which settings page to rebuild.
     */
    String screen = "", settingsSection = "";
    /**
     * The sheet last opened by sheet(), or null after it is dismissed.
     */
    Dialog activeSheet;
    /** Back action of the current title bar; null where system back leaves the app. */
    Runnable back;
    /**
     * Container of chat rows. It is non-null only while the chats screen is built, and
     * renderChatList() uses that as its guard.
     */
    LinearLayout chatList;

    /** The key of the open chat ("" when none). */
    String chat = "", mediaTarget = "";
    /**
     * Parts of the open chat, created by openChat() and set to null by base(). Methods that use
     * them return early when they are null, so late callbacks after leaving the chat do nothing.
     */
    LinearLayout content, pinBar, emojiPanel, replyBar;
    /**
     * Wraps the chat's scroll view and content. renderMessages() brackets every rebuild with its
     * beforeRender and afterRender calls.
     */
    ChatScroll chatScroll;
    EditText compose;
    /**
     * replyTo is the message the next send() will quote. It is set from the message menu, shown by
     * renderReply(), and cleared by send(), the bar's close button or base().
     */
    JSONObject replyTo, selectedMessage;
    View selectionBar, selectionHeader;
    /**
     * Index into MotionEmoji.GLYPHS of the last animated face inserted, or -1. send() attaches it
     * only while that glyph is still in the text, so deleting the face also drops its style.
     */
    int selectedMotion = -1;
    VoiceCapture voice;
    /**
     * The hold-to-record gesture in progress and its view. onPause() and base() cancel it, so a
     * recording does not outlive the screen or the app's visibility.
     */
    VoiceGesture heldVoice;
    View heldVoiceView;
    /**
     * Cache of rendered message rows. It is cleared whenever a chat opens and when the account
     * changes, so rows of one chat or account are never reused in another.
     */
    final MessageRows rows = new MessageRows();
    /**
     * Draft store and the vault it was built for. drafts() rebuilds the store when vault is a
     * different object.
     */
    DraftStore drafts;
    Vault draftOwner;
    /** The creator-video sheet waiting for a cover image (request 39). */
    VideoPublish videoPublish;

    /**
     * Setup order matters. The vault is loaded first because colors, home() and route() depend on
     * the account. The change receiver is registered before any screen exists, and home() builds a
     * screen before route() handles the launch intent, so an intent can replace the default
     * screen.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ReferenceDesign.init(this);
        // If the stored account cannot be loaded, a guest vault is used and shared with the
        // service, so startup continues and home() decides what to show from its token.
        try { vault = ChatService.vault(this); }
        catch (Exception e) { vault = ChatService.shared = Vault.guest(this); }
        api = new Api(this);
        colors();
        peerNames = new PeerNames(this);
        presence = new Presence(this);
        changes = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { refresh(); }
        };
        // Not exported: only this app's own broadcasts of this action reach the receiver, and each
        // one makes refresh() re-read the vault.
        ContextCompat.registerReceiver(this, changes, new IntentFilter("chat.oldy.CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        home();
        route(getIntent());
    }

    /** First run shows the theme welcome, a signed-out start the sign-up form, otherwise the chats. */
    void home() {
        // LegalCenter.check runs only for a signed-in user and only after the chat list is built,
        // so anything it shows sits over that screen.
        if (ThemeWelcome.needed(this)) ThemeWelcome.show(this);
        else if (vault.token().isEmpty()) auth(false);
        else {
            chats();
            LegalCenter.check(this);
        }
    }

    /**
     * setIntent keeps getIntent() in step with the newest intent, so the extras that route()
     * removes are removed from the intent the activity holds. A later getIntent() does not replay
     * them.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent);
    }

    /** Handles the intents aimed at this activity; each handled extra is removed so it runs once. */
    void route(Intent intent) {
        // route() is called from both onCreate and onNewIntent, so every handled extra must be
        // removed or it would run again.
        if (intent == null) return;
        // These three handlers run even when signed out. The first one that claims the intent ends
        // routing; the rest are not asked.
        if (GalleryShare.handle(this, intent) || IdentityQr.handle(this, intent) || OldiWidgets.handle(this, intent)) return;
        // Every remaining extra needs an account. While signed out they are not removed and stay
        // in the intent.
        if (vault.token().isEmpty()) return;
        try {
            String target = intent.getStringExtra("chat");
            if (target != null && !target.isEmpty()) {
                String account = intent.getStringExtra("reminder_account"), message = intent.getStringExtra("message");
                // Removed before the account check, so a reminder meant for another account is
                // still used up and is not opened again later.
                intent.removeExtra("chat");
                // A reminder of another account is not opened in this one.
                if (account != null && !account.equals(vault.nick())) return;
                openChat(target);
                // A fixed 250 ms wait lets openChat's rows reach the layout before jump() looks up
                // the message row by its tag. If the row is still missing, jump() shows a toast.
                if (message != null) ui.postDelayed(() -> jump(message), 250);
            } else if (intent.getBooleanExtra("show_news", false)) {
                intent.removeExtra("show_news");
                String account = intent.getStringExtra("news_account");
                // A news request for another account is used up but not shown; a request with no
                // account shows news in the current one.
                if (account == null || account.equals(vault.nick())) NewsUi.open(this);
            } else if (intent.getBooleanExtra("delivery_settings", false)) {
                intent.removeExtra("delivery_settings");
                CallDeliverySettings.show(this);
            } else if (intent.getBooleanExtra("floating_settings", false)) {
                intent.removeExtra("floating_settings");
                FloatingChatService.manage(this);
            } else if (intent.getBooleanExtra("show_home", false)) {
                intent.removeExtra("show_home");
                chats();
            } else if (intent.getBooleanExtra("show_updates", false)) {
                intent.removeExtra("show_updates");
                Updates.check(this, true);
            } else if (intent.hasExtra("video_tab")) {
                String tab = intent.getStringExtra("video_tab");
                intent.removeExtra("video_tab");
                VideoLibraryUi.show(this, tab);
            } else if (intent.hasExtra("share_youtube")) {
                String url = intent.getStringExtra("share_youtube");
                intent.removeExtra("share_youtube");
                // The link travels as a plain text payload through the chat picker, the same shape
                // a forwarded text message has.
                ChatSharing.choose(this, new JSONObject().put("kind", "text").put("text", url));
            } else if (intent.hasExtra("watch_youtube")) {
                String url = intent.getStringExtra("watch_youtube");
                intent.removeExtra("watch_youtube");
                YouTubeTogether.invite(this, url);
            }
        } catch (Exception e) {
            // JSON building and handler failures end as a dialog; the intent's remaining extras
            // are left as they are.
            error(Api.message(e));
        }
    }

    /**
     * Delivery restore and notification setup need an account, so they start only when a token
     * exists. Update checks and refresh() run either way, and refresh() picks up vault changes
     * that arrived while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        peerNames.start();
        presence.start();
        if (!vault.token().isEmpty()) {
            DeliveryRestoreJob.start(this, "activity");
            NotificationSetup.resume(this);
        }
        Updates.onResume(this);
        refresh();
    }

    @Override
    protected void onPause() {
        // resumed is cleared first. The draft is saved so typed text survives leaving the app
        // without navigating, and a held voice gesture is cancelled so recording stops when the
        // app goes to the background.
        resumed = false;
        saveDraft();
        if (heldVoice != null) heldVoice.cancel(heldVoiceView);
        peerNames.stop();
        presence.stop();
        super.onPause();
    }

    /**
     * The receiver is unregistered and any open sheet dismissed before the queues shut down.
     * shutdown() lets queued jobs finish but accepts no new ones. Their late runOnUiThread
     * callbacks can still call error(), which returns for a finishing or destroyed activity.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(changes);
        if (activeSheet != null && activeSheet.isShowing()) activeSheet.dismiss();
        peerNames.close();
        presence.stop();
        if (news != null) news.close();
        work.shutdown();
        sending.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: clear a message selection, let the news view consume
        // it, run the title bar's action, return to the chat list, and only then the system
        // default.
        if (!MessageSelection.selected(this).isEmpty()) { MessageSelection.clear(this); return; }
        if (news != null && news.back()) return;
        if (back != null) { back.run(); return; }
        // Screens without a title bar (entertainment, services …) go back to the chat list.
        if (!vault.token().isEmpty() && !screen.equals("chats") && !screen.equals("auth")) { chats(); return; }
        super.onBackPressed();
    }

    /** Re-reads the screen that shows vault data after a change broadcast. */
    void refresh() {
        // Only the chat and chat-list screens follow vault changes. Other screens keep what they
        // showed until they are rebuilt.
        if (screen.equals("chat")) renderMessages();
        else if (screen.equals("chats")) renderChatList();
    }

    // ---- palette and appearance ----

    void colors() {
        // GREEN and BG come from columns 3 and 1 of the theme's color row. The status bar,
        // navigation bar and decor view take BG, so the gaps around root match the theme.
        int theme = ThemePresets.current(this);
        light = ThemePresets.MODES[theme].equals("light");
        TEXT = ThemePresets.text(theme);
        MUTED = ThemePresets.muted(theme);
        CARD = ThemePresets.glass(theme);
        GREEN = ThemePresets.COLORS[theme][3];
        BG = ThemePresets.COLORS[theme][1];
        INK = ThemePresets.ink(theme);
        Window window = getWindow();
        window.setStatusBarColor(BG);
        window.setNavigationBarColor(BG);
        window.getDecorView().setBackgroundColor(BG);
    }

    /** Re-applies the theme: recomputes the palette and rebuilds the screens that read it. */
    void refreshAppearance() {
        // Only the listed screens are rebuilt with the new palette; any other screen is just
        // redrawn and keeps its old colors until the next navigation. Reopening the chat goes
        // through base(), which saves the draft, and openChat() then restores it, so typed text
        // survives a theme change.
        colors();
        if (screen.equals("chat") && !chat.isEmpty()) openChat(chat);
        else if (screen.equals("chats")) chats();
        else if (screen.equals("theme-welcome")) ThemeWelcome.show(this);
        else if (screen.equals("settings") && settingsSection.equals("appearance")) ThemeStudio.show(this);
        else if (screen.equals("settings") && settingsSection.isEmpty()) SettingsHome.show(this);
        else if (root != null) root.invalidate();
    }

    // ---- the UI kit ----

    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout col() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Every text goes through I18n.t before display, so callers pass the source strings seen
     * throughout this class. sp is the text size in scaled pixels.
     */
    TextView label(String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(I18n.t(text));
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Primary buttons get the accent fill with INK text, others the card fill with TEXT. The click
     * is wrapped so callers pass a plain Runnable; auth() later replaces this listener with its
     * own.
     */
    Button button(String text, boolean primary, Runnable click) {
        Button view = new Button(this);
        view.setText(I18n.t(text));
        view.setAllCaps(false);
        view.setTextSize(15);
        view.setTextColor(primary ? INK : TEXT);
        view.setBackground(shape(primary ? GREEN : CARD, 16));
        view.setMinHeight(dp(48));
        view.setPadding(dp(16), dp(10), dp(16), dp(10));
        view.setOnClickListener(v -> click.run());
        return view;
    }

    /**
     * The text becomes only the content description, so the icon-only button keeps a spoken label
     * for accessibility.
     */
    View iconButton(String icon, String text, Runnable click) {
        UiIcon view = new UiIcon(this, icon, TEXT);
        view.setContentDescription(I18n.t(text));
        view.setBackground(shape(CARD, 15));
        view.setFocusable(true);
        view.setOnClickListener(v -> click.run());
        return view;
    }

    /**
     * -1 is MATCH_PARENT: a full-width empty view whose height is given in dp.
     */
    void space(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(-1, dp(height)));
    }

    void pad(View view, int value) { view.setPadding(dp(value), dp(value), dp(value), dp(value)); }

    /**
     * Full width (-1) with wrapped height (-2), so long text wraps inside the parent instead of
     * widening it.
     */
    void paragraph(LinearLayout parent, String text) {
        TextView view = label(text, 14, MUTED);
        view.setLineSpacing(dp(2), 1f);
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Adds the field to parent; secret hides the typed text. */
    EditText field(LinearLayout parent, String hint, boolean secret) {
        EditText input = new EditText(this);
        input.setHint(I18n.t(hint));
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setBackground(shape(CARD, 14));
        pad(input, 12);
        // The password variation hides typed characters; without secret the EditText keeps its
        // default input type.
        if (secret) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    /** A switch bound to a boolean in the app settings. */
    void toggle(LinearLayout parent, String title, String key, boolean initial) {
        // The stored value, or initial when none is stored, sets the switch. Each change is
        // written back with apply(), which saves asynchronously and does not block the UI.
        Switch view = new Switch(this);
        view.setTag("toggle-" + key);
        view.setText(I18n.t(title));
        view.setTextColor(TEXT);
        view.setTextSize(15);
        view.setMinHeight(dp(52));
        pad(view, 12);
        view.setChecked(Notices.prefs(this).getBoolean(key, initial));
        view.setOnCheckedChangeListener((b, on) -> Notices.prefs(this).edit().putBoolean(key, on).apply());
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    Drawable glass(int radius) {
        GradientDrawable drawable = shape(CARD, radius);
        // Keeps GREEN's RGB bits and replaces its alpha with 0x40, a one-quarter-opaque outline;
        // for example 0xFF4CAF50 becomes 0x404CAF50.
        drawable.setStroke(dp(1), (GREEN & 0xFFFFFF) | 0x40000000);
        return drawable;
    }

    /** For example 1536 gives "1.5 КБ". */
    String size(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        String[] units = {"КБ", "МБ", "ГБ", "ТБ"};
        double value = bytes;
        int unit = -1;
        // Divides by 1024 until the value is under 1024 or the last unit is reached. For
        // 5,000,000: 4882.8 (КБ), then 4.77 (МБ), shown as "4.8 МБ". Locale.ROOT keeps the decimal
        // point a dot on any device locale.
        while (value >= 1024 && unit < units.length - 1) { value /= 1024; unit++; }
        return String.format(Locale.ROOT, "%.1f %s", value, I18n.t(units[unit]));
    }

    /** Member count of a room: subscribers for a channel, participants for a group. */
    String audience(JSONObject room) {
        // A room without a members array counts as zero, giving "0 участников" or "0 подписчиков".
        JSONArray members = room.optJSONArray("members");
        int count = members == null ? 0 : members.length();
        return room.optString("kind").equals("channel")
                ? count + " " + I18n.t(plural(count, "подписчик", "подписчика", "подписчиков"))
                : count + " " + I18n.t(plural(count, "участник", "участника", "участников"));
    }

    /** Russian plural: 1 участник, 3 участника, 11 участников, 21 участник. */
    static String plural(int count, String one, String few, String many) {
        // The 11–14 check comes first because 11 to 14 end in 1 to 4 yet take the many form. For
        // example 112 has tens 12, so many; 102 has tens 2 and last 2, so few; 101 gives one.
        int tens = count % 100, last = count % 10;
        if (tens >= 11 && tens <= 14) return many;
        return last == 1 ? one : last >= 2 && last <= 4 ? few : many;
    }

    /** Time of a message (date too when not today) and, for own messages, the delivery mark. */
    String messageTime(JSONObject message) {
        long time = MessageTimeline.time(message);
        Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // Today means the same year and day of year in the device's calendar. Older messages show
        // day and month but no year, so a message from last year shows only its date and time.
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        String label = new SimpleDateFormat(today ? "HH:mm" : "dd.MM HH:mm", Locale.ROOT).format(new Date(time));
        if (!message.optBoolean("out")) return label;
        String status = message.optString("status");
        // Pending or uploading shows a clock, failed or upload_failed a warning sign, and any
        // other status, including an empty one, a check mark.
        return label + (status.equals("pending") || status.equals("uploading") ? " ◷" : status.equals("failed") || status.equals("upload_failed") ? " ⚠" : " ✓");
    }

    // ---- screens, sheets and messages ----

    /** Starts a new screen: leaves the open chat, makes a fresh root and shows it. */
    void base(String name) {
        // Order matters: the selection and the voice gesture are cleared and the draft saved while
        // chat and compose still point at the old chat. Nulling them first would make saveDraft()
        // return and lose the text.
        if (!MessageSelection.selected(this).isEmpty() || selectionBar != null) MessageSelection.clear(this);
        if (heldVoice != null) heldVoice.cancel(heldVoiceView);
        saveDraft();
        // Nulling these fields is what makes late callbacks such as renderMessages, renderReply,
        // jump and toggleEmoji return early once the user has left a chat.
        compose = null; content = null; chatScroll = null; pinBar = null; emojiPanel = null; replyBar = null;
        replyTo = null; chatList = null; back = null;
        chat = "";
        selectedMotion = -1;
        screen = name;
        // A new root on every navigation; the previous screen's views go with the old root and are
        // not reused.
        ThemeLayout layout = new ThemeLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFitsSystemWindows(true);
        layout.setPadding(dp(8), dp(6), dp(8), dp(6));
        root = layout;
        setContentView(root);
    }

    /** Title bar with a back button, placed as the next child of root; back is also system back. */
    void title(String text, Runnable action) {
        // Storing the action in back makes system back do the same as the on-screen arrow. base()
        // clears back, so a screen without a title bar falls to the later cases in
        // onBackPressed().
        back = action;
        LinearLayout bar = row();
        bar.setTag("screen-title");
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(iconButton("back", "Назад", action), new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView name = label(text, 20, TEXT);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(dp(12), 0, 0, 0);
        bar.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
    }

    /** Shows body in a titled sheet; the previous sheet closes and the new one is activeSheet. */
    void sheet(String title, View body) {
        // Only one sheet at a time: opening a new one dismisses the shown one first.
        if (activeSheet != null && activeSheet.isShowing()) activeSheet.dismiss();
        LinearLayout frame = col();
        frame.setTag("sheet");
        pad(frame, 16);
        // The sheet frame uses BG with its alpha forced to fully opaque, so a translucent theme
        // background stays solid behind the sheet's text.
        frame.setBackground(shape((BG & 0xFFFFFF) | 0xFF000000, 24));
        TextView heading = label(title, 18, TEXT);
        heading.setTypeface(null, Typeface.BOLD);
        frame.addView(heading);
        space(frame, 10);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        frame.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(frame);
        // A transparent window background lets the frame's rounded corners show instead of the
        // dialog's default rectangle.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is compared with activeSheet, so dismissing an old sheet after a new one has
        // opened leaves activeSheet pointing at the new one.
        dialog.setOnDismissListener(d -> { if (activeSheet == dialog) activeSheet = null; });
        activeSheet = dialog;
        dialog.show();
        DeviceUi.dialog(this, dialog, true);
    }

    /**
     * The alert style follows the theme's light flag, so confirmations and notices match the
     * screen behind them.
     */
    AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, light ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    /** Shows a message (errors and plain notices alike); called on the UI thread. */
    void error(String message) {
        // Background jobs can finish after the activity has closed, and showing a dialog on a
        // finished activity fails, so the message is dropped instead.
        if (isFinishing() || isDestroyed()) return;
        dialog().setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Jobs on work run one at a time in the order they were submitted. For example, a vault write
     * queued before a render request finishes first.
     */
    void task(Task job) {
        run(work, job);
    }

    void mediaSendTask(Task job) {
        run(sending, job);
    }

    /**
     * Any Exception from the job, including server failures, becomes a dialog on the UI thread via
     * Api.message. Throwables that are not Exceptions are not caught here.
     */
    void run(ExecutorService queue, Task job) {
        queue.execute(() -> {
            try { job.run(); }
            catch (Exception e) { runOnUiThread(() -> error(Api.message(e))); }
        });
    }

    // ---- sign-up ----

    /**
     * The sign-up form. switching is true when another account is added from a signed-in one, so
     * the form gets a way back; after the first run or an erase it is false.
     */
    void auth(boolean switching) {
        // With switching a title bar leads back to the chats. Without it, back falls through
        // onBackPressed() to the system default, because the auth screen is excluded from the
        // return to chats.
        base("auth");
        if (switching) title("Новый аккаунт", this::chats);
        ScrollView scroll = new ScrollView(this);
        LinearLayout form = col();
        pad(form, 12);
        scroll.addView(form);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        form.addView(new BrandMark(this, light), new LinearLayout.LayoutParams(-1, dp(64)));
        space(form, 8);
        TextView heading = label("Регистрация в Oldi", 24, TEXT);
        heading.setTypeface(null, Typeface.BOLD);
        form.addView(heading);
        space(form, 6);
        paragraph(form, "Выбери ник — по нему тебя найдут друзья. Ключи шифрования создаются на этом телефоне.");
        space(form, 12);
        EditText handle = field(form, "Ник: латиница, цифры или _", false);
        handle.setTag("signup-handle");
        handle.setSingleLine(true);
        // The visible-password variation turns off suggestions and autocorrect, so the keyboard
        // does not alter a handle as it is typed.
        handle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        TextView status = label("", 13, MUTED);
        status.setTag("signup-handle-status");
        form.addView(status);
        space(form, 8);
        EditText name = field(form, "Имя (необязательно)", false);
        name.setTag("signup-name");
        name.setSingleLine(true);
        space(form, 12);
        CheckBox consent = LegalCenter.signup(this, form);
        space(form, 12);
        // The empty action is replaced by the listener set further down. The button exists first
        // so SignupHandle.bind can be given it.
        Button submit = button("Создать аккаунт", true, () -> {});
        submit.setTag("signup-submit");
        form.addView(submit, new LinearLayout.LayoutParams(-1, dp(54)));
        SignupHandle.bind(this, handle, status, submit);
        submit.setOnClickListener(v -> {
            // The same normalization findPeer and editRoom use: trim, drop one leading @,
            // lowercase. For example " @Anna_92 " becomes "anna_92", which passes the 3–24
            // pattern.
            String nick = handle.getText().toString().trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            // The form's own checks: a valid handle and accepted rules, before anything is sent.
            if (!nick.matches("[a-z0-9_]{3,24}")) {
                handle.setError(I18n.t("От 3 до 24 символов: латиница, цифры или _"));
                handle.requestFocus();
                return;
            }
            String version = LegalCenter.signupVersion(consent);
            // An empty version means the rules were not accepted, so nothing is sent and the
            // status line asks for consent.
            if (version.isEmpty()) {
                status.setText(I18n.t("Прими правила, чтобы продолжить"));
                return;
            }
            String display = name.getText().toString().trim();
            // Disabled so a second tap cannot queue a second sign-up while the first is pending;
            // the finally block below enables it again.
            submit.setEnabled(false);
            // The form's root is remembered so results that arrive late change the form only if it
            // is still on screen.
            LinearLayout signupRoot = root;
            task(() -> {
                try {
                    // The identity keys are created on the worker before the request. If the call
                    // fails they are not stored, and a retry creates new ones.
                    JSONObject identity = Crypto.newIdentity();
                    // The public keys go at the top level of the request, next to the sign-up fields.
                    JSONObject me = api.call("/signup", Crypto.publicProfile(identity).put("handle", nick)
                            .put("name", display.isEmpty() ? nick : display)
                            .put("accepted_version", version)
                            .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                            .put("platform", "Android " + Build.VERSION.RELEASE), "");
                    // The vault is built from the nick and token the server returns, not from the
                    // typed handle, so any change the server makes to the nick is kept.
                    Vault created = Vault.create(this, me.getString("nick"), me.getString("token"), identity);
                    // Written under the vault's monitor, the same lock the other writes in this
                    // class take on vault data.
                    synchronized (created) { created.data.put("accepted_policy", version); }
                    created.profile(me);
                    runOnUiThread(() -> signedIn(created));
                } catch (Api.Failure refused) {
                    // The server's refusal (a taken or invalid handle) is shown in the form, under the handle.
                    runOnUiThread(() -> { if (root == signupRoot) { status.setText(Api.message(refused)); status.setTextColor(light ? 0xffac3457 : 0xfffba5b5); } });
                } finally {
                    // finally runs on every outcome. Exceptions other than Api.Failure still go on
                    // to run() and show as a dialog. After a success root has changed, so the
                    // button is left alone.
                    runOnUiThread(() -> { if (root == signupRoot) submit.setEnabled(true); });
                }
            });
        });
    }

    /** Makes a freshly created account the current one and opens its chat list. */
    void signedIn(Vault created) {
        // The service shares the same vault object. Drafts and cached rows belong to the previous
        // account, so both are dropped before the chat list is built.
        vault = ChatService.shared = created;
        drafts = null;
        rows.clear();
        chats();
        DeliveryRestoreJob.start(this, "signup");
    }

    /** Signs out on this phone only; the account's history stays stored here. */
    void logoutAccount() {
        // Order matters: the sheet closes and the services stop, then saveDraft() writes the draft
        // under the old account. Only after that are the active-account file removed and a guest
        // vault swapped in; saving after the swap would build a draft store for the guest.
        if (activeSheet != null && activeSheet.isShowing()) activeSheet.dismiss();
        if (ChatService.instance != null) ChatService.instance.running = false;
        stopService(new Intent(this, ChatService.class));
        stopService(new Intent(this, FloatingChatService.class));
        saveDraft();
        new File(getFilesDir(), "active-account").delete();
        vault = ChatService.shared = Vault.guest(this);
        drafts = null;
        rows.clear();
        // Cached images of the old account are evicted, the news view is closed and all of this
        // app's notifications are cancelled before the sign-up form appears.
        mediaCache.evictAll();
        if (news != null) { news.close(); news = null; }
        getSystemService(NotificationManager.class).cancelAll();
        auth(false);
    }

    // ---- chat list ----

    void chats() {
        // A signed-out call goes to sign-up instead, so any code can use chats() as "go home".
        if (vault.token().isEmpty()) { auth(false); return; }
        base("chats");
        HomeChrome.header(this);
        TextView quiet = label("", 13, MUTED);
        quiet.setTag("chats-quiet");
        quiet.setPadding(dp(10), 0, dp(6), 0);
        quiet.setOnClickListener(v -> NotificationSheet.quiet(this));
        root.addView(quiet, new LinearLayout.LayoutParams(-1, -2));
        space(root, 4);
        SideNavigation.conversations(this);
        ScrollView scroll = new RefreshScrollView(this);
        chatList = col();
        chatList.setTag("chat-list");
        scroll.addView(chatList);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        HomeHeaderMotion.attach(this, scroll);
        renderChatList();
        SideNavigation.navigation(this, 0);
        // Posted: the label binds only once it is attached to the window.
        ui.post(() -> { if (quiet.isAttachedToWindow()) NotificationSheet.bindQuiet(this, quiet); });
        NotificationPermission.onChatStart(this);
    }

    /** Rebuilds the rows of the chat list: pinned default channel first, then newest activity. */
    void renderChatList() {
        // Returns unless the chats screen is built, since base() nulls chatList on every other
        // screen.
        if (chatList == null) return;
        chatList.removeAllViews();
        AppGuide.pinned(this, chatList);
        try {
            JSONObject data = vault.copy();
            JSONArray messages = data.optJSONArray("messages");
            if (messages == null) messages = new JSONArray();
            JSONObject rooms = data.optJSONObject("rooms");
            if (rooms == null) rooms = new JSONObject();
            // A LinkedHashSet drops duplicates: a peer found in messages, rooms and contacts still
            // gives one row.
            LinkedHashSet<String> peers = new LinkedHashSet<>();
            for (int i = 0; i < messages.length(); i++) {
                String peer = messages.getJSONObject(i).optString("peer");
                // Thread conversations never get their own row, and messages without a peer are
                // skipped.
                if (!peer.isEmpty() && !peer.startsWith("thread:")) peers.add(peer);
            }
            // Rooms and personal contacts are added even with no messages, so a new room or
            // contact shows at once.
            for (Iterator<String> it = rooms.keys(); it.hasNext(); ) peers.add("room:" + it.next());
            for (Iterator<String> it = vault.personalContacts().keys(); it.hasNext(); ) peers.add(it.next());
            // The own nick is removed, so a conversation with oneself gets no row.
            peers.remove(vault.nick());
            List<JSONObject> entries = new ArrayList<>();
            Map<String, Integer> unread = new HashMap<>();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                // Counted as unread: incoming, not marked read, and not a control or signal entry,
                // which never appear as messages.
                if (!m.optBoolean("out") && !m.optBoolean("read") && !m.optString("kind").equals("control") && !m.optString("kind").equals("signal"))
                    unread.merge(m.optString("peer"), 1, Integer::sum);
            }
            for (String peer : peers) {
                JSONObject room = peer.startsWith("room:") ? rooms.optJSONObject(Conversation.room(peer)) : null;
                // A room key seen in messages but missing from the stored rooms gets no row.
                if (peer.startsWith("room:") && room == null) continue;
                String kind = room == null ? "personal" : room.optString("kind", "group");
                // The side navigation's mode filters rows by conversation kind: personal, or the
                // room's kind with group as the default.
                if (!HomeChrome.visible(SideNavigation.mode, kind)) continue;
                JSONObject latest = MessageTimeline.latest(messages, peer);
                entries.add(new JSONObject().put("peer", peer).put("room", room == null ? JSONObject.NULL : room)
                        .put("latest", latest == null ? JSONObject.NULL : latest)
                        .put("pinned", DefaultChannel.pinned(rooms, peer))
                        .put("time", latest == null ? 0 : MessageTimeline.time(latest)));
            }
            // Pinned rows come first, then newest activity. Rows with no message have time 0 and
            // sort last in their group. For example pinned A at 100 and unpinned B at 300 and C at
            // 200 give A, B, C.
            entries.sort((a, b) -> a.optBoolean("pinned") != b.optBoolean("pinned") ? (a.optBoolean("pinned") ? -1 : 1)
                    : Long.compare(b.optLong("time"), a.optLong("time")));
            for (JSONObject entry : entries) chatRow(entry, unread.getOrDefault(entry.optString("peer"), 0));
            if (entries.isEmpty()) {
                space(chatList, 16);
                paragraph(chatList, "Здесь появятся ваши чаты. Нажмите «Найти собеседника», чтобы написать первое сообщение.");
            }
        } catch (Exception e) {
            // A failure while building the list shows its message inside the list instead of a
            // dialog.
            paragraph(chatList, Api.message(e));
        }
    }

    void chatRow(JSONObject entry, int unread) {
        String peer = entry.optString("peer");
        JSONObject room = entry.optJSONObject("room"), latest = entry.optJSONObject("latest");
        LinearLayout line = row();
        line.setTag("chat-row-" + peer);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setBackground(ReferenceDesign.chatRow(this));
        line.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Rooms use their stored avatar. A person gets one of 12 preset pictures picked from the
        // nick's hash; floorMod keeps the index in 0–11 even for negative hashes, so the same nick
        // always gets the same picture.
        String avatar = room != null ? room.optString("avatar", "preset:0") : "preset:" + Math.floorMod(peer.hashCode(), 12);
        line.addView(new Art(this, avatar), new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout text = col();
        text.setPadding(dp(12), 0, dp(8), 0);
        TextView name = label(room != null ? room.optString("title", peer) : peer, 15, TEXT);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        if (room == null) PeerNames.bind(this, name, peer);
        text.addView(name);
        // Without messages, a room shows its member count and a person shows @nick.
        TextView preview = label(latest == null ? (room != null ? audience(room) : "@" + peer) : Payload.preview(latest), 13, MUTED);
        preview.setSingleLine(true);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(preview);
        line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout side = col();
        side.setGravity(Gravity.END);
        if (latest != null) side.addView(label(messageTime(latest), 11, MUTED));
        // Online status is shown only for people, not rooms.
        if (room == null) {
            TextView dot = label("", 11, MUTED);
            presence.dot(dot, peer);
            side.addView(dot);
        }
        if (unread > 0) {
            TextView badge = label(String.valueOf(unread), 12, INK);
            badge.setTag("chat-unread-" + peer);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(shape(GREEN, 10));
            badge.setPadding(dp(6), 0, dp(6), 0);
            side.addView(badge);
        }
        line.addView(side);
        line.setContentDescription(name.getText());
        line.setOnClickListener(v -> openChat(peer));
        // A long press opens the room profile or the person sheet. Returning true consumes the
        // long press.
        line.setOnLongClickListener(v -> { if (room != null) ProfileSheet.room(this, room); else personMenu(peer); return true; });
        chatList.addView(line, new LinearLayout.LayoutParams(-1, -2));
        space(chatList, 2);
    }

    void settings() { SettingsHome.show(this); }

    /** The home-header menu: the personal pages and the app's sections. */
    void profileMenu() {
        LinearLayout box = col();
        String[][] items = {{"profile", "Мой профиль"}, {"sparkles", "Моё"}, {"share", "Мой QR-код"}, {"star", "Возможности"},
                {"games", "Развлечения"}, {"video", "Видеозвонки"}, {"play", "Мои видео"}, {"sparkles", "Темы"},
                {"muted", "Все чаты без звука"}, {"settings", "Настройки"}};
        // items and actions are parallel arrays matched by index. The loop runs over items.length,
        // so an entry added to one array without the other either fails with an index error or
        // shifts every later action.
        Runnable[] actions = {this::editProfile, () -> SettingsHome.own(this), () -> IdentityQr.showSelf(this), () -> MiniApps.show(this),
                () -> Entertainment.show(this), () -> VideoCalls.show(this), () -> VideoLibraryUi.show(this, "history"),
                () -> WallpaperPicker.show(this), () -> NotificationSheet.quiet(this), this::settings};
        for (int i = 0; i < items.length; i++) menuItem(box, items[i][0], items[i][1], actions[i]);
        // Moderators get one extra row for posts awaiting review.
        if (vault.moderator()) menuItem(box, "shield", "Публикации на проверке", () -> PublicationReview.show(this));
        sheet("Меню", box);
    }

    /** A sheet row that closes the sheet before its action, so the action may open its own. */
    void menuItem(LinearLayout box, String icon, String text, Runnable action) {
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setTag("menu-" + text);
        line.addView(new UiIcon(this, icon, GREEN), new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView name = label(text, 16, TEXT);
        name.setPadding(dp(12), 0, 0, 0);
        line.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        line.setMinimumHeight(dp(48));
        line.setOnClickListener(v -> { if (activeSheet != null) activeSheet.dismiss(); action.run(); });
        box.addView(line, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Looks a person up by nick and shows the profile, from which a chat can start. */
    void findPeer() {
        LinearLayout box = col();
        EditText input = field(box, "Ник собеседника, например anna_92", false);
        input.setTag("find-peer-input");
        input.setSingleLine(true);
        space(box, 10);
        Button find = button("Найти", true, () -> {
            String nick = input.getText().toString().trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            // The same handle rule as sign-up; an invalid entry is marked on the field and nothing
            // is sent.
            if (!nick.matches("[a-z0-9_]{3,24}")) { input.setError(I18n.t("От 3 до 24 символов: латиница, цифры или _")); return; }
            // Looking up one's own nick shows one's own QR code instead of a profile.
            if (nick.equals(vault.nick())) { IdentityQr.showSelf(this); return; }
            // The profile is pinned into the account that asked, and the sheet appears only if
            // that account is still current when the lookup returns.
            Vault requester = vault;
            task(() -> {
                JSONObject profile = api.publicProfile(nick, requester.token());
                requester.pin(profile);
                runOnUiThread(() -> { if (vault == requester) ProfileSheet.person(this, profile, null); });
            });
        });
        find.setTag("find-peer-submit");
        box.addView(find, new LinearLayout.LayoutParams(-1, -2));
        space(box, 8);
        box.addView(button("Мой QR-код", false, () -> IdentityQr.showSelf(this)), new LinearLayout.LayoutParams(-1, -2));
        sheet("Найти собеседника", box);
    }

    /** Profile sheet of a person; an unknown nick is fetched and pinned first. */
    void personMenu(String nick) {
        JSONObject community = null;
        try {
            // In a community chat the room goes along to the person sheet; elsewhere room stays
            // null. A failed room lookup is ignored and also leaves it null.
            if (screen.equals("chat") && Conversation.community(chat)) community = vault.room(Conversation.room(chat));
        } catch (Exception ignored) {}
        JSONObject room = community;
        Vault requester = vault;
        task(() -> {
            // A profile already pinned skips the network. Only an unknown nick is fetched and
            // pinned, on the worker.
            JSONObject profile = requester.peer(nick);
            if (profile == null) {
                profile = api.publicProfile(nick, requester.token());
                requester.pin(profile);
            }
            JSONObject shown = profile;
            runOnUiThread(() -> { if (vault == requester) ProfileSheet.person(this, shown, room); });
        });
    }

    void createRoom(String kind) {
        boolean channel = kind.equals("channel");
        LinearLayout box = col();
        EditText name = field(box, channel ? "Название канала" : "Название группы", false);
        name.setTag("room-title");
        name.setSingleLine(true);
        space(box, 10);
        box.addView(button(channel ? "Создать канал" : "Создать группу", true, () -> {
            String title = name.getText().toString().trim();
            // An empty title is refused locally before any request is made.
            if (title.isEmpty()) { name.setError(I18n.t("Введите название")); return; }
            Vault owner = vault;
            task(() -> {
                JSONObject room = api.call("/room/create", new JSONObject().put("kind", kind).put("title", title), owner.token());
                owner.putRoom(room);
                runOnUiThread(() -> {
                    // The sheet closes even if the account has changed meanwhile; the new room's
                    // chat opens only for the account that created it.
                    if (activeSheet != null) activeSheet.dismiss();
                    if (vault == owner) openChat("room:" + room.optString("id"));
                });
            });
        }), new LinearLayout.LayoutParams(-1, -2));
        sheet(channel ? "Новый канал" : "Новая группа", box);
    }

    /** "Капсула дня": today's activity with the way to notes and reminders. */
    void capsule() {
        base("capsule");
        title("Капсула дня", this::chats);
        ScrollView scroll = new RefreshScrollView(this);
        LinearLayout c = col();
        scroll.addView(c);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // activity(1) counts from today's midnight, so these are today's sent and received totals.
        int[] today = activity(1);
        paragraph(c, I18n.t("Сегодня: отправлено ") + today[0] + I18n.t(", получено ") + today[1] + I18n.t(" сообщений."));
        space(c, 12);
        SettingsHome.row(this, c, "file", "Заметки", "Мысли и планы на день", 0xFFFFB72D, () -> PersonalNotes.show(this));
        SettingsHome.row(this, c, "clock", "Напоминания", "Что не забыть", 0xFF9851FF, () -> PersonalReminders.show(this));
        SideNavigation.navigation(this, -1);
    }

    /** "Пульс общения": messages per day over the last week and the most active chats. */
    void conversationStats() {
        base("conversation-stats");
        title("Пульс общения", this::chats);
        ScrollView scroll = new RefreshScrollView(this);
        LinearLayout c = col();
        scroll.addView(c);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        try {
            JSONArray messages = vault.copy().optJSONArray("messages");
            if (messages == null) messages = new JSONArray();
            // A day here is a fixed 86,400,000 ms, so the week is counted in 24-hour periods back
            // from now, not in calendar days.
            long now = System.currentTimeMillis(), day = 86_400_000L;
            Map<String, Integer> byPeer = new HashMap<>();
            int[] days = new int[7];
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                String kind = m.optString("kind");
                if (kind.equals("control") || kind.equals("signal")) continue;
                // Integer division truncates toward zero. A message 30 hours old has age 1; only
                // timestamps a full day or more ahead give a negative age and are skipped, as are
                // those 7 or more periods old.
                long age = (now - MessageTimeline.time(m)) / day;
                if (age < 0 || age >= 7) continue;
                days[(int) age]++;
                byPeer.merge(m.optString("peer"), 1, Integer::sum);
            }
            int week = 0;
            for (int count : days) week += count;
            paragraph(c, I18n.t("За 7 дней: ") + week + I18n.t(" сообщений"));
            space(c, 10);
            for (int i = 0; i < 7; i++) {
                // Row i is labelled with the date i periods before now. The bar repeats ▮ once per
                // message, capped at 30, and the exact count follows it.
                TextView bar = label(new SimpleDateFormat("dd.MM", Locale.ROOT).format(new Date(now - i * day)) + "  " + "▮".repeat(Math.min(30, days[i])) + " " + days[i], 14, TEXT);
                c.addView(bar);
            }
            space(c, 14);
            List<Map.Entry<String, Integer>> top = new ArrayList<>(byPeer.entrySet());
            // Sorted by count, largest first. Only the first three peers get a row, each opening
            // its chat.
            top.sort((a, b) -> b.getValue() - a.getValue());
            for (int i = 0; i < Math.min(3, top.size()); i++) {
                String peer = top.get(i).getKey();
                // Room keys get a generic "Сообщество" label; people are shown as @nick.
                SettingsHome.row(this, c, "chat", peer.startsWith("room:") ? "Сообщество" : "@" + peer, top.get(i).getValue() + I18n.t(" сообщений за неделю"), GREEN, () -> openChat(peer));
            }
        } catch (Exception e) {
            paragraph(c, Api.message(e));
        }
        SideNavigation.navigation(this, -1);
    }

    /** Counts of sent and received messages within the last given days. */
    int[] activity(int days) {
        int[] counts = new int[2];
        try {
            JSONArray messages = vault.copy().optJSONArray("messages");
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0); start.set(Calendar.SECOND, 0);
            // The start is today's midnight moved back days−1 days: activity(1) counts since
            // today's midnight, activity(7) since midnight six days ago.
            start.add(Calendar.DAY_OF_YEAR, 1 - days);
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (m.optString("kind").equals("control") || m.optString("kind").equals("signal")) continue;
                // Index 0 counts sent messages, index 1 received. Control and signal entries are
                // skipped, and on an exception the counts gathered so far are returned.
                if (MessageTimeline.time(m) >= start.getTimeInMillis()) counts[m.optBoolean("out") ? 0 : 1]++;
            }
        } catch (Exception ignored) {}
        return counts;
    }

    /** Background work and battery: the system screens that let delivery run in the background. */
    void background() {
        LinearLayout box = col();
        paragraph(box, "Чтобы сообщения и звонки приходили при выключенном экране, разрешите Oldi работать в фоне и не ограничивайте расход батареи.");
        space(box, 12);
        // Both buttons go through open(), so a settings screen the device lacks gives advice
        // instead of a crash.
        box.addView(button("Разрешить работу в фоне", true, () -> open(NotificationSetup.backgroundRequest(this))), new LinearLayout.LayoutParams(-1, -2));
        space(box, 8);
        box.addView(button("Настройки приложения", false, () -> open(NotificationSetup.appSettings(this))), new LinearLayout.LayoutParams(-1, -2));
        sheet("Фоновая работа", box);
    }

    /**
     * startActivity throws when no activity handles the intent. That case and any other failure
     * show a hint to open the section in the Android settings.
     */
    void open(Intent intent) {
        try { startActivity(intent); }
        catch (Exception e) { error(I18n.t("Откройте этот раздел в настройках Android.")); }
    }

    void blacklist() {
        LinearLayout c = SettingsHome.page(this, "Заблокированные пользователи", "blacklist");
        JSONObject blocked = null;
        try { blocked = vault.copy().optJSONObject("blocked"); } catch (Exception ignored) {}
        int shown = 0;
        // A missing blocked object iterates as an empty list.
        for (Iterator<String> it = blocked == null ? new ArrayList<String>().iterator() : blocked.keys(); it.hasNext(); ) {
            String nick = it.next();
            // Only nicks that vault.isBlocked confirms are listed; shown counts them for the
            // empty-page hint.
            if (!vault.isBlocked(nick)) continue;
            shown++;
            // Unblocking rebuilds the page, so the row disappears at once.
            SettingsHome.row(this, c, "⊘", "@" + nick, "Нажмите, чтобы разблокировать", 0xFFAC3457, () -> { setBlock(nick, false); blacklist(); });
        }
        if (shown == 0) paragraph(c, "Вы никого не блокировали. Заблокировать можно в профиле собеседника.");
    }

    void setBlock(String peer, boolean blocked) {
        try {
            // Runs on the calling thread; the edit and the save happen under the vault's lock so
            // they do not interleave with writes from the worker.
            synchronized (vault) {
                JSONObject list = vault.data.optJSONObject("blocked");
                if (list == null) vault.data.put("blocked", list = new JSONObject());
                if (blocked) list.put(peer, true); else list.remove(peer);
                vault.save();
            }
            // A toast confirms the change, and ChatService.changed is then called so screens that
            // show blocked state can refresh.
            Toast.makeText(this, I18n.t(blocked ? "Пользователь заблокирован" : "Пользователь разблокирован"), Toast.LENGTH_SHORT).show();
            ChatService.changed(this);
        } catch (Exception e) {
            error(Api.message(e));
        }
    }

    /** Built-in notification tones: a tap plays the tone and selects it. */
    void soundPicker() {
        LinearLayout c = SettingsHome.page(this, "Мелодия уведомлений", "sound-picker");
        paragraph(c, "Нажмите на мелодию, чтобы прослушать и выбрать её.");
        space(c, 8);
        // A chosen system tone overrides the built-in ones, so while it is set no built-in row is
        // marked as chosen.
        boolean custom = !Notices.prefs(this).getString("custom_tone_uri", "").isEmpty();
        for (int i = 0; i < Notices.TONE_NAMES.length; i++) {
            int index = i;
            boolean chosen = !custom && Notices.tone(this) == i;
            SettingsHome.row(this, c, chosen ? "✓" : "♫", Notices.TONE_NAMES[i], chosen ? "Выбрана" : "", 0xFFC78399, () -> {
                // Choosing a built-in tone removes the custom tone keys. Notices.prepare runs,
                // then the sound at Notices.soundUri plays once; playback errors are ignored, and
                // the page is rebuilt to move the check mark.
                Notices.prefs(this).edit().putInt("tone", index).remove("custom_tone_uri").remove("custom_tone_name").apply();
                Notices.prepare(this);
                try {
                    Ringtone tone = RingtoneManager.getRingtone(this, Notices.soundUri(this));
                    if (tone != null) tone.play();
                } catch (Exception ignored) {}
                soundPicker();
            });
        }
        SettingsHome.row(this, c, "music", "Мелодия телефона", custom ? Notices.toneName(this) : "Выбрать из звуков Android", 0xFF7898B8, () -> NotificationSounds.chooseSystem(this));
    }

    void emailSettings() {
        LinearLayout c = SettingsHome.page(this, "Почта и вход", "email");
        TextView state = label("Проверяем почту…", 14, MUTED);
        state.setTag("email-state");
        c.addView(state);
        space(c, 10);
        EditText email = field(c, "E-mail", false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        space(c, 8);
        // The account is captured once for all three requests on this page.
        Vault owner = vault;
        c.addView(button("Получить код", true, () -> {
            String value = email.getText().toString().trim();
            if (!value.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) { email.setError(I18n.t("Проверьте адрес")); return; }
            task(() -> {
                api.call("/email/start", new JSONObject().put("email", value), owner.token());
                runOnUiThread(() -> state.setText(I18n.t("Код отправлен на ") + value));
            });
        }), new LinearLayout.LayoutParams(-1, -2));
        space(c, 14);
        EditText code = field(c, "Код из письма", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        space(c, 8);
        c.addView(button("Подтвердить", false, () -> {
            String value = code.getText().toString().trim();
            if (value.isEmpty()) { code.setError(I18n.t("Введите код")); return; }
            task(() -> {
                JSONObject result = api.call("/email/confirm", new JSONObject().put("code", value), owner.token());
                runOnUiThread(() -> state.setText(I18n.t("Почта подтверждена: ") + result.optString("email")));
            });
        }), new LinearLayout.LayoutParams(-1, -2));
        // The current address loads straight on the work queue instead of through task(), so its
        // errors go to the state label rather than a dialog.
        work.execute(() -> {
            try {
                JSONObject me = api.call("/me", null, owner.token());
                owner.profile(me);
                runOnUiThread(() -> {
                    // Nothing is shown if the account changed while the request ran.
                    if (vault != owner) return;
                    state.setText(me.optString("email").isEmpty() ? I18n.t("Почта не указана. Она поможет восстановить вход.")
                            : me.optString("email") + (me.optBoolean("email_verified") ? I18n.t(" · подтверждена") : I18n.t(" · не подтверждена")));
                });
            } catch (Exception e) {
                runOnUiThread(() -> state.setText(Api.message(e)));
            }
        });
    }

    /**
     * "Ключ восстановления": the fingerprint of this account's keys, which contacts compare, and the
     * backup of the keys sealed with a cloud password (PBKDF2 + AES-GCM) stored on the server.
     */
    void cloudSettings() {
        LinearLayout c = SettingsHome.page(this, "Ключ восстановления", "recovery");
        Vault owner = vault;
        try {
            paragraph(c, I18n.t("Отпечаток ключей: ") + Crypto.fingerprint(owner.identity()));
        } catch (Exception e) {
            paragraph(c, Api.message(e));
        }
        space(c, 12);
        paragraph(c, "Резервная копия ключей шифруется облачным паролем на этом телефоне. Без пароля её не прочитает никто, включая сервер.");
        space(c, 8);
        EditText password = field(c, CloudPassword.hint(), true);
        space(c, 8);
        EditText repeat = field(c, "Повторите пароль", true);
        space(c, 10);
        c.addView(button("Сохранить резервную копию", true, () -> {
            String value = password.getText().toString();
            // The password must satisfy CloudPassword.valid, and both fields must match, before
            // any work is queued.
            if (!CloudPassword.valid(value)) { password.setError(CloudPassword.requirement()); return; }
            if (!value.equals(repeat.getText().toString())) { repeat.setError(I18n.t("Пароли не совпадают")); return; }
            task(() -> {
                // A fresh random 16-byte salt and 12-byte nonce for every backup. Both are sent
                // with the ciphertext because reading the backup needs them again.
                byte[] salt = Crypto.random(16), nonce = Crypto.random(12);
                javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
                // 120,000 PBKDF2-HMAC-SHA256 iterations derive a 256-bit AES key. The same count
                // goes out as iterations, so the reader can derive the same key.
                byte[] key = factory.generateSecret(new javax.crypto.spec.PBEKeySpec(value.toCharArray(), salt, 120_000, 256)).getEncoded();
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                // A 128-bit tag: AES-GCM appends it to the ciphertext, so doFinal returns the
                // sealed bytes with the tag at the end.
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.GCMParameterSpec(128, nonce));
                // The plaintext is JSON holding the nick and the identity, so one backup restores
                // both the account name and its keys.
                byte[] sealed = cipher.doFinal(Crypto.bytes(new JSONObject().put("nick", owner.nick()).put("identity", owner.identity()).toString()));
                api.call("/backup/store", new JSONObject().put("format", "pbkdf2-sha256-aes-gcm-v1").put("iterations", 120_000)
                        .put("salt", Crypto.b64(salt)).put("nonce", Crypto.b64(nonce)).put("backup", Crypto.b64(sealed)), owner.token());
                // Both fields are cleared after the server accepts the backup, and success is
                // shown through error().
                runOnUiThread(() -> { password.setText(""); repeat.setText(""); error(I18n.t("Резервная копия сохранена")); });
            });
        }), new LinearLayout.LayoutParams(-1, -2));
    }

    /** Quiet time: all chats without sound and vibration for a chosen while. */
    void focusMode() { NotificationSheet.quiet(this); }

    void editProfile() { ProfileEditor.show(this); }

    // ---- rooms ----

    /** Title, description and members of an owned room. */
    void editRoom(JSONObject room) {
        String id = room.optString("id");
        LinearLayout box = col();
        EditText name = field(box, "Название", false);
        name.setText(room.optString("title"));
        space(box, 8);
        EditText bio = field(box, "Описание", false);
        bio.setText(room.optString("bio"));
        space(box, 10);
        Vault owner = vault;
        box.addView(button("Сохранить", true, () -> {
            String title = name.getText().toString().trim();
            // An empty title is refused locally, and no request is sent.
            if (title.isEmpty()) { name.setError(I18n.t("Введите название")); return; }
            String about = bio.getText().toString().trim();
            task(() -> {
                owner.putRoom(api.call("/room/update", new JSONObject().put("id", id).put("title", title).put("bio", about), owner.token()));
                // The sheet always closes. The chat is reopened only if the same account still has
                // this room open, so the header shows the new title.
                runOnUiThread(() -> { if (activeSheet != null) activeSheet.dismiss(); if (vault == owner && chat.equals("room:" + id)) openChat(chat); });
            });
        }), new LinearLayout.LayoutParams(-1, -2));
        space(box, 16);
        paragraph(box, room.optString("kind").equals("channel") ? "Подписчики" : "Участники");
        EditText add = field(box, "Добавить по нику", false);
        add.setSingleLine(true);
        space(box, 6);
        box.addView(button("Добавить", false, () -> {
            String nick = add.getText().toString().trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            // The same handle rule as sign-up is checked before the member request.
            if (!nick.matches("[a-z0-9_]{3,24}")) { add.setError(I18n.t("От 3 до 24 символов: латиница, цифры или _")); return; }
            members(owner, id, nick, true);
        }), new LinearLayout.LayoutParams(-1, -2));
        JSONArray members = room.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            String member = members.optString(i);
            // The owner gets no remove button.
            if (member.equals(room.optString("owner"))) continue;
            space(box, 6);
            box.addView(button(I18n.t("Исключить @") + member, false, () -> members(owner, id, member, false)), new LinearLayout.LayoutParams(-1, -2));
        }
        sheet("Оформление и участники", box);
    }

    /**
     * One nick per request. The server's updated room is stored and the editor sheet is reopened
     * with it, which replaces the current sheet.
     */
    void members(Vault owner, String id, String nick, boolean add) {
        task(() -> {
            JSONArray list = new JSONArray().put(nick);
            JSONObject room = api.call("/room/members", new JSONObject().put("id", id).put(add ? "add" : "remove", list), owner.token());
            owner.putRoom(room);
            runOnUiThread(() -> { if (vault == owner) editRoom(room); });
        });
    }

    /** Picks one of the preset pictures as the room photo. */
    void avatarPicker(String roomId) {
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(4);
        Vault owner = vault;
        // 12 presets in 4 columns give 3 rows. The values preset:0 to preset:11 are the same set
        // chatRow picks from for people.
        for (int i = 0; i < 12; i++) {
            String avatar = "preset:" + i;
            Art art = new Art(this, avatar);
            art.setTag("avatar-" + avatar);
            art.setOnClickListener(v -> task(() -> {
                owner.putRoom(api.call("/room/update", new JSONObject().put("id", roomId).put("avatar", avatar), owner.token()));
                // The sheet closes and a change is signalled; no account check is made here before
                // the UI step.
                runOnUiThread(() -> { if (activeSheet != null) activeSheet.dismiss(); ChatService.changed(this); });
            }));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = dp(64); params.height = dp(64);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            grid.addView(art, params);
        }
        sheet("Фото сообщества", grid);
    }

    void roomBan(JSONObject room, String nick, boolean ban) {
        Vault owner = vault;
        task(() -> {
            owner.putRoom(api.call("/room/ban", new JSONObject().put("id", room.optString("id")).put("nick", nick).put("banned", ban), owner.token()));
            // Only a toast follows; the stored room has already been replaced by the server's
            // answer.
            runOnUiThread(() -> Toast.makeText(this, I18n.t(ban ? "Заблокирован в сообществе: @" : "Разблокирован: @") + nick, Toast.LENGTH_SHORT).show());
        });
    }

    void deleteRoom(JSONObject room) {
        Vault owner = vault;
        dialog().setTitle(I18n.t("Удалить сообщество?")).setMessage(I18n.t("Сообщество исчезнет у всех участников."))
                .setNegativeButton(I18n.t("Отмена"), null)
                .setPositiveButton(I18n.t("Удалить"), (d, w) -> task(() -> {
                    api.call("/room/delete", new JSONObject().put("id", room.optString("id")), owner.token());
                    // After deletion the whole room list is fetched from the server again rather
                    // than removing one entry locally.
                    owner.rooms(api.call("/rooms", null, owner.token()).getJSONArray("rooms"));
                    runOnUiThread(() -> { if (vault == owner) chats(); });
                })).show();
    }

    // ---- the open chat ----

    /** Opens the conversation for a nick, "room:<id>" or "thread:<room>:<post>". */
    void openChat(String key) {
        // Empty keys and a signed-out state are ignored. base() then saves the previous chat's
        // draft while chat still holds the old key, and only afterwards is chat set to the new
        // one.
        if (key == null || key.isEmpty() || vault.token().isEmpty()) return;
        base("chat");
        // back is set directly because the chat header builds its own back button instead of
        // calling title().
        back = this::chats;
        chat = key;
        rows.clear();
        boolean community = Conversation.community(key);
        JSONObject room = null;
        // A failed room lookup leaves room null, so the header falls back to the key itself.
        try { if (community) room = vault.room(Conversation.room(key)); } catch (Exception ignored) {}
        JSONObject shownRoom = room;
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(iconButton("back", "Назад", this::chats), new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout names = col();
        names.setPadding(dp(10), 0, dp(6), 0);
        TextView name = label(room != null ? room.optString("title", key) : key.startsWith("thread:") ? "Обсуждение" : key, 17, TEXT);
        name.setTag("chat-title");
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        names.addView(name);
        TextView status = label(room != null ? audience(room) : "", 12, MUTED);
        names.addView(status);
        // For people, the title gets their display name and the status line their presence.
        if (!community) {
            PeerNames.bind(this, name, key);
            presence.label(status, key);
        }
        // Tapping the names opens the room profile when the room is known, or the person sheet for
        // a direct chat.
        names.setOnClickListener(v -> { if (shownRoom != null) ProfileSheet.room(this, shownRoom); else if (!community) personMenu(key); });
        header.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        // Call buttons appear only in direct chats.
        if (!community) DirectCalls.header(this, header, key);
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));
        pinBar = col();
        root.addView(pinBar, new LinearLayout.LayoutParams(-1, -2));
        RefreshScrollView scroll = new RefreshScrollView(this);
        content = col();
        content.setTag("chat-content");
        content.setPadding(0, dp(6), 0, dp(6));
        scroll.addView(content);
        chatScroll = new ChatScroll(this, scroll, content);
        // The ChatScroll frame, not the scroll view itself, takes the weighted space between
        // header and composer.
        root.addView(chatScroll.frame, new LinearLayout.LayoutParams(-1, 0, 1));
        replyBar = col();
        root.addView(replyBar, new LinearLayout.LayoutParams(-1, -2));
        emojiPanel = col();
        emojiPanel.setVisibility(View.GONE);
        root.addView(emojiPanel, new LinearLayout.LayoutParams(-1, -2));
        EditText input = new ComposerEditText(this);
        input.setHint(I18n.t("Сообщение"));
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setBackground(shape(CARD, 19));
        input.setPadding(dp(14), dp(10), dp(14), dp(10));
        root.addView(new ComposerSuggestions(this, input), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout bar = row();
        bar.setGravity(Gravity.BOTTOM);
        bar.setPadding(0, dp(6), 0, 0);
        View attach = iconButton("file", "Вложения", () -> { closeComposerPanels(); AttachmentMenu.show(this); });
        attach.setTag("chat-attach");
        bar.addView(attach, new LinearLayout.LayoutParams(dp(44), dp(44)));
        View smiles = iconButton("sticker", "Смайлы и стикеры", this::toggleEmoji);
        smiles.setTag("chat-emoji");
        bar.addView(smiles, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout.LayoutParams field = new LinearLayout.LayoutParams(0, -2, 1);
        field.setMargins(dp(6), 0, dp(6), 0);
        bar.addView(input, field);
        UiIcon send = new UiIcon(this, "mic", INK);
        send.setTag("chat-send");
        send.setContentDescription(I18n.t("Отправить или удерживать для голосового"));
        send.setBackground(shape(GREEN, 22));
        // The touch listener drives the hold-to-record gesture and the click listener sends text,
        // both on the same button. Its icon switches between mic and send with the composer's
        // content.
        send.setOnTouchListener(new VoiceGesture(this));
        send.setOnClickListener(v -> send());
        bar.addView(send, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        // compose is set before the draft is restored, so everything that reads it after this
        // point sees the new field.
        compose = input;
        try {
            // Restores the saved text, then the inline smileys at their stored positions, and puts
            // the caret at the end. Any failure is ignored and leaves the composer as far as
            // restoring got.
            input.setText(drafts().text(key));
            IcqText.restore(input, drafts().parts(key), dp(28));
            input.setSelection(input.getText().length());
        } catch (Exception ignored) {}
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { send.symbol(s.toString().trim().isEmpty() ? "mic" : "send"); }
        });
        send.symbol(input.getText().toString().trim().isEmpty() ? "mic" : "send");
        // Rendering comes last, after screen is "chat" and content exists, which are the two
        // conditions renderMessages checks.
        renderMessages();
    }

    DraftStore drafts() throws Exception {
        // Compared by object identity, so switching accounts always builds a new store and drafts
        // never cross accounts.
        if (drafts == null || draftOwner != vault) {
            drafts = new DraftStore(this, vault.nick(), null, null);
            draftOwner = vault;
        }
        return drafts;
    }

    void saveDraft() {
        // Nothing is saved without an open chat and its composer. Errors are ignored, so leaving a
        // screen never fails because of a draft.
        if (compose == null || chat.isEmpty()) return;
        try { drafts().put(chat, compose.getText().toString(), IcqText.parts(compose.getText())); }
        catch (Exception ignored) {}
    }

    /** Sends the composer's text (with a reply and inline ICQ smileys) to the open chat. */
    void send() {
        if (compose == null || chat.isEmpty()) return;
        String text = compose.getText().toString();
        // Blank text sends nothing; the mic path of the same button covers voice.
        if (text.trim().isEmpty()) return;
        try {
            JSONArray parts = IcqText.parts(compose.getText());
            // Smiley positions refer to the untrimmed text, so it is trimmed only without them.
            JSONObject payload = new JSONObject().put("kind", "text").put("text", parts.length() > 0 ? text : text.trim());
            if (parts.length() > 0) payload.put("icq", parts);
            // The animated face picked in the panel travels as its style while its glyph is in the text.
            if (selectedMotion >= 0 && text.contains(MotionEmoji.GLYPHS[selectedMotion])) payload.put("motion", selectedMotion);
            JSONObject reply = replyTo;
            if (reply != null) payload.put("reply", new JSONObject().put("id", reply.optString("id")));
            // When DiskVideoPost.send takes the payload and returns true, the composer, reply and
            // draft are left as they are.
            if (DiskVideoPost.send(this, payload)) return;
            String target = chat;
            Vault owner = vault;
            // Composer, reply and animated face are cleared before the job is queued. saveDraft
            // then stores the empty draft, so the sent text does not come back when the chat
            // reopens.
            compose.setText("");
            replyTo = null;
            selectedMotion = -1;
            renderReply();
            saveDraft();
            if (reply != null) EventExpiry.notify(this, reply, "reply");
            // The scroll is marked as following before the new row is rendered.
            if (chatScroll != null) chatScroll.following = true;
            // target and owner are captured because the job runs later. The render happens only if
            // the same account still has the same chat open.
            task(() -> {
                owner.queuePayload(target, payload, null);
                runOnUiThread(() -> { if (vault == owner && chat.equals(target)) renderMessages(); });
            });
        } catch (Exception e) {
            error(Api.message(e));
        }
    }

    void toggleEmoji() {
        if (emojiPanel == null) return;
        // A second tap closes the open panel, and a closed panel opens on the first smiley set.
        if (emojiPanel.getVisibility() == View.VISIBLE) { closeComposerPanels(); return; }
        fillEmoji(false);
    }

    /** The panel under the composer: sticker tools, the animated faces, then the ICQ or the retro smileys. */
    void fillEmoji(boolean retro) {
        // The panel is rebuilt on every open or switch, so going from one smiley set to the other
        // replaces all its rows.
        emojiPanel.removeAllViews();
        LinearLayout tools = row();
        tools.addView(button("Стикеры", false, () -> StandardStickers.show(this)), new LinearLayout.LayoutParams(0, -2, 1));
        tools.addView(button("Сценки", false, () -> StoryScenes.show(this, replyTo)), new LinearLayout.LayoutParams(0, -2, 1));
        tools.addView(button("Вместе", false, () -> MiniTools.choose(this)), new LinearLayout.LayoutParams(0, -2, 1));
        View other = button(retro ? "ICQ" : "Ретро", false, () -> fillEmoji(!retro));
        other.setTag("emoji-switch");
        tools.addView(other, new LinearLayout.LayoutParams(0, -2, 1));
        emojiPanel.addView(tools);
        LinearLayout faces = row();
        for (int i = 0; i < MotionEmoji.GLYPHS.length; i++) {
            int style = i;
            TextView face = label(MotionEmoji.GLYPHS[i], 16, TEXT);
            face.setTag("motion-emoji-" + i);
            face.setGravity(Gravity.CENTER);
            // Each face is previewed with its own animation, the same style the message will
            // carry.
            MotionText.apply(face, i);
            face.setOnClickListener(v -> insertMotion(style));
            faces.addView(face, new LinearLayout.LayoutParams(0, dp(44), 1));
        }
        emojiPanel.addView(faces);
        if (retro) RetroEmoji.fill(this); else IcqSmileys.fill(this);
        emojiPanel.setVisibility(View.VISIBLE);
    }

    /** Puts an animated face at the caret; the message then carries its style (see send). */
    void insertMotion(int style) {
        if (compose == null) return;
        String glyph = MotionEmoji.GLYPHS[style];
        // Selection ends can be reversed or -1. min and max order them and clamp the start to 0,
        // so the glyph replaces the selection or is inserted at the caret; for example a selection
        // of 5..2 replaces 2..5.
        int start = Math.max(0, Math.min(compose.getSelectionStart(), compose.getSelectionEnd()));
        int end = Math.max(start, Math.max(compose.getSelectionStart(), compose.getSelectionEnd()));
        compose.getText().replace(start, end, glyph);
        compose.setSelection(start + glyph.length());
        selectedMotion = style;
        // The draft is saved at once, so the inserted face survives leaving the chat.
        saveDraft();
    }

    void closeComposerPanels() {
        if (emojiPanel == null) return;
        emojiPanel.removeAllViews();
        emojiPanel.setVisibility(View.GONE);
    }

    void renderReply() {
        if (replyBar == null) return;
        replyBar.removeAllViews();
        // With no reply the bar is left empty and takes no space.
        if (replyTo == null) return;
        LinearLayout bar = row();
        bar.setTag("reply-bar");
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(shape(CARD, 14));
        TextView quote = label("↩ " + Payload.preview(replyTo), 13, TEXT);
        IcqText.preview(this, quote, replyTo);
        quote.setMaxLines(2);
        quote.setEllipsize(TextUtils.TruncateAt.END);
        pad(quote, 10);
        bar.addView(quote, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = label("×", 22, MUTED);
        close.setContentDescription(I18n.t("Отменить ответ"));
        close.setGravity(Gravity.CENTER);
        // Closing only drops the reply; the composer text stays.
        close.setOnClickListener(v -> { replyTo = null; renderReply(); });
        bar.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        replyBar.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Re-renders the open chat, reusing unchanged rows; marks shown incoming messages read. */
    void renderMessages() {
        // Returns unless the chat screen is built; late calls after navigation do nothing.
        if (content == null || !screen.equals("chat")) return;
        try {
            JSONObject data = vault.copy();
            JSONArray all = data.optJSONArray("messages");
            if (all == null) all = new JSONArray();
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                String kind = m.optString("kind");
                // Only this chat's messages are shown, without control and signal entries.
                if (m.optString("peer").equals(chat) && !kind.equals("control") && !kind.equals("signal")) list.add(m);
            }
            list = MessageTimeline.order(list);
            JSONObject rooms = data.optJSONObject("rooms");
            JSONObject room = rooms == null || !Conversation.community(chat) ? null : rooms.optJSONObject(Conversation.room(chat));
            // beforeRender and afterRender bracket the row rebuild, from rows.begin through
            // rows.finish.
            if (chatScroll != null) chatScroll.beforeRender();
            rows.begin();
            rows.context(all, room);
            if (list.isEmpty()) {
                View empty = rows.decoration("empty");
                // The empty-chat hint is built once and kept as a decoration of rows, so later
                // renders reuse it.
                if (empty == null) {
                    TextView hint = label("Сообщений пока нет. Напишите первым!", 14, MUTED);
                    hint.setGravity(Gravity.CENTER);
                    hint.setPadding(0, dp(40), 0, dp(40));
                    rows.decorate("empty", empty = hint);
                }
                rows.add(empty);
            }
            JSONArray unread = new JSONArray();
            for (JSONObject item : list) {
                // Mini apps, watch cards and expiring messages change without their row changing, so they are rebuilt.
                View view = MessageRows.stable(item, false, item.optBoolean("upload_pending"), item.optString("status").equals("upload_failed"))
                        ? rows.reuse(this, item) : null;
                // A row that cannot be reused is built fresh and remembered for the next render.
                if (view == null) {
                    view = messageRow(item, room != null);
                    rows.remember(this, item, view);
                }
                rows.add(view);
                rows.gap(this, 6, item.optString("id"));
                // Incoming unread ids are gathered here and marked read after the pass.
                if (!item.optBoolean("out") && !item.optBoolean("read")) unread.put(item.optString("id"));
                // Incoming text is reported read by its «Прочитать сообщение» button (EventExpiry.render).
                if (!item.optString("kind").equals("text")) EventExpiry.notify(this, item, "read");
            }
            rows.finish(content);
            if (chatScroll != null) chatScroll.afterRender();
            PinMessages.render(this);
            if (!Conversation.community(chat)) PeerKeyChange.banner(this, chat);
            if (unread.length() > 0) {
                Vault owner = vault;
                // Read marks are written on the work queue, off the UI thread. Failures are
                // ignored, so rendering never depends on them.
                work.execute(() -> { try { owner.applyAccountReads(unread); } catch (Exception ignored) {} });
            }
        } catch (Exception e) {
            error(Api.message(e));
        }
    }

    /** One message: a row tagged "message-row-<id>" holding a bubble tagged with the id. */
    View messageRow(JSONObject item, boolean community) throws Exception {
        String id = item.optString("id");
        boolean out = item.optBoolean("out");
        LinearLayout line = row();
        line.setTag("message-row-" + id);
        // Own messages align to the end, others to the start.
        line.setGravity(out ? Gravity.END : Gravity.START);
        ChatBubble bubble = new ChatBubble(this, true);
        bubble.setTag(id);
        bubble.reply(this, item);
        // Own bubbles mix 30% of the accent into the card color.
        bubble.setBackground(shape(out ? ThemeBackdrop.mix(CARD, GREEN, .3f) : CARD, 18));
        bubble.setPadding(dp(12), dp(8), dp(12), dp(6));
        // In rooms, others' messages show their author; tapping the author opens that person's
        // sheet.
        if (community && !out) {
            String from = item.optString("from");
            TextView author = label("@" + from, 12, GREEN);
            author.setTypeface(null, Typeface.BOLD);
            PeerNames.bind(this, author, from);
            author.setOnClickListener(v -> personMenu(from));
            bubble.addView(author);
        }
        JSONObject reply = item.optJSONObject("reply");
        if (reply != null) {
            // The quoted message is looked up in the vault. If it is gone a generic label shows,
            // and a tap still tries jump(), which then shows its not-found toast.
            JSONObject quoted = vault.message(reply.optString("id"));
            TextView quote = label("↩ " + (quoted == null ? I18n.t("Сообщение") : Payload.preview(quoted)), 12, MUTED);
            quote.setMaxLines(2);
            quote.setEllipsize(TextUtils.TruncateAt.END);
            quote.setOnClickListener(v -> jump(reply.optString("id")));
            bubble.addView(quote);
        }
        String mime = item.optString("mime");
        // Content is chosen in order: mini app, personal sticker or smiley, photo, video (by mime
        // or a cloud_video field), audio, file, smiley-only text, plain text. Earlier checks win,
        // so a sticker with an image mime is drawn as a sticker.
        if (MiniTools.valid(item.optJSONObject("mini"))) MiniTools.render(this, bubble, item);
        else if (item.optBoolean("custom_sticker") || item.optBoolean("icq_smiley")) PersonalStickers.render(this, bubble, item);
        else if (PhotoMedia.photo(item)) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(I18n.t("Фото"));
            image.setOnClickListener(v -> openMedia(item));
            bubble.addView(image, new LinearLayout.LayoutParams(dp(220), dp(220)));
            PhotoMedia.preview(this, item, image);
            text(bubble, item);
        } else if (mime.startsWith("video/") || item.has("cloud_video")) {
            ChatVideoCard.add(this, bubble, item);
            text(bubble, item);
        } else if (mime.startsWith("audio/")) {
            Button play = button("▶ " + I18n.t("Голосовое") + " · " + size(item.optLong("size")), false, () -> openMedia(item));
            bubble.addView(play);
            bubble.addView(new SpeechNoteView(this, item));
        } else if (item.optString("kind").equals("file")) {
            bubble.addView(button("⇩ " + item.optString("name", I18n.t("Файл")) + " · " + size(item.optLong("size")), false, () -> openMedia(item)));
            text(bubble, item);
        } else if (IcqText.only(item)) IcqText.render(this, bubble, item);
        else text(bubble, item);
        // A watch card is added after any content type.
        if (YouTubeTogether.valid(item.optJSONObject("watch"))) YouTubeTogether.render(this, bubble, item);
        EventExpiry.render(this, bubble, item);
        JSONObject reactions = vault.reactions(id);
        // Reactions are counted by emoji across their entries, so two entries with ❤ give "❤ 2";
        // entries without an object value are skipped. The order follows the HashMap.
        if (reactions != null && reactions.length() > 0) {
            Map<String, Integer> counts = new HashMap<>();
            for (Iterator<String> it = reactions.keys(); it.hasNext(); ) {
                JSONObject value = reactions.optJSONObject(it.next());
                if (value != null) counts.merge(value.optString("emoji"), 1, Integer::sum);
            }
            StringBuilder summary = new StringBuilder();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) summary.append(entry.getKey()).append(' ').append(entry.getValue()).append("  ");
            bubble.addView(label(summary.toString().trim(), 13, TEXT));
        }
        if (item.optBoolean("upload_pending")) {
            TextView action = label(MediaOutbox.label(item), 12, GREEN);
            action.setTag("media-action-" + id);
            // A tap retries only while the upload has failed; other states ignore it.
            action.setOnClickListener(v -> { if (item.optString("status").equals("upload_failed")) MediaOutbox.retry(this, id); });
            bubble.addView(action);
        }
        TextView time = label(messageTime(item), 11, MUTED);
        time.setTag("message-time-" + id);
        time.setGravity(Gravity.END);
        bubble.addView(time, new LinearLayout.LayoutParams(-1, -2));
        line.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
        // Reaction and selection handlers are bound after the bubble is complete.
        ReactionPicker.bind(this, bubble, item);
        MessageSelection.bind(this, bubble, item);
        return line;
    }

    /** The text or caption of a message, with links made tappable. */
    void text(LinearLayout bubble, JSONObject item) {
        String value = item.optString("text");
        if (value.isEmpty()) return;
        // Text size comes from settings, 16 sp by default.
        TextView text = label("", Notices.prefs(this).getInt("message_text_size", 16), TEXT);
        text.setText(value);
        if (item.has("motion")) MotionText.apply(text, item.optInt("motion"));
        IcqText.restoreAnimated(text, item.optJSONArray("icq"), dp(24));
        // Only web URLs become links.
        Linkify.addLinks(text, Linkify.WEB_URLS);
        bubble.addView(text);
        // Only the first link in the text is checked for a video card.
        YouTubeLinkDetector.Target video = YouTubeLinkDetector.parse(LinkCards.first(value));
        if (video != null) YouTubeCards.add(this, bubble, video, item, false);
    }

    /** Scrolls the open chat to a message and flashes it. */
    void jump(String id) {
        // Works only in the built chat; otherwise nothing happens.
        if (content == null || chatScroll == null) return;
        View target = content.findViewWithTag("message-row-" + id);
        if (target == null) { Toast.makeText(this, I18n.t("Сообщение не найдено в этом чате"), Toast.LENGTH_SHORT).show(); return; }
        // ChatScroll is told the user is reading history before the scroll starts.
        chatScroll.readingHistory();
        // Scrolls so the row sits 40 dp below the top edge, never above position 0.
        chatScroll.scroll.smoothScrollTo(0, Math.max(0, target.getTop() - dp(40)));
        // The row flashes from 40% opacity back to full over 900 ms.
        target.setAlpha(.4f);
        target.animate().alpha(1f).setDuration(900).start();
    }

    /** Actions on one message; the sheet is opened first so PinMessages can close it. */
    void messageMenu(JSONObject message) {
        LinearLayout box = col();
        String id = message.optString("id"), peer = message.optString("peer");
        boolean out = message.optBoolean("out");
        sheet("Сообщение", box);
        // The dialog is captured now, because later sheets would change activeSheet.
        Dialog dialog = activeSheet;
        menuItem(box, "reply", "Ответить", () -> {
            if (compose == null) return;
            replyTo = message;
            renderReply();
            compose.requestFocus();
        });
        menuItem(box, "copy", "Копировать", () -> getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("Oldi", Payload.preview(message))));
        menuItem(box, "share", "Переслать", () -> {
            try {
                // Forwarding copies the stored outbox payload when there is one, or builds a text
                // payload. The string round trip makes an independent object, so removing reply
                // does not touch the message itself.
                JSONObject forward = new JSONObject(message.optJSONObject("outbox_payload") != null
                        ? message.getJSONObject("outbox_payload").toString() : new JSONObject().put("kind", "text").put("text", message.optString("text")).toString());
                forward.remove("reply");
                ChatSharing.choose(this, forward);
            } catch (Exception e) {
                error(Api.message(e));
            }
        });
        menuItem(box, "sparkles", "Реакция", () -> ReactionPicker.show(this, message));
        try { PinMessages.action(this, box, dialog, message); } catch (Exception ignored) {}
        menuItem(box, "clock", "Напомнить", () -> PersonalReminders.choose(this, message));
        // The saved state is read when the menu is built, and the row toggles it.
        boolean saved = vault.saved(id);
        menuItem(box, "file", saved ? "Убрать из сохранённого" : "В сохранённое", () -> {
            Vault owner = vault;
            task(() -> {
                synchronized (owner) {
                    // The saved bucket maps the message id to the time it was saved.
                    if (saved) owner.bucket("saved").remove(id); else owner.bucket("saved").put(id, ChatClock.now());
                    owner.save();
                }
                runOnUiThread(() -> { if (vault == owner) renderMessages(); });
            });
        });
        // Delete-on-event is offered only for own messages outside communities.
        if (out && !Conversation.community(peer)) menuItem(box, "clock", "Удаление по событию", () -> EventExpiry.choose(this, message));
        menuItem(box, "sticker", "Ответить сценкой", () -> StoryScenes.show(this, message));
        // A photo of the chat can become a sticker; the editor hands it back under request 720.
        if (PhotoMedia.photo(message)) menuItem(box, "sticker", "Сделать стикер", () -> startActivityForResult(new Intent(this, StickerEditorActivity.class)
                .putExtra("source_mid", id).putExtra("source_account", vault.nick()).putExtra("target", chat), PersonalStickers.EDITOR));
        // An own sticker from the collection can be offered in the sticker market (kept as a draft there).
        boolean personal = out && message.optBoolean("custom_sticker") && message.optString("sticker_author").equals(vault.nick());
        // The offer appears only if the sticker's file exists in the personal store; any error
        // hides it.
        if (personal) try { personal = new PersonalStickerStore(this, vault.nick()).path(message.optString("sticker_id")).isFile(); } catch (Exception e) { personal = false; }
        if (personal)
            menuItem(box, "sticker", "Предложить на продажу", () -> {
                Vault owner = vault;
                task(() -> {
                    JSONObject sticker = new PersonalStickerStore(this, owner.nick()).read(message.optString("sticker_id"));
                    runOnUiThread(() -> { if (vault == owner) StickerMarket.offer(this, sticker); });
                });
            });
        menuItem(box, "more", "Выделить", () -> MessageSelection.show(this, message));
        if (!out) menuItem(box, "shield", "Пожаловаться", () -> LegalCenter.report(this, message.optString("from"), message));
        // Delete is offered for own messages, for moderators, and for any message in a direct
        // chat.
        if (out || vault.moderator() || !Conversation.community(peer)) menuItem(box, "delete", "Удалить", () -> deletePost(message));
        box.setTag("message-menu-" + id);
    }

    /** Deletes a message on the server, in this vault and, by a delete op, at the peers. */
    void deletePost(JSONObject message) {
        Vault owner = vault;
        String peer = message.optString("peer");
        dialog().setTitle(I18n.t("Удалить сообщение?")).setNegativeButton(I18n.t("Отмена"), null)
                .setPositiveButton(I18n.t("Удалить"), (d, w) -> task(() -> {
                    String id = message.optString("id");
                    boolean out = message.optBoolean("out");
                    // The server deletes registered posts only; another person's direct message goes from this phone only.
                    if (out) ChatService.register(api, owner, owner.message(id));
                    // Another person's direct message skips the server: a local result with only
                    // mid is built, so deleted is unset and no delete op goes to peers.
                    JSONObject result = !out && !Conversation.community(peer) ? new JSONObject().put("mid", id)
                            : api.call("/posts/delete", new JSONObject().put("mid", id)
                            .put("room", Conversation.community(peer) ? Conversation.room(peer) : ""), owner.token());
                    synchronized (owner) {
                        owner.deletion(result);
                        // Queued before the save, so the vault never shows the row gone with no delete op queued.
                        if (result.optBoolean("deleted")) owner.queuePayload(peer, new JSONObject().put("kind", "control").put("op", "delete").put("mid", id), null);
                        owner.save();
                    }
                    // The change signal follows the save, so other screens read the vault after
                    // the row is gone.
                    ChatService.changed(this);
                    runOnUiThread(() -> { if (vault == owner) renderMessages(); });
                })).show();
    }

    /** Makes sure the keys of the chat's recipients are pinned before a payload is queued. */
    void prepareRoom(String target) throws Exception {
        // Makes network calls and throws on any failure, so it belongs on a worker queue and a
        // failure stops the caller's job. For a room, the member list is fetched again and each
        // member without a pinned profile is fetched and pinned, one request per unknown member,
        // skipping one's own nick.
        Vault owner = vault;
        if (Conversation.community(target)) {
            JSONObject room = api.call("/room/" + Conversation.room(target), null, owner.token());
            owner.putRoom(room);
            JSONArray members = room.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                String nick = members.getString(i);
                if (!nick.equals(owner.nick()) && owner.peer(nick) == null) owner.pin(api.publicProfile(nick, owner.token()));
            }
        } else if (owner.peer(target) == null) owner.pin(api.publicProfile(target, owner.token()));
    }

    String makeThumb(String local) throws Exception { return PhotoMedia.thumb(this, local); }

    /** Photos open in the chat's photo viewer; cloud videos stream in VideoActivity; the rest as files. */
    void openMedia(JSONObject message) {
        // Each kind opens through its own viewer, checked in order: photo, cloud gallery, then
        // file.
        if (PhotoMedia.photo(message)) PhotoMedia.open(this, message);
        else if (CloudGallery.matches(message)) CloudGallery.open(this, message);
        else FileAttachments.open(this, message);
    }

    // ---- results ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sound picker gets the raw result before the OK and data checks; when it returns true
        // nothing else runs.
        if (NotificationSounds.result(this, requestCode, resultCode, data)) return;
        // Cancelled results and results without a uri are ignored for every other request.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        switch (requestCode) {
            // Requests 32, 33, 35, 40 and 41 all stage a file. attach() uses the request code only
            // to choose a fallback mime type.
            case 32: case 33: case 35: case 40: case 41: attach(uri, requestCode); break;
            case 34: {
                // Persistable read permission is requested so the video stays readable while the
                // publish sheet works; providers that refuse are ignored.
                try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                catch (Exception ignored) {}
                videoPublish = new VideoPublish(this, uri, mediaTarget, caption(mediaTarget));
                videoPublish.show();
                break;
            }
            // The cover is applied only if a publish sheet is waiting.
            case 39: if (videoPublish != null) videoPublish.cover(uri); break;
            case 47: {
                // The wallpaper is saved on the worker, and then the appearance is rebuilt on the
                // UI thread.
                task(() -> {
                    WallpaperPhoto.save(this, uri);
                    runOnUiThread(this::refreshAppearance);
                });
                break;
            }
            case PersonalStickers.EDITOR: sticker(uri, data); break;
            default: break;
        }
    }

    /** The composer text goes along as a caption when the picked file is for the open chat. */
    String caption(String target) {
        // The caption is taken only when the open chat is the one the file was picked for. For
        // example, a file picked for chat A after switching to B gets an empty caption.
        return compose != null && chat.equals(target) ? compose.getText().toString().trim() : "";
    }

    /** Stages a picked photo, video, circle, audio or file for the chat it was picked for. */
    void attach(Uri uri, int requestCode) {
        String target = mediaTarget;
        // Without a target chat the pick is dropped.
        if (target.isEmpty()) return;
        String type = getContentResolver().getType(uri);
        // The provider's type wins. Otherwise 32 gives image/jpeg, 33 and 35 video/mp4, 40
        // audio/mpeg, and any other code application/octet-stream.
        String mime = type != null ? type : requestCode == 32 ? "image/jpeg" : requestCode == 33 || requestCode == 35 ? "video/mp4"
                : requestCode == 40 ? "audio/mpeg" : "application/octet-stream";
        String name = uri.getLastPathSegment();
        // The provider's display name replaces the uri's last path segment when present, and
        // "file" is used when both are missing.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        } catch (Exception ignored) {}
        String file = name == null ? "file" : name, text = caption(target);
        // Staging runs on the sending queue, so a large file does not hold up other work.
        mediaSendTask(() -> MediaOutbox.attach(this, uri, mime, file, target, text));
    }

    /** A sticker made in the editor: sent at once when asked, else the collection opens. */
    void sticker(Uri uri, Intent data) {
        // The result uri's last segment is used as the sticker id.
        String id = uri.getLastPathSegment(), target = data.getStringExtra("target");
        // If send_now, the target or the id is missing, the collection opens instead of sending.
        if (!data.getBooleanExtra("send_now", false) || target == null || target.isEmpty() || id == null) {
            PersonalStickers.show(this);
            return;
        }
        Vault owner = vault;
        task(() -> {
            JSONObject sticker = new PersonalStickerStore(this, owner.nick()).read(id);
            runOnUiThread(() -> { if (vault == owner) PersonalStickers.send(this, sticker, target); });
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Request 10's result refreshes the notification setup, but only when one exists.
        if (requestCode == 10 && notificationSetup != null) notificationSetup.update();
    }
}
