/*
 * Turns an H.264 Annex-B elementary stream, supplied as a hex string, into an MP4 file using
 * MediaMuxer. The first SPS and PPS NAL units are pulled out to fill the track's codec-specific
 * data. The stream is then split at start codes into frames, and each frame is written as one
 * sample, with timestamps spaced by the fixed frame rate. Every helper that needs bytes decodes
 * the whole hex string again, so the input is decoded three times. Size, bitrate and frame rate
 * are constants and are not read from the SPS.
 */
package com.example.uniplugin_jt808;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoToAlbumSaver {

    private String TAG = "VideoToAlbumSaver";
    private Context context;

    public VideoToAlbumSaver(Context context) {
        this.context = context;
    }

    /**
     * 将 H.264 十六进制数据流转换为 MP4 文件
     *
     * @param data     H.264 裸数据，十六进制格式
     * @param output   输出 MP4 文件路径
     * @throws UncheckedIOException 输出文件无法打开或写入
     */
    public void convert(String data, String output) {
        Log.e(TAG,"convert ->"+data+"|"+output);
        MediaMuxer muxer = null;
        try {
            // Creating the muxer opens the output file. An IOException from here on is rethrown as
            // UncheckedIOException, after the finally block has released the muxer.
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // The frame rate set here also sets the spacing of sample timestamps in the write loop
            // below.
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720); // 修改为你实际的宽高
            format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            // 添加 SPS/PPS 信息
            byte[] sps = getSPSFromH264Hex(data);
            byte[] pps = getPPSFromH264Hex(data);
            // csd-0 and csd-1 carry the SPS and PPS as extracted, without start codes; when either
            // unit is missing, an empty buffer is set.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));

            // Tracks have to be added before start() is called.
            int videoTrackIndex = muxer.addTrack(format);

            // 将十六进制数据解码为字节
            byte[] h264Data = hexStringToByteArray(data);

            // 将H.264数据写入MediaMuxer
            ByteBuffer inputBuffer = ByteBuffer.allocate(h264Data.length);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            inputBuffer.put(h264Data);
            inputBuffer.position(h264Data.length);
            info.offset = 0;
            info.size = h264Data.length;
            info.flags = isKeyFrame(inputBuffer) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            // The first sample starts at time 0.
            info.presentationTimeUs = 0;  // 时间戳（微秒）

            // After start() no more tracks can be added, and only sample writes may follow.
            muxer.start();
            // 按帧写入：一帧在其 VCL NALU（类型 1~5）处结束，时间戳按轨道的帧率递增；文件只由 muxer 写
            int frameIndex = 0;
            // frameStart marks the first start code; any bytes before it are never written.
            int frameStart = findNextNaluIndex(h264Data, 0);
            boolean keyFrame = false;
            // Each pass handles one NAL unit. Non-VCL units such as SPS, PPS or SEI gather into
            // the frame that follows, until a VCL unit (types 1 to 5) closes that frame. Example:
            // SPS, PPS, IDR, slice gives a first sample SPS+PPS+IDR flagged as a key frame, then a
            // second sample holding just the slice.
            for (int nalu = frameStart; nalu != -1; ) {
                // If the third byte is 1 the start code is 00 00 01, otherwise it is 00 00 00 01.
                int startCodeLength = (h264Data[nalu + 2] == 1) ? 3 : 4;
                int nalType = h264Data[nalu + startCodeLength] & 0x1F;
                // The search starts after the current start code so that it is not found again.
                int next = findNextNaluIndex(h264Data, nalu + startCodeLength);
                // Once an IDR unit (type 5) shows up in the current frame, the flag stays set
                // until that frame is written, and is then cleared.
                keyFrame |= nalType == 5;
                // When no further start code exists, the trailing units are flushed as a final
                // sample even if they are not VCL.
                if ((nalType >= 1 && nalType <= 5) || next == -1) {
                    int end = (next == -1) ? h264Data.length : next;
                    // Timestamp example: at 30 fps, frame 3 gets 3 * 1000000 / 30 = 100000 µs. The
                    // long multiply keeps large frame indices from overflowing int.
                    info.set(0, end - frameStart, frameIndex++ * 1000000L / format.getInteger(MediaFormat.KEY_FRAME_RATE), keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    // The frame's bytes are copied into their own buffer, so offset 0 in info
                    // points at that copy.
                    muxer.writeSampleData(videoTrackIndex, ByteBuffer.wrap(Arrays.copyOfRange(h264Data, frameStart, end)), info);
                    frameStart = end;
                    keyFrame = false;
                }
                nalu = next;
            }
            muxer.stop();

        } catch (IOException e) {
            Log.e(TAG, "mp4 转化失败"+e);
            e.printStackTrace();
            throw new UncheckedIOException(e);
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Returns the bytes of the first NAL unit whose header's low five bits equal 7, from the
     * header up to the next start code or the end of the data, or an empty array when there is
     * none. Example: 00 00 00 01 67 … 00 00 00 01 68 returns 67 … up to the second start code.
     */
    private static byte[] getSPSFromH264Hex(String videoDataHex) {
        byte[] videoData = hexStringToByteArray(videoDataHex);
        int start = -1;
        int end = -1;

        // 查找 SPS (Sequence Parameter Set) 的位置
        for (int i = 0; i < videoData.length - 4; i++) {
            // 检查起始码
            if ((videoData[i] == 0 && videoData[i + 1] == 0 && videoData[i + 2] == 0 && videoData[i + 3] == 1) ||
                    (videoData[i] == 0 && videoData[i + 1] == 0 && videoData[i + 2] == 1)) {
                // 确定起始码的长度
                int startCodeLength = (videoData[i + 2] == 1) ? 3 : 4;
                byte nalType = videoData[i + startCodeLength];
                if ((nalType & 0x1F) == 7) {  // SPS NALU type = 7
                    start = i + startCodeLength;
                    // 查找 SPS 的结束位置
                    for (int j = i + 4; j < videoData.length - 4; j++) {
                        if ((videoData[j] == 0 && videoData[j + 1] == 0 && videoData[j + 2] == 0 && videoData[j + 3] == 1) ||
                                (videoData[j] == 0 && videoData[j + 1] == 0 && videoData[j + 2] == 1)) {
                            end = j;
                            break;
                        }
                    }
                    // 如果没有找到下一个起始码，则使用文件末尾作为结束位置
                    if (end == -1) {
                        end = videoData.length;
                    }
                    break;
                }
            }
        }

        if (start != -1 && end != -1) {
            return Arrays.copyOfRange(videoData, start, end);
        } else {
            return new byte[0];
        }
    }



    /**
     * Works the same way as the SPS search, but matches NAL type 8.
     */
    private static byte[] getPPSFromH264Hex(String videoDataHex) {
        byte[] videoData = hexStringToByteArray(videoDataHex);
        int start = -1;
        int end = -1;

        // 查找 PPS (Picture Parameter Set) 的位置
        for (int i = 0; i < videoData.length - 4; i++) {
            // 检查起始码
            if ((videoData[i] == 0 && videoData[i + 1] == 0 && videoData[i + 2] == 0 && videoData[i + 3] == 1) ||
                    (videoData[i] == 0 && videoData[i + 1] == 0 && videoData[i + 2] == 1)) {
                // 确定起始码的长度
                int startCodeLength = (videoData[i + 2] == 1) ? 3 : 4;
                byte nalType = videoData[i + startCodeLength];
                if ((nalType & 0x1F) == 8) {  // PPS NALU type = 8
                    start = i + startCodeLength;
                    // 查找 PPS 的结束位置
                    for (int j = i + 4; j < videoData.length - 4; j++) {
                        if ((videoData[j] == 0 && videoData[j + 1] == 0 && videoData[j + 2] == 0 && videoData[j + 3] == 1) ||
                                (videoData[j] == 0 && videoData[j + 1] == 0 && videoData[j + 2] == 1)) {
                            end = j;
                            break;
                        }
                    }
                    // 如果没有找到下一个起始码，则使用文件末尾作为结束位置
                    if (end == -1) {
                        end = videoData.length;
                    }
                    break;
                }
            }
        }

        if (start != -1 && end != -1) {
            return Arrays.copyOfRange(videoData, start, end);
        } else {
            return new byte[0];
        }
    }

    // 判断是否为关键帧 (IDR NALU类型)
    private static boolean isKeyFrame(ByteBuffer byteBuffer) {
        // 假设NAL单元类型位于第5字节，检查类型是否为 5（IDR）
        byte nalType = byteBuffer.get(4);  // 根据实际情况调整索引
        // Reads absolute index 4, the header byte after a four-byte start code at offset 0;
        // get(int) ignores the buffer position.
        return (nalType & 0x1F) == 5;  // NAL type 5 是 IDR
    }

    // 将十六进制字符串转换为字节数组
    private static byte[] hexStringToByteArray(String s) {
        // Each pair of hex digits becomes one byte, high digit first: "1F" gives 1*16 + 15 = 31.
        // Character.digit returns -1 for a non-hex character, and an odd length makes the last
        // charAt(i + 1) throw StringIndexOutOfBoundsException.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // 查找下一个 NALU 的起始位置
    private static int findNextNaluIndex(byte[] videoData, int start) {
        // Returns the index of the first zero byte of the next three- or four-byte start code at
        // or after start, or -1 if there is none. Like the SPS scan, it stops four bytes before
        // the end.
        for (int i = start; i < videoData.length - 4; i++) {
            if ((videoData[i] == 0 && videoData[i + 1] == 0 && videoData[i + 2] == 0 && videoData[i + 3] == 1) ||
                    (videoData[i] == 0 && videoData[i + 1] == 0 && videoData[i + 2] == 1)) {
                return i;  // 找到起始码，返回索引
            }
        }
        return -1;  // 未找到下一个NALU
    }
}
