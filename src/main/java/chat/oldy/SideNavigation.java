package chat.oldy;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's primary navigation: a bottom bar that AdaptiveLayout turns into a left rail on wide
 * screens, and the conversation tab row under the home header.
 */
final class SideNavigation {
    /**
     * Slots in bar order. A page passes its slot as active, or -1 when it belongs to none.
     */
    static final String[] LABELS = {"Главная", "Видеосвязь", "Настройки", "Моё"};
    static final String[] ICONS = {"home", "video", "settings", "profile"};
    /**
     * Conversation filter of the chat list for HomeChrome.visible: 0 all but channels, 3 channels.
     */
    static int mode;

    static void open(MainActivity activity, int slot) {
        if (activity.activeSheet != null) activity.activeSheet.dismiss();
        if (slot == 0) { mode = 0; activity.chats(); }
        else if (slot == 1) VideoCalls.show(activity);
        else if (slot == 2) activity.settings();
        else SettingsHome.own(activity);
    }

    /**
     * Appends the bar as the last child of the screen, tagged "primary-navigation"; items are
     * tagged "navigation-" plus their icon name and the active one is selected.
     */
    static void navigation(MainActivity activity, int active) {
        LinearLayout nav = new LinearLayout(activity);
        nav.setTag("primary-navigation");
        nav.setBackground(activity.glass(18));
        nav.setPadding(activity.dp(4), activity.dp(3), activity.dp(4), activity.dp(3));
        for (int i = 0; i < LABELS.length; i++) {
            final int slot = i;
            boolean on = i == active;
            LinearLayout item = activity.col();
            item.setGravity(Gravity.CENTER);
            item.setTag("navigation-" + ICONS[i]);
            item.setPadding(0, activity.dp(5), 0, activity.dp(4));
            item.setMinimumHeight(activity.dp(48));
            UiIcon icon = new UiIcon(activity, ICONS[i], on ? activity.GREEN : activity.TEXT);
            icon.scale = .9f;
            icon.setFocusable(false);
            item.addView(icon, new LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)));
            TextView label = activity.label(LABELS[i], 11, on ? activity.GREEN : activity.MUTED);
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER);
            if (on) label.setTypeface(null, Typeface.BOLD);
            item.addView(label, new LinearLayout.LayoutParams(-2, -2));
            if (on) item.setBackground(activity.shape(activity.GREEN & 0x00ffffff | 0x26000000, 14));
            item.setSelected(on);
            item.setFocusable(true);
            item.setContentDescription(LABELS[i]);
            item.setOnClickListener(v -> open(activity, slot));
            nav.addView(item, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        arrange(nav, false);
        activity.root.addView(nav, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Bottom bar (items share the width) or, when wide, a vertical rail (items stacked from the
     * top). Runs during every measure, so it only rewrites fields and changes nothing twice.
     */
    static void arrange(LinearLayout nav, boolean wide) {
        nav.setOrientation(wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        nav.setGravity(wide ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        int gap = DeviceUi.dp(nav.getContext(), 4);
        for (int i = 0; i < nav.getChildCount(); i++) {
            View child = nav.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            lp.width = wide ? -1 : 0;
            lp.height = -2;
            lp.weight = wide ? 0 : 1f;
            lp.topMargin = wide ? gap : 0;
        }
    }

    /**
     * The tab row under the home header: YouTube, chats, entertainment and channels; the tab of
     * the current screen is highlighted.
     */
    static void conversations(MainActivity activity) {
        LinearLayout row = activity.row();
        row.setTag("conversation-navigation");
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new YouTubeEntry(activity,
                () -> activity.startActivity(new Intent(activity, YouTubeHubActivity.class))), tab(activity));
        boolean entertainment = activity.screen.equals("entertainment");
        tab(activity, row, "Чаты", "conversation-chats", !entertainment && mode != 3, () -> { mode = 0; activity.chats(); });
        tab(activity, row, "Развлечения", "conversation-entertainment", entertainment, () -> Entertainment.show(activity));
        tab(activity, row, "Каналы", "conversation-channels", !entertainment && mode == 3, () -> { mode = 3; activity.chats(); });
        activity.root.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    static LinearLayout.LayoutParams tab(MainActivity activity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(40), 1f);
        params.setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
        return params;
    }

    static void tab(MainActivity activity, LinearLayout row, String text, String tag, boolean active, Runnable action) {
        TextView tab = activity.button(text, active, action);
        tab.setTag(tag);
        tab.setSelected(active);
        tab.setSingleLine(true);
        tab.setPadding(activity.dp(4), 0, activity.dp(4), 0);
        // Labels shrink from 13sp to 9sp (unit 2 is sp) to fit a quarter of the row.
        tab.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, 2);
        row.addView(tab, tab(activity));
    }
}
