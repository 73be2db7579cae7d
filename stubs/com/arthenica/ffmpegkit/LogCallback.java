// Stand-in for FFmpegKit (retired, not served): receives every log line.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
