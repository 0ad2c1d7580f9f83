// Stand-in for Mozilla GeckoView (org.mozilla.geckoview), which is not served here and needs its native
// engine: only the members YouTubeBrowser82Activity and GoogleSignInRecovery use. It renders nothing.
package org.mozilla.geckoview;

public class MediaSession {
    boolean paused;

    public void pause() { paused = true; }

    public static class ElementMetadata {
        public long width;
        public long height;
    }

    public static class PositionState {
        public double position;
    }

    public interface Delegate {
        default void onActivated(GeckoSession session, MediaSession mediaSession) {}
        default void onDeactivated(GeckoSession session, MediaSession mediaSession) {}
        default void onPlay(GeckoSession session, MediaSession mediaSession) {}
        default void onPause(GeckoSession session, MediaSession mediaSession) {}
        default void onFullscreen(GeckoSession session, MediaSession mediaSession, boolean enabled, ElementMetadata meta) {}
        default void onPositionState(GeckoSession session, MediaSession mediaSession, PositionState state) {}
    }
}
