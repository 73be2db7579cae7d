/*
 * Plays downlink audio for one channel at a time by decoding each accepted frame to 8 kHz mono PCM
 * and queueing it for a background AudioTrack writer. activateChannel stops any previous player,
 * records the codec, and starts a new AudioTrackPlayer whose queue cap depends on whether the id
 * starts with "playback_". feedAudioForChannel drops frames from any other channel, rebuilds the
 * G726 decoder when the codec changes, decodes, and hands the PCM to the player. The lock guards
 * the channel id, codec, decoder and player. The volatile intercom flag blocks activation and
 * feeding, and turning it on stops the current channel.
 */
package com.example.uniplugin_jt808.Audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * JT808 下发音频通道管理器
 *
 * <p>设计：同一时间只保留一个最近被激活的 JT808 下发通道，
 * 激活新通道时自动停用之前的通道。
 * 对讲期间整体保护：拒绝新的 JT808 下发通道激活。
 */
public class AudioManager {

    private static final String TAG = "AudioManager";

    /**
     * Every decoder output is played at this format, and AudioTrack.getMinBufferSize is queried
     * with these same three values.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * volatile is needed by the double-checked locking in getInstance so other threads never see a
     * partly built instance.
     */
    private static volatile AudioManager instance;

    /**
     * stopCurrent does not lock by itself, so every caller must already hold this lock.
     */
    private final Object lock = new Object();

    /** 当前激活的 JT808 下发通道 ID */
    private String activeChannelId;
    /** 当前解码格式：0=G711A, 1=G726, 2=G711U */
    private int currentCodecType = 0;

    private AudioTrackPlayer player;
    private G726Decoder g726Decoder;

    private AudioManager() {}

    /**
     * Lazy double-checked creation: the unlocked read skips synchronization once the instance
     * exists, and the second check inside the block stops two racing threads from each creating
     * one.
     */
    public static AudioManager getInstance() {
        if (instance == null) {
            synchronized (AudioManager.class) {
                if (instance == null) {
                    instance = new AudioManager();
                }
            }
        }
        return instance;
    }

    /**
     * 当前是否有 JT808 下发音频通道正在播放。
     */
    public boolean hasActiveAudio() {
        synchronized (lock) {
            // The player's flag also goes false after a write failure, so this can return false
            // while a channel id is still recorded.
            return activeChannelId != null &&
                    player != null && player.isPlaying();
        }
    }

    /** 限流日志：上次打印通道不匹配警告的时间戳 */
    private long lastMismatchLogTime = 0;

    /**
     * Caps count queued frames, not samples, so the delay they allow depends on frame size; for
     * example 160-byte G711A frames give 160 samples, 20 ms at 8 kHz, and 64 of them about 1.28 s.
     */
    private static final int MAX_QUEUE_FRAMES_REALTIME = 64;
    private static final int MAX_QUEUE_FRAMES_PLAYBACK = 128;

    /**
     * 激活指定通道的音频播放（替换之前激活的通道）
     *
     * @param channelId 通道 ID，以 "playback_" 开头时为回放模式
     * @param type 音频解码类型：0=G711A, 1=G726, 2=G711U
     */
    public void activateChannel(String channelId, int type) {
        synchronized (lock) {
            // A null id returns at once and leaves the current channel playing.
            if (channelId == null) return;

            // 对讲期间整体保护：拒绝激活新的 JT808 下发通道
            if (intercomActive) {
                Log.w(TAG, "对讲进行中，忽略激活通道: " + channelId);
                return;
            }

            // 已经是同一个通道且在播放中，不需要重新启动
            if (channelId.equals(activeChannelId) &&
                    player != null && player.isPlaying()) {
                // The passed type is ignored on this early return; a different codec is picked up
                // later by the type check in feedAudioForChannel.
                return;
            }

            // 停掉当前播放
            stopCurrent();

            // Set after stopCurrent because stopCurrent resets the codec to 0.
            currentCodecType = type;
            boolean isPlayback = channelId.startsWith("playback_");

            Log.i(TAG, "激活通道: " + channelId + ", 编码: " + type
                    + ", " + (isPlayback ? "回放" : "实时") + "模式, 队列上限 "
                    + (isPlayback ? MAX_QUEUE_FRAMES_PLAYBACK : MAX_QUEUE_FRAMES_REALTIME) + " 帧");

            // A fresh decoder starts from the reset ADPCM state, so no history leaks from an
            // earlier stream; the other codecs keep no state.
            if (type == 1) {
                g726Decoder = new G726Decoder();
            }

            // 创建并启动 AudioTrack 播放
            player = new AudioTrackPlayer();
            player.setMaxQueueFrames(isPlayback ? MAX_QUEUE_FRAMES_PLAYBACK : MAX_QUEUE_FRAMES_REALTIME);
            // If AudioTrack setup fails, the player's flag stays false: feeds are then dropped and
            // a later activation of the same id is not skipped, because the same-channel check
            // also needs isPlaying.
            player.startPlaying();

            // The id is recorded only after the player exists, so frames for it are never matched
            // without a player.
            activeChannelId = channelId;
            Log.i(TAG, "✅ 通道 " + channelId + " 音频已激活");
        }
    }

