/*
 * Checks the plugin's audio codecs against fixed values: A-law and mu-law byte decoding, A-law
 * encoding from PCM, agreement of the two A-law decoders, and a G.726 stream decode. Each test
 * stands alone with literal inputs and expected outputs.
 */
package com.example.uniplugin_jt808;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.example.uniplugin_jt808.Audio.AlawDecider;
import com.example.uniplugin_jt808.Audio.G711AUtil;
import com.example.uniplugin_jt808.Audio.G726Decoder;

import org.junit.Test;

/** The audio decoders against what FFmpeg decodes from the same bytes (A-law, mu-law, G.726 32 kbit/s little-endian). */
public class AudioCodecsTest {
    @Test
    public void aLawAndMuLawDecodeToKnownSamples() {
        assertArrayEquals(new short[]{8, -8, 32256, -32256, 1056},
                AlawDecider.decode(new byte[]{(byte) 0xD5, 0x55, (byte) 0xAA, 0x2A, (byte) 0xE5}));
        assertEquals(0, AlawDecider.ulawDecode((byte) 0xFF));
        assertEquals(-32124, AlawDecider.ulawDecode((byte) 0x00));
        assertEquals(32124, AlawDecider.ulawDecode((byte) 0x80));
        assertEquals(-212, AlawDecider.ulawDecode((byte) 0x6A));
    }

    @Test
    public void g711aUtilEncodesAndDecodesALaw() {
        // Samples of segments 0 to 7, both signs, encode to their A-law codes.
        assertArrayEquals(new byte[]{(byte) 0xD5, (byte) 0xC7, 0x47, (byte) 0xFA, (byte) 0xAA},
                G711AUtil.pcm2A(new short[]{8, 300, -300, 1000, 32767}));
        // All 256 byte values go through both decoders, so G711AUtil.a2Pcm must match
        // AlawDecider.decode on every code, not just the listed samples.
        for (int b = 0; b < 256; b++) {
            assertEquals(AlawDecider.decode(new byte[]{(byte) b})[0], G711AUtil.a2Pcm(new byte[]{(byte) b})[0]);
        }
    }

    @Test
    public void g726DecodesLikeFfmpeg() {
        byte[] codes = {0x7f, 0x77, 0x77, 0x77, (byte) 0x8e, (byte) 0xa9, (byte) 0xca, (byte) 0xec,
                0x32, 0x55, 0x44, (byte) 0xf2};
        // At 32 kbit/s each G.726 code is four bits, so the 12 input bytes hold 24 codes.
        // decodeStream must fill and report all 24 samples.
        short[] pcm = new short[codes.length * 2];
        assertEquals(pcm.length, new G726Decoder().decodeStream(codes, 0, codes.length, pcm));
        assertArrayEquals(new short[]{0, 88, 120, 172, 244, 376, 588, 1052, -8, -1116, -3152, -3732,
                -4408, -3312, -3172, -1824, 76, 1304, 2952, 3892, 3904, 4052, 2804, 1324}, pcm);
    }
}
