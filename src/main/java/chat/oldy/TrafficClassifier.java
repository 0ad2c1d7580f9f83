package chat.oldy;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decides which DNS names LocalDns answers itself: names the rules match get a synthetic address
 * (IPv4 from 198.18.0.0/15, IPv6 from fd00:18::/64) that stays the same for the name while this
 * classifier lives; everything else is resolved on the real network.
 */
final class TrafficClassifier {
    interface Rules { boolean matches(String name); }

    final Rules rules = YouTubeDomainRules::allowed;
    final Map<String, Integer> numbers = new ConcurrentHashMap<>();
    final AtomicInteger next = new AtomicInteger();

    /**
     * Numbers start at 16, so the first name gets 198.18.0.16 and the low addresses stay free for
     * the tunnel itself. After 131056 names the numbers wrap around.
     */
    InetAddress address(String name, boolean ipv6) throws Exception {
        String key = name.toLowerCase(Locale.ROOT);
        int n = numbers.computeIfAbsent(key, k -> 16 + next.getAndIncrement() % (131072 - 16));
        byte[] bytes = ipv6
                ? new byte[]{(byte) 0xfd, 0, 0, 0x18, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) (n >> 16), (byte) (n >> 8), (byte) n}
                : new byte[]{(byte) 198, (byte) (18 + (n >> 16)), (byte) (n >> 8), (byte) n};
        return InetAddress.getByAddress(name, bytes);
    }
}
