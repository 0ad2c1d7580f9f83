/*
 * Splits chat keys. "thread:r1:p9" gives room "r1" and post "p9"; "thread:r1" gives room "r1" and
 * an empty post; a plain nick gives empty room and post.
 */
package chat.oldy;

/** Chat keys: "nick" (direct), "room:<id>" (group or channel), "thread:<room>:<post>" (post comments). */
final class Conversation {
    static boolean community(String peer) {
        return peer.startsWith("room:") || peer.startsWith("thread:");
    }

    static String room(String peer) {
        if (peer.startsWith("room:")) return peer.substring(5);
        if (!peer.startsWith("thread:")) return "";
        int split = peer.indexOf(':', 7);
        return split < 0 ? peer.substring(7) : peer.substring(7, split);
    }

    static String post(String peer) {
        if (!peer.startsWith("thread:")) return "";
        int split = peer.indexOf(':', 7);
        return split < 0 ? "" : peer.substring(split + 1);
    }
}
