/*
 * Receives H.264 payload bytes, regroups them into whole packets, appends each body to a file and,
 * once two seconds pass with no new data, closes the file and converts it to MP4 through
 * FileSystem; it also downloads a file over HTTP into app storage. Chunks pass through
 * processReceivedData, which uses isPackage and packageLength as a two-state machine and
 * packageBuffer to hold partial packets, before writeH264Data queues each body on a single I/O
 * thread. Every write cancels and reschedules the closing task, so conversion runs once after a
 * burst ends. Writes are dropped until getH264FileBytes sets a download name. The HTTP download
 * runs on its own thread, names the file from the URL or its first bytes, and reports progress and
 * the result through the callback.
 */
package com.example.uniplugin_jt808;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FileDownloader extends JT808Module {
    private static final String TAG = "FileDownloader";

    /**
     * Used when publishing a downloaded file; when it is null, videos take the Documents branch
     * instead of the gallery branch.
     */
    private Context context;
    /**
     * Path the open stream writes to; ensureOutputStreamOpen compares it with downloadFilePath to
     * decide whether to reopen.
     */
    private File currentFile;
    /**
     * Null whenever no file is open; it is guarded by this object's monitor, which both the write
     * task and the scheduled close take.
     */
    private BufferedOutputStream currentOutputStream;

    private File h264File;

    /**
     * State of the packet reassembly: 1 means no partial packet is held, 2 means packageBuffer
     * holds the start of a packet still waiting for bytes.
     */
    private int isPackage = 1;
    /**
     * Expected size of the current packet, taken as the decoded body length plus 46; 0 means not
     * yet known.
     */
    private int packageLength = 0;

    /**
     * Stays in write mode between calls, so position() is the count of bytes held; appendToBuffer
     * replaces it with a larger buffer when it runs out of room.
     */
    private ByteBuffer packageBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

    private static final int BUFFER_SIZE = 65536;
    private static final int WRITE_BUFFER_SIZE = 65536;

    private String downloadFileName;

    /**
     * The .h4 file that writes append to and that conversion reads from.
     */
    private File downloadFilePath;

    /**
     * Pending close-and-convert task; each write replaces it.
     */
    private ScheduledFuture<?> future;

    private FileSystem fileSystem;

    public FileDownloader() {
        fileSystem = new FileSystem();
    }

    /**
     * Runs the delayed close-and-convert task.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    /**
     * A single thread, so file writes happen in the order writeH264Data was called.
     */
    private ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService processingExecutor = Executors.newFixedThreadPool(2);


    // 状态跟踪
    private long totalWrittenBytes = 0;

    /**
     * Also passes the context to FileSystem.init.
     */
    public void setContext(Context context) {
        this.context = context;
        fileSystem.init(context);
    }

    public void getH264FileBytes(String dowloadFileName) {
        // This log runs before the assignments below, so it shows the path left by any earlier
        // call.
        Log.e(TAG, "dowloadFileName =>" + downloadFilePath +" ===>"+ dowloadFileName);
        this.downloadFileName = dowloadFileName;
        downloadFilePath = fileSystem.getDirPath(downloadFileName + ".h4", fileSystem.NEW_DIR_VIDEO_NAME);
        convertH264ToMp4();
    }

    /**
     * Splits incoming data into packets: a chunk that already holds a whole packet is written at
     * once, otherwise bytes collect in packageBuffer until packageLength is reached.
     */
    private void processReceivedData(byte[] data) {
        long startProcessTime = System.currentTimeMillis();
        // Element 0 of the decoded list is read as a body length and element 1 as the body bytes.
        List<Object> dataInfo = encodePackage(data);
        byte[] bodyBytes = (byte[]) dataInfo.get(1);

        if (isPackage == 1) {
            if (packageLength == 0) {
                int bodyLength = (int) dataInfo.get(0);
                // For example, a decoded length of 954 gives an expected packet of 1000 bytes,
                // which the body bytes are then measured against.
                packageLength = bodyLength + 46;
            }
            // Bytes past packageLength belong to the next packet and are fed back in by the
            // recursive call below.
            if (bodyBytes.length >= packageLength) {

                Log.d(TAG, "Received complete package");
                processCompletePackage(bodyBytes, 0, packageLength);
                int consumed = packageLength;
                // Reset before the rest is fed back in, so the next package reads its own length
                // and keeps whatever state it leaves.
                packageLength = 0;
                isPackage = 1;
                if (bodyBytes.length - consumed > 0) {
                    byte[] nextBuffer = Arrays.copyOfRange(bodyBytes, consumed, bodyBytes.length);
                    processReceivedData(nextBuffer);
                }
            } else {
                // Too short: keep the bytes and wait in state 2 for the rest.
                appendToBuffer(bodyBytes);
                isPackage = 2;
            }
        } else if (isPackage == 2) {
            appendToBuffer(bodyBytes);
            // The packet is cut out only once the held bytes reach the expected size; until then
            // each chunk just adds to the buffer.
            if (packageBuffer.position() >= packageLength) {
                processIncompletePackage();
            }
        }
        Log.d("FileDownloader", "处理数据块耗时: " + (System.currentTimeMillis() - startProcessTime) + "ms");
    }

    /**
     * Grows to the larger of double the capacity and the exact need. For example, with capacity
     * 65536, position 60000 and 10000 new bytes, 5536 remain, so the new capacity is max(131072,
     * 70000) = 131072.
     */
    private void appendToBuffer(byte[] data) {
        if (packageBuffer.remaining() < data.length) {
            int newCapacity = Math.max(
                    packageBuffer.capacity() * 2,
                    packageBuffer.position() + data.length
            );
            ByteBuffer newBuffer = ByteBuffer.allocateDirect(newCapacity);
            // flip exposes bytes 0 to position for reading, so put copies only the held bytes, and
            // the new buffer stays in write mode just after them.
            packageBuffer.flip();
            newBuffer.put(packageBuffer);
            packageBuffer = newBuffer;
        }
        packageBuffer.put(data);
    }

    /**
     * Handles a buffered packet that has reached its expected size, writes its body for channels 0
     * to 2, and carries any extra bytes over as the start of the next packet.
     */
    private void processIncompletePackage() {
        long startProcessTime = System.currentTimeMillis();

        // 1. 将Buffer切换到读模式
        packageBuffer.flip();

        // 2. 读取完整包数据
        byte[] fullPackage = new byte[packageLength - 23];
        // Takes packageLength minus 23 bytes from the front; anything after them is treated below
        // as the next packet's start.
        packageBuffer.get(fullPackage);

        // 3. 解析数据
        List<Object> dataInfo = encodePackage(fullPackage);
        byte[] dataBodyBytes = (byte[]) dataInfo.get(1);

        // Element 2 is read as a byte array whose first byte is logged as the channel, and element
        // 3 as a stream type; only channel values 0, 1 and 2 lead to a write.
        byte[] bytes = (byte[]) dataInfo.get(2);
        byte value = bytes[0];
        if (value == 0 || value == 1 || value == 2) {
            int streamType = (int) dataInfo.get(3);
            writeH264Data(dataBodyBytes);
            Log.d(TAG, "streamType => " + streamType + ", channel =>" + value);
        }

        // 4. 处理剩余数据
        int remaining = packageBuffer.remaining();
        // Leftover bytes go back to the front of the cleared buffer and are decoded once to learn
        // the next packet's length, so the state machine continues with them as a partial packet.
        if (remaining > 0) {
            byte[] remainingBytes = new byte[remaining];
            packageBuffer.get(remainingBytes);

            // 5. 清空Buffer，准备新数据
            packageBuffer.clear();

            // 6. 将剩余数据重新放入Buffer（新缓冲区是空的，直接put）
            packageBuffer.put(remainingBytes);

            // 7. 更新下一个包的长度
            List<Object> nextPackageInfo = encodePackage(remainingBytes);
            int newBodyLength = (int) nextPackageInfo.get(0);
            packageLength = newBodyLength + 46;
        } else {
            // 没有剩余数据，清空Buffer和packageLength
            packageBuffer.clear();
            packageLength = 0;
        }

        // 处理粘包
        if (packageBuffer.position() > 0) {
            isPackage = 2;
        } else {
            isPackage = 1;
        }

        Log.d("FileDownloader", "处理不完整包耗时: " + (System.currentTimeMillis() - startProcessTime) + "ms");
    }
    /**
     * Copies length bytes from offset, decodes them again and writes element 1 of the result, with
     * no channel check, unlike processIncompletePackage.
     */
    private void processCompletePackage(byte[] buffer, int offset, int length) {
        byte[] completePackage = Arrays.copyOfRange(buffer, offset, offset + length);
        List<Object> dataInfo = encodePackage(completePackage);
        byte[] bodyBytes = (byte[]) dataInfo.get(1);
        writeH264Data(bodyBytes);
    }

    /**
     * Queues the bytes for appending to the .h4 file and pushes the close-and-convert step two
     * seconds past this call.
     */
    public void writeH264Data(byte[] dataBytes) {
        long writeStartTime = System.currentTimeMillis();
        // With no name there is no target file, so the data is dropped and no conversion is
        // scheduled.
        if (downloadFileName == null || downloadFileName.isEmpty()) {
            return;
        }

        // 累加数据大小
        totalWrittenBytes += dataBytes.length;
        Log.d(TAG, String.format("写入H264数据: +%.2f KB, 累计: %.2f MB",
                dataBytes.length / 1024.0, totalWrittenBytes / (1024.0 * 1024)));

        // cancel(false) lets a close already running finish and drops only a task still waiting,
        // so a steady stream of calls keeps postponing conversion.
        if (future != null) {
            future.cancel(false);
        }

        // The caller does not wait for the disk; the single I/O thread performs the writes in call
        // order.
        ioExecutor.submit(() -> {
            // Holding the lock keeps the scheduler's close from nulling the stream mid-write.
            synchronized (FileDownloader.this) {
                try {
                    ensureOutputStreamOpen();
                    currentOutputStream.write(dataBytes);
                } catch (IOException e) {
                    Log.e(TAG, "写入H.264数据失败", e);
                }
            }
        });


        // Runs only if no further write arrives within 2 seconds; a write queued after this close
        // reopens the file in append mode.
        future = scheduler.schedule(() -> {
            try {
                closeOutputStream();
                Log.e(TAG, String.format("H264数据接收完成，总大小: %.2f MB", totalWrittenBytes / (1024.0 * 1024)));
                convertH264ToMp4();
            } catch (Exception e) {
                Log.e(TAG, "Error converting H.264 to MP4: " + e.getMessage(), e);
            }
        }, 2, TimeUnit.SECONDS);

        Log.d("FileDownloader", "writeH264Data耗时: " + (System.currentTimeMillis() - writeStartTime) + "ms");
    }

    /**
     * Opens a 64 KiB buffered stream in append mode when none is open or the target path changed,
     * closing the old stream first so its buffer is flushed; appending keeps bytes already in the
     * file.
     */
    private synchronized void ensureOutputStreamOpen() throws IOException {
        if (currentOutputStream == null || !downloadFilePath.equals(currentFile)) {
            closeOutputStream();
            currentFile = downloadFilePath;
            currentOutputStream = new BufferedOutputStream(
                    new FileOutputStream(currentFile, true),
                    WRITE_BUFFER_SIZE
            );
        }
    }

    /**
     * The finally clears the field even when flush or close throws, so the next write opens a
     * fresh stream.
     */
    private synchronized void closeOutputStream() {
        if (currentOutputStream != null) {
            try {
                currentOutputStream.flush();
                currentOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "关闭输出流失败", e);
            } finally {
                currentOutputStream = null;
            }
        }
    }
    /**
     * Returns quietly when no name is set and logs any conversion failure instead of throwing, so
     * callers on the scheduler thread never see an exception.
     */
    private void convertH264ToMp4() {
        long startConvertTime = System.currentTimeMillis();

        // 验证参数
        if (downloadFileName == null || downloadFileName.isEmpty()) {
            return;
        }

        try {
            // 确定源文件和目标文件路径
            // For example, the name "abc" reads "abc.h4" and writes ".../abc.mp4" in the video
            // directory.
            String outputPath = fileSystem.getDirVideoPath(fileSystem.NEW_DIR_VIDEO_NAME).getAbsolutePath() + "/" + downloadFileName + ".mp4";

            // 调用 FileSystem 类的方法进行转换
            fileSystem.h264DataToMp4(downloadFilePath, outputPath);

            Log.d(TAG, "H.264转MP4耗时: " + (System.currentTimeMillis() - startConvertTime) + "ms");
        } catch (Exception e) {
            Log.e(TAG, "Error converting H.264 to MP4: " + e.getMessage(), e);
        }
    }

    /**
     * Runs on a new thread and returns at once; every outcome, including failure, is reported only
     * through callback.onComplete.
     */
    public void downloadNewWorkVideoFile(String dowloadFileUrl, Simba.newWorkCallback callback) throws IOException {
        Log.e(TAG, "dowloadFileUrl =>" + dowloadFileUrl);
        new Thread(() -> {
            // One object serves every callback, so keys put earlier, such as progress, remain in
            // later messages.
            JSONObject data = new JSONObject();
            File downloadTempFile = null;
            File finalSaveFile = null;

            try {
                URL url = new URL(dowloadFileUrl);

                // 解析文件名
                String fileName = parseFileName(url);
                // parseFileName returns null only when it throws, for example on a malformed
                // percent escape.
                if (fileName == null) {
                    Log.e(TAG, "无法生成文件名，下载中止");
                    data.put("code", "500");
                    data.put("msg", "fail");
                    callback.onComplete(data);
                    return;
                }
                Log.e(TAG, "fileName =>" + fileName);

                // 下载到临时目录
                String tempFileName = "download_" + System.currentTimeMillis() + ".tmp";
                // A timestamped temporary name keeps a partial download apart from the final name
                // until it is complete.
                downloadTempFile = fileSystem.getDirPath(tempFileName, fileSystem.NEW_DIR_FILE_NAME);

                if (downloadTempFile == null) {
                    throw new IOException("无法创建下载临时文件");
                }

                // 执行下载
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // 60 s to connect and up to 10 minutes of silence between reads before a timeout.
                connection.setConnectTimeout(60_000);
                connection.setReadTimeout(600_000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                Log.e(TAG, "HTTP响应码 =>" + responseCode);

                // Any status other than 200, such as 206 or 404, is reported as failure before any
                // body is read.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    data.put("code", "500");
                    data.put("msg", "fail");
                    callback.onComplete(data);
                    connection.disconnect();
                    return;
                }

                // This is -1 when the server sends no length; then no progress is sent and the
                // completeness check is skipped.
                long contentLength = connection.getContentLengthLong();
                System.out.println("文件大小：" + contentLength + " 字节");

                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(downloadTempFile)) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalBytesRead = 0;
                    long lastProgressTime = 0;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        // 进度更新(限频)
                        if (contentLength > 0) {
                            long now = System.currentTimeMillis();
                            // At most one progress callback per 100 ms; the first read always
                            // reports, since lastProgressTime starts at 0.
                            if (now - lastProgressTime >= 100) {
                                // Rounds to two decimals: 1 of 3 bytes gives 33.333…, times 100 is
                                // 3333.33, rounded to 3333, then 33.33.
                                double progress = Math.round(((double) totalBytesRead / contentLength * 100) * 100) / 100.0;
                                data.put("code", "200");
                                data.put("progress", progress);
                                data.put("msg", String.format(Locale.ENGLISH, "下载中 %.2f%%", progress));
                                callback.onComplete(data);
                                lastProgressTime = now;
                            }
                        }
                    }

                    // 验证完整性
                    if (contentLength > 0 && totalBytesRead < contentLength) {
                        // A short body with a known length is thrown as an error, so the catch
                        // below removes the temporary file.
                        throw new IOException(String.format(
                                Locale.ENGLISH,
                                "下载不完整(服务器提前断开): %d/%d 字节",
                                totalBytesRead, contentLength
                        ));
                    }
                } finally {
                    connection.disconnect();
                }

                // 检测文件格式
                String actualExtension;
                // This must use the same extension test as parseFileName. Otherwise the choice
                // of name and extension below gets out of step with how the name was made.
                boolean hasUrlExtension = hasUrlExtension(url);

                // With an extension in the URL the name is kept and its extension decides the
                // folder; a name ending in a bare dot gives an empty extension and falls back to
                // mp4.
                if (hasUrlExtension) {
                    actualExtension = getExtension(fileName);
                    if (actualExtension == null || actualExtension.isEmpty()) {
                        actualExtension = "mp4"; // 默认视频格式
                    }
                } else {
                    // Without one the name was generated, so the type comes from the file's first
                    // bytes.
                    actualExtension = detectMediaFileExtension(downloadTempFile);
                    if (actualExtension == null) {
                        actualExtension = "mp4"; // 默认视频格式
                    }
                }

                // 确定保存位置并调整文件名
                String saveDir;
                boolean isVideoAlbum = isAlbumVideo(actualExtension);
                // Only mp4, mov and m4v go to the video directory; every other type goes to the
                // file directory.
                saveDir = isVideoAlbum ? fileSystem.NEW_DIR_VIDEO_NAME : fileSystem.NEW_DIR_FILE_NAME;

                // 确保文件名扩展名正确
                if (!hasUrlExtension) {
                    // Swaps the generated .mp4 ending for the detected one, so video_42_123.mp4
                    // becomes video_42_123.flv for an FLV body.
                    int dotIndex = fileName.lastIndexOf('.');
                    String nameWithoutExt = (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;
                    fileName = nameWithoutExt + "." + actualExtension;
                }

                // 准备最终保存路径
                finalSaveFile = fileSystem.getDirPath(fileName, saveDir);
                if (finalSaveFile == null) {
                    throw new IOException("无法创建保存路径");
                }

                Log.e(TAG, "识别文件类型 =>" + actualExtension + "，保存目录 =>" + saveDir + "，savePath =>" + finalSaveFile);

                // 删除同名旧文件
                fileSystem.deleteFile(fileName, saveDir);
                // Anything still at the path after FileSystem.deleteFile is removed here so the
                // rename does not meet an existing target.
                if (finalSaveFile.exists() && !finalSaveFile.delete()) {
                    Log.w(TAG, "删除旧文件失败: " + finalSaveFile);
                }

                // 移动文件
                if (!downloadTempFile.renameTo(finalSaveFile)) {
                    // 重命名失败时改为复制
                    copyFile(downloadTempFile, finalSaveFile);
                }

                // 清理临时文件
                if (downloadTempFile.exists() && !downloadTempFile.delete()) {
                    Log.w(TAG, "临时文件清理失败: " + downloadTempFile);
                }

                // 保存到系统相册/公共目录
                boolean addSuccess = false;

                // A video with a context succeeds only when the gallery insert returns non-null;
                // other files count as success whatever the Documents call returns; a missing file
                // fails.
                if (finalSaveFile.exists()) {
                    if (isVideoAlbum && context != null) {
                        // 视频添加到系统相册
                        addSuccess = fileSystem.addVideoToGallery(context, finalSaveFile) != null;
                        Log.e(TAG, "下载完成并已添加到系统相册: " + finalSaveFile.getName());
                    } else {
                        // 其他文件添加到公共Documents
                        Uri uri = fileSystem.addFileToDocuments(context, finalSaveFile);
                        Log.e(TAG, "下载完成，已保存到 " + saveDir + ": " + finalSaveFile.getName() +
                                    (uri != null ? "（公共目录）" : "（仅私有目录）"));
                        addSuccess = true;
                    }
                }

                // 构建响应数据
                if (addSuccess) {
                    data.put("code", "200");
                    data.put("progress", 100.0);
                    data.put("msg", "success");
                } else {
                    data.put("code", "500");
                    data.put("msg", "fail");
                }
                callback.onComplete(data);

            } catch (Exception e) {
                Log.e(TAG, "网络下载异常 =>" + e.getMessage(), e);

                // 异常处理:删除所有相关文件
                try {
                    // finalSaveFile is set only after the body is fully read, so an earlier
                    // failure removes just the temporary file.
                    if (downloadTempFile != null && downloadTempFile.exists()) {
                        downloadTempFile.delete();
                        Log.e(TAG, "已删除下载失败的临时文件: " + downloadTempFile.getName());
                    }
                    if (finalSaveFile != null && finalSaveFile.exists()) {
                        finalSaveFile.delete();
                        Log.e(TAG, "已删除下载失败的半截文件: " + finalSaveFile.getName());
                    }
                } catch (Exception cleanupEx) {
                    Log.e(TAG, "清理半截文件失败 =>" + cleanupEx.getMessage());
                }

                data.put("code", "500");
                data.put("msg", "fail");
                callback.onComplete(data);
            }
        }).start();
    }

    /**
     * 检查URL是否包含文件扩展名
     */
    private boolean hasUrlExtension(URL url) {
        // Applies the same decode and baseName steps as parseFileName. A last segment of ".."
        // contains a dot but baseName turns it into "", so it counts as no extension.
        try {
            String filePath = url.getPath();
            String lastSegment = filePath.substring(filePath.lastIndexOf('/') + 1);
            lastSegment = baseName(URLDecoder.decode(lastSegment, "UTF-8"));
            return lastSegment.length() > 0 && lastSegment.contains(".");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 识别媒体文件格式（支持 MP4/MOV/音频）
     */
    private String detectMediaFileExtension(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        try (InputStream is = new FileInputStream(file)) {
            byte[] header = new byte[16];
            // One read may return fewer than 16 bytes, or -1 for an empty file, so each test
            // checks bytesRead first, and the order of tests decides ties.
            int bytesRead = is.read(header);

            // ===== MP4/MOV 系列 (ftyp box) =====
            if (bytesRead >= 12 &&
                header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p') {
                // MOV (QuickTime)
                if (header[8] == 'q' && header[9] == 't' && header[10] == ' ' && header[11] == ' ') {
                    // In ISO media files the ftyp tag sits at bytes 4 to 7 and the brand at 8 to
                    // 11; any brand not listed here falls back to mp4.
                    return "mov";
                }
                // M4V (Apple TV)
                if (header[8] == 'M' && header[9] == '4' && header[10] == 'V') {
                    return "m4v";
                }
                // M4A (音频)
                if (header[8] == 'M' && header[9] == '4' && (header[10] == 'A' || header[10] == 'B')) {
                    return "m4a";
                }
                // 默认视频
                return "mp4";
            }

            // ===== WAV 音频 (RIFF....WAVE) =====
            if (bytesRead >= 12 &&
                header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F') {
                // WAV
                if (header[8] == 'W' && header[9] == 'A' && header[10] == 'V' && header[11] == 'E') {
                    return "wav";
                }
                // AVI
                if (header[8] == 'A' && header[9] == 'V' && header[10] == 'I' && header[11] == ' ') {
                    // A RIFF file that is neither WAVE nor AVI falls through to the later tests.
                    return "avi";
                }
            }

            // ===== MP3 音频 (ID3 或 帧头) =====
            if ((bytesRead >= 3 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') ||
                (bytesRead >= 2 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xE0) == 0xE0)) {
                // The second form is an MPEG audio frame sync: all eight bits of the first byte
                // and the top three bits of the second set.
                return "mp3";
            }

            // ===== FLV 视频 =====
            if (bytesRead >= 3 && header[0] == 'F' && header[1] == 'L' && header[2] == 'V') {
                return "flv";
            }

            // ===== Matroska/MKV 视频 (0x1A 0x45 0xDF 0xA3) =====
            if (bytesRead >= 4 &&
                (header[0] & 0xFF) == 0x1A && (header[1] & 0xFF) == 0x45 &&
                (header[2] & 0xFF) == 0xDF && (header[3] & 0xFF) == 0xA3) {
                return "mkv";
            }

            // ===== TS 视频 (0x47 同步字节) =====
            if (bytesRead >= 1 && (header[0] & 0xFF) == 0x47) {
                // Only the first byte is tested, so any file starting with 0x47 is reported as ts;
                // the more specific tests therefore come first.
                return "ts";
            }

            // ===== H.264 裸流 (NAL 单元起始码) =====
            if (bytesRead >= 5 &&
                header[0] == 0x00 && header[1] == 0x00 &&
                (header[2] == 0x01 || (header[2] == 0x00 && header[3] == 0x01))) {
                // Matches a 00 00 01 or 00 00 00 01 start code, though at least five bytes must
                // have been read.
                return "h264";
            }

            return null;
        } catch (IOException e) {
            Log.e(TAG, "识别文件格式失败 =>" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 文件复制工具方法
     */
    private void copyFile(File source, File dest) throws IOException {
        // Overwrites dest rather than appending; both streams close through try-with-resources
        // even when a write throws.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        }
    }

    /**
     * 从文件名提取扩展名
     */
    private String getExtension(String filename) {
        // Lowercases the part after the last dot: "Clip.MP4" gives "mp4", while "clip", "clip."
        // and null give "".
        if (filename == null) return "";
        int dotIndex = filename.lastIndexOf('.');
        return (dotIndex >= 0 && dotIndex < filename.length() - 1)
            ? filename.substring(dotIndex + 1).toLowerCase(Locale.ENGLISH)
            : "";
    }

    /**
     * 判断是否应该保存到系统相册（视频文件）
     */
    private boolean isAlbumVideo(String extension) {
        // Case-sensitive, which works because getExtension and detectMediaFileExtension both
        // return lowercase text.
        return "mp4".equals(extension) || "mov".equals(extension) || "m4v".equals(extension);
    }

    /**
     * 解析URL中的文件名
     */
    private String parseFileName(URL url) {
        // A last path segment with a dot is used as is; otherwise a name is built. For the path
        // /api/get with query taskId=42 the segment "get" has no dot, so the result is video_42_
        // followed by the current milliseconds and .mp4.
        try {
            // 从URL路径提取文件名
            String filePath = url.getPath();
            String lastSegment = filePath.substring(filePath.lastIndexOf('/') + 1);

            // 检查是否包含文件扩展名
            lastSegment = baseName(URLDecoder.decode(lastSegment, "UTF-8"));
            if (lastSegment.length() > 0 && lastSegment.contains(".")) {
                return lastSegment;
            }

            // 从查询参数中提取taskId，生成文件名
            String taskId = "";
            // Only the first parameter named exactly taskId is used; without one the name becomes
            // video__ followed by the time and .mp4.
            String query = url.getQuery();
            if (query != null) {
                for (String param : query.split("&")) {
                    int pos = param.indexOf('=');
                    if (pos > 0 && "taskId".equals(param.substring(0, pos))) {
                        // baseName keeps a value such as ../x from adding directories, leaving
                        // just x.
                        taskId = baseName(URLDecoder.decode(param.substring(pos + 1), "UTF-8"));
                        break;
                    }
                }
            }

            // 生成文件名：video_{taskId}_{timestamp}.mp4
            return "video_" + taskId + "_" + System.currentTimeMillis() + ".mp4";
        } catch (Exception e) {
            Log.e(TAG, "解析文件名失败 =>" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 取名称的最后一段（去掉目录部分）
     */
    private String baseName(String name) {
        // Keeps the text after the last / or \: "dir\a.mp4" gives "a.mp4", and a name with neither
        // gives max(-1, -1) + 1 = 0, the whole name.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return (".".equals(base) || "..".equals(base)) ? "" : base;
    }
}
