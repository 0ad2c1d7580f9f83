// Stands in for org.vosk.LibVosk of the Vosk speech recogniser (com.alphacephei:vosk / vosk-android),
// which can't be had here. There is no native library to tell, so the level is only kept.
package org.vosk;

public class LibVosk {
    static volatile LogLevel level = LogLevel.WARNINGS;

    public static void setLogLevel(LogLevel value) {
        level = value;
    }
}
