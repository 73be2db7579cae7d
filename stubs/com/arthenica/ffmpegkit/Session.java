// Stand-in for FFmpegKit (retired, not served): runs the named Debian program (ffmpeg or ffprobe) on
// the command's arguments and keeps what it prints as logs, also handing each line to the log callback.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Session {
    private static final Pattern LEVEL_TAG =
            Pattern.compile("\\[(quiet|panic|fatal|error|warning|info|verbose|debug|trace)\\] ");

    private final String program;
    private final String command;
    private final StringBuilder logs = new StringBuilder();
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;

    Session(String program, String command) {
        this.program = program;
        this.command = command;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }

    public String getAllLogsAsString() {
        synchronized (logs) {
            return logs.toString();
        }
    }

    void run() {
        List<String> args = new ArrayList<>();
        args.add(program);
        args.addAll(splitArguments(command));
        // The "level" flag tags each line with its level; the program reads only its first log
        // level option, so the flag joins that option or stands as one of its own.
        int level = Math.max(args.indexOf("-v"), args.indexOf("-loglevel"));
        if (level > 0 && level + 1 < args.size()) {
            args.set(level + 1, "level+" + args.get(level + 1));
        } else {
            args.add(1, "-loglevel");
            args.add(2, "+level");
        }
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    addLog(line);
                }
            }
            returnCode = new ReturnCode(process.waitFor());
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
        }
    }

    private void addLog(String line) {
        Level level = Level.AV_LOG_INFO;
        Matcher m = LEVEL_TAG.matcher(line);
        if (m.find()) {
            level = Level.valueOf("AV_LOG_" + m.group(1).toUpperCase(Locale.ROOT));
            line = line.substring(0, m.start()) + line.substring(m.end());
        }
        synchronized (logs) {
            logs.append(line).append('\n');
        }
        LogCallback callback = FFmpegKitConfig.logCallback;
        if (callback != null) callback.apply(new Log(level, line));
    }

    /** Splits a command line on spaces; single or double quotes keep spaces inside an argument. */
    static List<String> splitArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) args.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) args.add(current.toString());
        return args;
    }
}