    /**
     * 喂入音频帧数据。仅当该帧通道是当前激活的通道时才播放。
     *
     * @param channelId 音频帧所属的通道
     * @param type 音频帧实际的编码类型：0=G711A, 1=G726, 2=G711U
     * @param data 音频帧原始数据
     */
    public void feedAudioForChannel(String channelId, int type, byte[] data) {
        // Both checks run before taking the lock; the volatile flag lets a frame be dropped during
        // intercom without waiting on the lock.
        if (data == null || data.length == 0) return;
        if (intercomActive) return; // 对讲期间丢弃

        synchronized (lock) {
            // ★ 核心过滤：只播放激活通道的帧
            if (activeChannelId == null || !activeChannelId.equals(channelId)) {
                // 限流：5秒打印一次（无活跃通道时不限流）
                long now = System.currentTimeMillis();
                // With no active channel every mismatched frame logs; otherwise at most one
                // warning per 5000 ms.
                if (activeChannelId == null || now - lastMismatchLogTime > 5000) {
                    lastMismatchLogTime = now;
                    Log.w(TAG, "⚠️ 通道不匹配: 活跃通道=" + activeChannelId
                            + ", 收到帧通道=" + channelId
                            + "（toggleAudioService 激活的通道与数据流通道必须一致）");
                }
                return;
            }

            // The player can stop by itself after a write error, leaving the id set but playback
            // dead.
            if (player == null || !player.isPlaying()) return;

            // 编码类型变化时重建解码器
            if (currentCodecType != type) {
                // Only G726 keeps state, so only it is recreated; its ADPCM history restarts at
                // the codec switch.
                Log.i(TAG, "编码变更: " + currentCodecType + " → " + type + ", 重建解码器");
                currentCodecType = type;
                if (type == 1) {
                    g726Decoder = new G726Decoder();
                }
            }

            // Decoding and queueing both run under the lock, so a concurrent stopCurrent cannot
            // swap the decoder or player midway.
            short[] pcm = decode(data, type);
            if (pcm != null && pcm.length > 0) {
                player.feedPCM(pcm);
            }
        }
    }

    /**
     * 停用指定通道
     */
    public void deactivateChannel(String channelId) {
        synchronized (lock) {
            // Deactivating any id other than the active one does nothing.
            if (activeChannelId != null && activeChannelId.equals(channelId)) {
                Log.i(TAG, "停用通道: " + channelId);
                stopCurrent();
            }
        }
    }

    // ===================== 对讲联动保护 =====================

    /** 对讲是否进行中 */
    private volatile boolean intercomActive = false;

    /**
     * 设置对讲状态。
     * 对讲开启时：
     *   1. 停止当前正在播放的 JT808 下发通道（设 activeChannelId=null）
     *   2. 拒绝后续新的 JT808 下发通道激活
     * 对讲结束时：
     *   - 清除保护，允许新的 JT808 下发通道激活
     *
     * @param active true=对讲开始, false=对讲结束
     */
    public void setIntercomActive(boolean active) {
        synchronized (lock) {
            // Setting the same state twice returns early, skipping a second stop and log.
            if (this.intercomActive == active) return;
            this.intercomActive = active;

            // Ending intercom restarts nothing; a new activateChannel call is needed to resume
            // downlink audio.
            if (active) {
                // 对讲开始：强制停止当前 JT808 下发通道
                stopCurrent();
                Log.i(TAG, "🔒 对讲音频保护开启：已停用 JT808 音频并拒绝新的激活");
            } else {
                Log.i(TAG, "🔓 对讲音频保护解除");
            }
        }
    }

    /** 查询对讲是否进行中 */
    public boolean isIntercomActive() {
        // Read without the lock; the field is volatile, so the latest write is seen.
        return intercomActive;
    }

    /**
     * 停用当前活跃的通道及其播放
     */
    public void deactivateAll() {
        synchronized (lock) {
            Log.i(TAG, "停用所有通道");
            stopCurrent();
        }
    }

    /**
     * 内部停用当前播放（调用前需持有 lock）
     */
    private void stopCurrent() {
        // stopPlaying joins the play thread while this lock is held, so feed and activate callers
        // wait until that thread exits.
        if (player != null) {
            player.stopPlaying();
            player = null;
        }
        g726Decoder = null;
        activeChannelId = null;
        // Resetting to 0 matches the default codec, so the next activation starts clean.
        currentCodecType = 0;
    }

