// Stands in for the app's file host (https://files.example/app-assets/, the pinned host of
// AppAssets), which can't be had here: a small HTTPS server on 127.0.0.1 that reuses the chat server
// stand-in's certificate and serves /app-assets/guide-60.mp4 with byte ranges. The video is a plain
// placeholder made with Debian's ffmpeg (files/guide-60.mp4: 7.5 minutes of one colour, 64x36 at
// 1 frame per second, so every chapter of AppGuide has its place in it). The app reaches it only
// through the "assets_url" and "assets_pin" settings configure() writes; the pin is the SHA-256 of
// the certificate's public key, which AppAssets checks as it checks the real host's.
package chat.oldy.stubs;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileHost {
    /** The Range headers asked for, in order ("" for a whole-file request). */
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    final HttpsServer http;
    final String pin;
    final byte[] guide;

    FileHost(HttpsServer http, String pin, byte[] guide) {
        this.http = http;
        this.pin = pin;
        this.guide = guide;
    }

    /** Starts on 127.0.0.1 and a free port with the chat server's certificate. */
    public static FileHost start(ChatServer chat) throws Exception {
        byte[] guide = Files.readAllBytes(new File(System.getProperty("basedir", "."), "stubs/chat/oldy/stubs/files/guide-60.mp4").toPath());
        byte[] key = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(chat.certificate))).getPublicKey().getEncoded();
        StringBuilder pin = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(key)) pin.append(String.format("%02x", b));
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(chat.http.getHttpsConfigurator().getSSLContext()));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "file-host");
            thread.setDaemon(true);
            return thread;
        }));
        FileHost host = new FileHost(http, pin.toString(), guide);
        http.createContext("/app-assets/", host::handle);
        http.start();
        return host;
    }

    /** Points the app's file host at this server, with the pin of its key. */
    public FileHost configure(SharedPreferences prefs) {
        prefs.edit().putString("assets_url", url()).putString("assets_pin", pin).commit();
        return this;
    }

    public String url() { return "https://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    void handle(HttpExchange exchange) {
        try {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            if (!exchange.getRequestURI().getPath().equals("/app-assets/guide-60.mp4")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            int from = 0, to = guide.length - 1, status = 200;
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
            if (m.matches()) {
                from = (int) Math.min(Long.parseLong(m.group(1)), guide.length);
                if (!m.group(2).isEmpty()) to = (int) Math.min(Long.parseLong(m.group(2)), guide.length - 1L);
                if (from >= guide.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + guide.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + guide.length);
            }
            exchange.sendResponseHeaders(status, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(guide, from, to - from + 1); }
        } catch (Exception ignored) {
        } finally { exchange.close(); }
    }
}
