package chat.oldy;

import org.json.JSONObject;

/**
 * Publications of premoderated rooms arrive as a plaintext public record next to the envelope.
 * The record names its id, room, thread and author; it is stored like a received message.
 */
final class ChannelHistory {
    static void accept(Vault v, JSONObject publicRecord, JSONObject sender, String roomId) throws Exception {
        String id = publicRecord.getString("id"), author = publicRecord.getString("author");
        String thread = publicRecord.optString("thread");
        JSONObject payload = Payload.parse(publicRecord.getJSONObject("payload").toString());
        // The record, its payload and the caller must agree on room, thread and author, and only
        // message kinds are stored.
        if (id.isEmpty() || !publicRecord.getString("room").equals(roomId)
                || !author.equals(sender.optString("nick"))
                || !payload.optString("room").equals(roomId)
                || !payload.optString("thread").equals(thread)
                || !payload.optString("kind").matches("text|file|sticker")) {
            throw new SecurityException("Invalid public record");
        }
        JSONObject wire = new JSONObject().put("v", 2).put("id", id).put("from", author)
                .put("to", v.nick()).put("time", publicRecord.getLong("time"))
                .put("room", roomId).put("thread", thread);
        synchronized (v) { v.receiveDecoded(wire, sender, payload); }
    }
}
