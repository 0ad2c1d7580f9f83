/*
 * Orders a conversation's messages for display. The base order is by time, using server_time when
 * it is set. order builds a graph over the time-sorted messages with edges from the local_after
 * target, from the replied message, and between consecutive server_seq values. It then emits the
 * messages by repeatedly taking the ready message with the lowest time index. latest applies this
 * order to one peer's non-control messages. copy moves server confirmation fields onto a local
 * message.
 */
package chat.oldy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessageTimeline {
    static long time(JSONObject message) {
        // For example, server_time 0 with time 500 gives 500.
        return message.optLong("server_time") > 0 ? message.optLong("server_time") : message.optLong("time");
    }

    static boolean copy(JSONObject target, JSONObject confirmed) throws JSONException {
        long seq = confirmed.optLong("server_seq");
        long server = confirmed.optLong("server_time");
        // A confirmation with seq 0 or a negative server_time is ignored.
        if (seq <= 0 || server < 0) return false;
        // Returns false when nothing would change, so callers can tell whether the target was
        // updated.
        if (target.optLong("server_seq") == seq && target.optLong("server_time") == server) return false;
        target.put("server_seq", seq).put("server_time", server);
        return true;
    }

    static List<JSONObject> order(List<JSONObject> value) {
        List<JSONObject> source = new ArrayList<>(value);
        source.sort(Comparator.comparingLong(MessageTimeline::time));
        Map<String, Integer> position = new HashMap<>();
        // If ids are duplicated, the later index wins, so edges attach to the last message with
        // that id.
        for (int i = 0; i < source.size(); i++) position.put(source.get(i).optString("id"), i);
        List<Set<Integer>> successors = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) successors.add(new LinkedHashSet<>());
        for (int i = 0; i < source.size(); i++) {
            JSONObject item = source.get(i);
            JSONObject replied = item.optJSONObject("reply");
            String after = item.optString("local_after");
            // An unknown after id maps to null, and edge ignores it.
            if (!after.isEmpty()) edge(successors, position.get(after), i);
            if (replied != null) edge(successors, position.get(replied.optString("id")), i);
        }
        List<JSONObject> server = new ArrayList<>();
        for (JSONObject item : source) if (item.optLong("server_seq") > 0) server.add(item);
        server.sort(Comparator.comparingLong(m -> m.optLong("server_seq")));
        // Links the server-numbered messages in server_seq order, e.g. seq 3 before seq 4, even if
        // their times disagree.
        for (int i = 1; i < server.size(); i++) {
            edge(successors, position.get(server.get(i - 1).optString("id")), position.get(server.get(i).optString("id")));
        }

        int[] pending = new int[source.size()];
        // Counts incoming edges; a message is ready once all its predecessors are emitted.
        for (Set<Integer> nearest : successors) for (int index : nearest) pending[index]++;
        // Integer indices come from the time sort, so among ready messages the earliest time is
        // emitted first.
        PriorityQueue<Integer> ready = new PriorityQueue<>();
        for (int i = 0; i < pending.length; i++) if (pending[i] == 0) ready.add(i);
        List<JSONObject> result = new ArrayList<>();
        while (!ready.isEmpty()) {
            int current = ready.remove();
            result.add(source.get(current));
            for (int next : successors.get(current)) {
                if (--pending[next] == 0) ready.add(next);
            }
        }
        // If some message was never freed, the plain time order is returned instead.
        return result.size() == source.size() ? result : source;
    }

    /**
     * Adds first→second unless second can already reach first, which would form a cycle. For
     * example, with a→b present, edge(b, a) searches from a, finds b and adds nothing. Nulls and
     * self-edges are ignored.
     */
    private static void edge(List<Set<Integer>> successors, Integer first, Integer second) {
        if (first == null || second == null || first.equals(second)) return;
        Set<Integer> visited = new HashSet<>();
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        stack.add(second);
        while (!stack.isEmpty()) {
            int current = stack.removeLast();
            if (current == first) return;
            if (visited.add(current)) stack.addAll(successors.get(current));
        }
        successors.get(first).add(second);
    }

    static JSONObject latest(JSONArray values, String peer) {
        List<JSONObject> same = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject message = values.optJSONObject(i);
            if (message != null && message.optString("peer").equals(peer) && !message.optString("kind").equals("control")) same.add(message);
        }
        List<JSONObject> ordered = order(same);
        // Returns null when the peer has no non-control messages.
        return ordered.isEmpty() ? null : ordered.get(ordered.size() - 1);
    }
}
