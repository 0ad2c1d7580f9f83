/*
 * Shows a confirmation dialog, then opens a YouTube URL in a Custom Tab of the preferred browser,
 * using mobile YouTube when YouTubeBrowser.url rejects the extra. The activity finishes when the
 * user declines, when no browser is found, on an error, or when the tab returns. The opened flag
 * survives recreation, so the dialog is not shown twice.
 */
package chat.oldy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

public final class YouTubeBrowserActivity extends Activity {
    /**
     * TAB is the request code that identifies the tab result.
     */
    static final int TAB = 739; boolean opened;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        final String target = getIntent().getStringExtra("url");
        final String url = YouTubeBrowser.url(target) ? target : "https://m.youtube.com/";
        opened = state != null && state.getBoolean("opened");
        // When recreated after the tab opened, the dialog is skipped and the activity waits for
        // onActivityResult.
        if (opened) return;
        new AlertDialog.Builder(this).setTitle("Аккаунт YouTube в браузере")
            .setMessage("Вход в Google, лайки и комментарии откроются в браузере через его обычное подключение. Соединение Oldi действует только во встроенном просмотре. Вход в браузере не переносится в плеер Oldi.")
            .setPositiveButton("Открыть браузер", (d,w) -> { try {
                String id = YouTubeBrowser.preferred(this);
                // An empty id means there is no usable browser.
                if (id.isEmpty()) { finish(); return; }
                CustomTabsIntent tab = YouTubeBrowser.tab(id, url, 0xFF1B2A40);
                // opened is set before launch so that a recreation while the tab is showing skips
                // the dialog.
                opened = true; startActivityForResult(tab.intent, TAB, tab.startAnimationBundle);
            } catch (Exception error) { finish(); } })
            .setNegativeButton("Остаться в Oldi", (d,w)->finish()).setOnCancelListener(d->finish()).show();
    }
    @Override protected void onSaveInstanceState(Bundle state) { state.putBoolean("opened", opened); super.onSaveInstanceState(state); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == TAB) finish();
    }
}
