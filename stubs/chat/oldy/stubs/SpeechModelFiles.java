// Stands in for the speech model downloads (the Vosk model archives on alphacephei.com), which can't be
// had here, on the media relay stand-in: serve() adds GET /speech/models/<name>.zip to a running
// MediaRelay and points the app at it through the "speech_models" setting, the model list
// SpeechModels reads in place of its asset (name, url, size, sha256 per language). Each archive is a
// stand-in model for the org.vosk stand-in: the two files a model folder must hold, and in
// conf/model.conf the phrase the stand-in recogniser writes for each phrase it hears.
package chat.oldy.stubs;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class SpeechModelFiles {
    /** Downloads served so far, by archive name. */
    public final Map<String, Integer> downloads = new LinkedHashMap<>();
    final Map<String, byte[]> archives = new LinkedHashMap<>();

    /** Serves the Russian and English stand-in models on relay and writes "speech_models" into prefs. */
    public static SpeechModelFiles serve(MediaRelay relay, SharedPreferences prefs) throws Exception {
        SpeechModelFiles files = new SpeechModelFiles();
        JSONObject list = new JSONObject();
        list.put("ru", files.add(relay, "vosk-model-small-ru-0.22", "речь %s с"));
        list.put("en", files.add(relay, "vosk-model-small-en-us-0.15", "speech %s s"));
        relay.http.createContext("/speech/models/", files::handle);
        prefs.edit().putString("speech_models", list.toString()).commit();
        return files;
    }

    JSONObject add(MediaRelay relay, String name, String phrase) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, name + "/", null);
            entry(zip, name + "/am/final.mdl", "stand-in acoustic model\n");
            entry(zip, name + "/conf/model.conf", "--sample-frequency=16000\n--stand-in-phrase=" + phrase + "\n");
        }
        byte[] archive = bytes.toByteArray();
        archives.put(name + ".zip", archive);
        return new JSONObject().put("name", name).put("url", relay.url() + "/speech/models/" + name + ".zip")
                .put("size", archive.length).put("sha256", MediaRelay.sha256(archive));
    }

    static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        zip.putNextEntry(entry);
        if (text != null) zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    void handle(HttpExchange exchange) {
        try {
            String name = exchange.getRequestURI().getPath().substring("/speech/models/".length());
            byte[] archive = exchange.getRequestMethod().equals("GET") ? archives.get(name) : null;
            if (archive == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            synchronized (downloads) { downloads.merge(name, 1, Integer::sum); }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, archive.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(archive); }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }
}
