// Stand-in for FFmpegKit (retired, not served): one ffmpeg run.
package com.arthenica.ffmpegkit;

public class FFmpegSession extends Session {
    FFmpegSession(String command) {
        super("ffmpeg", command);
    }
}
