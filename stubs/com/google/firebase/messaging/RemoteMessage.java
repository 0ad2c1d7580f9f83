// Stand-in for Firebase (firebase-common / firebase-messaging 24): only the members the app calls.
// It answers as a device without Google Play services: no push token, service unavailable.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0, PRIORITY_HIGH = 1, PRIORITY_NORMAL = 2;

    private final Bundle bundle;

    /** The extras of a MESSAGING_EVENT intent, as the real constructor takes them. */
    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    /** The data payload: every string extra except the google.* / gcm.* keys, from and collapse_key. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
                data.put(key, (String) value);
        }
        return data;
    }

    public int getPriority() {
        String priority = bundle.getString("google.delivered_priority");
        if (priority == null) priority = "1".equals(bundle.getString("google.priority_reduced"))
                ? "normal" : bundle.getString("google.priority");
        return "high".equals(priority) ? PRIORITY_HIGH : "normal".equals(priority) ? PRIORITY_NORMAL : PRIORITY_UNKNOWN;
    }
}
