/*
 * Runs a bundled HTML game full screen in a WebView, served under a synthetic HTTPS host derived
 * from the account id, so each account gets its own web origin and DOM storage. Network loads are
 * blocked and every request is answered from app assets or with an empty 403, and permission
 * requests are denied. Activity lifecycle, back and key events are forwarded to the page's
 * OldiHost object. The page can ask to close through OldiNative. Display cutout insets are pushed
 * into CSS variables.
 */
package chat.oldy;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.KeyEvent;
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

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Collections;

/** Hosts the adventure game from bundled assets on a restricted per-account HTTPS origin. */
public final class SkufAdventureActivity extends Activity {
 WebView web;
 boolean paused;
 float safeLeft, safeRight, safeTop, safeBottom;
 String host;
 @Override protected void onCreate(Bundle saved) {
 super.onCreate(saved);
 String id = getIntent().getStringExtra("account");
 // Missing or malformed ids all share the "local" host and its storage.
 if (id == null || !id.matches("[a-z0-9_]{3,24}")) id = "local";
 try {
 byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(java.nio.charset.StandardCharsets.UTF_8));
 StringBuilder token = new StringBuilder();
 // The first 10 digest bytes give 20 hex characters, so the host is "adventure-" followed by 20
 // hex digits.
 for (int k = 0; k < 10; k++) token.append(String.format(java.util.Locale.ROOT, "%02x", digest[k]));
 host = "adventure-" + token + ".games.oldi.invalid";
 } catch (Exception networkSecurity) { throw new IllegalStateException(networkSecurity); }
 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
 // API 30 and later may draw into the cutout on every edge. API 28–29 may draw only on the short
 // edges.
 if (Build.VERSION.SDK_INT >= 28) { WindowManager.LayoutParams parameters = getWindow().getAttributes(); parameters.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30 ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES; getWindow().setAttributes(parameters); }
 android.widget.FrameLayout outer = new android.widget.FrameLayout(this); outer.setBackgroundColor(0xFF071820);
 web = new WebView(this);
 web.setTag(R.id.oldi_game_playing, true);
 web.setForeground(null);
 web.setDefaultFocusHighlightEnabled(false);
 outer.addView(web, new android.widget.FrameLayout.LayoutParams(-1, -1)); setContentView(outer); immersive();
 // Insets arrive in pixels and are divided by density. For example, 96 px at density 3 gives 32.
 // Below API 28 they stay 0.
 outer.setOnApplyWindowInsetsListener((view, inset) -> { if (Build.VERSION.SDK_INT >= 28) { DisplayCutout cutout = inset.getDisplayCutout(); float density = getResources().getDisplayMetrics().density; safeLeft = cutout == null ? 0 : cutout.getSafeInsetLeft() / density; safeRight = cutout == null ? 0 : cutout.getSafeInsetRight() / density; safeTop = cutout == null ? 0 : cutout.getSafeInsetTop() / density; safeBottom = cutout == null ? 0 : cutout.getSafeInsetBottom() / density; safeArea(); } return inset; });
 web.addJavascriptInterface(new GameControls(), "OldiNative");
 WebSettings settings = web.getSettings();
 settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
 settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
 // All content comes through request interception, since network loads are blocked. Audio may
 // start without a tap.
 settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setMediaPlaybackRequiresUserGesture(false); settings.setBlockNetworkLoads(true); web.setBackgroundColor(0xFF071820);
 CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
 final WebViewAssetLoader assets = new WebViewAssetLoader.Builder().setDomain(host).addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
 web.setWebViewClient(new WebViewClient() {
 // CSS variables set on an earlier document are gone after a load, so they are set again. If the
 // activity was paused while loading, the fresh page is suspended too.
 @Override public void onPageFinished(WebView view, String url) { safeArea(); if (paused) suspend(); }
 // Anything outside the game's paths, or missing from assets, gets an empty 403 instead of
 // reaching the network stack.
 @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { if (local(request.getUrl())) { WebResourceResponse response = assets.shouldInterceptRequest(request.getUrl()); if (response != null) return response; } return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
 // Returning true cancels any navigation that would leave the game's paths.
 @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !local(request.getUrl()); }
 });
 web.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest permission) { permission.deny(); } });
 web.loadUrl("https://" + host + "/assets/games/adventure/index.html");
 }
 /**
  * Hides system bars; a swipe shows them only briefly. Older APIs use the legacy system UI
  * visibility flags.
  */
 void immersive() { Window window = getWindow(); if (Build.VERSION.SDK_INT >= 30) { window.setDecorFitsSystemWindows(false); WindowInsetsController controller = window.getInsetsController(); if (controller != null) { controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); controller.hide(WindowInsets.Type.systemBars()); } } else { window.getDecorView().setSystemUiVisibility(0x700 | 0x100 | 0x200 | 0x1000 | 0x400 | 0x2 | 0x4); } }
 /**
  * Floats print as, for example, "32.0px".
  */
 void safeArea() { if (web != null) web.evaluateJavascript("(function(){var s=document.documentElement.style;s.setProperty('--safe-left','" + safeLeft + "px');s.setProperty('--safe-right','" + safeRight + "px');s.setProperty('--safe-top','" + safeTop + "px');s.setProperty('--safe-bottom','" + safeBottom + "px');})()", null); }
 /**
  * Bars shown by a swipe return after focus changes, so they are hidden again.
  */
 @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }
 /**
  * Rejecting ".." keeps paths such as /assets/games/adventure/../x from reaching other assets.
  */
 boolean local(Uri uri) { String path = uri.getPath(); return "https".equals(uri.getScheme()) && host.equals(uri.getHost()) && path != null && path.startsWith("/assets/games/adventure/") && !path.contains(".."); }
 /**
  * The page is told to pause before its timers stop, so its pause handler still runs.
  */
 void suspend() { if (web == null) return; web.evaluateJavascript("window.OldiHost&&OldiHost.pause()", null); web.onPause(); web.pauseTimers(); }
 /**
  * Finishes only after the page's pause script has completed.
  */
 void leave() { if (web != null) web.evaluateJavascript("window.OldiHost&&OldiHost.pause()", r -> finish()); else finish(); }
 @Override protected void onPause() { paused = true; suspend(); super.onPause(); }
 @Override protected void onResume() { super.onResume(); paused = false; immersive(); if (web != null) { web.onResume(); web.resumeTimers(); web.evaluateJavascript("window.OldiHost&&OldiHost.resume()", null); } }
 /**
  * pauseTimers affects every WebView in the process, so timers are resumed before this one is
  * destroyed.
  */
 @Override protected void onDestroy() { if (web != null) { web.resumeTimers(); web.stopLoading(); ((ViewGroup) web.getParent()).removeView(web); web.destroy(); web = null; } super.onDestroy(); }
 /**
  * The page returns "true" when it handled back itself; otherwise the game is left.
  */
 @Override public void onBackPressed() { web.evaluateJavascript("window.OldiHost?OldiHost.back():false", r -> { if (!"true".equals(r)) leave(); }); }
 // Maps D-pad, gamepad and media keys to the game's keyboard codes.
 @Override public boolean dispatchKeyEvent(KeyEvent event) { int code = event.getKeyCode(); String key = null; switch (code) { case KeyEvent.KEYCODE_DPAD_LEFT: key = "ArrowLeft"; break; case KeyEvent.KEYCODE_DPAD_RIGHT: key = "ArrowRight"; break; case KeyEvent.KEYCODE_DPAD_UP: key = "Space"; break; case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_BUTTON_A: key = "Enter"; break; case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_BUTTON_X: case KeyEvent.KEYCODE_BUTTON_Y: key = "KeyE"; break; case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: case KeyEvent.KEYCODE_BUTTON_B: key = "KeyJ"; break; default: break; } if (key == null || web == null) return super.dispatchKeyEvent(event); if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) web.evaluateJavascript("window.OldiHost&&OldiHost.key('" + key + "'," + (event.getAction() == KeyEvent.ACTION_DOWN) + "," + (event.getRepeatCount() > 0) + ")", null); return true; }
 /**
  * JavaScript interface calls arrive off the UI thread, so leaving is posted to it.
  */
 public final class GameControls { @JavascriptInterface public void close() { runOnUiThread(SkufAdventureActivity.this::leave); } }
}
