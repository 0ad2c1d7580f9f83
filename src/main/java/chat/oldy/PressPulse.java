/*
 * Gives a view a touch-driven press effect: on down it grows to 103.5% and after 340ms starts an
 * endless pulse between 103.5% and 105%; on up or cancel it eases back to full size. activate
 * plays a short pop to 104% and runs its action 190ms later, ignoring repeat calls meanwhile.
 * Scale returns to 1 when FloatingUi.allowed turns false or the view detaches.
 */
package chat.oldy;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

final class PressPulse implements View.OnTouchListener, View.OnAttachStateChangeListener {
    /**
     * Tag key under which attach stores the instance; PressFeedback checks it to avoid adding its
     * own press animation.
     */
    static final int TAG = 0x7f030047;
    final View view;
    final Runnable breathe = this::breathe;
    /**
     * Only one animator runs at a time; every new animation cancels the previous one.
     */
    ValueAnimator animator;
    boolean held;
    boolean activating;

    PressPulse(View view) {
        this.view = view;
    }

    static PressPulse attach(View view) {
        PressPulse pulse = new PressPulse(view);
        view.setTag(TAG, pulse);
        // Removes any state-list animator so it cannot also drive scaleX and scaleY.
        view.setStateListAnimator(null);
        view.setOnTouchListener(pulse);
        view.addOnAttachStateChangeListener(pulse);
        return pulse;
    }

    void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    void scale(float value) {
        view.setScaleX(value);
        view.setScaleY(value);
    }

    void grow(float target, long duration) {
        cancelAnimator();
        if (!FloatingUi.allowed(view.getContext())) {
            scale(1f);
            return;
        }
        // Starts from the current scale, so a release during the grow eases back from where it is
        // instead of jumping.
        animator = ValueAnimator.ofFloat(view.getScaleX(), target);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(update -> scale((Float) update.getAnimatedValue()));
        animator.start();
    }

    void breathe() {
        // held is checked again because breathe runs delayed, and the finger may already have
        // lifted.
        if (!held || !FloatingUi.allowed(view.getContext())) {
            return;
        }
        cancelAnimator();
        animator = ValueAnimator.ofFloat(1.035f, 1.05f);
        animator.setDuration(1_100);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(update -> {
            if (!FloatingUi.allowed(view.getContext())) {
                reset();
                return;
            }
            scale((Float) update.getAnimatedValue());
        });
        animator.start();
    }

    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            held = true;
            grow(1.035f, 300);
            // 340ms lets the 300ms grow finish, so breathing starts at the same 1.035 it reached.
            view.postDelayed(breathe, 340);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            held = false;
            view.removeCallbacks(breathe);
            grow(1f, 260);
        }
        // Returning false leaves the event to the view's own click handling.
        return false;
    }

    static void activate(View view, Runnable action) {
        Object attached = view.getTag(TAG);
        // Without an attached pulse, or when animation is not allowed, the action runs
        // immediately.
        if (!(attached instanceof PressPulse) || !FloatingUi.allowed(view.getContext())) {
            action.run();
            return;
        }
        PressPulse pulse = (PressPulse) attached;
        if (pulse.activating) {
            return;
        }
        pulse.activating = true;
        // Clearing held makes an already-posted breathe return, so it cannot override the pop.
        pulse.held = false;
        view.removeCallbacks(pulse.breathe);
        pulse.grow(1.04f, 180);
        // 190ms lets the 180ms pop finish; the action is skipped if the view has left the window,
        // and detaching also clears activating through reset.
        view.postDelayed(() -> {
            pulse.activating = false;
            if (view.isAttachedToWindow()) {
                action.run();
            }
        }, 190);
    }

    void reset() {
        held = false;
        activating = false;
        view.removeCallbacks(breathe);
        cancelAnimator();
        scale(1f);
    }

    @Override
    public void onViewAttachedToWindow(View attached) {
    }

    @Override
    public void onViewDetachedFromWindow(View detached) {
        reset();
    }
}
