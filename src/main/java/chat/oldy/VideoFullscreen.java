/*
 * Switches an activity into immersive fullscreen for video and restores it afterwards. enter saves
 * the orientation, the legacy system UI flags, the keep-screen-on state and, on Android 11 and
 * above, the visible bars and bar behavior. It saves them only when not already active, so a
 * second enter keeps the original state. apply and exit do nothing until enter has run, and exit
 * puts back what enter saved.
 */
package chat.oldy;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

final class VideoFullscreen {
    final Activity activity;
    boolean active;
    int orientation;
    int visibility;
    boolean keptAwake;
    int visibleBars;
    int barsBehavior;

    VideoFullscreen(Activity activity) { this.activity = activity; }

    /**
     * Known dimensions decide: 1080×1920 is portrait, while a square or wider frame is landscape.
     * A URL that fails to parse counts as landscape.
     */
    static boolean portrait(String url, long width, long height) {
        if (width > 0 && height > 0) return height > width;
        try {
            // Without known dimensions, only short-form video links count as portrait.
            var path = Uri.parse(url).getPath();
            return path != null && path.startsWith("/shorts/");
        } catch (Exception e) { return false; }
    }

    void enter(String url, long width, long height) {
        if (!active) {
            // The saved values are captured only on the first enter, so exit returns to the state
            // from before fullscreen.
            orientation = activity.getRequestedOrientation();
            visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            keptAwake = (activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                var original = activity.getWindow().getDecorView().getRootWindowInsets();
                visibleBars = 0;
                // Missing insets, for example on a detached view, are treated as both bars
                // visible, so exit shows them again.
                if (original == null || original.isVisible(WindowInsets.Type.statusBars()))
                    visibleBars |= WindowInsets.Type.statusBars();
                if (original == null || original.isVisible(WindowInsets.Type.navigationBars()))
                    visibleBars |= WindowInsets.Type.navigationBars();
                var controller = activity.getWindow().getInsetsController();
                if (controller != null) barsBehavior = controller.getSystemBarsBehavior();
            }
            active = true;
        }
        // Orientation is chosen on every enter, so switching videos while active can rotate
        // between portrait and sensor landscape.
        activity.setRequestedOrientation(portrait(url, width, height)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        apply();
    }

    /**
     * Hides the bars through both the legacy flags and, on Android 11 and above, the insets
     * controller. It can be called repeatedly and does nothing when inactive.
     */
    void apply() {
        if (!active) return;
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var controller = activity.getWindow().getInsetsController();
            if (controller != null) {
                // Swiping shows the bars temporarily, and they then hide again.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        }
    }

    void exit() {
        if (!active) return;
        // active is cleared first, so any later apply call does nothing.
        active = false;
        activity.setRequestedOrientation(orientation);
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var controller = activity.getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(barsBehavior);
                // Bars hidden before enter are hidden again, and the ones that were visible are
                // shown.
                controller.hide(WindowInsets.Type.systemBars() & ~visibleBars);
                controller.show(visibleBars);
            }
        }
        // The flag is cleared only if it was off before enter, so an activity that already kept
        // the screen on keeps it on.
        if (!keptAwake) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
