/*
 * Runs a local microphone loopback. startMicAudioCapture starts the AudioPlay and PlayG711Audio
 * players, opens a 16 kHz mono 16-bit AudioRecord and starts a worker thread that reads PCM and
 * writes it straight to PlayG711Audio's track. The volatile isCapturing flag is the only state
 * shared with that thread. close must follow a start to stop the thread, release the recorder and
 * then shut both players down.
 */
package com.example.uniplugin_jt808.Audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.example.uniplugin_jt808.AudioPlay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IntercomAudio {

    private String TAG = "intercomAudio";

    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    // 采样率
    private static final int SAMPLE_RATE = 16000;
    // 单声道
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;

    private AudioRecord audioRecord;
    private Thread captureThread;
    private volatile boolean isCapturing = false;
    private int bufferSizeInBytes;

    private AudioPlay audioPlay = new AudioPlay();

    private PlayG711Audio playG711Audio = new PlayG711Audio();

    /**
     * Both players are started before the recorder is checked, so they keep running when
     * initialization fails and the method returns early; close still stops them.
     */
    public void startMicAudioCapture() {
        audioPlay.startPlay();
        playG711Audio.initG711APlayAudioTrack();

        // 计算所需的音频缓冲区大小
        bufferSizeInBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

        // 初始化 AudioRecord 对象
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSizeInBytes * 2
        );

        // A recorder that failed to initialize is never started and isCapturing stays false, so no
        // capture thread exists for stopAudioCapture to join.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "音频采集初始化失败");
            return;
        }

        // 开始录音
        audioRecord.startRecording();
        // The flag is set before the thread starts, so the thread's first loop test already sees
        // true.
        isCapturing = true;

        // 启动音频捕获线程
        captureThread = new Thread(this::captureAudioData, "AudioCaptureThread");
        captureThread.start();
    }

    /**
     * The buffer matches the recorder's size, twice the minimum. read blocks until data arrives,
     * and isCapturing is tested again after each read, so the loop ends within one read of
     * stopAudioCapture.
     */
    private void captureAudioData() {
        byte[] buffer = new byte[bufferSizeInBytes * 2];
        while (isCapturing) {
            int readSize = audioRecord.read(buffer, 0, buffer.length);
            // These two codes skip the chunk and retry. Any other negative result is dropped by
            // the readSize > 0 test below.
            if (readSize == AudioRecord.ERROR_INVALID_OPERATION || readSize == AudioRecord.ERROR_BAD_VALUE) {
                continue;
            }
            if (readSize > 0) {
                handleAudioData(buffer, readSize);
            }
        }
    }

    private void handleAudioData(byte[] buffer, int readSize) {
        // 转换为 short 数组
        short[] shorts = new short[readSize / 2];
        // Each sample is two little-endian bytes, so readSize / 2 shorts are filled: 640 bytes
        // give 320 samples, which is 20 ms at 16 kHz.
        ByteBuffer.wrap(buffer, 0, readSize).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

        // 直接播放采集到的原始数据（16 kHz PCM）
        playG711Audio.playRawPcmData(shorts);
    }

    /**
     * The flag is cleared first so the loop ends after its current read, and stop() ends a read
     * that is waiting. The join then waits for the thread to finish before the recorder is
     * released. stop() is called only while recording, because AudioRecord throws
     * IllegalStateException otherwise.
     */
    private void stopAudioCapture() {
        isCapturing = false;
        if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        if (captureThread != null) {
            try {
                captureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            captureThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Capture stops first, so the thread no longer writes to the track when the track is released.
     */
    public void close() {
        stopAudioCapture();
        audioPlay.stopPlay();
        playG711Audio.release();
    }
}
