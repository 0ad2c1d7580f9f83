/*
 * Collapses and expands the reference-theme header as the home list scrolls. It animates a
 * fraction between 0 (expanded) and 1 (collapsed), stored as a tag on the header, and requests a
 * layout on each frame so the header's own layout can read it back through fraction.
 */
package chat.oldy;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ScrollView;

final class HomeHeaderMotion {
    static final int FRACTION = 2130903120;

    static float fraction(View header) {
        // If no Float is stored yet, this returns 0, the expanded state.
        Object value = header.getTag(FRACTION);
        return value instanceof Float ? (Float) value : 0f;
    }

    static void attach(MainActivity activity, ScrollView scroll) {
        View header = activity.root.findViewWithTag("reference-theme-header");
        if (header == null) return;
        boolean[] collapsed = { false };
        ValueAnimator[] animation = { null };
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            View child = scroll.getChildCount() > 0 ? scroll.getChildAt(0) : null;
            // Collapse past 48px only when the content is over 160dp taller than the viewport; at
            // y 0 expand; between these keep the current state so small scrolls don't flicker.
            boolean desired = y > 48 ?
                child != null && child.getHeight() >
                    scroll.getHeight() + activity.dp(160) : y == 0 ? false :
                collapsed[0];
            if (desired == collapsed[0]) return;
            collapsed[0] = desired;
            if (animation[0] != null) animation[0].cancel();
            // Cancelling and starting from the current fraction lets a reversal carry on smoothly
            // from mid-animation.
            ValueAnimator ending = ValueAnimator.ofFloat(fraction(header),
                desired ? 1f : 0f);
            animation[0] = ending;
            // With the animations preference off, the duration is 0, so the change is immediate.
            ending.setDuration(Notices.prefs(activity).getBoolean("animations",
                true) ? 220 : 0);
            ending.addUpdateListener(frame -> {
                header.setTag(FRACTION, (Float) frame.getAnimatedValue());
                header.requestLayout();
            });
            ending.start();
        });
    }
}
