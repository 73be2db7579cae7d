// Stand-in for libsimbaintercom, the native VoIP engine behind SimbaIntercom (a VoIP engine is not
// rebuilt): a Robolectric shadow, registered in robolectric.properties, that skips loading the
// library and keeps one session per handle. It checks both URLs, reports "connecting" and "running"
// on start and "stopped" on stop to the status listener, and carries no audio.
package com.brameto.voip;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SimbaIntercom.class)
public class ShadowSimbaIntercom {
    private static final List<String> SCHEMES = Arrays.asList("rtmp", "rtmps", "rtsp", "srt", "webrtc", "http", "https");
    private static final AtomicLong nextHandle = new AtomicLong();
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static volatile int logLevel;

    /** One engine instance: its listener, whether it runs, and its downlink denoise level. */
    private static final class Session {
        volatile SimbaStatusListener listener;
        volatile boolean running;
        volatile int denoise;
        String push;
        String play;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // The real class loads libsimbaintercom here.
    }

    @Implementation
    protected static String nativeVersion() {
        return "stand-in 1.0 (log level " + logLevel + ")";
    }

    @Implementation
    protected static void nativeSetLogLevel(int lvl) {
        logLevel = lvl;
    }

    @Implementation
    protected long nativeCreate() {
        long handle = nextHandle.incrementAndGet();
        sessions.put(handle, new Session());
        return handle;
    }

    @Implementation
    protected void nativeDestroy(long h) {
        nativeStop(h);
        sessions.remove(h);
    }

    @Implementation
    protected void nativeSetStatusListener(long h, SimbaStatusListener l) {
        Session s = sessions.get(h);
        if (s != null) s.listener = l;
    }

    @Implementation
    protected SimbaVoipResult nativeStart(long h, String push, String play) {
        Session s = sessions.get(h);
        if (s == null) return new SimbaVoipResult(404, "no such session");
        if (!validUrl(push)) return new SimbaVoipResult(400, "bad pushUrl: " + push);
        if (!validUrl(play)) return new SimbaVoipResult(400, "bad playUrl: " + play);
        s.push = push;
        s.play = play;
        report(s, "connecting");
        s.running = true;
        report(s, "running");
        return new SimbaVoipResult(200, "ok");
    }

    @Implementation
    protected void nativeStop(long h) {
        Session s = sessions.get(h);
        if (s == null || !s.running) return;
        s.running = false;
        report(s, "stopped");
    }

    @Implementation
    protected boolean nativeIsRunning(long h) {
        Session s = sessions.get(h);
        return s != null && s.running;
    }

    @Implementation
    protected void nativeSetDownlinkDenoise(long h, int db) {
        Session s = sessions.get(h);
        if (s != null) s.denoise = db;
    }

    private static boolean validUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URI uri = new URI(url);
            return uri.getScheme() != null && SCHEMES.contains(uri.getScheme().toLowerCase())
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private static void report(Session s, String state) {
        SimbaStatusListener l = s.listener;
        if (l != null) {
            l.onStatus(state, "{\"push\":\"" + s.push + "\",\"play\":\"" + s.play + "\",\"denoise\":" + s.denoise + "}");
        }
    }
}
