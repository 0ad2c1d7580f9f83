package chat.oldy;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One account's YouTube history, favourites and watch-later list, kept only on this phone in
 * files/accounts/<nick>.videos, sealed with Crypto.sealLocal. The hub, the player and the library
 * screen each open their own store, so every call reads the file again under one shared lock and
 * none can overwrite another's changes with an old copy.
 *
 * An entry: videoId, title (once known), position and duration in seconds, watched (seconds
 * counted while playing), history (shown in the history list), viewed (milliseconds of the last
 * update), favorite, later, saved (milliseconds of the last toggle that switched a flag on),
 * shorts (once it played as a YouTube Short).
 */
final class VideoLibraryStore {
    static final Object LOCK = new Object();
    /** History entries beyond this many, oldest first, are forgotten unless saved. */
    static final int HISTORY = 500;
    final AtomicFile file;

    VideoLibraryStore(Context c, String nick) throws Exception {
        // Same rule as the other account files: only a valid nick, so the name stays in accounts/.
        if (!nick.matches("[a-z0-9_]{3,24}")) throw new IOException("Нет аккаунта");
        File directory = new File(c.getFilesDir(), "accounts");
        directory.mkdirs();
        file = new AtomicFile(new File(directory, nick + ".videos"));
    }

    JSONObject read() throws Exception {
        if (!file.getBaseFile().exists()) return new JSONObject();
        return new JSONObject(new String(Crypto.openLocal(file.readFully()), "UTF-8"));
    }

    void write(JSONObject videos) throws Exception {
        FileOutputStream out = null;
        try {
            byte[] sealed = Crypto.sealLocal(Crypto.bytes(videos.toString()));
            out = file.startWrite();
            out.write(sealed);
            file.finishWrite(out);
        } catch (Exception e) {
            if (out != null) file.failWrite(out);
            throw e;
        }
    }

    /**
     * "history" lists what was watched, most recent first; "favorite" and "later" list the
     * entries with that flag, most recently saved first. Entries are copies.
     */
    List<JSONObject> list(String filter) throws Exception {
        synchronized (LOCK) {
            JSONObject videos = read();
            boolean history = filter.equals("history");
            String order = history ? "viewed" : "saved";
            List<JSONObject> out = new ArrayList<>();
            for (Iterator<String> it = videos.keys(); it.hasNext(); ) {
                JSONObject item = videos.getJSONObject(it.next());
                if (item.optBoolean(history ? "history" : filter)) out.add(item);
            }
            out.sort((a, b) -> Long.compare(b.optLong(order), a.optLong(order)));
            return out;
        }
    }

    /** A copy of the entry, or an empty object when the video is not stored. */
    JSONObject get(String videoId) throws Exception {
        synchronized (LOCK) {
            JSONObject item = read().optJSONObject(videoId);
            return item == null ? new JSONObject() : item;
        }
    }

    /** Switches "favorite" or "later" for the video, storing it first if needed. */
    void toggle(String videoId, String field) throws Exception {
        synchronized (LOCK) {
            JSONObject videos = read();
            JSONObject item = entry(videos, videoId);
            boolean on = !item.optBoolean(field);
            item.put(field, on);
            if (on) item.put("saved", System.currentTimeMillis());
            if (!item.optBoolean("history") && !item.optBoolean("favorite") && !item.optBoolean("later"))
                videos.remove(videoId);
            write(videos);
        }
    }

    void remove(String videoId) throws Exception {
        synchronized (LOCK) {
            JSONObject videos = read();
            if (videos.remove(videoId) != null) write(videos);
        }
    }

    /**
     * Forgets what was watched: entries kept only for history go, and saved ones lose their
     * position and watch time but stay in favourites and watch later.
     */
    void clearHistory() throws Exception {
        synchronized (LOCK) {
            JSONObject videos = read();
            List<String> ids = new ArrayList<>();
            for (Iterator<String> it = videos.keys(); it.hasNext(); ) ids.add(it.next());
            for (String id : ids) {
                JSONObject item = videos.getJSONObject(id);
                if (!item.optBoolean("favorite") && !item.optBoolean("later")) { videos.remove(id); continue; }
                item.remove("history"); item.remove("viewed"); item.remove("position"); item.remove("watched");
            }
            write(videos);
        }
    }

    /**
     * Records a playback sample: the current position and duration, the title when one is
     * given (cut to 300 characters), watchedDelta more seconds of watching, and that it is a
     * Short when it played as one. The video moves to the top of the history.
     */
    void update(String videoId, String title, double position, double duration, double watchedDelta, boolean shorts) throws Exception {
        synchronized (LOCK) {
            JSONObject videos = read();
            JSONObject item = entry(videos, videoId);
            if (title != null && !title.trim().isEmpty())
                item.put("title", title.trim().substring(0, Math.min(300, title.trim().length())));
            item.put("position", position).put("duration", duration)
                    .put("watched", item.optDouble("watched", 0) + watchedDelta)
                    .put("history", true).put("viewed", System.currentTimeMillis());
            if (shorts) item.put("shorts", true);
            trim(videos);
            write(videos);
        }
    }

    static JSONObject entry(JSONObject videos, String videoId) throws Exception {
        JSONObject item = videos.optJSONObject(videoId);
        if (item == null) videos.put(videoId, item = new JSONObject().put("videoId", videoId));
        return item;
    }

    /** Drops the oldest history beyond HISTORY; saved entries only leave the history. */
    static void trim(JSONObject videos) throws Exception {
        List<JSONObject> history = new ArrayList<>();
        for (Iterator<String> it = videos.keys(); it.hasNext(); ) {
            JSONObject item = videos.getJSONObject(it.next());
            if (item.optBoolean("history")) history.add(item);
        }
        if (history.size() <= HISTORY) return;
        history.sort((a, b) -> Long.compare(b.optLong("viewed"), a.optLong("viewed")));
        for (JSONObject item : history.subList(HISTORY, history.size())) {
            if (item.optBoolean("favorite") || item.optBoolean("later")) item.remove("history");
            else videos.remove(item.optString("videoId"));
        }
    }

    /** Whole seconds as "m:ss", or "h:mm:ss" from one hour: 95.7 is "1:35", 3725 is "1:02:05". */
    static String time(double seconds) {
        long s = Double.isFinite(seconds) ? Math.max(0, (long) seconds) : 0;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
