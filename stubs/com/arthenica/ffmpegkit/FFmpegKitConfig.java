// Stand-in for FFmpegKit (retired, not served): process-wide settings.
package com.arthenica.ffmpegkit;

public class FFmpegKitConfig {
    static volatile LogCallback logCallback;

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }
}
