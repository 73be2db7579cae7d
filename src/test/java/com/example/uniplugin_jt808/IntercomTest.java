/*
 * Drives Simba's intercom under Robolectric through Harness, with MediaJobsTest's AudioTrack
 * shadow recording the samples written to it. setUp builds a fresh Harness for each test, and
 * tearDown destroys Simba afterwards. One test opens and closes the intercom, checking the
 * foreground service start and stop, the ok and status callbacks, and the audio mode; one feeds a
 * fixed microphone sample into the loopback path; one checks the two 602 refusals.
 */
package com.example.uniplugin_jt808;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

/** openIntercom / closeIntercom through Simba with the engine stand-in (ShadowSimbaIntercom). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaJobsTest.RecordingAudioTrack.class)
public class IntercomTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        // Runs after every test, including the loopback test, which has already called destroy
        // itself.
        h.simba.destroy();
    }

    /**
     * closeIntercom is called with a null pushUrl, and the open/close test expects 200 from it all
     * the same.
     */
    private static JSONObject options(String push) {
        JSONObject o = new JSONObject();
        o.put("ch", 1);
        o.put("pushUrl", push);
        o.put("playUrl", "rtmp://127.0.0.1/live/play");
        return o;
    }

    @Test
    public void openReportsStatusInTheForegroundThenCloseRestores() throws Exception {
        AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        h.simba.openIntercom(options("rtmp://127.0.0.1/live/push"), h.callback());
        // Robolectric only records a started service; the test waits for the intent, then builds
        // and starts the service itself.
        h.until(() -> shadowOf(h.app).peekNextStartedService() != null, 2000);
        Intent start = shadowOf(h.app).getNextStartedService();
        assertEquals(IntercomForegroundService.class.getName(), start.getComponent().getClassName());
        ServiceController<IntercomForegroundService> service =
                Robolectric.buildService(IntercomForegroundService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // The result whose msg is "ok" must carry code "200"; the status message that follows must
        // name channel 1, the ch given in options.
        assertEquals("200", ((JSONObject) h.await(r -> "ok".equals(((JSONObject) r).getString("msg")), 3000)).getString("code"));
        JSONObject status = (JSONObject) h.await(r -> "status".equals(((JSONObject) r).getString("type")), 2000);
        assertEquals(1, status.getIntValue("channel"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        h.simba.closeIntercom(options(null), h.callback());
        h.awaitCode("200", 1000);
        // getNextStoppedService removes the intent it returns, so the one-element array keeps it
        // out of the lambda for the asserts below.
        Intent[] stopped = new Intent[1];
        h.until(() -> (stopped[0] = shadowOf(h.app).getNextStoppedService()) != null, 2000);
        assertEquals(IntercomForegroundService.class.getName(), stopped[0].getComponent().getClassName());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void micLoopbackPlaysTheCapturedPcmAt16kHzUntilDestroy() throws Exception {
        // The microphone gives the sample 1000 (little-endian) again and again; A-law has no such value.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Bytes are written in pairs, so an odd size leaves the last byte untouched; size
                // 4 gives E8 03 E8 03, two samples of 3 × 256 + 232 = 1000.
                for (int i = 0; i + 1 < size; i += 2) {
                    data[offset + i] = (byte) 0xE8;
                    data[offset + i + 1] = 0x03;
                }
                // Every read reports a full buffer, so capture never stalls.
                return size;
            }
        });
        try {
            MediaJobsTest.RecordingAudioTrack.written.clear();
            // intercom() is called on the test thread, the same direct call the host makes.
            h.simba.intercom();
            // Seeing 1000 among the written shorts means the captured PCM reached the AudioTrack
            // unchanged.
            h.until(() -> MediaJobsTest.RecordingAudioTrack.written.contains((short) 1000), 2000);
            AudioTrack track = MediaJobsTest.RecordingAudioTrack.last;
            assertEquals(16000, track.getSampleRate());
            h.simba.destroy();
            // The track must be released by destroy, which leaves it uninitialized.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        } finally {
            // Cleared in finally so the fixed source cannot leak into later tests.
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void emptyPushUrlOrDeniedMicrophoneAnswer602() throws Exception {
        h.simba.openIntercom(options(""), h.callback());
        // An empty pushUrl is refused with code 602 before any permission request is made.
        assertEquals("pushUrl 为空", h.awaitCode("602", 1000).getString("msg"));

        // Revokes a permission Harness granted, so openIntercom has to ask for it.
        shadowOf(h.app).denyPermissions("android.permission.RECORD_AUDIO");
        h.simba.openIntercom(options("rtmp://127.0.0.1/live/push"), h.callback());
        h.until(() -> shadowOf(h.activity).getLastRequestedPermission() != null, 1000);
        ShadowActivity.PermissionsRequest request = shadowOf(h.activity).getLastRequestedPermission();
        assertEquals("android.permission.RECORD_AUDIO", request.requestedPermissions[0]);
        // The test answers the request as the system would, refusing it, which must produce a
        // second 602 with the microphone message.
        h.simba.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("麦克风权限被拒绝", h.awaitCode("602", 1000).getString("msg"));
    }
}
