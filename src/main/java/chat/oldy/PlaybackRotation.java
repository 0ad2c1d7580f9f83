/*
 * Adds a 48dp button to a row that switches the activity between forced portrait and forced
 * landscape, but only on screens where DeviceUi.tv is false and the smallest width is under 600dp.
 * update keeps the button's content description in line with the current orientation. save and
 * restore carry the requested orientation through a Bundle, so a manual choice survives recreation
 * of the activity.
 */
package chat.oldy;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

final class PlaybackRotation {
    static boolean available(Activity activity) {
        // Uses smallest width rather than current width, so the answer does not change when the
        // device rotates: a 411dp-wide phone qualifies in both orientations, and a 600dp tablet
        // never does.
        return !DeviceUi.tv(activity) && activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    static View add(Activity activity, LinearLayout row) {
        if (!available(activity)) {
            // Callers get null here, and update accepts null, so the result can be passed on
            // unchecked.
            return null;
        }
        UiIcon button = new UiIcon(activity, "flip", 0xff94edff);
        button.setTag("tv-rotate-screen");
        button.setPadding(DeviceUi.dp(activity, 10), DeviceUi.dp(activity, 10), DeviceUi.dp(activity, 10), DeviceUi.dp(activity, 10));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0xff456880), new ColorDrawable(0xff203c57), null
        ));
        button.setFocusable(true);
        // Requests the opposite of the current configuration orientation, so each tap locks a
        // fixed orientation rather than returning to sensor rotation.
        button.setOnClickListener(view -> activity.setRequestedOrientation(
                activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        ));
        row.addView(button, new LinearLayout.LayoutParams(
                DeviceUi.dp(activity, 48), DeviceUi.dp(activity, 48)
        ));
        // Sets the first description only; the click just requests a change, so update has to run
        // again once the orientation has actually changed.
        update(activity, button);
        return button;
    }

    static void update(Activity activity, View button) {
        if (button != null) {
            button.setContentDescription(activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE
                    ? "Повернуть экран вертикально" : "Повернуть экран горизонтально");
        }
    }

    static void save(Activity activity, Bundle output) {
        // Stores whatever is requested, including unspecified or sensor values; restore filters
        // these out.
        output.putInt("tv-manual-orientation", activity.getRequestedOrientation());
    }

    static void restore(Activity activity, Bundle input) {
        if (input == null || !available(activity)) {
            return;
        }
        // -1 stands for an absent key, and only portrait or landscape are reapplied, so any other
        // saved value keeps the activity's default orientation.
        int orientation = input.getInt("tv-manual-orientation", -1);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(orientation);
        }
    }
}
