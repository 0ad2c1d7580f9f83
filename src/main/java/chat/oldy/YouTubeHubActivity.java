/*
 * Hosts the YouTube mobile site in a WebView and loads pages only after a local tunnel reports it
 * is up and a web route has been applied. onCreate builds the button bar, status line, progress
 * bar and content frame, then posts choose, which checks route support and media setup before
 * startLocal begins a connection. startAfterStop and awaitTunnel poll on the main handler until
 * TunnelStateRepository.on() is true, then call navigate. Each start bumps attempt, and every
 * polling callback carries that id, so an older chain stops once a newer start or onDestroy bumps
 * the counter. While the activity is in the foreground, a two-second heartbeat reads player state
 * through JavaScript, records watch progress on the single worker thread, and restarts a dropped
 * tunnel.
 */
package chat.oldy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class YouTubeHubActivity extends Activity {
    static final int VPN = 731;
    /**
     * Entered when the WebChromeClient shows a custom view and exited in hideFullscreen; apply is
     * re-run on configuration and focus changes so the fullscreen layout follows rotation.
     */
    final VideoFullscreen videoFullscreen = new VideoFullscreen(this);
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Library writes and diagnostics run here one at a time, in submission order, off the main
     * thread; shutdownNow in onDestroy drops anything still queued.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Stays null if the vault or store constructor throws, so every use checks for null first.
     */
    VideoLibraryStore library;
    ThemeLayout root;
    FrameLayout content;
    WebView web;
    ProgressBar progress;
    TextView status;
    /**
     * Start page, replaced by the intent extra, saved state, started pages or the player's
     * location only when YouTubeBrowser.url accepts the value.
     */
    String url = "https://m.youtube.com/";
    /**
     * starting blocks overlapping connection attempts, local marks that tunnel mode was chosen,
     * and pageFailed lets onPageFinished tell a failed main frame from a good one.
     */
    boolean loaded, local, foreground, starting, permission, browserActive, browserPaused, pageFailed;
    /**
     * Last video id and playback time seen by rememberPlayback; they are compared on the next
     * heartbeat to measure how much was watched in between.
     */
    String observedVideo = "";
    double observedPosition;
    YouTubeTogether.Session together;
    View fullscreen;
    WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Generation counter: a polling callback whose id no longer equals attempt returns without
     * acting.
     */
    int attempt;
    /**
     * Elapsed-realtime stamp of the last startLocal, used for the 1.5 s error grace in awaitTunnel
     * and the 10 s restart backoff in heartbeat.
     */
    long lastRestart;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); I18n.init(this);
        // If the vault or store fails, favourites and history are turned off rather than stopping
        // the screen.
        try { library = new VideoLibraryStore(this, ChatService.vault(this).nick()); } catch (Exception ignored) {}
        String start = getIntent().getStringExtra("url");
        if (YouTubeBrowser.url(start)) url = start;
        setContentView(root = new ThemeLayout(this));
        getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        // Pads by the system bar insets plus 8 dp at the sides, because the window draws behind
        // transparent bars.
        root.setOnApplyWindowInsetsListener((v, w) -> { v.setPadding(dp(8) + w.getSystemWindowInsetLeft(),
                w.getSystemWindowInsetTop(), dp(8) + w.getSystemWindowInsetRight(), w.getSystemWindowInsetBottom()); return w;});
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(key("‹", this::onBackPressed), new LinearLayout.LayoutParams(dp(48), dp(48)));
        bar.addView(new View(this), new LinearLayout.LayoutParams(0,1,1)); bar.addView(key("⤢", this::rotate), new LinearLayout.LayoutParams(dp(48), dp(48))); bar.addView(key("⋮", this::menu), new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(bar);
        status = new TextView(this); status.setTextSize(11); status.setTextColor(Notices.prefs(this).getString("theme", "dark").equals("light") ? 0xff612439 : 0xffffb9cd);
        status.setPadding(dp(8),dp(7),dp(8),dp(7)); status.setOnClickListener(v -> information()); root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); root.addView(progress, new LinearLayout.LayoutParams(-1,dp(3)));
        // together must be set before createWeb, because it decides whether media needs a user
        // gesture to play.
        content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(-1,0,1)); together = YouTubeTogether.join(this);
        // retain is paired with release in onDestroy.
        YouTubeWebRoute.retain(); createWeb();
        // A saved URL overrides the intent URL, so a recreated activity returns to the page it
        // last showed.
        if (state != null && YouTubeBrowser.url(state.getString("url"))) url = state.getString("url");
        // Posted rather than called directly, so choose runs after onCreate has finished building
        // the views.
        ui.post(this::choose);
    }

    /**
     * Only the language code "en" selects English; any other language gets the Russian text.
     */
    static String tr(String ru, String en) { return I18n.language().equals("en") ? en : ru; }

    /**
     * Called from onCreate and again from navigate after onRenderProcessGone has set web to null.
     */
    void createWeb() {
        web = new WebView(this); content.addView(web, new FrameLayout.LayoutParams(-1,-1));
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Autoplay without a tap is allowed only when a watch-together session exists, so shared
        // playback can start from remote state.
        s.setMediaPlaybackRequiresUserGesture(together == null); s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false); s.setGeolocationEnabled(false);
        s.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setDownloadListener((u, agent, disposition, type, size) ->
                status.setText(tr("Загрузка YouTube-видео не поддерживается", "YouTube video downloading is not supported")));
        web.setWebViewClient(new WebViewClient() {
            // HTTP auth challenges are answered by the local tunnel service.
            @Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                    String host, String realm) { LocalTunnelService.authenticate(host, realm, handler); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations stay inside the view when they use https; returning true
                // blocks every other scheme.
                if (!request.isForMainFrame()) return !"https".equals(request.getUrl().getScheme());
                String target = request.getUrl().toString();
                // YouTube pages load in place and Google login URLs go to googleSignIn; any other
                // link is offered to an external app only after a user gesture and is blocked
                // otherwise.
                if (YouTubeBrowser.url(target)) return false;
                if (YouTubeBrowser.googleLogin(request.getUrl())) { googleSignIn(); return true; }
                if (request.hasGesture()) new AlertDialog.Builder(YouTubeHubActivity.this)
                        .setMessage(tr("Открыть эту ссылку во внешнем приложении?", "Open this link in an external app?"))
                        .setPositiveButton(I18n.t("Открыть"), (d,w) -> external(target))
                        .setNegativeButton(I18n.t("Отмена"), null).show();
                return true;
            }
            @Override public void onPageStarted(WebView v, String u, Bitmap icon) {
                // Cleared at each page start so an error from the previous page does not mark this
                // one as failed.
                pageFailed = false; progress.setVisibility(View.VISIBLE); if (YouTubeBrowser.url(u)) url = u;
            }
            @Override public void onPageFinished(WebView v, String u) {
                // loaded stays false after a main-frame error, which keeps rememberPlayback from
                // running scripts on an error page.
                progress.setVisibility(View.GONE); loaded = !pageFailed; if (!pageFailed) connectionLabel();
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    pageFailed = true; progress.setVisibility(View.GONE);
                    status.setText(tr("YouTube не загрузился. ⋮ → Проверить соединение",
                            "YouTube did not load. ⋮ → Check connection"));
                }
            }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler handler,
                    SslError error) {
                // Cancelling makes the load fail instead of proceeding over the bad certificate.
                handler.cancel(); // never ignore certificate errors
                status.setText(tr("Сертификат YouTube не прошёл проверку",
                        "YouTube certificate verification failed"));
            }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                // The dead view is removed and destroyed and web set to null; returning true keeps
                // the app process alive, and the next navigate builds a fresh view.
                content.removeView(v); v.destroy(); web = null;
                status.setText(tr("Плеер остановился. Нажмите ⋮ → Обновить", "Player stopped. Tap ⋮ → Reload"));
                return true;
            }});
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) { progress.setProgress(p); }
            @Override public void onShowCustomView(View v, CustomViewCallback callback) {
                // Only one custom view is shown at a time; a second request is dismissed at once
                // through its callback.
                if (fullscreen != null) { callback.onCustomViewHidden(); return; }
                fullscreen = v; fullscreenCallback = callback;
                ((FrameLayout)getWindow().getDecorView()).addView(v, new FrameLayout.LayoutParams(-1,-1));
                videoFullscreen.enter(web.getUrl(), 0, 0);
            }
            @Override public void onHideCustomView() { hideFullscreen(); }
            // Camera and microphone requests are all denied, and geolocation is refused with
            // retain set to false.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) { cb.invoke(origin,false,false); }});
    }

    /**
     * Flips the requested orientation from the current one: landscape becomes portrait, and
     * anything else becomes landscape.
     */
    void rotate() { setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); }
    void navigate(String target) {
        // Targets that are not YouTube, or arrive while the activity is finishing, are ignored.
        if (!YouTubeBrowser.url(target) || isFinishing()) return;
        if (!TunnelStateRepository.on()) {
            status.setText(tr("Подключение YouTube прервано", "YouTube connection interrupted"));
            return;
        }
        // url is stored before the route is applied, so the callback loads the newest target even
        // if navigate is called again while waiting.
        url = target;
        if (web == null) createWeb();
        // The page is loaded only once the web route has been applied.
        YouTubeWebRoute.apply(() -> { if (web != null && !isFinishing()) web.loadUrl(url); }, this::routeUnavailable);
    }

    /**
     * Stops any load in progress, because without a route the page cannot be shown properly.
     */
    void routeUnavailable() {
        WebView v = web;
        if (v != null) v.stopLoading();
        status.setText(tr("Обновите Android System WebView для просмотра YouTube",
                "Update Android System WebView to watch YouTube"));
    }

    /**
     * The Reload menu item also comes here, so reloading reconnects the tunnel and then navigates
     * to url again.
     */
    void choose() {
        if (starting || isFinishing()) return;
        if (!YouTubeWebRoute.supported()) { routeUnavailable(); return; }
        if (!MediaService.configured(this)) {
            status.setText(tr("Подключение YouTube пока недоступно", "YouTube connection is not available yet"));
            return;
        }
        permit();
    }
    void consent() { choose(); }

    void permit() { startLocal(false); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
    }

    /**
     * For example, with restart true the old service is stopped, the first check waits 200 ms, and
     * later checks run every 150 ms for up to 6 s while the old tunnel still reports on.
     */
    void startLocal(boolean restart) {
        if (starting || isFinishing()) return;
        local = true; starting = true; lastRestart = SystemClock.elapsedRealtime(); int id = ++attempt;
        status.setText(tr("Подключаемся к YouTube…", "Connecting YouTube…"));
        // Stopping first is what makes the wait in startAfterStop necessary: the new start must
        // not begin while the old tunnel is still up.
        if (restart) LocalTunnelService.stop(this);
        ui.postDelayed(() -> startAfterStop(id, SystemClock.elapsedRealtime()+6000, restart), restart ? 200 : 0);
    }

    void startAfterStop(int id, long deadline, boolean restart) {
        if (id != attempt || isFinishing()) return;
        // Until the deadline passes, a tunnel that is still on is treated as the old connection
        // closing, not the new one.
        if (restart && TunnelStateRepository.on()) {
            if (SystemClock.elapsedRealtime() < deadline) ui.postDelayed(() -> startAfterStop(id, deadline, true), 150);
            else { starting = false; status.setText(tr("Предыдущее соединение ещё завершается. Повторите.",
                    "The previous connection is still closing. Retry.")); }
            return;
        }
        try {
            LocalTunnelService.start(this);
            // The new tunnel gets 65 s, polled every 150 ms.
            awaitTunnel(id, SystemClock.elapsedRealtime()+65000);
        } catch (Exception e) { starting = false; status.setText(tr("Локальный модуль не запустился", "Local module failed to start")); }
    }

    void awaitTunnel(int id, long deadline) {
        if (id != attempt || isFinishing()) return;
        if (TunnelStateRepository.on()) {
            // Once the tunnel is up, the label is refreshed and the remembered url is loaded.
            starting = false; connectionLabel(); navigate(url); return;
        }
        // The wait ends early only when the tunnel is OFF with an error code and more than 1.5 s
        // have passed since the start; the grace keeps a state read right after the start from
        // ending the wait at once.
        if (SystemClock.elapsedRealtime()-lastRestart > 1500
                && TunnelStateRepository.state.equals("OFF")
                && !TunnelStateRepository.error.isEmpty()) {
            starting = false;
            status.setText(tr("Не удалось подключить YouTube. Код: ", "Could not connect YouTube. Code: ")
                    + TunnelStateRepository.error);
            return;
        }
        if (SystemClock.elapsedRealtime() < deadline) ui.postDelayed(() -> awaitTunnel(id, deadline), 150);
        else { starting = false; status.setText(tr("Не удалось подключить YouTube. ⋮ → Проверить соединение",
                "Could not start local mode. ⋮ → Diagnostics")); }
    }

    /**
     * Does nothing while starting, so connection messages are not overwritten; when the tunnel is
     * up the label shows the session note if there is a watch-together session.
     */
    void connectionLabel() { if (starting) return; status.setText(together != null && local && TunnelStateRepository.on() ? "YouTube · " + together.note : tr(local && TunnelStateRepository.on() ? "YouTube · соединение Oldi" : "Подключаемся к YouTube…", local && TunnelStateRepository.on() ? "YouTube · Oldi connection" : "Connecting YouTube…")); }
    void information() { diagnostics(); }

    void menu() {
        // Item positions matter: the click handler below picks the action by index in this array.
        String[] actions = {tr("Обновить","Reload"), tr("История просмотренного","Watch history"),
                tr("Избранные ролики","Favorite videos"), tr("Добавить в избранное","Toggle favorite"),
                tr("Отправить ролик в чат","Send video to chat"), tr("Смотреть в плеере","Watch in player"),
                tr("Мой аккаунт YouTube","My YouTube account"),
                tr("Проверить соединение","Check connection"),
                tr("Смотреть вместе","Watch together")};
        new AlertDialog.Builder(this).setItems(actions, (dialog, which) -> {
            if (which == 0) { choose(); return; }
            if (which == 1 || which == 2) {
                startActivity(new Intent(this, MainActivity.class)
                        .putExtra("video_tab", which == 1 ? "history" : "favorite")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                return;
            }
            // Indexes 0, 1, 2, 6 and 7 work without a video; the remaining items need a video id
            // parsed from the current url.
            if (which == 6) { googleSignIn(); return; }
            if (which == 7) { diagnostics(); return; }
            YouTubeLinkDetector.Target target = YouTubeLinkDetector.parse(url);
            if (target == null || target.videoId.isEmpty()) {
                status.setText(tr("Сначала откройте видео", "Open a video first")); return;
            }
            if (which == 3 && library != null) {
                // The favourite is toggled and then read back on the worker thread, so the toast
                // reports the state actually stored.
                work.execute(() -> { try { library.toggle(target.videoId,"favorite");
                    boolean saved = library.get(target.videoId).optBoolean("favorite");
                    runOnUiThread(() -> Toast.makeText(this, tr(saved ? "Ролик в избранном" : "Ролик убран из избранного",
                            saved ? "Video saved" : "Video removed"), Toast.LENGTH_SHORT).show()); }
                catch (Exception e) { runOnUiThread(() -> status.setText(tr("Не удалось сохранить ролик", "Could not save video"))); }});
            } else if (which == 4) startActivity(new Intent(this, MainActivity.class)
                    .putExtra("share_youtube", target.url()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            else if (which == 5) OldiYouTubePlayer.open(this, target, "YouTube");
            else if (which == 8) startActivity(new Intent(this, MainActivity.class)
                    .putExtra("watch_youtube", target.url())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }).show();
    }

    void rememberPlayback() {
        WebView v = web; if (v == null || !loaded || library == null) return;
        // The script returns a JSON string; evaluateJavascript hands it back JSON-encoded, so it
        // arrives as a quoted string literal.
        v.evaluateJavascript("JSON.stringify({url:location.href,title:document.title,time:document.querySelector('video')?.currentTime||0,duration:document.querySelector('video')?.duration||0,playing:!!document.querySelector('video')&&!document.querySelector('video').paused,ad:!!document.querySelector('.ad-showing')})", json -> {
            // Replies that are null, longer than 5000 characters, or arrive after destroy are
            // dropped.
            if (isDestroyed() || json == null || json.length() > 5000) return;
            // The first pass decodes the quoted literal back to the inner text, and the second
            // parses that text as the state object.
            try { Object parsed = new JSONTokener(json).nextValue();
                if (!(parsed instanceof String)) return; JSONObject state = new JSONObject((String) parsed);
                if (together != null) together.state(state);
                YouTubeLinkDetector.Target target = YouTubeLinkDetector.parse(state.optString("url"));
                if (target == null || target.videoId.isEmpty()) return;
                double time = state.optDouble("time"), duration = state.optDouble("duration");
                // Watched time counts only while the same video keeps playing, clamped to 0–3 s
                // per tick: 100.0 s then 102.0 s adds 2, a skip to 200 adds 3, and a seek back or
                // a new video adds 0.
                double delta = state.optBoolean("playing") && target.videoId.equals(observedVideo)
                        ? Math.min(3, Math.max(0, time-observedPosition)) : 0;
                observedVideo = target.videoId; observedPosition = time;
                // Keeps url in step with location.href, so menu actions and saved state use the
                // page actually shown.
                if (YouTubeBrowser.url(state.optString("url"))) url = state.optString("url");
                work.execute(() -> { try { library.update(target.videoId, state.optString("title"), time, duration, delta, target.shorts); }
                catch (Exception ignored) {} });
            } catch (Exception ignored) {}
        });
    }

    /**
     * The chosen value is stored under youtube_dpi_strategy, and the tunnel is restarted so the
     * new setting takes effect.
     */
    void strategies() {
        String[] values = {"auto","split","disorder","fake4","fake8"};
        String[] labels = {tr("Автоматически · 5 вариантов", "Automatic · 5 strategies"), tr("Разделение TLS", "TLS splitting"),
                tr("Порядок пакетов", "Packet order"), tr("Дополнительный режим 1", "Additional mode 1"), tr("Дополнительный режим 2", "Additional mode 2")};
        new AlertDialog.Builder(this).setTitle(tr("Подобрать соединение","Find connection")).setItems(labels, (d,w) -> {
            Notices.prefs(this).edit().putString("youtube_dpi_strategy", values[w]).apply();
            startLocal(true);
        }).setNeutralButton(tr("Что проверить","What to check"), (d,w) -> information()).show();
    }

    void diagnostics() {
        status.setText(I18n.t("Проверяем соединение…"));
        // The check runs on the worker thread; the dialog is built on the UI thread only if the
        // activity is not finishing.
        work.execute(() -> {
            JSONObject result = NetworkDiagnostics.check(this);
            runOnUiThread(() -> { if (isFinishing()) return;
                String report = YouTubeSettings.format(result);
                new AlertDialog.Builder(this).setTitle(tr("Проверка YouTube","YouTube diagnostics"))
                        .setMessage(report).setPositiveButton(I18n.t("Закрыть"), null)
                        .setNeutralButton(tr("Скопировать","Copy"), (d,w) ->
                            ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Oldi diagnostics", report))).show();
            });
        });
    }

    void googleSignIn() {
        YouTubeBrowser.account(this, url);
    }

    void external(String target) {
        // Only https links with a host and no user info are opened; other links and parse errors
        // are silently dropped.
        try { Uri uri = Uri.parse(target);
            if ("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null)
                startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception ignored) {}
    }

    @Override protected void onResume() {
        // Re-applies the route when the tunnel is already up, then starts the heartbeat chain.
        super.onResume(); if (browserPaused) { browserActive = false; browserPaused = false; LocalTunnelService.browser(this, false); connectionLabel(); } foreground = true; if (web != null) web.onResume();
        if (local && TunnelStateRepository.on()) YouTubeWebRoute.apply(() -> {});
        ui.post(heartbeat);
    }
    @Override protected void onPause() {
        // Pauses the shared session before marking the screen as no longer in the foreground.
        if (together != null) together.pause(); if (browserActive) browserPaused = true;
        foreground = false; ui.removeCallbacks(heartbeat);
        // Videos in the page are paused by script before the WebView itself is paused.
        if (web != null) { web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.pause())",null); web.onPause(); }
        // The tunnel is set idle when the screen leaves, unless a permission flow or an active
        // browser needs it.
        if (local && !permission && !browserActive) LocalTunnelService.idle(this); super.onPause();
    }
    /**
     * Re-posts itself every 2 s and stops once foreground is false; onPause also removes the
     * pending run.
     */
    final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (!foreground) return; rememberPlayback();
            if (together != null) together.tick();
            if (local) { boolean up = TunnelStateRepository.on();
                // An active tunnel is touched on each tick; a dropped one is restarted only when
                // no start is running, a physical network exists, and 10 s have passed since
                // lastRestart, so a drop 4 s after a start waits for the next tick after the 10 s
                // mark.
                if (up) LocalTunnelService.touch(YouTubeHubActivity.this);
                else if (!starting && !permission && NetworkDiagnostics.physical(YouTubeHubActivity.this) != null
                        && SystemClock.elapsedRealtime()-lastRestart > 10000) startLocal(false); }
            ui.postDelayed(this, 2000); }};
    /**
     * Only the URL is saved; the tunnel is started again by choose after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("url", url); super.onSaveInstanceState(state); }

    /**
     * Does nothing if no custom view is showing; both fields are cleared before the callback, so a
     * re-entrant onHideCustomView returns early.
     */
    void hideFullscreen() {
        if (fullscreen == null) return;
        ((FrameLayout)getWindow().getDecorView()).removeView(fullscreen); fullscreen = null;
        WebChromeClient.CustomViewCallback callback = fullscreenCallback; fullscreenCallback = null;
        videoFullscreen.exit();
        if (callback != null) callback.onCustomViewHidden();
    }
    /**
     * Back closes fullscreen first, then goes back in page history, and only then closes the
     * activity.
     */
    @Override public void onBackPressed() { if (fullscreen != null) hideFullscreen(); else if (web != null && web.canGoBack()) web.goBack(); else finish(); }
    @Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); videoFullscreen.apply(); }
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) videoFullscreen.apply(); }
    @Override protected void onDestroy() {
        // Bumping attempt stops any pending polling chain; all handler callbacks are removed and
        // queued library work is dropped.
        if (together != null) together.close(); attempt++; ui.removeCallbacksAndMessages(null); work.shutdownNow();
        hideFullscreen();
        // The view is removed from its parent before it is destroyed.
        if (web != null) { content.removeView(web); web.stopLoading(); web.destroy(); web = null; }
        YouTubeWebRoute.release();
        // The tunnel is set idle only if tunnel mode was used and no active browser needs it.
        if (local && !browserActive) LocalTunnelService.idle(this); super.onDestroy();
    }

    /**
     * Builds a round toolbar button coloured for the light or dark backdrop; its glyph also serves
     * as the accessibility description.
     */
    TextView key(String text, Runnable action) { TextView v = new TextView(this); v.setText(text); v.setTextSize(18); v.setGravity(Gravity.CENTER); v.setTextColor(root.backdrop.light ? 0xff253448 : 0xffecf1fa); v.setBackground(shape(root.backdrop.light ? 0xcfeaf0f7 : 0xcf243347)); v.setContentDescription(text); v.setOnClickListener(x -> action.run()); return v; }
    /**
     * Converts dp to pixels with rounding, so 48 dp at density 2.75 gives 132 px.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    GradientDrawable shape(int color) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(14)); return d; }
}
