// Stand-in for FFmpegKit (retired, not served): runs Debian's ffmpeg with the command's arguments.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(command);
        Thread thread = new Thread(() -> {
            session.run();
            if (callback != null) callback.apply(session);
        }, "ffmpeg-session");
        thread.start();
        return session;
    }
}
