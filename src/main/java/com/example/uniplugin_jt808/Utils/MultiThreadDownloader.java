/*
 * Downloads one HTTP resource into the video directory by fetching four byte ranges in parallel.
 * download works on its own thread: a first GET reads the total size and a file name, each
 * DownloadThread writes its range to its own block file in a temp directory, a CountDownLatch
 * waits for all four, and the blocks are joined in index order before the temp directory is
 * removed. Workers report failure through a shared volatile flag, and any failure ends the run
 * with a log entry instead of a merge.
 */
package com.example.uniplugin_jt808.Utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 多线程下载工具类（支持文件名解析与保存）
public class MultiThreadDownloader {
    private static final String TAG = "MultiThreadDownloader";
    /**
     * Also fixes the number of range requests, block files and latch counts, and the number of
     * blocks mergeBlocks joins.
     */
    private static final int THREAD_COUNT = 4; // 线程数
    private static final int BUFFER_SIZE = 1024 * 64; // 缓冲区大小

    private FileSystem fileSystem;
    private File tempDir; // 临时分块目录
    private File finalFile; // 最终文件（通过getDirPath获取）
    private long fileTotalSize; // 文件总大小
    private CountDownLatch countDownLatch; // 多线程计数
    private ExecutorService executorService; // 线程池
    private String downloadUrl; 
    private String fileName; // 从Header或URL解析的文件名
    private volatile boolean blockFailed; // 任一分块失败时为 true，此时不合并

