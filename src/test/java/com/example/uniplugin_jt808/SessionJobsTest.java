/*
 * Runs the plugin's JT808 session end to end under Robolectric. Before each test, setUp starts a
 * Terminal on a free port that serves a 5000-byte recording and a small ini config, then connects
 * Simba's client to it. Each test sends commands and waits for the coded JSON results that come
 * back through the callback. The tests cover command replies, history video queries, config export
 * and import through an activity result, file deletion, and reconnecting after the terminal goes
 * away. A final test checks TCPModule's frame decoding and clientResponse's mapping of codes
 * directly.
 */
package com.example.uniplugin_jt808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.MediaStoreProvider;
import standin.Terminal;

/** The JT808 session jobs through Simba against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * Each test gets fresh files, which are removed afterwards, so the recording and config never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Harness h;
    private Terminal terminal;
    private File config;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        // The name holds the times 24-05-06 07:08:00 to 07:08:04, which the 0x9205 query later
        // reports back as startTime 24-05-06-07-08-00.
        File recording = tmp.newFile("1_240506070800_240506070804.h264");
        Files.write(recording.toPath(), new byte[5000]);
        config = tmp.newFile("UserCfg.ini");
        Files.write(config.toPath(), "[Net]\nServerIP=127.0.0.1\nPort=7000\n".getBytes(StandardCharsets.US_ASCII));
        // Port 0 lets Terminal take a free port; connect reads it back through terminal.port().
        terminal = new Terminal(0, Arrays.asList(recording, config)).start();
        connect();
    }

    @After
    public void tearDown() throws Exception {
        // The client is closed and Simba destroyed while the terminal still listens; the terminal
        // is closed last.
        h.simba.clientClose();
        h.simba.destroy();
        terminal.close();
    }

    private void connect() throws InterruptedException {
        JSONObject options = new JSONObject();
        options.put("ip", "127.0.0.1");
        options.put("port", String.valueOf(terminal.port()));
        h.simba.clientConnect(options, h.callback());
        // Code "0" carries msg "tcp connect success", the same mapping the last test checks
        // through clientResponse("0").
        assertEquals("tcp connect success", h.awaitCode("0", 5000).getString("msg"));
        // The plugin decodes each read as one reply: the first command waits, as a user would,
        // until the answer to the heartbeat sent on connect is in, so the two are not read together.
        Thread.sleep(500);
    }

    @Test
    public void commandRecordQueryAndClose() throws Exception {
        h.simba.clientSend(0x8F04, "$SYSTEMINFO");
        // The terminal's 0x8001 reply to 0x8F04 comes back as hex.
        assertTrue(h.awaitCode("200", 5000).getString("data").startsWith("7e8001"));

        // The window spans all of 24-05-06, so the one recording from 07:08:00 falls inside it and
        // the list has exactly one entry.
        JSONObject query = new JSONObject();
        query.put("logicalChannel", 1);
        query.put("startTime", "24-05-06-00-00-00");
        query.put("endTime", "24-05-06-23-59-59");
        query.put("alarmFlag", 0);
        query.put("resourceType", 0);
        query.put("streamType", 1);
        query.put("storageType", 0);
        h.simba.clientSend(0x9205, query);
        // The data of code 204 is a JSON array held as a string, so it is parsed here.
        JSONArray list = JSONArray.parseArray(h.awaitCode("204", 5000).getString("data"));
        assertEquals(1, list.size());
        assertEquals("24-05-06-07-08-00", list.getJSONObject(0).getString("startTime"));

        // A close made by hand yields code 500 with body "tcp close", just as a raw "501" maps in
        // the last test.
        h.simba.clientClose();
        assertEquals("tcp close", h.awaitCode("500", 5000).getString("body"));
    }

    @Test
    public void configExportThenDeleteFile() throws Exception {
        // 0x8F08 with an empty body asks for the config; the data of code 203 begins with the
        // terminal's file name.
        h.simba.clientSend(0x8F08, "");
        assertTrue(h.awaitCode("203", 5000).getString("data").startsWith("UserCfg.ini"));
        // The exported file can appear after 203 arrives, so waitForFiles polls the directory
        // instead of reading it at once.
        File dir = new File(MediaStoreProvider.root(), "Documents/MDVR/file");
        File[] exported = waitForFiles(dir);
        assertEquals(1, exported.length);
        // The saved name is UserCfg_ plus three two-digit groups, for example
        // UserCfg_07_08_04.ini.
        assertTrue(exported[0].getName().matches("UserCfg_\\d\\d_\\d\\d_\\d\\d\\.ini"));
        assertTrue(new String(Files.readAllBytes(exported[0].toPath()), StandardCharsets.US_ASCII).contains("ServerIP=127.0.0.1"));

        assertEquals(true, delete("file", exported[0].getName()));
        assertFalse(exported[0].exists());
        // Deleting a name that is already gone reports false rather than true.
        assertEquals(false, delete("file", exported[0].getName()));

        // Saving again under a name appends to that entry; writeFile returns the file it wrote.
        FileSystem fs = h.simba.fileSystem;
        // With append false the call creates Same.ini holding "a=1"; the next call, with append
        // true, adds "b=2" after it.
        fs.writeGBKFile("Same.ini", "a=1\n", fs.NEW_DIR_FILE_NAME, false, 1);
        fs.writeGBKFile("Same.ini", "b=2\n", fs.NEW_DIR_FILE_NAME, true, 1);
        assertEquals("a=1\nb=2\n", new String(Files.readAllBytes(new File(dir, "Same.ini").toPath()), StandardCharsets.US_ASCII));
        File other = fs.writeFile("Other.ini", "c=3\n", fs.NEW_DIR_FILE_NAME, false, 0);
        assertEquals("c=3\n", new String(Files.readAllBytes(other.toPath()), StandardCharsets.US_ASCII));

        // This video sits under the app's external Documents directory, not under the MediaStore
        // root, and delete with dir "videos" still finds it there.
        File video = new File(h.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MDVR/videos/AV1.mp4");
        video.getParentFile().mkdirs();
        assertTrue(video.createNewFile());
        assertEquals(true, delete("videos", "AV1.mp4"));
        assertFalse(video.exists());
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), and returns once the first listed file has
     * bytes, since a file can exist before it is written; otherwise the test fails.
     */
    private File[] waitForFiles(File dir) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0 && files[0].length() > 0) return files;
            Thread.sleep(20);
        }
        throw new AssertionError("nothing exported to " + dir);
    }

    private Object delete(String dir, String name) throws InterruptedException {
        JSONObject options = new JSONObject();
        options.put("dir", dir);
        options.put("fileName", name);
        h.simba.deleteFile(options, h.callback());
        // Takes the first callback value that is a Boolean, waiting at most 1000 ms; this is what
        // deleteFile reports.
        return h.await(r -> r instanceof Boolean, 1000);
    }

    @Test
    public void configImportIsAcceptedOrRefused() throws Exception {
        // The real config is imported first, and the only check is that code 202 arrives.
        pick(config);
        h.awaitCode("202", 5000);
        File notes = tmp.newFile("notes.ini");
        Files.write(notes.toPath(), "just some text\n".getBytes(StandardCharsets.US_ASCII));
        // Imports closer than 2 s apart are dropped.
        Thread.sleep(2100);
        pick(notes);
        h.awaitCode("202", 5000);
        // A plain text file is still acknowledged with 202, but it is then refused with code 205
        // and data 失败 ("failure").
        assertEquals("失败", h.awaitCode("205", 5000).getString("data"));
    }

    private void pick(File file) {
        h.simba.clientSend(0x8F07, "");
        // Robolectric records the ACTION_GET_CONTENT request instead of showing a picker; its
        // request code is fed back with RESULT_OK and the file's Uri, as if a user had chosen that
        // file.
        ShadowActivity.IntentForResult request = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        h.simba.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void lostTerminalIsRetriedThenReportedAndResumeReconnects() throws Exception {
        // The port is kept so that the new Terminal listens where the client keeps retrying.
        int port = terminal.port();
        terminal.close();
        // Losing the terminal first reports 500; retries follow, and once they all fail, 601 "tcp
        // reconnect fail" arrives within 40 s.
        h.awaitCode("500", 10000);
        assertEquals("tcp reconnect fail", h.awaitCode("601", 40000).getString("body"));
        terminal = new Terminal(port, Arrays.asList(config)).start();
        // A resume starts a fresh connect, which is answered with code 0 once the terminal is
        // back.
        h.simba.onActivityResume();
        h.awaitCode("0", 10000);
    }

    /** TCPModule's decoding of what the terminal sends, through a socket that sends chosen frames. */
    @Test
    public void replyDecodingAndResponseMapping() throws Exception {
        // JT808Module is used here only to build frames with packData and to turn them into hex.
        JT808Module jt = new JT808Module();
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0)) {
            TCPModule module = new TCPModule(h.app);
            // Each decoded result string is queued in got; "0" marks the finished connect.
            module.connect("127.0.0.1", server.getLocalPort(), got::add);
            try (Socket s = server.accept()) {
                assertEquals("0", got.poll(5, TimeUnit.SECONDS));
                OutputStream out = s.getOutputStream();
                // A reply to the heartbeat (0x0002) is swallowed; a later unknown reply comes as hex.
                out.write(jt.packData(0x8001, new byte[]{0, 1, 0, 2, 0}));
                out.flush();
                Thread.sleep(200);
                byte[] unknown = jt.packData(0x0F01, new byte[]{0x41});
                out.write(unknown);
                out.flush();
                // An unknown reply is passed on as the whole frame in lower-case hex.
                assertEquals(JT808Module.buf2hexString(unknown).toLowerCase(), got.poll(5, TimeUnit.SECONDS));
                // A frame with both flags but no valid content makes the module report 400.
                out.write(new byte[]{0x7E, 0x01, 0x02, 0x7E});
                out.flush();
                assertEquals("400", got.poll(5, TimeUnit.SECONDS));
                // The bad frame is not kept: the next good reply decodes on its own.
                Thread.sleep(200);
                out.write(unknown);
                out.flush();
                assertEquals(JT808Module.buf2hexString(unknown).toLowerCase(), got.poll(5, TimeUnit.SECONDS));
            }
            module.close();
        }

        // clientResponse is called directly here, without a connection, after the file system has
        // been initialised.
        h.simba.fileSystem.init(h.app);
        assertEquals("tcp connect success", h.simba.clientResponse("0").getString("msg"));
        assertEquals("500", h.simba.clientResponse("501").getString("code"));
        assertEquals("tcp close", h.simba.clientResponse("501").getString("body"));
        assertEquals("601", h.simba.clientResponse("601").getString("code"));
        // "204@[]" splits at the @ into code 204 and data "[]", with a fixed success msg.
        JSONObject list = h.simba.clientResponse("204@[]");
        assertEquals("204", list.getString("code"));
        assertEquals("[]", list.getString("data"));
        assertEquals("get history video list success", list.getString("msg"));
        // A string with no known code, such as "7e00", becomes code 200 with the string itself as
        // data.
        JSONObject plain = h.simba.clientResponse("7e00");
        assertEquals("200", plain.getString("code"));
        assertEquals("7e00", plain.getString("data"));
    }
}
