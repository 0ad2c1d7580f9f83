/*
 * Runs an HTML game in a full-screen WebView that can only load packaged assets, served from a
 * made-up https host derived from the account. onCreate starts the game at once for public games;
 * otherwise it waits for an owner check before calling initGame. initGame builds the window and
 * the WebView, adds the JavaScript bridges, and loads index.html. Lifecycle, back and key events
 * go to the page's OldiHost object through evaluateJavascript. GameControls lets the page save and
 * load progress and close the activity. The fields host, web, paused and the safe insets are
 * shared between the insets listener, the page callbacks and the lifecycle methods.
 */
package chat.oldy;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;

public class WordGameActivity extends Activity {
    WebView web;
    /**
     * Stays null until initGame runs; local() and the progress keys both depend on it.
     */
    String host;
    GameRecords recordBridge;
    /**
     * Set in onPause so that a page which finishes loading while the activity is in the background
     * is suspended again.
     */
    boolean paused;
    /**
     * Display-cutout safe insets in dp, passed to the page as CSS px.
     */
    float safeLeft, safeRight, safeTop, safeBottom;

    /**
     * Chooses the asset folder, the host prefix, the allowed shared paths and the save key; here
     * it is "words", so only the "words" branches below apply.
     */
    String gameId() { return "words"; }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String account = getIntent().getStringExtra("account");
        // Any null or non-matching account falls back to "local"; for example "Bob" fails because
        // of its capital letter.
        if (account == null || !account.matches("[a-z0-9_]{3,24}")) account = "local";
        if (GameAccess.publicGame(gameId())) initGame(account);
        else {
            TextView wait = new TextView(this); wait.setText("Проверяем доступ к закрытой премьере…"); wait.setTextColor(Color.WHITE);
            // accountId is a final copy, because account is reassigned above and cannot be
            // captured by the lambda.
            wait.setBackgroundColor(0xFF071820); wait.setGravity(Gravity.CENTER); setContentView(wait); String accountId = account;
            GameAccess.owner(this, account, owned -> {
                // The owner check may answer after the user has left; without this return a
                // WebView would be built on a dying activity.
                if (isFinishing() || isDestroyed()) return;
                if (owned) initGame(accountId);
                else {
                    Toast.makeText(this, "Игра пока доступна только владельцу приложения", Toast.LENGTH_LONG).show(); finish();
                }
            });
        }
    }

    void initGame(String account) {
        try {
            // The host is the game id, then the first 10 bytes of the account's SHA-256 as 20
            // lowercase hex digits, then ".games.oldi.invalid"; each account therefore gets its
            // own web origin and its own storage prefix.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
            StringBuilder r = new StringBuilder();
            for (int i=0;i<10;i++) r.append(String.format(Locale.ROOT,"%02x", d[i]));
            host = gameId() + "-" + r + ".games.oldi.invalid";
        } catch (Exception e) { throw new IllegalStateException(e); }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From API 30 content is always laid out into the cutout, and on 28–29 only on the short
        // edges; the page then learns the safe area through safeArea().
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams x = getWindow().getAttributes();
            x.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30 ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(x);
        }

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF071820);
        web = new WebView(this);
        web.setFocusable(true); web.setFocusableInTouchMode(true);
        web.setTag(R.id.content_padding, Boolean.TRUE); web.setForeground(null);        web.setDefaultFocusHighlightEnabled(false);
        frame.addView(web, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frame);
        immersive();
        // Converts cutout insets from pixels to dp; for example 96 px at density 3.0 becomes 32.
        // The insets are returned unconsumed.
        frame.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 28) {
                DisplayCutout cutout = insets.getDisplayCutout();
                float density = getResources().getDisplayMetrics().density;
                safeLeft = cutout == null ? 0 : cutout.getSafeInsetLeft() / density;
                safeRight = cutout == null ? 0 : cutout.getSafeInsetRight() / density;
                safeTop = cutout == null ? 0 : cutout.getSafeInsetTop() / density;
                safeBottom = cutout == null ? 0 : cutout.getSafeInsetBottom() / density;
                safeArea();
            }
            return insets;
        });
        // Every game gets OldiNative; only "lazurny" also gets the records bridge, so recordBridge
        // stays null here.
        web.addJavascriptInterface(new GameControls(), "OldiNative");
        if (gameId().equals("lazurny")) {
            recordBridge = new GameRecords(this, web, gameId(), account);
            web.addJavascriptInterface(recordBridge, "OldiGameRecords");
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(false);
        // All network loads are blocked, so content can arrive only through the responses built in
        // shouldInterceptRequest.
        s.setBlockNetworkLoads(true);
        web.setBackgroundColor(0xFF071820);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        WebViewAssetLoader loader = new WebViewAssetLoader.Builder().setDomain(host).addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web.setWebViewClient(new WebViewClient() {
            // The insets listener may fire before the document exists, so the CSS variables are
            // written again here; if the page loaded while paused, suspend runs again so the new
            // page's OldiHost is paused too.
            @Override public void onPageFinished(WebView view, String url) { safeArea(); if (paused) suspend(); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A request is served only if local() accepts it and the asset exists; every other
                // request, including a missing asset, gets an empty 403.
                if (local(request.getUrl())) { WebResourceResponse response = loader.shouldInterceptRequest(request.getUrl()); if (response != null) return response; }
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            // Navigation away from local URLs is cancelled rather than opened elsewhere.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !local(request.getUrl()); }
        });
        // Every page permission request, such as camera or microphone, is denied.
        web.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); } });
        web.loadUrl("https://" + host + "/assets/games/" + gameId() + "/index.html");
    }

    /**
     * Hides the system bars; it is called again on resume and on focus gain because the bars can
     * come back after a swipe or a dialog.
     */
    void immersive() {
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController c = w.getInsetsController();
            if (c != null) { c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); c.hide(WindowInsets.Type.systemBars()); }
        } else w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Writes four CSS custom properties on the root element, such as --safe-top: 32.0px, and does
     * nothing before a document element exists.
     */
    void safeArea() {
        if (web != null) web.evaluateJavascript("(function(){if(!document.documentElement)return;var s=document.documentElement.style;"
            + "s.setProperty('--safe-left','" + safeLeft + "px');s.setProperty('--safe-right','" + safeRight + "px');"
            + "s.setProperty('--safe-top','" + safeTop + "px');s.setProperty('--safe-bottom','" + safeBottom + "px');})()", null);
    }

    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) { immersive(); if (web != null) web.requestFocus(); } }
    /**
     * Accepts only https on this exact host, with a path under the game's own folder or a per-game
     * list of shared escape/protocol files; the final check rejects any path containing "..", such
     * as /assets/games/words/../escape/kit.js.
     */
    boolean local(Uri u) {
        String p = u.getPath();
        return "https".equals(u.getScheme()) && host.equals(u.getHost()) && p != null && (
            p.startsWith("/assets/games/" + gameId() + "/")
            || (gameId().equals("lazurny") && (p.startsWith("/assets/games/escape/vendor/") || p.equals("/assets/games/escape/models/hero.glb") || p.equals("/assets/games/escape/models/hero-mobile.glb") || p.equals("/assets/games/escape/kit.js") || p.equals("/assets/games/escape/cast-rig.js")))
            || (gameId().equals("tennis") && (p.startsWith("/assets/games/escape/vendor/") || p.startsWith("/assets/games/escape/models/") || p.equals("/assets/games/escape/kit.js") || p.equals("/assets/games/escape/cast-rig.js") || p.matches("/assets/games/protocol/(cast|gait|sculpt|neck|seams)\\.js")))
            || (gameId().equals("retro") && (p.startsWith("/assets/games/escape/vendor/") || p.equals("/assets/games/escape/models/hero.glb") || p.equals("/assets/games/escape/models/hero-mobile.glb") || p.equals("/assets/games/escape/kit.js") || p.equals("/assets/games/escape/cast-rig.js")))
            || ((gameId().equals("prism") || gameId().equals("impulse")) && p.startsWith("/assets/games/escape/vendor/"))
            || (gameId().equals("protocol") && (p.startsWith("/assets/games/escape/vendor/") || p.startsWith("/assets/games/escape/models/") || p.equals("/assets/games/escape/kit.js") || p.equals("/assets/games/escape/cast-rig.js") || p.equals("/assets/games/escape/audio.js"))))
            && !p.contains("..");
    }

    /**
     * The page is told to pause first, while its JavaScript can still run; then the WebView and
     * its timers are paused (pauseTimers is process-wide).
     */
    void suspend() {
        if (web == null) return;
        web.evaluateJavascript("window.OldiHost&&OldiHost.pause()", null);
        web.onPause(); web.pauseTimers();
    }

    /**
     * finish runs in the script callback, so the page's pause handler has run before the activity
     * closes.
     */
    void leave() {
        if (web != null) web.evaluateJavascript("window.OldiHost&&OldiHost.pause()", result -> finish());
        else finish();
    }

    @Override protected void onPause() { paused = true; suspend(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); paused = false; immersive(); if (web != null) { web.onResume(); web.resumeTimers(); web.evaluateJavascript("window.OldiHost&&OldiHost.resume()", null); } }
    @Override protected void onDestroy() {
        if (recordBridge != null) recordBridge.close();
        // Timers are resumed before destroy because pauseTimers affects every WebView in the
        // process; the view is detached from the frame before it is destroyed.
        if (web != null) { web.resumeTimers(); web.stopLoading(); ((ViewGroup) web.getParent()).removeView(web); web.destroy(); web = null; }
        super.onDestroy();
    }
    /**
     * The page's back handler decides; only the result string "true" keeps the activity, and a
     * missing OldiHost yields false, so the activity leaves.
     */
    @Override public void onBackPressed() {
        if (web == null) finish();
        else web.evaluateJavascript("window.OldiHost?OldiHost.back():false", result -> { if (!"true".equals(result)) leave(); });
    }

    /**
     * Maps D-pad, Enter and gamepad keys to browser key codes; for example a first press of
     * DPAD_UP sends OldiHost.key('Space',true,false).
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        String key = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: key = "ArrowLeft"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: key = "ArrowRight"; break;
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_BUTTON_A: key = "Enter"; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: case KeyEvent.KEYCODE_BUTTON_B: key = "KeyJ"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_BUTTON_X: case KeyEvent.KEYCODE_BUTTON_Y: key = "KeyE"; break;
            case KeyEvent.KEYCODE_DPAD_UP: key = "Space"; break;
        }
        // Unmapped keys, or a call with no WebView, go to default dispatch.
        if (key == null || web == null) return super.dispatchKeyEvent(event);
        // Other actions of a mapped key are consumed without being forwarded.
        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) {
            web.evaluateJavascript("window.OldiHost&&OldiHost.key('" + key + "'," + (event.getAction() == KeyEvent.ACTION_DOWN) + "," + (event.getRepeatCount() > 0) + ")", null);
        }
        return true;
    }

    /**
     * These methods are called from the WebView's JavaScript thread rather than the UI thread,
     * which is why close posts to the UI thread.
     */
    public final class GameControls {
        @JavascriptInterface public String loadProgress(String key) {
            // Returns "" both for a rejected key and when nothing is saved.
            if (!validSaveKey(key)) return "";
            return getSharedPreferences("game-progress", MODE_PRIVATE).getString(host + ":" + key, "");
        }
        /**
         * Rejects null or values longer than 65536 chars; commit writes synchronously and its
         * result is returned. Keys are prefixed with host, so each account's saves are kept apart.
         */
        @JavascriptInterface public boolean saveProgress(String key, String value) {
            return validSaveKey(key) && value != null && value.length() <= 65536
                && getSharedPreferences("game-progress", MODE_PRIVATE).edit().putString(host + ":" + key, value).commit();
        }
        /**
         * Each game id accepts a single fixed key ("lazurny" accepts two); for "words" only
         * oldi_wordgarden_v1 passes.
         */
        boolean validSaveKey(String key) {
            return gameId().equals("quiz") && "oldi_quiz_v1".equals(key)
                || gameId().equals("orbit") && "oldi_orbit_v1".equals(key)
                || gameId().equals("shards") && "oldi_shards_v1".equals(key)
                || gameId().equals("svyazi") && "oldi_svyazi_v1".equals(key)
                || gameId().equals("prism") && "oldi_prism_v1".equals(key)
                || gameId().equals("retro") && "oldi_retro_v1".equals(key)
                || gameId().equals("tennis") && "oldi_tennis_v1".equals(key)
                || gameId().equals("lazurny") && (
                    "oldi_lazurny_v1".equals(key) || "oldi_lazurny_v2".equals(key)
                )
                || gameId().equals("impulse") && "oldi_impulse_v1".equals(key)
                || gameId().equals("words") && "oldi_wordgarden_v1".equals(key)
                || gameId().equals("protocol") && "oldi_protocol_v1".equals(key)
                || gameId().equals("escape") && "oldi_lastbus_3d_v1".equals(key);
        }
        @JavascriptInterface public void close() { runOnUiThread(() -> leave()); }
        @JavascriptInterface public boolean isDebug() {
            return false;
        }
    }

}
