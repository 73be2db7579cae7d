/*
 * Exposes JS-callable methods of a uni-app module and answers each call through UniJSCallback JSON
 * objects. The calls drive a TCP client, per-port TCP servers for live and playback streams, a
 * native push/play intercom, BLE scanning, image picking, Wi-Fi queries and a local HTTP server.
 * Live servers sit in static collections shared by every module instance, while the playback
 * server, TCP client, wake locks and Wi-Fi lock belong to one instance. Intercom open and stop run
 * one at a time on a single-thread executor, and a static generation counter lets a stop or a
 * newer open retire older work without a reply. Permission and picker results come back through
 * onRequestPermissionsResult and onActivityResult, routed by request code.
 */
package com.example.uniplugin_jt808;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.uniplugin_jt808.Audio.AudioManager;
import com.example.uniplugin_jt808.Audio.IntercomAudio;
import com.example.uniplugin_jt808.BLE.BLEMain;
import com.example.uniplugin_jt808.Utils.LicenseGenerator;
import com.brameto.voip.SimbaConfig;
import com.brameto.voip.SimbaIntercom;
import com.brameto.voip.SimbaStatusListener;
import com.brameto.voip.SimbaVoipResult;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * The host creates the module and calls the UniJSMethod-annotated methods from JS, with uiThread
 * choosing the calling thread. It forwards activity results, permission results and resume events
 * to the overrides, and calls destroy once the module goes away.
 */
public class Simba extends UniDestroyableModule {

    /**
     * Set by clientConnect and cleared by clientClose. The success branches of serverCreate and
     * startVideoFile, clientSend, checkSerialCMD and the throttled config import all send through
     * it, so clientConnect must have run first.
     */
    TCPModule client;
    FileSystem fileSystem;
    /**
     * Stored by clientConnect and replaced on every call to it. Connection status, 400 replies
     * from clientSend and SAF import results all go to whichever callback was stored last.
     */
    UniJSCallback callBack;

    JT808Module jt808Module;
    /**
     * Shared by two flows: getSAFFile's document picker, whose result onActivityResult reads, and
     * getBluetooth's permission request, whose result onRequestPermissionsResult does not handle.
     */
    private static final int REQUEST_CODE = 100;

    private static final int BLE_BLUETOOTH_CODE = 101;

    private BLEMain bleMain;

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;


    private static final int PERMISSION_REQUEST_CODE = 3;


    private static final int WRITE_SETTINGS_REQUEST_CODE = 4;

    private static final int PERMISSION_REQUEST_CODE_WIFI_CONNECTION = 5;


    /**
     * Request code for checkRecordPermission; onRequestPermissionsResult only logs the outcome for
     * it.
     */
    private static final int REQUEST_RECORD_PERMISSION = 1001;
    // 定时执行相关变量
    private long lastExecutionTime = 0;


    /**
     * Live servers keyed by port, filled by serverCreate and emptied one port at a time by
     * serverStop. The map is static, so every module instance sees the same entries.
     */
    private static final Map<Integer, TCPServer> servers = new ConcurrentHashMap<>();
    /**
     * serversAudioStop closes every entry in this map and then empties it.
     */
    private static final Map<Integer, TCPServer> serversAudio = new ConcurrentHashMap<>();
    private final String TAG = Simba.class.getSimpleName();

    /**
     * The single playback/download server. dowloadVideoFile closes any previous one before storing
     * a new one, and dowloadVideoClose closes it and sets it to null.
     */
    private TCPServer dowloadServer;
    private static ArrayList<TCPServer> dowloadServers = new ArrayList<>();
    /**
     * Created lazily by getFileDownloader. volatile lets the unlocked fast-path read in
     * getFileDownloader see a fully built object.
     */
    private volatile FileDownloader fileDownloader;
    /**
     * Every live server created by serverCreate with a callback. Copy-on-write lets
     * toggleAudioService and getAudioCodecNameForChannel iterate while another thread adds a
     * server; serverClose closes each entry and then clears the list.
     */
    private static final List<TCPServer> clients = new CopyOnWriteArrayList<>();

    /**
     * Static microphone capture shared by all instances. checkRecordPermission starts it and
     * destroy closes it.
     */
    private static IntercomAudio intercomAudio = new IntercomAudio();

    /**
     * Receives the JSON result of a network file download; dowloadNetWorkFile passes each result
     * straight on to JS.
     */
    public interface newWorkCallback {
        void onComplete(JSONObject result);
    }

    /**
     * Carries string status codes from the TCP client, the TCP servers and BLE scanning. Each
     * caller maps those codes to its own JSON reply.
     */
    public interface Callback {
        void onComplete(String result);
    }


    /**
     * Double-checked locking: the unlocked read returns an existing instance quickly, and the
     * second null check inside the lock stops two threads that both saw null from building two
     * downloaders.
     */
    private FileDownloader getFileDownloader() {
        if (fileDownloader != null) return fileDownloader;
        synchronized (this) {
            if (fileDownloader == null) {
                // 强制在主线程创建 FileDownloader
                fileDownloader = createOnMainThread(FileDownloader::new, "FileDownloader");
            }
            return fileDownloader;
        }
    }