    /**
     * 解码音频帧，返回 PCM 数据
     */
    private short[] decode(byte[] data, int type) {
        // Any type other than 1 or 2 falls through to A-law.
        switch (type) {
            case 2: // G711U
                short[] u = new short[data.length];
                for (int i = 0; i < data.length; i++) {
                    u[i] = AlawDecider.ulawDecode(data[i]);
                }
                return u;
            case 1: // G726 ADPCM 4bit
                // Created on demand if absent; otherwise the same instance carries predictor state
                // from frame to frame.
                if (g726Decoder == null) g726Decoder = new G726Decoder();
                // G.726 ADPCM: 每字节含 2 个 4-bit 采样 → 输出 PCM = 2*N
                short[] storage = new short[data.length * 2];
                int outputLen = g726Decoder.decodeStream(data, 0, data.length, storage);
                // A shorter copy is made only when fewer samples were written than allocated, so
                // the player never queues unwritten zeros.
                if (outputLen != storage.length) {
                    short[] trimmed = new short[outputLen];
                    System.arraycopy(storage, 0, trimmed, 0, outputLen);
                    return trimmed;
                }
                return storage;
            case 0:  // G711A（默认）
            default:
                return AlawDecider.decode(data);
        }
    }

    // ===================== 内部音频播放器 =====================

    private static class AudioTrackPlayer {
        /**
         * Sleep between empty polls so the play thread does not spin.
         */
        private static final int WAIT_WHEN_EMPTY_MS = 20;

        // 缓冲区下限 16KB
        private static final int PLAYBACK_DEPTH_BYTES = 16 * 1024;
        /**
         * Lock-free queue: feedPCM offers from the caller's thread while playLoop polls from the
         * play thread.
         */
        private final ConcurrentLinkedQueue<short[]> pcmQueue = new ConcurrentLinkedQueue<>();

        // 最大队列帧数（由外部设置，实时 64 / 回放 128）
        private volatile int maxQueueFrames = 64;

        private AudioTrack audioTrack;
        private Thread playThread;
        private volatile boolean isPlaying = false;

        void setMaxQueueFrames(int max) { this.maxQueueFrames = max; }

        void startPlaying() {
            try {
                // 缓冲区取 getMinBufferSize 与 16KB 中的较大者
                int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
                // 16 KB is 8192 16-bit mono samples, about 1.02 s at 8 kHz; the larger of this and
                // the platform minimum is used.
                int bufferSize = Math.max(minBufferSize, PLAYBACK_DEPTH_BYTES);

                audioTrack = new AudioTrack(
                        android.media.AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT,
                        bufferSize, AudioTrack.MODE_STREAM);

                audioTrack.setVolume(0.5f); // 音量减半
                audioTrack.play();

                isPlaying = true;
                // Daemon thread so it never keeps the process alive; nanoTime makes each name
                // unique.
                playThread = new Thread(this::playLoop, "audio-play-" + System.nanoTime());
                playThread.setDaemon(true);
                playThread.start();

                Log.i(TAG, "AudioTrack 初始化完成, 缓冲区=" + bufferSize + ", 播放线程已启动");
            } catch (Exception e) {
                Log.e(TAG, "AudioTrack 初始化失败", e);
                // With the flag false, feedPCM drops data and hasActiveAudio reports false.
                isPlaying = false;
            }
        }

        private void playLoop() {
            // The loop ends when stopPlaying() clears the flag or the track. A write failure also
            // ends it and clears the flag, so the next activateChannel starts a new player.
            while (isPlaying && audioTrack != null) {
                // poll never blocks, so an empty queue falls into the short sleep below.
                short[] data = pcmQueue.poll();
                if (data == null) {
                    try {
                        Thread.sleep(WAIT_WHEN_EMPTY_MS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt status before leaving the loop.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    continue;
                }
                try {
                    // Resumes the track if it is not in the playing state before writing to it.
                    if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.play();
                    }
                    audioTrack.write(data, 0, data.length);
                } catch (Exception e) {
                    Log.e(TAG, "PCM 写入失败", e);
                    isPlaying = false;
                    break;
                }
            }
        }

        void feedPCM(short[] pcmData) {
            // Frames arriving after stop or failure are dropped so the queue does not fill with
            // unplayed data.
            if (!isPlaying || pcmData == null || pcmData.length == 0) return;
            // 队列满时丢弃最老帧
            if (pcmQueue.size() >= maxQueueFrames) {
                // Drop-oldest: in realtime mode the 65th frame first removes the oldest one, so
                // the newest audio is kept.
                pcmQueue.poll();
            }
            pcmQueue.offer(pcmData);
        }

        boolean isPlaying() {
            return isPlaying;
        }

        void stopPlaying() {
            // The flag is cleared first so playLoop exits; stop() ends a waiting write, and the
            // thread is joined before the track is released.
            isPlaying = false;
            // Taking and clearing the field first means a second stopPlaying call finds no thread
            // to join.
            Thread thread = playThread;
            playThread = null;
            if (audioTrack != null) {
                try {
                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.stop();
                    }
                } catch (Exception ignored) {}
                if (thread != null) {
                    try {
                        // Waits with no timeout; the earlier stop() lets a blocked write return so
                        // the loop can see the cleared flag.
                        thread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                try {
                    audioTrack.release();
                } catch (Exception ignored) {}
                audioTrack = null;
            }
            // Pending frames are discarded so none leak into a later session.
            pcmQueue.clear();
        }
    }
}
