// Stands in for livekit.org.webrtc.MediaStreamTrack of io.github.webrtc-sdk:android-prefixed.
package livekit.org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    volatile boolean enabled = true;

    /**
     * Always returns true, while the library returns what the native track reports.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {}
}
