package com.example.uniplugin_jt808;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class JT808Module {
    String TAG = "JT808";
    public class ParsedMessage {
        public String hexMessageID;
        public int messageID;
        public int messageProperties;
        public int sequenceNumber;
        public List<Integer> messageBody;
        public boolean isFragmented;
        public Integer totalFragments;
        public Integer fragmentNumber;
        /**
         * 构造函数用于创建 ParsedMessage 实例
         */
        public ParsedMessage(String hexMessageID, int messageID, int messageProperties, int sequenceNumber, List<Integer> messageBody, boolean isFragmented, Integer totalFragments, Integer fragmentNumber) {
            this.hexMessageID = hexMessageID;
            this.messageID = messageID;
            this.messageProperties = messageProperties;
            this.sequenceNumber = sequenceNumber;
            this.messageBody = messageBody;
            this.isFragmented = isFragmented;
            this.totalFragments = totalFragments;
            this.fragmentNumber = fragmentNumber;
        }

        /**
         * 重写 toString 方法以方便调试或打印消息内容
         */
        @Override
        public String toString() {
            return "ParsedMessage{" +
                    "hexMessageID='" + hexMessageID + '\'' +
                    ", messageID=" + messageID +
                    ", messageProperties=" + messageProperties +
                    ", sequenceNumber=" + sequenceNumber +
                    ", messageBody=" + messageBody +
                    ", isFragmented=" + isFragmented +
                    ", totalFragments=" + totalFragments +
                    ", fragmentNumber=" + fragmentNumber +
                    '}';
        }
    }
    /**
     * 计算并格式化文件大小。
     * 将以字节为单位的文件大小转换为更易读的格式，如KB、MB或GB。
     * @param size 文件的大小，单位为字节。
     * @return 格式化后的文件大小字符串。
     */
    public static String convertFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2f KB", (double) size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2f MB", (double) size / (1024 * 1024));
        } else {
            return String.format(Locale.US, "%.2f GB", (double) size / (1024 * 1024 * 1024));
        }
    }
    /**
     * 计算给定十六进制字符串的转换结果列表。
     * 该函数接收一个表示十六进制数字的字符串，将其转换为列表形式，其中每个元素是一个转换为十进制的整数。
     * @param hex 要转换的十六进制字符串。
     * @return 转换后的十进制整数列表。
     */
    public List<Integer> stringToHexArray(String hex) {
        // 将十六进制字符串按每两个字符分割，并生成结果列表
        int length = hex.length() / 2;
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            // 使用 Integer.parseInt 将每两个字符的十六进制子字符串转为十进制整数，并添加到结果列表中
            result.add(Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16));
        }

        return result;
    }
    /**
     * 将十六进制字符串转换为字节数组的函数。
     * 该函数通过遍历输入的十六进制字符串，将其中的每两个字符转换为一个字节，从而构建字节数组。
     * @param str 输入的十六进制字符串。
     * @return 转换后的字节数组。
     */
    public byte[] hexStringToByteArray(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }
    /**
     * 计算消息的校验和
     * 此方法通过异或操作计算给定消息中所有元素的校验和
     * @param message 一个整数列表，代表需要计算校验和的消息
     * @return 返回消息的校验和
     */
    public int calculateChecksum(List<Integer> message) {
        int checksum = 0;
        for (int byteVal : message) {
            checksum ^= byteVal;
        }
        return checksum;
    }

    /**
     * 对字节列表进行逃逸转义处理
     * 此方法遍历输入的字节列表，将其中的特定字节（0x7E 和 0x7D）替换为转义序列。
     * 逃逸转义是一种用于确保在通信协议中特殊字符能被正确传输的技术。
     * @param data 待逃逸处理的字节列表
     * @return 逃逸处理后的字节列表
     */
    public List<Integer> escapeData(List<Integer> data) {
        List<Integer> escaped = new ArrayList<>();
        for (int byteVal : data) {  // 遍历输入的字节列表
            if (byteVal == 0x7E) {  // 检查当前字节是否为 0x7E，若是则替换为转义序列
                escaped.add(0x7D);  // 将 0x7D 添加到结果列表中
                escaped.add(0x02);  // 将 0x02 添加到结果列表中，表示转义后的 0x7E
            } else if (byteVal == 0x7D) {  // 检查当前字节是否为 0x7D，若是则替换为转义序列
                escaped.add(0x7D);  // 将 0x7D 添加到结果列表中
                escaped.add(0x01);  // 将 0x01 添加到结果列表中，表示转义后的 0x7D
            } else {
                escaped.add(byteVal);  // 若当前字节不是 0x7E 或 0x7D，直接将其添加到结果列表中
            }
        }
        return escaped;
    }

    /**
     * 解逃转义处理，将之前逃转义处理过的数据恢复为原始数据。
     * 逃转义是一种用于处理数据传输中特殊字符的技术，以防止这些字符被误解释为控制符。
     * 此方法遍历输入的数据列表，将原始数据中的特殊字符还原，并返回解逃转义后的数据列表。
     * @param data 待解逃转义的数据列表，包含可能的特殊字符转义序列。
     * @return 解逃转义后的原始数据列表。
     */
    public List<Integer> unescapeData(List<Integer> data) {
        // 创建一个List来保存解逃转义后的数据
        List<Integer> unescaped = new ArrayList<>();
        // 遍历输入数据列表的每个元素
        for (int i = 0; i < data.size(); i++) {
            // 获取当前索引的字节值
            int byteVal = data.get(i);
            // 检查当前字节值是否需要解逃转义
            if (byteVal == 0x7D) {
                // 如果当前字节是转义标志，则向前移动索引来获取下一个字节，用于判断如何解逃转义
                i += 1;
                if (i >= data.size()) {
                    break;
                }
                // 根据下一个字节的值来决定如何处理当前的转义标志
                if (data.get(i) == 0x02) {
                    unescaped.add(0x7E);  // 将0x7E添加到解逃转义后的数据列表中
                } else if (data.get(i) == 0x01) {
                    unescaped.add(0x7D);  // 将0x7D添加到解逃转义后的数据列表中
                }
            } else {
                // 如果当前字节不是转义标志，直接将其添加到解逃转义后的数据列表中
                unescaped.add(byteVal);
            }
        }
        // 返回解逃转义后的数据列表
        return unescaped;
    }

    /**
     * 将十进制列表转换为十六进制列表。
     * 此函数接受一个十进制数字的列表，并返回一个对应的十六进制字符串列表。
     * 主要用于将整数列表转换为更易读的十六进制表示形式。
     * @param decList 一个包含十进制数字的列表。
     * @return 一个包含十六进制数字的字符串列表。
     */
    public List<String> decToHex(List<Integer> decList) {
        // 创建一个新的列表来存储十六进制的结果
        List<String> hexList = new ArrayList<>();
        // 遍历输入的十进制列表
        for (Integer dec : decList) {
            // 将每个十进制数转换为十六进制，并转换为大写
            String hex = Integer.toHexString(dec).toUpperCase();
            // 如果转换后的十六进制数只有一位，则在前面补零，以确保每个元素都是两位数
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            // 将转换后的十六进制数添加到结果列表中
            hexList.add(hex);
        }
        // 返回包含十六进制数的列表
        return hexList;
    }
    // 定义一个函数，接受一个整数和一个字节数作为参数，并返回一个按指定字节数组织的字节数组
    public byte[] numberToBytes(int number, int numBytes) {
        byte[] byteArray = new byte[numBytes];  // 创建一个长度为 numBytes 的字节数组
        // 从字节数组的末尾开始，逐个处理
        for (int i = numBytes - 1; i >= 0; i--) {
            // 将数字的最低字节放到字节数组中
            byteArray[i] = (byte) (number & 0xFF);
            // 右移数字，准备处理下一个字节
            number >>= 8;
        }
        return byteArray;  // 返回组织好的字节数组
    }

    /**
     * 将字符串转换为ASCII编码的字节数组。
     * 此函数专门用于仅包含ASCII字符的字符串，确保在转换过程中不会遇到任何字符编码问题。
     * @param str 需要转换的字符串，该字符串应仅包含ASCII字符。
     * @return ASCII编码的字节数组。
     */
    public byte[] stringToAscii(String str) {
        // 使用US_ASCII字符集将字符串转换为字节数组，这可以确保转换过程中不会遇到未支持的字符
        return str.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * 将整数转换为BCD（二进制编码的十进制）格式。
     * 此函数将十进制数字的每一位表示为4位二进制字符串。
     * @param value 要转换的整数。
     * @return 转换后的BCD格式字符串。
     */
    public String toBCD(int value){
        // 将输入的十进制数字转换为字符串形式
        String l = Integer.toString(value);
        StringBuilder sb=new StringBuilder();
        // 将数字字符串转换为字符数组，每个字符对应一个数字
        char a[]=l.toCharArray();
        // 遍历每个字符，将其转换为二进制字符串表示
        for(int i=0;i<a.length;i++){
            int s=Character.getNumericValue(a[i]);
            // 确保每个二进制数字长度至少为4位，不足则在前面补零
            String sn=String.format(Locale.US, "%4s",Integer.toBinaryString(s)).replace(' ','0');
            // 将每个处理后的二进制数字字符串添加到StringBuilder中
            sb.append(sn);
        }
        return sb.toString();
    }

    /**
     * 将字节数组转换为BCD字符串。
     * 此函数遍历输入的字节数组，每个字节被拆分为高位和低位两个半字节，然后转换为对应的十进制数字。
     * 输出的字符串格式为"XX"，每对XX代表一个字节，各字节间用"-"分隔。
     * @param bytes 输入的字节数组，其大小符合预期的格式。
     * @return 转换后的BCD字符串。
     */
    private String bcdToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // 将每个字节拆分为高位和低位，并计算十进制数
            int tens = (bytes[i] >> 4) & 0xF;
            int units = bytes[i] & 0xF;
            // 将计算结果格式化为两位数十进制数
            sb.append(String.format(Locale.US, "%02d", tens * 10 + units));
            // 如果不是最后一个字节，则添加一个"-"分隔符
            if (i < bytes.length - 1) {
                sb.append("-");
            }
        }
        return sb.toString();
    }
    /**
     * 填充BCD码,如果字符串长度不足,则在右侧填充0
     * @param bcd 待填充的BCD码字符串
     * @param size BCD码的长度(以4位为单位)
     * @return 填充后的BCD码字符串
     */
    public String padBCD(String bcd, int size){
        // 计算BCD码字符串应具有的长度
        int leng=4*size;
        // 如果当前BCD码字符串长度小于应有长度,进行填充
        if (bcd.length()<leng){
            // 使用String.format和String.replace方法在右侧填充0
            bcd=String.format(Locale.US, "%-"+leng+"s",bcd).replace(' ','0');
        }
        return bcd;
    }

    /**
     * 将时间戳转换为BCD（二进制编码的十进制）格式。
     * 该函数接受一个格式为yy-MM-dd-HH-mm-ss的时间戳字符串，
     * 并将其转换为一个6字节的BCD数组，其中每个字节代表时间戳的一部分。
     * @param timestamp 时间戳字符串，格式为yy-MM-dd-HH-mm-ss。
     * @return 转换后的BCD数组，如果时间戳无效则返回默认值（全零数组）。
     */
    private byte[] convertToBCD(String timestamp) {
        byte[] bcd = new byte[6];
        // 验证时间戳是否为有效格式
        if (!"00-00-00-00-00-00".equals(timestamp)) {
            // 定义时间戳的日期格式
            SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd-HH-mm-ss", Locale.US);
            try {
                // 尝试解析时间戳
                sdf.parse(timestamp);
                String[] timeParts = timestamp.split("-");
                // 遍历时间戳的每个部分，将其转换为BCD格式
                for (int i = 0; i < 6; i++) {
                    int part = Integer.parseInt(timeParts[i]);
                    int high = part / 10;
                    int low = part % 10;
                    bcd[i] = (byte) ((high << 4) | low);
                }
            } catch (ParseException e) {
                // 时间戳解析失败时返回全零数组
            }
        }
        return bcd;
    }

    /**
     * 将日期字符串转换为BCD编码的字符串列表。
     * 该函数接受一个日期字符串，将其转换为BCD（二进制编码的十进制数）形式，并返回一个包含六个元素的列表。
     * 如果日期字符串为空或null，函数将返回一个全为'0'的BCD编码列表。
     * @param date 日期字符串，格式应为'yy-MM-dd-HH-mm-ss'，例如'21-01-01-12-34-56'。
     * @return 返回一个包含六个BCD编码的字符串列表，每个元素代表日期或时间的特定部分。
     * @throws IllegalArgumentException 如果日期字符串的格式不正确，该方法将抛出一个异常。
     */
    public List<String> encodeBCDDate(String date){
        List<String> bcd = new ArrayList<>();
        // 初始化BCD列表，首先填充六个'0'。
        for (int i = 0; i < 6; i++) {
            bcd.add(padBCD("0", 2));
        }
        // 如果date为空或null，直接返回已经初始化的BCD列表
        if (null==date||date.isEmpty())return bcd;
        // 使用"-"分隔日期字符串
        String[] intTimes=date.split("-");
        // 验证日期字符串是否包含六个部分，即年、月、日、时、分、秒
        if (intTimes.length!=6)throw new IllegalArgumentException("日期格式必须为 'YY-MM-DD-HH-MM-SS'");
        // 新建一个列表来保存转换后的BCD编码
        List<String> bcdList = new ArrayList<>();
        // 遍历分割后的日期字符串的每个元素
        for (String time : intTimes) {
            // 将每个部分转换为一个字节的BCD编码（个位数左侧补零），并添加到列表中
            bcdList.add(String.format(Locale.US, "%8s", toBCD(Integer.parseInt(time))).replace(' ', '0'));
        }
        // 返回转换后的BCD列表
        return bcdList;
    }
    /**
     * 将二进制字符串转换为十进制整数。
     * @param binary  二进制字符串
     * @return 转换得到的十进制整数
     */
    public int binToDec(String binary){
        return Integer.parseInt(binary, 2);
    }

    /**
     * 将字节数组转换为整数列表。
     * @param byteArray 输入的字节数组。
     * @return 返回包含字节对应整数值的列表。
     */
    public List<Integer> byteArrayToList(byte[] byteArray) {
        List<Integer> intList = new ArrayList<>();
        for (byte b : byteArray) {
            intList.add(b & 0xFF);
        }
        return intList;
    }
    /**
     * 将整数列表转换为字符串列表。
     * @param intList 输入的整数列表。
     * @return 返回包含每个整数对应字符串的列表。
     */
    public List<String> ListIntArrayToListString(List<Integer> intList){
        List<String> stringList = new ArrayList<>();
        for (int intValue : intList) {
            stringList.add(String.valueOf(intValue));
        }

        return  stringList;
    }
    /**
     * 将整数列表转换为byte数组。
     * @param list 输入的整数列表。
     * @return 返回转换后的byte数组。
     */
    public byte[] listToByteArray(List<Integer> list) {
        byte[] byteArray = new byte[list.size()];

        for (int i = 0; i < list.size(); i++) {
            byteArray[i] = (byte) (list.get(i) & 0xFF);
        }

        return byteArray;
    }

    /**
     * 封装消息
     */
    public List<Integer> packMessage(int messageID, List<Integer> messageBody, int sequenceNumber, boolean isSubpackage, int totalLength, int packages) {
        // Create the header for the message
        List<Integer> header = new ArrayList<>();
        header.add((messageID >> 8) & 0xFF);
        header.add(messageID & 0xFF);

        // Compute message properties, set bit 15 if subcontracting is needed
        int messageProps = messageBody.size();
        if (isSubpackage) {
            messageProps |= 0x8000;
        }

        header.add((messageProps >> 8) & 0xFF);
        header.add(messageProps & 0xFF);
        header.add((sequenceNumber >> 8) & 0xFF);
        header.add(sequenceNumber & 0xFF);

        // Add additional fields if subcontracting is needed
        if (isSubpackage) {
            header.add((totalLength >> 8) & 0xFF);
            header.add(totalLength & 0xFF);
            header.add((packages >> 8) & 0xFF);
            header.add(packages & 0xFF);
        }

        // Assemble the full message without checksum
        List<Integer> fullMessage = new ArrayList<>(header);
        fullMessage.addAll(messageBody);

        // Calculate checksum
        int checksum = calculateChecksum(fullMessage);
        fullMessage.add(checksum);

        // Escape data
        List<Integer> escapedMessage = escapeData(fullMessage);

        // Add start and end delimiters
        escapedMessage.add(0, 0x7E);  // Start delimiter
        escapedMessage.add(0x7E);     // End delimiter

        return escapedMessage;
    }

    /**
     * 解析协议消息
     * @param protocolMessage 协议消息列表
     * @return 解析后的协议消息对象
     * @throws Exception 解析过程中可能遇到的异常
     */
    public ParsedMessage parseMessage(List<Integer> protocolMessage) throws Exception {
        // 通过查找开始和结束标志来分割协议消息
        int startIndex = protocolMessage.indexOf(0x7E);
        if (startIndex == -1) {
            throw new Exception("Start delimiter not found");
        }

        int endIndex = protocolMessage.lastIndexOf(0x7E);
        if (endIndex == -1 || endIndex <= startIndex) {
            throw new Exception("End delimiter not found");
        }

        // 反转义数据
        List<Integer> unescaped = unescapeData(protocolMessage.subList(startIndex + 1, endIndex));
        if (unescaped.isEmpty()) {
            throw new Exception("Message too short");
        }

        // 从反转义的消息中获取校验和
        int receivedChecksum = unescaped.remove(unescaped.size() - 1);

        // 计算校验和
        int computedChecksum = calculateChecksum(unescaped);

        // 验证校验和
        if (receivedChecksum != computedChecksum) {
            throw new Exception("Invalid checksum");
        }
        if (unescaped.size() < 6) {
            throw new Exception("Message too short");
        }

        // 从反转义消息中提取头部字段
        String hexMessageID = String.format(Locale.US, "%08X", (unescaped.get(0) << 8) | unescaped.get(1));
        int messageID = (unescaped.get(0) << 8) | unescaped.get(1);
        int messageProperties = (unescaped.get(2) << 8) | unescaped.get(3);
        int bodyLength = messageProperties & 0x7FFF;
        boolean isFragmented = (messageProperties & 0x8000) != 0;
        int sequenceNumber = (unescaped.get(4) << 8) | unescaped.get(5);

        // 初始化分片信息
        Integer totalFragments = null;
        Integer fragmentNumber = null;
        int headerLength = 6;

        // 如果消息被分片，提取分片头部字段
        if (isFragmented) {
            if (unescaped.size() < 10) {
                throw new Exception("Message too short");
            }
            totalFragments = (unescaped.get(6) << 8) | unescaped.get(7);
            fragmentNumber = (unescaped.get(8) << 8) | unescaped.get(9);
            headerLength = 10;
        }

        // 从反转义消息中提取消息体
        if (headerLength + bodyLength > unescaped.size()) {
            throw new Exception("Invalid body length");
        }
        List<Integer> messageBody = unescaped.subList(headerLength, headerLength + bodyLength);

        // 返回解析后的消息对象
        return new ParsedMessage(hexMessageID, messageID, messageProperties, sequenceNumber, messageBody, isFragmented, totalFragments, fragmentNumber);
    }

    /**
     * 编码9201命令
     * @param mediaServerIP IP地址
     * @param tcpPort TCP端口
     * @param udpPort UDP端口
     * @param logicalChannelNo 逻辑通道号
     * @param avType 音视频类型
     * @param streamType 码流类型
     * @param memoryType 存储主备类型
     * @param playbackMode 播放控制
     * @param fastForwardMultiple 快进或快退倍数或者拖动的位置（仅当播放控制不为0时有效）
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 编码后的二进制数据
     */
    public byte[] encode9201(int messageId,  String mediaServerIP, int tcpPort, int udpPort, int logicalChannelNo, int avType, int streamType, int memoryType, int playbackMode, int fastForwardMultiple, String startTime, String endTime) {
        byte[] mediaServerIPBytes = stringToAscii(mediaServerIP);
        int mediaServerIPBytesLength = mediaServerIPBytes.length;
        byte[] data = new byte[mediaServerIPBytesLength + 23]; // 23 bytes for fixed fields

        int pos = 0;
        data[pos++] = (byte) mediaServerIPBytesLength;
        System.arraycopy(mediaServerIPBytes, 0, data, pos, mediaServerIPBytesLength);
        pos += mediaServerIPBytesLength;

        data[pos++] = (byte) (tcpPort >> 8);
        data[pos++] = (byte) tcpPort;
        data[pos++] = (byte) (udpPort >> 8);
        data[pos++] = (byte) udpPort;

        data[pos++] = (byte) logicalChannelNo;
        data[pos++] = (byte) avType;
        data[pos++] = (byte) streamType;
        Log.d(TAG, "encode9201: avType="+avType+"(0=音视频,1=仅音频,2=仅视频), streamType="+streamType);
        data[pos++] = (byte) memoryType;
        String version= Build.VERSION.RELEASE;
        int apinum=Build.VERSION.SDK_INT;
        Log.d(TAG, "encode9201: version="+version+" api="+apinum+" mode="+playbackMode+" speed="+fastForwardMultiple);
        data[pos++] = (byte) playbackMode;
        data[pos++] = (byte) fastForwardMultiple;

        byte[] startTimeBCD = convertToBCD(startTime);
        byte[] endTimeBCD = convertToBCD(endTime);

        System.arraycopy(startTimeBCD, 0, data, pos, 6);
        pos += 6;
        System.arraycopy(endTimeBCD, 0, data, pos, 6);

        return packData(messageId, data);
    }

    /**
     * 编码9205命令
     * @param logicalChannelNo 逻辑通道号
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param alarmFlag 音视频警告标志
     * @param resourceType 音视频资源类型
     * @param streamType 流类型
     * @param storageType 存储主备类型
     * @return 编码后的二进制数据
     */
    public byte[] encode9205(int messageId,  int logicalChannelNo, String startTime, String endTime, int alarmFlag, int resourceType, int streamType,int storageType) {
        byte[] data = new byte[24]; // 24 bytes for fixed fields
        int pos = 0;

        data[pos++] = (byte) logicalChannelNo;
        byte[] startTimeBCD =  convertToBCD(startTime);
        byte[] endTimeBCD =  convertToBCD(endTime);

        System.arraycopy(startTimeBCD, 0, data, pos, 6);
        pos += 6;
        System.arraycopy(endTimeBCD, 0, data, pos, 6);
        pos += 6;

        data[pos++] = (byte) ((long) alarmFlag >> 56 & 0xFF);
        data[pos++] = (byte) ((long) alarmFlag >> 48 & 0xFF);
        data[pos++] = (byte) ((long) alarmFlag >> 40 & 0xFF);
        data[pos++] = (byte) ((long) alarmFlag >> 32 & 0xFF);
        data[pos++] = (byte) (alarmFlag >> 24 & 0xFF);
        data[pos++] = (byte) (alarmFlag >> 16 & 0xFF);
        data[pos++] = (byte) (alarmFlag >> 8 & 0xFF);
        data[pos++] = (byte)  (alarmFlag & 0xFF);

        data[pos++] = (byte) resourceType;
        data[pos++] = (byte) streamType;
        data[pos++] = (byte) storageType;

        return packData(messageId, data);
    }

    /**
     * 解析协议数据中的记录列表
     * @param protocolData 包含记录数据的字节数组
     * @return 包含多个JSONObject的数组型集合，每个JSONObject代表一个记录
     */
    public ArrayList<JSONObject> decode1205(byte[] protocolData){

        byte[] appDataBlock = new byte[6];
        System.arraycopy(protocolData, 0, appDataBlock, 0, 6);
        // 计算记录列表的实际长度（去掉头部6个字节）
        byte[] recordList = new byte[protocolData.length - 6];
        System.arraycopy(protocolData, 6, recordList, 0, recordList.length);

        int itemLength = 28; // 每个记录项的长度
        int numberOfItems = recordList.length / itemLength;
        ArrayList<JSONObject> items = new ArrayList<>();

        // 解析每个记录块中的每个记录项
        for (int j = 0; j < numberOfItems; j++) {
            byte[] item = new byte[itemLength];
            System.arraycopy(recordList, j * itemLength, item, 0, itemLength);
            items.add(decodeSingleGroup1205(item));
        }

        return items;
    }

    /**
     * 解码单个音视频资源的字节数组为JSONObject。
     * 本方法旨在从给定的字节数组中提取并解码出音视频资源的相关信息，包括逻辑通道号、起始时间、结束时间、报警标志、资源类型、码流类型、存储器类型以及文件大小。
     * 这些信息是根据特定的字节格式进行解析并转换为可读格式的。
     * @param protocolData 包含音视频资源信息的字节数组。
     * @return 解码后的音视频资源信息，以JSONObject的形式返回。
     */
    public JSONObject decodeSingleGroup1205(byte[] protocolData) {
        JSONObject group = new JSONObject();
        int index = 0;

        // 解析逻辑通道号
        int logicalChannelNumber = protocolData[index] & 0xFF;
        index += 1;

        // 解析起始时间
        byte[] startTimeBcd = new byte[6];
        System.arraycopy(protocolData, index, startTimeBcd, 0, 6);
        String startTime = bcdToString(startTimeBcd);
        index += 6;

        // 解析结束时间
        byte[] endTimeBcd = new byte[6];
        System.arraycopy(protocolData, index, endTimeBcd, 0, 6);
        String endTime = bcdToString(endTimeBcd);
        index += 6;

        // 解析报警标志
        long alarmFlag = 0;
        for (int i = 0; i < 8; i++) {
            alarmFlag = (alarmFlag << 8) | (protocolData[index + i] & 0xFF);
        }
        index += 8;

        // 解析资源类型
        int resourceType = protocolData[index] & 0xFF;
        index += 1;

        // 解析码流类型
        int streamType = protocolData[index] & 0xFF;
        index += 1;

        // 解析存储器类型
        int storageType = protocolData[index] & 0xFF;
        index += 1;

        // 解析文件大小
        long fileSize = ((protocolData[index] & 0xFFL) << 24) |
                ((protocolData[index + 1] & 0xFF) << 16) |
                ((protocolData[index + 2] & 0xFF) << 8) |
                (protocolData[index + 3] & 0xFF);
        String fileSizeStr=convertFileSize(fileSize);

        // 将解析结果存入JSONObject
        group.put("logicalChannel", logicalChannelNumber);
        group.put("startTime", startTime);
        group.put("endTime", endTime);
        group.put("alarmFlag", alarmFlag);
        group.put("resourceType", resourceType);
        group.put("streamType", streamType);
        group.put("storageType", storageType);
        group.put("fileSize", fileSizeStr);

        return group;
    }

    /**
     * 编码9101消息体。
     * @param ip 服务器IP地址
     * @param port 端口号（同时写入TCP和UDP端口字段）
     * @param logicalChannel 逻辑通道号
     * @param dataType 数据类型
     * @param streamType 码流类型
     * @return 编码后的协议字节数组
     */
    public byte[] encode9101(String ip, int port, int logicalChannel, int dataType, int streamType) {
        List<Byte> dataList = new ArrayList<>();

        // 添加服务器IP地址长度及内容
        stringToAscii(ip);
        dataList.add((byte) ip.length()); // 服务器IP地址长度
        byte[] ipBytes =ip.getBytes(StandardCharsets.UTF_8);
        for (byte b : ipBytes) {
            dataList.add(b);
        }

        // 添加TCP和UDP端口号（两者均取自port）
        byte[] tcpBytes = numberToBytes(port, 2);
        for (byte b : tcpBytes) {
            dataList.add(b);
        }

        byte[] udpBytes = numberToBytes(port, 2);
        for (byte b : udpBytes) {
            dataList.add(b);
        }

        // 添加逻辑通道号
        dataList.add((byte) logicalChannel);

        // 添加数据类型
        dataList.add((byte) dataType);

        // 添加码流类型
        dataList.add((byte) streamType);

        // 将Byte列表转为byte数组
        byte[] result = new byte[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            result[i] = dataList.get(i);
        }

        return result;
    }

    public static List<String> buf2hex(byte[] bArray){
        List<String> sb = new ArrayList<>();
        for (byte b : bArray) {//循环每个字节 转换为两位十六进制字符串
            sb.add(String.format(Locale.US,"%02X",b));
        }
        return sb;
    }
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * 将字节数组转换为十六进制字符串。
     *
     * 此方法接收一个字节数组作为输入，将其转换为十六进制字符串形式输出。
     * 如果输入数组为空或长度为0，返回空字符串。
     * 这里使用了一个预先定义的十六进制字符数组`HEX_CHARS`，该数组包含0-9和A-F的字符。
     *
     * @param buf 需要转换的字节数组。
     * @return 转换后的十六进制字符串。
     */
    public static String buf2hexString(byte[] buf){
        // 如果输入数组为空或长度为0，返回空字符串
        if(buf == null || buf.length == 0){
            return "";
        }
        // 创建一个字符数组用于存储十六进制数字，长度为输入数组长度的两倍
        char[] hexChars = new char[buf.length * 2];
        // 遍历输入数组，将每个字节转换为两位十六进制数字
        for ( int j = 0; j < buf.length; j++ ) {
            int v = buf[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        // 将生成的十六进制字符数组转换为字符串并返回
        return new String(hexChars);
    }


    public List<String> splitStringByLength(String input, int length) {
        List<String> result = new ArrayList<>();

        int inputLength = input.length();
        for (int i = 0; i < inputLength; i += length) {
            int endIndex = i + length;
            String substring = input.substring(i, Math.min(endIndex, inputLength));
            result.add(substring);
        }
        return result;
    }
    private static void writeIntToByteBuffer(ByteBuffer buffer, int value) {
        buffer.put((byte) (value >> 24));
        buffer.put((byte) (value >> 16));
        buffer.put((byte) (value >> 8));
        buffer.put((byte) value);
    }
    /**
     * 编码 8F07 数据。
     *
     * @param data        原始数据字符串
     * @param filename    文件名（默认 "UserCfg.ini"）
     * @param messageId   打包使用的消息ID
     * @return 返回编码后的字节数组列表
     */
    public List<byte[]> encode8F07(String data, String filename, int messageId) {
        // 将数据转换为字节数组
        byte[] dataStringByte = data.getBytes(Charset.forName("GBK"));

        // 初始化默认值
        List<byte[]> returnDataPack = new ArrayList<>();
        List<byte[]> chunks = new ArrayList<>();

        // 判断文件长度是否大于阈值
        if (dataStringByte.length > 450) {
            // 计算需要分包的数量
            long packageCount = Math.round(Math.ceil(dataStringByte.length / 450.0));

            // 分包处理
            for (int m = 1; m <= packageCount; m++) {
                int start = (int) ((m - 1) * 450);
                int end = (int) (m * 450);
                if (end >= dataStringByte.length) {
                    end = dataStringByte.length;
                }
                byte[] currentChunk = Arrays.copyOfRange(dataStringByte, start, end);
                chunks.add(currentChunk);
            }
        } else {
            // 文件长度不超过阈值，直接放入原始数据
            chunks.add(dataStringByte);
        }

        // 获取总包数
        int numberOfPacks = chunks.size();

        // 处理文件名
        if (filename == null || filename.isEmpty()) {
            filename = "UserCfg.ini";
        }

        // 将文件名转换为字节数组
        byte[] fileNameBytes = filename.getBytes(Charset.forName("GBK"));

        // 遍历所有数据包进行编码
        for (int i = 0; i < numberOfPacks; i++) {
            byte[] fileSegment = chunks.get(i);
            ByteBuffer buffer = ByteBuffer.allocate(11 + fileNameBytes.length + fileSegment.length);
// 总包数（8位）
            buffer.put((byte) numberOfPacks);

// 数据长度（32位）
            writeIntToByteBuffer(buffer, dataStringByte.length);

// 文件编号（8位）
            buffer.put((byte) (i + 1));

// 文件包长度（32位）
            writeIntToByteBuffer(buffer, fileSegment.length);

// 文件名长度（8位）
            buffer.put((byte) fileNameBytes.length);

// 文件名称（可变长度）
            buffer.put(fileNameBytes);

// 文件包内容（可变长度）
            buffer.put(fileSegment);

// 将 ByteBuffer 转换为字节数组
            byte[] packedData = new byte[buffer.position()];
            ((Buffer) buffer).flip(); // 将缓冲区的指针重置到起始位置
            buffer.get(packedData); // 读取缓冲区中的数据到字节数组

            // 调用 packData 方法进行打包
            byte[] packedBytes = packData(messageId, packedData);
            returnDataPack.add(packedBytes);
        }

        return returnDataPack;
    }
    public byte[] packData(int messageID, byte[] messageBody) {
        List<Integer> body = byteArrayToList(messageBody);
        List<Integer> protocolMessage = packMessage(messageID, body, 1000, false, 0, 0);
        return listToByteArray(protocolMessage);
    }
    /**
     * 协议转换函数，用于将输入的协议字节数组转换为包含协议码、协议体、协议版本号和命令码的列表。
     * 该方法首先校验输入数据的有效性，如果数据长度不足，则直接返回包含错误码和输入数据的列表。
     * 对于有效的数据，该方法会解析数据包，提取其中的关键信息，并将它们以列表形式返回。
     *
     * @param input 包含协议数据的字节数组。
     * @return 返回一个包含协议码、协议体等信息的列表对象。
     */
    public static List<Object> encodePackage(byte[] input){
        List<Object> outputList = new ArrayList<>();
        // 检查输入数据长度，如果小于23字节，则视为无效数据，直接返回输入数据
        if (input.length < 23){
            outputList.add(1);
            byte[] resData = new byte[input.length];
            System.arraycopy(input, 0, resData, 0, input.length);
            outputList.add(resData);
            outputList.add(3);
            return outputList;
        }
        // 解析数据包头部和体部
        byte[] headData = new byte[23];
        System.arraycopy(input, 0, headData, 0, 23);
        int len = input.length - 23;
        byte[] bodyData = new byte[len];
        System.arraycopy(input, 23, bodyData, 0, len);
        // 提取协议版本号
        byte[] verByte = new byte[1];
        System.arraycopy(headData, 6, verByte, 0, 1);
        // 提取命令码
        byte[] protocolOrder = new byte[1];
        System.arraycopy(headData, 4, protocolOrder, 0, 1);
        // 提取包号
        byte[] packNumByte = new byte[4];
        System.arraycopy(headData, 19, packNumByte, 0, 4);
        String packNumStr = String.join("", buf2hex(packNumByte));
        String packNum = "0x" + packNumStr;
        int numPac = (int) Long.parseLong(packNum.substring(2),16);
        // 将解析结果添加到输出列表中
        outputList.add(numPac); // 包号
        outputList.add(bodyData);  // 数据体
        outputList.add(verByte);  // 版本号
        outputList.add((int)protocolOrder[0]); // 命令码
        return outputList;
    }

    /**
     * 根据命令码进行编码操作。
     * 此方法主要用于根据不同的命令码解析参数，并最终生成字节数组。
     * 对于命令码0x9101，它会提取必要的参数，并调用encode9101方法进行进一步编码。
     *
     * @param code 命令码，用于标识编码的操作类型。
     * @param param 编码所需的参数，对于需要特殊处理的命令码，这些参数可能需进一步解析。
     * @return 返回编码后的字节数组。
     */
    public byte[] encode(int code, String param) {
        byte[] bodyPack;

        // 根据命令码的不同，解析参数并调用相应的编码方法。
        if (code == 0x9101) {
            // 参数以"@"分隔
            String[] items = param.split("@");
            String ip = items[0], port = items[1], channel = items[2];
            int streamType = 0;
            if (items.length > 3) {
                try{
                    streamType = Integer.parseInt(items[3]);
                }catch (Exception ignored){
                }
            }

            bodyPack = encode9101(ip, Integer.parseInt(port), Integer.parseInt(channel), 0, streamType);
        } else {
            // 对于其他命令码，直接将参数转换为字节数组。
            bodyPack = param.getBytes(Charset.forName("GBK"));
        }

        // 将编码后的字节数组打包，准备进一步处理或传输。
        return packData(code, bodyPack);
    }


    /**
     * 使用 0x7e 分割 byte[] 为二维数组
     *
     * @param data 要分割的数据
     * @return 二维数组，每个数组包括首尾的 0x7e
     */
    byte[][] splitBySingleTilde(byte[] data) {
        if (data == null || data.length == 0) {
            return new byte[0][0]; // 返回一个空的二维数组
        }

        List<byte[]> pairs = new ArrayList<>();
        boolean foundStart = false;
        int startIndex = 0;

        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0x7E) {
                if (!foundStart) {
                    // 找到第一个 0x7E，记录起始位置
                    foundStart = true;
                    startIndex = i;
                } else {
                    // 找到第二个 0x7E，记录结束位置并创建子数组
                    int length = i - startIndex + 1;
                    byte[] pair = new byte[length];
                    System.arraycopy(data, startIndex, pair, 0, length);
                    pairs.add(pair);
                    // 重置标志
                    foundStart = false;
                }
            }
        }

        // 如果找到起始 0x7E 但没有结束 0x7E，则添加剩余部分
        if (foundStart) {
            int length = data.length - startIndex;
            byte[] pair = new byte[length];
            System.arraycopy(data, startIndex, pair, 0, length);
            pairs.add(pair);
        }

        // 将 List 转换为 byte[][] 并返回
        return pairs.toArray(new byte[0][]);
    }

    // 辅助方法：解析大块数据
    private String parseLargeData(byte[] data, Charset charset) {
        StringBuilder sb = new StringBuilder();

        // 分块解析数据
        for (int i = 0, chunkSize; i < data.length; i += chunkSize) { // 分块大小为 5000 字节，按实际块长前进
            chunkSize = Math.min(5000, data.length - i);

            // 检查最后一个字节是否可能是一个未完成的双字节字符
            if (i + chunkSize < data.length) {
                int lastByte = data[i + chunkSize - 1] & 0xFF;
                boolean isPotentialDoubleByteStart = lastByte >= 0x81 && lastByte <= 0xFE;
                // 从块首逐字符前进：停在最后一个字节上时，它是一个字符的首字节，而不是尾字节
                int charStart = i;
                while (charStart < i + chunkSize - 1) {
                    charStart += (data[charStart] & 0xFF) >= 0x81 && (data[charStart] & 0xFF) <= 0xFE ? 2 : 1;
                }
                boolean isSecondBytePartOfDoubleByte = charStart != i + chunkSize - 1;

                // 如果最后一个字节是潜在的双字节字符起始字节，并且它不是双字节字符的一部分，
                // 则排除这个字节
                if (isPotentialDoubleByteStart && !isSecondBytePartOfDoubleByte) {
                    chunkSize--;
                }
            }

            String chunk = new String(data, i, chunkSize, charset);
            sb.append(chunk);
        }

        return sb.toString();
    }

    /**
     * 解码函数，用于将字节数组形式的数据转换为 JSON 格式的字符串。
     * @param byteMessage 传入的字节数组，包含需要解码的信息。
     * @return 返回解码后的字符串，如果解码过程中发生异常，则抛出 Exception。
     */
    public String decode(byte[] byteMessage) throws Exception {
        JSONObject result = new JSONObject();
        ParsedMessage parsedMessage = parseMessage(byteArrayToList(byteMessage));

        result.put("code", parsedMessage.messageID);
        String data="";
        // 根据不同的消息ID解析数据
        if (parsedMessage.messageID == 3846) {
            // 处理消息ID为 3846 时的数据格式
            data = "data:image/jpg;base64," + Base64.encodeToString(listToByteArray(parsedMessage.messageBody), Base64.NO_WRAP);
        } else if(parsedMessage.messageID==4613){
            List<JSONObject> jsonObjects=decode1205(listToByteArray(parsedMessage.messageBody));
            data=JSONObject.toJSONString(jsonObjects);
        }else if(parsedMessage.messageID==32769){
            if (parsedMessage.messageBody.size() < 5) {
                throw new Exception("Invalid body length");
            }
            int replyResult=parsedMessage.messageBody.get(4);
            int repliedIdLowByte=parsedMessage.messageBody.get(3);
            if(repliedIdLowByte==2){
                return "";
            }else{
                data= String.valueOf(replyResult);
            }
            
        }else if (parsedMessage.messageID == 3848) {
            // 特殊处理消息ID为 3848 时的数据
            StringBuilder stringBuilder = new StringBuilder();
            byte[][] results = splitBySingleTilde(byteMessage);
            for (byte[] subArray : results) {
                parsedMessage = parseMessage(byteArrayToList(subArray));
                if (parsedMessage.messageID == 3848) {
                    byte[] bytes = listToByteArray(parsedMessage.messageBody);
                    stringBuilder.append(parseLargeData(bytes, Charset.forName("GBK")));
                }
            }
            data = stringBuilder.toString();
            data = data.replaceAll("\\u000B", ""); // 去除特殊字符\u000B
        }  else if(parsedMessage.messageID == 3847){
            byte[] bytes = listToByteArray(parsedMessage.messageBody);
            byte status=0;
            if(bytes.length>=5){
                status = bytes[4];
                data="失败";
                if (0x00 == (status & 0xFF)) {
                    data="成功";
                }
            }else if(bytes.length<1){
                data="";
            }else{
                status = bytes[0];
                data="失败";
                if (0x00 == (status & 0xFF)) {
                    data="成功";
                }
            }

        } else {
            // 常规处理：将消息体转换为 ISO-8859-1 编码的字符串
            data = new String(listToByteArray(parsedMessage.messageBody), StandardCharsets.ISO_8859_1);
        }
        result.put("data", data);

        return JSONObject.toJSONString(result);
    }

    public String bytesToHex(byte[] in, int size) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            String hex = Integer.toHexString(in[i] & 0xFF);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }
}
