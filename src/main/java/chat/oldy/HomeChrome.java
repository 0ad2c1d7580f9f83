/*
 * Builds the home screen's top bar and decides which conversation kinds each home filter mode
 * shows. header either adds a full-width banner for illustrated themes or a row holding a menu
 * button, the brand mark and a find-contact button, styled by control.
 */
package chat.oldy;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

final class HomeChrome {
    /**
     * Mode 3 shows only channels, and no other mode shows them; mode 2 shows groups, mode 1
     * personal chats, and any other mode shows every kind except channels, so mode 0 with "group"
     * gives true.
     */
    static boolean visible(int mode, String kind) {
        if (mode == 3) return "channel".equals(kind);
        if ("channel".equals(kind)) return false;
        if (mode == 2) return "group".equals(kind);
        if (mode == 1) return "personal".equals(kind);
        return true;
    }

    static void control(MainActivity activity, View view) {
        // A rounded diagonal gradient with a thin border; the colors are picked by the activity's
        // light flag.
        GradientDrawable gradient = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            activity.light ? new int[] { 0xf5ffffff, 0xece0e9e7 } :
                new int[] { 0xf02a3446, 0xef111c2c });
        gradient.setCornerRadius(activity.dp(15));
        gradient.setStroke(activity.dp(1), activity.light ? 0x80486364 : 0x887facc5);
        view.setBackground(gradient);
        view.setElevation(activity.dp(3));
    }

    static void header(MainActivity activity) {
        int theme = ThemePresets.current(activity);
        if (ThemeScenes.illustrated(theme)) {
            View banner = ReferenceDesign.header(activity, theme);
            int width = activity.getResources().getDisplayMetrics().widthPixels -
                activity.dp(20);
            // The banner's height is 27.3% of the screen width less 20dp, so 1080px with dp(20)=60
            // gives (int)(1020*0.273)=278.
            activity.root.addView(banner, new android.widget.LinearLayout
                .LayoutParams(-1, (int) (width * 0.273f)));
            return;
        }
        LinearLayout header = activity.row();
        View menuButton = activity.iconButton("menu", "Настройки", activity::profileMenu);
        View findContactButton = activity.iconButton("add-contact", "Найти собеседника",
            activity::findPeer);
        control(activity, menuButton);
        control(activity, findContactButton);
        header.addView(menuButton, new android.widget.LinearLayout.LayoutParams(
            activity.dp(44), activity.dp(48)));
        // Weight 1 gives the brand mark all the width left between the two 44dp buttons.
        header.addView(new BrandMark(activity, activity.light),
            new android.widget.LinearLayout.LayoutParams(0, activity.dp(58), 1f));
        header.addView(findContactButton, new android.widget.LinearLayout.LayoutParams(
            activity.dp(44), activity.dp(48)));
        activity.root.addView(header);
    }
}
