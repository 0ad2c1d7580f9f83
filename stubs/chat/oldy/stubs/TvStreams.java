// Stands in for the TV broadcasters' streams and sites (the addresses in assets/tv/channels.json),
// which can't be had here: a small HTTPS server on 127.0.0.1 that reuses the chat server stand-in's
// certificate. Every /live/<channel>/index.m3u8 is a live HLS channel: a sliding window of 2 s
// MPEG-TS segments whose only track is MPEG-1 Layer II audio (stream type 3), the frames of
// files/tone.mp2 (a 375 Hz tone, 48 kHz mono, made with Debian's ffmpeg) looped and stamped with
// running PTS. Anything under /geo/ is refused with 403, as a broadcaster refuses a source outside
// its region. A channel's player page /iframe/channel/<n> carries the data-config address of its
// config document /config/<n>.xml, whose <video> names that channel's playlist /live/channel<n>/
// (the official playlist the app's resolver looks up). Any other path is a small page standing in
// for a channel's own site (web-only channels). The app reaches it only through the "tv_url"
// setting configure() writes (the certificate is already trusted through "api_cert").
package chat.oldy.stubs;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TvStreams {
    static final int FRAME = 192, FRAMES_PER_SEGMENT = 84, WINDOW = 5;
    /** One Layer II frame is 1152 samples at 48 kHz: 24 ms, 2160 ticks of the 90 kHz clock. */
    static final long FRAME_TICKS = 2160, SEGMENT_MS = FRAMES_PER_SEGMENT * 24L;
    static final int PMT_PID = 0x1000, AUDIO_PID = 0x100;

    /** Request paths in the order they came, for tests that check which source the player used. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final HttpsServer http;
    final byte[] tone;
    final long started = System.currentTimeMillis();

    TvStreams(HttpsServer http, byte[] tone) {
        this.http = http;
        this.tone = tone;
    }

    /** Starts on 127.0.0.1 and a free port with the chat server's certificate. */
    public static TvStreams start(ChatServer chat) throws Exception {
        byte[] tone = Files.readAllBytes(new File(System.getProperty("basedir", "."), "stubs/chat/oldy/stubs/files/tone.mp2").toPath());
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(chat.http.getHttpsConfigurator().getSSLContext()));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "tv-streams");
            thread.setDaemon(true);
            return thread;
        }));
        TvStreams streams = new TvStreams(http, tone);
        http.createContext("/", streams::handle);
        http.start();
        return streams;
    }

    /** Points the app's channel addresses at this server. */
    public TvStreams configure(SharedPreferences prefs) {
        prefs.edit().putString("tv_url", url()).commit();
        return this;
    }

    public String url() { return "https://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        int status = 200;
        String type;
        byte[] out;
        Matcher segment = Pattern.compile("/live/[a-z0-9]+/(\\d+)\\.ts").matcher(path);
        Matcher page = Pattern.compile("/iframe/channel/(\\d+)").matcher(path), config = Pattern.compile("/config/(\\d+)\\.xml").matcher(path);
        if (path.startsWith("/geo/")) {
            status = 403;
            type = "text/plain; charset=utf-8";
            out = "Трансляция недоступна в вашем регионе".getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("/live/[a-z0-9]+/index\\.m3u8")) {
            type = "application/vnd.apple.mpegurl";
            out = playlist().getBytes(StandardCharsets.UTF_8);
        } else if (segment.matches()) {
            type = "video/mp2t";
            out = segment(Long.parseLong(segment.group(1)));
        } else if (page.matches()) {
            type = "text/html; charset=utf-8";
            out = ("<!doctype html><div class=player data-config=\"config=https://player.tv.example/config/" + page.group(1)
                    + ".xml\"></div>").getBytes(StandardCharsets.UTF_8);
        } else if (config.matches()) {
            type = "application/xml; charset=utf-8";
            out = ("<?xml version=\"1.0\"?><config><video><![CDATA[https://live.tv.example/live/channel" + config.group(1)
                    + "/index.m3u8]]></video></config>").getBytes(StandardCharsets.UTF_8);
        } else {
            type = "text/html; charset=utf-8";
            out = "<!doctype html><meta charset=utf-8><title>Эфир</title><p>Прямой эфир канала</p>".getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
        } catch (Exception ignored) {
        } finally { exchange.close(); }
    }

    /** The live window: the last WINDOW segments up to now, the newest still being "recorded". */
    String playlist() {
        long newest = (System.currentTimeMillis() - started) / SEGMENT_MS + WINDOW;
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:")
                .append(newest - WINDOW + 1).append('\n');
        for (long n = newest - WINDOW + 1; n <= newest; n++) out.append("#EXTINF:2.016,\n").append(n).append(".ts\n");
        return out.toString();
    }

    /** Segment n: PAT, PMT, then one PES packet per audio frame, frames n*84 ... n*84+83. */
    byte[] segment(long n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Continuity counters (PAT, PMT, audio) run on from the previous segment: each segment
        // carries one PAT, one PMT and two packets per frame.
        int[] counters = {(int) (n % 16), (int) (n % 16), (int) (n * 2 * FRAMES_PER_SEGMENT % 16)};
        packets(out, 0, counters, 0, section(0x00, new byte[]{0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID}));
        packets(out, PMT_PID, counters, 1, section(0x02, new byte[]{(byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0,
                3, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0}));
        int frames = tone.length / FRAME;
        for (long i = n * FRAMES_PER_SEGMENT; i < (n + 1) * FRAMES_PER_SEGMENT; i++) {
            long pts = 90_000 + i * FRAME_TICKS;
            byte[] pes = new byte[14 + FRAME];
            byte[] head = {0, 0, 1, (byte) 0xC0, (byte) ((8 + FRAME) >> 8), (byte) (8 + FRAME), (byte) 0x80, (byte) 0x80, 5,
                    (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) (0x01 | (pts >> 14) & 0xFE),
                    (byte) (pts >> 7), (byte) (0x01 | (pts << 1) & 0xFE)};
            System.arraycopy(head, 0, pes, 0, 14);
            System.arraycopy(tone, (int) (i % frames) * FRAME, pes, 14, FRAME);
            packets(out, AUDIO_PID, counters, 2, pes);
        }
        return out.toByteArray();
    }

    /**
     * A PSI section (PAT with table 0, PMT with table 2) of program 1 with its CRC, after a zero
     * pointer field. For the PMT, body starts with the PCR PID and the program info length.
     */
    static byte[] section(int table, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] out = new byte[1 + 3 + length];
        out[1] = (byte) table;
        out[2] = (byte) (0xB0 | length >> 8);
        out[3] = (byte) length;
        out[5] = 1;
        out[6] = (byte) 0xC1;
        System.arraycopy(body, 0, out, 9, body.length);
        int crc = crc(out, 1, out.length - 5);
        for (int k = 0; k < 4; k++) out[out.length - 4 + k] = (byte) (crc >> (24 - 8 * k));
        return out;
    }

    /** CRC-32/MPEG-2: polynomial 0x04C11DB7, start 0xFFFFFFFF, no reflection. */
    static int crc(byte[] data, int from, int count) {
        int crc = 0xFFFFFFFF;
        for (int i = from; i < from + count; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    /** Splits a payload into 188-byte packets; the last one is filled up by adaptation stuffing. */
    static void packets(ByteArrayOutputStream out, int pid, int[] counters, int counter, byte[] payload) {
        for (int at = 0; at < payload.length; ) {
            int size = Math.min(184, payload.length - at);
            byte[] packet = new byte[188];
            Arrays.fill(packet, (byte) 0xFF);
            packet[0] = 0x47;
            packet[1] = (byte) ((at == 0 ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            packet[3] = (byte) ((size < 184 ? 0x30 : 0x10) | counters[counter]++ & 0x0F);
            if (size < 184) {
                packet[4] = (byte) (183 - size);
                if (183 - size > 0) packet[5] = 0;
            }
            System.arraycopy(payload, at, packet, 188 - size, size);
            out.write(packet, 0, 188);
            at += size;
        }
    }
}
