/*
 * Shows an official broadcast page, taken from the "url" extra, in a WebView under a one-line back
 * bar. The activity finishes at once unless that URL is https with a host and no user info.
 * Navigation to anything but such URLs is cancelled, and pages get only the protected-media
 * permission, and only from the broadcast's own host or the player domain. HTML5 fullscreen video
 * replaces the WebView inside the same frame and keeps the screen on; closeFullscreen reverses
 * this. Back exits fullscreen first, then walks web history, then closes. WebView and
 * PlaybackRotation state are saved and restored across recreation.
 */
package chat.oldy;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class BroadcastWebActivity extends Activity {
  TextView back;
  WebView web;
  FrameLayout frame;
  View fullscreen, rotate;
  WebChromeClient.CustomViewCallback fullscreenCallback;

  static boolean https(String value) {
    try {
      Uri uri = Uri.parse(value);
      return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;
    } catch (Exception error) { return false; }
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    String url = getIntent().getStringExtra("url");
    if (!https(url)) { finish(); return; }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xff081522);
    back = new TextView(this);
    back.setText("‹  " + getIntent().getStringExtra("name") + " · официальный эфир");
    back.setTextColor(Color.WHITE); back.setTextSize(17); back.setPadding(18, 18, 18, 18);
    back.setFocusable(true); back.setOnClickListener(view -> finish());
    back.setMaxLines(2); back.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    // Zero width with weight 1 gives the back label all space not taken by the rotate control that
    // PlaybackRotation adds next.
    bar.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    rotate = PlaybackRotation.add(this, bar);
    root.addView(bar);
    frame = new FrameLayout(this);
    web = new WebView(this);
    // Match-parent width and zero height with weight 1 let the web frame fill everything below the
    // bar.
    frame.addView(web); root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // The page cannot read local files or content providers, and http subresources are never
    // loaded into the https page.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the load, so a non-https link does nothing at all.
        return !https(request.getUrl().toString());
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Only protected media playback is granted, and only to the broadcast host or the player's domain.
      @Override public void onPermissionRequest(PermissionRequest request) {
        String host = request.getOrigin().getHost();
        // The leading dot means only subdomains of mediavitrina.ru match, not the bare domain. The
        // broadcast host comes from re-parsing the launch URL.
        boolean trusted = host != null && (host.endsWith(".mediavitrina.ru") || host.equals(Uri.parse(url).getHost()));
        ArrayList<String> granted = new ArrayList<>();
        if (trusted && "https".equals(request.getOrigin().getScheme())) for (String resource : request.getResources()) {
          if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) granted.add(resource);
        }
        // A request that holds no protected-media resource, or that comes from another origin, is
        // denied outright.
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
      }
      @Override public void onShowCustomView(View video, CustomViewCallback callback) {
        // A second fullscreen request while one is shown is dismissed at once.
        if (fullscreen != null) { callback.onCustomViewHidden(); return; }
        fullscreen = video; fullscreenCallback = callback;
        frame.addView(video, new FrameLayout.LayoutParams(-1, -1));
        back.setVisibility(View.GONE); web.setVisibility(View.GONE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      @Override public void onHideCustomView() { closeFullscreen(); }
    });
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      // Padding by the system insets keeps the bar and video clear of the status and navigation
      // bars.
      root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    setContentView(root);
    PlaybackRotation.restore(this, saved);
    // After recreation the WebView restores its own history and page instead of reloading the
    // launch URL.
    if (saved == null) web.loadUrl(url); else web.restoreState(saved);
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Refreshes the rotate control to match the new configuration.
    PlaybackRotation.update(this, rotate);
  }

  void closeFullscreen() {
    if (fullscreen != null) {
      frame.removeView(fullscreen);
      fullscreen = null;
      web.setVisibility(View.VISIBLE);
      back.setVisibility(View.VISIBLE);
      // fullscreen is already null here, so any re-entrant call to closeFullscreen does nothing.
      fullscreenCallback.onCustomViewHidden();
      getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Fullscreen is left first, then web history is walked back, and only then does the activity
   * close.
   */
  @Override public void onBackPressed() { if (fullscreen != null) closeFullscreen(); else if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
  /**
   * The null check covers an onCreate that finished early on a rejected URL, before the WebView
   * was created.
   */
  @Override protected void onDestroy() { if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }
  @Override protected void onPause() { web.onPause(); super.onPause(); }
  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
  /**
   * Rotation state and WebView history share the same bundle, which onCreate reads back in that
   * order.
   */
  @Override protected void onSaveInstanceState(Bundle state) { PlaybackRotation.save(this, state); web.saveState(state); super.onSaveInstanceState(state); }
}
