// Stands in for org.vosk.LogLevel of the Vosk speech recogniser (com.alphacephei:vosk / vosk-android),
// which can't be had here: no package runs on both machines and no speech model can be fetched.
// Only the level the app sets.
package org.vosk;

public enum LogLevel {
    WARNINGS
}
