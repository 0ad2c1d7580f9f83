/*
 * Shows an in-app banner on top of the foreground activity while an incoming video or voice call
 * is ringing, and removes it when the call stops ringing. As lifecycle callbacks it records the
 * resumed activity in a weak reference and starts a main-looper watcher that calls render every
 * 500 ms until that activity stops or is destroyed. render takes a snapshot of the current
 * conference or live session and mounts a banner only when the owner activity or call id changes.
 * The banner's controls delegate to Ring, which opens the call screen or declines. The static
 * fields are shared by render, dismiss, diagnostic and the lifecycle methods.
 */
package chat.oldy;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final class IncomingVideoUi implements Application.ActivityLifecycleCallbacks {
    // Latest activity resumed by this application; cleared when it stops or is destroyed.
    static volatile WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * Id of the ring whose banner is mounted; render compares it to skip rebuilding, and dismiss
     * resets it.
     */
    static volatile String shown = "";
    // Diagnostic text describing the last render pass.
    static volatile String lastRender = "Ожидаем входящий вызов";
    /**
     * Elapsed-realtime timestamp taken at the start of each render; diagnostic subtracts it to
     * report how stale the last pass is.
     */
    static volatile long lastRenderAt;
    /**
     * Currently mounted banner, or null after dismiss.
     */
    static volatile Banner banner;
    static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each render, so one posted instance keeps polling until it is
     * removed or finds no foreground activity.
     */
    static final Runnable watch = new Runnable() {
        @Override public void run() {
            // Stop polling while no screen is in the foreground.
            if (foreground.get() == null) return;
            render();
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Wraps one ringing session; callers pass exactly one non-null session, since with video null
     * the constructor reads voice fields directly.
     */
    static final class Ring {
        final ConferenceCall.Session video;
        final LiveCall.Session voice;
        final String id;
        final String peer;
        Ring(ConferenceCall.Session video, LiveCall.Session voice) {
            this.video = video;
            this.voice = voice;
            id = video != null ? video.id : voice.sid;
            peer = video != null ? video.host : voice.peer;
        }
        /**
         * Rechecks the live session state at click time, so buttons on a stale banner do nothing
         * once the call is answered, ended or no longer current.
         */
        boolean active() {
            if (video != null) return ringing(video);
            return voice != null && LiveCall.current == voice && !voice.ended && !voice.accepted && voice.incoming;
        }
        /**
         * Video rings start VideoCallActivity with "cid", voice rings start CallActivity with
         * "sid"; accept is true only from the accept button.
         */
        void open(Activity owner, boolean accept) {
            if (!active()) return;
            owner.startActivity(new Intent(owner, video != null
                                   ? VideoCallActivity.class : CallActivity.class)
                    .putExtra(video != null ? "cid" : "sid", id)
                    .putExtra("accept", accept));
        }
        void decline() {
            if (!active()) return;
            if (video != null) video.decline(); else voice.decline();
        }
    }

    /** Owns the banner view added to an activity's content container. */
    static final class Banner {
        final Activity owner;
        final View view;
        Banner(Activity owner, View view) { this.owner = owner; this.view = view; }
        /**
         * True only while the owner activity is alive and the view is attached and visible; render
         * uses this to decide whether the existing banner can stay.
         */
        boolean isShowing() {
            return !owner.isFinishing() && !owner.isDestroyed()
                    && view.isAttachedToWindow() && view.isShown();
        }
        /**
         * Detaches the view from whatever parent holds it; a view with no parent is left alone.
         */
        void dismiss() {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Builds a one-line status string from the foreground activity, the current ring, the banner
     * and the last render message.
     */
    static String diagnostic() {
        Activity owner = foreground.get(); Ring ring = snapshot();
        return "Экран: " + (owner == null ? "нет" : owner.getClass().getSimpleName())
                + "; активный входящий: " + (ring != null && ring.active())
                + "; плашка: " + (banner != null && banner.isShowing())
                + "; последняя отрисовка: " + lastRender
                + "; прошло мс: " + (android.os.SystemClock.elapsedRealtime() - lastRenderAt);
    }

    /**
     * A ringing video session takes precedence over a voice one; returns null when neither
     * qualifies.
     */
    static Ring snapshot() {
        ConferenceCall.Session video = ConferenceCall.current;
        if (ringing(video)) return new Ring(video, null);
        LiveCall.Session voice = LiveCall.current;
        return voice != null && !voice.ended && !voice.accepted && voice.incoming
                ? new Ring(null, voice) : null;
    }

    static void refresh() { ui.post(IncomingVideoUi::render); }

    static int dp(Activity owner, int value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }

    /**
     * A session counts as ringing only while it is still ConferenceCall.current, not closed, not
     * accepted and incoming.
     */
    static boolean ringing(ConferenceCall.Session session) {
        return session != null && ConferenceCall.current == session
                && !session.closed && !session.accepted && session.incoming;
    }

    /**
     * Same as Ring.open for a video session: starts VideoCallActivity only while the session is
     * still ringing.
     */
    static void open(Activity owner, ConferenceCall.Session session, boolean accept) {
        if (!ringing(session)) return;
        owner.startActivity(new Intent(owner, VideoCallActivity.class)
                .putExtra("cid", session.id).putExtra("accept", accept));
    }

    /**
     * White text with 12dp horizontal and 10dp vertical padding, shared by every banner label and
     * button.
     */
    static TextView text(Activity owner, String label, int size) {
        TextView view = new TextView(owner);
        view.setText(label); view.setTextSize(size);
        view.setTextColor(0xffffffff); view.setPadding(dp(owner, 12), dp(owner, 10), dp(owner, 12), dp(owner, 10));
        return view;
    }

    /**
     * Called by watch every 500 ms and by refresh, both on the main looper, so view changes happen
     * on the UI thread.
     */
    static void render() {
        lastRenderAt = android.os.SystemClock.elapsedRealtime();
        Ring ring = snapshot(); Activity owner = foreground.get();
        lastRender = "Входящий=" + (ring != null) + ", экран="
                + (owner == null ? "нет" : owner.getClass().getSimpleName())
                + ", завершение=" + (owner != null && owner.isFinishing())
                + ", уничтожен=" + (owner != null && owner.isDestroyed());
        // Call screens show their own UI, so no banner is mounted over them.
        if (ring == null || !ring.active() || owner == null || owner.isFinishing() || owner.isDestroyed()
                || owner instanceof VideoCallActivity || owner instanceof CallActivity) { dismiss(); return; }
        // With the same owner, same call id and a visible banner, the watcher's ticks return here
        // without rebuilding anything.
        if (banner != null && banner.owner == owner && banner.isShowing() && shown.equals(ring.id)) return;
        dismiss();
        View roots = owner.findViewById(android.R.id.content);
        // Without a FrameLayout content container nothing is mounted, and the next watcher tick
        // tries again.
        if (!(roots instanceof FrameLayout)) { lastRender = "Ожидаем контейнер открытого экрана"; return; }
        FrameLayout root = (FrameLayout) roots;
        lastRender = "Создаём внутреннюю плашку";
        LinearLayout layout = new LinearLayout(owner);
        layout.setTag(ring.video != null ? "incoming-video-banner" : "incoming-audio-banner");
        layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(owner, 4), dp(owner, 4), dp(owner, 4), dp(owner, 4));
        GradientDrawable card = new GradientDrawable(); card.setColor(0xff19384b); card.setCornerRadius(dp(owner, 18));
        layout.setBackground(card);
        TextView title = text(owner, (ring.video != null ? "Видеозвонок" : "Звонок") + " от @" + ring.peer, 18);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setOnClickListener(v -> ring.open(owner, false)); layout.addView(title);
        TextView body = text(owner, "Входящий вызов · нажмите, чтобы открыть", 13);
        body.setOnClickListener(v -> ring.open(owner, false)); layout.addView(body);
        lastRender = "Создаём кнопки входящего";
        LinearLayout actions = new LinearLayout(owner);
        TextView decline = text(owner, "Отклонить", 16); TextView accept = text(owner, "Принять", 16);
        decline.setTextColor(0xffff9eaa); accept.setTextColor(0xff9bf0c1);
        decline.setGravity(android.view.Gravity.CENTER); accept.setGravity(android.view.Gravity.CENTER);
        decline.setMinHeight(dp(owner, 48)); accept.setMinHeight(dp(owner, 48));
        decline.setOnClickListener(v -> ring.decline()); accept.setTag(ring.video != null ? "incoming-video-accept" : "incoming-audio-accept");
        accept.setOnClickListener(v -> ring.open(owner, true));
        // Equal weights make the buttons an even full-width pair.
        actions.addView(decline, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(accept, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(actions);
        // Width -1 fills the container and height -2 wraps the content, pinned to the top centre.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.leftMargin = dp(owner, 12); params.rightMargin = dp(owner, 12);
        // Keep the banner below the status bar, and correct the margin on later inset dispatches.
        WindowInsets rootInsets = root.getRootWindowInsets();
        // For example, a 48 px top inset at density 2 gives 48 + 16 = 64 px.
        params.topMargin = (rootInsets != null ? rootInsets.getSystemWindowInsetTop() : 0) + dp(owner, 8);
        layout.setElevation(dp(owner, 24)); layout.setClickable(true);
        layout.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.setContentDescription(ring.video != null ? "Входящий видеозвонок" : "Входящий звонок");
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            FrameLayout.LayoutParams anchored = (FrameLayout.LayoutParams) view.getLayoutParams();
            int safeTop = insets.getSystemWindowInsetTop() + dp(owner, 8);
            if (anchored.topMargin != safeTop) { anchored.topMargin = safeTop; view.setLayoutParams(anchored); }
            return insets;
        });
        root.addView(layout, params);
        // Asks for an inset pass after attaching, so the listener can fix a margin computed while
        // the root insets were still null.
        layout.requestApplyInsets();
        banner = new Banner(owner, layout); shown = ring.id;
        lastRender = "Внутренняя плашка добавлена без нового окна";
        // Deferred until after the view is laid out; if another render replaced or removed the
        // banner first, presented is not reported.
        layout.post(() -> {
            // Report the ring as presented only if this banner is still the one on screen.
            if (!ring.active() || banner == null || banner.view != layout || !banner.isShowing()) return;
            if (ring.video != null) ring.video.presented(); else ring.voice.presented();
        });
    }

    /**
     * Clears both the banner and shown together, so the next render with an active ring always
     * builds a new banner.
     */
    static void dismiss() {
        if (banner != null) { banner.dismiss(); banner = null; } shown = "";
    }

    @Override public void onActivityResumed(Activity owner) {
        // Replaces the tracked activity; the weak reference keeps a finished activity from being
        // held by these static fields.
        foreground = new WeakReference<>(owner);
        // Restart the periodic watcher so only one instance is scheduled.
        ui.removeCallbacks(watch); ui.post(watch);
    }
    @Override public void onActivityPaused(Activity owner) {}
    /**
     * Clears state only when the stopping activity is the tracked one, so a previous screen
     * stopping after a new one resumed leaves the new banner and watcher running.
     */
    @Override public void onActivityStopped(Activity owner) {
        if (foreground.get() == owner) {
            foreground.clear(); ui.removeCallbacks(watch); dismiss();
        }
    }
    @Override public void onActivityDestroyed(Activity owner) {
        // Same cleanup as onActivityStopped, for an activity destroyed while it is still the
        // tracked one.
        if (foreground.get() == owner) { foreground.clear(); ui.removeCallbacks(watch); dismiss(); }
    }
    @Override public void onActivityCreated(Activity owner, Bundle state) {}
    @Override public void onActivityStarted(Activity owner) {}
    @Override public void onActivitySaveInstanceState(Activity owner, Bundle state) {}
}
