package chat.oldy;

import android.content.Context;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Client of the separate media relay. It answers the sticker and speech API as JSON over HTTPS,
 * and it carries the YouTube traffic of LocalWebProxy: the route (relay endpoint and a short-lived
 * ticket) is fetched with the account's token, then each tunnel is a TLS connection to the
 * endpoint on the chosen network with one CONNECT. The endpoint comes from the "media_url"
 * setting; "media_cert" may name a certificate to trust besides the system authorities.
 */
final class MediaService {
    private static volatile String trustedCert;
    private static volatile SSLSocketFactory trusted;
    /** The route in use, or null until refreshRoute runs again. */
    static volatile Route route;

    /** One tunnel to host:443 through the relay. Closing it closes the connection. */
    interface Pipe extends Closeable {
        InputStream getInputStream() throws IOException;
        OutputStream getOutputStream() throws IOException;
    }

    static final class Route {
        final String host, ticket;
        final int port;
        final Network network;
        final long expires;

        Route(String host, int port, String ticket, Network network, long expires) {
            this.host = host;
            this.port = port;
            this.ticket = ticket;
            this.network = network;
            this.expires = expires;
        }
    }

    static String base(Context c) {
        String value = Notices.prefs(c).getString("media_url", "");
        return value == null ? "" : value;
    }

    /** The relay's address is set; the account's token is checked by the relay itself. */
    static boolean configured(Context c) {
        return !base(c).isEmpty();
    }

    /** A null body is a GET, any other body a POST of JSON; errors as in Api.call. */
    static JSONObject call(Context c, String path, JSONObject body, String token) throws Exception {
        String base = base(c);
        if (base.isEmpty()) throw new Api.Failure(503, "Медиасервис не настроен", "MEDIA_NOT_CONFIGURED");
        return Api.json(Api.exchange(base + path, () -> factory(c), body, token, 15000, 30000));
    }

    /** TLS for the relay: the system authorities plus the "media_cert" certificate, if any. */
    static SSLSocketFactory factory(Context c) throws Exception {
        String cert = Notices.prefs(c).getString("media_cert", "");
        SSLSocketFactory current = trusted;
        if (current != null && cert.equals(trustedCert)) return current;
        trusted = Api.trusting(cert);
        trustedCert = cert;
        return trusted;
    }

    /** Asks the relay for a fresh endpoint and ticket for the service's account on network n. */
    static void refreshRoute(LocalTunnelService s, Network n) throws Exception {
        String token = s.credential;
        if (token.isEmpty()) throw new IOException("ACCOUNT_REQUIRED");
        JSONObject answer = call(s, "/tunnel/route", new JSONObject(), token);
        route = new Route(answer.getString("host"), answer.getInt("port"), answer.getString("ticket"), n,
                System.currentTimeMillis() + answer.optLong("expires_in", 600) * 1000L);
    }

    /**
     * Opens and closes one tunnel: the TLS handshake with the relay, the ticket and the relay's way
     * out must all work. A null network means the network the route was made on.
     */
    static void verifyRoute(LocalTunnelService s, Network n) throws Exception {
        Route current = route;
        connect(s, n != null ? n : current == null ? null : current.network, "www.youtube.com").close();
    }

    /** Opens a tunnel to host:443; the socket is tracked by the service, which closes it on a route change. */
    static Pipe connect(LocalTunnelService s, Network n, String host) throws Exception {
        Route current = route;
        // A missing, expired or other-network route is fetched again before the tunnel opens.
        if (current == null || current.expires <= System.currentTimeMillis() || n != null && !n.equals(current.network)) {
            refreshRoute(s, n);
            current = route;
        }
        Socket raw = new Socket(Proxy.NO_PROXY);
        if (n != null) n.bindSocket(raw);
        s.track(raw, n);
        boolean open = false;
        try {
            raw.connect(new InetSocketAddress(current.host, current.port), 10000);
            raw.setSoTimeout(15000);
            SSLSocket tls = (SSLSocket) factory(s).createSocket(raw, current.host, current.port, true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            OutputStream out = tls.getOutputStream();
            out.write(("CONNECT " + host + ":443 HTTP/1.1\r\nHost: " + host + ":443\r\nProxy-Authorization: Bearer "
                    + current.ticket + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String[] status = header(tls.getInputStream()).split(" ", 3);
            int code = status.length > 1 ? Integer.parseInt(status[1]) : 0;
            if (code == 407) {
                // The ticket is no longer valid: the next tunnel fetches a new route.
                route = null;
                throw new IOException("MEDIA_CONNECTION_FAILED");
            }
            if (code == 403) throw new IOException("DOMAIN_DENIED");
            if (code == 429 || code == 503) throw new IOException("MEDIA_BUSY");
            if (code != 200) throw new IOException("MEDIA_CONNECTION_FAILED");
            // An open tunnel may stay quiet for as long as the browser's side allows.
            tls.setSoTimeout(120000);
            open = true;
            return new Pipe() {
                @Override public InputStream getInputStream() throws IOException { return tls.getInputStream(); }
                @Override public OutputStream getOutputStream() throws IOException { return tls.getOutputStream(); }
                @Override public void close() {
                    s.untrack(raw);
                    try { tls.close(); } catch (Exception ignored) {}
                    try { raw.close(); } catch (Exception ignored) {}
                }
            };
        } finally {
            if (!open) {
                s.untrack(raw);
                try { raw.close(); } catch (Exception ignored) {}
            }
        }
    }

    /** The relay's status line; the rest of its header, up to the blank line, is read and dropped. */
    static String header(InputStream in) throws IOException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        int state = 0;
        while (value.size() < 8192) {
            int c = in.read();
            if (c < 0) throw new EOFException();
            value.write(c);
            state = (state << 8) | c;
            if (state == 0x0d0a0d0a) {
                String text = value.toString("US-ASCII");
                return text.substring(0, text.indexOf("\r\n"));
            }
        }
        throw new IOException("MEDIA_CONNECTION_FAILED");
    }

    /** A short code for the state screens: the app's own codes pass through, the rest are sorted. */
    static String connectionError(Throwable e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof Api.Failure) {
                Api.Failure failure = (Api.Failure) cause;
                if (failure.status == 401) return "ACCOUNT_REQUIRED";
                if (failure.status == 429 || failure.status == 503 && !"MEDIA_NOT_CONFIGURED".equals(failure.code))
                    return "MEDIA_BUSY";
                return failure.code != null && failure.code.matches("[A-Z][A-Z_]+") ? failure.code : "MEDIA_CONNECTION_FAILED";
            }
            String message = cause.getMessage();
            if (message != null && message.matches("[A-Z][A-Z_]+")) return message;
            if (cause instanceof UnknownHostException || cause instanceof NoRouteToHostException) return "NO_NETWORK";
        }
        return "MEDIA_CONNECTION_FAILED";
    }

    /** The route belonged to the old network; the next tunnel makes a new one. */
    static void networkChanged() {
        route = null;
    }
}
