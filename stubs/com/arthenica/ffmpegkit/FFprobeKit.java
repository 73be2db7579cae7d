// Stand-in for FFmpegKit (retired, not served): runs Debian's ffprobe with the command's arguments.
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    public static FFprobeSession execute(String command) {
        FFprobeSession session = new FFprobeSession(command);
        session.run();
        return session;
    }
}
