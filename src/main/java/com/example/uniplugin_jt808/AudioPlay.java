/*
 * Decodes A-law audio bytes to 16-bit PCM with AlawDecider and streams them to an 8 kHz mono
 * AudioTrack on the voice-call stream. startPlay must come first: it sets isPlaying and builds the
 * track, and every play path returns early while that flag is false. playAudioPacket takes the
 * stream bytes out of a PacketSplitter packet and passes them to playAudioByte. playAudioByte
 * validates the PCM, rebuilds the track if it is not playing, writes the samples, and reacts to
 * the write count by writing up to 512 silent samples. stopPlay releases the track and the silence
 * buffer, so a later startPlay builds both again.
 */
package com.example.uniplugin_jt808;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.example.uniplugin_jt808.Audio.AlawDecider;
import com.example.uniplugin_jt808.Server.PacketSplitter;

/**
 * 简化版音频播放器（A律音频数据解码后直接播放）
 */
public class AudioPlay {
    public static final String TAG = "AudioPlay";
    // 基础配置（原生AudioTrack标准）
    private static final int SAMPLE_RATE = 8000; // 采样率
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO; // 单声道
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 16位PCM

    // 核心组件
    private AudioTrack audioTrack;
    /**
     * This flag gates playAudioPacket, playAudioByte, fillSilence and handleWriteResult. Besides
     * stopPlay, a failed initAudioTrack also clears it.
     */
    private boolean isPlaying = false;
    /**
     * The track buffer size in bytes, four times the platform minimum. It is only used to build
     * the track and for logging.
     */
    private int audioTrackBufferSize;
    /**
     * initAudioTrack creates 512 zero-filled samples here. stopPlay sets it to null, which makes
     * fillSilence return without writing.
     */
    private short[] silenceBuffer; // 静音缓冲区

    /**
     * 音量调节方法
     * @param pcmData 原始PCM数据
     * @param volume 音量因子
     * @return 调整后的数据
     */
    private short[] applyVolume(short[] pcmData, float volume) {
        short[] result = new short[pcmData.length];
        for (int i = 0; i < pcmData.length; i++) {
            // Each sample is scaled in float and clamped before the cast. For example, 30000 × 1.5
            // = 45000 becomes 32767, and the cast drops any fraction toward zero.
            float amplified = pcmData[i] * volume;
            // 防止溢出
            if (amplified > Short.MAX_VALUE) amplified = Short.MAX_VALUE;
            if (amplified < Short.MIN_VALUE) amplified = Short.MIN_VALUE;
            result[i] = (short) amplified;
        }
        return result;
    }

    /**
     * 启动音频播放器
     */
    public void startPlay() {
        if (isPlaying) {
            Log.w(TAG, "播放器已处于播放状态，无需重复启动");
            return;
        }
        // Set before init, so an init failure leaves it false.
        isPlaying = true;
        initAudioTrack();
        Log.i(TAG, "音频播放器已启动");
    }

