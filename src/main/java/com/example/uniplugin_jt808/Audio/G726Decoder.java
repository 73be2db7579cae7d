/*
 * Decodes 4-bit ADPCM codes to 16-bit PCM with an adaptive predictor whose state persists between
 * calls, so one instance must get one stream's codes in order; reset restores the start state.
 * decode dequantizes a code with scale factor y, adds it to the prediction se, updates pole and
 * zero coefficients, shifts histories kept as sign, exponent and mantissa, adapts the scale and
 * speed terms, then computes the next prediction. decodeStream unpacks bytes low nibble first. The
 * i2f helper writes to shared fields read right after, and nothing is synchronized, so one thread
 * at a time.
 */
package com.example.uniplugin_jt808.Audio;

/**
 * G.726 ADPCM（4bit）流式解码器
 *
 * 支持多帧累积的流式字节流喂入。
 */
public final class G726Decoder {

    // 反量化表（对数域）
    private static final int[] IQUANT = {
        -32768, 4, 135, 213, 273, 323, 373, 425, 425, 373, 323, 273, 213, 135, 4, -32768
    };

    // 比例因子更新表 W 与速度控制表 F
    private static final int[] W = {
       -12,  18,  41,  64, 112, 198, 355, 1122,
      1122, 355, 198, 112,  64,  41,  18,  -12
    };
    /**
     * Indexed by code; each value, shifted left 4, is added to the short-term and long-term
     * averages dms and dml.
     */
    private static final int[] F = {
       0,  0,  0,  1,  1,  1,  3,  7,
       7,  3,  1,  1,  1,  0,  0,  0
    };

    // ============================================================
    //  状态变量
    // ============================================================
    private final int[] srSign = new int[2];
    /**
     * Index 0 holds the newest reconstructed sample, index 1 the one before, as inputs to the two
     * pole terms.
     */
    private final int[] srExp  = new int[2];
    private final int[] srMant = new int[2];
    /**
     * The six newest dequantized differences, newest at index 0, used by the six zero terms.
     */
    private final int[] dqSign = new int[6];
    private final int[] dqExp  = new int[6];
    private final int[] dqMant = new int[6];
    /**
     * Two pole (aCoeffs) and six zero (bCoeffs) predictor weights.
     */
    private final int[] aCoeffs = new int[2];
    private final int[] bCoeffs = new int[6];
    /**
     * Signs of sez+dq for the last two samples, stored as ±1 and never 0.
     */
    private final int[] pk = new int[2];

    /**
     * ap sets how much y follows the fast factor yu versus the slow factor yl; td is a flag set
     * from a2; se and sez hold the prediction for the next code.
     */
    private int ap;
    private int yu;
    private int yl;
    private int dms;
    private int dml;
    private int td;
    private int se;
    private int sez;
    private int y;  // 量化比例因子

    public G726Decoder() {
        reset();
    }

    public void reset() {
        for (int i = 0; i < 2; i++) {
            srSign[i] = 0;
            srExp[i]  = 0;
            // Mantissa 32 with exponent 0 is exactly what i2f produces for 0, so the cleared
            // history is consistent.
            srMant[i] = 1 << 5;
            pk[i]     = 1;
        }
        for (int i = 0; i < 6; i++) {
            dqSign[i] = 0;
            dqExp[i]  = 0;
            dqMant[i] = 1 << 5;
        }
        for (int i = 0; i < 2; i++) aCoeffs[i] = 0;
        for (int i = 0; i < 6; i++) bCoeffs[i]  = 0;
        ap = 0;
        yu = 544;
        // yl is kept at 64 times scale: 544 × 64 = 34816, which is also what the update yl += yu −
        // yl/64 settles at for a steady yu of 544.
        yl = 34816;
        dms = dml = td = se = sez = 0;
        y  = 544;
    }

