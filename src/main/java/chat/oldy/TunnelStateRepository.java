package chat.oldy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide state of the YouTube connection. LocalTunnelService writes it on the main looper;
 * the screens and the diagnostics only read it. The last failure code is also kept on disk, so a
 * later start can still show why the previous one failed.
 */
final class TunnelStateRepository {
    /** "OFF", "WAITING", "STARTING" or "ON". */
    static volatile String state = "OFF";
    /** Error code of the current attempt; empty while none is known. */
    static volatile String error = "";
    static volatile String webError = "";
    static volatile String browserPackage = "";
    /** Port of LocalWebProxy while it listens, otherwise 0. */
    static volatile int webPort;
    static volatile long webConnections, webRx, webRejected;
    static volatile long txBytes, rxBytes;
    static volatile SharedPreferences stored;

    /** Runs at process start and again when the service is created; calling it twice is harmless. */
    static void init(Context context) { stored = prefs(context); }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("youtube_tunnel", Context.MODE_PRIVATE);
    }

    static boolean on() { return "ON".equals(state); }

    /**
     * Reaching ON clears the stored failure, so a code such as ACCOUNT_REQUIRED does not outlive
     * the connection that followed it.
     */
    static void set(String value) {
        state = value;
        SharedPreferences p = stored;
        if ("ON".equals(value) && p != null && p.contains("last_error")) p.edit().remove("last_error").apply();
    }

    static void fail(Context context, String code) {
        error = code;
        prefs(context).edit().putString("last_error", code).apply();
    }

    /** The current error when one is set, else the stored code of the last failure, else "". */
    static String lastError(Context context) {
        String current = error;
        return current.isEmpty() ? prefs(context).getString("last_error", "") : current;
    }

    /** How YouTube traffic is carried: only through the Oldi media relay, once it is configured. */
    static String mode(Context context) {
        return MediaService.configured(context) ? "media relay" : "MEDIA_NOT_CONFIGURED";
    }
}
