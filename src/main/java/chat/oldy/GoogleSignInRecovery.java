/*
 * Watches the main browser session for Google sign-in pages and, once a challenge page appears,
 * checks whether the sign-in has finished by loading a fixed continuation URL in a hidden
 * GeckoSession that shares the activity's context id. Each check is a probe made by begin. When
 * the first Google page seen is not a challenge, a baseline probe runs first, and automatic
 * polling via tick proceeds only if that baseline ended signed out on a Google page. Probes end in
 * finishCheck or a 25-second timeout. The epoch counter, bumped in begin and closeProbe, makes
 * stale probe callbacks do nothing, and reset clears all tracking when the owner leaves Google.
 */
package chat.oldy;

import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import java.util.List;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.WebRequestError;

final class GoogleSignInRecovery {
    static final String CONTINUE = "https://accounts.google.com/ServiceLogin?service=youtube&continue=https%3A%2F%2Fm.youtube.com%2F";
    final YouTubeBrowser82Activity activity;
    GeckoSession owner;
    GeckoSession probe;
    /**
     * baselineDone marks that the first probe for this owner has finished, and anonymousBaseline
     * records that it landed signed out on a Google page, which gates automatic checks.
     */
    boolean baselineDone, anonymousBaseline, challenged, checking, manual, probeSecure;
    // epoch is bumped for every probe so that late callbacks of a closed probe are ignored
    int attempts, epoch;
    long nextCheck, started;
    String probeFailure = "";
    String probeLocation = "";
    String notice = "";
    long noticeUntil;
    String lastProbeOutcome = "not started";
    Runnable timeout;
    final Runnable poll = this::tick;

    GoogleSignInRecovery(YouTubeBrowser82Activity activity) { this.activity = activity; }

    /**
     * Any parse or lookup exception counts as not a Google login URL.
     */
    static boolean google(String raw) {
        try { return YouTubeBrowser.googleLogin(Uri.parse(raw)); } catch (Exception ignored) { return false; }
    }

    static boolean challenge(String raw) {
        try {
            String path = Uri.parse(raw).getPath();
            return google(raw) && path != null && path.contains("/challenge/");
        } catch (Exception ignored) { return false; }
    }

    static boolean youtube(String raw) {
        try {
            Uri u = Uri.parse(raw);
            return YouTubeBrowser82Activity.allowed(raw)
                    && ("m.youtube.com".equals(u.getHost()) || "www.youtube.com".equals(u.getHost()))
                    && !u.getPath().startsWith("/signin");
        } catch (Exception ignored) { return false; }
    }

    void location(GeckoSession source, String raw) {
        if (!google(raw)) {
            // Leaving Google clears state only when the navigation came from the tracked owner or
            // the visible session, so other sessions cannot cancel tracking.
            if (owner == source || activity.session == source) reset();
            return;
        }
        if (owner != source) {
            reset();
            owner = source;
            started = SystemClock.elapsedRealtime();
            // A baseline probe runs only when the first Google page is not a challenge. If
            // tracking starts on a challenge page, anonymousBaseline stays false and only manual
            // checks can succeed.
            if (!challenge(raw)) begin(true, false);
        }
        if (challenge(raw)) {
            challenged = true;
            activity.continueSignIn.setVisibility(View.VISIBLE);
            // The first automatic check comes 12 seconds after the challenge is first seen; later
            // challenge pages keep the existing schedule.
            if (nextCheck == 0) nextCheck = SystemClock.elapsedRealtime() + 12000;
            resume();
        }
    }

    void resume() {
        activity.ui.removeCallbacks(poll);
        if (owner != null && challenged && activity.foreground) activity.ui.postDelayed(poll, 1000);
    }

    void pause() {
        activity.ui.removeCallbacks(poll);
        closeProbe();
    }

    void tick() {
        if (!activity.foreground || owner == null || activity.session != owner) return;
        long now = SystemClock.elapsedRealtime();
        // Automatic checks stop after 6 attempts or 600 seconds from started, and they wait while
        // the tunnel is off or a probe is still running.
        if (challenged && anonymousBaseline && baselineDone && !checking
                && attempts < 6 && now >= nextCheck && now - started < 600_000L
                && TunnelStateRepository.on()) begin(false, false);
        // Reposts itself each second for as long as the guard above passes.
        activity.ui.postDelayed(poll, 1000);
    }

    void checkNow() {
        if (owner == null || !google(activity.current) || checking) return;
        // With the tunnel down, it asks the activity to restore the route instead of probing.
        if (!TunnelStateRepository.on()) {
            activity.status.setText("Восстанавливаем соединение…");
            activity.observeRoute();
            return;
        }
        begin(false, true);
    }

