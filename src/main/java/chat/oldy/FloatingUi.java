/*
 * Makes a view drift slowly in a closed loop while it is attached to a window and animations are
 * allowed. attach registers the listener, which starts an endless animator on attach and stops it
 * on detach. Stopping puts the view back at its laid-out position.
 */
package chat.oldy;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class FloatingUi implements View.OnAttachStateChangeListener {
    final View view;
    /**
     * fx and fy scale the drift amplitude by the view's size. For example, a width of 200 with fx
     * 0.05 gives ±10 px horizontally.
     */
    final float fx;
    final float fy;
    /**
     * The x motion uses phase and the y motion uses 0.7 times phase, so views given different
     * phases drift out of step.
     */
    final float phase;
    ValueAnimator animator;

    static boolean allowed(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Requires the animations preference (default true), system animators enabled and power
        // saving off. A null PowerManager counts as not saving.
        return Notices.prefs(context).getBoolean("animations", true)
            && ValueAnimator.areAnimatorsEnabled() && (manager == null || !manager.isPowerSaveMode());
    }

    static void attach(View view, float fx, float fy, float phase) {
        FloatingUi ui = new FloatingUi(view, fx, fy, phase);
        view.addOnAttachStateChangeListener(ui);
        // A view that is already attached gets no attach callback, so the animation is started
        // directly.
        if (view.isAttachedToWindow()) ui.onViewAttachedToWindow(view);
    }

    FloatingUi(View view, float fx, float fy, float phase) {
        this.view = view; this.fx = fx; this.fy = fy; this.phase = phase;
    }

    @Override public void onViewAttachedToWindow(View ignored) {
        if (!allowed(view.getContext())) return;
        // One loop runs 0 to 2π over 18 seconds and repeats forever. The linear interpolator keeps
        // the speed even.
        animator = ValueAnimator.ofFloat(0f, (float) (Math.PI * 2f));
        animator.setDuration(18000); animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            // The check runs every frame, so turning animations off or entering power saving stops
            // a running drift.
            if (!allowed(view.getContext())) { stop(); return; }
            float time = (float) animation.getAnimatedValue();
            // Sine on x and cosine on y trace an ellipse around the view's rest position.
            view.setTranslationX((float) Math.sin(time + phase) * view.getWidth() * fx);
            view.setTranslationY((float) Math.cos(time + phase * .7f) * view.getHeight() * fy);
        }); animator.start();
    }

    /**
     * Clearing the translation returns the view to where layout placed it.
     */
    void stop() {
        if (animator != null) { animator.cancel(); animator = null; }
        view.setTranslationX(0f); view.setTranslationY(0f);
    }

    @Override public void onViewDetachedFromWindow(View ignored) { stop(); }
}
