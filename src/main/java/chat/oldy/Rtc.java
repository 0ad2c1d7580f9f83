package chat.oldy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Call status text by call-log message id, written by the call code and shown in message rows. */
final class Rtc {
    static final Map<String, String> status = new ConcurrentHashMap<>();
}
