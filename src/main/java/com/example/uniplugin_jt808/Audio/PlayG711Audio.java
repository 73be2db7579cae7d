/*
 * Owns one streaming 16 kHz mono 16-bit AudioTrack on the voice-call stream and feeds it either
 * raw PCM shorts or G711-A bytes decoded by G711AUtil.a2Pcm. initG711APlayAudioTrack must run
 * first, because isInited gates both play methods. release clears that flag before freeing the
 * track, so later writes return without touching it.
 */
package com.example.uniplugin_jt808.Audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * 播放G711-A格式音频的工具类
 */
public class PlayG711Audio {
    private static final String TAG = "PlayG711Audio";
    // 播放参数（固定）
    private static final int PLAY_SAMPLE_RATE = 16000;  // 16k采样率
    private static final int PLAY_CHANNEL = AudioFormat.CHANNEL_OUT_MONO; // 单声道
    private static final int PLAY_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 16位PCM

    private AudioTrack audioTrack;
    private boolean isInited = false;

    // 初始化播放轨
    public void initG711APlayAudioTrack() {
        // Once a track is playing, repeated calls do nothing, so a caller may init on every start.
        if (isInited) {
            return;
        }
        try {
            int bufferSize = AudioTrack.getMinBufferSize(PLAY_SAMPLE_RATE, PLAY_CHANNEL, PLAY_FORMAT);
            bufferSize *= 2; // 两倍最小缓冲

            audioTrack = new AudioTrack(
                    AudioManager.STREAM_VOICE_CALL, // 通话流
                    PLAY_SAMPLE_RATE,
                    PLAY_CHANNEL,
                    PLAY_FORMAT,
                    bufferSize,
                    AudioTrack.MODE_STREAM // 流模式
            );

            // play() starts at once so that stream-mode writes are output as they arrive. A track
            // that failed is released and nulled, which keeps the play methods' gate closed.
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                isInited = true;
                audioTrack.play();
                Log.d(TAG, "G711-A播放端初始化成功");
            } else {
                Log.e(TAG, "G711-A播放端初始化失败");
                audioTrack.release();
                audioTrack = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化播放端异常：", e);
            isInited = false;
        }
    }

    // 播放原始PCM数据
    public void playRawPcmData(short[] pcmData) {
        // In stream mode, write blocks until the samples fit in the track buffer, so this runs at
        // playback pace on the caller's thread.
        if (!isInited || audioTrack == null || pcmData == null || pcmData.length == 0) {
            return;
        }
        try {
            // 直接写入PCM数据
            audioTrack.write(pcmData, 0, pcmData.length);
        } catch (Exception e) {
            Log.e(TAG, "播放原始PCM数据异常：", e);
        }
    }

    // 解码G711-A数据并以PCM字节写入播放轨
    public void playG711AData(byte[] g711aData) {
        if (!isInited || audioTrack == null || g711aData == null || g711aData.length == 0) {
            return;
        }
        try {
            byte[] pcmBytes = shortToByteArray(G711AUtil.a2Pcm(g711aData));
            audioTrack.write(pcmBytes, 0, pcmBytes.length);
        } catch (Exception e) {
            Log.e(TAG, "播放G711-A数据异常：", e);
        }
    }

    // 小端序转换
    private byte[] shortToByteArray(short[] pcmShorts) {
        byte[] bytes = new byte[pcmShorts.length * 2];
        for (int i = 0; i < pcmShorts.length; i++) {
            // The low byte goes first: 0x1234 becomes 0x34, 0x12, and -2 (0xFFFE) becomes 0xFE,
            // 0xFF.
            bytes[i * 2] = (byte) (pcmShorts[i] & 0xFF);
            bytes[i * 2 + 1] = (byte) ((pcmShorts[i] >> 8) & 0xFF);
        }
        return bytes;
    }

    public void release() {
        isInited = false;
        if (audioTrack != null) {
            // stop() is called only while playing; release() follows in either case.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
            Log.d(TAG, "G711-A播放端资源释放成功");
        }
    }
}