    void begin(boolean baseline, boolean manualCheck) {
        if (checking || owner == null || activity.isDestroyed()) return;
        checking = true;
        manual = manualCheck;
        probeLocation = "";
        probeFailure = "";
        probeSecure = false;
        // The captured generation lets every delegate callback of this probe be ignored once
        // closeProbe bumps epoch.
        int generation = ++epoch;
        GeckoSession source = owner;
        probe = new GeckoSession(new GeckoSessionSettings.Builder()
                .contextId("youtube:" + activity.browserIdentity).build());
        // Borrowing the owner's prompt delegate lets dialogs raised by the probe be handled like
        // the owner's.
        probe.setPromptDelegate(source.getPromptDelegate());
        probe.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override public GeckoResult<AllowOrDeny> onLoadRequest(
                    GeckoSession session, LoadRequest request) {
                return GeckoResult.fromValue(YouTubeBrowser82Activity.allowed(request.uri)
                        ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
            }

            @Override public void onLocationChange(
                    GeckoSession session, String url,
                    List<GeckoSession.PermissionDelegate.ContentPermission> permissions,
                    Boolean hasUserGesture) {
                if (generation == epoch) probeLocation = url == null ? "" : url;
            }

            @Override public GeckoResult<String> onLoadError(
                    GeckoSession session, String uri, WebRequestError e) {
                // No generation check is needed here because finishCheck discards stale
                // generations itself.
                probeFailure = "load-error:" + e.category + ":" + e.code;
                activity.ui.post(() -> finishCheck(generation, baseline, false, false));
                return null;
            }
        });
        probe.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override public void onSecurityChange(GeckoSession session, SecurityInformation info) {
                if (generation == epoch) probeSecure = info.isSecure;
            }

            @Override public void onPageStop(GeckoSession session, boolean success) {
                // Page stops that happen before the probe reaches an allowed location are ignored,
                // so intermediate redirects do not end the check.
                if (generation != epoch || !YouTubeBrowser82Activity.allowed(probeLocation)) return;
                // Both outcomes require a successful, secure load. Landing on YouTube means signed
                // in, and staying on a Google login page means still signed out.
                final boolean accepted = success && probeSecure && youtube(probeLocation);
                final boolean signedOut = success && probeSecure && google(probeLocation);
                activity.ui.post(() -> finishCheck(generation, baseline, accepted, signedOut));
            }
        });
        // If neither callback settles the probe within 25 seconds, it is reported as a failed
        // non-baseline or baseline result.
        timeout = () -> { probeFailure = "timeout"; finishCheck(generation, baseline, false, false); };
        activity.ui.postDelayed(timeout, 25_000);
        probe.open(YouTubeBrowser82Activity.runtime);
        probe.setFocused(false);
        probe.setActive(activity.foreground);
        probe.loadUri(CONTINUE);
        if (manual) message("Проверяем завершение входа…");
    }

    void finishCheck(int generation, boolean baseline,
                     boolean accepted, boolean signedOut) {
        // Guards against duplicate completions, for example a timeout firing after onPageStop has
        // already posted.
        if (generation != epoch || !checking) return;
        lastProbeOutcome = "accepted=" + accepted + " signedOut=" + signedOut
                + " secure=" + probeSecure + " host=" + Uri.parse(probeLocation).getHost()
                + " reason=" + probeFailure;
        boolean wasManual = manual;
        closeProbe();
        // The probe is closed first so that, even when the owner is no longer the visible Google
        // session, no probe is left running.
        if (owner == null || owner != activity.session || !google(activity.current)) return;
        if (baseline) {
            baselineDone = true;
            anonymousBaseline = signedOut;
            return;
        }
        attempts++;
        // Backoff grows by 8 seconds per attempt up to 60 seconds: attempt 1 waits 20 seconds,
        // attempt 5 waits 52 seconds, and attempt 6 reaches the cap.
        nextCheck = SystemClock.elapsedRealtime() + Math.min(60_000, 12_000 + attempts * 8_000);
        // An automatic success counts only against a signed-out baseline, while a manual check is
        // trusted on its own.
        if (accepted && (anonymousBaseline || wasManual)) {
            // The owner is saved before reset clears it, because that session must load YouTube
            // afterwards.
            GeckoSession target = owner;
            reset();
            activity.status.setText("Вход подтверждён · открываем YouTube…");
            target.loadUri("https://m.youtube.com/");
        } else if (wasManual) {
            message(signedOut
                    ? "Google ещё ожидает подтверждения. Завершите его на этой странице"
                    : "Проверка не завершилась. Страница входа сохранена — попробуйте ещё раз");
        }
    }

    void message(String text) {
        notice = text;
        // The notice stays current for 15 seconds from the moment it is set.
        noticeUntil = SystemClock.elapsedRealtime() + 15_000;
        activity.status.setText(text);
    }

    void closeProbe() {
        // Bumping epoch here invalidates any callback already queued by the probe being closed.
        epoch++;
        if (timeout != null) activity.ui.removeCallbacks(timeout);
        timeout = null;
        GeckoSession closing = probe;
        probe = null;
        checking = false;
        // Fields are cleared before close so that callbacks fired during close see no active
        // probe.
        if (closing != null) closing.close();
    }

    void reset() {
        closeProbe();
        activity.ui.removeCallbacks(poll);
        owner = null;
        baselineDone = false;
        anonymousBaseline = false;
        challenged = false;
        attempts = 0;
        nextCheck = 0;
        activity.continueSignIn.setVisibility(View.GONE);
    }

    void dispose() { reset(); }
}