    /**
     * 在 UI 主线程构造对象。
     * 已身在主线程直接构造；否则 post 到主线程并同步等待（最多 5s）。
     */
    private static <T> T createOnMainThread(Supplier<T> factory, String label) {
        // On the main thread, blocking on a post to the main looper would wait on itself until the
        // timeout, so the factory runs directly here.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return factory.get();
        }
        // A lambda can only capture effectively final locals, so one-element arrays carry the
        // built object and any thrown error out of the posted task.
        final Object[] holder = new Object[1];
        final Throwable[] err = new Throwable[1];
        // Counted down in finally, so the waiting thread wakes whether the factory returned or
        // threw.
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                holder[0] = factory.get();
            } catch (Throwable t) {
                err[0] = t;
            } finally {
                latch.countDown();
            }
        });
        try {
            // Waits at most 5 seconds. On timeout the posted task can still run later, but its
            // object is never returned to anyone.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException(label + " 主线程初始化超时");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(label + " 主线程初始化被中断", e);
        }
        // An error from the factory, caught on the main thread, is rethrown on the calling thread
        // wrapped in IllegalStateException.
        if (err[0] != null) {
            throw new IllegalStateException(label + " 初始化失败", err[0]);
        }
        // holder[0] only ever receives factory.get(), so the unchecked cast matches T.
        @SuppressWarnings("unchecked")
        T result = (T) holder[0];
        return result;
    }

    // 通知栏“停止”回调通过此静态槽位路由到当前活跃的 Simba 实例
    private static volatile Simba sDownloadOwner = null;

    /** 通知栏“停止”→ 取消当前下载 */
    static void onNotificationStopDownload() {
        // The volatile slot is read once into a local, so a concurrent clear cannot turn it null
        // between the check and the post. The cancel itself runs on the main thread.
        Simba self = sDownloadOwner;
        if (self == null) return;
        Log.i("Simba", "[下载] 通知栏触发停止");
        self.mainHandler.post(self::cancelDownloadFromNotification);
    }

    /** 通知栏“停止”→ 退出当前对讲 */
    static void onNotificationStopIntercom() {
        // Same routing as the download stop: sIntercomOwner is set by doOpenIntercom and cleared
        // when a session ends or is stopped.
        Simba s = sIntercomOwner;
        if (s == null) return;
        Log.i("Simba", "[对讲] 通知栏触发结束");
        s.mainHandler.post(s::stopIntercomSession);
    }

    /**
     * Builds the {channel, code, msg} result of an intercom open, for success and failure alike.
     */
    private static JSONObject intercomResult(int channel, String code, String msg) {
        JSONObject result = new JSONObject();
        result.put("channel", channel);
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }

    /**
     * Created by ensureHttpRunning and stopped in destroy.
     */
    private Http httpServer;

    /**
     * Returns null when "ip" is absent; clientConnect then answers with the "ip和port不能为空" message.
     */
    public String getClientIP(JSONObject options) {
        return options.getString("ip");
    }

    /**
     * The work runs on a new thread so the UI thread is not blocked while the server starts.
     * Afterwards it checks the location and Wi-Fi permissions.
     */
    @UniJSMethod(uiThread = true)
    public void startHttp() {
        new Thread(new Runnable() {
            public void run() {
                ensureHttpRunning();
                getWIFICompat();
            }
        }).start();
    }

    /**
     * 幂等启动本地 HTTP 资源服务器；已在运行则原样复用。
     */
    private void ensureHttpRunning() {
        try {
            // A live server is reused, so repeated calls from startHttp and dowloadVideoFile start
            // at most one running server at a time.
            if (httpServer != null && httpServer.isAlive()) {
                return;
            }
            Context context = mUniSDKInstance.getContext();
            httpServer = new Http(context);
            httpServer.start();
            Log.i("Simba", "ensureHttpRunning: 本地资源服务器已启动/恢复");
        } catch (Exception e) {
            Log.e("Simba", "ensureHttpRunning error =>" + e);
        }
    }


    /**
     * Starts plain microphone capture through IntercomAudio after a permission check. It does not
     * touch the native push/play intercom that openIntercom drives.
     */
    public void intercom() {
        checkRecordPermission();
    }

    /**
     * 开启对讲，options 带 ch/pushUrl/playUrl
     */
    @UniJSMethod(uiThread = false)
    public void openIntercom(JSONObject options, final UniJSCallback callback) {
        // With null options, pushUrl is null and ch is 0, so the call ends below with a 602 reply
        // for channel 0.
        String pushUrl = options == null ? null : options.getString("pushUrl");
        String playUrl = options == null ? null : options.getString("playUrl");
        int channel = options == null ? 0 : options.getIntValue("ch");
        Log.i("Simba", "[对讲] ▶️ 开启通道 " + channel +
                " push=" + pushUrl + " play=" + playUrl);
        // Only asks for notification permission, or shows the notification settings page; the
        // intercom start never waits for the answer.
        ensureNotificationPermission();
        if (pushUrl == null || pushUrl.isEmpty()) {
            failIntercom(callback, channel, "602", "pushUrl 为空");
            return;
        }
        // Q is API 29. Devices below it get 602 before any permission prompt or native call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            failIntercom(callback, channel, "602", "系统版本过低（对讲需 Android 10 及以上）");
            return;
        }
        // Without microphone permission the request is parked and resumed from
        // onRequestPermissionsResult. It is dropped if no answer arrives within
        // PERMISSION_TIMEOUT_MS.
        if (!hasRecordAudioPermission()) {
            requestIntercomPermission(options, callback);
            return;
        }
        // playUrl may be null; it is passed to the native config unchanged.
        doOpenIntercom(pushUrl, playUrl, channel, callback);
    }

    @UniJSMethod(uiThread = false)
    public void closeIntercom(JSONObject options, UniJSCallback callback) {
        // Replies 200 at once even when no session exists. The native stop runs later, in order
        // behind any open still queued on intercomExecutor.
        int channel = options == null ? 0 : options.getIntValue("ch");
        Log.i("Simba", "[对讲] ⏹ 关闭对讲(通道 " + channel + ")");
        // 立即回 200，不阻塞；真正的停止在 intercomExecutor 上执行
        mainHandler.removeCallbacks(pendingIntercomTimeout);
        final long gen;
        synchronized (intercomLock) {
            // The increment makes every earlier session's isCurrent false, so a queued or running
            // runIntercomOpen stops at its next check without replying.
            gen = intercomGen.incrementAndGet();
            if (currentSession != null) {
                currentSession.finished = true;
            }
            currentSession = null;
            // Clearing the parked request means a permission grant that arrives later finds
            // nothing to resume.
            pendingIntercomOptions = null;
            pendingIntercomCallback = null;
        }
        JSONObject result = new JSONObject();
        result.put("code", "200");
        result.put("channel", channel);
        if (callback != null) callback.invoke(result);
        final Context appContext = getAppContext();
        // The stop only runs if gen is still the latest when the executor reaches it. Example:
        // close takes gen 5, a new open takes gen 6, and the stop task sees 6≠5 and leaves the new
        // session running.
        intercomExecutor.execute(() -> runIntercomStop(gen, appContext));
    }

    private static final int REQUEST_INTERCOM_RECORD_PERMISSION = 1002;

    /**
     * Passed to setDownlinkDenoise before each native start.
     */
    private static final int SIMBA_DENOISE_DB = SimbaIntercom.DENOISE_OFF;

    /**
     * Level handed to SimbaIntercom.setLogLevel on each open.
     */
    private static final int SIMBA_LOG_INFO = 3;

    /**
     * Guards currentSession, the parked permission request and intercomHandle. Native start and
     * stop calls happen outside it.
     */
    private final Object intercomLock = new Object();

    // 麦克风权限申请期间暂存的启动入参与回调
    private JSONObject pendingIntercomOptions;
    private UniJSCallback pendingIntercomCallback;

    /**
     * One native handle reused across sessions; obtainIntercomHandle only rebuilds it when isValid
     * reports false.
     */
    private SimbaIntercom intercomHandle;

    // 进入对讲前的音频模式与扬声器状态，对讲结束后恢复
    private int intercomSavedAudioMode = -1;
    /**
     * Only meaningful while intercomSavedAudioMode is not -1. Both are captured together on the
     * first enter and reset together on restore.
     */
    private boolean intercomSavedSpeakerphone = false;

    // 会话代际：每次 open/stop 自增，过期的后台任务据此静默结束
    private static final AtomicLong intercomGen = new AtomicLong();

    /**
     * Delay before the project audio guard is switched off after a session ends.
     */
    private static final long INTERCOM_AUDIO_GUARD_RELEASE_MS = 1500L;

    // 等待对讲前台服务就绪的最长时间
    private static final long INTERCOM_FGS_WAIT_MS = 1500L;
    /**
     * The session whose open result and status pushes may still reach JS; null when idle or after
     * a stop.
     */
    private IntercomSession currentSession;

    /**
     * Used to hop to the main thread for JS callbacks, permission requests, settings pages and the
     * delayed guard release.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 单线程执行器：顺序执行所有 native 对讲调用（open 与 stop）
    private final ExecutorService intercomExecutor = Executors.newSingleThreadExecutor();


    private void doOpenIntercom(String pushUrl, String playUrl, int ch,
                                UniJSCallback callback) {
        // The session gets a fresh generation under the lock, so it supersedes any earlier session
        // at the same moment it becomes current.
        final IntercomSession session;
        synchronized (intercomLock) {
            session = new IntercomSession(intercomGen.incrementAndGet(), ch, callback);
            currentSession = session;
            pendingIntercomOptions = null;
            pendingIntercomCallback = null;
        }
        // Set before the open runs, so the notification stop button can reach this instance even
        // while the native start is still in progress.
        sIntercomOwner = this;
        // Taken on the calling thread and handed to the executor, because the foreground-service
        // calls need a context there.
        final Context appContext = getAppContext();
        intercomExecutor.execute(() ->
                runIntercomOpen(session, pushUrl, playUrl, appContext));
    }

    /**
     * 在 intercomExecutor 上执行的开启流程；每一步后检查会话是否已被取代。
     */
    private void runIntercomOpen(IntercomSession session, String pushUrl, String playUrl,
                                 Context appContext) {
        // Kept outside the try so the catch block can stop whatever handle was obtained before the
        // failure.
        SimbaIntercom handle = null;
        try {
            // Each isCurrent check gives up as soon as a close or a newer open has bumped the
            // generation; replyStale sends no reply to JS.
            if (!session.isCurrent()) {
                replyStale(session);
                return;
            }

            Log.i("Simba", "[对讲] open 任务开始 ch=" + session.channel);
            // A null handle means native creation failed. The session then ends with 603, but only
            // if it is still current.
            handle = obtainIntercomHandle();
            if (handle == null) {
                boolean cur = session.isCurrent();
                session.finished = true;
                if (cur) {
                    clearCurrentSession(session);
                    session.reply(intercomResult(session.channel, "603",
                            "创建对讲实例失败"), false);
                }
                return;
            }

            SimbaIntercom.setLogLevel(SIMBA_LOG_INFO);

            // The guard is switched on before any native call. After an early stale exit it stays
            // on, and the stop or newer open that superseded this session decides when it goes
            // off.
            AudioManager.getInstance().setIntercomActive(true);
            Log.i("Simba", "[对讲] 项目音频保护已开启");

            if (!session.isCurrent()) {
                replyStale(session);
                return;
            }
            // The handle is shared across sessions, so any native run left by an earlier session
            // is stopped before this session's listener is attached.
            handle.stop();
            Log.i("Simba", "[对讲] 旧会话已停止，准备注册状态回调");

            if (!session.isCurrent()) {
                replyStale(session);
                return;
            }

            // The sink drops every event until session.armed is set, so states from the stop above
            // or from setup never reach JS.
            handle.setStatusListener(makeIntercomStatusSink(session));
            Log.i("Simba", "[对讲] 状态回调已注册");

            if (!session.isCurrent()) {
                // Detaches the sink just registered before leaving, so the stale session's sink is
                // not left on the shared handle.
                handle.setStatusListener(null);
                replyStale(session);
                return;
            }

            // Starts the intercom foreground service and waits up to 1500 ms for it to reach the
            // foreground. The open carries on even if the wait times out.
            IntercomForegroundService.start(appContext);
            boolean fgsReady = IntercomForegroundService.awaitForeground(
                    INTERCOM_FGS_WAIT_MS);
            Log.i("Simba", "[对讲] 前台服务就绪=" + fgsReady);
            if (!fgsReady) {
                Log.w("Simba", "[对讲] 前台服务 " + INTERCOM_FGS_WAIT_MS +
                        "ms 内未就绪，继续启动");
            }

            if (!session.isCurrent()) {
                replyStale(session);
                return;
            }

            // Switches audio mode and speaker routing before the native start. A session found
            // stale right after undoes the switch at once.
            enterIntercomCommunicationMode();
            if (!session.isCurrent()) {
                restoreIntercomAudioMode();
                replyStale(session);
                return;
            }

            // 从此开始接受状态回调
            session.armed = true;
            // Set on each open, since the handle may carry settings from an earlier session.
            handle.setDownlinkDenoise(SIMBA_DENOISE_DB);

            Log.i("Simba", "[对讲] SimbaIntercom 版本 " + SimbaIntercom.version() +
                    "，下行降噪=" + SIMBA_DENOISE_DB + "dB，" +
                    "调用 native start push=" + pushUrl + " play=" + playUrl);
            // The native start blocks this executor thread; its duration is measured only for the
            // log.
            long t0 = SystemClock.elapsedRealtime();
            SimbaVoipResult startResult = handle.start(new SimbaConfig(pushUrl, playUrl));
            long spent = SystemClock.elapsedRealtime() - t0;
            Log.i("Simba", "[对讲] start 返回 code=" + startResult.code +
                    " msg=" + startResult.msg + " running=" + handle.isRunning() +
                    " 耗时=" + spent + "ms");

            // A session superseded during the blocking start has its native run stopped, with no
            // reply. Audio restore is left to the superseding stop, or the audio state is carried
            // over by the newer open, because the saved mode stays captured.
            if (!session.isCurrent()) {
                safeIntercomStop(handle);
                replyStale(session);
                return;
            }

            // The success and failure result both use intercomResult's shape; code is the native
            // start code turned into a string.
            JSONObject result = intercomResult(session.channel, String.valueOf(startResult.code), startResult.msg);
            // The success reply keeps the callback alive so later status pushes from the sink
            // reach the same JS callback.
            if (startResult.isOk()) {
                session.reply(result, true);
                return;
            }

            // 启动失败：停止并恢复现场
            session.finished = true;
            // Failure teardown runs in reverse order of setup: native stop, audio mode restore,
            // foreground service stop, delayed guard release for this generation, then clearing
            // ownership. Only after that is the failure code reported.
            safeIntercomStop(handle);
            restoreIntercomAudioMode();
            IntercomForegroundService.stop(appContext);
            releaseIntercomAudioGuardAfter(session.gen);
            clearCurrentSession(session);
            if (sIntercomOwner == this) sIntercomOwner = null;
            session.reply(result, false);
        } catch (Throwable t) {
            Log.e("Simba", "[对讲] 启动异常", t);
            // isCurrent must be read before finished is set, because it returns false once
            // finished is true.
            boolean cur = session.isCurrent();
            session.finished = true;
            // The handle is stopped whether or not the session is current, so a native run is not
            // left going after an exception.
            if (handle != null) {
                safeIntercomStop(handle);
            }
            if (cur) {
                restoreIntercomAudioMode();
                IntercomForegroundService.stop(appContext);
                releaseIntercomAudioGuardAfter(session.gen);
                clearCurrentSession(session);
                if (sIntercomOwner == this) sIntercomOwner = null;
                session.reply(intercomResult(session.channel, "602",
                        "对讲启动异常: " + t.getMessage()), false);
            }
        }
    }

    /**
     * 在 intercomExecutor 上执行的停止流程；代际已变化时不做任何事。
     */
    private void runIntercomStop(long gen, Context appContext) {
        // The generation check and the handle read share the lock, so this stop acts on the same
        // handle any concurrent open would see.
        SimbaIntercom handle;
        synchronized (intercomLock) {
            if (gen != intercomGen.get()) {
                return;
            }
            handle = intercomHandle;
        }
        // The native stop runs outside the lock, so open and close callers on other threads are
        // not blocked while it runs.
        if (handle != null) {
            try {
                handle.stop();
                // The listener is detached after the stop, so the sink cannot see events emitted
                // while the native run shuts down.
                handle.setStatusListener(null);
            } catch (Throwable t) {
                Log.e("Simba", "[对讲] 停止异常", t);
            }
        }
        // A no-op when no mode was saved, for example when the stop follows a failed open that
        // already restored it.
        restoreIntercomAudioMode();
        IntercomForegroundService.stop(appContext);
        // Schedules the guard release tagged with this stop's generation; a newer open before the
        // delay keeps the guard on.
        releaseIntercomAudioGuardAfter(gen);
        if (sIntercomOwner == this) sIntercomOwner = null;
    }

    private void stopIntercomSession() {
        // Does the same work as closeIntercom without a JS reply. The notification stop button,
        // serverClose and destroy use it.
        mainHandler.removeCallbacks(pendingIntercomTimeout);
        final long gen;
        synchronized (intercomLock) {
            gen = intercomGen.incrementAndGet();
            if (currentSession != null) {
                currentSession.finished = true;
            }
            currentSession = null;
            pendingIntercomOptions = null;
            pendingIntercomCallback = null;
        }
        final Context appContext = getAppContext();
        intercomExecutor.execute(() -> runIntercomStop(gen, appContext));
    }

    /**
     * 延迟 1500 ms 关闭项目音频保护；期间若又开启了新会话则保持开启。
     */
    private void releaseIntercomAudioGuardAfter(long gen) {
        // Example: a stop at generation 7 schedules the release; an open 1 s later moves the
        // generation to 8; at 1.5 s the check sees 7≠8 and leaves the guard on for the new
        // session.
        mainHandler.postDelayed(() -> {
            if (gen != intercomGen.get()) return;
            AudioManager.getInstance().setIntercomActive(false);
        }, INTERCOM_AUDIO_GUARD_RELEASE_MS);
    }


    /**
     * 将状态回调推送为 JS 回调
     */
    private SimbaStatusListener makeIntercomStatusSink(final IntercomSession session) {
        // Called on the native library's thread. Each event is checked here and again on the main
        // thread, because a stop can land between the two.
        return (state, detail) -> {
            // Events before the open arms the session, or after it is superseded or finished, are
            // dropped silently.
            if (!session.armed || !session.isCurrent()) return;

            // Only these six state names count as live. They decide when forwarding begins.
            boolean alive = "connecting".equals(state)
                            || "running".equals(state)
                            || "play".equals(state)
                            || "play_audio".equals(state)
                            || "connected".equals(state)
                            || "play_reconnecting".equals(state);
            // 在首个活跃状态之前的其他状态视为过渡期状态，丢弃
            if (!session.seenLiveState && !alive) {
                // Example: "stopped" arriving before "connecting" is dropped. After "connecting"
                // has been seen, every later state is forwarded, non-live ones included.
                Log.i("Simba", "[对讲] 丢弃过渡期状态 " + state + " (" + detail + ")");
                return;
            }
            // Once set it is never cleared for this session, so the filter only applies to the
            // start of a session.
            if (alive) session.seenLiveState = true;

            Log.i("Simba", "[对讲] 状态推送 state=" + state + " detail=" + detail +
                    " ch=" + session.channel);

            JSONObject status = new JSONObject();
            status.put("code", "200");
            status.put("type", "status");
            status.put("state", state);
            status.put("detail", detail);
            status.put("channel", session.channel);

            // JS callbacks are invoked from the main thread. The status is built off-thread, and
            // the post only delivers it.
            mainHandler.post(() -> {
                // 回到主线程后再次确认会话仍然有效
                if (session.armed && session.isCurrent()) {
                    session.push(status);
                }
            });
        };
    }

    /**
     * 取得有效的对讲句柄，无效时重建
     */
    private SimbaIntercom obtainIntercomHandle() {
        // The whole check-and-create runs under the lock, so concurrent callers cannot both create
        // a native instance.
        synchronized (intercomLock) {
            if (intercomHandle != null && !intercomHandle.isValid()) {
                Log.w("Simba", "[对讲] 旧句柄无效，丢弃重建");
                try {
                    // An invalid handle is closed before it is dropped; any error from close is
                    // ignored so that a new instance can still be built.
                    intercomHandle.close();
                } catch (Throwable ignore) {
                    // ignore
                }
                intercomHandle = null;
            }
            if (intercomHandle == null) {
                SimbaIntercom created;
                try {
                    created = new SimbaIntercom();
                } catch (Throwable t) {
                    Log.e("Simba", "[对讲] 创建对讲实例异常", t);
                    return null;
                }
                // A constructed object can still be invalid. It is closed and null is returned,
                // which runIntercomOpen reports as 603.
                if (!created.isValid()) {
                    Log.e("Simba", "[对讲] nativeCreate 返回 0");
                    try {
                        created.close();
                    } catch (Throwable ignore) {
                        // ignore
                    }
                    return null;
                }
                intercomHandle = created;
            }
            return intercomHandle;
        }
    }

    /**
     * 切换到 MODE_IN_COMMUNICATION 并走扬声器；首次进入时保存原模式以便恢复。
     */
    private void enterIntercomCommunicationMode() {
        try {
            android.media.AudioManager am = systemAudioManager();
            if (am == null) return;
            // The original mode and speaker state are captured only while nothing is saved. A
            // second enter before a restore keeps the first originals rather than the intercom's
            // own mode.
            if (intercomSavedAudioMode == -1) {
                intercomSavedAudioMode = am.getMode();
                intercomSavedSpeakerphone = am.isSpeakerphoneOn();
            }
            // Any exception, including one from routing, only logs. The open continues with
            // whatever audio state was reached.
            am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
            routeIntercomToSpeaker(am);
            Log.i("Simba", "[对讲] 音频模式 → MODE_IN_COMMUNICATION" +
                    "（原=" + intercomSavedAudioMode + "），" +
                    "扬声器=开（原=" + intercomSavedSpeakerphone + "）");
        } catch (Throwable t) {
            Log.w("Simba", "[对讲] 设置通信音频模式失败: " + t.getMessage());
        }
    }

    /**
     * Android 12+ 优先用 setCommunicationDevice 选内置扬声器，否则回退 setSpeakerphoneOn。
     */
    private void routeIntercomToSpeaker(android.media.AudioManager am) {
        // S is API 31. The first built-in speaker among the communication devices is chosen. If
        // none is found or the call throws, control falls through to setSpeakerphoneOn, and older
        // releases go straight there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                for (AudioDeviceInfo dev : am.getAvailableCommunicationDevices()) {
                    if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        boolean ok = am.setCommunicationDevice(dev);
                        Log.i("Simba", "[对讲] 通信设备 → 内置扬声器 ok=" + ok);
                        return;
                    }
                }
                Log.w("Simba", "[对讲] 未找到内置扬声器通信设备，回退 setSpeakerphoneOn(true)");
            } catch (Throwable t) {
                Log.w("Simba", "[对讲] setCommunicationDevice 失败，回退 setSpeakerphoneOn: " + t.getMessage());
            }
        }
        am.setSpeakerphoneOn(true);
    }

    /**
     * 恢复进入对讲前保存的音频模式与扬声器状态。
     */
    private void restoreIntercomAudioMode() {
        // The saved values are copied and the fields reset before AudioManager is touched, so a
        // second restore, or one after an exception, does nothing.
        int savedMode = intercomSavedAudioMode;
        if (savedMode == -1) return;
        boolean savedSpeaker = intercomSavedSpeakerphone;
        intercomSavedAudioMode = -1;
        intercomSavedSpeakerphone = false;
        try {
            android.media.AudioManager am = systemAudioManager();
            if (am != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        // The communication device chosen on API 31+ is cleared before
                        // speakerphone and mode are restored.
                        am.clearCommunicationDevice();
                    } catch (Throwable ignore) {
                        // ignore
                    }
                }
                am.setSpeakerphoneOn(savedSpeaker);
                am.setMode(savedMode);
            }
            Log.i("Simba", "[对讲] 音频模式已恢复=" + savedMode +
                    "，扬声器=" + savedSpeaker);
        } catch (Throwable t) {
            Log.w("Simba", "[对讲] 恢复音频模式失败: " + t.getMessage());
        }
    }

    /**
     * Returns null when no application context can be obtained; callers skip the audio change in
     * that case.
     */
    private android.media.AudioManager systemAudioManager() {
        Context appContext = getAppContext();
        return appContext == null ? null :
                (android.media.AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 吞掉异常的 stop
     */
    private void safeIntercomStop(SimbaIntercom handle) {
        // Swallows stop errors so that teardown steps after it, such as audio restore and the
        // foreground service stop, still run.
        if (handle == null) return;
        try {
            handle.stop();
        } catch (Throwable t) {
            Log.e("Simba", "[对讲] stop 异常", t);
        }
    }

    /**
     * 仅当 currentSession 仍是该会话时才清空
     */
    private void clearCurrentSession(IntercomSession session) {
        // Compares identity, so a newer session that became current in the meantime is left in
        // place.
        synchronized (intercomLock) {
            if (currentSession == session) {
                currentSession = null;
            }
        }
    }

    /**
     * 会话已被取代：静默结束，不回调
     */
    private void replyStale(IntercomSession session) {
        // No callback is invoked, so the JS caller of a superseded open never gets an open result.
        session.finished = true;
        Log.i("Simba", "[对讲] 会话已被取代，静默收尾 ch=" + session.channel);
    }

    /**
     * Holds one open attempt. Its generation ties it to intercomGen, and its flags are volatile
     * because the executor, the main thread and the native listener thread all read them.
     */
    private static final class IntercomSession {
        final long gen;
        final int channel;
        final UniJSCallback callback;
        /**
         * Set just before the native start; until then the status sink ignores every event.
         */
        volatile boolean armed;
        /**
         * Set on failure, on stale exits and by stops, making isCurrent false even when the
         * generation still matches.
         */
        volatile boolean finished;
        /** 是否已收到过活跃状态 */
        volatile boolean seenLiveState;

        /** 保证开启结果只回调一次 */
        final AtomicBoolean replied = new AtomicBoolean();

        IntercomSession(long gen, int channel, UniJSCallback callback) {
            this.gen = gen;
            this.channel = channel;
            this.callback = callback;
        }

        /**
         * True only while no close or newer open has bumped the counter and the session has not
         * been ended locally.
         */
        boolean isCurrent() {
            return gen == Simba.intercomGen.get() && !finished;
        }

        /**
         * 回复开启结果；keepAlive=true 时保留回调以便后续推送状态。
         */
        void reply(JSONObject response, boolean keepAlive) {
            // The compare-and-set lets exactly one open result through, even if the success and
            // failure paths race.
            if (callback == null) return;
            if (!replied.compareAndSet(false, true)) return;
            if (keepAlive) {
                callback.invokeAndKeepAlive(response);
            } else {
                callback.invoke(response);
            }
        }

        /**
         * 推送状态
         */
        void push(JSONObject status) {
            // Not limited by replied, so status pushes can follow the single open result.
            if (callback != null) callback.invokeAndKeepAlive(status);
        }

    }

    /**
     * Builds the same channel/code/msg shape as intercomResult. With a null callback the failure
     * is only logged.
     */
    private void failIntercom(UniJSCallback callback, int channel, String code, String msg) {
        Log.e("Simba", "[对讲] ❌ " + msg + " (ch=" + channel + ")");
        JSONObject result = new JSONObject();
        result.put("channel", channel);
        result.put("code", code);
        result.put("msg", msg);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * Returns null when the instance has no context or reading it throws; callers treat null as
     * "skip".
     */
    private Context getAppContext() {
        try {
            Context c = mUniSDKInstance.getContext();
            return c == null ? null : c.getApplicationContext();
        } catch (Throwable t) {
            return null;
        }
    }


    /**
     * 申请通知权限（Android 13+ 必须）。
     * 只在确实需要弹框时申请一次；已被永久拒绝则引导去通知设置。
     */
    private void ensureNotificationPermission() {
        // TIRAMISU is API 33. Below it there is no runtime notification permission, so only the
        // app-wide notification switch is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 12 及以下：POST_NOTIFICATIONS 不存在，依赖系统通知开关
            Context appCtx = getAppContext();
            if (appCtx == null || NotificationManagerCompat.from(appCtx).areNotificationsEnabled()) {
                Log.i("Simba", "[通知] Android < 13，通知开关正常");
                return;
            }
            // Without an Activity the settings page is not opened, and the call simply returns.
            Activity activity = mUniSDKInstance.getContext() instanceof Activity
                    ? (Activity) mUniSDKInstance.getContext() : null;
            Log.w("Simba", "[通知] Android < 13 且通知已被关闭，引导到设置");
            if (activity != null) mainHandler.post(() -> openNotificationSettings(activity));
            return;
        }
        Context appContext = getAppContext();
        if (appContext == null) {
            Log.w("Simba", "[通知] 无 Context，跳过通知权限检查");
            return;
        }
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i("Simba", "[通知] POST_NOTIFICATIONS 已授予");
            return;
        }
        Activity activity = mUniSDKInstance.getContext() instanceof Activity
                ? (Activity) mUniSDKInstance.getContext() : null;
        if (activity == null) {
            Log.w("Simba", "[通知] 无 Activity 上下文，无法弹权限框");
            return;
        }
        // A stored flag is needed because shouldShowRequestPermissionRationale is false both
        // before the first request and after a permanent denial. Example: first call, flag false,
        // so the request is shown; after "don't ask again", flag true and rationale false, so
        // settings open.
        android.content.SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NOTIFICATION, Context.MODE_PRIVATE);
        boolean alreadyAsked = prefs.getBoolean(KEY_NOTIFY_ASKED, false);
        boolean rationale = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.POST_NOTIFICATIONS);
        // 已申请过 且 系统已不再弹（永久拒绝）-> 跳转系统通知设置让用户开启
        if (alreadyAsked && !rationale) {
            Log.w("Simba", "[通知] 权限已被永久拒绝，系统不会再弹框，引导到通知设置");
            mainHandler.post(() -> openNotificationSettings(activity));
            return;
        }
        // 首次（或未被永久拒绝）-> 标记已申请 + 标准弹框
        mainHandler.post(() -> {
            try {
                // The flag is written before the request, so the next call treats the permission
                // as already asked even if the dialog is dismissed.
                prefs.edit().putBoolean(KEY_NOTIFY_ASKED, true).apply();
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_NOTIFICATION_PERMISSION);
                Log.i("Simba", "[通知] 申请 POST_NOTIFICATIONS（前台服务通知可见性）");
            } catch (Throwable t) {
                Log.w("Simba", "[通知] 申请通知权限失败: " + t.getMessage());
            }
        });
    }

    /**
     * Set before launching, so this instance opens the notification settings page at most once,
     * even if the launch fails.
     */
    private boolean notifySettingsPrompted = false;

    /** 跳转系统应用通知设置页（每个进程只引导一次） */
    private void openNotificationSettings(Activity activity) {
        if (notifySettingsPrompted) {
            Log.i("Simba", "[通知] 本进程已引导过通知设置，跳过");
            return;
        }
        notifySettingsPrompted = true;
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the settings page start from any context.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            Toast.makeText(activity, "请在通知设置中允许本应用通知，以便查看下载进度与对讲状态", Toast.LENGTH_LONG).show();
            Log.i("Simba", "[通知] 已跳转系统通知设置页");
        } catch (Throwable t) {
            Log.w("Simba", "[通知] 跳转通知设置失败: " + t.getMessage());
        }
    }

    private static final String PREFS_NOTIFICATION = "simba_notification";
    private static final String KEY_NOTIFY_ASKED = "post_notifications_asked";
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1003;

    /**
     * 通知栏“停止”按钮 -> 停止当前下载
     */
    private void cancelDownloadFromNotification() {
        // dowloadVideoClose also releases keep-awake, which clears sDownloadOwner; the check after
        // the try still clears it when the close threw first.
        Log.i("Simba", "[下载] 已由通知栏停止");
        try {
            dowloadVideoClose(); // 关闭当前下载 TCP 视频传输会话
        } catch (Throwable t) {
            Log.e("Simba", "[下载] 通知栏停止异常", t);
        }
        if (sDownloadOwner == this) sDownloadOwner = null;
    }

    // 等待麦克风授权的超时
    private static final int PERMISSION_TIMEOUT_MS = 9500;
    /**
     * options is non-null here, because openIntercom already failed calls whose null options gave
     * an empty pushUrl.
     */
    private void requestIntercomPermission(JSONObject options, UniJSCallback callback) {
        Activity activity = mUniSDKInstance.getContext() instanceof Activity
                ? (Activity) mUniSDKInstance.getContext() : null;
        if (activity == null) {
            failIntercom(callback, options.getIntValue("ch"), "602",
                    "无法申请麦克风权限（无 Activity 上下文）");
            return;
        }
        // Only one request can be parked. A second call before an answer replaces the first
        // callback, and that first callback is never answered.
        synchronized (intercomLock) {
            pendingIntercomOptions = options;
            pendingIntercomCallback = callback;
        }
        // The timeout restarts on each request. Example: after 9.5 s the request is dropped, and a
        // grant that arrives later finds nothing pending and is ignored.
        mainHandler.removeCallbacks(pendingIntercomTimeout);
        mainHandler.postDelayed(pendingIntercomTimeout, PERMISSION_TIMEOUT_MS);
        // The permission dialog is requested from the main thread. If the request throws, the
        // parked state is cleared and 602 is sent.
        mainHandler.post(() -> {
            try {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_INTERCOM_RECORD_PERMISSION);
            } catch (Throwable t) {
                Log.e("Simba", "[对讲] 申请麦克风权限异常", t);
                synchronized (intercomLock) {
                    pendingIntercomOptions = null;
                    pendingIntercomCallback = null;
                }
                failIntercom(callback, options.getIntValue("ch"), "602", "申请麦克风权限失败");
            }
        });
    }

    /**
     * A null application context counts as not granted.
     */
    private boolean hasRecordAudioPermission() {
        Context context = getAppContext();
        return context != null &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 麦克风授权超时：丢弃挂起的开启请求
     */
    private final Runnable pendingIntercomTimeout = new Runnable() {
        // Drops the parked open without replying to its callback.
        @Override
        public void run() {
            synchronized (intercomLock) {
                if (pendingIntercomOptions != null) {
                    Log.w("Simba", "[对讲] 等待麦克风授权超时，丢弃挂起的开启请求");
                    pendingIntercomOptions = null;
                    pendingIntercomCallback = null;
                }
            }
        }
    };


    @UniJSMethod(uiThread = true)
    public void encodeSNCode(JSONObject options, UniJSCallback callback) {
        // A missing "sn" gives null, which takes the 404 branch below.
        String sn = options.getString("sn");
        Log.e("Simba", "encodeSNCode =>" + sn);
        JSONObject result = new JSONObject();
        if (sn != null && !sn.isEmpty()) {
            try {
                // The license is cut to at most 6 characters: a 10-character result keeps its
                // first 6. The codes are 200 for success, 500 when generation throws, and 404 for
                // an empty or missing sn.
                String authenticationString = LicenseGenerator.generate(sn);
                // 授权码最多保留 6 位
                if (authenticationString.length() > 6) {
                    authenticationString = authenticationString.substring(0, 6);
                }
                Log.e("Simba", "encodeSNCode license SUCCESS 200 -> " + sn);
                result.put("code", 200);
                result.put("msg", "success");
                result.put("license", authenticationString);
            } catch (Exception e) {
                result.put("code", 500);
                result.put("msg", "解析失败");
                result.put("license", "");
                Log.e("Simba", "encodeSNCode license fail 500");
            }
        } else {
            result.put("code", 404);
            result.put("msg", "sn 参数为空，无法解析");
            result.put("license", "");
            Log.e("Simba", "encodeSNCode license fail 404");
        }
        // The callback is kept alive, so the JS side can call encodeSNCode again with the same
        // callback.
        callback.invokeAndKeepAlive(result);
    }

    @UniJSMethod(uiThread = true)
    public void openUrlInBrower(JSONObject options, UniJSCallback callback) {
        // A missing url, or any exception from parsing or launching, ends in code 401.
        String url = options.getString("url");
        Log.e("Simba", "====" + url);
        Context context = this.mUniSDKInstance.getContext();
        JSONObject result = new JSONObject();

        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Answers 400 when no installed activity can handle the VIEW intent.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                result.put("code", 200);
                result.put("msg", "success");
            } else {
                result.put("code", 400);
                result.put("msg", "fail");
                Log.e("Simba", "======= fail 400");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Simba", "==== " + e);
            result.put("code", 401);
            result.put("msg", "fail");
            Log.e("Simba", "======= fail");
        }
        callback.invokeAndKeepAlive(result);
    }

    /***
     * 网络文件下载
     */
    @UniJSMethod(uiThread = true)
    public void dowloadNetWorkFile(JSONObject options, UniJSCallback callback) {
        // uiThread is true, so getFileDownloader below builds the downloader directly instead of
        // waiting on a main-thread post.
        String url = options.getString("url");
        Log.e("Simba", "url ==>" + url);
        JSONObject result = new JSONObject();
        if (callback != null) {
            try {
                Context context = mUniSDKInstance.getContext();
                FileDownloader fileDownloader = getFileDownloader();
                fileDownloader.setContext(context);
                // The downloader may call back more than once; each result reaches JS because the
                // callback is kept alive.
                fileDownloader.downloadNewWorkVideoFile(url, new newWorkCallback() {
                    @Override
                    public void onComplete(JSONObject result) {
                        callback.invokeAndKeepAlive(result);
                    }
                });
            } catch (IOException e) {
                result.put("code", 500);
                result.put("msg", "fail");
                callback.invokeAndKeepAlive(result);
                System.out.println("下载过程中发生错误：" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            result.put("code", 500);
            result.put("msg", "fail");
            Log.e("Simba", "dowloadNetWorkFile: 无回调 => " + result);
        }
    }

    /**
     * Starts a download of a fixed address and only logs each result; no JS callback is involved.
     */
    public void testNetWork() {
        try {
            String url = "http://203.0.113.10:9337/api/v1/media/DownloadFile?taskId=demo-87";
            getFileDownloader().downloadNewWorkVideoFile(url, new newWorkCallback() {
                @Override
                public void onComplete(JSONObject result) {
                    Log.e("Simba", "result =>" + result);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void startBluetooth(JSONObject options, UniJSCallback callback) {
        getBluetooth(callback);
    }

    @UniJSMethod(uiThread = true)
    public void endBluetooth(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        // bleMain stays set after stopBluetooth, so a second end call still reports 200.
        if (this.bleMain != null) {
            bleMain.stopBluetooth();
            result.put("code", 200);
            result.put("msg", "蓝牙关闭成功");

        } else {
            result.put("code", 500);
            result.put("msg", "蓝牙未开启");
        }
        callback.invokeAndKeepAlive(result);
    }

    /**
     * 创建 TCP 服务端
     * {"ip":"","port":"","channel":"","streamType":"主/子码流"}
     *
     * @param options
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void serverCreate(JSONObject options, UniJSCallback callback) {
        // port must parse as an integer. A missing or non-numeric value throws
        // NumberFormatException out of the method before the server is registered.
        JSONObject result = new JSONObject();
        result.put("msg", "-1");
        String ip = options.getString("ip");
        String port = options.getString("port");
        String channel = options.getString("channel");
        String streamType = options.getString("streamType");
        // When streamType is absent, "0" is used in the info string.
        if (streamType == null) {
            streamType = "0";
        }
        // The field keeps only the last server created; the map and the clients list are what
        // serverStop, serverClose and the audio toggles use.
        server = new TCPServer();
        try {
            // An unparsable channel is only logged, and the server keeps whatever logical channel
            // it had by default.
            server.setLogicalChannel(Integer.parseInt(channel));
        } catch (Exception e) {
            Log.w("Simba", "通道号解析失败: " + channel);
        }
        servers.put(Integer.parseInt(port), server);
        // 申请 WifiLock 保持 WiFi 活跃
        acquireWifiLock();
        // With a null callback the server is registered by port but never created or added to
        // clients.
        if (callback != null) {
            Log.e("Simba", "audio ========== serverCreate");
            Context context = mUniSDKInstance.getContext();
            // Sent with message type 0x9101 once the server reports "0". Example: ip "host", port
            // "7000", channel "2", streamType "0" gives "host@7000@2@0".
            String info = ip + "@" + port + "@" + channel + "@" + streamType;
            clients.add(server);
            Log.e("Simba", "tcp server success" + info);
            // 尝试建立TCP连接
            server.create(Integer.parseInt(port), context, new Callback() {
                @Override
                public void onComplete(String result) {
                    JSONObject response = new JSONObject();
                    // "0" replies code 0 and sends the info message; "400", "500" and "501" reply
                    // with that code. Any other string replies 200: a string with '@' is split
                    // into msg and streamType, so "abc@1" gives msg "abc" and streamType "1".
                    if (result == "0") {
                        response.put("code", 0);
                        response.put("msg", "tcp server success");
                        client.sendMessage(0x9101, info);
                    } else if (result == "400") {
                        response.put("code", 400);
                        response.put("msg", "tcp server data parse null");
                        Log.e("Simba", "tcp server data parse null");
                    } else if (result == "500") {
                        response.put("code", 500);
                        response.put("msg", "tcp server close");
                        Log.e("Simba", "tcp server close");
                    } else if (result == "501") {
                        response.put("code", 501);
                        response.put("msg", "tcp server error");
                        Log.e("Simba", "tcp server error");
                    } else {
                        response.put("code", 200);
                        if (result.contains("@")) {
                            String[] arr = result.split("@");
                            response.put("msg", arr[0]);
                            response.put("streamType", arr[1]);
                        } else {
                            response.put("msg", result);
                        }
                    }
                    callback.invokeAndKeepAlive(response);
                }
            });
        }
    }

    // 下载保活前台服务是否已启动
    private boolean downloadServiceStarted = false;
    // 当前对讲会话所属实例，供通知栏“停止”路由
    private static volatile Simba sIntercomOwner = null;

    /**
     * Partial wake lock that keeps the CPU running during downloads; non-reference-counted, so a
     * single release frees it.
     */
    private PowerManager.WakeLock cpuWakeLock;

    /**
     * Dim-screen wake lock taken for both playback and download.
     */
    private PowerManager.WakeLock screenWakeLock;

    /**
     * 保持屏幕常亮；preventSleep 为 true 时另申请 CPU 保活并启动前台保活服务
     */
    private void acquireKeepAwake(boolean preventSleep) {
        // The screen lock is taken in both modes. The CPU lock and foreground service are added
        // only for downloads, that is when preventSleep is true.
        try {
            Context ctx = this.mUniSDKInstance.getContext();
            if (ctx == null) return;
            PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (screenWakeLock == null) {
                screenWakeLock = pm.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK,
                        "Simba:keepScreenOn");
                // Non-reference-counted, so repeated acquire calls still leave a single hold that
                // one release frees.
                screenWakeLock.setReferenceCounted(false);
            }
            if (!screenWakeLock.isHeld()) {
                screenWakeLock.acquire();
                Log.i("Simba", "[电源] ⏰ 屏幕保持常亮(下载/回放中,对齐 iOS idleTimerDisabled)");
            }
            if (preventSleep) {
                if (cpuWakeLock == null) {
                    cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Simba:download");
                    cpuWakeLock.setReferenceCounted(false);
                }
                if (cpuWakeLock != null && !cpuWakeLock.isHeld()) {
                    cpuWakeLock.acquire();
                    Log.i("Simba", "[电源] ⏰ CPU保活已申请(下载模式,对齐 iOS downloadBgTask)");
                }
            }
            // sDownloadOwner is set before the service starts, so the notification stop button
            // reaches this instance. The flag keeps later download calls from starting the service
            // again.
            if (preventSleep && !downloadServiceStarted) {
                sDownloadOwner = this;
                ContextCompat.startForegroundService(ctx, new Intent(ctx, TcpForegroundService.class));
                downloadServiceStarted = true;
                Log.i("Simba", "[电源] ⏰ 前台保活服务已启动(下载中,通知常驻)");
            }
        } catch (Exception e) {
            Log.e("Simba", "[电源] 申请保活失败", e);
        }
    }

    /**
     * 停止前台保活服务并释放 WakeLock
     */
    private void releaseKeepAwake() {
        // Idempotent. The service is stopped only if this instance started it, and the locks are
        // nulled so the next acquire builds fresh ones.
        try {
            if (downloadServiceStarted) {
                Context ctx = this.mUniSDKInstance.getContext();
                if (ctx != null) ctx.stopService(new Intent(ctx, TcpForegroundService.class));
                downloadServiceStarted = false;
                if (sDownloadOwner == this) sDownloadOwner = null;
                Log.i("Simba", "[电源] ⏰ 前台保活服务已停止");
            }
            if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
                cpuWakeLock.release();
                Log.i("Simba", "[电源] ⏰ CPU保活已释放(对齐 iOS endDownloadBgTask)");
            }
            if (screenWakeLock != null && screenWakeLock.isHeld()) {
                screenWakeLock.release();
                Log.i("Simba", "[电源] ⏰ 恢复自动息屏(对齐 iOS restoreIdleTimer)");
            }
            cpuWakeLock = null;
            screenWakeLock = null;
        } catch (Exception e) {
            Log.e("Simba", "[电源] 释放保活失败", e);
        }
    }

    private WifiManager.WifiLock wifiLock;

    /**
     * 申请 WifiLock 保持 WiFi 活跃
     */
    private void acquireWifiLock() {
        // Follows the same pattern as the wake locks: one non-reference-counted high-performance
        // lock, created once and acquired only if not already held.
        try {
            Context ctx = this.mUniSDKInstance.getContext();
            if (ctx == null) return;
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Simba:wifiKeep");
                wifiLock.setReferenceCounted(false);
            }
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
                Log.i("Simba", "[WiFi] 🔒 WifiLock 保活已申请(直连版活跃)");
            }
        } catch (Exception e) {
            Log.e("Simba", "[WiFi] 申请 WifiLock 失败", e);
        }
    }

    /**
     * Nulls the lock even when it was not held, so acquireWifiLock creates a new one next time.
     */
    private void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                Log.i("Simba", "[WiFi] 🔓 WifiLock 已释放");
            }
            wifiLock = null;
        } catch (Exception e) {
            Log.e("Simba", "[WiFi] 释放 WifiLock 失败", e);
        }
    }

    /**
     * 更新下载进度通知
     */
    private void updateDownloadNotification(int progress) {
        // Posting under the service's notification id updates the service's own notification
        // rather than adding a new one.
        try {
            Context ctx = this.mUniSDKInstance.getContext();
            if (ctx == null) return;
            // Replaces the foreground service's notification with the given percentage text.
            android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(TcpForegroundService.NOTIFICATION_ID, TcpForegroundService.buildNotification(ctx,
                        "正在下载录像…", progress + "%"));
            }
        } catch (Exception e) {
            Log.e("Simba", "[电源] 更新下载通知失败", e);
        }
    }

    private static final int REQUEST_PICK_IMAGE = 1004;
    private UniJSCallback pendingPickImageCallback;

    /**
     * 选择一张图片，复制到缓存目录后回调路径
     */
    @UniJSMethod(uiThread = true)
    public void pickImage(JSONObject options, UniJSCallback callback) {
        // A null callback makes the call a no-op.
        if (callback == null) return;
        Activity activity = mUniSDKInstance.getContext() instanceof Activity
                ? (Activity) mUniSDKInstance.getContext() : null;
        if (activity == null) {
            JSONObject r = new JSONObject();
            r.put("code", -1);
            r.put("msg", "no activity context");
            callback.invoke(r);
            return;
        }
        // One pending slot: a second pick before the first returns replaces the callback, and the
        // first callback is not answered.
        pendingPickImageCallback = callback;
        // On API 33+ the system photo picker is tried first; if starting it throws, the document
        // picker below is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+：系统 Photo Picker
            try {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
                activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
                return;
            } catch (Throwable t) {
                Log.w("Simba", "[选图] Photo Picker 不可用，回退 SAF: " + t.getMessage());
            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The result arrives in onActivityResult under REQUEST_PICK_IMAGE.
            activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (Throwable t) {
            pendingPickImageCallback = null;
            JSONObject r = new JSONObject();
            r.put("code", -1);
            r.put("msg", "open picker failed: " + t.getMessage());
            callback.invoke(r);
        }
    }

    private void handlePickImageResult(int resultCode, Intent intent) {
        // The slot is taken and cleared first, so a repeated result cannot invoke the same
        // callback twice.
        UniJSCallback cb = pendingPickImageCallback;
        pendingPickImageCallback = null;
        if (cb == null) return;
        // A cancel, a missing intent or a missing URI all reply code -1 with "cancelled".
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            JSONObject r = new JSONObject();
            r.put("code", -1);
            r.put("msg", "cancelled");
            cb.invoke(r);
            return;
        }
        Uri uri = intent.getData();
        // 复制放到子线程，回调回到主线程
        new Thread(() -> {
            JSONObject r = new JSONObject();
            try {
                File copied = copyPickedImageToCache(uri);
                JSONArray paths = new JSONArray();
                paths.add(copied.getAbsolutePath());
                JSONObject f = new JSONObject();
                f.put("path", copied.getAbsolutePath());
                f.put("size", copied.length());
                JSONArray files = new JSONArray();
                files.add(f);
                r.put("code", 200);
                r.put("tempFilePaths", paths);
                r.put("tempFiles", files);
            } catch (Throwable t) {
                Log.e("Simba", "[选图] 读取所选图片失败", t);
                r.put("code", -1);
                r.put("msg", "read image failed: " + t.getMessage());
            }
            mainHandler.post(() -> cb.invoke(r));
        }, "pick-image-copy").start();
    }

    /**
     * 通过 ContentResolver 把 URI 指向的图片复制到 cacheDir/picked/
     */
    private File copyPickedImageToCache(Uri uri) throws IOException {
        Context ctx = getAppContext();
        if (ctx == null) throw new IOException("no context");
        // The extension comes from the content MIME type and falls back to "jpg" when no extension
        // is found.
        String mime = ctx.getContentResolver().getType(uri);
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        if (ext == null || ext.isEmpty()) ext = "jpg";
        File dir = new File(ctx.getCacheDir(), "picked");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("mkdirs failed");
        // Named by the current millisecond under cacheDir/picked, which is created on first use.
        File out = new File(dir, "img_" + System.currentTimeMillis() + "." + ext);
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) throw new IOException("openInputStream returned null");
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0, so the
            // loop ends only there.
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }
        return out;
    }

    /**
     * 录像下载/回放
     */
    @UniJSMethod(uiThread = true)
    public void dowloadVideoFile(JSONObject options, UniJSCallback callback) {
        // uiThread is true, so permission prompts, the HTTP start and the server setup below run
        // on the main thread.
        Log.e("Simba", "startVideoFile =>" + options);
        ensureNotificationPermission();
        // Only one playback/download server exists at a time; an earlier one is closed before the
        // new one is built.
        if (dowloadServer != null) {
            dowloadServer.close();
            dowloadServer = null;
        }
        // Fires a storage permission request if needed, without waiting for the answer.
        getWrite();
        Log.e("Simba", "startVideoFile2 =>" + options);
        ensureHttpRunning();

        // status 为 true 表示下载模式，需要 CPU 保活与前台服务
        acquireKeepAwake(options.containsKey("status") && options.getBoolean("status"));

        // Held until an end state in startVideoFile, or until dowloadVideoClose, serverClose or
        // destroy releases it.
        acquireWifiLock();

        // The returned server is stored so togglePlaybackAudio, dowloadVideoClose and the next
        // call can reach it.
        dowloadServer = startVideoFile(options, callback);
    }

    /**
     * Returns the first connected Wi-Fi network, or null when none is connected; callers then skip
     * binding and use default routing.
     */
    public Network getNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager) mUniSDKInstance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    networkInfo.isConnected()) {
                // Wi-Fi 网络已连接，返回 Network 对象
                return network;
            }
        }
        // 未连接到 Wi-Fi 网络
        return null;
    }


    /**
     * Sends message type 0x8F04 with the "$SYSTEMINFO" body through the TCP client.
     */
    public void checkSerialCMD() {
        client.sendMessage(0x8F04, "$SYSTEMINFO");
    }


    public void test0107CMD() {
    }

    /**
     * 录像下载/回放的 TCP 服务端
     */
    public TCPServer startVideoFile(JSONObject options, UniJSCallback callback) {
        // Every option used below comes from the JS caller. tcpPort must be present, because it is
        // unboxed to an int.
        Log.e("Simba", "startVideoFile3 =>" + options);
        JSONObject result = new JSONObject();
        Context context = mUniSDKInstance.getContext();
        // The caller stores the returned server in the dowloadServer field.
        TCPServer playbackServer = new TCPServer();
        playbackServer.setContext(context);
        Log.e("Simba", "startVideoFile4 =>" + options);
        Log.e("Simba", "startVideoFile4 =========================");

        int port = options.getInteger("tcpPort");
        // init gets the full options before the audio flags below are applied.
        playbackServer.init(options);

        // Audio is configured only for playback, where "status" is missing or false. Download mode
        // leaves the server's audio settings as init left them.
        if (!options.containsKey("status") || !options.getBoolean("status")) {
            if (options.containsKey("audioEnabled") && !options.getBoolean("audioEnabled")) {
                // 前端关闭视频回放声音
                playbackServer.setPlaybackAudioEnabled(false);
                playbackServer.setAudioEnabled(false);
                Log.i("Simba", "[音频] 🔇 视频回放音频已关闭（前端控制）");
            } else {
                // 视频回放默认播放声音
                playbackServer.setPlaybackAudioEnabled(true);
                playbackServer.setAudioEnabled(true);
                int codecType = playbackServer.getAudioCodecType();
                // Registered under "playback_" plus the port, the same key togglePlaybackAudio
                // uses to turn playback sound back on.
                AudioManager.getInstance().activateChannel("playback_" + port, codecType);
                Log.i("Simba", "[音频] ▶️ 视频回放启用音频, 编码=" + codecType + ", PORT=" + port);
            }
        }

        // Binds the server to the connected Wi-Fi network when one exists.
        Network network = getNetwork();
        if (network != null) {
            playbackServer.setWifiNetwork(network);
        }

        // "0" sends 0x9201 with the original options. "400", "500" and "501" also release
        // keep-awake and the Wi-Fi lock. "201@…" asks the device to resume, and any other string
        // is a progress or status value.
        playbackServer.create(port, context, new Callback() {
            @Override
            public void onComplete(String result) {
                JSONObject response = new JSONObject();
                if (result == "0") {
                    Log.e("Simba", "tcp server success");
                    response.put("code", 0);
                    response.put("msg", "tcp server success");
                    client.sendMapMessage(0x9201, options);
                } else if (result == "400") {
                    response.put("code", 400);
                    response.put("msg", "tcp server data parse null");
                    Log.e("Simba", "tcp server data parse null");
                    releaseKeepAwake();
                    releaseWifiLock();
                } else if (result == "500") {
                    response.put("code", 500);
                    response.put("msg", "tcp server close");
                    Log.e("Simba", "tcp server close");
                    releaseKeepAwake();
                    releaseWifiLock();
                } else if (result == "501") {
                    response.put("code", 501);
                    response.put("msg", "tcp server error");
                    Log.e("Simba", "tcp server error");
                    releaseKeepAwake();
                    releaseWifiLock();
                } else if (result.startsWith("201@")) {
                    // The text after "201@" is either "restart" or a time to resume from.
                    String realData = result.substring("201@".length());
                    Log.e("Simba", "收到续传信号: " + realData);
                    // 构建续传用的 0x9201 JSON
                    JSONObject resumeOptions = new JSONObject();
                    // The resume request repeats the original server and channel fields. avType
                    // and streamType are copied only when the caller supplied them.
                    resumeOptions.put("serverIP", options.getString("serverIP"));
                    resumeOptions.put("tcpPort", options.getInteger("tcpPort"));
                    resumeOptions.put("udpPort", options.getInteger("udpPort"));
                    resumeOptions.put("logicalChannel", options.getInteger("logicalChannel"));
                    resumeOptions.put("storageType", options.getInteger("storageType"));
                    resumeOptions.put("playbackMode", options.getInteger("playbackMode"));
                    if (options.containsKey("avType")) {
                        resumeOptions.put("avType", options.getInteger("avType"));
                    }
                    if (options.containsKey("streamType")) {
                        resumeOptions.put("streamType", options.getInteger("streamType"));
                    }
                    // Every resume request carries playbackSpeed 255 and the original endTime.
                    resumeOptions.put("playbackSpeed", 255);
                    resumeOptions.put("endTime", options.getString("endTime"));
                    // Example: "201@restart" resends with the original startTime, while "201@T"
                    // resends with T as the new startTime.
                    if ("restart".equals(realData)) {
                        // 从头再来：使用原始起始时间
                        resumeOptions.put("startTime", options.getString("startTime"));
                    } else {
                        // 从断点续传：使用收到的时间作为起始时间
                        resumeOptions.put("startTime", realData);
                    }
                    client.sendMapMessage(0x9201, resumeOptions);
                    response.put("code", 201);
                    response.put("msg", "续传: " + realData);
                } else {
                    // Any other string is reported as code 200. A string with '@' is split into
                    // msg and streamType; otherwise the whole string becomes msg.
                    response.put("code", 200);
                    if (result.contains("@")) {
                        String[] arr = result.split("@");
                        response.put("msg", arr[0]);
                        response.put("streamType", arr[1]);
                    } else {
                        // 1~99 的数字视为下载进度
                        if (result != null && result.length() <= 3 && result.matches("\\d+")) {
                            // Example: "42" updates the notification to 42%; "100" and "0" fail
                            // the 1–99 range, and "-1" fails the digit pattern, so none of them
                            // update it.
                            try {
                                int percent = Integer.parseInt(result);
                                if (percent >= 1 && percent <= 99) {
                                    updateDownloadNotification(percent);
                                }
                            } catch (NumberFormatException ignored) {}
                        }
                        // 结束类状态：释放保活
                        if ("100".equals(result) || "101".equals(result) || "102".equals(result)
                                 || "-1".equals(result) || "505".equals(result)) {
                            // These five values end keep-awake and release the Wi-Fi lock, while
                            // the status string still goes to JS as msg.
                            releaseKeepAwake();
                            releaseWifiLock();
                        }
                        response.put("msg", result);
                    }
                }
                callback.invokeAndKeepAlive(response);
            }
        });
        return playbackServer;
    }

    @UniJSMethod(uiThread = true)
    public void serversAudioStop(JSONObject options, UniJSCallback callback) {
        // Closes every audio server, empties the map and deactivates all audio channels, then
        // replies code 1. An exception is rethrown, so no reply is sent.
        try {
            JSONObject response = new JSONObject();
            serversAudio.forEach(new BiConsumer<Integer, TCPServer>() {
                @Override
                public void accept(Integer port, TCPServer tcpServer) {
                    tcpServer.close();
                }
            });

            serversAudio.clear();
            AudioManager.getInstance().deactivateAll();
            response.put("code", 1);
            response.put("msg", "tcp server , close success");
            Log.e("Simba", "tcp server , close success");
            callback.invoke(response);
        } catch (Exception e) {
            Log.e("Simba", "audio close ==>" + e);
            throw new RuntimeException(e);
        }
    }

    @UniJSMethod(uiThread = true)
    public void toggleAudioService(JSONObject options, UniJSCallback callback) {
        // Opening needs both isOpenListen true and ch above 0. A missing or zero ch takes the
        // close-all branch even when isOpenListen is true.
        boolean isOpen = options.containsKey("isOpenListen") && options.getBoolean("isOpenListen");
        int targetChannel = 0;
        if (options.containsKey("ch")) {
            targetChannel = options.getInteger("ch");
        }

        JSONObject result = new JSONObject();

        if (isOpen && targetChannel > 0) {
            Log.i("Simba", "[音频] ▶️ 打开通道 " + targetChannel + " 音频");
            // 仅开启目标通道的音频，其余通道静音
            for (TCPServer audioServer : clients) {
                boolean matched = audioServer.getLogicalChannel() == targetChannel;
                audioServer.setAudioEnabled(matched);
            }

            // 查找目标通道以获取编码类型
            StringBuilder searchLog = new StringBuilder();
            TCPServer targetServer = null;
            // Takes the first matching server for its codec. Channels checked before it are
            // collected only for the warning log.
            for (TCPServer audioServer : clients) {
                int ch = audioServer.getLogicalChannel();
                if (ch == targetChannel) {
                    targetServer = audioServer;
                    break;
                }
                searchLog.append(ch).append(",");
            }
            if (targetServer == null) {
                Log.w("Simba", "[音频] ⚠️ 未找到通道 " + targetChannel + " 的 server, 当前客户端通道列表=[" + searchLog + "]");
            }
            // Codec 0 is used when no server has the channel, and the reply's audioFormat then
            // reads "unknown".
            int codecType = (targetServer != null) ? targetServer.getAudioCodecType() : 0;
            // The playback key is "playback_" plus the port and the live key is "ch_" plus the
            // channel.
            AudioManager.getInstance().activateChannel("ch_" + targetChannel, codecType);

            result.put("code", "200");
            result.put("audioFormat", getAudioCodecNameForChannel(targetChannel));
            result.put("channel", targetChannel);
            Log.i("Simba", "[音频] ✅ 通道 " + targetChannel + " 音频已开启, 编码=" + result.getString("audioFormat"));
        } else {
            Log.i("Simba", "[音频] 🔇 关闭所有音频");
            for (TCPServer audioServer : clients) {
                audioServer.setAudioEnabled(false);
            }

            // Closing also deactivates every audio channel, including playback sound.
            AudioManager.getInstance().deactivateAll();

            result.put("code", "200");
            result.put("channel", 0);
        }

        if (callback != null) {
            callback.invokeAndKeepAlive(result);
        }
    }

    /**
     * 录像回放声音开关
     * options: {"isOpenListen": true|false}
     */
    @UniJSMethod(uiThread = true)
    public void togglePlaybackAudio(JSONObject options, UniJSCallback callback) {
        // A missing isOpenListen counts as false and turns playback sound off.
        boolean isOpen = options.containsKey("isOpenListen") && options.getBoolean("isOpenListen");
        JSONObject result = new JSONObject();

        if (dowloadServer != null) {
            if (isOpen) {
                dowloadServer.setPlaybackAudioEnabled(true);
                dowloadServer.setAudioEnabled(true);
                int codecType = dowloadServer.getAudioCodecType();
                AudioManager.getInstance().activateChannel("playback_" + dowloadServer.getPort(), codecType);
                Log.i("Simba", "[音频] ▶️ 回放声音开启, 编码=" + codecType + ", PORT=" + dowloadServer.getPort());
            } else {
                dowloadServer.setAudioEnabled(false);
                dowloadServer.setPlaybackAudioEnabled(false);
                // deactivateAll turns off every audio channel, including any live channel opened
                // through toggleAudioService.
                AudioManager.getInstance().deactivateAll();
                Log.i("Simba", "[音频] 🔇 回放声音关闭");
            }
            result.put("code", "200");
        } else {
            result.put("code", "400");
            result.put("msg", "no playback server");
            Log.e("Simba", "[音频] ⚠️ 回放声音控制失败: 无回放服务");
        }

        if (callback != null) {
            callback.invokeAndKeepAlive(result);
        }
    }

    /**
     * 按通道从 clients 中取音频编码名
     */
    private String getAudioCodecNameForChannel(int channel) {
        // Uses the first server on the channel. Codec 1 maps to "G726", 2 to "G711U" and any other
        // value to "G711A"; "unknown" means no server has the channel.
        for (TCPServer audioServer : clients) {
            if (audioServer.getLogicalChannel() == channel) {
                int type = audioServer.getAudioCodecType();
                switch (type) {
                    case 1:  return "G726";
                    case 2:  return "G711U";
                    default: return "G711A";
                }
            }
        }
        return "unknown";
    }

    @UniJSMethod(uiThread = true)
    public void serverStop(JSONObject options, UniJSCallback callback) {
        // Code 1 means the server for that port was closed and removed; code 0 means no server was
        // registered on it.
        int port = options.getInteger("port");
        TCPServer tcpServer = servers.get(port);
        JSONObject result = new JSONObject();
        String msg = "tcp server port:" + port;
        if (tcpServer != null) {
            tcpServer.close();
            servers.remove(port);
            msg += ", close success";
            result.put("code", 1); // 1 成功 0 失败
            result.put("msg", msg);
        } else {
            msg += ", close fail";
            result.put("code", 0);
            result.put("msg", msg);
        }
        Log.e("Simba", msg);
        callback.invoke(result);
    }

    /**
     * The last server created by serverCreate; the success callback reads client, not this field.
     */
    TCPServer server;

    @UniJSMethod(uiThread = true)
    public void clientConnect(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        // Storage permission is requested without waiting; connection setup continues at once.
        getWrite();
        String ip = getClientIP(options);
        String port = options.getString("port");
        // Stored before the connected check, so a repeat call while connected sends no reply but
        // redirects all later client responses to the new callback.
        callBack = callback;
        if (client != null && client.isConnected()) {
            // 已连接则不重复连接
            return;
        }
        if (callback == null) {
            Log.e("Simba", "tcp connect 没有使用回调函数");
            return;
        }
        Context context = mUniSDKInstance.getContext();
        Activity activity = mUniSDKInstance.getContext() instanceof Activity ? (Activity) mUniSDKInstance.getContext() : null;
        // A fresh FileSystem is built on every new connection. clientSend, deleteFile,
        // clientResponse and the SAF flow read it afterwards.
        fileSystem = new FileSystem();
        fileSystem.init(context);
        jt808Module = new JT808Module();
        client = TCPModule.getInstance(context);

        fileSystem.createDir();
        fileSystem.shareFile(activity, context);
        // The reply for missing ip or port has no code field, only msg.
        if (ip == null || port == null) {
            result.put("msg", "ip和port不能为空");
            callback.invoke(result);
            return;
        }

        Network network = getNetwork();
        if (network != null) {
            client.setWifiNetwork(network);
        }

        try {
            // 尝试建立TCP连接
            client.connect(ip, Integer.parseInt(port), new Callback() {
                @Override
                public void onComplete(String result) {
                    // Every status the client reports goes through clientResponse and then to the
                    // callback stored most recently, not the one captured here.
                    JSONObject data = clientResponse(result);
                    clientMessage(data, callBack);
                }
            });
        } catch (Exception error) {
            Log.e("Simba", "clientConnect error => " + error);
            clientMessage(clientResponse("500"), callBack);
        }
    }

    @UniJSMethod(uiThread = true)
    public void clientSend(int argType, Object body) {
        // Logs through fileSystem before the client check, so clientConnect must have set
        // fileSystem first. The type is logged in upper-case hex, for example 0x8f07 as "8F07".
        Log.e("Simba", "res ->  code ->" + argType + " content ->" + body);
        fileSystem.logInfo("res -> code ->" + Integer.toHexString(argType).toUpperCase() + " content ->" + body);

        if (client == null) {
            return;
        }

        // 0x9201 and 0x9205 take a JSONObject body; every other type takes a String. 0x8F07 opens
        // the SAF picker instead of sending, and the picked file is sent later from
        // onActivityResult. A body of the wrong type answers 400 through the stored callback.
        if (argType != 0x9205 && argType != 0x9201) {
            if (body instanceof String) {
                String msg = (String) body;
                if (argType == 0x8F07) {
                    getSAFFile();
                    return;
                }
                client.sendMessage(argType, msg);
            } else {
                clientMessage(clientResponse("400"), callBack);
            }
        } else {
            if (body instanceof JSONObject) {
                client.sendMapMessage(argType, (JSONObject) body);
            } else {
                clientMessage(clientResponse("400"), callBack);
            }
        }
    }

    /**
     * Keeps the callback alive because one callback receives every later client event; a null
     * callback is not checked here.
     */
    public void clientMessage(JSONObject response, UniJSCallback callback) {
        callback.invokeAndKeepAlive(response);
    }

    /**
     * msg starts as "-1" and stays so for codes that set body instead of msg. "501" is reported as
     * code "500" with body "tcp close".
     */
    public JSONObject clientResponse(String result) {
        JSONObject data = new JSONObject();
        data.put("msg", "-1");
        if (result == "0") {
            data.put("code", "0");
            data.put("msg", "tcp connect success");
        } else if (result == "400") {
            data.put("code", "400");
            data.put("msg", "data parse error");
        } else if (result == "500") {
            data.put("code", "500");
            data.put("body", "tcp auto disconnection");
        } else if (result == "501") {
            data.put("code", "500");
            data.put("body", "tcp close");
        } else if (result == "503") {
            data.put("code", "503");
            data.put("body", "read file fail");
        } else if (result == "600") {
            data.put("code", "600");
            data.put("body", "tcp reconnect");
        } else if (result == "601") {
            data.put("code", "601");
            data.put("body", "tcp reconnect fail");
        } else if (result == "201") {
            data.put("code", "201");
            data.put("body", "read ini file success");
        } else if (result == "202") {
            Log.e("Simba", "202 -----------");
            data.put("code", "202");
            data.put("body", "write ini file success");
        } else {
            // Splits at the first '@'. Example: "204@[...]" gives code "204", msg "get history
            // video list success" and data "[...]". A prefix without 203 or 204 keeps msg "-1".
            if (result.contains("@")) {
                int i = result.indexOf("@");
                String message = result.substring(0, i);
                String dataResult = result.substring(i + 1);
                if (message.contains("203")) {
                    data.put("msg", "import file success");
                } else if (message.contains("204")) {
                    data.put("msg", "get history video list success");
                }

                data.put("code", message);
                data.put("data", dataResult);
                Log.i("Simba", message + " ->" + data);
            } else {
                // A status string without '@' is treated as device data and returned under code
                // "200".
                data.put("code", "200");
                data.put("msg", "data response success");
                data.put("data", result);
                fileSystem.logInfo("response ->" + result);
            }
        }
        return data;
    }

    /**
     * app 回到前台时通知 TCP 客户端
     */
    @Override
    public void onActivityResume() {
        // Tells the client the app is in the foreground again, if a client exists.
        super.onActivityResume();
        if (client != null) {
            client.onForeground();
        }
    }

    @UniJSMethod(uiThread = false)
    public void clientClose() {
        // Nulling the field lets a later clientConnect build a new connection instead of returning
        // early.
        if (client != null) {
            Log.i("Simba", "TCP CLIENT close");
            client.close();
            client = null;
        }
    }

    /**
     * 关闭录像下载
     */
    @UniJSMethod(uiThread = false)
    public void dowloadVideoClose() {
        // Keep-awake and the Wi-Fi lock are released even when no download server exists.
        Log.e("Simba", "dowloadVideoClose ==>" + dowloadServer);
        if (dowloadServer != null) {
            Log.e("Simba", "dowloadVideoClose2");
            dowloadServer.close();
            dowloadServer = null;
        }
        releaseKeepAwake();
        releaseWifiLock();
    }

    /**
     * 关闭所有实时 TCP 服务端并结束对讲
     */
    @UniJSMethod(uiThread = false)
    public void serverClose() {
        // The intercom is stopped first, then every live server in clients is closed and the list
        // emptied; the port map used by serverStop is left as it is.
        Log.e("Simba", "serverClose");
        stopIntercomSession();

        if (!clients.isEmpty()) {
            Iterator<TCPServer> iterator = clients.iterator();
            while (iterator.hasNext()) {
                TCPServer next = iterator.next();
                next.close();
            }
            clients.clear();
        }

        releaseKeepAwake();
        releaseWifiLock();
    }

    @UniJSMethod(uiThread = false)
    public void deleteFile(JSONObject options, UniJSCallback callback) {
        // Replies with the bare boolean from FileSystem.deleteFile; fileSystem must already be set
        // by clientConnect.
        String externalDir = options.getString("dir");
        String fileName = options.getString("fileName");
        boolean bool = fileSystem.deleteFile(fileName, externalDir);
        if (callback != null) {
            callback.invokeAndKeepAlive(bool);
        }
    }

    /**
     * 获取本机 WiFi IP 地址
     */
    @UniJSMethod(uiThread = false)
    public void getAddress(UniJSCallback callback) {
        Log.e("Simba", "address ---------------------------");
        JSONObject data = new JSONObject();
        Context context = mUniSDKInstance.getContext();
        if (context != null) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

                System.out.println("Device ip address:" + ip);
                data.put("address", ip);
                data.put("msg", "解析成功");
            } else {
                System.out.println("Wifi manager is null");
                data.put("address", "-1");
                data.put("msg", "未解析到 ip");
            }
        } else {
            data.put("address", "");
            data.put("msg", "未读取到");
        }

        callback.invoke(data);
    }

    @UniJSMethod(uiThread = false)
    public void wifiAutoConnection() {
        // First requests CHANGE_NETWORK_STATE, then system-settings write access, and only with
        // both connects. The permission result calls this method again.
        Context context = mUniSDKInstance.getContext();

        Activity activity = mUniSDKInstance.getContext() instanceof Activity ? (Activity) mUniSDKInstance.getContext() : null;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // 若未获得CHANGE_NETWORK_STATE权限，进行权限请求
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CHANGE_NETWORK_STATE},
                    PERMISSION_REQUEST_CODE_WIFI_CONNECTION);
        } else {
            // 检查是否具有系统设置写入权限
            if (!Settings.System.canWrite(context)) {
                // 打开本应用的“修改系统设置”授权页面
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // Opens this app's page for the "modify system settings" permission; it is not a
                // runtime permission dialog.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                activity.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
            } else {
                try {
                    WifiConnection wifiConnection = new WifiConnection();
                    // Connects with fixed network credentials; errors are only logged and nothing
                    // is reported to JS.
                    wifiConnection.connectToWifiCompat(context, "TLAP-CF62", "<WIFI_PASSWORD>");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Simba", "wifi connection error ->" + e);
                }
            }
        }
    }


    /**
     * 检查 WiFi 相关权限，已授予则确保 WiFi 已开启，否则申请
     */
    public void getWIFICompat() {
        // All four permissions must be granted before Wi-Fi is switched on. Otherwise they are
        // requested under PERMISSION_REQUEST_CODE, and onRequestPermissionsResult may then answer
        // a pending getWifi.
        Context context = mUniSDKInstance.getContext();
        Activity activity = mUniSDKInstance.getContext() instanceof Activity ? (Activity) mUniSDKInstance.getContext() : null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            performWifiOperations();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE},
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Set by getWifi and taken by whichever answer comes first: the immediate reply, the
     * permission result or the 5 s fallback.
     */
    private UniJSCallback pendingWifiCallback;

    /**
     * WiFi 未开启时开启 WiFi
     */
    private void performWifiOperations() {
        Context context = mUniSDKInstance.getContext();
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {
            // Switches Wi-Fi on only when it is off; the return value of setWifiEnabled is not
            // checked.
            if (!wm.isWifiEnabled()) {
                wm.setWifiEnabled(true);
            }
        }
    }

    /**
     * Each path takes the pending callback and clears it before answering, so the others find null
     * and do nothing.
     */
    @UniJSMethod(uiThread = false)
    public void getWifi(UniJSCallback callback) {
        // 权限结果在 onRequestPermissionsResult 中回调；5 秒后兜底回调一次
        this.getWIFICompat();
        pendingWifiCallback = callback;
        // Fallback: after 5 s the callback is answered anyway, with an empty name when no Wi-Fi
        // name can be read.
        mainHandler.postDelayed(() -> {
            UniJSCallback cb = pendingWifiCallback;
            pendingWifiCallback = null;
            if (cb != null) {
                JSONObject result = new JSONObject();
                result.put("wifiName", fetchWiFiName());
                cb.invokeAndKeepAlive(result);
            }
        }, 5000);
        // 已授权则直接回调
        if (hasWifiPermission()) {
            UniJSCallback cb = pendingWifiCallback;
            pendingWifiCallback = null;
            if (cb != null) {
                JSONObject result = new JSONObject();
                result.put("wifiName", fetchWiFiName());
                cb.invokeAndKeepAlive(result);
            }
        }
    }
    /**
     * Strips the quotes the platform puts around the SSID. Returns "" when the active network is
     * not Wi-Fi, when there is no context or SSID, or when a call throws.
     */
    private String fetchWiFiName() {
        Context context = mUniSDKInstance.getContext();
        if (context == null) return "";
        try {
            context = context.getApplicationContext();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    String ssid = wifiManager.getConnectionInfo().getSSID();
                    if (ssid != null) {
                        return ssid.replace("\"", "");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Simba", "fetchWiFiName error =>" + e);
        }
        return "";
    }

    private boolean hasWifiPermission() {
        Context context = mUniSDKInstance.getContext();
        if (context == null) return false;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // WiFi 状态变化监听
    private BroadcastReceiver wifiMonitorReceiver;
    private UniJSCallback wifiMonitorCallback;

    /**
     * 监听 WiFi 状态变化，回调当前 WiFi 名称与是否断开
     */
    @UniJSMethod(uiThread = true)
    public void startWifiMonitor(UniJSCallback callback) {
        // Any earlier receiver is unregistered first, so only one receiver and callback are active
        // at a time.
        stopWifiMonitor();
        Context context = mUniSDKInstance.getContext();
        if (context == null) return;
        wifiMonitorCallback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        wifiMonitorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                JSONObject result = new JSONObject();
                String wifiName = fetchWiFiName();
                // An empty name means disconnected. A network-state broadcast that reports not
                // connected also sets it, even while a name is still readable.
                boolean disconnected = wifiName.isEmpty();
                if (!disconnected && intent != null) {
                    String action = intent.getAction();
                    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (info != null && !info.isConnected()) {
                            disconnected = true;
                        }
                    }
                }
                result.put("wifiName", wifiName);
                result.put("disconnected", disconnected);
                if (wifiMonitorCallback != null) {
                    wifiMonitorCallback.invokeAndKeepAlive(result);
                }
            }
        };
        // From API 33 on, registration passes an explicit export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(wifiMonitorReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(wifiMonitorReceiver, filter);
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopWifiMonitor() {
        // Unregister errors are only logged; the receiver and callback are cleared either way.
        Context context = mUniSDKInstance.getContext();
        if (wifiMonitorReceiver != null && context != null) {
            try {
                context.unregisterReceiver(wifiMonitorReceiver);
            } catch (Exception e) {
                Log.e("Simba", "unregisterReceiver error =>" + e);
            }
            wifiMonitorReceiver = null;
        }
        wifiMonitorCallback = null;
    }

    /**
     * 通过 SAF 选择文件
     */
    public void getSAFFile() {
        // The picked file comes back in onActivityResult under REQUEST_CODE.
        Activity activity = mUniSDKInstance.getContext() instanceof Activity ? (Activity) mUniSDKInstance.getContext() : null;
        fileSystem.getSAFFile(activity, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Image picks are handled first; only the SAF picker's own result with a file is read as a
        // SAF file, so other requests, a cancelled pick or a result before clientConnect are ignored.
        if (requestCode == REQUEST_PICK_IMAGE) {
            handlePickImageResult(resultCode, data);
            return;
        }
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || fileSystem == null) {
            return;
        }
        Activity activity = mUniSDKInstance.getContext() instanceof Activity ? (Activity) mUniSDKInstance.getContext() : null;
        try {
            // A code of 400 from readSAFFile is answered as 401 through the stored client
            // callback; any other content goes to the throttled import.
            JSONObject content = fileSystem.readSAFFile(activity, data);
            Log.e("Simba", "onActivityResultcontent -> " + content);
            if (content.getInteger("code") == 400) {
                JSONObject result = new JSONObject();
                result.put("code", 401);
                clientMessage(result, callBack);
            } else {
                sendConfigImportThrottled(content);
            }
        } catch (Exception e) {
            // Read errors are rethrown as RuntimeException into the host's result handling.
            Log.e("Simba", "saf ==>" + e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Imports closer than 2000 ms to the last sent one are dropped without a reply. Example: a
     * send at 10000 ms, a drop at 11500 ms, then a send at 12100 ms; the first call always sends,
     * because the last time starts at 0.
     */
    public void sendConfigImportThrottled(JSONObject options) throws UnsupportedEncodingException {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastExecutionTime > 2000) {
            client.send8F07(options, 0x8F07);
            lastExecutionTime = currentTimeMillis;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The three Wi-Fi-related codes share this branch, and only grantResults[0] decides each
        // outcome. With getWIFICompat's four permissions, that is the fine location grant.
        if (requestCode == PERMISSION_REQUEST_CODE || requestCode == WRITE_SETTINGS_REQUEST_CODE
                || requestCode == PERMISSION_REQUEST_CODE_WIFI_CONNECTION) {
            if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Simba", "wifi 申请成功");
                } else {
                    Log.e("Simba", "wifi 申请拒绝");
                }
            }
            // For the settings and network-change codes, a grant retries wifiAutoConnection, which
            // moves on to its next step.
            if (requestCode != PERMISSION_REQUEST_CODE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限已经获得，执行连接到WiFi的操作
                    wifiAutoConnection();
                } else {
                    Log.e("Simba", "CHANGE_NETWORK_STATE permission denied.");
                }
            }
            // A grant on any of the three codes answers a pending getWifi, which stops its 5 s
            // fallback from answering again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予
                Log.e("Simba", "wifi 权限授权成功");
                UniJSCallback cb = pendingWifiCallback;
                pendingWifiCallback = null;
                if (cb != null) {
                    JSONObject result = new JSONObject();
                    result.put("wifiName", fetchWiFiName());
                    cb.invokeAndKeepAlive(result);
                }
            } else {
                // 权限被拒绝
                Log.e("Simba", "wifi 权限拒绝");
            }
        } else if (requestCode == REQUEST_RECORD_PERMISSION ) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("Simba", "蓝牙权限");
            } else {
                Log.e("Simba", "请开启录音权限才能采集音频");
            }
        } else if (requestCode == REQUEST_INTERCOM_RECORD_PERMISSION) {
            // Cancels the timeout and takes the parked request under the lock. A null request
            // means it already timed out or was closed, so the result is ignored.
            mainHandler.removeCallbacks(pendingIntercomTimeout);
            JSONObject options;
            UniJSCallback intercomCb;
            synchronized (intercomLock) {
                options = pendingIntercomOptions;
                intercomCb = pendingIntercomCallback;
                pendingIntercomOptions = null;
                pendingIntercomCallback = null;
            }
            if (options == null || intercomCb == null) return;
            int ch = options.getIntValue("ch");
            // A grant resumes the open with the stored URLs and callback; a denial answers 602.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doOpenIntercom(options.getString("pushUrl"), options.getString("playUrl"),
                        ch, intercomCb);
            } else {
                failIntercom(intercomCb, ch, "602", "麦克风权限被拒绝");
            }
        } else if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // 通知权限结果：无论通过与否都不阻塞对讲
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("Simba", "[通知] POST_NOTIFICATIONS 已授予，前台服务通知可见");
            } else {
                // 已被永久拒绝时引导去系统通知设置
                Activity activity = mUniSDKInstance.getContext() instanceof Activity
                        ? (Activity) mUniSDKInstance.getContext() : null;
                // A denial without rationale means the system will not ask again, so the
                // notification settings page is opened once for this instance.
                boolean canRetry = activity != null &&
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
                Log.w("Simba", "[通知] POST_NOTIFICATIONS 被拒绝" + (canRetry ? "（仍可再次申请）" : "（已被永久拒绝，需去系统设置开启）"));
                if (activity != null && !canRetry) {
                    mainHandler.post(() -> openNotificationSettings(activity));
                }
            }
        } else if (requestCode == BLE_BLUETOOTH_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("Simba", "蓝牙权限");
            } else {
                Log.e("Simba", "BLE_BLUETOOTH_CODE permission denied.");
            }
        }
    }

    /**
     * 检查蓝牙相关权限
     */
    private boolean hasPermissions() {
        // All six permissions are required, RECORD_AUDIO included; Android 11 and older have no
        // BLUETOOTH_SCAN / BLUETOOTH_CONNECT, so those two count there as granted.
        Activity activity = mUniSDKInstance.getContext() instanceof Activity ? (Activity) mUniSDKInstance.getContext() : null;
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查录音权限，已授予则开始采集麦克风音频
     */
    private void checkRecordPermission() {
        Activity activity = mUniSDKInstance.getContext() instanceof Activity ? (Activity) mUniSDKInstance.getContext() : null;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION);
        } else {
            Log.e("Simba", "权限已获取，开始采集音频");
            intercomAudio.startMicAudioCapture();
        }
    }

    public void getBluetooth(UniJSCallback callback) {
        // Without every permission, a request is sent and nothing is started until startBluetooth
        // is called again.
        Activity activity = mUniSDKInstance.getContext() instanceof Activity ? (Activity) mUniSDKInstance.getContext() : null;
        Context context = mUniSDKInstance.getContext();
        if (!hasPermissions()) {
            // Results for REQUEST_CODE are not handled in onRequestPermissionsResult, so
            // startBluetooth has to be called again after granting.
            ActivityCompat.requestPermissions(activity, (new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO}), REQUEST_CODE);
        } else {
            Log.e("Simba", "蓝牙权限已经获取");
            // A new BLEMain is built on each successful call. Every result it reports reaches the
            // JS callback as code 200, with the raw string in body.
            bleMain = new BLEMain(context, activity, new Callback() {
                @Override
                public void onComplete(String result) {
                    JSONObject data = new JSONObject();
                    data.put("body", result);
                    data.put("code", 200);
                    data.put("msg", "BLE 蓝牙定时获取");

                    Log.d("Simba", "当前MAC数量: " + data);
                    if (callback != null) {
                        callback.invokeAndKeepAlive(data);
                    } else {
                        Log.e("Simba", "ble error");
                    }
                }
            });
        }
    }

    /**
     * 检查并申请存储读写权限
     */
    public void getWrite() {
        // Requests both storage permissions when either is missing; callers do not wait for the
        // answer.
        Activity activity = mUniSDKInstance.getContext() instanceof Activity ? (Activity) mUniSDKInstance.getContext() : null;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

        }
    }

    @Override
    public void destroy() {
        // Tears down in order: intercom, microphone capture, Wi-Fi monitor, keep-awake, Wi-Fi
        // lock, BLE, then the HTTP server.
        System.out.println("TCP destroy");
        // Queues the generation-fenced native stop on intercomExecutor, which releases audio mode
        // and the foreground service once it runs.
        stopIntercomSession();
        intercomAudio.close();
        stopWifiMonitor();
        releaseKeepAwake();
        releaseWifiLock();
        if (bleMain != null) {
            bleMain.stopBluetooth();
        }

        if (httpServer!= null) {
            httpServer.stop();
        }
    }

}
