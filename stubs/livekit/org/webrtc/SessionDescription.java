// Stands in for livekit.org.webrtc.SessionDescription of io.github.webrtc-sdk:android-prefixed.
package livekit.org.webrtc;

public class SessionDescription {
    /**
     * Lacks the real ROLLBACK type.
     */
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
