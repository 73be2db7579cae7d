package com.example.uniplugin_jt808.Audio;

public class AlawDecider {

    /**
     * PCMA/G711A A-law 批量解码
     *
     * @param g711a G711A/PCMA数据
     * @return 转换得到的Pcm数据
     */
    public static short[] decode(byte[] g711a) {
        // Null or empty input gives an empty array, never null; otherwise there is exactly one
        // 16-bit sample per input byte.
        if (g711a == null || g711a.length == 0) {
            return new short[0];
        }
        short[] pcm = new short[g711a.length];
        for (int i = 0; i < g711a.length; i++) {
            pcm[i] = decode(g711a[i]);
        }
        return pcm;
    }

    /**
     * 单字节 A-law 解码
     */
    public static short decode(byte alaw) {
        int v = (alaw & 0xFF) ^ 0x55;           // A-law 异或 0x55 去偏置
        int mant = (v & 0x0F) << 4;             // 尾数 = low nibble * 16
        // Example: 0xD5 ^ 0x55 = 0x80, so seg 0 and mant 0 + 8 = 8, and bit 7 set makes +8.
        int seg  = (v & 0x70) >> 4;             // 段 = v >> 4 & 7

        switch (seg) {
            case 0:  mant += 8; break;
            case 1:  mant += 0x108; break;
            // Segment 1 adds 0x108 and shifts by 0; each higher segment doubles again.
            default: mant += 0x108; mant <<= (seg - 1); break;
        }

        // 符号位在去偏置后读取（bit 7 = 1 → 正，= 0 → 负）
        return (short)((v & 0x80) == 0 ? -mant : mant);
    }

    /**
     * 单字节 μ-law 解码
     */
    public static short ulawDecode(byte u_law) {
        int l = ~(u_law & 0xFF);
        int j = ((l & 0x0F) << 3) + 0x84;
        j <<= ((l & 0x70) >> 4);
        return (short)((l & 0x80) != 0 ? 0x84 - j : j - 0x84);
    }
}