    public MultiThreadDownloader(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * Returns at once; all work and all errors stay on a new background thread, and the caller
     * learns the outcome only from the log.
     */
    public void download(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        new Thread(() -> {
            try {
                // 1. 初始化下载信息（包括文件名解析）
                initDownloadInfo();
                // getContentLengthLong gives -1 when the server sends no length, which stops the
                // run here before any range request.
                if (fileTotalSize <= 0) {
                    Log.e(TAG, "获取文件大小失败");
                    return;
                }

                Log.e(TAG, "文件总大小：" + String.format("%.2fMB", fileTotalSize/1024.0/1024.0));

                // 2. 创建临时目录（存放分块文件）
                tempDir = new File(fileSystem.getDirPath("", FileSystem.NEW_DIR_VIDEO_NAME), "temp_" + fileName);
                // getDirPath with an empty name returns the video directory itself, so the temp
                // directory sits beside the final file and is named after it.
                if (!tempDir.exists() && !tempDir.mkdirs()) {
                    Log.e(TAG, "创建临时目录失败");
                    return;
                }

                // 3. 划分分块并启动线程
                long blockSize = fileTotalSize / THREAD_COUNT;
                executorService = Executors.newFixedThreadPool(THREAD_COUNT);
                countDownLatch = new CountDownLatch(THREAD_COUNT);
                blockFailed = false;

                for (int i = 0; i < THREAD_COUNT; i++) {
                    long start = i * blockSize;
                    // Example: 10 bytes gives a block size of 2 and ranges 0-1, 2-3, 4-5 and 6-9,
                    // the last block taking the remainder of the division.
                    long end = (i == THREAD_COUNT - 1) ? fileTotalSize - 1 : (i + 1) * blockSize - 1;
                    executorService.execute(new DownloadThread(i, start, end));
                }

                // 4. 等待所有线程完成
                countDownLatch.await();
                if (blockFailed) {
                    throw new Exception("分块下载失败，不合并");
                }

                // 5. 合并文件块到最终文件
                mergeBlocks();

                // 6. 清理临时目录
                deleteTempDir();

                Log.e(TAG, "多线程下载完成！最终文件路径：" + finalFile.getAbsolutePath());
            } catch (Exception e) {
                Log.e(TAG, "多线程下载异常：", e);
            } finally {
                // Null when the run ended before the pool was created; shutdown lets the worker
                // threads exit.
                if (executorService != null) {
                    executorService.shutdown();
                }
            }
        }).start();
    }

    // 初始化下载信息（获取文件总大小+文件名）
    private void initDownloadInfo() throws Exception {
        URL url = new URL(downloadUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");

        // 伪装浏览器Headers
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
        conn.setRequestProperty("Connection", "keep-alive");

        // Only a plain 200 is accepted for the probe request, whose headers supply the size and
        // the name.
        int responseCode = conn.getResponseCode();
        if (responseCode != 200) {
            throw new Exception("请求失败，响应码：" + responseCode);
        }

        // 获取文件总大小
        fileTotalSize = conn.getContentLengthLong();

        // 解析文件名
        this.fileName = baseName(parseFileNameFromHeader(conn));
        // The header name has already been cut down to its last path part; if nothing usable
        // remains, the name comes from the URL.
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = getFallbackFileName(downloadUrl);
        }

        // 通过getDirPath获取最终文件
        this.finalFile = fileSystem.getDirPath(fileName, FileSystem.NEW_DIR_VIDEO_NAME);

        conn.disconnect();
    }

    // 合并所有分块
    private void mergeBlocks() throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(finalFile, "rw")) {
            // 截断同名旧文件，避免残留尾部字节
            raf.setLength(0);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;

            // Block i holds the i-th consecutive range, so copying blocks 0 to 3 in sequence
            // rebuilds the original byte order.
            for (int i = 0; i < THREAD_COUNT; i++) {
                File blockFile = new File(tempDir, "block_" + i);
                // A missing block throws, and download then skips cleanup, leaving the temp
                // directory in place.
                if (!blockFile.exists()) {
                    throw new Exception("分块文件" + i + "不存在");
                }
                try (FileInputStream fis = new FileInputStream(blockFile)) {
                    while ((len = fis.read(buffer)) != -1) {
                        raf.write(buffer, 0, len);
                    }
                }
            }
        }
        Log.e(TAG, "文件合并完成，大小：" + finalFile.length() + "字节");
    }

    // 清理临时目录
    private void deleteTempDir() {
        if (tempDir == null || !tempDir.exists()) return;
        // Files go first because File.delete does not remove a non-empty directory; failed
        // deletions are ignored.
        File[] files = tempDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        tempDir.delete();
    }

    // 只保留文件名本身，去掉其中的目录部分
    private String baseName(String name) {
        if (name == null) return null;
        // File.getName keeps only the text after the last separator, so a header value like
        // ../x/a.mp4 becomes a.mp4, and . or .. count as no name.
        String base = new File(name).getName().trim();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) return null;
        return base;
    }

    // 兜底文件名：从URL截取，找不到时使用时间戳
    private String getFallbackFileName(String downloadUrl) {
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            return "default_video_" + System.currentTimeMillis() + ".mp4";
        }
        // 按分隔符拆分，找到.mp4结尾的部分
        String[] parts = downloadUrl.split("[/?&]");
        // Example: a URL ending in /v/clip.mp4?t=1 splits into parts including clip.mp4 and t=1,
        // and clip.mp4 is chosen; with no part ending in .mp4 the timestamped default is kept.
        String fallbackName = "default_video_" + System.currentTimeMillis() + ".mp4";
        for (String part : parts) {
            if (part.endsWith(".mp4")) {
                fallbackName = part;
                break;
            }
        }
        return fallbackName;
    }

    // 从Header解析文件名
    private String parseFileNameFromHeader(HttpURLConnection conn) {
        // Returns null when the header is absent or neither pattern matches, which sends the
        // caller to the URL fallback.
        String contentDisp = conn.getHeaderField("Content-Disposition");
        if (contentDisp == null || contentDisp.isEmpty()) return null;

        // UTF-8编码文件名优先
        Pattern utf8Pattern = Pattern.compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE);
        // The filename* form is tried first and percent-decoded; URLDecoder also turns plus signs
        // into spaces, and no .mp4 suffix is added on this path.
        Matcher utf8Matcher = utf8Pattern.matcher(contentDisp);
        if (utf8Matcher.find()) {
            try {
                return URLDecoder.decode(utf8Matcher.group(1), StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                Log.e(TAG, "解析UTF-8文件名失败：", e);
            }
        }

        // 常规filename解析
        Pattern regularPattern = Pattern.compile("filename=([^;]+)", Pattern.CASE_INSENSITIVE);
        // This pattern does not match the filename* form, since the asterisk sits between filename
        // and the equals sign.
        Matcher regularMatcher = regularPattern.matcher(contentDisp);
        if (regularMatcher.find()) {
            String name = regularMatcher.group(1).replace("\"", "").trim();
            // Example: filename="report" gives report.mp4, while a name already ending in .mp4 is
            // kept as it is.
            if (!name.endsWith(".mp4")) name += ".mp4"; 
            return name;
        }

        return null;
    }

    // 下载线程（负责下载单个分块）
    private class DownloadThread implements Runnable {
        private int threadId;
        private long start; // 分块起始位置
        private long end; // 分块结束位置

        public DownloadThread(int threadId, long start, long end) {
            this.threadId = threadId;
            this.start = start;
            this.end = end;
        }

        /**
         * Writes its range to block_<threadId> in the temp directory; any failure sets
         * blockFailed, and the latch is counted down in every case.
         */
        @Override
        public void run() {
            InputStream is = null;
            RandomAccessFile raf = null;
            HttpURLConnection conn = null;

            try {
                // 1. 创建分块文件
                File blockFile = new File(tempDir, "block_" + threadId);
                raf = new RandomAccessFile(blockFile, "rw");

                // 2. 发送带Range的请求（分块下载）
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Range", "bytes=" + start + "-" + end); // 关键：Range头
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                conn.setRequestProperty("Connection", "keep-alive");

                int responseCode = conn.getResponseCode();
                // A 200 would mean the server ignored the Range header and sent the whole file, so
                // only 206 Partial Content is accepted.
                if (responseCode != 206) { 
                    Log.e(TAG, "线程" + threadId + "分块请求失败，响应码：" + responseCode);
                    blockFailed = true;
                    return;
                }

                // 3. 读取分块数据并写入文件
                is = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                long downloadedSize = 0;
                // Range ends are inclusive, hence the +1; for example, 0 to 1023 is 1024 bytes.
                long totalBlockSize = end - start + 1; // 分块总大小
                long lastProgressTime = System.currentTimeMillis();

                while ((len = is.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                    downloadedSize += len;

                    // 打印分块进度
                    long currentTime = System.currentTimeMillis();
                    // Logs progress at most about once per second; for example, 512 KB of a 2 MB
                    // block logs 25.00%.
                    if (currentTime - lastProgressTime > 1000) {
                        double progress = (double) downloadedSize / totalBlockSize * 100;
                        Log.e(TAG, "线程" + threadId + "进度：" + String.format("%.2f%%", progress));
                        lastProgressTime = currentTime;
                    }
                }

                Log.e(TAG, "线程" + threadId + "下载完成：" + blockFile.getAbsolutePath());
            } catch (Exception e) {
                Log.e(TAG, "线程" + threadId + "下载异常：", e);
                blockFailed = true;
            } finally {
                try {
                    if (is != null) is.close();
                    if (raf != null) raf.close();
                    if (conn != null) conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "线程" + threadId + "关闭资源异常：", e);
                }
                // Counted down in finally so an early return or an exception still releases the
                // waiting download thread.
                countDownLatch.countDown(); // 线程完成，计数减1
            }
        }
    }

    // 文件保存目录工具
    public static class FileSystem {
        public static final String NEW_DIR_VIDEO_NAME = "video";

        /**
         * Creates the directory under /sdcard if missing, without checking whether mkdirs
         * succeeds, and returns the child path without creating the file; an empty fileName yields
         * the directory itself.
         */
        public java.io.File getDirPath(String fileName, String dirName) {
            File dir = new File("/sdcard/" + dirName);
            if (!dir.exists()) dir.mkdirs();
            return new File(dir, fileName);
        }
    }
}
