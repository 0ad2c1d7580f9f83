package chat.oldy;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

/**
 * Vertical screen column drawn over the theme backdrop. The backdrop follows the theme header
 * (tag "reference-theme-header") and can drift slowly while animateSurface(true) is on.
 */
class ThemeLayout extends LinearLayout {
    final ThemeBackdrop backdrop;
    /**
     * One instance, so the runnable given to listen() is the one unlisten() removes.
     */
    final Runnable scenes;
    ValueAnimator surface;
    boolean animate;

    ThemeLayout(Context c) {
        this(c, ThemePresets.MODES[ThemePresets.current(c)].equals("light"), false);
    }

    /**
     * dark dims the backdrop for screens that always use light text.
     */
    ThemeLayout(Context c, boolean light, boolean dark) {
        super(c);
        setOrientation(VERTICAL);
        backdrop = new ThemeBackdrop(c, light, dark);
        scenes = backdrop::invalidateSelf;
        setBackground(backdrop);
    }

    /**
     * Starts or stops the slow drift of the backdrop. It runs only while attached and while
     * FloatingUi allows motion (animations setting, system animator scale, no power saving).
     */
    void animateSurface(boolean on) {
        animate = on;
        if (surface != null) {
            surface.cancel();
            surface = null;
        }
        if (!on || !isAttachedToWindow() || !FloatingUi.allowed(getContext())) return;
        // One slow loop every 40 s; the backdrop redraws only when a whole pixel changes.
        surface = ValueAnimator.ofFloat(0f, (float) (Math.PI * 2));
        surface.setDuration(40000);
        surface.setRepeatCount(ValueAnimator.INFINITE);
        surface.setInterpolator(new LinearInterpolator());
        surface.addUpdateListener(frame -> {
            // Checked on every frame, so turning animations off stops the drift where it is.
            if (!FloatingUi.allowed(getContext())) {
                frame.cancel();
                return;
            }
            backdrop.drift((float) frame.getAnimatedValue());
        });
        surface.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        backdrop.open();
        // Listening starts before the request, so a frame decoded at once still redraws this.
        ThemeScenes.listen(backdrop.theme, scenes);
        ThemeScenes.activate(getContext(), backdrop.theme, getResources().getDisplayMetrics().widthPixels);
        if (animate) animateSurface(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        ThemeScenes.unlisten(backdrop.theme, scenes);
        if (surface != null) {
            surface.cancel();
            surface = null;
        }
        backdrop.close();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // AdaptiveLayout moves children after this in wide mode and reports the header again.
        View hero = findViewWithTag("reference-theme-header");
        backdrop.hero(hero == null ? 0 : hero.getTop(), hero == null ? 0 : hero.getHeight());
    }
}
