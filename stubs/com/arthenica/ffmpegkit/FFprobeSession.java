// Stand-in for FFmpegKit (retired, not served): one ffprobe run.
package com.arthenica.ffmpegkit;

public class FFprobeSession extends Session {
    FFprobeSession(String command) {
        super("ffprobe", command);
    }
}
