/*
 * Halves a 16 kHz PCM buffer to 8 kHz by keeping only the even-indexed samples, with no filtering.
 */
package com.example.uniplugin_jt808.Audio;

/**
 * 音频重采样工具（16kHz → 8kHz）
 */
public class AudioResampleUtil {
    public static short[] resample16kTo8k(short[] pcm16) {
        if (pcm16 == null || pcm16.length == 0) return new short[0];
        // An odd length drops the last sample: 5 inputs give 2 outputs, and the guard skips index
        // 4.
        int outLen = pcm16.length / 2;
        short[] pcm8 = new short[outLen];
        int j = 0;
        for (int i = 0; i < pcm16.length; i += 2) {
            if (j < outLen) pcm8[j] = pcm16[i];
            j++;
        }
        return pcm8;
    }
}
