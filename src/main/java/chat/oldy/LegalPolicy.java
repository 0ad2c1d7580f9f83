/*
 * Reads the legal version from /legal/info and the privacy, terms and community HTML through a
 * Transport. From each page it takes the title and body, then rechecks the version before
 * returning a Snapshot. accept sends the shown version and insists the server echoes it back.
 * Transport wraps Api, so load and accept depend only on those two calls.
 */
package chat.oldy;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Loads the versioned legal documents and records the user's acceptance. */
final class LegalPolicy {
    interface Transport {
        JSONObject call(String path, JSONObject body, String token) throws Exception;
        String document(String kind, String language) throws Exception;
    }

    static final class Snapshot {
        final String version;
        final JSONObject documents;
        Snapshot(String version, JSONObject documents) {
            this.version = version;
            this.documents = documents;
        }
    }

    static Transport transport(Api api) {
        return new Transport() {
            @Override public JSONObject call(String path, JSONObject body, String token) throws Exception {
                return api.call(path, body, token);
            }
            @Override public String document(String kind, String language) throws Exception {
                return api.legalDocument(kind, language);
            }
        };
    }

    static String version(JSONObject information) throws Exception {
        String version = information.optString("version");
        // The version must be 1 to 64 letters, digits, dots, underscores or hyphens, so a missing
        // or empty version fails.
        if (!version.matches("[A-Za-z0-9._-]{1,64}"))
            throw new Exception(LegalCenter.tr(
                    "Не удалось загрузить версию правил. Повторите попытку.",
                    "Could not load the rules version. Please retry."));
        return version;
    }

    static boolean needsConsent(JSONObject information) throws Exception {
        // Consent is needed whenever accepted_version is missing or differs from the current
        // version.
        return !version(information).equals(information.optString("accepted_version"));
    }

    /** Loads all documents and fails if any of them or the server version changed meanwhile. */
    static Snapshot load(Transport transport, String language) throws Exception {
        String before = version(transport.call("/legal/info", null, ""));
        JSONObject documents = new JSONObject();
        for (String kind : new String[]{"privacy", "terms", "community"}) {
            String html = transport.document(kind, language);
            // Title in h1, then a branded paragraph ending in " · " and the version, then the body
            // up to the first footer. The lazy groups stop at the first match.
            Matcher matcher = Pattern.compile(
                    "<h1>(.*?)</h1>\\s*<p>Oldi Chat · ([^<]+)</p>(.*?)<footer>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            // A page without this shape is also reported as a rules change, as is a page naming
            // another version.
            if (!matcher.find() || !before.equals(matcher.group(2).trim())) throw changed();
            // fromHtml removes tags and decodes entities, so the title and text are plain strings.
            String title = android.text.Html.fromHtml(matcher.group(1),
                    android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim();
            String text = android.text.Html.fromHtml(matcher.group(3),
                    android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim();
            if (title.isEmpty() || text.isEmpty()) throw new Exception(LegalCenter.tr(
                    "Текст правил не загрузился. Повторите попытку.",
                    "The rules text could not be loaded. Please retry."));
            documents.put(kind, new JSONObject().put("title", title).put("text", text));
        }
        // A second info call catches a change during the downloads. For example, before "2", pages
        // "2" and after "3" gives changed.
        String after = version(transport.call("/legal/info", null, ""));
        if (!before.equals(after)) throw changed();
        return new Snapshot(before, documents);
    }

    static Exception changed() {
        return new Exception(LegalCenter.tr(
                "Правила обновились. Загрузите их заново и подтвердите согласие.",
                "The rules changed. Reload and confirm your agreement."));
    }

    /** Accepts the version of the shown snapshot; fails if the server confirms a different one. */
    static void accept(Transport transport, Snapshot shown, String token, boolean consented)
            throws Exception {
        // Without a snapshot and explicit consent, nothing is sent.
        if (shown == null || !consented)
            throw new IllegalStateException("Explicit agreement required");
        JSONObject response = transport.call("/legal/accept",
                new JSONObject().put("version", shown.version).put("accept", true), token);
        // The server must answer ok true with the same version; anything else asks the user to
        // reload and agree again.
        if (!response.optBoolean("ok") || !shown.version.equals(response.optString("version")))
            throw changed();
    }
}
