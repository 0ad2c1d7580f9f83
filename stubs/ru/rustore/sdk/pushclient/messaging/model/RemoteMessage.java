// Stand-in for the RuStore push client SDK (ru.rustore.sdk:pushclient), which is not served: only the
// members the app calls. It answers as a device without RuStore: no push token.
package ru.rustore.sdk.pushclient.messaging.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) { this.data = Collections.unmodifiableMap(new HashMap<>(data)); }

    public Map<String, String> getData() { return data; }
}
