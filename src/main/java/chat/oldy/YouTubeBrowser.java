package chat.oldy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Which addresses the in-app YouTube view may show, and how YouTube pages are opened: inside Oldi
 * through YouTubeHubActivity, or, for the Google account, in the phone's own browser as a Custom
 * Tab (in the in-app Gecko browser, YouTubeBrowser82Activity, when the phone has none).
 */
final class YouTubeBrowser {
    /**
     * An https page on youtube.com (bare, www. or m.) or youtu.be, with no user info and the
     * default port. Null and unparsable text give false.
     */
    static boolean url(String raw) {
        if (raw == null) return false;
        try {
            Uri u = Uri.parse(raw);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            return "https".equals(u.getScheme()) && u.getUserInfo() == null
                    && (u.getPort() == -1 || u.getPort() == 443)
                    && (host.equals("youtube.com") || host.equals("www.youtube.com")
                        || host.equals("m.youtube.com") || host.equals("youtu.be"));
        } catch (Exception e) { return false; }
    }

    /** A Google sign-in page: https on accounts.google.com or accounts.youtube.com. */
    static boolean googleLogin(Uri u) {
        if (u == null || u.getHost() == null || !"https".equals(u.getScheme())) return false;
        String host = u.getHost().toLowerCase(Locale.ROOT);
        return host.equals("accounts.google.com") || host.equals("accounts.youtube.com");
    }

    /** Opens the page in the in-app YouTube view; addresses url() refuses open its home page. */
    static void open(Context c, String url) {
        c.startActivity(new Intent(c, YouTubeHubActivity.class).putExtra("url", url));
    }

    /**
     * Starts the account screen, which offers the page in a Custom Tab, or the in-app Gecko
     * browser when the phone has no browser that shows Custom Tabs.
     */
    static void account(Activity a, String url) {
        a.startActivity(new Intent(a, preferred(a).isEmpty() ? YouTubeBrowser82Activity.class
                : YouTubeBrowserActivity.class).putExtra("url", url));
    }

    /** The package of the browser to use for Custom Tabs (the default one if it can), or "". */
    static String preferred(Context c) {
        String id = CustomTabsClient.getPackageName(c, null);
        return id == null ? "" : id;
    }

    static CustomTabsIntent tab(String id, String url, int toolbarColor) {
        CustomTabsIntent tab = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(toolbarColor).build())
                .setShowTitle(true).build();
        tab.intent.setPackage(id);
        tab.intent.setData(Uri.parse(url));
        return tab;
    }
}
