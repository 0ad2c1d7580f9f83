// Stands in for org.vosk.Model of the Vosk speech recogniser (com.alphacephei:vosk / vosk-android),
// which can't be had here. As the real one, it opens a model folder and refuses a path that holds no
// model (am/final.mdl and conf/model.conf) with "Failed to create a model". It reads one option of
// its own from conf/model.conf: "--stand-in-phrase=<format>", the text the stand-in Recognizer gives
// for each phrase it finds (one %s: the phrase's length in seconds); without it "speech %s s".
package org.vosk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Model implements AutoCloseable {
    final String phrase;

    public Model(String path) throws IOException {
        File folder = new File(path);
        File conf = new File(folder, "conf/model.conf");
        if (!new File(folder, "am/final.mdl").isFile() || !conf.isFile()) throw new IOException("Failed to create a model");
        String format = "speech %s s";
        for (String line : Files.readAllLines(conf.toPath(), StandardCharsets.UTF_8))
            if (line.startsWith("--stand-in-phrase=")) format = line.substring(18);
        phrase = format;
    }

    @Override public void close() {}
}
