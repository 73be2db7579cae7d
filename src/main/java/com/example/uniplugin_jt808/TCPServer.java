package com.example.uniplugin_jt808;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.ReturnCode;
import com.example.uniplugin_jt808.Audio.AudioManager;
import com.example.uniplugin_jt808.Server.PacketSplitter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * All results reach the caller through the single callBack as strings: "0" once listening, "503"
 * or "502" for a bad port or no network, "500" or "505" for a lost or failed connection, 1 to 99
 * for download progress, "102" when conversion starts, "100" or "101" for a complete or incomplete
 * MP4, "-1" when every conversion attempt failed, and "<hex>@<loadType>" for each forwarded live
 * video frame. The static buf2hexString helper comes from JT808Module.
 */
public class TCPServer  extends JT808Module {
    private static final String TAG = "TCPServer"; // 日志标签
    private ServerSocket serverSocket; // 服务端套接字（监听客户端连接）
    private volatile Socket clientSocket; // 客户端套接字（与客户端通信）
    private final Object clientLock = new Object(); // 推流模式下同一时间只处理一个客户端
    private final Object fieldLock = new Object(); // 接管关闭与占用共享字段互斥
    private volatile Socket newestClient; // 推流模式下最新接受的连接
    private InputStream input; // 接收客户端数据的输入流
    private OutputStream output; // 向客户端发送数据的输出流
    private int port; // 服务器监听端口
    private String ip; // 服务器IP地址
    private Context context; // Android上下文（用于获取系统服务，如网络/存储）
    //uniapp回调
    private Simba.Callback callBack;
    //超时时间
    private int timeout =15000;
    //音频播放
    private AudioPlay audioPlay = new AudioPlay();
    //进度通知 - 防止重复发送
    private int lastReportedProgress = -1;
    //进度通知防抖
    private long lastProgressTime = 0;
    //记录上一次成功发送进度时的原始接收字节数（用于流量触发的进度节流）
    private long lastReportedReceivedBytes = 0;
    //性能采样
    private final int cpuCoreCount = Runtime.getRuntime().availableProcessors();
    /**
     * Baselines for the next 5-second performance window: CPU jiffies (−1 when /proc could not be
     * read, which makes perfLoop print n/a), wall-clock time and totalSocketBytes at the previous
     * sample. perfStart sets them and perfLoop advances them after each log line.
     */
    private volatile long perfLastJiffies = -1;
    private volatile long perfLastWallMs = 0;
    private volatile long perfLastBytes = 0; // 最近一次采样时的累计接收字节（算窗口内吞吐）
    private volatile int perfFrameCount = 0; // 累计回传视频帧数（每个采样窗口重置）
    private volatile int perfWebviewPid = -1; // WebView解码沙箱PID
    /**
     * Non-null while the sampling thread runs; perfStart, perfStop and the end of perfLoop change
     * it only under perfLock, so at most one sampler exists at a time.
     */
    private Thread perfThread = null;
    private final Object perfLock = new Object();
    //线程缓存
    private final Map<Long, Long> perfThreadJiffies = new HashMap<>();
    /**
     * Per-thread CPU jiffies from the previous window and a thread-name cache, both keyed by
     * kernel thread id. perfStart clears the jiffies map before the sampler starts; after that
     * only sampleTopThreads and readThreadName touch them.
     */
    private final Map<Long, String> perfThreadNames = new HashMap<>();
    //Wi-Fi网络（用于绑定socket）
    private Network mWifiNetwork;
    //任务线程池 - 使用正确的线程命名和配置
    private ExecutorService taskExecutor = new ThreadPoolExecutor(
            4, // 核心线程数（可根据需要调整）
            8,  // 最大线程数
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(100), // 有界队列，避免内存溢出
            r -> {
                // Every pooled thread gets this name and a priority two above normal. The pool
                // runs the create listener and one handleClient task per accepted connection;
                // threads beyond the 4 core threads are created only once the 100-slot queue is
                // full, and with 8 threads busy and the queue full DiscardOldestPolicy drops the
                // longest-waiting task to admit the new one.
                Thread t = new Thread(r, "TCP-Task-Thread");
                t.setPriority(Thread.NORM_PRIORITY + 2);
                return t;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy() // 拒绝策略：丢弃最老的任务
    );
    //数据包处理
    Consumer<PacketSplitter.PacketInfo> packetHandler;
    /**
     * Initialised by setContext and used by init to build download paths; create replaces it with
     * a fresh instance initialised from its own context.
     */
    private FileSystem fileSystem = new FileSystem();
    //下载地址
    private File dowloadFilePath;
    /**
     * True selects download mode. init sets it from the status parameter, and create, receiveData,
     * writeDownloadVideo's handler check and close read it to choose between saving and converting
     * or live forwarding.
     */
    private boolean dowloadStatus =false;
    // 专用的IO检查线程池（单线程，保证IO顺序）- 使用较高优先级
    private ExecutorService ioExecutor = Executors.newSingleThreadExecutor(r -> {
        // One worker runs queued disk writes one at a time in submission order, so flushed chunks
        // are appended to the video file in the order they were cut. Submitting an empty task and
        // waiting on it, as several callers do, returns only after every earlier write has
        // finished.
        Thread t = new Thread(r, "TCP-IO-Thread");
        t.setPriority(Thread.MAX_PRIORITY); // 较高优先级
        t.setDaemon(false); // 非守护线程
        return t;
    });
    // 定时任务线程池 - 普通优先级（用于心跳、周期性任务）
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    // 控制接收循环
    private AtomicBoolean isReceiving = new AtomicBoolean(true);
    //下载文件名与大小
    private String dowloadFileName ="";
    /**
     * Expected size in bytes parsed from the fileSize parameter; −1 or 0 turns off progress
     * reporting, the payload-length sanity check in the scanner and the size-based completion
     * trigger.
     */
    private long dowloadFileSize = -1;
    /**
     * Counts only video payload bytes passed to writeDownloadVideo, whereas totalSocketBytes
     * counts every byte read including headers and audio; the size-based conversion trigger uses
     * this counter, while progress and isDownloadComplete use the socket total.
     */
    private AtomicLong totalReceivedBytes = new AtomicLong(0); // 已接收字节数
    private long lastSpeedLogTime = 0; // 上次打印速度时间
    private long lastSpeedLogBytes = 0; // 上次打印速度时的字节数
    /**
     * Used only when receiveData is not scanning a download; it is handed each raw chunk together
     * with packetHandler.
     */
    PacketSplitter splitter = new PacketSplitter();
    // 下载包计数
    private int downloadPkgCount = 0;
    // 心跳任务
    private Timer heartbeatTimer;
    /**
     * Periodic 500 ms flush created by startFlushScheduler and cancelled in close.
     */
    private ScheduledFuture<?> flushFuture;
    private ScheduledFuture<?> heartbeatFuture;
    /**
     * The 15-second no-data watchdog, rearmed by every writeDownloadVideo call; it is cancelled
     * when the size target is reached, when the download connection ends, and in closeResources.
     */
    private ScheduledFuture<?> convertFuture;
    //缓存
    private final ByteArrayOutputStream cacheOutputStream = new ByteArrayOutputStream(BUFFER_THRESHOLD);
    /**
     * The cache is handed to the IO thread once it reaches 2 MB (2,097,152 bytes). The cache field
     * above may use this constant as its initial capacity because static fields are initialised
     * with the class, before any instance field initialiser runs.
     */
    private static final int BUFFER_THRESHOLD = 2 * 1024 * 1024; // 2MB阈值
    private static final int RECEIVE_BUFFER_SIZE = 2 * 1024 * 1024; // 2MB
    private static final int HEARTBEAT_INTERVAL = 5000;//心跳包间隔
    /**
     * Set true once a client's streams are obtained and false by onConnectionLost and
     * closeClientQuietly; the heartbeat task cancels itself when it reads false.
     */
    private AtomicBoolean isConnected = new AtomicBoolean(false);
    //音频播放状态
    private boolean audioPlayStatus =false;
    //播放速度
    private int downloadSpeed = 16;
    // 进度上报的字节间隔
    private static final int PROGRESS_UPDATE_THRESHOLD_BYTES = 64 * 1024; // 64KB
    private VideoToAlbumSaver saver;
    //是否已完成转码
    private volatile boolean videoConverted = false;
    //转码互斥
    private final AtomicBoolean convertInProgress = new AtomicBoolean(false);
    //ffprobe探测到的视频帧数；负数=未知
    private int probedVideoFrameCount = -1;
    //ffprobe探测到的SPS帧率；负数=未知
    private double probedSpsFps = -1.0;
    //对端是否正常关闭连接
    private volatile boolean gracefulDisconnect = false;
    //实际通过 socket 接收到的总字节数（含 23字节头 + 所有类型帧）
    private volatile long totalSocketBytes = 0;
    // 首尾视频时间戳（用于完整性判定：请求起止 vs 实际录制起止）
    private volatile long firstVideoFrameTimeMs = 0;
    /**
     * Timestamp of the latest video frame header in download mode, or 0 when that header's value
     * fell outside the accepted range; isDownloadComplete compares it with requestEndTimeMs and
     * treats 0 as having no timestamp.
     */
    private volatile long lastVideoFrameTimeMs = 0;
    private volatile boolean firstVideoFrameRecorded = false;
    // 15秒无新数据（可能连接中断，而非设备正常结束）
    private volatile boolean downloadTimedOut = false;
    /**
     * The raw strings feed durationFromRequestTime, while the millisecond values from
     * parseTimeToUtcMs feed isDownloadComplete; a millisecond value of 0 means the string could
     * not be parsed.
     */
    private String requestStartTime; // 原始请求起始时间
    private String requestEndTime;
    private volatile long requestStartTimeMs = 0;
    private volatile long requestEndTimeMs = 0;
    //音频：编码检测
    private File audioRawFilePath; // 音频输出文件
    private FileOutputStream audioOutFile; // 音频输出流
    /**
     * Absolute path the open audioOutFile writes to; handleAudioDownloadFrame reopens the stream
     * when audioRawFilePath no longer matches it, as after a codec-driven rename.
     */
    private String audioOutPath;
    /**
     * Starts from init's audioCodec parameter and may be replaced by load-type detection in the
     * scanner or the live handler.
     */
    private int audioCodecType = 0; // 0=G711A, 1=G726, 2=G711U
    // 是否收到过音频数据
    private volatile boolean hasAudioData = false;
    private long audioBytesWritten = 0;
    private int audioFrameCount = 0;
    private int realtimeAudioDropCount = 0;
    private int realtimeAudioFeedCount = 0;
    private int logicalChannel=0; // 逻辑通道：多通道并发时各通道独立音频队列
    private volatile boolean audioEnabled = false; // 实时音频开关（关但视频继续）
    private volatile boolean playbackAudioEnabled = false; // 回放音频开关（决定实时音频馈送的通道名）
    /**
     * H.265 probe state, reset by init: the stream counts as H.265 only after a VPS NAL unit and a
     * later frame starting with NAL type 33 or 34; after 200 inspected frames the probe stops and
     * the stream stays H.264.
     */
    private boolean isH265Stream = false; // 是否为H265编码流
    private boolean h265VpsSeen = false; // H265探测状态：是否见到VPS(32)
    private boolean h265ProbeDone = false; // H265探测是否已定论(VPS+SPS后)
    private int h265ProbeFrames = 0; // 已检查的视频帧数
    private static final double PROC_HZ = 100.0; // /proc jiffies 频率
    /**
     * Holds bytes that did not yet form a whole frame between reads; the scanner also synchronises
     * on it, so chunks are scanned one at a time.
     */
    private final ByteArrayOutputStream downloadScanBuffer = new ByteArrayOutputStream(); //缓冲区 处理TCP帧边界切割
    private static final int H265_VPS_NAL = 32;
    private int receivePacketCount = 0;
    private int realtimeVideoFrameCount = 0;
    private long videoFrameFirstLogTime = 0;
    private int unknownVideoFrameCount = 0;
    /**
     * Size and 64-byte head-and-tail sample of the last forwarded live video frame, which together
     * form the duplicate test in the live handler.
     */
    private int lastVideoFrameSize = 0; // 上一视频帧大小（用于重复帧过滤）
    private long lastVideoFrameTime = 0;
    // 重复帧过滤：保留上一帧首尾采样
    private byte[] lastVideoFrameSample = null;
    private int dupVideoFrameCount = 0;
    //主线程 Handler
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Must run before init, which needs the context for VideoToAlbumSaver and the initialised
     * fileSystem for the download paths.
     */
    public void setContext(Context context) {
        this.context = context;
        fileSystem.init(context);
    }
    /**
     * Cancelling any earlier heartbeat first keeps reconnects from leaving two tasks running. The
     * task runs at once and then 5 seconds after each run finishes, cancels itself once
     * isConnected is false, and treats an exception from sendMessage as a lost connection, which
     * posts "500".
     */
    private void startHeartbeat() {
        stopHeartbeat();
        heartbeatFuture = scheduler.scheduleWithFixedDelay(() -> {
            if (!isConnected.get()) {
                stopHeartbeat();
                return;
            }
            try {
                sendMessage(2, "");
                // 注意：sendMessage实际未发送任何包（视频流无JT808心跳）
                Log.d(TAG, "视频流连接不存在JT808协议, 心跳未实际发送(空方法)");
            } catch (Exception e) {
                Log.e(TAG, "心跳发送失败", e);
                onConnectionLost();
            }
        }, 0, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }
    /**
     * cancel(true) may interrupt a run in progress; the field is cleared only when the future was
     * still pending, and a Timer, if one is set, is cancelled and purged. A second call finds
     * nothing left to cancel.
     */
    private void stopHeartbeat() {
        if (heartbeatFuture != null && !heartbeatFuture.isDone()) {
            heartbeatFuture.cancel(true);
            heartbeatFuture = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer.purge();
            heartbeatTimer = null;
        }
    }
    /**
     * Only checks the connection: when disconnected it logs an error, and when connected it
     * returns without writing, so the heartbeat puts no bytes on the wire.
     */
    public void sendMessage(int msgId, String content) {
        if (!isConnected.get() || output == null) {
            Log.e(TAG, "发送失败：未连接");
            return;
        }
    }
    private void onConnectionLost() {
        Log.e(TAG, "TCP 连接已丢失");
        isConnected.set(false);
        stopHeartbeat();
        // 通知主线程连接丢失
        safeCallback(callBack, "500");
    }
    /**
     * A null callback is ignored; otherwise the status is delivered through postToMainThread.
     */
    private void safeCallback(Simba.Callback callBack, String status) {
        if (callBack == null) return;
        postToMainThread(() -> callBack.onComplete(status));
    }
    /**
     * Resets per-download state and, in download mode, names and clears the output files; it must
     * run before create, whose worker reads dowloadStatus. logicalChannel, status and
     * playbackSpeed must be present because unboxing a missing Integer or Boolean throws. The file
     * base name is AV<channel>_<start>_<end>, with both times compacted by dateFromat, and the
     * video path starts as .h264 until the H.265 probe switches it.
     */
    public void init(JSONObject params) {
        if (params == null) {
            Log.e(TAG, "初始化参数为空");
            return;
        }
        // --- 基础业务参数 ---
        String startTime = params.getString("startTime");
        String endTime = params.getString("endTime");
        requestStartTime = startTime;
        requestEndTime = endTime;
        // Either value becomes 0 when its string has neither accepted shape, in which case
        // isDownloadComplete falls back to byte counts.
        requestStartTimeMs = parseTimeToUtcMs(startTime);
        requestEndTimeMs = parseTimeToUtcMs(endTime);
        String fileSize=params.getString("fileSize");
        int logicalChannel=params.getInteger("logicalChannel");
        this.logicalChannel = logicalChannel;
        saver = new VideoToAlbumSaver(context);
        // --- 逻辑分支：下载模式 ---
        dowloadStatus=params.getBoolean("status");
        downloadSpeed=params.getInteger("playbackSpeed");
        // 转码状态
        isH265Stream = false; // 重置：新回放从h264开始，转码产物用.h264扩展名
        h265VpsSeen = false; h265ProbeDone = false; h265ProbeFrames = 0; // 重置H265探测
        hasAudioData = false; audioFrameCount = 0; downloadScanBuffer.reset(); // 重置音频状态与扫描缓冲
        videoConverted = false;
        convertInProgress.set(false); // 重置转码互斥，新回放前清除上次的in-progress标志
        probedVideoFrameCount = -1; // 重置ffprobe帧数/SPS帧率，新回放必须重新探测
        probedSpsFps = -1.0;
        // 解析 audioCodec，缺省为 G711A
        this.audioCodecType = params.containsKey("audioCodec") ? params.getInteger("audioCodec") : 0;
        Log.e(TAG, "[初始化] audioCodec=" + audioCodecType + ", streamType=" + downloadSpeed);
        if(dowloadStatus){
            // 构建文件名
            dowloadFileName = "AV" + logicalChannel + "_"
                    + dateFromat(startTime) + "_"
                    + dateFromat(endTime);
            // parseSizeToBytes gives −1 for a missing or unparsable value, which the check below
            // only logs.
            dowloadFileSize = parseSizeToBytes(fileSize);

            // Both byte counters and the timestamp and timeout flags start over so completeness is
            // judged for this download alone.
            totalReceivedBytes.set(0);
            totalSocketBytes = 0;
            firstVideoFrameTimeMs = 0; lastVideoFrameTimeMs = 0;
            firstVideoFrameRecorded = false; downloadTimedOut = false; // 重置接收统计与完整性判定状态
            Log.e(TAG, "下载配置：文件名=" + dowloadFileName + "，总大小=" + dowloadFileSize + "B");
            if (dowloadFileSize <= 0) {
                Log.e(TAG, "警告：文件大小解析失败，原始值=" + fileSize + "，进度将无法计算");
            }
            try {
                // 构建视频文件路径
                dowloadFilePath = fileSystem.getDirPath( dowloadFileName+ ".h264", fileSystem.NEW_DIR_VIDEO_NAME);
                // Runs after the video path is built and before the audio path, removing every
                // leftover file with the same base name, including an earlier .mp4, so the
                // append-mode writes that follow start from empty files.
                deleteOldFiles(logicalChannel, startTime, endTime);
                audioRawFilePath = fileSystem.getDirPath(dowloadFileName + getAudioFileExtension(),fileSystem.NEW_DIR_VIDEO_NAME);// 根据编码类型动态生成扩展名
                Log.e(TAG, "[下载] 视频路径: " + dowloadFilePath.getAbsolutePath());
                Log.e(TAG, "[下载] 音频路径: " + audioRawFilePath.getAbsolutePath() + ", 编码: " + getAudioCodecName());
            } catch (Exception e) {
                Log.e(TAG, "初始化下载文件失败", e);
            }
            return;
        }
    }
    /**
     * 按通道和起止时间删除同名旧文件
     */
    private void deleteOldFiles(int logicalChannel,String startTime,String endTime) {
        // Rebuilds the base name init uses and tries each known extension; a failure on one file
        // is swallowed so the remaining extensions are still tried.
        String fileName="AV" + logicalChannel + "_"
                + dateFromat(startTime)  + "_"
                + dateFromat(endTime);
        String[] extensions = {".h264", ".h265", ".g711a", ".g711u", ".g726", ".mp4", ".wav"};
        for (String ext : extensions) {
            try {
                // 构造旧文件的完整路径
                File oldFile = fileSystem.getDirPath(fileName+ ext, fileSystem.NEW_DIR_VIDEO_NAME);
                if (oldFile != null && oldFile.exists()) {
                    // 尝试删除
                    oldFile.delete();
                    Log.d(TAG, "已删除旧文件: " + oldFile.getName());
                }
            } catch (Exception e) {
                // 忽略单个文件删除失败
            }
        }
    }
    /**
     * Derives sibling paths by swapping a .h264 or .h265 extension for each candidate and deletes
     * those that exist, never the given file itself.
     */
    private void deleteOldFilesOnPath(File newFilePath) {
        String basePath = newFilePath.getAbsolutePath();
        // 支持所有可能的扩展名
        String[] extensions = {".h264",".h265", ".g711a", ".g711u", ".g726", ".wav"};
        for (String ext : extensions) {
            try {
                // 构造旧文件的完整路径
                String oldPath = basePath.replace(".h264", ext);
                oldPath = oldPath.replace(".h265", ext);
                File oldFile = new File(oldPath);
                if (oldFile.exists() && !oldFile.getAbsolutePath().equals(newFilePath.getAbsolutePath())) {
                    oldFile.delete();
                }
            } catch (Exception e) {
                // 忽略删除失败的错误
            }
        }
    }

    public void setWifiNetwork(Network mWifiNetwork) {
        this.mWifiNetwork = mWifiNetwork;
    }

    /**
     * Routes the accepted socket's traffic over the network given to setWifiNetwork; without one,
     * or for a null or closed socket, it does nothing, and a binding failure is only logged so the
     * connection still proceeds.
     */
    private void bindWifi(Socket socket) {
        if (mWifiNetwork == null || socket == null || socket.isClosed()) return;
        try {
            mWifiNetwork.bindSocket(socket);
        } catch (Exception e) {
            // 绑定失败仅记录警告
            Log.w(TAG, "bindSocketToNetwork 失败(忽略): " + e.toString());
        }
    }
    /**
     * Makes receiveData pass every packet to AudioPlay; the flag must be set before a connection
     * reaches receiveData, which picks its handler once per connection. The params argument is not
     * read.
     */
    public void setAudioPlay(JSONObject params) {
        audioPlayStatus = true;
        audioPlay.startPlay();
    }
    /**
     * 实时音频开关：开/关只影响是否把实时音频帧馈送到播放队列，视频照常回传。
     * @param enabled true=启用实时音频播放，false=关闭（视频继续）
     */
    public void setAudioEnabled(boolean enabled) {
        // Volatile, so a change made from another thread applies from the next audio packet the
        // receive thread handles.
        this.audioEnabled = enabled;
    }

    /**
     * 回放音频开关：开启时实时音频馈送到 playback_{端口} 通道，否则馈送到 ch_{逻辑通道} 通道。
     * @param enabled true=使用回放通道，false=使用逻辑通道
     */
    public void setPlaybackAudioEnabled(boolean enabled) {
        // Read for every packet, so toggling it mid-stream sends later frames under the other
        // channel name.
        this.playbackAudioEnabled = enabled;
    }

    /**
     * 获取当前音频编码类型
     *
     * @return 0=G711A, 1=G726, 2=G711U
     */
    public int getAudioCodecType() {
        return audioCodecType;
    }
    /**
     * 逻辑通道（供AudioManager按通道创建独立音频队列）
     */
    public int getLogicalChannel() {
        return logicalChannel;
    }
    public void setLogicalChannel(int channel) {
        this.logicalChannel = channel;
    }
    public int getPort() {
        return port;
    }
    /**
     * Joins the first three dash-separated fields and the last three with one dash between, e.g.
     * "a-b-c-d-e-f" becomes "abc-def"; fields beyond the sixth are dropped, fewer than six return
     * the input unchanged, and null or empty gives "".
     */
    public String dateFromat(String time) {
        // 1. 空值检查，防止 NullPointerException
        if (time == null || time.isEmpty()) {
            return "";
        }
        // 2. 按 "-" 切割字符串
        String[] parts = time.split("-");
        // 3. 检查是否满足预期的格式（防止数组越界异常）
        if (parts.length < 6) {
            // 如果格式不对，直接返回原字符串
            return time;
        }
        // 4. 拼接新字符串：前3部分与后3部分各自连写，中间用"-"分隔
        return parts[0] + parts[1] + parts[2] + "-" + parts[3] + parts[4] + parts[5];
    }
    /**
     * Validates and answers synchronously, then does all blocking socket work on taskExecutor. An
     * invalid port answers "503" through the passed callback before it is stored, and a missing
     * Wi-Fi or Ethernet link answers "502".
     */
    public void create(int port,Context context, Simba.Callback  callBack) {
        if(port <=0 || port >65535){
            callBack.onComplete("503"); // 端口非法
            return;
        }
        this.callBack = callBack;
        this.context =context;
        fileSystem= new FileSystem();
        fileSystem.init(context);
        // 检查 Wi-Fi 网络
        if (!isNetworkConnected()) {
            callBack.onComplete("502"); // 网络未连接
            return;
        }
        // 快速提交任务到线程池，不阻塞调用线程
        taskExecutor.submit(() -> {
            try {
                this.port = port;
                // The constructor binds at once; if the port is taken it throws, the outer catch
                // only logs, and the caller receives no status.
                serverSocket = new ServerSocket(port);
                // 开启端口复用，避免重启时端口占用
                serverSocket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
                serverSocket.setReuseAddress(true);
                ip = getAddress(serverSocket);
                // "0" is posted as soon as the socket listens, before any client connects.
                postToMainThread(()  -> this.callBack.onComplete("0"));
                if(dowloadStatus){
                    // Download mode waits for exactly one connection; if none arrives within 15
                    // seconds accept times out, nothing is received and the finally block finds no
                    // bytes to convert.
                    serverSocket.setSoTimeout(timeout); // 15秒超时
                    Socket s = null;
                    try {
                        s = serverSocket.accept();
                    } catch (SocketTimeoutException e) {
                        Log.w(TAG, "accept超时，未收到设备连接");
                    }
                    if (s != null) {
                        clientSocket =s;
                        bindWifi(clientSocket);
                        clientSocket.setTcpNoDelay(true); // 禁用Nagle算法
                        clientSocket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE); // 2MB缓冲区
                        clientSocket.setSendBufferSize(RECEIVE_BUFFER_SIZE);
                        // Reads block without limit; the 15-second watchdog in writeDownloadVideo,
                        // not a socket timeout, is what reacts to a stalled download.
                        clientSocket.setSoTimeout(0); // 读取不超时
                        clientSocket.setKeepAlive(true);
                        clientSocket.setSoLinger(false, 0); // 禁用 SO_LINGER
                        output = clientSocket.getOutputStream();
                        input = clientSocket.getInputStream();
                        isConnected.set(true);
                        startHeartbeat();
                        gracefulDisconnect = false;
                        // Blocks on this worker until the peer disconnects or the socket fails.
                        receiveData();
                    }
                }else{
                    // 持续监听客户端连接
                    while (isReceiving.get()) {
                        Socket s;
                        serverSocket.setSoTimeout(timeout); // 15秒超时
                        try {
                            s = serverSocket.accept();
                            if (s == null) continue;  // 接受连接
                        } catch (SocketTimeoutException e) {
                            continue;  // 超时，继续循环
                        }
                        // 异步处理每个连接（只服务最新的连接）
                        newestClient = s;
                        taskExecutor.submit(() -> handleClient(s));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "服务端异常", e);
            }finally {
                 // Runs whether the download ended normally or by exception: if any video bytes
                 // arrived it flushes the cache, waits up to 3 seconds for the IO thread to drain
                 // by blocking on an empty task, then converts; convertH264ToMp4 ignores this call
                 // if another trigger already started conversion.
                 if(this.dowloadStatus && totalReceivedBytes.get() >0) {
                     Log.i(TAG, "下载结束，纯视频 " + totalReceivedBytes.get() + "B / socket总 " + totalSocketBytes + "B，开始转码");
                     // 刷盘缓存数据
                     flushCacheToDisk();
                     try { ioExecutor.submit(() -> {}).get(3, TimeUnit.SECONDS); } catch (Exception ignore) { }
                     convertH264ToMp4();
                 }
            }
        });
    }
    /**
     * Runs on taskExecutor for each accepted streaming connection. Under fieldLock the newest
     * connection first closes the socket being served, which makes that connection's blocking read
     * fail so its thread leaves receiveData and releases clientLock. Each task then waits for
     * clientLock, and one that is no longer newestClient returns and has its own socket closed in
     * finally.
     */
    private void handleClient(Socket clientSocket) {
        // 新连接接管：关闭正在服务的旧连接，等其线程清理完毕后再占用共享的 socket/流字段
        synchronized (fieldLock) {
            if (clientSocket == newestClient) closeClientQuietly();
        }
        synchronized (clientLock) {
            try {
                synchronized (fieldLock) {
                    // The field is claimed before the staleness test so that the finally block's
                    // closeClientQuietly closes this connection rather than another one.
                    this.clientSocket = clientSocket;
                    // 已有更新的连接：本连接由 finally 关闭
                    if (clientSocket != newestClient) return;
                }
                bindWifi(clientSocket);
                this.clientSocket.setTcpNoDelay(true);
                this.clientSocket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE); // 2MB缓冲区
                this.clientSocket.setSendBufferSize(RECEIVE_BUFFER_SIZE);
                this.clientSocket.setSoTimeout(0); // 读取不超时
                this.clientSocket.setKeepAlive(true);
                this.clientSocket.setSoLinger(false, 0); // 禁用 SO_LINGER
                output = this.clientSocket.getOutputStream();
                input = this.clientSocket.getInputStream();
                isConnected.set(true);
                startHeartbeat();
                gracefulDisconnect = false;
                receiveData();
            } catch (Exception e) {
                Log.e(TAG, "推流客户端处理异常", e);
            } finally {
                closeClientQuietly();
            }
        }
    }
    /**
     * Closes both streams and the socket, clears the fields, marks the server disconnected and
     * stops the heartbeat. Reading clientSocket once into a local keeps the null check and the
     * close on the same object even if another thread replaces the field meanwhile.
     */
    private void closeClientQuietly() {
        closeQuietly(input);
        closeQuietly(output);
        Socket socket = clientSocket;
        try {
            if (socket != null && !socket.isClosed()) socket.close();
        } catch (IOException ignore) { }
        input = null;
        output = null;
        clientSocket = null;
        isConnected.set(false);
        stopHeartbeat();
    }

    /**
     * 获取音频文件扩展名
     */
    private String getAudioFileExtension() {
        // Unknown codec values fall back to the codec-0 extension, matching getAudioCodecName.
        switch (audioCodecType) {
            case 0:
                return ".g711a";
            case 1:
                return ".g726";
            case 2:
                return ".g711u";
            default:
                return ".g711a";
        }
    }
    /**
     * 获取音频编码名称
     */
    public String getAudioCodecName() {
        switch (audioCodecType) {
            case 0:
                return "G711A";
            case 1:
                return "G726";
            case 2:
                return "G711U";
            default:
                return "G711A";
        }
    }
    /**
     * 根据 loadType 判断编码；若无法识别，用当前已知编码兜底
     */
    private int detectAudioCodecFromLoadType(int loadType, int streamDataLength) {
        // Maps a load type to a codec number: 26 is decided by payload size, so 240 bytes gives 2
        // and 160 bytes gives 1; 0 and 6 give 0, 7 gives 2, and 1, 4, 8 and 9 give 1. Any other
        // value keeps the current audioCodecType, with a warning only while fewer than three
        // frames have been written.
        if (loadType == 26){
            if (streamDataLength >= 240)
                return 2;
            else
                return 1;
        }
         if(loadType == 0 || loadType == 6)//G711A
            return 0;
         if(loadType == 7)//G711U
            return 2;
         if(loadType == 1 || loadType == 4 || loadType == 8 || loadType == 9)//G726
            return 1;
        if (audioFrameCount < 3) {
            Log.w(TAG, "[音频] ⚠️ 未知loadType=" + loadType + ", 使用当前编码" + getAudioCodecName());
        }
        return audioCodecType; // 未知格式：保持当前编码，不误判
    }
    /**
     * 扫描下载数据: 按23字节帧头切帧，分离音频与视频
     */
    private void scanAndExtractDownloadStream(byte[] data, int len) {
        // 帧头魔数 "01cd"
        final byte[] MAGIC = {0x30, 0x31, 0x63, 0x64};
        // Header fields read below: bytes 0–3 the magic, byte 4 the load type, byte 6 the frame
        // type (3 means audio), bytes 7–14 a big-endian millisecond timestamp and bytes 19–22 the
        // big-endian payload length; the payload starts at offset 23.
        final int HEADER_LEN = 23;
        // Each call appends the new bytes and rescans from the start of whatever the previous call
        // left over, so a frame split across reads is completed by the next chunk.
        synchronized (downloadScanBuffer) {
            downloadScanBuffer.write(data, 0, len); //写入缓冲区
            byte[] buf = downloadScanBuffer.toByteArray(); //转换数据
            int pos = 0; //扫描位置
            int bufFrames = 0; //本次扫描的音频帧数
            // At least one full header must fit after pos; a shorter tail stays buffered for the
            // next call.
            while (pos <= buf.length - HEADER_LEN) {
                // 强制要求帧头对齐
                if ((buf[pos] != MAGIC[0]) ||
                        (buf[pos + 1] != MAGIC[1]) ||
                        (buf[pos + 2] != MAGIC[2]) ||
                        (buf[pos + 3] != MAGIC[3])) {
                    // 帧头不对齐：在缓冲内寻找下一个 0x30316364 帧头
                    int found = -1;
                    for (int j = pos + 1; j <= buf.length - HEADER_LEN; j++) {
                        if (buf[j] == MAGIC[0] && buf[j + 1] == MAGIC[1]
                                && buf[j + 2] == MAGIC[2] && buf[j + 3] == MAGIC[3]) {
                            found = j; break;
                        }
                    }
                    // With no later magic, the stray bytes stay buffered for the next call, unless
                    // the scan is still at position 0 and more than 1 MB (1,048,576 bytes) has
                    // piled up; then the whole buffer is written as video and cleared so it cannot
                    // grow without bound.
                    if (found < 0) {
                        // 缓冲内找不到帧头：从缓冲开头起超过1MB仍无帧头时，整段作为视频数据写入
                        if (pos == 0 && buf.length > 1048576) {
                            Log.w(TAG, "[下载] ⚠️ 缓冲找不到帧头(" + buf.length + "字节)，整段作为视频数据写入");
                            writeDownloadVideo(buf, 0, buf.length);
                            downloadScanBuffer.reset();
                            return;
                        }
                        break;
                    }
                    // Bytes between pos and the next magic are kept as video rather than dropped.
                    int strayLength = found - pos;
                    Log.w(TAG, "[下载] ⚠️ 帧流异常: 缓冲开头非魔数, " + strayLength + "字节按视频数据写入");
                    writeDownloadVideo(buf, pos, strayLength);
                    pos = found;
                    continue;
                }
                // Assembled big-endian from bytes 19–22, e.g. 00 00 04 00 gives 1024. A first byte
                // of 0x80 or more makes the value negative; that, or a length above the expected
                // file size, is treated as a false magic match, and the scan moves on by one byte.
                int payLen = ((buf[pos + 19] & 0xFF) << 24) | ((buf[pos + 20] & 0xFF) << 16)
                        | ((buf[pos + 21] & 0xFF) << 8) | (buf[pos + 22] & 0xFF);
                if (payLen < 0 || (dowloadFileSize > 0 && payLen > dowloadFileSize)) {
                    // 帧长度非法：跳过该帧头，重新寻找下一个帧头
                    Log.w(TAG, "[下载] ⚠️ 帧长度非法: " + payLen + "，跳过该帧头");
                    pos++;
                    continue;
                }
                // An incomplete body ends the scan without consuming the header, so the same frame
                // is retried once more bytes arrive.
                if (payLen > buf.length - pos - HEADER_LEN) break; //body不完整，等后续数据
                int total = HEADER_LEN + payLen;
                // 按帧类型分流（3=音频，其余按视频处理）
                int frameType = buf[pos+6] & 0xFF;
                int loadType= buf[pos+4] & 0xFF;
                if (frameType == 3){ //--- 音频 ---
                    int detectedCodec = detectAudioCodecFromLoadType(loadType, payLen);
                    // Codec changes are acted on only for the first audio frame of each call. The
                    // extensions for the current and detected codec are computed by swapping
                    // audioCodecType briefly; the open stream is closed and audio already written
                    // is renamed to the new extension unless a non-empty file already has that
                    // name.
                    if (bufFrames == 0 && detectedCodec != audioCodecType) {
                        // 用临时变量计算出旧、新编码对应的扩展名
                        String oldExt = getAudioFileExtension();
                        int backup = audioCodecType;
                        audioCodecType = detectedCodec;
                        String newExt = getAudioFileExtension();
                        audioCodecType = backup;
                        String oldPath = audioRawFilePath.getAbsolutePath();
                        File newFile = new File(oldPath.replace(oldExt, newExt));
                        // 已有写入流且路径变化：关闭流并把已写数据改名到新扩展名
                        if (audioOutFile != null && !newFile.getAbsolutePath().equals(oldPath)) {
                            closeAudioStream();
                            File old = new File(oldPath);
                            if (old.exists() && old.length() > 0 && (!newFile.exists() || newFile.length() == 0)) {
                                if (!old.renameTo(newFile)) {
                                    Log.w(TAG, "[音频] ⚠️ 编码变化改名失败, 旧文件保留: " + oldPath);
                                }
                            }
                        }
                        // 应用新路径与编码
                        audioRawFilePath = newFile;
                        audioCodecType = detectedCodec;
                        Log.i(TAG, "[音频] ℹ️ 自动检测音频编码: loadType=" + loadType + " → " + getAudioCodecName());
                    } else if (bufFrames == 0 && audioFrameCount == 0) {
                        Log.i(TAG, "[音频] ℹ️ 首个音频帧: loadType=" + loadType + ", 编码=" + getAudioCodecName());
                    }
                    // 取出音频载荷
                    byte[] frame = new byte[payLen];
                    System.arraycopy(buf, pos + HEADER_LEN, frame, 0, payLen);
                    handleAudioDownloadFrame(frame);
                    bufFrames++;
                } else {
                    // --- 视频：取时间戳 + H265探测后写入缓存 ---
                    long timestamp = 0; for (int i = 7; i < 15; i++) timestamp = (timestamp << 8) | (buf[pos + i] & 0xFF);
                    if (timestamp <= 1577836800000L || timestamp >= 2051222400000L) { //时间戳有效范围 2020～2035
                        timestamp = 0;
                    }
                    // The first video frame fixes firstVideoFrameTimeMs even when its timestamp
                    // was reset to 0, and every frame overwrites lastVideoFrameTimeMs, so a final
                    // frame with an out-of-range timestamp leaves it 0.
                    if (!firstVideoFrameRecorded) { firstVideoFrameRecorded = true; firstVideoFrameTimeMs = timestamp; }
                    lastVideoFrameTimeMs = timestamp;
                    // The NAL type is read from the byte after a 3- or 4-byte start code as (b &
                    // 0x7E) >> 1, the H.265 header layout: 0x40 gives 32 (VPS), 0x42 gives 33 and
                    // 0x44 gives 34. A VPS followed later by type 33 or 34 marks the stream H.265
                    // and points dowloadFilePath at the .h265 name used by later flushes and by
                    // conversion.
                    if (!h265ProbeDone && payLen >= 5) {      //探测是否使用H265编码，如果用的H265则需要重新命名扩展名
                        int nt = -1;
                        if (buf[pos + 23] == 0 && buf[pos + 24] == 0 && buf[pos + 25] == 1) nt = (buf[pos + 26] & 0x7E) >> 1;
                        else if (payLen >= 6 && buf[pos + 23] == 0 && buf[pos + 24] == 0 && buf[pos + 25] == 0 && buf[pos + 26] == 1) nt = (buf[pos + 27] & 0x7E) >> 1;
                        h265ProbeFrames++;
                        if (nt == H265_VPS_NAL) h265VpsSeen = true;
                        else if (h265VpsSeen && (nt == 33 || nt == 34)) {
                            h265ProbeDone = true;
                            isH265Stream = true;
                            Log.i(TAG, "[检测] ✅ 检测到H265编码流(VPS+SPS佐证)");
                            //h264重命名h265
                            String path = dowloadFilePath.getAbsolutePath();
                            path = path.replace(".h264", ".h265");
                            dowloadFilePath = new File(path);
                            Log.i(TAG, "[检测] 文件扩展名已改为 .h265");
                        }
                        if (h265ProbeFrames >= 200) h265ProbeDone = true;
                    }
                    // 记录包数量（每10包记录一次）
                    if (downloadPkgCount < 3 || downloadPkgCount % 10 == 0) {
                        int showBytes = Math.min(16, payLen);
                        StringBuilder hex = new StringBuilder();
                        for (int i = 0; i < showBytes; i++) {
                            hex.append(String.format("%02X ", buf[pos + HEADER_LEN + i]));
                        }
                        Log.d(TAG, "下载原始流(#" + downloadPkgCount + "): 帧" + payLen + "字节, 前" + showBytes + "字节=" + hex.toString().trim());
                    }
                    // 每100包打印一次完整帧头
                    if (downloadPkgCount < 3 || downloadPkgCount % 100 == 0) {
                        StringBuilder hexFull = new StringBuilder();
                        for (int i = 0; i < HEADER_LEN; i++) {
                            hexFull.append(String.format("%02X ", buf[pos + i]));
                        }
                        Log.d(TAG, "23字节协议头: " + hexFull.toString().trim());
                    }
                    downloadPkgCount++;
                    // Only the payload, not the 23-byte header, goes to the video cache.
                    writeDownloadVideo(buf, pos+HEADER_LEN, payLen);
                }
                pos += total;
            }
            // 残留数据（不足一帧，等待后续数据）
            if (pos > 0) {
                byte[] remain = new byte[buf.length - pos];
                System.arraycopy(buf, pos, remain, 0, remain.length);
                downloadScanBuffer.reset();
                downloadScanBuffer.write(remain, 0, remain.length);
            }
            if (bufFrames > 0 && (audioFrameCount < 10 || audioFrameCount % 200 == 0)) {
                Log.i(TAG, "[音频] 扫描: " + bufFrames + "帧, 缓冲剩余" + (buf.length - pos) + "字节");
            }
        }
    }
    /**
     * Removes a 4-byte header when byte 2 times two plus 4 equals the frame length, e.g. a
     * 164-byte frame with byte 2 equal to 80 becomes its last 160 bytes. Any other frame, or one
     * shorter than 4 bytes, comes back unchanged, so callers detect stripping by comparing
     * lengths.
     */
    private byte[] stripAudioHeaderIfNeeded(byte[] frame) {//泛用音频数据处理
        if (frame == null || frame.length < 4) return frame;
        // 海思头字段 [2]=dataLen, 音频载荷长度 = dataLen*2 字节, 头长4字节
        int audioPayloadLen = (frame[2] & 0xFF) * 2;
        if (audioPayloadLen > 0 && audioPayloadLen + 4 == frame.length) {
            byte[] stripped = new byte[audioPayloadLen];
            System.arraycopy(frame, 4, stripped, 0, audioPayloadLen);
            return stripped;
        }
        return frame;
    }
    /**
     * 音频下载帧处理：剥离海思头 + 写入文件
     * 只有收到音频帧(类型3)时才写入音频文件，无音频帧→不产生音频文件
     */
    private void handleAudioDownloadFrame(byte[] frame) {
        if (frame == null || frame.length < 2) {
            Log.w(TAG, "[音频] 音频数据过短，跳过");
            return;
        }

        // 数据剥离
        byte[] audioData = stripAudioHeaderIfNeeded(frame);
        if (audioData.length != frame.length) {
            if (audioFrameCount < 3) {
                Log.i(TAG, "[音频] ✅ 检测到海思头, 剥离后音频载荷=" + audioData.length + "字节");
            }
        } else {
            if (audioFrameCount < 3) {
                Log.i(TAG, "[音频] 无海思头, 原始音频数据=" + audioData.length + "字节");
            }
        }

        // 写入文件
        try {
            // Frames are appended to audioRawFilePath through one long-lived stream; hasAudioData,
            // set only after a successful write, is what later lets conversion add an audio input.
            File targetFile = audioRawFilePath;
            if (targetFile == null) {
                Log.w(TAG, "[音频] 音频路径为 null，跳过写入");
                return;
            }

            // The stream is reopened in append mode when none is open or the target path changed;
            // the null test comes first so audioOutPath is not read before the first open.
            if (audioOutFile == null || !audioOutPath.equals(audioRawFilePath.getAbsolutePath())) {
                closeAudioStream();
                audioOutFile = new FileOutputStream(audioRawFilePath, true);
                audioOutPath = audioRawFilePath.getAbsolutePath();
            }

            audioOutFile.write(audioData);
            audioFrameCount++;
            audioBytesWritten += audioData.length;
            hasAudioData = true;

            if (audioFrameCount <= 5 || audioFrameCount % 100 == 0) {
                Log.i(TAG, "[音频] ✅ 已写入第" + audioFrameCount + "帧(" + getAudioCodecName() + "), "
                        + "累计=" + audioBytesWritten + "字节");
            }
        } catch (Exception e) {
            Log.e(TAG, "[音频] ❌ 写入音频文件异常", e);
        }
    }
    /**
     * 关闭音频输出流（在转码前调用，释放文件句柄）
     */
    private void closeAudioStream() {
        // Called before a codec rename and before conversion so the file is complete when renamed
        // or read; leaving audioOutFile null makes the next frame reopen in append mode.
        if (audioOutFile != null) {
            try {
                audioOutFile.close();
            } catch (IOException e) {
                Log.e(TAG, "关闭音频流异常", e);
            }
            audioOutFile = null;
        }
    }
    // 判定下载是否完整
    private boolean isDownloadComplete() {
        // With usable timestamps, the last video timestamp must lie within a tolerance of the
        // requested end: 10 seconds, or 2% of the requested span when larger, so a one-hour
        // request allows 72 seconds. Outside the tolerance, and also without timestamps, the
        // download still counts as complete when the watchdog never fired, some bytes arrived, and
        // at least 90% of the expected size was read or the size is unknown.
        if (lastVideoFrameTimeMs > 0 && requestEndTimeMs > 0) {
            double diffSec = Math.abs((double)(lastVideoFrameTimeMs - requestEndTimeMs) / 1000.0); //允许2%或10秒容差
            double toleranceSec = 10.0;
            if (requestStartTimeMs > 0 && requestEndTimeMs > requestStartTimeMs) {
                toleranceSec = Math.max(10.0, (double)(requestEndTimeMs - requestStartTimeMs) / 1000.0 * 0.02); }
            if (diffSec <= toleranceSec) {
                Log.i(TAG, "[下载] 完整性(时间戳): 末帧=" + lastVideoFrameTimeMs + " vs endTime=" + requestEndTimeMs
                        + ", 差=" + String.format(Locale.US, "%.1f", diffSec) + "s ≤ 容差"
                        + String.format(Locale.US, "%.1f", toleranceSec) + "s → 完整");
                return true; }
            // For example, with 10,000,000 bytes expected, 9,000,000 or more socket bytes count as
            // sufficient.
            boolean bytesSufficient = (dowloadFileSize <= 0) || (totalSocketBytes >= dowloadFileSize * 0.9);
            boolean overTolComplete = !downloadTimedOut && totalSocketBytes > 0 && bytesSufficient;
            Log.i(TAG, "[下载] 完整性(时间戳超容差): 末帧=" + lastVideoFrameTimeMs + " vs endTime=" + requestEndTimeMs
                    + ", 差=" + String.format(Locale.US, "%.1f", diffSec) + "s > 容差"
                    + String.format(Locale.US, "%.1f", toleranceSec) + "s, 15s超时中断=" + downloadTimedOut
                    + ", received=" + totalSocketBytes + "/预期" + dowloadFileSize
                    + (dowloadFileSize > 0 ? "(" + String.format(Locale.US, "%.0f%%", totalSocketBytes * 100.0 / dowloadFileSize) + ")" : "")
                    + ", 字节充足=" + bytesSufficient
                    + " → " + (overTolComplete ? "完整(设备主动结束推流)" : "不完整"));
            return overTolComplete; }
        boolean bytesSufficient = (dowloadFileSize <= 0) || (totalSocketBytes >= dowloadFileSize * 0.9);
        boolean result = totalSocketBytes > 0 && !downloadTimedOut && bytesSufficient;
        Log.i(TAG, "[下载] 完整性(回退无时间戳): received=" + totalSocketBytes + "/预期" + dowloadFileSize
                + ", timedOut=" + downloadTimedOut + ", 字节充足=" + bytesSufficient
                + " → " + (result ? "完整" : "不完整"));
        return result;
    }
    /**
     * 启动定时刷盘任务
     */
    private void startFlushScheduler() {
        // Flushes every 500 ms after each run finishes, but only when the cache holds data; the
        // future is kept so close can cancel it.
        flushFuture = scheduler.scheduleWithFixedDelay(() -> {
            if (cacheOutputStream.size() > 0) {
                flushCacheToDisk();
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }
    /**
     * Returns false without a context, without an active network, or when the active network is
     * neither Wi-Fi nor Ethernet, so mobile data alone makes create answer "502".
     */
    private boolean isNetworkConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // 必须同时满足：有网络 + 已连接
        if (info == null || !info.isConnectedOrConnecting()) {
            return false;
        }
        // 必须是 Wi-Fi（类型 1）或以太网（类型 9）
        return info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET;
    }
    /**
     * Runs on the connection's thread until the peer closes, the socket fails or isReceiving turns
     * false. It picks one packet handler per connection: AudioPlay when setAudioPlay was called,
     * none in download mode with a file name (raw bytes then go to the scanner), and otherwise the
     * live handler below.
     */
    private void receiveData() {
        if (audioPlayStatus) {
            packetHandler = packet -> audioPlay.playAudioPacket(packet);
        } else if (dowloadStatus && !dowloadFileName.isEmpty()) {
            //由scanAndExtractDownloadStream直接消费字节流，packetHandler=null
            packetHandler = null; 
        } else {
            // Live handler: audio packets are fed to AudioManager under a channel name when
            // audioEnabled, I, P and B video frames are deduplicated and sent as hex, and any
            // other packet is dropped.
            packetHandler = packet -> {
                if ("音频帧".equals(packet.dataType)) {
                    // Load types 0 and 6 map directly to codec 0 and 1 and 4 to codec 1; the rest
                    // go through detectAudioCodecFromLoadType with the payload length.
                    int detected;
                    if (packet.loadType == 0) detected = 0;
                    else if (packet.loadType == 6) detected = 0;
                    else if (packet.loadType == 1) detected = 1;
                    else if (packet.loadType == 4) detected = 1;
                    else detected = detectAudioCodecFromLoadType(packet.loadType, (packet.streamData != null) ? packet.streamData.length : 0);
                    if (audioEnabled) {
                        // 仅在前5帧内跟随 loadType 切换编码
                        if (detected != audioCodecType) {
                            // audioCodecType follows a differing detection only while
                            // audioFrameCount is below 5; the feed itself always uses the detected
                            // codec.
                            if (audioFrameCount < 5) {
                                audioCodecType = detected;
                                Log.i(TAG, "[音频] 实时音频编码: loadType=" + packet.loadType + " → " + getAudioCodecName());
                            }
                        }
                        byte[] audioPayload = stripAudioHeaderIfNeeded(packet.streamData);
                        // For example, port 9000 gives "playback_9000" and logical channel 2 gives
                        // "ch_2".
                        String channel = playbackAudioEnabled
                                ? ("playback_" + port)      // 回放音频通道
                                : ("ch_" + logicalChannel);  // 实时模式
                        if (audioPayload != null && audioPayload.length > 0) {
                            realtimeAudioFeedCount++;
                            if (realtimeAudioFeedCount <= 5 || realtimeAudioFeedCount % 25 == 0) {
                                Log.d(TAG, "[音频] ▶️ 馈送音频帧#" + realtimeAudioFeedCount
                                        + " channel=" + channel + ", codec=" + detected
                                        + ", 大小=" + audioPayload.length + "字节");
                            }
                            AudioManager.getInstance().feedAudioForChannel(channel, detected, audioPayload);
                        }
                    } else {
                        // 实时音频关闭：丢弃
                        realtimeAudioDropCount++;
                        if (realtimeAudioDropCount <= 3 || realtimeAudioDropCount % 200 == 0) {
                            Log.i(TAG, "[音频] ⏸️ 收到音频帧但 audioEnabled=false（未开音频或开关关闭）, loadType=" + packet.loadType
                                    + ", 编码=" + getAudioCodecName());
                        }
                    }
                } else if ("I帧".equals(packet.dataType)
                        || "P帧".equals(packet.dataType)
                        || "B帧".equals(packet.dataType)) {
                    // 重复帧判定：大小相同且首尾采样相同
                    boolean isDuplicate = (lastVideoFrameSize > 0 && lastVideoFrameSize == packet.streamData.length)
                            && (lastVideoFrameSample != null && Arrays.equals(sampleFrame(packet.streamData), lastVideoFrameSample));
                    if (isDuplicate) {
                        if (++dupVideoFrameCount <= 5 || dupVideoFrameCount % 100 == 0) {
                            Log.e(TAG, "[视频] ⚠️ 丢弃重复帧#" + dupVideoFrameCount
                                    + " dataType=" + packet.dataType
                                    + " 大小=" + packet.streamData.length
                                    + " time=" + packet.time);
                        }
                        return; // 重复帧不发送
                    }
                    // 非重复：发送并记录指纹
                    lastVideoFrameTime = packet.time;
                    lastVideoFrameSize = packet.streamData.length;
                    lastVideoFrameSample = sampleFrame(packet.streamData); // 保存首尾各32字节副本
                    if (videoFrameFirstLogTime == 0) videoFrameFirstLogTime = System.currentTimeMillis();
                    realtimeVideoFrameCount++;
                    // Called for every forwarded frame; it returns at once while a sampler is
                    // already running.
                    perfStart(); // 首帧开始性能采样
                    perfFrameCount++;
                    if (realtimeVideoFrameCount <= 3 || realtimeVideoFrameCount % 50 == 0) {
                        long uptimeMs = System.currentTimeMillis() - videoFrameFirstLogTime;
                        // For example, 50 frames in 2,500 ms gives 20 frames per second; the
                        // divisor is at least 1 ms.
                        long fps = realtimeVideoFrameCount * 1000 / Math.max(uptimeMs, 1L);
                        Log.d(TAG, "[视频] 📤 回传视频帧#" + realtimeVideoFrameCount
                                + " loadType=" + packet.loadType + ", dataType=" + packet.dataType
                                + ", 大小=" + packet.streamData.length + "字节"
                                + ", 累计" + (uptimeMs/1000) + "s≈" + fps + "帧/s");
                    }
                    sendCall(JT808Module.buf2hexString(packet.streamData), packet.loadType);
                } else {
                    // 未知帧：丢弃
                    if (++unknownVideoFrameCount <= 3 || unknownVideoFrameCount % 200 == 0) {
                        Log.d(TAG, "[视频] ⚠️ 丢弃未知帧#" + unknownVideoFrameCount
                                + " dataType=" + packet.dataType
                                + ", loadType=" + packet.loadType
                                + ", 大小=" + packet.streamData.length + "字节");
                    }
                    return;
                }
            };
        }
        try {
            byte[] buffer = new byte[8192];
            int len;
            // Each read fills at most 8,192 bytes; the loop also ends once the server socket or
            // this client socket has been closed.
            while (isReceiving.get() && !serverSocket.isClosed() && !clientSocket.isClosed() && clientSocket.isConnected()) {
                len = input.read(buffer); // 阻塞读取数据
                // len == -1 表示对端正常关闭
                if (len == -1) {
                    gracefulDisconnect = true;
                    break;
                }
                // Counts every byte read, headers and audio included; progress, completeness and
                // the throughput sampler use it.
                totalSocketBytes += len;
                if (packetHandler == null && dowloadStatus) {
                    // 下载模式：扫描器直接接收原始字节流
                    scanAndExtractDownloadStream(buffer, len);
                } else {
                    // 播放/实时模式：splitter 拆包
                    if (++receivePacketCount <= 3 || receivePacketCount % 50 == 0) {
                        Log.d(TAG, "收到 " + len + " 字节原始数据 (第" + receivePacketCount + "包)");
                    }
                    splitter.splitPacketsByDelimiter(buffer, 0, len, packetHandler);
                }
            }
        } catch (SocketException e) {
            // Socket 关闭异常（正常关闭 或 被对端重置）—— 不视为错误，不回调错误码
            gracefulDisconnect = false;
            Log.w(TAG, "Socket 关闭");
        } catch (IOException e) {
            gracefulDisconnect = false;
            postToMainThread(() -> callBack.onComplete("505"));
        }
        finally {
            // In download mode the watchdog is cancelled and the cache flushed so that create's
            // finally block can convert right away.
            if (dowloadStatus) {
                Log.i(TAG, "连接已断开");
                if (convertFuture != null && !convertFuture.isDone()) { convertFuture.cancel(false); convertFuture = null; }
                flushCacheToDisk();
            }
        }
    }
    /**
     * 生成帧指纹：首尾各取32字节（共64字节）；不足64字节时返回整帧副本。
     */
    private static byte[] sampleFrame(byte[] data) {
        // For example, a 1,000-byte frame yields bytes 0–31 followed by 968–999, while a 40-byte
        // frame is copied whole.
        if (data.length < 64) return data.clone();
        byte[] sample = new byte[64];
        System.arraycopy(data, 0, sample, 0, 32);
        System.arraycopy(data, data.length - 32, sample, 32, 32);
        return sample;
    }
    /**
     * Called on the receive thread with each video payload from the scanner. It counts bytes, logs
     * speed every 2 seconds, caches the bytes, posts throttled progress, and then either converts
     * because the video byte total reached the expected size or rearms the 15-second watchdog.
     */
    private void writeDownloadVideo(byte[] data, int offset, int len) {
        if (data == null || len <= 0) return;
        long totalBytes = totalReceivedBytes.addAndGet(len);
        long now = System.currentTimeMillis();
        if (now - lastSpeedLogTime > 2000) {
            // For example, 6 MB more after 2,000 ms logs 3.00 MB/s; lastSpeedLogTime starts at 0,
            // so the first call always logs.
            double speedMBps = (totalBytes - lastSpeedLogBytes) / 1024.0 / 1024.0 / ((now - lastSpeedLogTime)/1000.0);
            Log.d(TAG, String.format("下载速度: %.2f MB/s, 已接收: %.2f MB / %.2f MB",
                    speedMBps, totalBytes / 1024.0 / 1024.0, dowloadFileSize / 1024.0 / 1024.0));
            lastSpeedLogTime = now;
            lastSpeedLogBytes = totalBytes;
        }
        // The cache write and the threshold flush share the cache lock with flushCacheToDisk and
        // the 500 ms flusher, so no bytes are added while a snapshot is taken; the nested lock in
        // flushCacheToDisk is reentrant.
        synchronized (cacheOutputStream) {
            cacheOutputStream.write(data, offset, len);
            if (cacheOutputStream.size() >= BUFFER_THRESHOLD) {
                flushCacheToDisk();
            }
        }
        if (dowloadFileSize > 0) {
            long rawBytes = totalSocketBytes;
            // Progress uses all socket bytes and is clamped to 1–99, e.g. 250,000 of 1,000,000
            // gives 25 and an overshoot still gives 99, so it never collides with the 100, 101 and
            // 102 codes. It is posted once 64 KB (65,536 bytes) arrived since the last post or
            // more than 500 ms passed.
            int progress = (int) Math.min(99, Math.max(1, rawBytes * 100 / dowloadFileSize));
            if (rawBytes - lastReportedReceivedBytes >= PROGRESS_UPDATE_THRESHOLD_BYTES ||
                    (now - lastProgressTime) > 500) {
                lastReportedProgress = progress;
                lastProgressTime = now;
                lastReportedReceivedBytes = rawBytes;
                postToMainThread(() -> {
                    if (callBack != null) {
                        callBack.onComplete(String.valueOf(progress));
                    }
                });
                Log.d(TAG, "进度: " + progress + "% (" + rawBytes + "/" + dowloadFileSize + ")");
            }
        }
        // This count excludes headers and audio, so a transfer can also end through the watchdog
        // or the connection-end paths rather than this size trigger.
        if (packetHandler == null && dowloadFileSize > 0 && totalBytes >= dowloadFileSize) {
            if (convertFuture != null && !convertFuture.isDone()) {
                convertFuture.cancel(false);
            }
            flushCacheToDisk();
            // Waits up to 3 seconds for queued writes to finish before FFmpeg reads the file.
            try { ioExecutor.submit(() -> {}).get(3, TimeUnit.SECONDS); } catch (Exception ignore) { }
            convertH264ToMp4();
        } else {
            // 延迟15秒检测
            if (convertFuture != null && !convertFuture.isDone()) {
                convertFuture.cancel(false);
            }
            // Each video write cancels the previous timer and starts a new one, so it fires only
            // 15 seconds after the last video write; firing marks the download as timed out, which
            // makes it incomplete unless the last timestamp is within tolerance.
            convertFuture = scheduler.schedule(() -> {
                downloadTimedOut = true;
                Log.w(TAG, "15秒无新数据，可能连接中断，强制转换");
                flushCacheToDisk();
                try {
                    ioExecutor.submit(() -> {}).get(3, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Log.w(TAG, "等待刷盘超时或失败");
                }
                convertH264ToMp4();
            }, 15, TimeUnit.SECONDS); // 15秒超时
        }
    }
    /**
     * 将缓存数据异步写入视频文件
     */
    private void flushCacheToDisk() {
        // Takes a snapshot and empties the cache under its lock, then appends the snapshot on the
        // IO thread, so the lock is not held during disk IO and snapshots reach the file in order.
        // Without a download path the cached bytes are discarded. The IO task reads
        // dowloadFilePath when it runs, so a snapshot queued before the H.265 switch is appended
        // to the .h265 path.
        synchronized (cacheOutputStream) {
            if (cacheOutputStream.size() == 0) {
                return;
            }
            if (dowloadFilePath == null) {
                Log.w(TAG, "刷盘失败: dowloadFilePath 为 null，跳过");
                cacheOutputStream.reset();
                return;
            }
            byte[] bytes = cacheOutputStream.toByteArray();
            cacheOutputStream.reset();
            ioExecutor.submit(() -> {
                try {
                    fileSystem.writeByteFilePath(dowloadFilePath, bytes, true);
                    Log.d(TAG, "刷盘成功，写入 " + bytes.length + " 字节");
                } catch (Exception e) {
                    Log.e(TAG, "刷盘失败", e);
                }
            });
        }
    }
    private void sendCall(String hexData, int loadType) {
        if (hexData == null || hexData.isEmpty()) return;
        //追加 "@loadType" 标签到回调数据
        final String tagged = hexData + "@" + loadType;
        postToMainThread(() -> {
            if (callBack != null) {
                callBack.onComplete(tagged);
            }
        });
    }
    /**
     * 进程内只注册一次 FFmpeg 日志回调：过滤 "Invalid NAL unit" 日志，其余按级别输出。
     */
    private static volatile boolean ffmpegLogFilterRegistered = false;
    /**
     * Double-checked with a volatile static flag so the process-wide FFmpegKit log callback is
     * installed once even when several servers convert at once; the callback drops empty messages
     * and those containing "Invalid NAL unit" and maps FFmpeg levels to Android log levels.
     */
    private static void ensureFfmpegLogFilter() {
        if (ffmpegLogFilterRegistered) return;
        synchronized (TCPServer.class) {
            if (ffmpegLogFilterRegistered) return;
            ffmpegLogFilterRegistered = true;
            FFmpegKitConfig.enableLogCallback(log -> {
                String m = (log == null) ? null : log.getMessage();
                if (m == null || m.isEmpty()) return;
                // 过滤 "Invalid NAL unit" 日志
                if (m.contains("Invalid NAL unit")) { return; }
                // 其余日志按级别输出
                Level level = log.getLevel();
                if (level == Level.AV_LOG_ERROR
                        || level == Level.AV_LOG_FATAL
                        || level == Level.AV_LOG_PANIC) {
                    Log.e(TAG, m);
                } else if (level == Level.AV_LOG_WARNING) {
                    Log.w(TAG, m);
                } else if (level == Level.AV_LOG_INFO
                        || level == Level.AV_LOG_VERBOSE) {
                    Log.i(TAG, m);
                } else {
                    Log.d(TAG, m);
                }
            });
        }
    }
    /**
     * Entry point for every conversion trigger. It returns early after a finished conversion, when
     * the video file does not exist, or when another trigger already holds convertInProgress; that
     * flag is not cleared here, so only init allows a new conversion. The winner closes the audio
     * stream, posts "102" and starts the fallback chain with audio and the detected video format.
     */
    private void convertH264ToMp4() {
        ensureFfmpegLogFilter();
        if (videoConverted) {
            Log.i(TAG, "[转码] 已转码完成，跳过");
            return;
        }
        if (dowloadFilePath == null || !dowloadFilePath.exists()) {
            Log.w(TAG, "视频文件不存在，跳过转码");
            return;
        }
        // 转码互斥：仅允许首个触发进入
        if (!convertInProgress.compareAndSet(false, true)) {
            Log.i(TAG, "[转码] 转码已在进行中，跳过重复触发");
            return;
        }
        // 关闭音频流，确保文件写完
        closeAudioStream();
        postToMainThread(() -> { if (callBack != null) callBack.onComplete("102"); });
        convertWithCodec(true, false); //核心转码
    }
    /**
     * G711音频转换方案: 音频(aac)+视频(h264)一起转码
     * 使用已解析的 audioCodecType（不管音频帧是否刚刚到达）
     * loadType=6(G711A)→PCMA(-f alaw -ar 8000), loadType=7(G711U)→PCMU(-f mulaw)
     */
    private void convertWithCodec(boolean audioEnabled, boolean useAlternate) {
        if (dowloadFilePath == null || !dowloadFilePath.exists()) {
            Log.w(TAG, "视频文件不存在，跳过转码");
            return;
        }
        String outputFullPath = fileSystem.getDirVideoPath(fileSystem.NEW_DIR_VIDEO_NAME).getAbsolutePath()
                + "/" + dowloadFileName + ".mp4";
        // useAlternate flips the probe's verdict, so the second attempt parses the raw file as the
        // other codec.
        boolean isH265 = useAlternate ? !isH265Stream : isH265Stream;
        String codecFormat = isH265 ? "hevc" : "h264";
        String codecName = isH265 ? "H265" : "H264";
        double targetFps = computeTargetFps(audioEnabled);
        StringBuilder cmdBuilder = new StringBuilder();
        // A raw elementary stream carries no timestamps, so -fflags +genpts generates them, and
        // the -r placed before -i sets the input frame rate they follow; without a computed rate
        // 15 fps is assumed.
        cmdBuilder.append("-fflags +genpts -y -f ").append(codecFormat);
        if (targetFps > 0) {
            cmdBuilder.append(" -r ").append(String.format(Locale.US, "%.4f", targetFps));
        } else {
            cmdBuilder.append(" -r 15");
        }
        cmdBuilder.append(" -i ").append(dowloadFilePath.getAbsolutePath());
        // Audio is added only when this attempt allows it, a frame was written and the file holds
        // more than 50 bytes; codec 1 is read as g726le, 2 as mulaw and anything else as alaw, all
        // 8 kHz mono, while video is copied and audio encoded to AAC.
        if (audioEnabled && hasAudioData && audioRawFilePath != null && audioRawFilePath.exists()
                && audioRawFilePath.length() > 50) {
            String fmt;
            switch (audioCodecType) {
                case 1: fmt = "g726le"; break;
                case 2: fmt = "mulaw"; break;
                default: fmt = "alaw"; break;
            }
            cmdBuilder.append(" -f ").append(fmt);
            cmdBuilder.append(" -ar 8000 -ac 1 -i ").append(audioRawFilePath.getAbsolutePath());
            cmdBuilder.append(" -c:v copy -c:a aac -af aresample=8000:first_pts=0");
            Log.i(TAG, "[转码] 含音频(" + getAudioCodecName() + "): " + fmt
                    + ", " + audioRawFilePath.length() + "字节");
            // 诊断：音频时长（按8kHz推算，G726按2样本/字节） vs 请求时长
            {
                long payloadBytes = audioRawFilePath.length();
                // Raw audio duration assumes 8,000 bytes per second, doubled for codec 1, e.g.
                // 480,000 bytes is 60 s, or 120 s as codec 1; exceeding 110% of the requested span
                // is only logged.
                double rawDurSec = (audioCodecType == 1 ? payloadBytes * 2.0 : (double) payloadBytes) / 8000.0;
                double reqSpanSec = durationFromRequestTime();
                if (reqSpanSec > 0 && rawDurSec > reqSpanSec * 1.1) {
                    Log.w(TAG, "[转码] ⚠️ 音频轨超长: " + String.format(Locale.US, "%.1f", rawDurSec)
                            + "s vs 请求 " + String.format(Locale.US, "%.1f", reqSpanSec)
                            + "s（比值 " + String.format(Locale.US, "%.2f", rawDurSec / reqSpanSec)
                            + "）→ 设备侧多推音频/时基异常；已由 -t 兜底截断（若比值≈2 多是设备音频按 16kHz 推）");
                }
            }
        } else {
            cmdBuilder.append(" -c:v copy");
            if (hasAudioData) {
                Log.w(TAG, "[转码] 音频数据不足(" + (audioRawFilePath != null ? audioRawFilePath.length() : 0) + "字节)，跳过音频");
            }
        }
        // 仅完整下载时用请求时长限制输出时长
        if (isDownloadComplete()) {
            double endSpan = durationFromRequestTime();
            if (endSpan > 0) {
                cmdBuilder.append(" -t ").append(String.format(Locale.US, "%.3f", endSpan));
                Log.i(TAG, "[转码] 时长兜底: -t " + String.format(Locale.US, "%.1f", endSpan) + "s（完整下载，钳制输出时长防音频轨超长）");
            }
        }
        cmdBuilder.append(" ").append(outputFullPath);
        String cmd = cmdBuilder.toString();
        Log.i(TAG, "[转码] " + codecName + "→MP4:" + cmd);
        // The session callback runs on an FFmpegKit thread once the run ends; results reach the
        // caller through postToMainThread.
        FFmpegKit.executeAsync(cmd, session -> {
            // Success removes the raw video and audio files, recomputes completeness to choose
            // "100" or "101", and marks the download converted so later triggers return early.
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                Log.e(TAG, codecName + "转MP4成功: " + dowloadFileName + ".mp4");
                fileSystem.addVideoToGallery(context, new File(outputFullPath));
                if (dowloadFilePath.exists()) {
                    if (dowloadFilePath.delete()) {
                        Log.d(TAG, "已删除临时视频文件: " + dowloadFilePath.getName());
                    } else {
                        Log.w(TAG, "临时视频文件删除失败: " + dowloadFilePath.getName());
                    }
                }
                cleanupAudioFiles();
                boolean isComplete = isDownloadComplete();
                videoConverted = true; // 转码成功，防重复
                postToMainThread(() -> {
                    if (callBack != null) {
                        callBack.onComplete(isComplete ? "100" : "101");
                    }
                });
            } else {
                Log.e(TAG, codecName + "转MP4失败: " + session.getFailStackTrace()
                        + "\nFFmpeg日志: " + session.getAllLogsAsString());
                // At most four attempts: audio with the detected format, audio with the other
                // format, video only with the detected format, then video only with the other
                // format; only after the last failure is "-1" posted and the raw files kept.
                if (audioEnabled && !useAlternate) {
                    Log.i(TAG, "[转码] 尝试另一种编码格式...");
                    convertWithCodec(true, true);
                } else if (audioEnabled) {
                    Log.w(TAG, "[转码] 含音频转码失败，回退仅视频转码（与iOS一致）");
                    convertWithCodec(false, false);
                } else if (!useAlternate) {
                    Log.i(TAG, "[转码] 尝试另一种编码格式...");
                    convertWithCodec(false, true);
                } else {
                    Log.w(TAG, "[转码] 所有转码方案均失败，保留原始文件");
                    videoConverted = true;
                    postToMainThread(() -> { if (callBack != null) callBack.onComplete("-1"); });
                }
            }
        });
    }
    // 目标帧率 = ffprobe 帧数 / 时长；无法计算时回退 SPS 帧率
    private double computeTargetFps( boolean audioEnabled) {
        // The rate is ffprobe's packet count divided by a duration, e.g. 9,000 frames over a
        // 600-second request gives 15 fps. A failed count returns −1, which the caller turns into
        // -r 15; fallbackSpsFps is used only when the count is known but no duration is.
        int ffprobeFrames = probeVideoFrameCount(); // ffprobe 实际帧数，<=0 表示失败
        if (ffprobeFrames <= 0) return -1;
        // 时长来源：完整下载用请求时长，不完整时用音频时长校准
        double duration = 0;
        // A complete download uses the requested span; an incomplete one uses the audio duration,
        // and only when audio is allowed for this attempt, the file exists and it lasts more than
        // one second.
        if (isDownloadComplete()) {
            // (1)完整：请求时长
            duration = durationFromRequestTime();
            if (duration <= 0) return fallbackSpsFps("⚠️ 请求时间解析失败");
        } else {
            if( audioEnabled &&audioRawFilePath != null && audioRawFilePath.exists()){
                // (2)不完整：按音频字节数推算时长
                long payloadBytes = audioRawFilePath.length();
                // Codec 1 counts two samples per byte: 80,000 bytes gives 20 seconds, other codecs
                // 10 seconds.
                double audioDur = ( "G726".equals(getAudioCodecName())) ? (payloadBytes * 2) / 8000.0
                        : payloadBytes / 8000.0;
                if (audioDur > 1.0) {
                    duration = audioDur;
                    Log.i(TAG, "[转码] ⚠️ 下载不完整(received=" + totalReceivedBytes.get()
                            + "/expected=" + dowloadFileSize + ")，视频时长按音频校准: "
                            + String.format(Locale.US, "%.1f", duration) + "秒");
                }
            }
            if (duration <= 0) return fallbackSpsFps("⚠️ 下载不完整且无音频可校准");
        }
        double fps = (double) ffprobeFrames / duration;
        Log.i(TAG, "[转码] 帧率诊断: " + ffprobeFrames + "帧, 时长"
                + String.format(Locale.US, "%.1f", duration) + "秒, 目标帧率="
                + String.format(Locale.US, "%.4f", fps) + "fps（与SPS帧率对比可判断设备SPS是否准确）");
        return fps;
    }
    /** 无法计算目标帧率时回退到 ffprobe 探测的 SPS 帧率；未知返回 -1
     * see also {@link #computeTargetFps}
     */
    private double fallbackSpsFps(String tag) {
        // Uses the r_frame_rate ffprobe reported with the frame count; −1 leaves the command at -r
        // 15.
        if (probedSpsFps > 0) {
            Log.i(TAG, "[转码] " + tag + "，回退SPS帧率="
                    + String.format(Locale.US, "%.2f", probedSpsFps));
            return probedSpsFps;
        }
        Log.i(TAG, "[转码] " + tag + "且SPS帧率未知，保持 -r 15 兜底");
        return -1;
    }
    /**
     * 用ffprobe数真实视频帧数，-1=失败。缓存复用。
     */
    private int probeVideoFrameCount() {
        // A positive count stays cached for the rest of the download and init resets it, so the
        // retries in the fallback chain do not rerun ffprobe.
        if (probedVideoFrameCount > 0) return probedVideoFrameCount;
        if (dowloadFilePath == null || !dowloadFilePath.exists()) return -1;
        // 读取帧数和帧率
        try {
            // ffprobe prints the packet count and the frame-rate fraction as bare values, so the
            // loop below tells them apart by shape rather than by position.
            FFprobeSession s = FFprobeKit.execute("-v error -count_packets -select_streams v:0"
                    + " -show_entries stream=nb_read_packets,r_frame_rate -of default=noprint_wrappers=1:nokey=1 "
                    + dowloadFilePath.getAbsolutePath());
            if (s == null || !ReturnCode.isSuccess(s.getReturnCode())) return -1;
            String out = s.getAllLogsAsString();
            if (out == null) return -1;
            int frames = -1; double sr = -1;
            // Tokens with a slash are rates, e.g. 25/1 gives 25.0, and a zero or negative part is
            // ignored; plain positive integers are frame counts, the last of each kind wins, and
            // other tokens are skipped.
            for (String line : out.trim().split("\\s+")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.contains("/")) {
                    try { String[] p = line.split("/"); double n = Double.parseDouble(p[0]), d = p.length > 1 ? Double.parseDouble(p[1]) : 1;
                        if (d > 0 && n > 0) sr = n / d; } catch (NumberFormatException ignore) { }
                } else { try { int nf = Integer.parseInt(line); if (nf > 0) frames = nf; } catch (NumberFormatException ignore) { } }
            }
            if (frames <= 0) return -1;
            probedVideoFrameCount = frames;
            if (sr > 0) probedSpsFps = sr;
            Log.i(TAG, "[转码] ffprobe数帧: " + frames + "帧, SPS帧率="
                    + (sr > 0 ? String.format(Locale.US, "%.2f", sr) : "未知"));
            return frames;
        } catch (Exception e) {
            Log.w(TAG, "[转码] ffprobe数帧失败，回退SPS帧率", e);
            return -1;
        }
    }
    /** 视频真实录制时长（秒）：请求起止之差，用于FFmpeg输出裁剪(-t)。<=0 表示无法得知。 */
    private double durationFromRequestTime() {
        // Uses only the time of day, e.g. 10:00:00 to 10:05:30 gives 330 s. An end earlier than
        // the start is taken as crossing midnight, so 23:59:00 to 00:01:00 gives 120 s; equal
        // times or two unparsable strings, both 0, return 0.
        if (requestStartTime == null || requestEndTime == null) return 0;
        int s = parseHmsToSeconds(requestStartTime), e = parseHmsToSeconds(requestEndTime);
        if (e < s) e += 24 * 3600; // 跨午夜
        if (e <= s) return 0;
        return (double) (e - s);
    }
    /** 解析时间字符串中的时分秒为秒数，失败返回0 */
    private int parseHmsToSeconds(String t) {
        // Accepts the six-field dash form, reading the last three fields, or a two-field form
        // whose second field begins with hhmmss; e.g. fields ending "10-05-30" give 36,330. Any
        // other shape or a non-numeric field returns 0.
        String[] p = t.split("-");
        try {
            if (p.length >= 6) return Integer.parseInt(p[3]) * 3600 + Integer.parseInt(p[4]) * 60 + Integer.parseInt(p[5]);
            if (p.length == 2 && p[1].length() >= 6) { String h = p[1]; return Integer.parseInt(h.substring(0, 2)) * 3600 + Integer.parseInt(h.substring(2, 4)) * 60 + Integer.parseInt(h.substring(4, 6)); }
        } catch (Exception e) { }
        return 0;
    }
    /** 请求起止时间（按 UTC）→ 毫秒时间戳，用于完整性判定的时间戳口径。失败返回0。 */
    private long parseTimeToUtcMs(String t) {
        // Six dash fields are read as a two-digit year plus 2000, month, day, hour, minute and
        // second; two fields as eight-digit yyyyMMdd and six-digit HHmmss. The values are taken as
        // UTC, and clear() zeroes the milliseconds so equal inputs give equal results. Any other
        // shape or a parse error returns 0.
        if (t == null || t.isEmpty()) return 0;
        try {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            String[] p = t.split("-");
            if (p.length>=6) {
                c.set(Calendar.YEAR, Integer.parseInt(p[0]) + 2000); c.set(Calendar.MONTH, Integer.parseInt(p[1]) - 1);
                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(p[2])); c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[3]));
                c.set(Calendar.MINUTE, Integer.parseInt(p[4])); c.set(Calendar.SECOND, Integer.parseInt(p[5]));
            } else if (p.length==2 && p[0].length()==8 && p[1].length()==6) {
                String d = p[0], h = p[1];
                c.set(Calendar.YEAR, Integer.parseInt(d.substring(0, 4))); c.set(Calendar.MONTH, Integer.parseInt(d.substring(4, 6)) - 1);
                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d.substring(6, 8))); c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(h.substring(0, 2)));
                c.set(Calendar.MINUTE, Integer.parseInt(h.substring(2, 4))); c.set(Calendar.SECOND, Integer.parseInt(h.substring(4, 6)));
            } else return 0;
            return c.getTimeInMillis();
        } catch (Exception e) { return 0; }
    }
    /**
     * 清理音频临时文件（.g711a/.g711u/.g726/.wav）
     */
    private void cleanupAudioFiles() {
        // Deletes audio files by base name rather than through audioRawFilePath, so a file renamed
        // after codec detection is still covered as long as it kept that base name.
        String[] extensions = {".g711a", ".g711u", ".g726", ".wav"};
        for (String ext : extensions) {
            try {
                File file = fileSystem.getDirPath(dowloadFileName + ext, fileSystem.NEW_DIR_VIDEO_NAME);
                if (file != null && file.exists()) {
                    file.delete();
                    Log.d(TAG, "已删除临时音频文件: " + file.getName());
                }
            } catch (Exception e) {
                // 忽略删除失败
            }
        }
    }
    /**
     * Re-encodes an existing MP4 in the given directory to 15 fps with libx264 into a file
     * prefixed "fps_15_"; "100" is posted after the run whether or not it succeeded.
     */
    private void map4ToFpsMp4(String inputPath) {
        String inputFile = inputPath+"/"+ dowloadFileName+ ".mp4";
        String outputFile = inputPath+"/"+"fps_15_" + dowloadFileName+ ".mp4";
        String command = "-y -i " + inputFile + " -r 15 " +
                "-filter:v fps=15 " +
                "-c:v libx264 -crf 28 -preset fast " + outputFile;
        FFmpegKit.executeAsync(command, session -> {
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                Log.d(TAG, "MP4 转换成功");
            }
            // 下载100%后再更新状态
            postToMainThread(() -> {
                if (callBack != null) {
                    callBack.onComplete("100");
                }
            });
        });
    }
    /**
     * 原生性能诊断：首帧到达时启动采样线程，周期输出本进程 CPU/内存/线程及 WebView 沙箱进程信息。
     */
    private void perfStart() {
        // Returns at once while a sampler runs, so calling it for every live frame costs one lock;
        // otherwise it takes fresh baselines, clears the per-thread cache, logs a starting
        // snapshot and starts a daemon thread that does not keep the process alive.
        synchronized (perfLock) {
            if (perfThread != null) return;
            perfLastJiffies = readProcSelfCpuJiffies();
            perfLastWallMs = System.currentTimeMillis();
            perfLastBytes = totalSocketBytes;
            perfThreadJiffies.clear();
            perfWebviewPid = findWebviewDecodePid();
            Log.i(TAG, "[性能/原生] 采样开始: 核=" + cpuCoreCount
                    + ", RSS=" + readProcStatusField("VmRSS")
                    + ", PSS=" + readSelfPssKb() + "KB"
                    + ", 线程数=" + readProcStatusField("Threads")
                    + ", WebView进程pid=" + (perfWebviewPid > 0 ? perfWebviewPid : "未找到"));
            perfThread = new Thread(this::perfLoop, "Perf-Diag");
            perfThread.setDaemon(true);
            perfThread.start();
        }
    }
    /** 每5秒输出本进程CPU/RSS/PSS/线程数、推流吞吐、回传帧数、Top线程，并探测WebView解码进程。
     * 本进程CPU = utime+stime jiffies 增量占单核百分比。连续2个窗口无视频帧则自停。
     */
    private void perfLoop() {
        // Each window resets perfFrameCount to 0; two consecutive windows without frames end the
        // loop, and the next frame restarts sampling through perfStart.
        int idleTicks = 0;
        while (true) {
            try { Thread.sleep(5000); } catch (InterruptedException e) { break; }
            int frames = perfFrameCount;
            perfFrameCount = 0;
            if (frames == 0) {
                if (++idleTicks >= 2) break;
            } else {
                idleTicks = 0;
            }
            long curJiffies = readProcSelfCpuJiffies();
            long nowMs = System.currentTimeMillis();
            double cpuPct = -1;
            long wallDelta = nowMs - perfLastWallMs;
            if (curJiffies >= 0 && perfLastJiffies >= 0 && wallDelta > 0) {
                // At 100 jiffies per second one jiffy is 10 ms, so jiffies × 1000 / wall ms is the
                // percentage of one core: 250 jiffies over 5,000 ms gives 50%, and four busy cores
                // can show 400%.
                cpuPct = Math.max(0, (curJiffies - perfLastJiffies) * 1000.0 / wallDelta);
            }
            long curBytes = totalSocketBytes;
            // Socket bytes received during the window divided by its length, e.g. 10 MB over 5,000
            // ms gives 2.00 MB/s.
            double mbps = (wallDelta > 0) ? (curBytes - perfLastBytes) / 1024.0 / 1024.0 / (wallDelta / 1000.0) : 0;
            StringBuilder sb = new StringBuilder();
            sb.append("[性能/原生] 本进程CPU=").append(cpuPct >= 0 ? String.format(Locale.US, "%.0f", cpuPct) : "n/a")
                    .append("%(单核100%为满,核=").append(cpuCoreCount).append(")")
                    .append(" RSS=").append(readProcStatusField("VmRSS"))
                    .append(" PSS=").append(readSelfPssKb()).append("KB")
                    .append(" 线程数=").append(readProcStatusField("Threads"))
                    .append(" 推流=").append(String.format(Locale.US, "%.2f", mbps)).append("MB/s")
                    .append(" 视频帧=").append(frames).append("/2s")
                    .append(" | 本进程Top线程: ").append(sampleTopThreads(3, wallDelta));
            int wvPid = findWebviewDecodePid();
            if (wvPid > 0) {
                perfWebviewPid = wvPid;
                String wvRss = readProcPidStatusField(wvPid, "VmRSS");
                sb.append(" | WebView(pid=").append(wvPid).append(") ");
                if (wvRss != null) {
                    sb.append("RSS=").append(wvRss).append(" 线程=").append(readProcPidStatusField(wvPid, "Threads"))
                            .append("（CPU 需 adb shell top -H -p ").append(wvPid).append("）");
                } else {
                    sb.append("/proc 不可读(SELinux 隔离，CPU 需 adb shell top -H -p ").append(wvPid).append("）");
                }
            }
            Log.i(TAG, sb.toString());
            perfLastJiffies = curJiffies;
            perfLastWallMs = nowMs;
            perfLastBytes = curBytes;
        }
        // 空闲自停
        synchronized (perfLock) { perfThread = null; }
        Log.i(TAG, "[性能/原生] 采样结束");
    }
    /**
     * The field is cleared first and the thread interrupted afterwards; the interrupt ends the
     * sleep in perfLoop, which then leaves its loop.
     */
    private void perfStop() {
        Thread t;
        synchronized (perfLock) { t = perfThread; perfThread = null; }
        if (t != null) t.interrupt();
    }
    /** 本进程Top线程:/proc/self/task，按与上周期jiffies增量排序取前N，返回“名=占单核%,名=..”快照。首周期缓存为空，只存不采。 */
    private String sampleTopThreads(int topN, long wallDeltaMs) {
        // Each thread's CPU jiffies are compared with the previous window, so threads seen for the
        // first time, and every thread on the first call, contribute nothing.
        File taskDir = new File("/proc/self/task");
        File[] tidDirs = taskDir.listFiles();
        if (tidDirs == null || wallDeltaMs <= 0) return "-";
        Map<Long, Long> newJiffies = new HashMap<>();
        // 收集前topN
        long[] topTid = new long[topN];
        long[] topDelta = new long[topN];
        for (File tidDir : tidDirs) {
            long tid;
            try { tid = Long.parseLong(tidDir.getName()); } catch (Exception e) { continue; }
            long j = readTaskCpuJiffies(tid);
            if (j < 0) continue;
            newJiffies.put(tid, j);
            Long lastJ = perfThreadJiffies.get(tid);
            if (lastJ == null) continue;
            long delta = j - lastJ;
            if (delta <= 0) continue;
            // 插入排序入topN
            for (int i = 0; i < topN; i++) {
                if (delta > topDelta[i]) {
                    for (int k = topN - 1; k > i; k--) { topDelta[k] = topDelta[k - 1]; topTid[k] = topTid[k - 1]; }
                    topDelta[i] = delta; topTid[i] = tid;
                    break;
                }
            }
        }
        // 缓存更新
        perfThreadJiffies.clear();
        perfThreadJiffies.putAll(newJiffies);
        // The name cache is trimmed to live threads only once it holds more than 64 entries.
        if (perfThreadNames.size() > 64) perfThreadNames.keySet().retainAll(newJiffies.keySet());
        // 按单核百分比输出
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < topN && topDelta[i] > 0; i++) {
            double pct = topDelta[i] * 1000.0 / wallDeltaMs;
            // Entries below 0.5% of one core end the list, since every entry after them is
            // smaller.
            if (pct < 0.5) break;
            if (sb.length() > 0) sb.append(", ");
            sb.append(readThreadName(topTid[i])).append("=")
                    .append(String.format(Locale.US, "%.0f", pct)).append("%");
        }
        return sb.length() > 0 ? sb.toString() : "-";
    }
    /**
     * The command name in stat may contain spaces or parentheses, so fields are split after the
     * last ")"; counting from the state field, index 11 is utime and index 12 is stime, in clock
     * ticks. Any read or parse problem returns −1.
     */
    private long readTaskCpuJiffies(long tid) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/self/task/" + tid + "/stat"));
            String line = r.readLine();
            if (line == null) return -1;
            int rp = line.lastIndexOf(')');
            if (rp < 0 || rp + 2 >= line.length()) return -1;
            String[] t = line.substring(rp + 2).trim().split("\\s+");
            if (t.length <= 12) return -1;
            return Long.parseLong(t[11]) + Long.parseLong(t[12]);
        } catch (Exception e) {
            return -1;
        } finally {
            if (r != null) try { r.close(); } catch (Exception ignore) { }
        }
    }
    /**
     * Cached per thread id; when the comm file cannot be read, "tid" plus the id is cached
     * instead.
     */
    private String readThreadName(long tid) {
        String cached = perfThreadNames.get(tid);
        if (cached != null) return cached;
        String name = "tid" + tid;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/self/task/" + tid + "/comm"));
            String line = r.readLine();
            if (line != null) name = line.trim();
        } catch (Exception ignore) { }
        finally { if (r != null) try { r.close(); } catch (Exception ignore) { } }
        perfThreadNames.put(tid, name);
        return name;
    }
    /** 本进程累计CPU jiffies(utime+stime)。异常返回-1。 */
    private long readProcSelfCpuJiffies() {
        // Same parsing as readTaskCpuJiffies, applied to the whole process.
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/self/stat"));
            String line = r.readLine();
            if (line == null) return -1;
            int rp = line.lastIndexOf(')');
            if (rp < 0 || rp + 2 >= line.length()) return -1;
            String[] t = line.substring(rp + 2).trim().split("\\s+");
            if (t.length <= 12) return -1;
            return Long.parseLong(t[11]) + Long.parseLong(t[12]);
        } catch (Exception e) {
            return -1;
        } finally {
            if (r != null) try { r.close(); } catch (Exception ignore) { }
        }
    }
    /** 本进程/proc/self/status字段，如 "VmRSS","Threads"。读不到返"-"。 */
    private String readProcStatusField(String field) {
        // Returns the text after "Field:", e.g. the "kB" value for VmRSS, or "-" when the file or
        // field is missing.
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith(field + ":")) {
                    return line.substring(field.length() + 1).trim();
                }
            }
        } catch (Exception e) {
        } finally {
            if (r != null) try { r.close(); } catch (Exception ignore) { }
        }
        return "-";
    }
    /** 读取其他进程/proc status 的一个字段。读不到(SELinux隔离/进程已死)返null。 */
    private String readProcPidStatusField(int pid, String field) {
        // Returning null rather than "-" lets perfLoop tell an unreadable process apart from a
        // readable one.
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/" + pid + "/status"));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith(field + ":")) {
                    return line.substring(field.length() + 1).trim();
                }
            }
        } catch (Exception e) {
        } finally {
            if (r != null) try { r.close(); } catch (Exception ignore) { }
        }
        return null;
    }
    /** 找WebView解码沙箱进程（cmdline含 sandboxed_process 或 webview）。未找到 -1。 */
    private int findWebviewDecodePid() {
        // Scans numeric /proc entries and returns the first whose command line contains either
        // marker; unreadable entries are skipped, and when several match the listing order
        // decides.
        File[] procs = new File("/proc").listFiles((dir, name) -> name.matches("\\d+"));
        if (procs == null) return -1;
        for (File p : procs) {
            BufferedReader r = null;
            try {
                r = new BufferedReader(new FileReader(new File(p, "cmdline")));
                String cmd = r.readLine();
                if (cmd == null) continue;
                if (cmd.contains("sandboxed_process") || cmd.contains("webview")) {
                    return Integer.parseInt(p.getName());
                }
            } catch (Exception ignore) {
            } finally {
                if (r != null) try { r.close(); } catch (Exception ignore) { }
            }
        }
        return -1;
    }
    /** 本进程总PSS（KB），通过 Debug.MemoryInfo 获取；不可用返-1。 */
    private long readSelfPssKb() {
        // Any Throwable, not only exceptions, yields −1, so the diagnostic log line never aborts
        // the sampler.
        try {
            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);
            return mi.getTotalPss();
        } catch (Throwable t) {
            return -1;
        }
    }
    /**
     * 安全关闭 TCPServer，确保资源释放和转换完成
     */
    public void close() {
        // 1. 停止接收线程
        isReceiving.set(false);
        // Order matters: receiving and periodic tasks stop first, closeResources closes the
        // sockets so blocked reads and accept fail, then the remaining cache is flushed and the IO
        // thread given up to 2 seconds before a last conversion attempt.
        stopHeartbeat();
        // 停止性能采样
        perfStop();
        // 2. 停止刷盘任务
        if (flushFuture != null) {
            flushFuture.cancel(true);
        }
        closeResources();
        // 3. 刷盘并销毁线程池（强制刷盘）
        try {
            // ioExecutor is still running here, so this flush is accepted; shutdown() afterwards
            // still lets queued writes finish.
            flushCacheToDisk(); // 确保缓存写入
            // 先关闭IO线程池
            try {
                ioExecutor.shutdown();
                ioExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // 关闭音频流
            closeAudioStream();
            // 输出最终统计
            long total = totalReceivedBytes.get();
            Log.e(TAG, String.format("下载结束，总计接收: %.2f MB", total / 1024.0 / 1024.0));
            // The video payload count excludes frame headers and audio, so a difference from the
            // expected size is only logged.
            if (dowloadFileSize > 0 && total != dowloadFileSize) {
                Log.w(TAG, String.format("纯视频载荷(%d)与9205理论大小(%d)不一致（含帧头/音频开销，正常）", total, dowloadFileSize));
            }
        } catch (Exception e) {
            // 忽略
        }
        // 4. 下载模式：未转码则转码
        if (dowloadStatus && !videoConverted) {
            // Conversion runs through FFmpegKit rather than the executors shut down above, so it
            // can still start here.
            convertH264ToMp4();
        }
        // 5. 停止音频播放
        if( audioPlayStatus ){
            audioPlay.stopPlay();
        }
        Log.d(TAG, "TCP 服务已安全关闭");
    }
    /**
     * Gives running tasks 500 ms after shutdown, then interrupts them with shutdownNow, also when
     * the waiting thread itself is interrupted.
     */
    private void shutdownExecutor(ExecutorService executor, String name) {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }
    }
    /**
     * 关闭所有资源（TCPServer 特有：线程池 + Socket + 流）
     */
    private void closeResources() {
        // Shutting down the scheduler and cancelling convertFuture here keeps the watchdog from
        // starting a conversion while close continues.
        closeQuietly(input);
        closeQuietly(output);
        shutdownExecutor(taskExecutor, "任务线程池");
        shutdownExecutor(scheduler, "调度线程池");
        if (convertFuture != null) {
            convertFuture.cancel(true);
        }
        // 安全关闭 Socket
        try {
            if (clientSocket != null && !clientSocket.isClosed()) {
                clientSocket.close();
            }
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Socket关闭异常", e);
        }
    }
    // 辅助方法：安全关闭
    private void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }
    // 工具方法：获取服务器 IP 地址
    private String getAddress(ServerSocket server) {
        try {
            // 获取 ServerSocket 绑定的 InetAddress（包含 IP）
            InetAddress inetAddress = server.getInetAddress();// 优先使用绑定的IP（非通配地址）
            if (inetAddress != null && !inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress()) {
                return inetAddress.getHostAddress();
            } else {
                // 绑定通配地址，获取当前设备的局域网IP
                return getLocalIpV4();
            }
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
    //获取本机首个非回环 IPv4 地址
    private String getLocalIpV4() {
        try {
            for (InetAddress addr : InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())) {
                if (!addr.isLoopbackAddress() && addr.getHostAddress().indexOf(':') == -1) {
                    return addr.getHostAddress(); // 获取第一个非回环IPv4地址
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
    /**
     * 将带单位的文件大小（B, KB, MB, GB）转换为字节数。
     * @param sizeStr 例如 "1.16GB", "2.2MB"
     * @return 字节数 (long)
     */
    public static long parseSizeToBytes(String sizeStr) {
        // Digits and letters are separated after whitespace is removed: "2.2MB" gives 2.2 ×
        // 1,048,576, truncated to 2,306,867, and "1.16GB" gives 1,245,540,515. Units are
        // case-insensitive; an unknown or missing unit treats the number as bytes, and null, empty
        // or an unparsable number such as "1.2.3" returns −1.
        if (sizeStr == null || sizeStr.isEmpty()) {
            return -1;
        }
        // 去除所有空格并转换为标准格式
        String cleanStr = sizeStr.replaceAll("\\s+", "");
        // 提取数字部分和单位部分
        String numberPart = cleanStr.replaceAll("[A-Za-z]", "");
        String unitPart = cleanStr.replaceAll("[0-9.]", "").toUpperCase();
        try {
            double value = Double.parseDouble(numberPart);
            switch (unitPart) {
                case "GB":
                    // 乘以 1024^3
                    value *= 1024 * 1024 * 1024;
                    break;
                case "MB":
                    // 乘以 1024^2
                    value *= 1024 * 1024;
                    break;
                case "KB":
                    // 乘以 1024
                    value *= 1024;
                    break;
                case "B":
                    // 已经是字节，不变
                    break;
                default:
                    // 未知单位，当作字节
                    return (long) value;
            }
            return (long) value;
        } catch (Exception e) {
            return -1; // 解析失败
        }
    }
    //回调在主线程执行
    private void postToMainThread(Runnable runnable) {
        // Null runnables are ignored. The handler is rebuilt if its looper thread has died, and if
        // post() refuses the task because the looper is quitting, the runnable runs on the calling
        // thread so the callback is still delivered.
        if (runnable == null) {
            return;
        }
        // mainHandler 未初始化或其线程已不存活时重新创建
        if (mainHandler == null || !mainHandler.getLooper().getThread().isAlive()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // post 失败时在当前线程直接执行
        boolean posted = mainHandler.post(runnable);
        if (!posted) {
            runnable.run();
        }
    }
}