    /**
     * 停止音频播放器（轻量无阻塞）
     */
    public void stopPlay() {
        // The flag is cleared before the track is touched, so after this call every play path
        // returns early, however the release goes.
        isPlaying = false;
        if (audioTrack != null) {
            try {
                // stop is only called on a track that is playing; release runs either way to free
                // the native track.
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                }
                audioTrack.release();
            } catch (Exception e) {
                Log.e(TAG, "释放AudioTrack失败：" + e.getMessage());
            }
            // The field is set to null even if release threw, so the next startPlay always builds
            // a fresh track.
            audioTrack = null;
        }
        silenceBuffer = null;
        Log.i(TAG, "音频播放器已停止");
    }

    /**
     * 播放音频包（直接传递数据包）
     * @param packetInfo 音频包
     */
    public void playAudioPacket(PacketSplitter.PacketInfo packetInfo) {
        // A stopped player, or a packet without stream bytes, is rejected before anything is
        // decoded.
        if (!isPlaying || packetInfo == null || packetInfo.streamData == null || packetInfo.streamData.length == 0) {
            Log.w(TAG, "播放条件不满足：isPlaying=" + isPlaying + "，数据包为空=" + (packetInfo == null));
            return;
        }

        playAudioByte(packetInfo.streamData);
    }

    /**
     * 播放音频数据（解码后直接写入）
     * @param packetTotalBytes 音频包
     */
    public void playAudioByte(byte[] packetTotalBytes) {
        // An empty array is dropped before any decoding.
        if (!isPlaying || packetTotalBytes.length == 0) {
            Log.w(TAG, "播放条件不满足：isPlaying=" + isPlaying);
            return;
        }

        // Any decode or write exception lands in the catch below, which logs it and writes 512
        // silent samples.
        try {
            // 1. A律转原生PCM（短数组格式，直接用于AudioTrack）
            short[] pcmData = AlawDecider.decode(packetTotalBytes);

            // 2. 校验PCM有效性
            if (!isValidPcm(pcmData)) {
                // 256 silent samples are written in place of the rejected packet, so the track
                // keeps receiving data.
                fillSilence(256);
                Log.w(TAG, "无效的PCM数据，填充静音跳过播放");
                return;
            }

            // 3. 确保AudioTrack就绪
            if (audioTrack == null || audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                Log.w(TAG, "AudioTrack未就绪，重新初始化");
                // This releases and re-creates the track when it is missing or has left the playing
                // state. If initialisation fails, isPlaying becomes false.
                resetAudioTrack();
            }

            // 4. 调用native write接口
            int writeBytes = audioTrack.write(pcmData, 0, pcmData.length); // 原生AudioTrack写入数据

            // 5. 处理写入结果
            handleWriteResult(writeBytes, pcmData.length);

        } catch (Exception e) {
            Log.e(TAG, "处理音频包异常：" + e.getMessage(), e);
            fillSilence(512);
        }
    }

    // ------------------------------ 工具方法 ------------------------------
    /**
     * 初始化原生AudioTrack（无需AudioAttributes）
     */
    private void initAudioTrack() {
        try {
            // 计算缓冲区大小
            final int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            // The size is in bytes, and at 8000 Hz mono 16-bit one second takes 16000 bytes. For
            // example, a minimum of 1280 would give a 5120-byte buffer, which holds 320 ms of
            // audio.
            audioTrackBufferSize = minBufferSize * 4; // 扩大缓冲区

            // 原生AudioTrack构造函数（STREAM模式）
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_VOICE_CALL,  // 通话音量流
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    audioTrackBufferSize,
                    AudioTrack.MODE_STREAM  // 流模式
            );

            // 初始化静音缓冲区（用于填充空白）
            silenceBuffer = new short[512];

            // 启动AudioTrack
            audioTrack.play();
            Log.i(TAG, "AudioTrack初始化完成，缓冲区大小：" + audioTrackBufferSize);
        } catch (Exception e) {
            Log.e(TAG, "初始化AudioTrack失败：" + e.getMessage(), e);
            // Clearing the flag makes later play and fill calls return early instead of writing to
            // a missing track; a track that was built but failed to play is released.
            isPlaying = false;
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    /**
     * 校验PCM数据有效性（原生短数组）
     */
    private boolean isValidPcm(short[] pcmData) {
        // A null or empty result counts as invalid, so the caller writes silence instead.
        if (pcmData == null || pcmData.length == 0) return false;

        // 检测异常值（超过正常范围的样本不超过10%）
        int abnormalCount = 0;
        for (short sample : pcmData) {
            // Math.abs promotes the short to int. So only Short.MIN_VALUE (abs 32768) exceeds
            // Short.MAX_VALUE and is counted.
            if (Math.abs(sample) > Short.MAX_VALUE) {
                abnormalCount++;
            }
        }
        // The data passes while such samples stay under 10%. With 100 samples, 9 of them pass and
        // 10 fail.
        return abnormalCount < pcmData.length * 0.1f;
    }

    /**
     * 处理音频写入结果
     */
    private void handleWriteResult(int writeBytes, int expectedSamples) {
        // Nothing is done when the track is gone or the player has stopped, for example after a
        // failed reset.
        if (audioTrack == null || !isPlaying) return;

        // writeBytes is the count AudioTrack.write returns for a short array, so it counts
        // samples. A negative value is an error code, and zero means nothing was accepted.
        if (writeBytes < 0) {
            Log.e(TAG, "PCM写入失败，错误码：" + writeBytes + "，重启AudioTrack");
            // This rebuilds the track. If that fails, isPlaying becomes false and the fillSilence
            // call after it returns early.
            resetAudioTrack();
            fillSilence(512);
        } else if (writeBytes == 0) {
            Log.w(TAG, "AudioTrack缓冲区已满，填充静音后重试");
            fillSilence(256);
        } else if (writeBytes < expectedSamples / 2) {
            // A write counts as short only below half the expected samples. With 160 expected, 79
            // triggers silence but 80 does not.
            Log.w(TAG, "PCM未完全写入，预期：" + expectedSamples + "，实际：" + writeBytes + "，补充静音");
            fillSilence(512);
        }
    }

    /**
     * 填充静音数据（避免播放卡顿）
     */
    private void fillSilence(int sampleCount) {
        // Writing needs a live track, a running player and the buffer from initAudioTrack; a count
        // of zero or less writes nothing.
        if (audioTrack == null || !isPlaying || sampleCount <= 0 || silenceBuffer == null) return;

        try {
            // The count is capped at the 512-sample buffer, so fillSilence(1000) writes 512
            // samples.
            int fillCount = Math.min(sampleCount, silenceBuffer.length);
            audioTrack.write(silenceBuffer, 0, fillCount);
        } catch (Exception e) {
            Log.e(TAG, "填充静音失败：" + e.getMessage());
        }
    }

    /**
     * 重置AudioTrack
     */
    private void resetAudioTrack() {
        if (audioTrack != null) {
            try {
                // stop is tried whether or not the track is playing. A failure is only logged, and
                // release still runs.
                audioTrack.stop();
            } catch (Exception e) {
                Log.e(TAG, "释放AudioTrack失败：" + e.getMessage());
            }
            audioTrack.release();
            audioTrack = null;
        }

        // 重新初始化
        initAudioTrack();
    }

    /**
     * 获取播放状态
     */
    public boolean isPlaying() {
        return isPlaying;
    }
}
