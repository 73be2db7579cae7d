package com.example.uniplugin_jt808;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.example.uniplugin_jt808.Utils.MultiThreadDownloader;
import standin.Terminal;

/** The phone-side jobs through Simba, and the classes that callers use directly. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Harness h;
    private HttpServer web;
    private byte[] video;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        File clip = tmp.newFile("clip.h264");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=15", "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "h264",
                clip.getPath()).inheritIO().start().waitFor());
        video = Files.readAllBytes(clip.toPath());
        // A small web server with ranges, as the downloads expect.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp4") ? video : path.endsWith(".ini") ? "a=1\n".getBytes() : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && path.startsWith("/flaky") && !range.startsWith("bytes=0-")) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            int from = 0;
            int to = body.length - 1;
            if (range != null) {
                String[] r = range.substring(6).split("-");
                from = Integer.parseInt(r[0]);
                to = Integer.parseInt(r[1]);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            exchange.getResponseBody().write(body, from, to - from + 1);
            exchange.close();
        });
        web.start();
    }

    @After
    public void tearDown() {
        h.simba.destroy();
        web.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    @Test
    public void bleScanReportsTargetMacsAndStops() throws Exception {
        h.simba.endBluetooth(new JSONObject(), h.callback());
        assertEquals("蓝牙未开启", h.awaitCode("500", 1000).getString("msg"));

        shadowOf(h.app).denyPermissions("android.permission.BLUETOOTH");
        h.simba.startBluetooth(new JSONObject(), h.callback());
        assertTrue(Arrays.asList(shadowOf(h.activity).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.BLUETOOTH_SCAN"));
        shadowOf(h.app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
        h.simba.startBluetooth(new JSONObject(), h.callback());
        BluetoothAdapter adapter = ((BluetoothManager) h.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("02:00:00:00:00:01"),
                ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -50, 0);
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        h.await(r -> "02:00:00:00:00:01".equals(((JSONObject) r).getString("body")), 6000);
        // Unseen for more than 5 s, the device is no longer reported.
        h.await(r -> "".equals(((JSONObject) r).getString("body")), 9000);
        h.simba.endBluetooth(new JSONObject(), h.callback());
        assertEquals("蓝牙关闭成功", ((JSONObject) h.await(r -> ((JSONObject) r).containsKey("msg")
                && ((JSONObject) r).getString("msg").startsWith("蓝牙关闭"), 1000)).getString("msg"));
    }

    @Test
    public void wifiNameMonitorAddressAndHotspotRequest() throws Exception {
        h.simba.getWifi(h.callback());
        assertEquals("MDVR-TEST", ((JSONObject) h.await(r -> true, 1000)).getString("wifiName"));

        h.simba.startWifiMonitor(h.callback());
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        h.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, off));
        assertEquals(true, ((JSONObject) h.await(r -> true, 1000)).getBoolean("disconnected"));
        h.simba.stopWifiMonitor();
        h.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, off));

        h.simba.getAddress(h.callback());
        assertEquals("127.0.0.1", ((JSONObject) h.await(r -> ((JSONObject) r).containsKey("address"), 1000)).getString("address"));
        assertTrue(h.results.isEmpty());

        shadowOf(h.app).grantPermissions("android.permission.CHANGE_NETWORK_STATE");
        AppOpsManager ops = (AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE);
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        h.simba.wifiAutoConnection();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(h.activity).getNextStartedActivityForResult().intent.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        h.simba.wifiAutoConnection();
        ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // The process is bound to the requested network while it lasts.
        Network network = ShadowNetwork.newInstance(7);
        ConnectivityManager.NetworkCallback request = shadowOf(cm).getNetworkCallbacks().iterator().next();
        request.onAvailable(network);
        assertEquals(network, cm.getBoundNetworkForProcess());
        request.onLost(network);
        assertNull(cm.getBoundNetworkForProcess());
    }

    private static String get(String url, int[] code) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        code[0] = c.getResponseCode();
        try (InputStream in = code[0] == 200 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void httpServesIndexOnceStarted() throws Exception {
        ShadowLog.clear();
        h.simba.startHttp();
        int[] code = new int[1];
        String index = null;
        for (int i = 0; i < 100 && index == null; i++) {
            try {
                index = get("http://127.0.0.1:19050/", code);
            } catch (java.net.ConnectException notYet) {
                Thread.sleep(20);
            }
        }
        assertEquals(200, code[0]);
        assertTrue(index.contains("<h1>MDVR</h1>"));
        assertTrue(get("http://127.0.0.1:19050/index.html?v=1", code).contains("<h1>MDVR</h1>"));
        assertEquals(200, code[0]);
        get("http://127.0.0.1:19050/nothing.js", code);
        assertEquals(404, code[0]);
        h.simba.startHttp();
        Thread.sleep(300);
        assertEquals(1, ShadowLog.getLogsForTag("Simba").stream()
                .filter(l -> l.msg.contains("本地资源服务器已启动")).count());
    }

    private JSONObject download(String path) throws InterruptedException {
        JSONObject o = new JSONObject();
        o.put("url", url(path));
        h.simba.dowloadNetWorkFile(o, h.callback());
        return (JSONObject) h.await(r -> !((JSONObject) r).getString("msg").startsWith("下载中"), 10000);
    }

    @Test
    public void networkDownloadSavesVideosAndFilesApartAndFailsOn404() throws Exception {
        File dir = new File(h.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MDVR");
        assertEquals("success", download("/clip.mp4").getString("msg"));
        assertArrayEquals(video, Files.readAllBytes(new File(dir, "videos/clip.mp4").toPath()));
        assertEquals("success", download("/cfg.ini").getString("msg"));
        assertTrue(new File(dir, "file/cfg.ini").exists());
        JSONObject missing = download("/missing.txt");
        assertEquals("500", missing.getString("code"));
    }

    @Test
    public void snCodeBrowserAndImagePick() throws Exception {
        JSONObject sn = new JSONObject();
        sn.put("sn", "ABC123");
        h.simba.encodeSNCode(sn, h.callback());
        assertEquals(6, h.awaitCode("200", 1000).getString("license").length());
        sn.put("sn", "");
        h.simba.encodeSNCode(sn, h.callback());
        h.awaitCode("404", 1000);

        JSONObject page = new JSONObject();
        page.put("url", "https://example.com/");
        h.simba.openUrlInBrower(page, h.callback());
        h.awaitCode("400", 1000);
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        h.simba.openUrlInBrower(page, h.callback());
        h.awaitCode("200", 1000);

        File image = tmp.newFile("photo.jpg");
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        h.simba.pickImage(new JSONObject(), h.callback());
        ShadowActivity.IntentForResult request = shadowOf(h.activity).getNextStartedActivityForResult();
        h.simba.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        String copied = h.awaitCode("200", 2000).getJSONArray("tempFilePaths").getString(0);
        assertTrue(copied.startsWith(h.app.getCacheDir().getPath()));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(copied).toPath()));
        h.simba.pickImage(new JSONObject(), h.callback());
        request = shadowOf(h.activity).getNextStartedActivityForResult();
        h.simba.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        h.awaitCode("-1", 1000);
        // Another module's result is left alone.
        h.simba.onActivityResult(4242, Activity.RESULT_OK, null);
    }

    @Test
    public void webSocketServerGreetsAndAnswers() throws Exception {
        WSServer server = new WSServer(0);
        server.start();
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        for (int i = 0; i < 100 && server.getPort() == 0; i++) Thread.sleep(20);
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + server.getPort())) {
            public void onOpen(ServerHandshake handshake) { }
            public void onMessage(String message) { got.add(message); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception ex) { }
        };
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        assertEquals("我是服务端ws", got.poll(5, TimeUnit.SECONDS));
        client.send("hello");
        assertEquals("echo 我是服务端ws", got.poll(5, TimeUnit.SECONDS));
        client.closeBlocking();
        server.stop();
    }

    @Test
    public void multiThreadDownloaderMergesFourRanges() throws Exception {
        File dir = tmp.newFolder("sdcard");
        MultiThreadDownloader.FileSystem sdcard = new MultiThreadDownloader.FileSystem() {
            @Override
            public File getDirPath(String fileName, String dirName) {
                File d = new File(dir, dirName);
                d.mkdirs();
                return new File(d, fileName);
            }
        };
        new MultiThreadDownloader(sdcard).download(url("/clip.mp4"));
        File merged = new File(dir, "video/clip.mp4");
        for (int i = 0; i < 200 && !(merged.length() == video.length && !new File(dir, "video/temp_clip.mp4").exists()); i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(video, Files.readAllBytes(merged.toPath()));

        // A range that fails leaves no merged file.
        new MultiThreadDownloader(sdcard).download(url("/flaky.mp4"));
        File flaky = new File(dir, "video/temp_flaky.mp4");
        for (int i = 0; i < 200 && !(flaky.exists() && flaky.list().length == 4); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        assertFalse(new File(dir, "video/flaky.mp4").exists());
    }

    @Test
    public void h264ToMp4ConversionsWriteMp4Files() throws Exception {
        File out = new File(tmp.getRoot(), "frame.mp4");
        byte[] frame = Terminal.videoFrames(video).get(0);
        new VideoToAlbumSaver(h.app).convert(JT808Module.buf2hexString(frame), out.getPath());
        assertTrue(out.length() >= frame.length);

        FileDownloader downloader = new FileDownloader();
        downloader.setContext(h.app);
        File videos = new File(h.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MDVR/videos");
        videos.mkdirs();
        Files.write(new File(videos, "rec.h4").toPath(), video);
        downloader.getH264FileBytes("rec");
        File mp4 = new File(videos, "rec.mp4");
        h.until(() -> !new File(videos, "rec.h4").exists(), 10000);
        assertTrue(com.arthenica.ffmpegkit.ReturnCode.isSuccess(
                com.arthenica.ffmpegkit.FFprobeKit.execute("-v error -show_streams " + mp4).getReturnCode()));
    }
}
