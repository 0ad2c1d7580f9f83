/*
 * Hosts a bundled HTML flying game in a WebView below a bar with a back button and a title or
 * control hint. The page is served under an account-derived HTTPS host with network loads blocked
 * and every request outside the game's asset path refused. Two bridges are exposed to the page:
 * GameRecords, which is closed before the view is destroyed, and SkyStorage, which keeps progress
 * in app preferences. Lifecycle, back and key events reach the page through its OldiHost object.
 * System insets pad the layout rather than being sent to CSS.
 */
package chat.oldy;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Collections;

public final class SkufGameActivity extends Activity {
    WebView web;
    TextView help;
    boolean paused;
    String host;
    /**
     * Exposed to the page as OldiGameRecords and closed in onDestroy before the WebView is
     * destroyed.
     */
    GameRecords recordBridge;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String id = getIntent().getStringExtra("account");
        // Missing or malformed ids fall back to the shared "local" account.
        if (id == null || !id.matches("[a-z0-9_]{3,24}")) id = "local";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(id.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (int k = 0; k < 10; k++) token.append(String.format(java.util.Locale.ROOT, "%02x", digest[k]));
            // The 20 hex digits come from the first 10 SHA-256 bytes. The "skuf-" prefix keeps
            // this origin separate from other games for the same account.
            host = "skuf-" + token + ".games.oldi.invalid";
        } catch (Exception exception) { throw new IllegalStateException(exception); }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Orientation 1 is vertical: the bar sits above the play area.
        LinearLayout root = new LinearLayout(this); root.setOrientation(1); root.setBackgroundColor(0xFF071820);
        root.setDefaultFocusHighlightEnabled(false);
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this); back.setText("‹  Игры"); back.setTextColor(0xFFF5DFB7); back.setTextSize(15);
        back.setPadding(DeviceUi.dp(this, 12), 0, DeviceUi.dp(this, 12), 0); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> leave()); bar.addView(back, new LinearLayout.LayoutParams(-2, DeviceUi.dp(this, 36)));
        // Weight 1 lets the title take all bar width left after the back button.
        help = new TextView(this); help.setTextColor(0xFFDDC19C); help.setTextSize(12); help.setGravity(Gravity.CENTER); help.setText("Скуф: Небесный рубеж"); bar.addView(help, new LinearLayout.LayoutParams(0, -1, 1));
        root.addView(bar);
        android.widget.FrameLayout playArea = new android.widget.FrameLayout(this);
        web = new WebView(this); playArea.addView(web, new android.widget.FrameLayout.LayoutParams(-1, -1));
        // On TV the title is replaced with a control hint.
        if (DeviceUi.tv(this)) help.setText("Стрелки — полёт • ОК — импульс • ▶▶ — рывок");
        // Zero height with weight 1 gives the play area all height below the bar.
        root.addView(playArea, new LinearLayout.LayoutParams(-1, 0, 1));
        // Padding by system insets keeps the bar and game clear of status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, inset) -> { root.setPadding(inset.getSystemWindowInsetLeft(), inset.getSystemWindowInsetTop(), inset.getSystemWindowInsetRight(), inset.getSystemWindowInsetBottom()); return inset; });
        setContentView(root);
        recordBridge = new GameRecords(this, web, "skuf", id);
        web.addJavascriptInterface(recordBridge, "OldiGameRecords");
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setMediaPlaybackRequiresUserGesture(false); settings.setBlockNetworkLoads(true); web.setBackgroundColor(0xFF071820);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        final WebViewAssetLoader assets = new WebViewAssetLoader.Builder().setDomain(host).addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web.setWebViewClient(new WebViewClient() {
            // A page that finishes loading while the activity is paused would run unpaused, so it
            // is suspended again.
            @Override public void onPageFinished(WebView view, String url) { if (paused) suspend(); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Serves only the game's own paths from assets. Anything else, or a missing asset,
                // falls through to the empty 403.
                if (local(request.getUrl())) { WebResourceResponse response = assets.shouldInterceptRequest(request.getUrl()); if (response != null) return response; }
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            // Returning true cancels navigation away from the game's paths.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !local(request.getUrl()); }
        });
        web.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest permission) { permission.deny(); } });
        // Page script reads and writes saved progress through this object.
        web.addJavascriptInterface(new SkyStorage(), "OldiSkyStorage");
        web.loadUrl("https://" + host + "/assets/games/skuf/index.html");
    }

    boolean local(Uri uri) {
        String path = uri.getPath();
        // Rejecting ".." stops paths from climbing out of /assets/games/skuf/.
        return "https".equals(uri.getScheme()) && host.equals(uri.getHost()) && path != null && path.startsWith("/assets/games/skuf/") && !path.contains("..");
    }

    void suspend() {
        if (web == null) return;
        // The page is told to pause first, while its scripts can still run. pauseTimers then stops
        // timers for every WebView in the process.
        web.evaluateJavascript("window.OldiHost&&OldiHost.pause()", null); web.onPause(); web.pauseTimers();
    }
    void leave() {
        // Finishes only after the page's pause script has completed.
        if (web != null) web.evaluateJavascript("window.OldiHost&&OldiHost.pause()", result -> finish());
        else finish();
    }

    @Override protected void onPause() { paused = true; suspend(); super.onPause(); }
    @Override protected void onResume() {
        super.onResume(); paused = false;
        if (web != null) { web.onResume(); web.resumeTimers(); web.evaluateJavascript("window.OldiHost&&OldiHost.resume()", null); }
    }
    @Override protected void onDestroy() {
        if (recordBridge != null) recordBridge.close();
        // Timers are resumed first because pausing them is process-wide. The view is detached from
        // its parent before destroy.
        if (web != null) { web.resumeTimers(); web.stopLoading(); ((ViewGroup) web.getParent()).removeView(web); web.destroy(); web = null; }
        super.onDestroy();
    }
    /**
     * The page's back() returns "true" when it handled back itself; any other result leaves the
     * game.
     */
    @Override public void onBackPressed() { web.evaluateJavascript("window.OldiHost?OldiHost.back():false", result -> { if (!"true".equals(result)) leave(); }); }

    /** Maps D-pad, gamepad and media keys to the game's keyboard codes. */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        int code = event.getKeyCode(); String key = null;
        // Unlike the other key handlers, fast-forward and X map to ShiftLeft and Y maps to Space.
        // All other keys go to the default handling.
        if (code == android.view.KeyEvent.KEYCODE_DPAD_LEFT) key = "ArrowLeft";
        else if (code == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) key = "ArrowRight";
        else if (code == android.view.KeyEvent.KEYCODE_DPAD_UP) key = "ArrowUp";
        else if (code == android.view.KeyEvent.KEYCODE_DPAD_DOWN) key = "ArrowDown";
        else if (code == android.view.KeyEvent.KEYCODE_DPAD_CENTER || code == android.view.KeyEvent.KEYCODE_ENTER || code == android.view.KeyEvent.KEYCODE_BUTTON_A) key = "Enter";
        else if (code == android.view.KeyEvent.KEYCODE_BUTTON_Y) key = "Space";
        else if (code == android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || code == android.view.KeyEvent.KEYCODE_BUTTON_X) key = "ShiftLeft";
        if (key == null || web == null) return super.dispatchKeyEvent(event);
        // Only down and up events are forwarded, with a flag for auto-repeat. Other actions of
        // mapped keys are still consumed.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN || event.getAction() == android.view.KeyEvent.ACTION_UP) web.evaluateJavascript("window.OldiHost&&OldiHost.key('" + key + "'," + (event.getAction() == android.view.KeyEvent.ACTION_DOWN) + "," + (event.getRepeatCount() > 0) + ")", null);
        return true;
    }

    /** Keeps game progress in app preferences, keyed by the per-account host. */
    final class SkyStorage {
        /**
         * Progress is keyed by the per-account host, so each account has its own entry. Returns ""
         * when nothing has been saved.
         */
        @JavascriptInterface public String load() { return getSharedPreferences("game-progress", MODE_PRIVATE).getString(host + ":skuf-skyline-v3", ""); }
        /**
         * Saves only non-null text under 8192 characters that parses as a JSON object. Anything
         * else is silently dropped. commit writes synchronously on the bridge thread.
         */
        @JavascriptInterface public void save(String raw) { if (raw == null || raw.length() >= 8192) return; try { new org.json.JSONObject(raw); getSharedPreferences("game-progress", MODE_PRIVATE).edit().putString(host + ":skuf-skyline-v3", raw).commit(); } catch (Exception ignored) {} }
    }

}
