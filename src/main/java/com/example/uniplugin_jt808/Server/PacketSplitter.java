/*
 * Reassembles framed audio/video packets from a byte stream that arrives in arbitrary chunks. Each
 * call to splitPacketsByDelimiter appends the chunk to a persistent cache, scans it for the
 * four-byte marker, and hands one PacketInfo per complete packet to the consumer. Bytes after the
 * last complete packet, such as a partial packet or a short tail, stay cached for the next call,
 * so chunks of one stream must be fed in arrival order to the same instance.
 */
package com.example.uniplugin_jt808.Server;

import com.example.uniplugin_jt808.JT808Module;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

public class PacketSplitter extends JT808Module {
    /**
     * Compared with the first four bytes read as an int, which ByteBuffer reads big-endian by
     * default.
     */
    private static final int TARGET_PREFIX = 0x30316364; // "01cd"
    /**
     * Kept in write mode between calls and holds unconsumed bytes left over from earlier chunks.
     */
    private ByteBuffer dataCache = ByteBuffer.allocate(4 * 1024 * 1024); // 4MB缓存

    /** 数据包元信息类 */
    public static class PacketInfo {
        /** 类型 */
        public int loadType;
        /** 通道 - 0-255 */
        public int channel;
        /** 数据类型 - 0：I帧 1：P帧 2：B帧 3：音频帧 */
        public String dataType;
        /** 时间戳 */
        public long time;
        /** 音视频数据 */
        public byte[] streamData;
        /** 数据来源标识 */
        public String code;

        public PacketInfo(int loadType, int channel, String dataType, long time, byte[] streamData, String code) {
            this.loadType = loadType;
            this.channel = channel;
            this.dataType = dataType;
            this.time = time;
            this.streamData = streamData;
            this.code = code;
        }
    }

    String TAG = "PacketSplitter";

    /**
     * Header layout read here: bytes 0-3 marker, 4 load type, 5 channel, 6 encode type, 7-14
     * timestamp, 15-18 unused, 19-22 payload length, then the payload.
     */
    public void splitPacketsByDelimiter(byte[] data, int offset, int length, Consumer<PacketInfo> packetConsumer) {
        // 1. 确保缓存空间足够
        if (dataCache.remaining() < length) {
            // Grows to the current capacity plus twice the incoming length; flip then put copies
            // the buffered bytes into the new buffer, which stays in write mode.
            ByteBuffer newCache = ByteBuffer.allocate(dataCache.capacity() + length * 2);
            dataCache.flip();
            newCache.put(dataCache);
            dataCache = newCache;
        }
        dataCache.put(data, offset, length);

        // 2. 循环提取有效包
        dataCache.flip();
        ByteBuffer tempBuffer = dataCache.duplicate(); // 避免影响原始缓存的读写位置

        while (tempBuffer.remaining() >= 23) { // 至少包含头（4）+ 前15字节 + 长度（4），共23字节
            int potentialStart = tempBuffer.position();
            // 尝试匹配包头 0x30316364
            int magicNumber = tempBuffer.getInt();
            // On a mismatch the else branch steps back three of the four bytes just read, so the
            // scan advances one byte at a time.
            if (magicNumber == TARGET_PREFIX) {
                // 跳过15字节，读取长度（大端序）
                tempBuffer.position(tempBuffer.position() + 15);
                int packetLength = tempBuffer.getInt();

                // 校验长度有效性（避免异常值）
                if (packetLength < 0 || packetLength > 8 * 1024 * 1024) {
                    tempBuffer.position(potentialStart + 23); // 跳过无效头（已读完的 23 字节）
                    continue;
                }
                // Example: a length field of 100 gives 123 bytes in total, with the payload at
                // offsets 23 to 122.
                int totalPacketSize = 4 + 15 + 4 + packetLength; // 总包大小

                // 检查是否有足够数据构成完整包（包头已读取，只需剩余负载长度）
                if (tempBuffer.remaining() < packetLength) {
                    // Rewinding to the marker keeps the partial packet in the cache so a later
                    // chunk can complete it.
                    tempBuffer.position(potentialStart); // 回退到包头位置
                    break;
                }

                // 提取完整包
                tempBuffer.position(tempBuffer.position() - (4 + 15 + 4)); // 回退到包头起始位置
                byte[] packetData = new byte[totalPacketSize];
                tempBuffer.get(packetData);

                // 解析包头字段
                int payloadType = packetData[4] & 0xFF;
                int channel = packetData[5] & 0xFF;
                int encodeType = packetData[6] & 0xFF;
                long time = 0;

                // 解析时间戳
                for (int i = 7; i < 15; i++) {
                    // Shifts in bytes 7 to 14, most significant first, forming a 64-bit big-endian
                    // value.
                    time = (time << 8) | (packetData[i] & 0xFF);
                }

            // 提取音视频帧数据
            byte[] streamData = new byte[packetLength];
            System.arraycopy(packetData, 23, streamData, 0, packetLength);

            // 解析视频类型(字符)
            String dataType;
            // Codes other than 0 to 3 are still delivered, labelled UNKNOWN rather than dropped.
            switch (encodeType) {
                case 0:
                    dataType = "I帧"; // 0：I帧
                    break;
                case 1:
                    dataType = "P帧"; // 1：P帧
                    break;
                case 2:
                    dataType = "B帧"; // 2：B帧
                    break;
                case 3:
                    dataType = "音频帧"; // 3: 音频帧
                    break;
                default:
                    dataType = "UNKNOWN"; // 未知类型
                    break;
            }

            // 创建新的数据包并交给回调处理
            PacketInfo packetInfo = new PacketInfo(payloadType, channel, dataType, time, streamData, "STREAM");
            packetConsumer.accept(packetInfo);
            } else {
                // 非包头，滑动窗口
                tempBuffer.position(tempBuffer.position() - 3);
            }
        }

        // tempBuffer shares content and limit with dataCache, so its position marks the first
        // unconsumed byte; compact moves the rest to the front and returns the cache to write
        // mode.
        dataCache.position(tempBuffer.position()); // 同步处理位置到原始缓存
        dataCache.compact(); // 清理已处理数据，准备下次写入
    }

    public void getDateTime(long time){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.format(new Date(time));
    }
}
