/*
 * Reports whether a "room:" channel maps to a room entry in rooms whose default_pinned flag is
 * true.
 */
package chat.oldy;

import org.json.JSONObject;

final class DefaultChannel {
    static boolean pinned(final JSONObject rooms, final String channel) {
        if (!channel.startsWith("room:")) return false;
        final JSONObject room = rooms.optJSONObject(channel.substring(5));
        return room != null && room.optBoolean("default_pinned");
    }
}
