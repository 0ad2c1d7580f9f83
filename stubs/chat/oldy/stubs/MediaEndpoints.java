// Stands in for the media part of the chat server (blob storage and channel videos), which can't be
// had here. ChatServer registers it with one call: MediaEndpoints.register(server). It keeps in
// memory only the bytes it is sent: the encrypted attachment blobs of CloudMedia (upload, cancel,
// ranged reads at /video-stream/<id>) and the channel videos of CreatorVideo (start, chunks with
// offsets, status, finish, cover) of accounts that may publish them (creator()). Yandex Disk can't be had either: /videos/from-disk takes the file
// from the `disk` map (public link -> bytes) that a test fills.
package chat.oldy.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MediaEndpoints {
    static final Map<ChatServer, MediaEndpoints> ALL = new WeakHashMap<>();
    static final long MAX_BLOB = 64L * 1024 * 1024, MAX_VIDEO = 256L * 1024 * 1024;

    /** Public Yandex Disk links and their files, as the stand-in of that service. */
    public final Map<String, byte[]> disk = new ConcurrentHashMap<>();
    final ChatServer server;
    final Map<String, Blob> blobs = new HashMap<>();
    final Map<String, Video> videos = new HashMap<>();
    final Map<String, String> diskRequests = new HashMap<>();

    static final class Blob {
        String id, owner, chat;
        boolean secret;
        byte[] data;
    }

    static final class Video {
        String id, owner, room, name, sha256 = "";
        long size;
        boolean ready;
        byte[] cover;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    MediaEndpoints(ChatServer server) { this.server = server; }

    /**
     * Adds the media paths to the chat server (they take precedence over its "/" handler) once; a
     * second call returns the endpoints already registered.
     */
    public static synchronized MediaEndpoints register(ChatServer server) {
        MediaEndpoints media = ALL.get(server);
        if (media != null) return media;
        media = new MediaEndpoints(server);
        for (String path : new String[]{"/media/", "/videos/", "/video-chunk/", "/video-status/", "/video-stream/"})
            server.http.createContext(path, media::handle);
        ALL.put(server, media);
        return media;
    }

    /** The stored bytes of a blob, for tests that check what the server was sent. */
    public synchronized byte[] blob(String id) {
        Blob blob = blobs.get(id);
        return blob == null ? null : blob.data;
    }

    /** The cover sent for a channel video, for tests that check what the server was sent. */
    public synchronized byte[] cover(String video) {
        return videos.containsKey(video) ? videos.get(video).cover : null;
    }

    /**
     * The stand-in's one rule for creator video (channel MP4 publications, "creator_video" in /me):
     * only the server's owner (SettingsEndpoints.owner, the first sign-up) has it. Call it under
     * synchronized (server).
     */
    public static boolean creator(ChatServer server, String nick) {
        return SettingsEndpoints.owner(server, nick);
    }

    static void creatorOnly(ChatServer server, String nick) {
        if (!creator(server, nick)) throw new ChatServer.Refusal(403, "CREATOR_VIDEO_REQUIRED", "Публикация видео недоступна для этого аккаунта");
    }

    /** Flips one bit of a stored blob, as a tampering server or a broken disk would. */
    public synchronized void tamper(String id, int offset) {
        blobs.get(id).data[offset] ^= 1;
    }

    void handle(HttpExchange exchange) {
        ChatServer.serve(exchange, (in, reply) -> {
            String path = exchange.getRequestURI().getRawPath();
            String token = ChatServer.token(exchange);
            boolean post = exchange.getRequestMethod().equals("POST");
            // The body is read before any lock is taken; uploads are capped by the declared limits.
            byte[] body = post ? read(in, path.startsWith("/media/upload") ? MAX_BLOB : 4L * 1024 * 1024) : new byte[0];
            if (!path.startsWith("/video-stream/")) return route(path, exchange.getRequestURI().getRawQuery(), post, body, token,
                    exchange.getRequestHeaders().getFirst("X-Upload-Offset"));
            Object[] range = stream(token, path.substring(14), exchange.getRequestHeaders().getFirst("Range"));
            reply.status = (Integer) range[0];
            reply.type = "application/octet-stream";
            if (range[2] != null) exchange.getResponseHeaders().set("Content-Range", (String) range[2]);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            return range[1];
        });
    }

    static byte[] read(InputStream in, long limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) != -1; ) {
            if (out.size() + n > limit) throw new ChatServer.Refusal(413, "TOO_LARGE", "Файл слишком большой");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The session's account, under the chat server's lock. */
    ChatServer.Account me(String token) {
        return server.accounts.get(server.session(token).nick);
    }

    JSONObject route(String path, String rawQuery, boolean post, byte[] body, String token, String offset) throws Exception {
        JSONObject json = null;
        if (post && !path.startsWith("/media/upload") && !path.startsWith("/video-chunk/"))
            json = ChatServer.parse(new String(body, StandardCharsets.UTF_8));
        String nick;
        synchronized (server) { nick = me(token).nick; }
        synchronized (this) {
            if (!post && path.equals("/media/storage")) return new JSONObject().put("private_media_ready", true);
            if (post && path.equals("/media/upload")) {
                Map<String, String> q = ChatServer.query(rawQuery);
                Blob blob = new Blob();
                blob.id = UUID.randomUUID().toString();
                blob.owner = nick;
                blob.chat = q.getOrDefault("chat", "");
                blob.secret = "1".equals(q.get("private"));
                blob.data = body;
                blobs.put(blob.id, blob);
                return new JSONObject().put("id", blob.id).put("size", body.length);
            }
            if (post && path.equals("/media/cancel")) {
                Blob blob = blobs.get(json.optString("id"));
                boolean deleted = blob != null && blob.owner.equals(nick);
                if (deleted) blobs.remove(blob.id);
                return new JSONObject().put("deleted", deleted);
            }
            if (post && path.equals("/videos/start")) {
                String room = json.optString("room");
                synchronized (server) { server.member(server.room(room), me(token)); creatorOnly(server, nick); }
                long size = json.optLong("size");
                if (size < 1 || size > MAX_VIDEO) throw new ChatServer.Refusal(413, "TOO_LARGE", "Видео слишком большое");
                Video video = new Video();
                video.id = UUID.randomUUID().toString();
                video.owner = nick;
                video.room = room;
                video.size = size;
                video.name = json.optString("name", "video.mp4");
                videos.put(video.id, video);
                return status(video);
            }
            if (post && path.startsWith("/video-chunk/")) {
                Video video = video(path.substring(13), nick);
                long at;
                try { at = Long.parseLong(offset == null ? "" : offset); }
                catch (NumberFormatException e) { throw ChatServer.bad("Нет X-Upload-Offset"); }
                if (video.ready || at != video.data.size())
                    throw new ChatServer.Refusal(409, "OFFSET_MISMATCH", "Позиция загрузки не совпадает");
                if (at + body.length > video.size) throw ChatServer.bad("Часть выходит за размер видео");
                video.data.write(body);
                return new JSONObject().put("received", video.data.size());
            }
            if (!post && path.startsWith("/video-status/")) return status(video(path.substring(14), nick));
            if (post && path.equals("/videos/finish")) {
                Video video = video(json.optString("id"), nick);
                if (video.data.size() != video.size) throw new ChatServer.Refusal(409, "UPLOAD_INCOMPLETE", "Видео загружено не полностью");
                finish(video, video.data.toByteArray());
                return status(video).put("sha256", video.sha256);
            }
            if (post && path.equals("/videos/cover")) {
                Video video = video(json.optString("id"), nick);
                video.cover = java.util.Base64.getDecoder().decode(json.optString("photo"));
                return new JSONObject().put("ok", true);
            }
            if (post && path.equals("/videos/from-disk")) return fromDisk(nick, token, json);
        }
        throw new ChatServer.Refusal(404, "NOT_FOUND", "Функция недоступна на этом сервере");
    }

    Video video(String id, String nick) {
        Video video = videos.get(id);
        if (video == null || !video.owner.equals(nick)) throw new ChatServer.Refusal(404, "VIDEO_NOT_FOUND", "Видео не найдено");
        return video;
    }

    static JSONObject status(Video video) throws Exception {
        return new JSONObject().put("id", video.id).put("received", video.data.size()).put("ready", video.ready)
                .put("size", video.size).put("name", video.name);
    }

    static void finish(Video video, byte[] bytes) throws Exception {
        video.ready = true;
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        video.sha256 = hex.toString();
    }

    static final Pattern DISK = Pattern.compile("https://(?:disk\\.yandex\\.ru|yadi\\.sk)/(?:i|d)/([A-Za-z0-9_-]{6,100})");

    /** One video per request id, so a repeated request returns the video made the first time. */
    JSONObject fromDisk(String nick, String token, JSONObject json) throws Exception {
        String room = json.optString("room"), url = json.optString("url"), request = json.optString("request");
        synchronized (server) { server.member(server.room(room), me(token)); creatorOnly(server, nick); }
        if (!request.matches("[a-f0-9]{16,64}")) throw ChatServer.bad("Некорректный id запроса");
        Matcher link = DISK.matcher(url);
        if (!link.matches()) throw new ChatServer.Refusal(400, "DISK_LINK_INVALID", "Нужна публичная ссылка на Яндекс Диск");
        String known = diskRequests.get(nick + ":" + request);
        Video video = known == null ? null : videos.get(known);
        if (video == null) {
            byte[] file = disk.get(url);
            if (file == null) throw new ChatServer.Refusal(404, "DISK_FILE_NOT_FOUND", "Файл на Диске не найден или закрыт");
            if (file.length > MAX_VIDEO) throw new ChatServer.Refusal(413, "TOO_LARGE", "Видео слишком большое");
            video = new Video();
            video.id = UUID.randomUUID().toString();
            video.owner = nick;
            video.room = room;
            video.size = file.length;
            video.name = link.group(1) + ".mp4";
            video.data.write(file);
            finish(video, file);
            videos.put(video.id, video);
            diskRequests.put(nick + ":" + request, video.id);
        }
        return new JSONObject().put("id", video.id).put("size", video.size).put("name", video.name).put("sha256", video.sha256);
    }

    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /**
     * Exact byte ranges of a blob (or a finished video): 206 with Content-Range for "bytes=a-b",
     * 200 with everything without a Range, 416 outside the data. Returns {status, bytes, range}.
     */
    Object[] stream(String token, String id, String range) throws Exception {
        String nick;
        synchronized (server) { nick = me(token).nick; }
        byte[] data;
        synchronized (this) {
            Blob blob = blobs.get(id);
            Video video = videos.get(id);
            if (blob != null) {
                if (blob.secret && !readable(blob, nick))
                    throw new ChatServer.Refusal(403, "MEDIA_FORBIDDEN", "Нет доступа к этому вложению");
                data = blob.data;
            } else if (video != null && video.ready) {
                synchronized (server) { server.member(server.room(video.room), server.accounts.get(nick)); }
                data = video.data.toByteArray();
            } else throw new ChatServer.Refusal(404, "MEDIA_NOT_FOUND", "Вложение не найдено");
        }
        if (range == null) return new Object[]{200, data, null};
        Matcher m = RANGE.matcher(range.trim());
        long first = m.matches() ? Long.parseLong(m.group(1)) : -1;
        long last = m.matches() && !m.group(2).isEmpty() ? Math.min(Long.parseLong(m.group(2)), data.length - 1L) : data.length - 1L;
        if (first < 0 || first >= data.length || last < first)
            return new Object[]{416, new byte[0], "bytes */" + data.length};
        byte[] part = new byte[(int) (last - first + 1)];
        System.arraycopy(data, (int) first, part, 0, part.length);
        return new Object[]{206, part, "bytes " + first + "-" + last + "/" + data.length};
    }

    /** The uploader and the participants of the chat the blob was sent to. */
    boolean readable(Blob blob, String nick) {
        if (blob.owner.equals(nick) || blob.chat.equals(nick)) return true;
        String room = blob.chat.startsWith("room:") ? blob.chat.substring(5)
                : blob.chat.startsWith("thread:") ? blob.chat.split(":", 3)[1] : "";
        synchronized (server) {
            ChatServer.Room target = server.rooms.get(room);
            return target != null && !target.deleted && target.members.containsKey(nick);
        }
    }
}
