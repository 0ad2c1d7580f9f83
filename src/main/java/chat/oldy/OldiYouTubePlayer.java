/*
 * Plays a YouTube link inside an embedded WebView player whose traffic goes through a local
 * tunnel, and records per-video progress, favourites and watch-later flags in a library store.
 * onCreate validates the link and session, builds the screen, then posts chooseMode, which leads
 * through permission to startLocal; startLocal starts the tunnel and checks every 200 ms until it
 * reports on, then loadPlayer applies the web route and loadRoutedPlayer builds a fresh WebView
 * from an HTML asset. While the activity is in the foreground, the poll runnable repeats every 2
 * s, touching the tunnel, restarting it if it dropped, and calling snapshot to read player state
 * through JavaScript. Library reads and writes run on one background thread and post results back
 * to the UI thread, which drops stale results by comparing the video id or the WebView generation.
 */
package chat.oldy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class OldiYouTubePlayer extends Activity {
    /**
     * Used as the base URL of the generated player page, so the page's origin is this host under
     * the /youtube/ path.
     */
    static final String ORIGIN = "https://chat.oldy";
    static final int VPN_REQUEST = 710;

    /**
     * Receives enter and exit from the custom-view callbacks, and apply on configuration or focus
     * changes.
     */
    final VideoFullscreen videoFullscreen = new VideoFullscreen(this);
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so library updates, reads and toggles run one at a time in submission
     * order.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    VideoLibraryStore library;
    /**
     * The parsed link keeps the original id, playlist, start time and shorts flag, while videoId
     * follows whatever the player reports later.
     */
    YouTubeLinkDetector.Target target;
    String videoId = "";
    String videoTitle = "";
    WebView web;
    WebChromeClient.CustomViewCallback fullscreenCallback;
    View fullscreen;
    FrameLayout frame;
    LinearLayout body;
    LinearLayout controls;
    TextView status;
    TextView title;
    TextView shield;
    TextView later;
    TextView favorite;
    TextView resume;
    ThemeLayout root;
    int textColor, muted, card, accent;
    /**
     * requestedTunnel stays true from startLocal until the tunnel times out, fails or drops;
     * tunnelWasOn is set only once the tunnel has reported on, so poll can tell a drop from a slow
     * start.
     */
    boolean light, loaded, requestedTunnel, tunnelWasOn, foreground, startedPermission;
    /**
     * All in seconds: resumeAt comes from the saved library entry, while position and duration
     * come from the latest accepted snapshot.
     */
    double resumeAt, position, duration;
    /**
     * Incremented for every new WebView, so snapshot callbacks from an earlier WebView can
     * recognise themselves as stale.
     */
    int generation;
    long loadedAt;
    /**
     * Time of the last accepted snapshot, where 0 means none yet; clearing it on pause keeps time
     * spent in the background out of the watched total.
     */
    long lastPoll;

    /**
     * Only the URL and title travel as extras; onCreate reads the URL extra only when the intent
     * carries no data URI.
     */
    static void open(Context c, YouTubeLinkDetector.Target target, String title) {
        c.startActivity(new Intent(c, OldiYouTubePlayer.class)
                .putExtra("youtube_url", target.url())
                .putExtra("video_title", title));
    }

    /**
     * Any failure to start the view intent, such as no app handling it, ends in a toast instead of
     * an exception.
     */
    static void external(Context c, YouTubeLinkDetector.Target target) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target.url())));
        } catch (Exception e) {
            Toast.makeText(c, I18n.t("Не удалось открыть YouTube"),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        I18n.init(this);
        // A data URI, as from a tapped link, takes priority over the youtube_url extra.
        String raw = getIntent().getDataString() != null ? getIntent().getDataString()
                : getIntent().getStringExtra("youtube_url");
        target = YouTubeLinkDetector.parse(raw);
        if (target == null) { finish(); return; }
        try {
            Vault vault = ChatService.vault(this);
            // Without a stored token, or if reading the vault or opening the library throws, the
            // activity closes before any UI is built. YouTubeWebRoute.retain is paired with
            // release in onDestroy.
            if (vault.token().isEmpty()) { finish(); return; }
            library = new VideoLibraryStore(this, vault.nick());
            YouTubeWebRoute.retain();
        } catch (Exception e) { finish(); return; }
        videoId = target.videoId;
        videoTitle = getIntent().getStringExtra("video_title");
        // A missing title or one over 300 characters falls back to "YouTube"; snapshot applies the
        // same 300-character cap to titles from the player.
        if (videoTitle == null || videoTitle.length() > 300) videoTitle = "YouTube";
        // Only the exact value "light" selects light colours; the root layout separately receives
        // whether the theme is "cyber".
        light = Notices.prefs(this).getString("theme", "dark").equals("light");
        // card backs every button drawn by button(), textColor goes to every label, and muted is
        // used for the connection line.
        textColor = light ? -15128515 : -1182209;
        muted = light ? -11047547 : -5719857;
        card = light ? -285540353 : -300341187;
        accent = light ? -4136449 : -9446947;

        root = new ThemeLayout(this, light,
                Notices.prefs(this).getString("theme", "dark").equals("cyber"));
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), dp(8));
        setContentView(root);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // From API 30 the window draws behind the system bars, so the insets listener below adds
        // each bar's size to the base padding, keeping content clear of them.
        if (Build.VERSION.SDK_INT >= 30)
            getWindow().setDecorFitsSystemWindows(false);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = insets.getSystemWindowInsetLeft();
            int top = insets.getSystemWindowInsetTop();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            // For example, a top inset of 63 px at density 3 gives a top padding of 24 + 63 = 87
            // px.
            view.setPadding(dp(12) + left, dp(8) + top,
                    dp(12) + right, dp(8) + bottom);
            return insets;
        });
        // Forces the listener to run once now rather than waiting for the next insets change.
        root.requestApplyInsets();

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(button("‹", this::finish), new LinearLayout.LayoutParams(dp(48), dp(48)));
        top.addView(label("YouTube · Oldi", 20), new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(button("⤢", this::rotate), new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(top);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        // 230 dp is only the starting height; fit() replaces it with an orientation-based size
        // after each layout.
        root.addView(frame, new LinearLayout.LayoutParams(-1, dp(230)));

        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Zero height with weight 1 lets the scrolling body take exactly the space left below the
        // player frame.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        title = label(videoTitle, 19);
        body.addView(title);
        shield = label(I18n.t("Подключаем YouTube…"), 13);
        shield.setTextColor(muted);
        shield.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(I18n.t("Соединение Oldi"))
                .setMessage(I18n.t("Страница и видео YouTube передаются через отдельный сервер Oldi. Переписка использует прежнее подключение."))
                .setPositiveButton(I18n.t("Понятно"), null).show());
        body.addView(shield);
        status = label(I18n.t("Подготовка просмотра…"), 13);
        body.addView(status);
        // Seeks to resumeAt truncated to whole seconds and starts playback, but only when the page
        // has defined window.oldiPlayer.
        resume = button("", () -> {
            if (web != null)
                web.evaluateJavascript("if(window.oldiPlayer){oldiPlayer.seekTo("
                        + (int) resumeAt + ",true);oldiPlayer.playVideo();}", null);
        });
        resume.setVisibility(View.GONE);
        body.addView(resume);
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        favorite = button(I18n.t("☆ В избранное"), () -> toggle("favorite"));
        later = button(I18n.t("◷ Смотреть позже"), () -> toggle("later"));
        controls.addView(favorite);
        controls.addView(later);
        controls.addView(button(I18n.t("Открыть страницу YouTube"), () ->
                YouTubeBrowser.open(this, currentTarget().url())));
        controls.addView(button(I18n.t("Проверить соединение"), this::diagnostics));
        body.addView(controls);
        refreshSaved();
        // Every layout change re-runs fit; fit sets new layout params only when the height
        // differs, so the relayout it causes settles.
        root.addOnLayoutChangeListener((view, left, top2, right, bottom, l, t, r, b) -> fit());
        // Posted so the first frame of the screen is laid out before tunnel startup begins.
        ui.post(this::chooseMode);
    }

    YouTubeLinkDetector.Target currentTarget() {
        // Uses the id last reported by the player, falling back to the link's id, with the
        // position truncated to whole seconds. It stays a Short while the link's video plays.
        return new YouTubeLinkDetector.Target(videoId.isEmpty() ? target.videoId : videoId,
                target.playlistId, (int) position, target.shorts
                && (videoId.isEmpty() || videoId.equals(target.videoId)));
    }

    void chooseMode() {
        if (isFinishing()) return;
        // Without a configured media service the screen stays up showing only a status message,
        // and no tunnel is started.
        if (!MediaService.configured(this)) {
            status.setText(I18n.t("Подключение YouTube пока недоступно"));
            return;
        }
        permission();
    }

    void consent() {
        chooseMode();
    }

    void permission() {
        startLocal();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestedTunnel is set first, because loadPlayer refuses to load unless it is still true
     * when the tunnel comes up.
     */
    void startLocal() {
        requestedTunnel = true;
        try {
            LocalTunnelService.start(this);
            // 65 s in total, checked every 200 ms, is roughly 325 checks before giving up.
            final long deadline = SystemClock.elapsedRealtime() + 65000;
            // Wait for the tunnel to come up, then load the player or give up at the deadline.
            ui.post(new Runnable() { @Override public void run() {
                if (isFinishing() || isDestroyed()) return;
                if (TunnelStateRepository.on()) {
                    tunnelWasOn = true;
                    loadPlayer();
                    return;
                }
                if (SystemClock.elapsedRealtime() < deadline) {
                    ui.postDelayed(this, 200);
                    return;
                }
                // On timeout the tunnel is stopped and the flag cleared, so poll will not treat
                // this as a dropped connection to restart.
                requestedTunnel = false;
                LocalTunnelService.stop(OldiYouTubePlayer.this);
                status.setText(I18n.t("Не удалось подключить YouTube. Попробуйте снова."));
            }});
        } catch (Exception e) {
            requestedTunnel = false;
            // Reached only when starting the service throws; the failure is recorded under
            // PLAYER_START_DENIED.
            TunnelStateRepository.fail(this, "PLAYER_START_DENIED");
            status.setText(I18n.t("Не удалось подключить YouTube"));
        }
    }

    void loadPlayer() {
        // Checks again because the tunnel can drop, or the request be cancelled, between being
        // seen on and this call.
        if (!requestedTunnel || !TunnelStateRepository.on()) {
            status.setText(I18n.t("Подключение YouTube прервано"));
            return;
        }
        // The second callback runs when the route cannot be applied, which the message ties to an
        // outdated system WebView.
        YouTubeWebRoute.apply(this::loadRoutedPlayer,
                () -> status.setText(I18n.t(
                        "Обновите Android System WebView для просмотра YouTube")));
    }

    @SuppressLint("SetJavaScriptEnabled")
    void loadRoutedPlayer() {
        if (isFinishing() || isDestroyed()) return;
        // Bumping generation here makes any snapshot still pending from the previous WebView
        // discard its result.
        generation++;
        loaded = true;
        loadedAt = SystemClock.elapsedRealtime();
        // The old WebView is detached, stopped and destroyed before the replacement is created, so
        // the frame never holds two players.
        if (web != null) {
            frame.removeView(web);
            web.stopLoading();
            web.destroy();
        }
        web = new WebView(this);
        frame.addView(web, new FrameLayout.LayoutParams(-1, -1));
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are needed by the player page; file and content access, mixed
        // content, pop-up windows, form saving and geolocation are all turned off, and playback
        // waits for a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(false);
        settings.setSafeBrowsingEnabled(true);
        // Third-party cookies are accepted for this WebView only, not as a global CookieManager
        // default.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setDownloadListener((url, userAgent, disposition, mime, length) ->
                status.setText(I18n.t("Скачивание YouTube-видео не поддерживается")));
        web.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView v, WebResourceRequest request,
                    WebResourceError error) {
                // Failed sub-resources are ignored; only a main-frame failure replaces the status
                // text.
                if (!request.isForMainFrame()) return;
                status.setText(I18n.t("YouTube недоступен. Проверьте сеть или откройте видео во внешнем YouTube."));
            }
            @Override public void onReceivedHttpAuthRequest(WebView v, HttpAuthHandler handler,
                    String host, String realm) {
                // HTTP authentication challenges go to the tunnel service, which supplies or
                // refuses credentials through the handler.
                LocalTunnelService.authenticate(host, realm, handler);
            }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler handler,
                    SslError error) {
                // Certificate errors always cancel the request; there is no path that proceeds.
                handler.cancel();
                status.setText(I18n.t("Не удалось подтвердить безопасность соединения YouTube"));
            }
            // Returning true reports the crash as handled, so the app process keeps running. The
            // field is nulled only when it still points at the crashed view.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                frame.removeView(view);
                view.destroy();
                if (web == view) web = null;
                status.setText(I18n.t("Плеер остановился. Откройте видео снова."));
                return true;
            }
            // The main frame never navigates away from the generated page; a user-tapped YouTube
            // URL opens in YouTubeBrowser instead. Sub-frames may load only https URLs.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (request.isForMainFrame()) {
                    if (request.hasGesture()
                            && YouTubeBrowser.url(uri.toString()))
                        YouTubeBrowser.open(OldiYouTubePlayer.this,
                                uri.toString());
                    return true;
                }
                return !"https".equals(uri.getScheme());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is shown is refused at once by reporting
                // it hidden.
                if (fullscreen != null) { callback.onCustomViewHidden(); return; }
                fullscreen = view;
                fullscreenCallback = callback;
                ((FrameLayout) getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(-1, -1));
                videoFullscreen.enter(target.url(), 0, 0);
            }
            @Override public void onHideCustomView() { hideFullscreen(); }
            // Camera, microphone and other web permission requests are always denied, and
            // geolocation prompts are answered with no and not remembered.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) { callback.invoke(origin, false, false); }
        });
        try {
            String template;
            try (InputStream in = getAssets().open("youtube-player.html")) {
                template = Api.read(in, 30_000);
            }
            // The placeholder becomes the player's JSON config. The player's current id is
            // preferred so a rebuilt WebView continues the same video, and start is the later of
            // the link's start and the last position, e.g. a link start of 30 with position 95.7
            // gives 95.
            String html = template.replace("__OLDI_CONFIG__",
                    new JSONObject()
                            .put("videoId", videoId.isEmpty() ? target.videoId : videoId)
                            .put("playlistId", target.playlistId)
                            .put("start", Math.max(target.startSeconds, (int) position))
                            .put("hl", I18n.language())
                            .toString());
            // Loaded as data under ORIGIN, so the page gets that origin instead of a blank one.
            web.loadDataWithBaseURL(ORIGIN + "/youtube/", html, "text/html", "UTF-8", null);
            status.setText(I18n.t("Нажмите ▶ в плеере YouTube"));
        } catch (Exception e) {
            status.setText(I18n.t("Не удалось открыть плеер"));
        }
        fit();
    }

    /**
     * Both fields are cleared before the callback runs, so if the callback leads back into
     * onHideCustomView, the null check makes that second call return at once.
     */
    void hideFullscreen() {
        if (fullscreen == null) return;
        ((FrameLayout) getWindow().getDecorView()).removeView(fullscreen);
        fullscreen = null;
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        videoFullscreen.exit();
        if (callback != null) callback.onCustomViewHidden();
        fit();
    }

    void rotate() {
        // Requests the opposite of the current orientation, which locks the activity to that
        // orientation from then on.
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Sizes the player frame. In landscape it fills the inner height minus 65 dp, at least 200 dp;
     * in portrait it is 16:9 of the inner width, at least 210 dp. Example in portrait at density 3
     * with 1080 px inner width: 1080 * 9 / 16 = 607, below dp(210) = 630, so the frame gets 630
     * px.
     */
    void fit() {
        if (frame == null || root == null) return;
        int availableHeight = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
        int required;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            required = Math.max(dp(200), availableHeight - dp(65));
        else {
            int width = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
            required = Math.max(dp(210), width * 9 / 16);
        }
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) frame.getLayoutParams();
        if (layout.height != required) {
            layout.height = required;
            frame.setLayoutParams(layout);
        }
    }

    void snapshot() {
        // Skipped until a WebView has been built, since loaded is only set in loadRoutedPlayer.
        if (web == null || !loaded) return;
        int snapshotGeneration = generation;
        // evaluateJavascript returns its result JSON-encoded, so the stringified object arrives as
        // a JSON string literal; it is decoded once into a String and then parsed as an object.
        web.evaluateJavascript("JSON.stringify(window.oldiSnapshot?window.oldiSnapshot():{})", value -> {
            // Drops results from an older WebView, results arriving after destroy, and oversized
            // or null payloads.
            if (snapshotGeneration != generation || isDestroyed() || value == null || value.length() > 5000)
                return;
            try {
                Object decoded = new JSONTokener(value).nextValue();
                if (!(decoded instanceof String)) return;
                JSONObject data = new JSONObject((String) decoded);
                int error = data.optInt("error");
                if (error != 0) {
                    status.setText(errorText(error));
                    return;
                }
                if (!data.optBoolean("ready")) {
                    // A page that never reports ready gets a timeout message once 18 s have passed
                    // since the WebView was built; polling continues regardless.
                    if (SystemClock.elapsedRealtime() - loadedAt > 18000)
                        status.setText(I18n.t("YouTube не отвечает. Проверьте соединение или откройте видео снаружи."));
                    return;
                }
                String id = data.optString("id");
                // An id that fails the video check leaves all saved state untouched.
                if (!YouTubeLinkDetector.video(id)) return;
                boolean sameVideo = id.equals(videoId);
                videoId = id;
                String newTitle = data.optString("title");
                if (!newTitle.isEmpty()) {
                    videoTitle = newTitle.substring(0, Math.min(300, newTitle.length()));
                    title.setText(videoTitle);
                }
                double nextPosition = data.optDouble("position", 0);
                double nextDuration = data.optDouble("duration", 0);
                // Non-finite values, and any position or duration outside 0 to 86400 seconds,
                // reject the whole snapshot before anything is stored.
                if (!Double.isFinite(nextPosition) || !Double.isFinite(nextDuration)
                        || nextPosition < 0 || nextPosition > 86400
                        || nextDuration < 0 || nextDuration > 86400) return;
                position = nextPosition;
                duration = nextDuration;
                long now = SystemClock.elapsedRealtime();
                // Watched time grows only in the foreground, in state 1, and after an earlier
                // poll, capped at 3 s per poll: polls 2.1 s apart add 2.1, while a 10 s gap adds
                // only 3.
                double watched = foreground && data.optInt("state") == 1 && lastPoll > 0
                        ? Math.min(3, (now - lastPoll) / 1000.0) : 0;
                lastPoll = now;
                if (data.optInt("state") == 1) resume.setVisibility(View.GONE);
                final String finalId = id, finalTitle = videoTitle;
                final double p = nextPosition, d = nextDuration, w = watched;
                int state = data.optInt("state", -1);
                // The library is written only for states 1, 2 and 0, on the background thread; the
                // shorts flag holds only for the link's own video.
                if (state == 1 || state == 2 || state == 0)
                    work.execute(() -> {
                        try { library.update(finalId, finalTitle, p, d, w, target.shorts && finalId.equals(target.videoId)); } catch (Exception ignored){}
                    });
                // A change of video reloads the favourite, watch-later and resume state for the
                // new id.
                if (!sameVideo) refreshSaved();
            } catch (Exception ignored) {}
        });
    }

    static String errorText(int code) {
        // Codes 101 and 150 share one message, and any code not listed falls back to the general
        // network message.
        return I18n.t(code == 101 || code == 150
                ? "Это видео нельзя воспроизвести внутри Oldi. Откройте во внешнем YouTube."
                : code == 153 ? "YouTube не подтвердил встроенный плеер. Обновите Android System WebView или откройте YouTube."
                : code == 5 ? "YouTube не смог воспроизвести видео. Возможны ограничения региона, возраста или формата."
                : code == 100 ? "Видео удалено или доступ ограничен владельцем"
                : "YouTube недоступен. Проверьте сеть или откройте видео во внешнем YouTube.");
    }

    void refreshSaved() {
        // When there is no valid id yet, the save buttons are hidden and the library is not read.
        boolean ready = YouTubeLinkDetector.video(videoId);
        favorite.setVisibility(ready ? View.VISIBLE : View.GONE);
        later.setVisibility(ready ? View.VISIBLE : View.GONE);
        if (!ready) return;
        String id = videoId;
        work.execute(() -> {
            try {
                JSONObject data = library.get(id);
                runOnUiThread(() -> {
                    // Discarded if the player moved to another video while the read ran, or the
                    // activity is gone.
                    if (!id.equals(videoId) || isDestroyed()) return;
                    favorite.setText(I18n.t(data.optBoolean("favorite") ? "★ В избранном" : "☆ В избранное"));
                    later.setText(I18n.t(data.optBoolean("later") ? "✓ Смотреть позже" : "◷ Смотреть позже"));
                    double saved = data.optDouble("position", 0);
                    double size = data.optDouble("duration", 86400);
                    // The resume button appears only for a saved position of at least 5 s that is
                    // more than 5 s before the end, with a missing duration taken as 86400. With
                    // duration 600, position 120 shows it but 598 does not, since the limit is
                    // 595.
                    if (saved >= 5 && saved < Math.max(30, size - 5)) {
                        resumeAt = saved;
                        resume.setText(I18n.t("Продолжить с ") + VideoLibraryStore.time(saved));
                        resume.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    void toggle(String field) {
        // The id is captured at tap time, so a later video change cannot redirect the toggle.
        String id = videoId;
        if (!YouTubeLinkDetector.video(id)) return;
        work.execute(() -> {
            // The redraw is skipped once the executor is shut down, which happens in onDestroy.
            try { library.toggle(id, field); runOnUiThread(() -> { if (!work.isShutdown()) refreshSaved(); });
            } catch (Exception ignored) {}
        });
    }

    void diagnostics() {
        status.setText(I18n.t("Проверяем соединение…"));
        work.execute(() -> {
            // Runs the network check off the UI thread; the dialog shows the raw JSON it returns.
            JSONObject data = NetworkDiagnostics.check(this);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                new AlertDialog.Builder(this)
                        .setTitle(I18n.t("YouTube в Oldi"))
                        .setMessage(data.toString())
                        .setPositiveButton(I18n.t("Закрыть"), null).show();
            });
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // A null root means onCreate finished early, so there is no UI or tunnel to resume.
        if (root == null) return;
        foreground = true;
        root.animateSurface(true);
        if (web != null) web.onResume();
        if (requestedTunnel && TunnelStateRepository.on())
            YouTubeWebRoute.apply(() -> {});
        // Removing before posting keeps a single poll chain even if onResume runs repeatedly.
        ui.removeCallbacks(poll);
        ui.post(poll);
        if (requestedTunnel && TunnelStateRepository.on()) {
            try { LocalTunnelService.start(this); } catch (Exception ignored) {}
        }
    }

    @Override protected void onPause() {
        // The snapshot callback cannot run before this method returns, so it sees foreground false
        // and lastPoll 0, saving position without adding watched time.
        snapshot();
        foreground = false;
        lastPoll = 0;
        ui.removeCallbacks(poll);
        if (root != null) root.animateSurface(false);
        if (web != null) {
            // Playback is paused in the page before the WebView itself is paused.
            web.evaluateJavascript("if(window.oldiPlayer)oldiPlayer.pauseVideo();", null);
            web.onPause();
        }
        // Unless startedPermission is set, the tunnel is told it is idle when the screen leaves
        // the foreground.
        if (!startedPermission) LocalTunnelService.idle(this);
        super.onPause();
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        videoFullscreen.apply();
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) videoFullscreen.apply();
    }

    @Override protected void onDestroy() {
        // Clearing every pending UI callback first stops poll and the tunnel wait from touching
        // views being torn down.
        ui.removeCallbacksAndMessages(null);
        hideFullscreen();
        if (web != null) {
            web.stopLoading();
            frame.removeView(web);
            web.destroy();
            web = null;
        }
        work.shutdown();
        // Balances the retain done in onCreate.
        YouTubeWebRoute.release();
        LocalTunnelService.idle(this);
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back leaves fullscreen first; only a second press closes the player.
        if (fullscreen != null) hideFullscreen();
        else super.onBackPressed();
    }

    final Runnable poll = new Runnable() { @Override public void run() {
        // Returning without reposting ends the chain; onResume starts a new one.
        if (!foreground) return;
        if (requestedTunnel && TunnelStateRepository.on())
            LocalTunnelService.touch(OldiYouTubePlayer.this);
        shield.setText(I18n.t(TunnelStateRepository.on()
                ? "YouTube · соединение Oldi" : "Подключаем YouTube…"));
        // A drop counts only after the tunnel had been on; both flags are cleared before
        // startLocal so the restart begins from a clean state.
        if (requestedTunnel && tunnelWasOn && !TunnelStateRepository.on()) {
            requestedTunnel = false;
            tunnelWasOn = false;
            if (web != null) web.stopLoading();
            status.setText(I18n.t("Соединение прервано. Подключаем снова…"));
            startLocal();
        }
        snapshot();
        // Reposted only after a full run, so polls are at least 2 s apart.
        ui.postDelayed(this, 2000);
    }};

    int dp(int v) {
        // Rounded to whole pixels, e.g. 48 dp at density 2.75 gives 132 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(textColor);
        view.setPadding(dp(8), dp(10), dp(8), dp(10));
        return view;
    }

    /**
     * Wraps a size-15 label as a full-width button with a rounded card-coloured background, a 48
     * dp minimum height and 5 dp vertical margins.
     */
    TextView button(String text, Runnable action) {
        TextView view = label(text, 15);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(card);
        shape.setCornerRadius(dp(14));
        view.setBackground(shape);
        LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(-1, -2);
        layout.setMargins(0, dp(5), 0, dp(5));
        view.setLayoutParams(layout);
        view.setOnClickListener(v -> action.run());
        return view;
    }
}
