/*
 * Builds two bottom sheets for muting notifications: one silences every chat for 25 minutes, the
 * other mutes a single chat for a fixed time or forever. It also has helpers that format the time
 * left. Neither sheet keeps its own mute state. Each render reads the current values back through
 * Notices, and ticker reruns that render every second while the sheet's dialog is showing, so a
 * mute that ends while the sheet is open shows up within a second. bindQuiet runs the same kind of
 * loop for an inline label, and remaining formats every countdown shown here.
 */
package chat.oldy;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

final class NotificationSheet {
    /**
     * muteUntil yields -1 for a mute with no end and a future timestamp for a timed mute; 0 or any
     * past time falls through to the enabled text.
     */
    static String status(MainActivity a, String chat) {
        long until = Notices.muteUntil(a, a.vault, chat);
        return until == -1 ? I18n.t("Выключены бессрочно")
                : until > System.currentTimeMillis()
                ? I18n.t("Выключены · ещё ") + remaining(until)
                : I18n.t("Уведомления включены");
    }
    static void quiet(MainActivity a) {
        Vault key = a.vault;
        LinearLayout p = a.col();
        a.paragraph(p, I18n.t("Сообщения продолжают приходить во все чаты. На 25 минут отключаются только звук и вибрация уведомлений."));
        a.space(p, 18);
        TextView time = a.label("", 42, a.light ? 0xff2468aa : 0xff8bdcff);
        time.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        time.setGravity(Gravity.CENTER); p.addView(time, new LinearLayout.LayoutParams(-1, a.dp(68)));
        TextView info = a.label("", 13, a.MUTED); info.setGravity(Gravity.CENTER); p.addView(info, new LinearLayout.LayoutParams(-1, -2));
        a.space(p, 18);
        // The button starts with a no-op action because its real listener, set below, needs
        // render, and render refers to this button.
        TextView btn = a.button("", true, () -> {});
        p.addView(btn, new LinearLayout.LayoutParams(-1, a.dp(52)));
        a.sheet(I18n.t("Все чаты без звука"), p);
        // a.sheet sets activeSheet, so reading it right after that call captures this sheet's
        // dialog for ticker; reading it before would get the previous sheet.
        Dialog dialog = a.activeSheet;
        Runnable render = () -> {
            boolean on = Notices.quietUntil(a, key) > System.currentTimeMillis();
            time.setText(on ? remaining(Notices.quietUntil(a, key)) : "25:00");
            info.setText(on ? I18n.t("До возвращения обычного режима") : I18n.t("Таймер выключен"));
            btn.setText(on ? I18n.t("Выключить сейчас") : I18n.t("Без звука на 25 минут"));
        };
        // Toggles the quiet period: while one is running, storing 0 ends it; otherwise the end is
        // now + 25 × 60,000 = 1,500,000 ms. render runs at once so the labels change without
        // waiting for the next tick.
        btn.setOnClickListener(v -> { Notices.quiet(a, key, Notices.quietUntil(a, key) > System.currentTimeMillis() ? 0 : System.currentTimeMillis() + 25 * 60_000L); render.run(); });
        // ticker runs render once synchronously, which fills the labels that were created empty.
        ticker(a, dialog, render);
    }
    static void chat(MainActivity a, String chat) {
        Vault key = a.vault;
        LinearLayout p = a.col();
        TextView title = a.label("", 15, a.TEXT); title.setTypeface(null, Typeface.BOLD); p.addView(title, new LinearLayout.LayoutParams(-1, -2));
        a.space(p, 6); a.paragraph(p, I18n.t("Настройка действует только для этого чата. История и новые сообщения остаются доступны."));
        a.space(p, 14);
        Switch central = new Switch(a); central.setText(I18n.t("Уведомления")); central.setTextSize(17);
        central.setTextColor(a.TEXT); central.setChecked(!Notices.muted(a, key, chat, System.currentTimeMillis()));
        a.pad(central, 12); central.setBackground(a.shape(a.light ? 0xffedf4ff : 0xff172638, 16));
        p.addView(central, new LinearLayout.LayoutParams(-1, a.dp(56)));
        a.space(p, 14);
        String[] names = { I18n.t("На 30 минут"), I18n.t("На 1 час"), I18n.t("На 12 часов"), I18n.t("Навсегда") };
        // Millisecond durations, parallel to names: 1,800,000, 3,600,000 and 43,200,000. The value
        // -1 means forever and is stored unchanged, while the others become an absolute end time.
        long[] values = { 30 * 60_000L, 60 * 60_000L, 12 * 60 * 60_000L, -1 };
        TextView[] rows = new TextView[4];
        // One-element arrays let the lambdas change these values; syncing marks programmatic
        // switch updates so the switch listener ignores them.
        long[] chosen = { 0 }; boolean[] syncing = { false };
        for (int i = 0; i < 4; i++) {
            long value = values[i];
            rows[i] = a.button(names[i], false, () -> {});
            rows[i].setGravity(Gravity.CENTER_VERTICAL); p.addView(rows[i], new LinearLayout.LayoutParams(-1, a.dp(48)));
            a.space(p, 7);
            rows[i].setOnClickListener(v -> {
                // For example, tapping the 1-hour row at time T stores T + 3,600,000.
                chosen[0] = value; Notices.mute(a, key, chat, value == -1 ? -1 : System.currentTimeMillis() + value);
                // If the switch was on, unchecking it fires its listener with on=false. That
                // listener stores muteUntil again whenever Notices reports the chat as muted.
                central.setChecked(false); title.setText(status(a, chat));
                // Only the row whose value equals the tapped one gets the check mark, because the
                // four values differ.
                for (int n = 0; n < rows.length; n++) rows[n].setText((values[n] == value ? "✓  " : "") + names[n]);
            });
        }
        central.setOnCheckedChangeListener((b, on) -> {
            if (syncing[0]) return;
            // Turning the switch on stores 0 to unmute. Turning it off keeps an existing mute end
            // if the chat is already muted, and otherwise mutes it forever (-1).
            Notices.mute(a, key, chat, on ? 0 : Notices.muted(a, key, chat, System.currentTimeMillis()) ? Notices.muteUntil(a, key, chat) : -1);
            // Unmuting clears every row's check mark, since no duration applies any more.
            if (on) { chosen[0] = 0; for (int i = 0; i < rows.length; i++) rows[i].setText(names[i]); }
            title.setText(status(a, chat));
        });
        a.sheet(I18n.t("Уведомления чата"), p);
        Dialog dialog = a.activeSheet;
        ticker(a, dialog, () -> {
            // The syncing flag makes the switch listener return early, so showing a mute that has
            // expired does not write a new mute value.
            syncing[0] = true; central.setChecked(!Notices.muted(a, key, chat, System.currentTimeMillis())); syncing[0] = false;
            title.setText(status(a, chat));
        });
    }
    // Repeats render every second while the dialog stays open.
    static void ticker(MainActivity a, Dialog dialog, Runnable render) {
        // The anonymous Runnable reposts itself through this, so the first check that fails ends
        // the loop: a null or hidden dialog, or a destroyed activity.
        new Runnable() { public void run() {
            if (dialog == null || !dialog.isShowing() || a.isDestroyed()) return;
            render.run(); a.ui.postDelayed(this, 1000);
        } }.run();
    }
    // Keeps the label updated while it is attached and the same vault is active.
    static void bindQuiet(MainActivity a, TextView view) {
        Vault key = a.vault;
        new Runnable() { public void run() {
            // The loop stops once the label leaves the window or another vault becomes active.
            // Otherwise it keeps posting every second, including while the label is hidden.
            if (!view.isAttachedToWindow() || a.vault != key) return;
            long end = Notices.quietUntil(a, key);
            view.setVisibility(end > System.currentTimeMillis() ? View.VISIBLE : View.GONE);
            view.setText(I18n.t("Все чаты без звука · ") + remaining(end));
            a.ui.postDelayed(this, 1000);
        } }.run();
    }
    static String remaining(long end) {
        // Adding 999 before dividing rounds up, so 1,500 ms left shows as 2 seconds; a past end is
        // clamped to 0. For example, 3,725,000 ms gives 3,725 s, shown as "1:02:05", and 90,000 ms
        // gives "01:30".
        long sec = Math.max(0, (end - System.currentTimeMillis() + 999) / 1000);
        return sec >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60)
                : String.format(Locale.ROOT, "%02d:%02d", sec / 60, sec % 60);
    }
}
