// Stands in for livekit.org.webrtc.MediaConstraints of io.github.webrtc-sdk:android-prefixed: the pairs are
// kept and not applied.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public KeyValuePair(String key, String value) {}
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