    // ============================================================
    //  单个 4-bit 码字解码
    // ============================================================
    public short decode(int code) {
        // code must be 0..15 or the table lookups throw; bit 3 is the sign, so 8..15 are negative.
        int sign = code >> 3;

        // ---- 反量化：对数域值 → 线性幅度 ----
        int dqLog = IQUANT[code] + (y >> 2);
        // dqLog splits into a 4-bit exponent (bits 7–10) and a 7-bit mantissa given an implied
        // leading 1 (0x80).
        int dqLogExp  = (dqLog >> 7) & 0x0F;
        int dqLogMant = (dqLog & 0x7F) + 0x80;
        // Example code 1 with y 544: dqLog = 4 + 136 = 140, exponent 1, mantissa 12 + 128 = 140,
        // dq = 280 >> 7 = 2. The −32768 entries make dqLog negative, giving dq 0.
        int dq = (dqLog < 0) ? 0 : (dqLogMant << dqLogExp) >> 7;

        // ---- 过渡判定阈值（由 yl 推出）----
        int thr;
        int ylExp = yl >> 15;
        // Above exponent 9 the threshold is capped at 0x7C00.
        if (ylExp > 9) {
            thr = 0x7C00;
        } else {
            thr = (32 + ((yl >> 10) & 0x1F)) << ylExp;
        }
        // A transition needs td from the previous sample and a magnitude above three quarters of
        // the threshold.
        boolean transition = (td == 1) && (dq > (thr * 3 >> 2));

        // The sign is applied only after the magnitude test above.
        if (sign != 0) dq = -dq;

        // ---- 重建信号 ----
        short sr = (short) (se + dq);
        // sgn returns 1 for zero, so zero is checked separately and gives 0 here.
        int pk0 = (sez + dq != 0) ? sgn(sez + dq) : 0;
        int dqSgn = (dq != 0) ? sgn(dq) : 0;

        // ---- 更新预测器系数 ----
        if (transition) {
            // On a transition every predictor weight is cleared.
            aCoeffs[0] = 0;
            aCoeffs[1] = 0;
            for (int i = 0; i < 6; i++) bCoeffs[i] = 0;
        } else {
            // a2 is updated before a1 because the bound on a1 below uses the new a2.
            int a2p = clipIntp2(-aCoeffs[0] * pk[0] * pk0 >> 5, 8);
            aCoeffs[1] += pk0 * 128 * pk[1] + a2p - (aCoeffs[1] >> 7);
            aCoeffs[1]  = clip(aCoeffs[1], -12288, 12288);
            aCoeffs[0] += pk0 * 192 * pk[0] - (aCoeffs[0] >> 8);
            // a1 stays within ±(15360 − a2).
            aCoeffs[0]  = clip(aCoeffs[0], -(15360 - aCoeffs[1]), 15360 - aCoeffs[1]);
            for (int i = 0; i < 6; i++) {
                // Each b weight moves by 128 toward agreement between this dq's sign and its
                // stored history sign, minus a leak of b/256.
                bCoeffs[i] += dqSgn * 128 * (dqSign[i] != 0 ? -1 : 1) - (bCoeffs[i] >> 8);
            }
        }

        // ---- 历史值移位 ----
        pk[1] = pk[0];
        // A zero is stored as 1 so the next pk products stay nonzero.
        pk[0] = (pk0 == 0) ? 1 : pk0;

        srSign[1] = srSign[0]; srExp[1] = srExp[0]; srMant[1] = srMant[0];
        // i2f fills fSign, fExp and fMant, which are copied out at once before the next i2f call.
        i2f(sr);
        srSign[0] = fSign; srExp[0] = fExp; srMant[0] = fMant;

        // Shifting from the top down drops the oldest entry and frees index 0.
        for (int i = 5; i >= 1; i--) {
            dqSign[i] = dqSign[i - 1];
            dqExp[i]  = dqExp[i - 1];
            dqMant[i] = dqMant[i - 1];
        }
        i2f(dq);
        dqSign[0] = fSign;
        dqExp[0]  = fExp;
        dqMant[0] = fMant;
        // The stored sign comes from the code's sign bit rather than from i2f.
        dqSign[0] = sign;

        // ---- 更新 td / dms / dml ----
        td = (aCoeffs[1] < -11776) ? 1 : 0;
        // dms leaks by 1/32 and dml by 1/128 per sample, so dms tracks recent codes and dml a
        // longer span.
        dms += (F[code] << 4) + ((-dms) >> 5);
        dml += (F[code] << 4) + ((-dml) >> 7);

        // ---- 更新速度控制参数 ap ----
        if (transition) {
            // ap at 256 makes y follow yu alone in the formula below.
            ap = 256;
        } else {
            ap += (-ap) >> 4;
            // Small y, td set, or a gap between 4×dms and dml of at least dml/8 each push ap up by
            // 32.
            if (y <= 1535 || td != 0 || Math.abs((dms << 2) - dml) >= (dml >> 3)) {
                ap += 32;
            }
        }

        // ---- 更新比例因子 yu / yl / y ----
        yu = clip(W[code] + y + (-y >> 5), 544, 5120);
        yl += yu + ((-yl) >> 6);
        // With ap ≥ 256 the weight is 64 and y equals yu; with ap 0 y is yl >> 6.
        y = (yl + (yu - (yl >> 6)) * ((ap >= 256) ? 64 : (ap >> 2))) >> 6;

        // ---- 计算下一个采样的预测值 se / sez ----
        se = 0;
        // The zero part sums each b weight (over 4) times its stored dq.
        for (int i = 0; i < 6; i++) {
            i2f(bCoeffs[i] >> 2);
            se += mult(fSign, fExp, fMant, dqSign[i], dqExp[i], dqMant[i]);
        }
        // sez, half the zero part, is saved before the pole terms are added for the next pk0.
        sez = se >> 1;
        for (int i = 0; i < 2; i++) {
            i2f(aCoeffs[i] >> 2);
            se += mult(fSign, fExp, fMant, srSign[i], srExp[i], srMant[i]);
        }
        // se is halved and kept for the next call; the sample returned is sr × 4 clamped to the
        // short range.
        se >>= 1;

        // ---- 输出 ----
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sr * 4));
    }

    // ============================================================
    //  流式批量解码：ADPCM 4bit → PCM16（每字节低 4 位在前）
    // ============================================================
    public int decodeStream(byte[] input, int offset, int length, short[] output) {
        // output must hold 2 × length samples from index 0, not from offset.
        int inIdx = offset;
        int outIdx = 0;
        int end = offset + length;
        while (inIdx < end) {
            int b = input[inIdx++] & 0xFF;
            output[outIdx++] = decode(b & 0x0F);
            output[outIdx++] = decode((b >> 4) & 0x0F);
        }
        // The count is always 2 × length.
        return outIdx;
    }

    // ============================================================
    //  裁剪到 [-2^size, 2^size - 1]
    // ============================================================
    private static int clipIntp2(int a, int size) {
        // size 8 gives the range −256..255.
        int max = 1 << size;
        int min = -max;
        return clip(a, min, max - 1);
    }

    // ============================================================
    //  最高有效位位置（x <= 0 时为 0）
    // ============================================================
    private static int avLog2_16bit(int x) {
        // Floor of log2: 280 gives 8.
        if (x <= 0) return 0;
        return 31 - Integer.numberOfLeadingZeros(x);
    }

    // ============================================================
    //  i2f: int → 浮点表示 (sign/exp/mant)
    //  exp = avLog2_16bit(x) + 1, mant = x<<6 >> exp
    // ============================================================
    private int fSign, fExp, fMant;

    private void i2f(int x) {
        fSign = (x < 0) ? 1 : 0;
        if (fSign == 1) x = -x;
        // Example 280: exponent 9, mantissa (280 << 6) >> 9 = 35; nonzero inputs give mantissas
        // 32..63, and 0 gives exponent 0 with mantissa 32.
        fExp = avLog2_16bit(x) + (x != 0 ? 1 : 0);
        fMant = (x != 0) ? (x << 6) >> fExp : (1 << 5);
    }

    // ============================================================
    //  utility
    // ============================================================
    private static int clip(int val, int min, int max) {
        if (val < min) return min;
        if (val > max) return max;
        return val;
    }

    private static int sgn(int x) {
        // Zero counts as positive; callers that need 0 test for it first.
        return (x < 0) ? -1 : 1;
    }

    /**
     * 两个浮点表示的数相乘：
     *   cexp > 19: return cm << (cexp - 19)
     *   否则:       return cm >> (19 - cexp)
     */
    private static int mult(int sa, int ea, int ma, int sb, int eb, int mb) {
        // Multiplies the two mantissas with rounding (0x30), drops 4 bits, shifts by the exponent
        // sum relative to 19, and sets the sign from the XOR of the signs.
        int cm = (ma * mb + 0x30) >> 4;
        int cexp = ea + eb;
        int r;
        if (cexp > 19) {
            r = cm << (cexp - 19);
        } else {
            r = cm >> (19 - cexp);
        }
        return ((sa ^ sb) != 0) ? -r : r;
    }
}
