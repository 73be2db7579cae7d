package com.example.uniplugin_jt808.Audio;

/**
 * G.711 编解码工具类
 */
public class G711AUtil {

    /**
     * 256 entries, indexed by the unsigned byte value (g711[i] & 0xFF).
     */
    private static final short[] ALAW_TABLE = new short[256];

    static {
        // 解码查找表
        for (int i = 0; i < 256; i++) {
            // A-law inverts the even bits; a set sign bit means a positive sample.
            int a        = i ^ 0x55;
            int sign     = (a & 0x80) >>> 7;
            int exponent = (a & 0x70) >>> 4;
            // Example: i = 0x70 → 0x25, exponent 2, reduced to 1; mantissa (5<<4)|8|0x100 = 344;
            // 344<<1 = 688, negative.
            int mantissa = ((a & 0x0F) << 4) | 8;

            if (exponent > 0) {
                mantissa |= 0x100; // 段的首位
                exponent--;
            } else {
                exponent = 0;
            }
            int sample = mantissa << exponent;
            if (sign == 0) sample = -sample;

            ALAW_TABLE[i] = (short) sample;
        }
    }

    public static byte[] pcm2A(short[] pcm) {
        if (pcm == null || pcm.length == 0) return new byte[0];
        byte[] g711 = new byte[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            g711[i] = encodePcmSample(pcm[i]);
        }
        return g711;
    }

    public static short[] a2Pcm(byte[] g711) {
        if (g711 == null || g711.length == 0) return new short[0];
        short[] pcm = new short[g711.length];
        for (int i = 0; i < g711.length; i++) {
            pcm[i] = ALAW_TABLE[g711[i] & 0xFF];
        }
        return pcm;
    }

    /** 单个采样编码 */
    private static byte encodePcmSample(short pcm) {
        int s = pcm;
        // Bit 15 of the sample moves to bit 7, giving 0x80 for negatives.
        int sign = (s >> 8) & 0x80;
        if (sign != 0) s = -s;
        // Only -32768 reaches here, because negating it gives 32768; it is clamped to 32767.
        if (s > 32767) s = 32767;

        int alawVal;
        int tmp = s >> 4; // 减少为 12-bit
        int seg = 0;
        // The segment is capped at 7 so it fits the 3-bit field at bits 4–6.
        while (tmp > 0x0F && seg < 7) {
            seg++;
            tmp >>= 1;
        }
        alawVal = (seg << 4) | ((s >> (seg == 0 ? 4 : 3 + seg)) & 0x0F);
        // The sign is merged first, then the sign bit and the even bits are inverted, so positive
        // samples carry bit 7 as A-law wants.
        alawVal = (sign | alawVal) ^ 0xD5; // 合并符号位后取反
        return (byte) alawVal;
    }
}
