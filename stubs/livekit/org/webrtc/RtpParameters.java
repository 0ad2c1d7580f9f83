// Stands in for livekit.org.webrtc.RtpParameters of io.github.webrtc-sdk:android-prefixed (one encoding).
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the encodings, while the library's RtpParameters also carries codecs, header
 * extensions and RTCP settings.
 */
public class RtpParameters {
    public static class Encoding {
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer maxFramerate;

        Encoding() {}
    }

    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() {}
}
