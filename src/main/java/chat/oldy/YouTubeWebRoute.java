package chat.oldy;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

/**
 * Points the app's WebViews at LocalWebProxy (127.0.0.1 on TunnelStateRepository.webPort). The
 * override is process-wide, so the YouTube screens count themselves in with retain and out with
 * release, and the last one out clears it. The proxy's password challenge is answered by
 * LocalTunnelService.authenticate in each screen's WebViewClient.
 */
final class YouTubeWebRoute {
    static final Handler ui = new Handler(Looper.getMainLooper());
    static final Executor main = ui::post;
    static int users;

    static synchronized void retain() { users++; }

    static synchronized void release() {
        if (users > 0) users--;
        if (users == 0 && supported()) ProxyController.getInstance().clearProxyOverride(main, () -> {});
    }

    /** The installed System WebView can take a proxy override. */
    static boolean supported() { return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE); }

    static void apply(Runnable onApplied) { apply(onApplied, null); }

    /**
     * onApplied runs on the main thread once the WebView uses the proxy; onUnsupported (if given)
     * runs at once instead when the WebView cannot take one.
     */
    static void apply(Runnable onApplied, Runnable onUnsupported) {
        if (!supported()) {
            if (onUnsupported != null) onUnsupported.run();
            return;
        }
        ProxyConfig config = new ProxyConfig.Builder()
                .addProxyRule("127.0.0.1:" + TunnelStateRepository.webPort).build();
        ProxyController.getInstance().setProxyOverride(config, main, onApplied);
    }
}
