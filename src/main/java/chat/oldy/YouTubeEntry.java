/*
 * A red gradient button that pulses while it is usable on screen. tint(amount) recolors the shared
 * drawable for an amount from 0 to 1. animateGlow always cancels any running animator and resets
 * to tint 0. It starts a new endless reversing animator only if the view is attached, its window
 * is visible and focused, and FloatingUi.allowed agrees. Attach, focus and visibility callbacks
 * re-run it, so the pulse follows those states, and detaching stops it.
 */
package chat.oldy;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

/** Compact YouTube button with a pulsing red glow. */
final class YouTubeEntry extends TextView {
    /**
     * This single drawable is mutated in place on every animation frame, not rebuilt.
     */
    final GradientDrawable fill = new GradientDrawable();
    /**
     * Null whenever no pulse is running.
     */
    ValueAnimator glow;

    YouTubeEntry(MainActivity context, Runnable action) {
        super(context);
        setTag("youtube-red-button");
        setText("▶ YouTube");
        setTextColor(Color.WHITE);
        setTextSize(DeviceUi.tv(context) ? 16 : 12);
        setTypeface(null, Typeface.BOLD);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // The label shrinks from 13 sp (17 on TV) down to 10 sp in 1 sp steps so it stays on one
        // line.
        setAutoSizeTextTypeUniformWithConfiguration(
            10, DeviceUi.tv(context) ? 17 : 13, 1, TypedValue.COMPLEX_UNIT_SP);
        setPadding(context.dp(3), context.dp(4), context.dp(3), context.dp(4));
        fill.setCornerRadius(context.dp(12));
        fill.setOrientation(GradientDrawable.Orientation.TL_BR);
        setBackground(fill);
        tint(0f);
        setContentDescription("Открыть YouTube");
        setOnClickListener(v -> action.run());
        setFocusable(true);
    }

    void tint(float amount) {
        // At amount 0 the colors are start (218,17,53), end (173,8,40) and stroke alpha 95; at
        // amount 1 they are (247,17,68), (207,8,52) and alpha 160.
        int start = Color.rgb((int) (218 + amount * 29), 17, (int) (53 + amount * 15));
        int end = Color.rgb((int) (173 + amount * 34), 8, (int) (40 + amount * 12));
        fill.setColors(new int[]{start, end});
        fill.setStroke(DeviceUi.dp(getContext(), 1), Color.argb(
            (int) (95 + amount * 65), 255, 163, 180));
    }

    void animateGlow() {
        if (glow != null) {
            glow.cancel();
            glow = null;
        }
        tint(0f);
        // The reset happens before this check, so a button that loses focus or visibility rests at
        // the base tint.
        if (!isAttachedToWindow() || getWindowVisibility() != VISIBLE
            || !hasWindowFocus() || !FloatingUi.allowed(getContext())) return;
        glow = ValueAnimator.ofFloat(0f, 1f);
        glow.setDuration(2100);
        glow.setRepeatCount(ValueAnimator.INFINITE);
        // REVERSE with INFINITE repeats goes 0 to 1 to 0, a full pulse every 4.2 seconds.
        glow.setRepeatMode(ValueAnimator.REVERSE);
        glow.setInterpolator(new AccelerateDecelerateInterpolator());
        glow.addUpdateListener(a -> tint((Float) a.getAnimatedValue()));
        glow.start();
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); animateGlow(); }
    @Override protected void onDetachedFromWindow() {
        if (glow != null) { glow.cancel(); glow = null; }
        super.onDetachedFromWindow();
    }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (fill != null) animateGlow();
    }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (fill != null) animateGlow();
    }
}
