package com.example.uniplugin_jt808;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.example.uniplugin_jt808.Audio.AlawDecider;
import com.example.uniplugin_jt808.Server.PacketSplitter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.MediaStoreProvider;
import standin.Terminal;

/** Live video and audio, playback and download through Simba with the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaJobsTest.RecordingAudioTrack.class)
public class MediaJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File video;
    private static File audio;
    private static File withRepeat;

    /** Keeps the PCM that the plugin writes to any AudioTrack, and the last track written to. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        static final List<Short> written = Collections.synchronizedList(new ArrayList<>());
        static volatile AudioTrack last;
        @RealObject
        AudioTrack real;

        @Implementation
        protected int write(short[] data, int offset, int size) {
            for (int i = 0; i < size; i++) written.add(data[offset + i]);
            last = real;
            return size;
        }
    }

    private Harness h;
    private Terminal terminal;

    /** A 2 s recording on channel 1 (H.264 and G.711A); channel 3 repeats one of its frames. */
    @BeforeClass
    public static void makeRecordings() throws Exception {
        File dir = tmp.getRoot();
        video = new File(dir, "1_240506070800_240506070802.h264");
        audio = new File(dir, "1_240506070800_240506070802.g711a");
        ffmpeg("-f lavfi -i testsrc=size=160x120:rate=25 -t 2 -c:v libx264 -g 25 -bf 0 -pix_fmt yuv420p -f h264 " + video);
        ffmpeg("-f lavfi -i sine=frequency=440:sample_rate=8000 -t 2 -f alaw -ar 8000 -ac 1 " + audio);
        List<byte[]> frames = Terminal.videoFrames(Files.readAllBytes(video.toPath()));
        ByteArrayOutputStream repeated = new ByteArrayOutputStream();
        for (int i = 0; i < frames.size(); i++) {
            repeated.write(frames.get(i));
            if (i == 1) repeated.write(frames.get(i));
        }
        withRepeat = new File(dir, "3_240506070800_240506070802.h264");
        Files.write(withRepeat.toPath(), repeated.toByteArray());
    }

    private static void ffmpeg(String args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
        cmd.addAll(Arrays.asList(args.split(" ")));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    private void start() throws Exception {
        h = new Harness();
        terminal = new Terminal(0, Arrays.asList(video, withRepeat)).start();
        JSONObject options = new JSONObject();
        options.put("ip", "127.0.0.1");
        options.put("port", String.valueOf(terminal.port()));
        h.simba.clientConnect(options, h.callback());
        h.awaitCode("0", 5000);
    }

    @After
    public void tearDown() throws Exception {
        if (h == null) return;
        h.simba.serverClose();
        h.simba.dowloadVideoClose();
        h.simba.clientClose();
        h.simba.destroy();
        terminal.close();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private JSONObject serverCreate(int port, int channel) throws InterruptedException {
        JSONObject options = new JSONObject();
        options.put("ip", "127.0.0.1");
        options.put("port", String.valueOf(port));
        options.put("channel", String.valueOf(channel));
        h.simba.serverCreate(options, h.callback());
        return h.awaitCode("0", 5000);
    }

    /** Results until none has come for quietMs. */
    private List<JSONObject> drain(long quietMs) throws InterruptedException {
        List<JSONObject> all = new ArrayList<>();
        try {
            while (true) all.add((JSONObject) h.await(r -> r instanceof JSONObject, quietMs));
        } catch (AssertionError quiet) {
            return all;
        }
    }

    @Test
    public void liveVideoPushesFramesDropsARepeatAndServersStop() throws Exception {
        start();
        int port = freePort();
        assertEquals("tcp server success", serverCreate(port, 3).getString("msg"));
        List<JSONObject> pushed = drain(1500);
        int frames = Terminal.videoFrames(Files.readAllBytes(video.toPath())).size();
        assertEquals(frames, pushed.size());
        for (JSONObject p : pushed) {
            assertEquals("200", p.getString("code"));
            assertEquals("98", p.getString("streamType"));
            assertTrue(p.getString("msg").startsWith("00000001"));
        }

        int other = freePort();
        serverCreate(other, 1);
        JSONObject stop = new JSONObject();
        stop.put("port", port);
        h.simba.serverStop(stop, h.callback());
        assertEquals("1", h.awaitCode("1", 2000).getString("code"));
        stop.put("port", 1);
        h.simba.serverStop(stop, h.callback());
        h.awaitCode("0", 2000);
        h.simba.serverClose();
        Thread.sleep(300);
        try (Socket s = new Socket("127.0.0.1", other)) {
            fail("server on " + other + " still accepts");
        } catch (ConnectException closed) {
            // serverClose closed it
        }
    }

    @Test
    public void aNewPushConnectionTakesOverFromTheOldOne() throws Exception {
        start();
        int port = freePort();
        serverCreate(port, 2); // channel 2 has no recording: only the sockets below push
        try (Socket first = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port)) {
            Thread.sleep(300);
            first.close();
            Thread.sleep(300);
            second.getOutputStream().write(Terminal.mediaPacket(98, 2, 0, 1L, new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}));
            second.getOutputStream().flush();
            assertEquals("0000000165010203", h.awaitCode("200", 3000).getString("msg").toLowerCase());
        }
    }

    @Test
    public void liveAudioOfOneChannelIsDecodedToTheAudioTrack() throws Exception {
        start();
        RecordingAudioTrack.written.clear();
        serverCreate(freePort(), 1);
        JSONObject toggle = new JSONObject();
        toggle.put("isOpenListen", true);
        toggle.put("ch", 1);
        h.simba.toggleAudioService(toggle, h.callback());
        JSONObject on = h.awaitCode("200", 2000);
        assertEquals("G711A", on.getString("audioFormat"));
        for (int i = 0; i < 100 && RecordingAudioTrack.written.size() < 320; i++) Thread.sleep(20);
        assertTrue(RecordingAudioTrack.written.size() >= 320);
        short[] first = new short[320];
        for (int i = 0; i < 320; i++) first[i] = RecordingAudioTrack.written.get(i);
        // What reached the track is one 40 ms G.711A packet of the recording, decoded.
        byte[] g711 = Files.readAllBytes(audio.toPath());
        boolean found = false;
        for (int k = 0; k + 320 <= g711.length && !found; k += 320) {
            found = Arrays.equals(first, AlawDecider.decode(Arrays.copyOfRange(g711, k, k + 320)));
        }
        assertTrue(found);

        toggle.put("isOpenListen", false);
        h.simba.toggleAudioService(toggle, h.callback());
        assertEquals(0, h.awaitCode("200", 2000).getIntValue("channel"));
        h.simba.serversAudioStop(new JSONObject(), h.callback());
        h.awaitCode("1", 2000);
    }

    private JSONObject recordRequest(int port, int channel, boolean download, String end, String size) {
        JSONObject o = new JSONObject();
        o.put("status", download);
        o.put("serverIP", "127.0.0.1");
        o.put("tcpPort", port);
        o.put("udpPort", port);
        o.put("logicalChannel", channel);
        o.put("storageType", 0);
        o.put("playbackMode", 0);
        o.put("playbackSpeed", download ? 255 : 1);
        o.put("startTime", "24-05-06-07-08-00");
        o.put("endTime", end);
        o.put("fileSize", size);
        return o;
    }

    @Test
    public void playbackPushesFramesTogglesAudioAndReleasesOnClose() throws Exception {
        start();
        h.simba.dowloadVideoFile(recordRequest(freePort(), 1, false, "24-05-06-07-08-02", "1 KB"), h.callback());
        h.awaitCode("0", 5000);
        assertTrue(h.awaitCode("200", 5000).getString("msg").startsWith("00000001"));
        JSONObject toggle = new JSONObject();
        toggle.put("isOpenListen", false);
        h.simba.togglePlaybackAudio(toggle, h.callback());
        h.awaitCode("200", 2000);
        toggle.put("isOpenListen", true);
        h.simba.togglePlaybackAudio(toggle, h.callback());
        h.awaitCode("200", 2000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        h.simba.dowloadVideoClose();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf((WifiManager) h.app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        h.simba.togglePlaybackAudio(toggle, h.callback());
        assertEquals("no playback server", h.awaitCode("400", 2000).getString("msg"));
    }

    private String recordingSize() {
        return JT808Module.convertFileSize(video.length() + audio.length());
    }

    @Test
    public void downloadReportsProgressThenSavesAnMp4ToTheGallery() throws Exception {
        start();
        h.simba.dowloadVideoFile(recordRequest(freePort(), 1, true, "24-05-06-07-08-02", recordingSize()), h.callback());
        h.awaitCode("0", 5000);
        int progress = Integer.parseInt(h.awaitCode("200", 5000).getString("msg"));
        assertTrue(progress >= 1 && progress <= 99);
        Notification n = shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("%"));
        h.await(r -> "102".equals(((JSONObject) r).getString("msg")), 10000);
        h.await(r -> "100".equals(((JSONObject) r).getString("msg")), 30000);

        String name = "AV1_240506-070800_240506-070802.mp4";
        File mp4 = new File(h.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MDVR/videos/" + name);
        assertTrue(ReturnCode.isSuccess(FFprobeKit.execute("-v error -show_streams " + mp4).getReturnCode()));
        File gallery = new File(MediaStoreProvider.root(), "Movies/MDVR/" + name);
        assertEquals(mp4.length(), gallery.length());
        assertFalse(new File(mp4.getParentFile(), "AV1_240506-070800_240506-070802.h264").exists());
    }

    @Test
    public void downloadThatEndsShortOfTheRequestIsIncomplete() throws Exception {
        start();
        h.simba.dowloadVideoFile(recordRequest(freePort(), 1, true, "24-05-06-07-09-00", "1 MB"), h.callback());
        h.await(r -> "102".equals(((JSONObject) r).getString("msg")), 10000);
        h.await(r -> "101".equals(((JSONObject) r).getString("msg")), 30000);
    }

    @Test
    public void stopActionOfTheDownloadNotificationEndsTheDownload() throws Exception {
        start();
        // Channel 2 has no recording, so the download waits for the terminal.
        h.simba.dowloadVideoFile(recordRequest(freePort(), 2, true, "24-05-06-07-08-02", "1 KB"), h.callback());
        h.awaitCode("0", 5000);
        Intent started = shadowOf(h.app).getNextStartedService();
        assertEquals(TcpForegroundService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(TcpForegroundService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull(n);
        n.actions[0].actionIntent.send();
        h.until(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 2000);
    }

    @Test
    public void destroyDuringADownloadReleasesTheWakeLocks() throws Exception {
        start();
        h.simba.dowloadVideoFile(recordRequest(freePort(), 2, true, "24-05-06-07-08-02", "1 KB"), h.callback());
        h.awaitCode("0", 5000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        h.simba.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void packetSplitterJoinsCutPacketsAndSplitsGluedOnes() {
        byte[] a = Terminal.mediaPacket(98, 1, 0, 1714979280000L, new byte[]{1, 2, 3});
        byte[] b = Terminal.mediaPacket(6, 1, 3, 1714979280040L, new byte[]{4, 5});
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        List<PacketSplitter.PacketInfo> got = new ArrayList<>();
        PacketSplitter splitter = new PacketSplitter();
        splitter.splitPacketsByDelimiter(both, 0, 10, got::add);
        assertTrue(got.isEmpty());
        splitter.splitPacketsByDelimiter(both, 10, both.length - 10, got::add);
        assertEquals(2, got.size());
        assertEquals(98, got.get(0).loadType);
        assertEquals("I帧", got.get(0).dataType);
        assertEquals(1714979280000L, got.get(0).time);
        assertArrayEquals(new byte[]{1, 2, 3}, got.get(0).streamData);
        assertEquals("音频帧", got.get(1).dataType);
        assertArrayEquals(new byte[]{4, 5}, got.get(1).streamData);

        // A header whose length is out of range is skipped alone; the packet after it still comes.
        byte[] bad = Terminal.mediaPacket(98, 1, 0, 0L, new byte[0]);
        Arrays.fill(bad, 19, 23, (byte) 0xFF);
        byte[] badThenA = new byte[bad.length + a.length];
        System.arraycopy(bad, 0, badThenA, 0, bad.length);
        System.arraycopy(a, 0, badThenA, bad.length, a.length);
        got.clear();
        new PacketSplitter().splitPacketsByDelimiter(badThenA, 0, badThenA.length, got::add);
        assertEquals(1, got.size());
        assertArrayEquals(new byte[]{1, 2, 3}, got.get(0).streamData);
    }

    @Test
    public void parseSizeToBytesReadsUnits() {
        assertEquals(67 * 1024 + 20, TCPServer.parseSizeToBytes("67.02 KB"));
        assertEquals((long) (1.16 * 1024 * 1024 * 1024), TCPServer.parseSizeToBytes("1.16GB"));
        assertEquals(512, TCPServer.parseSizeToBytes("512 B"));
        assertEquals(-1, TCPServer.parseSizeToBytes(""));
        assertEquals(-1, TCPServer.parseSizeToBytes("MB"));
    }
}
