package chat.oldy;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Interface language. The code passes its Russian texts through t(); with English chosen they are
 * looked up in assets/i18n/en.json (Russian text → English text), and anything not listed there is
 * shown as written. The choice is kept under "language" in the settings prefs; without one the
 * system language decides.
 */
final class I18n {
    static final String TABLE = "i18n/en.json";
    private static volatile String language = "ru";
    private static volatile Map<String, String> translations = new HashMap<>();
    private static boolean loaded;

    /**
     * Safe to call again: every call re-reads the saved choice, so a process started for another
     * screen picks up a language chosen meanwhile. The table is read once per process.
     */
    static void init(Context c) {
        Context app = c.getApplicationContext() == null ? c : c.getApplicationContext();
        synchronized (I18n.class) {
            if (!loaded) {
                loaded = true;
                translations = table(app);
            }
        }
        String saved = Notices.prefs(app).getString("language", "");
        language = saved.equals("ru") || saved.equals("en") ? saved
                : app.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ru") ? "ru" : "en";
    }

    static Map<String, String> table(Context c) {
        Map<String, String> map = new HashMap<>();
        try (InputStream in = c.getAssets().open(TABLE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (Exception ignored) {
            // Without the table every text stays in Russian.
        }
        return map;
    }

    static String language() { return language; }

    static boolean english() { return language.equals("en"); }

    static Locale locale() { return english() ? Locale.ENGLISH : Locale.forLanguageTag("ru"); }

    /**
     * Saves the choice. The caller rebuilds its page afterwards, which draws it in the new language.
     */
    static void setLanguage(MainActivity a, String code) {
        language = "en".equals(code) ? "en" : "ru";
        Notices.prefs(a).edit().putString("language", language).apply();
    }

    static String t(String russian) {
        if (russian == null || russian.isEmpty() || !english()) return russian;
        String translated = translations.get(russian);
        return translated == null ? russian : translated;
    }
}
