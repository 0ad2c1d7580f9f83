// Stands in for org.vosk.Recognizer of the Vosk speech recogniser (com.alphacephei:vosk / vosk-android),
// which can't be had here. It takes 16-bit little-endian mono PCM as the real one does and finds
// phrases by loudness alone: 20 ms frames whose RMS is over 500 are speech, and 400 ms of quiet ends a
// phrase. It cannot understand words, so each phrase's text is the model's stand-in phrase with the
// phrase's length, e.g. "speech 1.2 s". acceptWaveForm returns true when a phrase ended in the data
// given; getResult then gives it and getFinalResult gives what is left, both as the real JSON
// {"text" : "..."}.
package org.vosk;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    static final int THRESHOLD = 500;

    final Model model;
    final int frame;
    final StringBuilder ended = new StringBuilder();
    long energy;
    int inFrame, voiced, quiet;

    public Recognizer(Model model, float sampleRate) throws IOException {
        if (sampleRate < 8000) throw new IOException("Failed to create a recognizer");
        this.model = model;
        frame = Math.round(sampleRate / 50);
    }

    public boolean acceptWaveForm(byte[] data, int len) {
        int before = ended.length();
        for (int i = 0; i + 1 < len; i += 2) {
            int sample = (short) ((data[i] & 0xff) | data[i + 1] << 8);
            energy += (long) sample * sample;
            if (++inFrame < frame) continue;
            boolean loud = Math.sqrt(energy / (double) inFrame) > THRESHOLD;
            energy = 0;
            inFrame = 0;
            if (loud) { voiced += quiet + 1; quiet = 0; }
            else if (voiced > 0 && ++quiet * 20 >= 400) phrase();
        }
        return ended.length() > before;
    }

    void phrase() {
        if (ended.length() > 0) ended.append(' ');
        ended.append(String.format(model.phrase, String.format(Locale.ROOT, "%.1f", voiced * 0.02)));
        voiced = 0;
        quiet = 0;
    }

    public String getResult() {
        String text = ended.toString();
        ended.setLength(0);
        return json(text);
    }

    public String getFinalResult() {
        if (voiced > 0) phrase();
        return getResult();
    }

    static String json(String text) {
        try { return new JSONObject().put("text", text).toString(); }
        catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    @Override public void close() {}
}
