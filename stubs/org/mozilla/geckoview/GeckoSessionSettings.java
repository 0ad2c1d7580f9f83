// Stand-in for Mozilla GeckoView (org.mozilla.geckoview), which is not served here and needs its native
// engine: only the members YouTubeBrowser82Activity and GoogleSignInRecovery use. It renders nothing.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    String contextId;

    public static final class Builder {
        final GeckoSessionSettings settings = new GeckoSessionSettings();

        public Builder() {}
        public Builder contextId(String id) { settings.contextId = id; return this; }
        public GeckoSessionSettings build() { return settings; }
    }
}
