/*
 * Decides whether the first-run theme picker is due and builds it. The picker is a horizontal
 * carousel of theme previews; a tapped card, or the card nearest the scroll offset, becomes the
 * selection whose name is shown below. Continue applies that theme and moves on to authentication.
 */
package chat.oldy;

import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ThemeWelcome {
    /**
     * True only when there is no session token and the stored theme-choice flag is unset.
     */
    static boolean needed(MainActivity activity) {
        return activity.vault.token().isEmpty() &&
                !Notices.prefs(activity).getBoolean("theme_choice_complete", false);
    }

    static void show(MainActivity activity) {
        activity.base("theme-welcome");
        if (activity.root instanceof ThemeLayout) {
            ((ThemeLayout) activity.root).animateSurface(false);
        }
        activity.root.setBackgroundColor(ThemePresets.COLORS[ThemePresets.current(activity)][1]);

        TextView title = activity.label("Эй, привет! Добро пожаловать в Oldы! Давай подберём тебе тему", 23, activity.TEXT);
        title.setTypeface(null, android.graphics.Typeface.BOLD); title.setGravity(Gravity.CENTER);
        title.setPadding(0, activity.dp(6), 0, activity.dp(12)); activity.root.addView(title);

        HorizontalScrollView picker = new HorizontalScrollView(activity);
        picker.setTag("theme-welcome-carousel"); picker.setHorizontalScrollBarEnabled(false);
        LinearLayout row = activity.row(); picker.addView(row);
        // Card width is the screen width minus 86 dp, never below 180 dp, and capped at 300 dp
        // when DeviceUi.width reports 600 or more.
        int cardWidth = Math.max(activity.dp(180), Math.min(activity.dp(DeviceUi.width(activity) >= 600 ? 300 : 10000),
                activity.getResources().getDisplayMetrics().widthPixels - activity.dp(86)));
        // One-element arrays let the lambdas below change the selection.
        int[] selected = {ThemePresets.current(activity)};
        // Carousel position of the last tapped or initially shown card.
        int[] target = {ThemePresets.position(selected[0])};
        TextView name = activity.label(ThemePresets.NAMES[selected[0]], 17, activity.TEXT);
        name.setGravity(Gravity.CENTER);
        for (int i = 0; i < ThemePresets.VISIBLE.length; i++) {
            final int theme = ThemePresets.VISIBLE[i];
            ThemePreview preview = new ThemePreview(activity, theme);
            preview.setTag("welcome-theme-" + i);
            final int position = i;
            preview.setOnClickListener(view -> {
                selected[0] = theme; name.setText(ThemePresets.NAMES[theme]); target[0] = position;
                // Each card takes its width plus the 12 dp right margin, so card i starts at i
                // times that stride.
                picker.smoothScrollTo(position * (cardWidth + activity.dp(12)), 0);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, -1);
            params.rightMargin = activity.dp(12); row.addView(preview, params);
        }
        // The nearest card to the scroll offset becomes the selection, clamped to the visible
        // range. A tap's smooth scroll therefore also lands here. At the end of the row, where the
        // last cards cannot reach their own offset, the target card is kept.
        picker.setOnScrollChangeListener((view, x, y, ox, oy) -> {
            // Example: with a 300 px stride, offset 450 rounds 1.5 up to card 2.
            int i = Math.max(0, Math.min(ThemePresets.VISIBLE.length - 1,
                    Math.round(x / (float) (cardWidth + activity.dp(12)))));
            if (target[0] > i && target[0] < ThemePresets.VISIBLE.length
                    && !view.canScrollHorizontally(1)) i = target[0];
            selected[0] = ThemePresets.VISIBLE[i]; name.setText(ThemePresets.NAMES[selected[0]]);
        });
        activity.root.addView(picker, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.root.addView(name, new LinearLayout.LayoutParams(-1, activity.dp(40)));
        TextView apply = activity.button("Продолжить с этой темой", true, () -> {
            ThemePresets.apply(activity, selected[0]); activity.auth(false);
        });
        apply.setTag("theme-welcome-continue");
        activity.root.addView(apply, new LinearLayout.LayoutParams(-1, activity.dp(54)));
        // Posted so the scroll runs after layout, when the row has width to scroll within; the
        // scroll listener then sets the selection from that offset.
        picker.post(() -> picker.scrollTo(ThemePresets.position(selected[0]) * (cardWidth + activity.dp(12)), 0));
    }
}
