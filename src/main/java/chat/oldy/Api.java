package chat.oldy;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * JSON over HTTPS to the chat server. A null body is a GET, any other body a POST of JSON. A
 * non-empty token goes in "Authorization: Bearer". Replies outside 2xx become a Failure that
 * carries the status, the server's text and its machine code.
 */
final class Api {
    /** The default server, also compared by WidgetNews. */
    static final String DEFAULT = "https://api.oldy.chat";
    /** A working base chosen at runtime. When not empty it is used by call() instead of url(). */
    static volatile String live = "";
    private static volatile String trustedCert;
    private static volatile SSLSocketFactory trusted;

    final Context context;

    Api(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * An HTTP error from the server. Not an IOException, so callers that stop on network errors
     * still tell a refusal apart from a lost connection. With the two-argument form the code is the
     * message itself.
     */
    static class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String message) { this(status, message, message); }

        Failure(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** The configured base URL, from the "api_url" setting. */
    String url() {
        String value = Notices.prefs(context).getString("api_url", DEFAULT);
        return value == null || value.isEmpty() ? DEFAULT : value;
    }

    /**
     * TLS for the API host: the system authorities plus the certificate stored in the "api_cert"
     * setting (Base64 DER), when there is one. The factory is rebuilt only when that setting
     * changes.
     */
    SSLSocketFactory factory() throws Exception {
        String cert = Notices.prefs(context).getString("api_cert", "");
        SSLSocketFactory current = trusted;
        if (current != null && cert.equals(trustedCert)) return current;
        trusted = trusting(cert);
        trustedCert = cert;
        return trusted;
    }

    /** TLS that trusts the system authorities plus cert (Base64 DER), when it is not empty. Also MediaService's. */
    static SSLSocketFactory trusting(String cert) throws Exception {
        X509TrustManager system = system();
        X509TrustManager own = null;
        if (!cert.isEmpty()) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setCertificateEntry("api", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(cert, Base64.DEFAULT))));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            own = first(tmf.getTrustManagers());
        }
        X509TrustManager extra = own;
        // The stored certificate is tried first; the system authorities decide otherwise.
        X509TrustManager both = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                system.checkClientTrusted(chain, type);
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                if (extra != null) try {
                    extra.checkServerTrusted(chain, type);
                    return;
                } catch (CertificateException ignored) {}
                system.checkServerTrusted(chain, type);
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return system.getAcceptedIssuers(); }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{both}, null);
        return tls.getSocketFactory();
    }

    /**
     * TLS that accepts only the host of origin and only a server key whose SHA-256 (of the
     * encoded public key) equals the pin. Authorities play no part.
     */
    static SSLSocketFactory pinnedFactory(String origin, String sha256Hex) throws Exception {
        String host = URI.create(origin).getHost();
        X509ExtendedTrustManager pinned = new X509ExtendedTrustManager() {
            void check(X509Certificate[] chain, String peer) throws CertificateException {
                if (chain == null || chain.length == 0) throw new CertificateException("No certificate");
                if (peer != null && !peer.equalsIgnoreCase(host)) throw new CertificateException("Unexpected host " + peer);
                try {
                    String key = Crypto.hex(MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey().getEncoded()));
                    if (!key.equalsIgnoreCase(sha256Hex)) throw new CertificateException("Certificate pin mismatch");
                } catch (java.security.NoSuchAlgorithmException e) { throw new CertificateException(e); }
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type, Socket socket) throws CertificateException {
                check(chain, socket instanceof SSLSocket && ((SSLSocket) socket).getHandshakeSession() != null
                        ? ((SSLSocket) socket).getHandshakeSession().getPeerHost() : null);
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type, SSLEngine engine) throws CertificateException {
                check(chain, engine == null ? null : engine.getPeerHost());
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException { check(chain, null); }
            @Override public void checkClientTrusted(X509Certificate[] chain, String type, Socket socket) throws CertificateException { throw new CertificateException("Client certificates are not accepted"); }
            @Override public void checkClientTrusted(X509Certificate[] chain, String type, SSLEngine engine) throws CertificateException { throw new CertificateException("Client certificates are not accepted"); }
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException("Client certificates are not accepted"); }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{pinned}, null);
        return tls.getSocketFactory();
    }

    static X509TrustManager system() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return first(tmf.getTrustManagers());
    }

    static X509TrustManager first(TrustManager[] managers) {
        for (TrustManager manager : managers) if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        throw new IllegalStateException("No X509 trust manager");
    }

    /** Reaches the configured server; returning without an exception means it answered. */
    void check() throws Exception {
        request(url(), "/legal/info", null, "", 5000, 8000);
    }

    JSONObject call(String path, JSONObject body, String token) throws Exception {
        return callTimed(path, body, token, 15000, 30000);
    }

    JSONObject callTimed(String path, JSONObject body, String token, int connectMs, int readMs) throws Exception {
        String base = live;
        return request(base.isEmpty() ? url() : base, path, body, token, connectMs, readMs);
    }

    /** One request against the given base, with no other base tried. */
    JSONObject request(String base, String path, JSONObject body, String token, int connectMs, int readMs) throws Exception {
        return json(exchange(base + path, body, token, connectMs, readMs));
    }

    /** A reply's JSON; an empty reply is an empty object. */
    static JSONObject json(String text) throws Exception {
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** The public record of a user, as pinned by the callers. */
    JSONObject publicProfile(String nick, String token) throws Exception {
        return call("/user/" + URLEncoder.encode(nick, "UTF-8"), null, token);
    }

    /**
     * Sends an encrypted signal envelope like any message. wake is "1" to wake the peer's phone
     * for a call, "cancel" to withdraw that, or "" for no push.
     */
    JSONObject sendSignal(JSONObject envelope, String token, String wake) throws Exception {
        return call("/send", new JSONObject(envelope.toString()).put("wake", wake), token);
    }

    /** The HTML of one legal document (privacy, terms or community) in ru or en. */
    String legalDocument(String kind, String language) throws Exception {
        String base = live;
        return exchange((base.isEmpty() ? url() : base) + "/legal/document/" + URLEncoder.encode(kind, "UTF-8")
                + "?lang=" + URLEncoder.encode(language, "UTF-8"), null, "", 15000, 30000);
    }

    String exchange(String address, JSONObject body, String token, int connectMs, int readMs) throws Exception {
        return exchange(address, this::factory, body, token, connectMs, readMs);
    }

    /**
     * One request as call() makes it, over HTTPS with the TLS that tls gives (asked only for an
     * https address); the reply's text, or a Failure outside 2xx. Also MediaService's.
     */
    static String exchange(String address, Callable<SSLSocketFactory> tls, JSONObject body, String token,
                           int connectMs, int readMs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection(Proxy.NO_PROXY);
        try {
            if (connection instanceof HttpsURLConnection)
                ((HttpsURLConnection) connection).setSSLSocketFactory(tls.call());
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String text = stream == null ? "" : read(stream, 16_000_000);
            if (status >= 200 && status < 300) return text;
            // The server's "error" is the text for people and "code" the machine code. A reply
            // that is not JSON still gives a failure with its status.
            JSONObject error;
            try { error = new JSONObject(text); } catch (Exception notJson) { error = new JSONObject(); }
            String message = error.optString("error", "HTTP " + status);
            throw new Failure(status, message, error.optString("code", message));
        } finally {
            connection.disconnect();
        }
    }

    /** Reads UTF-8 text and closes the stream; more than maxChars characters is refused. */
    static String read(InputStream in, int maxChars) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                if (out.length() + n > maxChars) throw new IOException("Ответ слишком большой");
                out.append(buffer, 0, n);
            }
            return out.toString();
        }
    }

    /** Text for the user about why something failed. */
    static String message(Throwable e) {
        if (e instanceof Failure) {
            // The server's own text is shown; a reply without one names the status.
            String text = e.getMessage();
            return text == null || text.isEmpty() || text.startsWith("HTTP ")
                    ? I18n.t("Сервер не выполнил запрос") + " (" + ((Failure) e).status + ")" : I18n.t(text);
        }
        if (e instanceof SocketTimeoutException) return I18n.t("Сервер не ответил вовремя. Попробуйте ещё раз.");
        if (e instanceof SSLException) return I18n.t("Не удалось установить защищённое соединение с сервером.");
        String text = e == null ? null : e.getMessage();
        // Network errors carry system text in English; the app's own ones are in Russian.
        if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof IOException && (text == null || !text.matches("(?s).*[А-Яа-яЁё].*")))
            return I18n.t("Нет связи с сервером. Проверьте подключение.");
        return text == null || text.isEmpty() ? I18n.t("Что-то пошло не так. Попробуйте ещё раз.") : I18n.t(text);
    }
}
