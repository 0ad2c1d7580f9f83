/*
 * Adds a rounded ripple foreground to clickable views across a view tree, plus a slight press
 * shrink when the app's "animations" preference and the system animator setting both allow it.
 * walk descends through every child and picks eligible views; apply installs once per view and
 * skips views already tagged with a PressPulse, so two effects never drive the same scale.
 */
package chat.oldy;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

final class PressFeedback {
    /**
     * Weak keys record views already handled without keeping them alive.
     */
    private static final WeakHashMap<View, Boolean> installed = new WeakHashMap<>();

    static void walk(View view) {
        // Text fields and compound buttons are left alone; views that fail this test are still
        // descended into, so clickable children of a plain container are found.
        if (view.isClickable() && (view instanceof TextView || view instanceof UiIcon
                || view instanceof LinearLayout)
                && !(view instanceof EditText) && !(view instanceof CompoundButton)) {
            apply(view);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i));
            }
        }
    }

    static void apply(View view) {
        if (view.getTag(PressPulse.TAG) != null || installed.containsKey(view)) {
            return;
        }
        installed.put(view, true);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        mask.setCornerRadius(18 * view.getResources().getDisplayMetrics().density);
        // With null content only the ripple shows, clipped by the opaque mask to 18dp corners; the
        // view's own background is not replaced.
        view.setForeground(new RippleDrawable(ColorStateList.valueOf(0x447abce8), null, mask));
        if (Notices.prefs(view.getContext()).getBoolean("animations", true)
                && ValueAnimator.areAnimatorsEnabled()) {
            StateListAnimator pressed = new StateListAnimator();
            AnimatorSet down = new AnimatorSet();
            down.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 0.975f),
                    ObjectAnimator.ofFloat(view, "scaleY", 0.975f));
            down.setDuration(80);
            AnimatorSet up = new AnimatorSet();
            up.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 1f),
                    ObjectAnimator.ofFloat(view, "scaleY", 1f));
            up.setDuration(130);
            // The first matching state wins: pressed and enabled shrinks to 97.5% over 80ms, and
            // the empty set matches everything else, restoring full size over 130ms.
            pressed.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, down);
            pressed.addState(new int[] { }, up);
            view.setStateListAnimator(pressed);
        }
    }
}
