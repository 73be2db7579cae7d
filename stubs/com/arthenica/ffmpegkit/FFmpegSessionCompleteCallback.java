// Stand-in for FFmpegKit (retired, not served): called when an asynchronous ffmpeg run ends.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
