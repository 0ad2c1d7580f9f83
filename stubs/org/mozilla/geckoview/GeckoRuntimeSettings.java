// Stand-in for Mozilla GeckoView (org.mozilla.geckoview), which is not served here and needs its native
// engine: only the members YouTubeBrowser82Activity and GoogleSignInRecovery use. It renders nothing.
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    String configFilePath;
    boolean remoteDebugging, consoleOutput;

    public static final class Builder {
        final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder() {}
        public Builder configFilePath(String path) { settings.configFilePath = path; return this; }
        public Builder remoteDebuggingEnabled(boolean enabled) { settings.remoteDebugging = enabled; return this; }
        public Builder consoleOutput(boolean enabled) { settings.consoleOutput = enabled; return this; }
        public GeckoRuntimeSettings build() { return settings; }
    }
}
