/*
 * Shows a chosen chat, channel or news feed in a small draggable overlay window, run by a
 * foreground service. open() saves the choice under CONFIG and starts the service; onCreate posts
 * the ongoing notification, and onStartCommand checks the choice, builds the window and registers
 * for change, screen-off and unlock broadcasts. refresh() compares a short signature of the feed
 * with the last one and calls render() only when it differs, while render() rebuilds the history
 * and reply field from the shared cfg, expanded and large state. Replies run one at a time on a
 * background executor and post their result back through the main handler, and onDestroy undoes
 * each step of onStartCommand.
 */
package chat.oldy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground service that shows the chosen chat, channel or news feed in a
 * compact overlay window, with an optional reply field.
 */
public final class FloatingChatService extends Service {
    /**
     * Preference key for the chosen source as JSON; open() writes it, and manage() and
     * onStartCommand read it back.
     */
    static final String CONFIG = "floating-chat-choice";
    /**
     * Used as the notification id and as the request code of both PendingIntents; one targets a
     * service and the other an activity, so they do not replace each other.
     */
    static final int NOTICE = 6340;
    WindowManager wm;
    WindowManager.LayoutParams params;
    GlowLayout root;
    LinearLayout header, content;
    TextView title, latest;
    EditText input;
    /**
     * expanded shows the history, large widens the window, registered keeps the receiver from
     * being registered twice, and screenOn starts true and is cleared only by the screen-off
     * broadcast.
     */
    JSONObject cfg; String account; boolean expanded, large, registered, screenOn = true;
    Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs sends in the order they were queued, never two at once.
     */
    ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * sending is set on the main thread and cleared on the io thread, hence volatile; an empty
     * signature forces the next refresh() to render.
     */
    volatile boolean sending; String signature = "";

