/*
 * Keeps one TCP connection to a server that speaks JT808-encoded frames, and reports its status
 * and received data to a callback as strings. A connect task runs on a pooled worker; when it
 * succeeds it starts a timer-driven heartbeat and a receive loop. The flags isConnecting,
 * isConnected and manualClose are shared by the connect task, the heartbeat, the receiver and the
 * senders. A failed read or write goes to onConnectionLost, which schedules delayed reconnects up
 * to maxReconnectTimes and reports "601" once that budget is used up. Received bytes collect in a
 * buffer, are decoded, and are dispatched by code, with config-export packets also written to a
 * file. close() stops everything and clears the static instance, so getInstance builds a fresh one
 * next time.
 */
package com.example.uniplugin_jt808;

import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TCPModule {
    private static final String TAG = "TCPModule";

    private Context context;
    private FileSystem fileSystem;
    /**
     * Builds every outgoing frame and decodes the collected incoming bytes.
     */
    JT808Module jt808 = new JT808Module();
    private String tcpIp;
    private int tcpPort;
    /**
     * Connect timeout in milliseconds, passed to socket.connect.
     */
    private int timeout = 5000;
    /**
     * Each connect attempt replaces this field, and the receiver compares its captured socket
     * against it. Volatile lets that check see a newer socket written by another pool thread.
     */
    private volatile Socket socket;
    /**
     * Set only after a successful connect. Send tasks on other pool threads read it.
     */
    private OutputStream output;
    private InputStream input;
    /**
     * Status codes sent through it include "0" (connected), "500" (connect or send failure), "501"
     * (closed) and "601" (retry budget used up).
     */
    private Simba.Callback callBack;

    /**
     * Gathers bytes across reads until a decode attempt ends. It is reset after a successful
     * decode, or when the kept bytes form a closed frame that failed to decode.
     */
    private ByteArrayOutputStream byteArrayOutputStream;
    // ==================== 心跳相关 ====================
    private Timer heartbeatTimer;                          // 心跳定时器（对象级别，便于管理）
    /**
     * The first heartbeat runs at once (delay 0), then every 5000 ms.
     */
    private final int HEARTBEAT_INTERVAL = 5000;           // 心跳间隔时间（毫秒）
    private final int RECONNECT_DELAY = 2000;              // 重连延时间隔（毫秒）
    /**
     * With 4, startReconnect schedules attempts while the count is 0 to 3. At 4 it reports "601"
     * once and raises the count to 5, so later calls do nothing until the count is reset.
     */
    private int maxReconnectTimes = 4;                  // 最大重试次数
    private int reconnectCount = 0;                        // 当前重试次数（每次成功连接后重置为 0）
    private volatile boolean manualClose = false;          // 是否手动关闭（避免误触发重连）

    // 网络设置
    private int readTimeout = 10000;  // socket.setSoTimeout()
    /**
     * Set by the first config-export packet and used by later packets to append to the same file.
     */
    private Uri currentExportUri;

    
    /**
     * Process-wide reference, read and replaced only inside the synchronized getInstance, and
     * cleared by close.
     */
    private static TCPModule currentInstance = null;
    /**
     * When set, each new socket is bound to this network before it connects, so its traffic goes
     * through it.
     */
    private Network mWifiNetwork;
    
    // 连接状态管理
    private AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Set true only by a successful connect task. Set false by onConnectionLost and by close.
     */
    private AtomicBoolean isConnected = new AtomicBoolean(false);
    
    // 线程池
    private ExecutorService threadPool;

    // ==================== 单例控制（防止多个实例）================================
    public TCPModule(Context context) {
        // The pool of 5 is shared by connect tasks, reconnect delays, receivers and send tasks. A
        // receiver holds one thread for the whole life of its connection.
        this.context = context;
        this.fileSystem = new FileSystem();
        this.byteArrayOutputStream = new ByteArrayOutputStream();
        // 初始化线程池 - 使用守护线程
        this.threadPool = Executors.newFixedThreadPool(5, r -> {
            Thread thread = new Thread(r);
            thread.setName("TCPModule-Thread-" + thread.getId());
            // Daemon threads, so idle pool threads do not keep the process alive.
            thread.setDaemon(true); // 设置为守护线程
            return thread;
        });
    }
    
    // 获取单例实例
    public static synchronized TCPModule getInstance(Context context) {
        // Only a connected instance is reused, and the context passed in is then ignored. A
        // disconnected one is closed, which sends "501" to its callback and shuts down its pool,
        // before it is replaced.
        if (currentInstance != null && currentInstance.isConnected.get()) {
            return currentInstance; // 返回现有连接
        }
        
        // 如果有旧实例且未连接，先关闭旧连接
        if (currentInstance != null) {
            currentInstance.close();
        }
        
        currentInstance = new TCPModule(context);
        return currentInstance;
    }

    /**
     * Takes effect at the next connect attempt.
     */
    public void setWifiNetwork(Network mWifiNetwork) {
        this.mWifiNetwork = mWifiNetwork;
    }

    // ================== 连接 ===================
    public void connect(String tcpIp, int tcpPort, Simba.Callback callback) {
        // These fields are overwritten even when the call returns early, so a running attempt
        // reports to the newest callback.
        this.tcpIp = tcpIp;
        this.tcpPort = tcpPort;
        this.callBack = callback;
        this.manualClose = false;

        // 如果已经在连接中，则不重复连接
        if (isConnecting.get() || isConnected.get()) {
            Log.w(TAG, "已有连接或正在连接中，跳过重复连接");
            if (isConnected.get()){
                callback.onComplete("0");
            }
            return;
        }

        // 重连计数清零
        reconnectCount = 0;
        // 开始连接
        doConnect();
    }
    private void doConnect() {
        // Set before submitting, so the heartbeat and connect() see an attempt in progress. The
        // reconnect path has already claimed this flag through compareAndSet.
        isConnecting.set(true);
        try {
            // 使用对象成员 threadPool
            threadPool.submit(() -> {
                try {
                    // 关闭上一次（或失败的）socket，其接收线程随之结束
                    if (socket != null) {
                        try { socket.close(); } catch (IOException ignored) {}
                    }
                    // 创建并连接 socket
                    socket = new Socket();
                    if (mWifiNetwork != null) {
                        // Binding must happen before connect.
                        mWifiNetwork.bindSocket(socket);
                    }
                    // Blocks for up to timeout ms, then throws SocketTimeoutException.
                    socket.connect(new InetSocketAddress(tcpIp, tcpPort), timeout);
                    // Reads wake at least every 10 s, so the receive loop rechecks its exit
                    // conditions.
                    socket.setSoTimeout(readTimeout);

                    // 获取流
                    output = socket.getOutputStream();
                    input = socket.getInputStream();

                    // 连接标记
                    isConnected.set(true);
                    reconnectCount = 0;

                    // 启动心跳检测
                    startHeartbeat();

                    // 启动数据接收
                    startDataReceiver();
                    Log.e(TAG, "连接成功");
                    safeCallback(callBack,"0");
                } catch (SocketTimeoutException e) {
                    Log.e(TAG, "连接超时", e);
                    safeCallback(callBack, "500");
                } catch (IOException e) {
                    Log.e(TAG, "连接异常", e);
                    safeCallback(callBack,"500");
                } catch (Exception e) {
                    // 其他任意异常（防止静默失败）
                    Log.e(TAG, "未知异常", e);
                    safeCallback(callBack, "500");
                } finally {
                    // 无论成功失败都重置连接中状态
                    isConnecting.set(false);
                }
            });
        } catch (Exception e) {
            // 如果 threadPool 已被 shutdown() 或有其他异常
            Log.e(TAG, "提交连接任务失败(可能已关闭) =>" + e);
            isConnecting.set(false);
        }
    }

    // ================= 心跳机制 =================
    private void startHeartbeat() {
        // 避免重复定时器
        stopHeartbeat();
        // 创建新定时器
        heartbeatTimer = new Timer("TCP-Heartbeat-Timer");
        // 每 5 秒执行一次心跳任务
        heartbeatTimer.schedule(new HeartbeatTask(), 0, HEARTBEAT_INTERVAL);
    }

    /**
     * cancel drops future runs; a run already in progress finishes.
     */
    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            try {
                heartbeatTimer.cancel();
                heartbeatTimer.purge();
            } catch (Exception e) {
                Log.e(TAG, "停止心跳定时器异常", e);
            } finally {
                heartbeatTimer = null;
            }
        }
    }

    /**
     * Runs on the timer's own thread, not on the pool.
     */
    public class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            // Ticks do nothing while an attempt is running or after close.
            if (manualClose || isConnecting.get()) return;
            // 未连接 -> 直接尝试重连
            if (!isConnected.get()) {
                Log.e(TAG, "[心跳] 连接已断开，触发重连");
                // Each tick while disconnected calls startReconnect. The retry count caps how many
                // of those calls start an attempt.
                startReconnect();
                return;
            }
            try {
                // 2 发送心跳包
                sendMessage(2, "");//编码为808报文数据
            } catch (Exception e) {
                Log.e(TAG, "心跳发送失败", e);
                onConnectionLost();
            }
        }
    }

    // =================== 重连机制 ===================
    private void startReconnect() {
        // Trace: a count from 0 to 3 schedules a delayed attempt. A count of 4 reports "601" and
        // becomes 5. A count of 5 or more does nothing until connect, a successful connect, a send
        // while disconnected, onForeground or close resets it.
        if (reconnectCount < maxReconnectTimes) {
            try {
                // 可能已关闭
                threadPool.submit(() -> {
                    try {
                        // The delay runs on a pool thread. shutdownNow interrupts it, and the task
                        // then ends without connecting.
                        Thread.sleep(RECONNECT_DELAY);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // 检查连接开关
                    // compareAndSet claims the attempt, so two reconnect tasks cannot both connect.
                    if (!manualClose && !isConnected.get() && isConnecting.compareAndSet(false, true)) {
                        // The count rises only when an attempt is actually claimed, so tasks that
                        // find the connection restored do not use up the budget.
                        reconnectCount++;
                        Log.e(TAG, "尝试第 " + reconnectCount + " 次重连");
                        doConnect();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "提交重连任务失败(可能已关闭) =>" + e);
            }
        } else if (reconnectCount == maxReconnectTimes) {
            // 通知连接异常
            safeCallback(callBack,"601");
            reconnectCount++;
        }
    }

    // ==================== 连接丢失处理 ====================
    private void onConnectionLost() {
        // Called from the receiver, from send failures and from the heartbeat. Several calls may
        // each schedule a task, and the compareAndSet in startReconnect lets only one of them
        // connect.
        Log.e(TAG, "连接丢失，准备重连");
        // Cleared even after a manual close, before the manualClose check returns.
        isConnected.set(false);
        if (manualClose) return;
        startReconnect();
    }

    // ================= 接收数据 =================
    private void startDataReceiver() {
        // The receiver keeps its own socket and stream; it stops once a reconnect replaces them.
        final Socket current = socket;
        final InputStream in = input;
        threadPool.submit(() -> {
            // The buffer is reused for every read. handleReceivedData copies the bytes out before
            // the next read.
            byte[] buffer = new byte[32768];
            try {
                // Ends when the connected flag is cleared or a newer socket replaces this one. A
                // read timeout brings control back here about every 10 s.
                while (isConnected.get() && current == socket) {
                    try {
                        int length = in.read(buffer);
                        // -1 means the peer closed its side of the stream.
                        if (length == -1) {
                            Log.e(TAG, "服务器关闭了连接");
                            break;
                        }
                        if (length > 0) {
                             handleReceivedData(buffer, length);
                        }
                    } catch (SocketTimeoutException e) {
                        // An idle timeout is normal, so the loop reads again.
                        Log.d(TAG, "读取超时，继续等待数据");
                    } catch (SocketException e) {
                        if (e.getMessage().contains("Software caused connection abort")) {
                            Log.e(TAG, "连接被中止，可能是对方主动关闭", e);
                            break;
                        }
                        Log.e(TAG, "Socket异常", e);
                        break;
                    } catch (IOException e) {
                        Log.e(TAG, "数据接收异常", e);
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "数据接收未知异常", e);
                        break;
                    }
                }
            } finally {
                // Every exit from the loop goes through here: server close, read error, or a
                // cleared flag. A reconnect starts unless the close was manual, or a newer
                // connection has already replaced this one.
                if (current == socket) onConnectionLost();
            }
        });
    }



    // ================= 解码处理数据 ==================
    private void handleReceivedData(byte[] buffer, int length) {
        // Runs on the receiver thread. Decoding is tried on all bytes collected so far, not only
        // on the latest read.
        try {
            byteArrayOutputStream.write(buffer, 0, length);
            // 1. 收集 Hex 数据用于输出日志
            String hex = bytesToHex(buffer, length);
            // 2. 尝试解码
            byte[] allData = byteArrayOutputStream.toByteArray();
            // Produces JSON with "code" and "data". A null or empty result dispatches nothing, but
            // the buffer is still reset below.
            String jsonData = jt808.decode(allData);
            if (jsonData != null && !jsonData.isEmpty()) {
                JSONObject jb = JSONObject.parseObject(jsonData);
                int code = jb.getInteger("code");
                String data = jb.getString("data");

                if (code == 3848) { // 接收配置数据 0x0F08 设备 --> 平台
                    Log.i(TAG, "接收配置数据-CODE: " + code + ", 数据长度: " + data.length());
                    Log.d(TAG, "导出配置内容: " + data);
                    //配置内容，判断如果是首包进行 新建文件，后续则导出到现有文件
                    try {
                        boolean isGranted = fileSystem.checkPermissions(context);
                        if (isGranted) {
                            // 已授权
                            if (data.startsWith("UserCfg.ini")) {
                                //首包-新建文件
                                String timeStr = new SimpleDateFormat("HH_mm_ss").format(new Date());
                                String dynamicFileName = "UserCfg_" + timeStr + ".ini";
                                // 首包写入新文件，记录其 Uri 供后续包追加
                                currentExportUri = fileSystem.writeGBKFile(dynamicFileName, data, fileSystem.NEW_DIR_FILE_NAME, false, 1);
                                Log.e(TAG, "导出首包-新建文件: " + dynamicFileName);
                            } else {
                                //后续包-追加到现有文件 appendGBKFile
                                if (currentExportUri != null) {
                                    fileSystem.appendGBKFile(currentExportUri, data);
                                }
                            }
                            // 使用203@拼接，遵循 UniPlugin 协议
                            safeCallback(callBack,"203@" + data);
                            Log.e(TAG, "导出中----");
                        } else {
                            // Asks for permission and reports "403". The packet is neither written
                            // nor reported.
                            fileSystem.requestPermissions();
                            Log.e(TAG, "导出权限不足----");
                            safeCallback(callBack, "403");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "导出异常", e);
                        safeCallback(callBack, "400");
                    }
                } else if (code == 4613) {
                    Log.i(TAG, "接收配置数据-CODE: " + code + ", 数据长度: " + data.length());
                    // 使用204@拼接，遵循 UniPlugin 协议
                    safeCallback(callBack,"204@" + data);
                } else if (code == 3847) {
                    // For this code, a callback is sent only when data equals "失败". Any other data
                    // produces no callback.
                    if ("失败".equals(data)) {
                        safeCallback(callBack,"205@" + data);
                    }
                } else {
                    Log.i(TAG, "解析后-string: " + hex);
                    Log.i(TAG, "解析后-string: " + jsonData);
                    // Other codes report the hex of the last read, not the decoded JSON.
                    safeCallback(callBack,hex);
                }
            }
            // Reached only when decoding did not throw, including when it produced nothing.
            byteArrayOutputStream.reset();
        } catch (Exception e) {
            // A read that ends inside a frame (no closing 0x7E yet) is kept and decoded together
            // with the next read; a closed frame that fails to decode is dropped.
            byte[] kept = byteArrayOutputStream.toByteArray();
            // Example: collected bytes 7E 02 00 … 7E are dropped, while 7E 02 00 are kept for the
            // next read. "400" is reported in both cases.
            if (kept.length > 1 && (kept[kept.length - 1] & 0xFF) == 0x7E) {
                byteArrayOutputStream.reset();
            }
            safeCallback(callBack,"400");
        }
    }


    //================= 发送数据 ================
    public void sendMessage(int code, String data) {
        // 检查连接状态
        if (!isConnected.get()) {
            // The message is not queued. It is dropped, "500" is reported, and a reconnect with a
            // full budget is scheduled.
            Log.w(TAG, "未连接，无法发送消息");
            if (callBack != null) safeCallback(callBack, "500");
            reconnectCount = 0;
            startReconnect();
            return;
        }

        // 编码为808报文数据
        threadPool.submit(() -> {
            try {
                if (output != null) {
                    byte[] byteData = jt808.encode(code, data);
                    output.write(byteData);
                    output.flush();
                } else {
                    Log.e(TAG, "输出流为空，无法发送");
                    safeCallback(callBack, "500");
                }
            } catch (SocketException e) {
                if (e.getMessage().contains("Software caused connection abort")) {
                    Log.e(TAG, "发送时连接被中止", e);
                } else {
                    Log.e(TAG, "Socket异常", e);
                }
                // Any write failure marks the connection lost and starts the reconnect path.
                onConnectionLost();
            } catch (IOException e) {
                Log.e(TAG, "发送消息异常", e);
                onConnectionLost();
            } catch (Exception e) {
                Log.e(TAG, "发送消息未知异常", e);
                onConnectionLost();
            }
        });
    }

    /**
     * Takes the same disconnected path as sendMessage, then picks an encoder by code.
     */
    public void sendMapMessage(int code, JSONObject data) {
        // 检查连接状态
        if (!isConnected.get()) {
            Log.w(TAG, "未连接，无法发送Map消息");
            if (callBack != null) safeCallback(callBack, "500");
            reconnectCount = 0;
            startReconnect();
            return;
        }

        threadPool.submit(() -> {
            try {
                if (output != null) {
                    byte[] byteData = null;
                    Log.d(TAG, "发送Map消息-CODE: " + code + ", 数据: " + JSONObject.toJSONString(data));
                    // Every other code goes to the encode9201 path below.
                    if (code == 37381) {
                        //查询录像 0x9205
                        byteData = jt808.encode9205(code, data.getInteger("logicalChannel"), data.getString("startTime"), data.getString("endTime"), data.getInteger("alarmFlag"), data.getInteger("resourceType"), data.getInteger("streamType"), data.getInteger("storageType"));
                        Log.e("TCPModule", "9205 ===>" + jt808.bytesToHex(byteData, byteData.length));
                    } else {
                        int playbackSpeed;
                        // Example: {"status": true} gives speed 0xFF (255). If status is false or
                        // missing, speed is 1.
                        if (data.containsKey("status") && data.getBoolean("status")) {
                            // status=true 表示下载模式 → 使用最大速度 (0xFF = 255)
                            playbackSpeed = 0xFF;
                            Log.e("TCPModule", "[倍速] ⬇️ 下载模式: playbackSpeed=0xFF(最大速度)");
                        } else {
                            // status=false 或未设置 → 播放模式，强制使用正常速度 (1)
                            playbackSpeed = 1;
                            Log.e("TCPModule", "[倍速] ▶️ 播放模式: playbackSpeed=1(正常速度)");
                        }

                        //指令终端回放 0x9201 / 指令终端下载 0x9202
                        byteData = jt808.encode9201(code, data.getString("serverIP"), data.getInteger("tcpPort"), data.getInteger("udpPort"), data.getInteger("logicalChannel"), data.containsKey("avType") ? data.getInteger("avType") : 0, data.containsKey("streamType") ? data.getInteger("streamType") : 0, data.getInteger("storageType"), data.getInteger("playbackMode"), playbackSpeed, data.getString("startTime"), data.getString("endTime"));
                    }
                    // Logs the full encoded frame as hex.
                    Log.d(TAG, "发送Map消息-HEX: " + bytesToHex(byteData, byteData.length));
                    output.write(byteData);
                    output.flush();
                } else {
                    Log.e(TAG, "输出流为空，无法发送Map消息");
                    safeCallback(callBack, "500");
                }
            } catch (SocketException e) {
                if (Objects.requireNonNull(e.getMessage()).contains("Software caused connection abort")) {
                    Log.e(TAG, "发送Map消息时连接被中止", e);
                } else {
                    Log.e(TAG, "Socket异常", e);
                }
                onConnectionLost();
            } catch (IOException e) {
                Log.e(TAG, "发送Map消息异常", e);
                onConnectionLost();
            } catch (Exception e) {
                Log.e(TAG, "发送Map消息未知异常", e);
                onConnectionLost();
            }
        });
    }

    //================= 发送数据 ================
    public void send8F07(JSONObject data, int messageId) throws UnsupportedEncodingException {
        // 导入 0x8F07
        String content = data.getString("content");

        // 检查内容是否为空
        if (content == null || content.isEmpty()) {
            Log.e(TAG, "导入配置文件内容为空");
            // Empty or missing content reports "503" and sends nothing.
            if (callBack != null) safeCallback(callBack, "503");
            return;
        }

        Log.e(TAG, "导入配置文件-内容长度: " + content.length());
        // The content is split into several frames. A single pool task writes all of them in list
        // order.
        List<byte[]> fragments = jt808.encode8F07(content, data.getString("fileName"), messageId);
        // ================= 发送分片 ================
        threadPool.submit(() -> {
            for (int j = 0; j < fragments.size(); j++) {
                try {
                    byte[] byteData = fragments.get(j);
                    int len = byteData.length;
                    Log.e(TAG, "byteData =>" + byteData);
                    // 检查连接状态
                    if (!isConnected.get()) {
                        Log.e(TAG, "发送8F07时连接已断开");
                        safeCallback(callBack, "500");
                        break;
                    }
                    if (output != null) {
                        output.write(byteData);
                        output.flush();

                    } else {
                        Log.e(TAG, "输出流为空，无法发送8F07数据");
                        safeCallback(callBack, "500");
                        break;
                    }
                    // 只有当不是最后一包时才休眠
                    if (j < fragments.size() - 1) {
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    //保留中断
                    Thread.currentThread().interrupt();
                    Log.e(TAG, "发送8F07数据被中断", e);
                    break;
                } catch (SocketException e) {
                    if (e.getMessage().contains("Software caused connection abort")) {
                        Log.e(TAG, "发送8F07时连接被中止", e);
                    } else {
                        Log.e(TAG, "Socket异常", e);
                    }
                    onConnectionLost();
                    break;
                } catch (IOException e) {
                    Log.e(TAG, "发送8F07数据异常", e);
                    onConnectionLost();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "发送8F07数据未知异常", e);
                    onConnectionLost();
                    break;
                }
            }

            // 发送完成后的处理
            if (isConnected.get()) {
                Log.e(TAG, "8F07数据发送完成");
                safeCallback(callBack, "202");
            }
        });
    }


    // ================= 关闭连接 ================
    public void close() {
        // The flags go first so that heartbeat ticks, reconnect tasks and receivers stop acting.
        // Then the pool gets up to 500 ms to finish, "501" is reported, and the streams and socket
        // are closed.
        manualClose = true;
        isConnecting.set(false);
        isConnected.set(false);
        stopReconnectTimer();
        stopHeartbeat();
        // A receiver blocked in read is not ended by interruption. Closing the socket below makes
        // that read fail.
        shutdownThreadPool();
        // 清理资源，防止内存泄漏
        if (callBack != null) {
            safeCallback(callBack, "501");
        }

        // 使用更彻底的方式关闭所有资源
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "关闭连接资源异常", e);
        } finally {
            // 强制置空引用
            output = null;
            input = null;
            socket = null;
            byteArrayOutputStream = null;
            callBack = null;
            // 清除单例引用
            currentInstance = null;
            Log.e(TAG, "连接已完全关闭");
        }
    }
    /**
     * Only resets the retry count; no timer object is involved.
     */
    private void stopReconnectTimer() {
        reconnectCount = 0;
    }

    /**
     * 应用回到前台时调用，检查 TCP 连接状态
     * 作用：
     * 1. 检查连接是否存活
     * 2. 如果已断开，立即触发重连
     */
    public void onForeground() {
        if (manualClose) {
            return; // 用户手动关闭，不处理
        }
        // 检查连接状态
        if (!isConnected()) {
            Log.e(TAG, "[前台] TCP 已断开，尝试重连");
            reconnectCount = 0;
            startReconnect();
        }
    }
    /**
     * Lets running tasks finish for up to 500 ms, then interrupts them. The field is nulled
     * afterwards.
     */
    private void shutdownThreadPool() {
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdown(); // 不立即中断，允许任务完成
            try {
                // 等待最多 500 毫秒，平衡响应与资源回收
                if (!threadPool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    threadPool.shutdownNow(); // 超时则强制中断
                }
            } catch (InterruptedException e) {
                threadPool.shutdownNow();
                Thread.currentThread().interrupt(); // 恢复中断标志
                Log.e(TAG, "线程池关闭中断", e);
            }
        }
        // 彻底释放资源
        threadPool = null;
    }
    public boolean isConnected() {
        // Socket.isConnected stays true after any successful connect, even once the peer has gone.
        // Loss is therefore detected mainly through the flag.
        return isConnected.get() && socket != null && socket.isConnected() && !socket.isClosed();
    }

    // --------------------------
    // 工具方法
    public String bytesToHex(byte[] bytes, int size) {
        // Example: bytes {0x7E, 0x0A} with size 2 give "7e0a", in lowercase with no separators.
        // size must not exceed the array length.
        if(bytes == null || size <= 0){
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            // Pads single-digit values, so 0x0A becomes "0a" and not "a".
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }
    /**
     * Called from pool and timer threads. A null callback is ignored, and messages pass through
     * unchanged.
     */
    private void safeCallback(Simba.Callback callback, String message) {
        if (callback == null) return;
        // 直接返回原始字符串
        callback.onComplete(message);
    }
}
