// Stand-in for the RuStore push client SDK (ru.rustore.sdk:pushclient), which is not served: only the
// members the app calls. It answers as a device without RuStore: no push token.
package ru.rustore.sdk.pushclient;

import android.app.Application;

import ru.rustore.sdk.core.tasks.Task;

public final class RuStorePushClient {
    public static final RuStorePushClient INSTANCE = new RuStorePushClient();

    private volatile String projectId;

    private RuStorePushClient() {}

    public void init(Application application, String projectId) { this.projectId = projectId; }

    /** Without the RuStore app on the device no token can be had. */
    public Task<String> getToken() {
        return Task.failed(new IllegalStateException(projectId == null
                ? "RuStorePushClient is not initialized" : "RuStore is not installed"));
    }
}