    /**
     * The choice is saved before the permission check, so after the user grants overlay access the
     * "open" button in manage() can start the window from the stored value.
     */
    static void open(Activity activity, JSONObject c) {
        try {
            if (!OldiWidgets.valid(c)) return;
            OldiWidgets.prefs(activity).edit().putString(CONFIG, c.toString()).apply();
            // Without overlay permission the service is not started; the dialog only sends the
            // user to the system overlay screen for this package.
            if (!Settings.canDrawOverlays(activity)) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("Плавающее окно Oldi")
                        .setMessage("Разрешите Oldi показывать выбранную переписку поверх других приложений. "
                                + "После разрешения вернитесь сюда и нажмите «Открыть окно».")
                        .setNegativeButton("Позже", null)
                        .setPositiveButton("Разрешить", (d, w) -> activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()))))
                        .create();
                dialog.show(); return;
            }
            Intent i = new Intent(activity, FloatingChatService.class);
            // A service started this way must call startForeground soon after, which onCreate
            // does.
            activity.startForegroundService(i);
        } catch (Exception e) {
            Toast.makeText(activity, "Не удалось открыть окно. Проверьте разрешение поверх приложений.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the settings page: choose a source, open the saved one, hide the window, and the glow
     * toggle.
     */
    static void manage(MainActivity a) {
        LinearLayout c = SettingsHome.page(a, "Плавающий чат", "floating-chat");
        a.paragraph(c, "Компактное окно поверх рабочего стола и других приложений. "
                + "Перетаскивайте за имя собеседника. Нажмите последнее сообщение, чтобы раскрыть историю. "
                + "× скрывает окно.");
        c.addView(a.button("Выбрать чат, канал или новости", true,
                () -> a.startActivity(new Intent(a, WidgetConfigActivity.class)
                        .putExtra("floating", true))));
        a.space(c, 10);
        c.addView(a.button("Открыть выбранное окно", false, () -> {
            try {
                SharedPreferences p = OldiWidgets.prefs(a);
                // A missing choice parses as an empty object and goes through the same valid()
                // check as a stored one.
                JSONObject choice = new JSONObject(p.getString(CONFIG, "{}"));
                if (!OldiWidgets.valid(choice)) {
                    a.error("Сначала выберите источник для окна.");
                    return;
                }
                open(a, choice);
            } catch (Exception e) { a.error("Выберите источник заново."); }
        }));
        a.space(c, 10);
        c.addView(a.button("Скрыть плавающее окно", false,
                () -> a.stopService(new Intent(a, FloatingChatService.class))));
        // GlowLayout reads the same "floating_glow" key, defaulting to true, through Notices.prefs
        // on every draw.
        a.toggle(c, "Мягкая подсветка окна", "floating_glow", true);
        a.paragraph(c, "На заблокированном экране окно скрывается. Оно связано с выбранным аккаунтом "
                + "и закрывается при выходе из него. Ответы отправляются обычным защищённым способом Oldi.");
    }

    /**
     * The notification is posted here rather than in onStartCommand so it appears once, however
     * many times the service is restarted.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("floating-chat", "Плавающее окно", NotificationManager.IMPORTANCE_LOW));
        // The hide action comes back to this service as a start with action "hide", which
        // onStartCommand turns into stopSelf().
        Intent hide = new Intent(this, FloatingChatService.class).setAction("hide");
        PendingIntent hidePi = PendingIntent.getService(this, NOTICE, hide,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent open = new Intent(this, MainActivity.class).putExtra("floating_settings", true);
        PendingIntent openPi = PendingIntent.getActivity(this, NOTICE, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "floating-chat")
                .setSmallIcon(R.drawable.ic_notice).setContentTitle("Плавающее окно Oldi")
                .setContentText("Нажмите, чтобы настроить или скрыть")
                .setContentIntent(openPi).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Скрыть", hidePi).build()).build();
        // From API 34 a foreground service must state its type, so the special-use type is passed
        // there; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTICE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(NOTICE, n);
        wm = getSystemService(WindowManager.class);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "hide".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // Permission can be revoked after open(), so it is checked again on every start.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY; }
        try {
            cfg = new JSONObject(OldiWidgets.prefs(this).getString(CONFIG, "{}"));
            // Stops when the choice is invalid or the account it names is no longer available to
            // OldiWidgets.account.
            if (!OldiWidgets.valid(cfg) || OldiWidgets.account(this, cfg) == null) { stopSelf(); return START_NOT_STICKY; }
            account = cfg.optString("account");
            // The active flag and WidgetNews.schedule(true) are reversed with false in onDestroy.
            OldiWidgets.prefs(this).edit().putBoolean("floating-active", true).apply();
            WidgetNews.schedule(this, true);
            // A repeated start rebuilds the window; the old view is removed first so two overlays
            // never stack. Any draft in the old field is lost, and the cleared signature makes refresh()
            // render the new view.
            if (root != null) wm.removeView(root);
            build(); signature = "";
            // The receiver is registered on the first successful start only; onDestroy unregisters
            // it only when this flag is set.
            if (!registered) {
                IntentFilter f = new IntentFilter("chat.oldy.CHANGED");
                f.addAction(Intent.ACTION_SCREEN_OFF); f.addAction(Intent.ACTION_USER_PRESENT);
                ContextCompat.registerReceiver(this, events, f, ContextCompat.RECEIVER_NOT_EXPORTED);
                registered = true;
            }
            refresh();
        } catch (Exception e) { stopSelf(); }
        return START_NOT_STICKY;
    }

    /**
     * Builds header, one-line latest message and an empty content area, then adds the window at
     * the saved position.
     */
    void build() {
        root = new GlowLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(9), dp(7), dp(9), dp(7));
        root.setElevation(dp(8));
        root.setClipToOutline(true);
        root.setBackground(shape(0xf0182432, 18));

        header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        title = text("Oldi", 12); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true);
        title.setGravity(Gravity.CENTER_VERTICAL); title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(32), 1));
        header.addView(button("↗", "Открыть в Oldi", this::openChat), new LinearLayout.LayoutParams(dp(32), dp(32)));
        header.addView(button("□", "Изменить размер", () -> { large = !large; resize(); }),
                new LinearLayout.LayoutParams(dp(30), dp(32)));
        header.addView(button("×", "Скрыть окно", this::stopSelf), new LinearLayout.LayoutParams(dp(30), dp(32)));
        root.addView(header);
        latest = text("Загрузка…", 12); latest.setMaxLines(1); latest.setEllipsize(TextUtils.TruncateAt.END);
        latest.setPadding(dp(3), dp(2), dp(3), dp(4));
        latest.setOnClickListener(v -> { expanded = !expanded; render(); resize(); });
        root.addView(latest);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);

        // Starts 254dp wide; NOT_FOCUSABLE lets keys go to the app underneath and NOT_TOUCH_MODAL
        // passes touches outside the window through.
        params = new WindowManager.LayoutParams(dp(254), WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Saved position, or 12dp from the left and 170dp from the top the first time.
        params.x = OldiWidgets.prefs(this).getInt("float-x", dp(12));
        params.y = OldiWidgets.prefs(this).getInt("float-y", dp(170));
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // Clamped before adding so a position saved on a larger screen or other orientation stays
        // visible.
        clamp();
        wm.addView(root, params);
        root.animateGlow();

        // The title doubles as the drag handle; a tap without movement toggles
        // the history, and the final position is remembered.
        title.setOnClickListener(v -> { expanded = !expanded; render(); resize(); });
        title.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen coordinates are used because the window moves under the finger, so
            // view-relative coordinates would shift during the drag.
            float ox, oy; int ix, iy; boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ox = e.getRawX(); oy = e.getRawY(); ix = params.x; iy = params.y; moved = false; return true;
                }
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dx = e.getRawX() - ox, dy = e.getRawY() - oy;
                    // The window follows the finger at once, but only a total move over 5dp counts
                    // as a drag; at density 2 that is 10px, so 4px across and 5px down (9) still
                    // ends as a tap.
                    if (Math.abs(dx) + Math.abs(dy) > dp(5)) moved = true;
                    params.x = ix + (int) dx; params.y = iy + (int) dy;
                    clamp(); wm.updateViewLayout(root, params); return true;
                }
                // The position is saved on every release, tap included; a tap then runs the click
                // listener that toggles the history.
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    OldiWidgets.prefs(FloatingChatService.this).edit().putInt("float-x", params.x)
                            .putInt("float-y", params.y).apply();
                    if (!moved) v.performClick();
                }
                // Every event is consumed, so the click listener runs only through performClick
                // above.
                return true;
            }
        });
    }

    TextView button(String label, String desc, Runnable action) {
        TextView b = text(label, 17); b.setGravity(Gravity.CENTER); b.setContentDescription(desc);
        b.setPadding(dp(8), dp(5), dp(8), dp(5));
        b.setOnClickListener(v -> action.run()); return b;
    }
    TextView text(String s, int sp) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(0xffe3eaf4); return t;
    }
    /**
     * Rounds to the nearest pixel: at density 2.75, dp(9) is 24.75 + 0.5 = 25.25, cast to 25.
     */
    int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    GradientDrawable shape(int color, int r) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(r)); return d;
    }
    /**
     * Keeps the window inside the screen: x from 0 to width minus window width, y from 28dp to
     * height minus 310dp when expanded or 92dp collapsed; if the window is wider than the screen,
     * x becomes 0.
     */
    void clamp() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        params.x = Math.max(0, Math.min(params.x, m.widthPixels - params.width));
        params.y = Math.max(dp(28), Math.min(params.y, m.heightPixels - dp(expanded ? 310 : 92)));
    }
    void resize() {
        // At density 3 on a 720px screen, large gives min(960, 720 − 24) = 696px.
        params.width = Math.min(dp(large ? 320 : 254), getResources().getDisplayMetrics().widthPixels - dp(8));
        // Collapsing the keyboard must also restore non-focusable mode.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Clearing focus hides the keyboard; the typed text stays in the field.
        if (input != null) input.clearFocus();
        clamp(); wm.updateViewLayout(root, params);
    }
    /**
     * Does nothing before build(); otherwise checks account and lock state, then redraws only on a
     * changed signature.
     */
    void refresh() {
        if (root == null) return;
        try {
            if (OldiWidgets.account(this, cfg) == null) { stopSelf(); return; }
            KeyguardManager km = getSystemService(KeyguardManager.class);
            // On the lock screen the window is hidden and the glow stopped; screenOn is left as it
            // is.
            if (km.isKeyguardLocked()) { root.setVisibility(View.GONE); root.stop(); return; }
            // A change broadcast while the screen is off must not reveal the window, so visibility
            // is restored only when screenOn is set.
            if (screenOn) root.setVisibility(View.VISIBLE);
            OldiWidgets.Data d = OldiWidgets.data(this, cfg);
            // The signature joins title, first item id and item count, e.g. "News:m17:20"; a
            // change that leaves all three equal does not redraw.
            String sig = d.title + ":" + (d.items.isEmpty() ? "" : d.items.get(0).id) + ":" + d.items.size();
            if (!sig.equals(signature)) { signature = sig; render(); }
        } catch (Exception e) { stopSelf(); }
    }
    /**
     * Rebuilds the expanded part from scratch each time, so the old input field is replaced by a
     * new one.
     */
    void render() {
        OldiWidgets.Data d = OldiWidgets.data(this, cfg);
        title.setText(d.title);
        latest.setText(d.items.isEmpty() ? d.empty : d.items.get(0).author + ": " + d.items.get(0).text);
        latest.setContentDescription("Раскрыть переписку. " + latest.getText());
        // Focus, caret and draft are read from the old field before removeAllViews discards it.
        boolean hadFocus = input != null && input.hasFocus();
        int selection = input == null ? 0 : input.getSelectionStart();
        String draft = input == null ? "" : input.getText().toString();
        content.removeAllViews(); input = null;
        // Collapsed, the content stays empty and input is null, so send() returns at once.
        if (!expanded) return;
        ScrollView sv = new ScrollView(this);
        LinearLayout msgs = new LinearLayout(this); msgs.setOrientation(LinearLayout.VERTICAL);
        sv.addView(msgs);
        for (OldiWidgets.Item it : d.items) {
            TextView m = text(it.author + " · " + OldiWidgets.time(it.time) + "\n" + it.text, 12);
            m.setPadding(dp(8), dp(8), dp(8), dp(8)); m.setMaxLines(4); m.setBackground(shape(0xff223346, 10));
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(-1, -2); l.bottomMargin = dp(5);
            msgs.addView(m, l);
        }
        content.addView(sv, new LinearLayout.LayoutParams(-1, dp(large ? 220 : 164)));
        // Only chat sources can be answered; a "room:" target is then writable unless it is a
        // channel not owned by this account, and any lookup failure makes it read-only.
        boolean writable = cfg.optString("kind").equals("chat");
        if (cfg.optString("target").startsWith("room:")) try {
            org.json.JSONObject room = ChatService.vault(this).room(Conversation.room(cfg.optString("target")));
            writable = room != null && (!room.optString("kind").equals("channel")
                    || account.equals(room.optString("owner")));
        } catch (Exception ignored) { writable = false; }
        if (writable) {
            LinearLayout dock = new LinearLayout(this); dock.setGravity(Gravity.BOTTOM);
            input = new EditText(this); input.setTextColor(0xffeef4ff); input.setHintTextColor(0xff99abc1);
            input.setTextSize(13); input.setHint("Сообщение…"); input.setMaxLines(3); input.setMinLines(1);
            input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setText(draft); input.setBackground(shape(0xff26384d, 12)); input.setPadding(dp(9), dp(8), dp(9), dp(8));
            // A tap on the field makes the window focusable so the keyboard can open.
            input.setOnTouchListener((v, e) -> { if (e.getActionMasked()
                    == MotionEvent.ACTION_DOWN) { params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                wm.updateViewLayout(root, params); input.requestFocus(); } return false; });
            dock.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
            dock.addView(button("↑", "Отправить сообщение", this::send), new LinearLayout.LayoutParams(dp(40), dp(42)));
            content.addView(dock);
            // The caret is clamped to the restored text: a caret at 30 in a 20-character draft
            // lands at 20.
            if (hadFocus) { input.requestFocus(); input.setSelection(Math.max(0, Math.min(selection, input.length()))); }
        }
        content.addView(button("⌄", "Свернуть", () -> { expanded = false; render(); resize(); }));
    }
    void send() {
        // The sending flag blocks a second tap while a send is still queued or running.
        if (sending || input == null) return;
        String body = input.getText().toString().trim();
        if (body.isEmpty()) return;
        // The limit applies to the trimmed text.
        if (body.length() > 12_000) { Toast.makeText(this, "Сообщение слишком длинное", Toast.LENGTH_SHORT).show(); return; }
        sending = true;
        io.execute(() -> {
            try {
                Vault vault = ChatService.vault(this);
                // Only send while the window's account is still the signed-in one.
                if (!vault.nick().equals(account) || vault.token().isEmpty()) throw new Exception();
                vault.queueLocal(cfg.optString("target"),
                        new JSONObject().put("kind", "text").put("text", body), null);
                ChatService.queued(vault); ChatService.changed(this);
                // Runs on the main thread; input may by now be a field rebuilt by render(), which
                // holds the same restored draft, so clearing it still clears the sent text.
                main.post(() -> { if (input != null) input.setText(""); refresh(); });
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, "Не удалось отправить. Откройте чат и проверьте доступ.",
                        Toast.LENGTH_LONG).show());
            } finally { sending = false; }
        });
    }
    /**
     * Chat sources open that chat; any other kind opens the news screen for the window's account.
     * NEW_TASK is required to start an activity from a service.
     */
    void openChat() {
        Intent i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (cfg.optString("kind").equals("chat")) i.putExtra("chat", cfg.optString("target"));
        else i.putExtra("show_news", true).putExtra("news_account", account);
        startActivity(i);
    }
    /**
     * After rotation or a screen size change the window is clamped to the new dimensions.
     */
    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); if (root != null) { clamp(); wm.updateViewLayout(root, params); } }
    /**
     * Registered only after build(), so root is set whenever this runs; the else branch handles
     * "chat.oldy.CHANGED", the only other registered action.
     */
    final BroadcastReceiver events = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(a)) { screenOn = false; root.setVisibility(View.GONE); root.stop(); }
            else if (Intent.ACTION_USER_PRESENT.equals(a)) { screenOn = true; refresh(); root.setVisibility(View.VISIBLE); root.animateGlow(); }
            else refresh();
        }
    };
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Reverses onStartCommand; shutdown() still lets a queued send finish, while removing handler
     * callbacks drops its posted UI updates.
     */
    @Override public void onDestroy() {
        OldiWidgets.prefs(this).edit().putBoolean("floating-active", false).apply();
        WidgetNews.schedule(this, false);
        if (registered) unregisterReceiver(events);
        if (root != null) { root.stop(); try { wm.removeView(root); } catch (Exception ignored) { } }
        io.shutdown(); main.removeCallbacksAndMessages(null); stopForeground(true); super.onDestroy();
    }

    /**
     * Draws an animated gradient edge around the compact panel while the
     * floating_glow setting is enabled.
     */
    final class GlowLayout extends LinearLayout {
        /**
         * phase is the sweep rotation in degrees; ticking marks whether the tick loop is
         * scheduled.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private float phase;
        private boolean ticking;
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                if (!ticking) return;
                // Two degrees every 65ms: a full turn takes 180 ticks, about 11.7 seconds.
                phase += 2f; invalidate(); postDelayed(this, 65);
            }
        };
        GlowLayout(Context c) { super(c); setWillNotDraw(false); }
        void animateGlow() {
            // Does not start while the setting is off, the screen is off, or a loop is already
            // running, so ticks never double up.
            if (!Notices.prefs(getContext()).getBoolean("floating_glow", true)
                    || !screenOn || ticking) return;
            ticking = true; post(tick);
        }
        void stop() { ticking = false; removeCallbacks(tick); }
        /**
         * Drawn after the children so the border lies on top; the 2dp stroke is inset by 1dp to
         * stay inside the bounds, with the same 18dp radius as the background.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (!Notices.prefs(getContext()).getBoolean("floating_glow", true)) return;
            float w = getWidth(), h = getHeight();
            SweepGradient gradient = new SweepGradient(w / 2f, h / 2f,
                    new int[]{0x006bcce0, 0x5075d4df, 0x009cd7f0, 0x207ebcdc, 0x006bcce0}, null);
            Matrix matrix = new Matrix(); matrix.setRotate(phase, w / 2f, h / 2f);
            gradient.setLocalMatrix(matrix); paint.setShader(gradient);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
            canvas.drawRoundRect(dp(1), dp(1), w - dp(1), h - dp(1), dp(18), dp(18), paint);
        }
    }
}
