/*
 * Manages the app's MDVR storage tree and moves files between it, shared storage and the system
 * media store. Most methods read the shared context field and return null, false or nothing while
 * it is unset, so onCreate, init or checkPermissions must run before them. Plain files such as
 * logs and videos go under the app-specific Documents/MDVR folder through java.io. The file
 * subfolder, gallery videos and copied documents go through MediaStore entries, which on Android
 * 10+ are inserted as pending, written and then made visible. Picked files are read as UTF-8 with
 * a GBK fallback, and H.264 recordings are remuxed by FFmpegKit and then published to the gallery.
 */
package com.example.uniplugin_jt808;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * FileSystem类，用于文件系统操作，包括目录创建、文件读写、权限请求等功能
 */
public class FileSystem extends AppCompatActivity {

    private static final int REQUEST_CODE_PERMISSION = 100;
    private static final String TAG = "FileSystem";
    /**
     * Root folder name shared by the app-specific paths (getExternalFilesDir) and the
     * shared-storage relative paths built for MediaStore.
     */
    private static final String NEW_DIR_NAME         = "MDVR";

    /**
     * These public names act as routing keys: writeFile and deleteFile compare childDir against
     * them with equals, so changing a value changes which branch a caller's childDir takes.
     */
    public  String NEW_DIR_FILE_NAME       = "file";
    public  String NEW_DIR_VIDEO_NAME       = "videos";
    public  String NEW_DIR_LOGS_NAME       = "logs";

    /**
     * Reported as fileName in every successful readSAFFile result, whatever file the user actually
     * picked.
     */
    final String FILE_NAME = "UserCfg.ini";
    final String FILE_NAME2 = "UserCfg";

    /**
     * Shared by nearly every method; set by onCreate, init or checkPermissions, whichever ran
     * last.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
    }
    /**
     * Fields run from year down to second, joined by underscores with no spaces or colons, so the
     * result can be used inside a file name.
     */
    public String getNowDate()
    {
        String pattern = "yyyy_MM_dd_HH_mm_ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Needed when the object is created with new rather than launched as an activity, since
     * onCreate then never runs and context stays null.
     */
    public void init(Context context){
        this.context=context;
    }
    /**
     * Stores the context as a side effect, so it can stand in for init.
     */
    public boolean checkPermissions(Context context){
        this.context=context;
        // Android 10 is the first version where these storage paths need no storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped Storage：SAF/Document/MediaStore/app-specific 目录不要求 WRITE_EXTERNAL_STORAGE。
            // 旧 Android 仍做权限检查。
            return true;
        }
        // 检查权限
        return  ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * On Android 10+ nothing is requested; below that, the permission dialog is shown with `this`
     * as the activity, so the result arrives with request code PERMISSION_REQUEST_CODE.
     */
    public void requestPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 不申请 READ/WRITE_EXTERNAL_STORAGE：
            // app 的文件语义只使用 SAF、MediaStore 或 getExternalFilesDir。
            return;
        }else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }
    private static final int PERMISSION_REQUEST_CODE = 1;
    // 创建新目录（如果不存在）
    public void createDir() {
        if (context==null) return;
        // getExternalFilesDir returns null when external storage is unavailable, which is why each
        // caller checks it before building paths.
        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (externalDir == null) return;
        File parentDir=new File(externalDir, NEW_DIR_NAME);
        writeDir(parentDir,NEW_DIR_VIDEO_NAME);
        writeDir(parentDir,NEW_DIR_FILE_NAME);
        writeDir(parentDir,NEW_DIR_LOGS_NAME);
    }
    /**
     * mkdirs also creates a missing MDVR parent, so createDir needs no separate step for it.
     */
    private void writeDir(File parentDir,String childDir){
        File newDir = new File(parentDir, childDir);
        if (!newDir.exists()) {
            newDir.mkdirs();
        }
    }
    // 获取视频路径
    public File getDirVideoPath(String fileName) {
        // Resolves fileName directly under MDVR, not under any of its subfolders, and creates no
        // directory; only the path is built.
        if (context==null) return null;
        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (externalDir == null) return null;
        File parentDir=new File(externalDir, NEW_DIR_NAME);
        return new File(parentDir,fileName);
    }
    // 获取某目录下的某文件的路径
    public File getDirPath(String fileName,String childDir) {
        // Unlike getDirVideoPath this creates the child folder when absent, so the caller can open
        // the returned path for writing at once; the file itself is not created.
        if (context==null) return null;
        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (externalDir == null) return null;
        File parentDir=new File(externalDir, NEW_DIR_NAME);
        File newDir = new File(parentDir,childDir);
        if (!newDir.exists()) {
            newDir.mkdirs();
        }
        return new File(newDir,fileName);
    } // getDirPath
    //追加写入字节 true 表示追加   false 覆盖写入
    public double writeByteFilePath(File file, byte[] fileContents,Boolean append) {
        //创建输出流
        try (FileOutputStream out = new FileOutputStream(file, append);
            //创建缓存流 32K   默认8K  这里设置32K
            BufferedOutputStream bufferDataOut = new BufferedOutputStream(out, 1024 * 32)) {
            //写入缓存流
            bufferDataOut.write(fileContents);
            //刷新缓冲区
            bufferDataOut.flush();
        } catch (IOException e) {
            // The failure is only logged; the method still returns the size of whatever is on
            // disk, or -1 when nothing was created.
            Log.e(TAG, "write file error ->" + e);
        }
        return getFileSize(file);
    }
    /**
     * Returns the length in bytes as a double, or -1 for null, a missing path or a directory, so
     * callers can tell "absent" from an empty file (0).
     */
    public double getFileSize(File file) {
        double res = -1;
        if (file != null && file.exists() && file.isFile()) {
            res = file.length();
        }
        return res;
    }
    /**
     * Writes one text entry into shared Documents/MDVR/childDir through MediaStore and returns its
     * content Uri, or null on any failure. The text is encoded with the platform default charset.
     * The caller's retryCount bounds the fallback-name recursion.
     */
    public Uri writeGBKFile(String fileName, String fileContents, String childDir, Boolean append, int retryCount) {
        // 通过 MediaStore 写入 file 子目录的配置文件（UserCfg.ini 等）。
        if (context == null) {
            Log.e(TAG, "writeGBKFile: context 为空，无法写入");
            return null;
        }
        try {
            // 相对路径（MediaStore 不需要完整路径）
            String relativePath = Environment.DIRECTORY_DOCUMENTS + "/" + NEW_DIR_NAME + "/" + childDir + "/";

            // On Android 10+ the entry is located by display name plus relative path; below that
            // only the absolute DATA path identifies it, which is why the two branches build
            // different values and queries.
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
            // Android 10 以下没有 RELATIVE_PATH / IS_PENDING：DATA 指向公共 Documents 目录下的文件
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (scoped) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // IS_PENDING 1 keeps the new entry hidden from other apps until it is cleared at
                // the end. If the write fails, a new entry is deleted rather than left half-written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                File publicFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), NEW_DIR_NAME + "/" + childDir + "/" + fileName);
                publicFile.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, publicFile.getAbsolutePath());
            }

            Uri collection = MediaStore.Files.getContentUri("external");
            // 同名文件已存在时复用该条目：append 为 true 时追加，否则覆盖
            Uri uri = null;
            // Same-name lookup: with fileName UserCfg.ini and childDir file, the scoped query
            // matches DISPLAY_NAME UserCfg.ini and RELATIVE_PATH Documents/MDVR/file/, and the
            // first row's _ID is turned into the entry Uri.
            String where = scoped ? MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?" : MediaStore.MediaColumns.DATA + "=?";
            String[] whereArgs = scoped ? new String[]{fileName, relativePath} : new String[]{values.getAsString(MediaStore.MediaColumns.DATA)};
            try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID}, where, whereArgs, null)) {
                if (cursor != null && cursor.moveToFirst()) uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
            // Remembered so that later cleanup deletes only an entry this call inserted, never a
            // pre-existing one.
            boolean existing = uri != null;
            if (!existing) uri = resolver.insert(collection, values);
            if (uri == null) {
                Log.e(TAG, "MediaStore 插入失败");
                return null;
            }

            // "wa" appends and is chosen only when the entry already existed and append is TRUE;
            // every other case, including a null append, opens with "wt", which truncates. For a
            // new entry both modes give the same result.
            try (OutputStream out = resolver.openOutputStream(uri, existing && Boolean.TRUE.equals(append) ? "wa" : "wt")) {
                if (out != null) {
                    // A null stream is skipped silently, and the method still reports success.
                    out.write(fileContents.getBytes());
                    out.flush();
                }
            } catch (IOException e) {
                // On a failed write a new entry is removed and the call recurses under the name
                // UserCfg_N.ini, whatever fileName was passed. Empty content is not retried, and
                // retryCount stops at 10, so there are at most 11 attempts.
                if (!existing) resolver.delete(uri, null, null);  // 清理失败文件
                Log.e(TAG, "写入 MediaStore 失败，尝试备用文件名", e);
                // 写入失败时使用备用文件名重试
                if (fileContents.length() > 0 && retryCount < 10) {  // 最多重试10次，避免无限循环
                    String alternativeFileName = "UserCfg_" + (retryCount + 1) + ".ini";
                    return writeGBKFile(alternativeFileName, fileContents, childDir, append, retryCount + 1);
                }
                return null;
            }

            // 完成：清除 IS_PENDING
            if (scoped) {
                // For an entry that already existed the pending flag was never set by this call,
                // so this update just writes 0 again.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }

            Log.i(TAG, "配置文件导出成功 → Documents/" + NEW_DIR_NAME + "/" + childDir + "/" + fileName);
            return uri;
        } catch (Exception e) {
            Log.e(TAG, "writeGBKFile 异常", e);
            return null;
        }
    }

    /**
     * 向指定的 Uri 追加内容（需配合 writeGBKFile 返回的 uri）
     */
    public boolean appendGBKFile(Uri uri, String content) {
        // Requires a Uri this app can write, such as one returned by writeGBKFile; the content is
        // added at the end with "wa" and encoded with the platform default charset.
        if (context == null || uri == null) return false;
        try {
            try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wa")) {
                if (out != null) {
                    out.write(content.getBytes());
                    out.flush();
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "appendGBKFile 异常", e);
            return false;
        }
    }

    /**
     * 写入日志到 logs 目录
     */
    public void logInfo(String logInfo) {
        // Each call appends one line to the log file for the current day, so all entries of one
        // day share a file.
        if (context==null) return;
        createDir();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1; // 月份从0开始，所以要加1
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Components are not zero-padded: month 3, day 7 at 9:05:02 gives a name ending -3-7.log
        // and a time part 9:5:2.
        String times = year + "-" + month + "-" + day;
        String nowTime = times + " " + hour + ":" + minute + ":" + second;

        String content = nowTime + "  " + logInfo + "\n";

        // 使用自定义文件路径
        File file = getDirPath(times + ".log", NEW_DIR_LOGS_NAME);
        // createDir and getDirPath both return early when the app-specific directory is
        // unavailable, and the message is then dropped.
        if (file == null) return;

        try (FileOutputStream fos = new FileOutputStream(file, true);) {
            fos.write(content.getBytes());
            fos.flush();
        } catch (IOException e) {
            Log.e(TAG, "write file error ->" + e);
        }
    }

    // 写入文本文件
    // retryCount 用于控制递归重试次数，避免无限递归创建文件导致存储满
    public File writeFile(String fileName, String fileContents, String childDir,Boolean append,int retryCount) {
        // Writes to the file subdirectory go through MediaStore. The File returned is where that
        // entry lives, Documents/MDVR/file in shared storage, or null when the write failed.
        if( NEW_DIR_FILE_NAME.equals(childDir)) {
            // Requests for the file subfolder never touch the app-specific directory; MediaStore
            // handles them and the retry count passes through unchanged.
            Uri resultUri = writeGBKFile(fileName, fileContents, childDir, append, retryCount);
            return resultUri == null ? null : new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS + "/" + NEW_DIR_NAME + "/" + childDir + "/" + fileName);
        }
        // createDir makes all three standard subfolders; getDirPath then also creates childDir if
        // it is another name.
        createDir();
        File resultFile = getDirPath(fileName,childDir);
        if (resultFile==null) return null;

        try (FileOutputStream fos = new FileOutputStream(resultFile,append);) {
            fos.write(fileContents.getBytes());
            fos.flush();
        } catch (IOException e) {
            Log.e(TAG, "write file error ->" + e);
            // 写入异常时使用备用文件名重试，最多重试10次
            if(fileContents.length()!=0 && retryCount < 10) {
                // The fallback name ignores fileName: a failed write of any file becomes
                // UserCfg_1.ini, then UserCfg_2.ini and so on, up to retryCount 10, and the last
                // attempt's File is returned even if it failed too.
                String alternativeFileName = "UserCfg_" + (retryCount + 1) + ".ini";
                resultFile=writeFile(alternativeFileName,fileContents,childDir,append,retryCount + 1);
            }
        }
        return resultFile;
    }
    /**
     * Takes the Intent from a picker result started by getSAFFile. It returns JSON with code 202
     * plus content and uri on success, or code 400 with empty content. data and its Uri must not
     * be null.
     */
    public JSONObject readSAFFile(Activity mActivity,Intent data){
        JSONObject dataJSON=new JSONObject();
        Uri data_uri=data.getData();
        Log.e(TAG,"onActivityResult ->"+data_uri);
        String strData=data_uri.toString();
        // The Uri is accepted only if its text contains ".ini", ".h4" or "file"; the checks run on
        // the whole Uri string, not on a file name.
        boolean flagConfigFile=(strData.indexOf(".ini")>=0);
        boolean flagVideoFile=(strData.indexOf(".h4")>=0);
        boolean flagAudioFile=(strData.indexOf("file")>=0);
        if(flagConfigFile||flagVideoFile||flagAudioFile) {
            try (InputStream inputStream = mActivity.getContentResolver().openInputStream(data_uri)) {
                byte[] bytes = readAllBytes(inputStream);
                String content;
                try {
                    // A strict decoder is used because new String(bytes, UTF_8) would silently
                    // replace bad bytes; REPORT makes invalid UTF-8 throw so the GBK fallback can
                    // run.
                    content = StandardCharsets.UTF_8
                            .newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes))
                            .toString();
                } catch (CharacterCodingException e) {
                    Log.e(TAG, "UTF-8 读取失败，回退 GBK 读取");
                    content = new String(bytes, Charset.forName("GBK")); // 兜底方案
                }
                Log.d("FileContent", content);
                dataJSON.put("code",202);
                dataJSON.put("fileName",FILE_NAME);
                dataJSON.put("content",content);
                dataJSON.put("uri",data_uri);
            } catch (IOException e) {
                Log.e("FileError", "Failed to read file", e);
                dataJSON.put("code",400);
                dataJSON.put("content","");
                e.printStackTrace();
            }
        }else{
            dataJSON.put("code",400);
            dataJSON.put("content","");
        }
        return dataJSON;
    }
    /**
     * Copies the stream in 8 KiB blocks until read returns -1; a 20,000-byte file read in full
     * blocks takes 8192, 8192 and 3616 bytes.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
    /**
     * 删除指定文件名的文件，支持 MediaStore 存储的配置文件
     * @param fileName 文件名（如 UserCfg.ini 或 1.h264）
     * @param childDir 子目录（如 NEW_DIR_FILE_NAME 或 NEW_DIR_VIDEO_NAME）
     * @return true 表示删除成功，false 表示失败（文件不存在或异常）
     */
    public boolean deleteFile(String fileName, String childDir) {
        // Only the file and videos subfolders can be deleted from; logs or any other childDir
        // returns false without touching disk.
        if( NEW_DIR_FILE_NAME.equals(childDir)) {
            return deleteConfigFileFromMediaStore(fileName);
        }else if( NEW_DIR_VIDEO_NAME.equals(childDir)) {
            // Video files live in the app-specific tree, so they are removed with File.delete, not
            // through MediaStore.
            File resultFile = getDirPath(fileName, childDir);
            if (resultFile == null || !resultFile.exists()) {
                return false;
            }
            return resultFile.delete();
        }
        return false;
    }
    /**
     * 通过 MediaStore 删除配置文件
     */
    private boolean deleteConfigFileFromMediaStore(String fileName) {
        if (context == null) return false;
        try {
            String relativePath = Environment.DIRECTORY_DOCUMENTS + "/" + NEW_DIR_NAME + "/" + NEW_DIR_FILE_NAME + "/";
            Uri collection = MediaStore.Files.getContentUri("external");
            // Matches on name plus the Documents/MDVR/file/ relative path, the same key
            // writeGBKFile uses on Android 10+, so entries from other folders with the same name
            // are left alone.
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " = ?";
            String[] selectionArgs = {fileName, relativePath};

            ContentResolver resolver = context.getContentResolver();
            int deleted = resolver.delete(collection, selection, selectionArgs);

            return deleted > 0;
        } catch (Exception e) {
            Log.e(TAG, "删除配置文件失败", e);
            return false;
        }
    }

    /**
     * The picker result returns to mActivity's onActivityResult with requestCode, where
     * readSAFFile is expected to read it.
     */
    public void getSAFFile(Activity mActivity, int requestCode){
        try {
            Log.e(TAG,"正确");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The hint points the picker at Documents/MDVR on primary storage; pickers may
                // ignore it.
                Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments%2FMDVR");
                intent.putExtra("android.provider.extra.INITIAL_URI", uri);
            }
            mActivity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "未找到 SAF 选择器，回退目录浏览");
            // Used only when no app handles ACTION_GET_CONTENT, and it opens a viewer with no
            // result, so readSAFFile is not reached on this path.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            mActivity.startActivity(intent);
        }
    }
    /**
     * Writes into the root of the app-specific Documents folder, not into MDVR, and overwrites any
     * file with that name.
     */
    private File saveStringToFile(String content, String fileName) {
        if (context == null) return null;
        // 获取外部存储中的 Documents 目录
        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (externalDir != null) {
            // 创建文件对象
            File file = new File(externalDir,fileName);
            // 写入文本数据到文件
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(content);
                writer.flush();
                return file;  // 返回保存后的文件对象
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    public void shareFile(Activity activity,Context context) {
    }
    // 转换视频  h264 to mp4   输出路径由调用方传入
    public void h264DataToMp4(File h264FilePath, String outputFilePath) {
        if (h264FilePath.exists()) {
            Log.d(TAG, "H.264 文件存在，开始转换");
        } else {
            Log.e(TAG, "H.264 文件不存在，无法进行转换");
            return;
        }
        // The input rate is set to 15 frames per second and -c:v copy remuxes the stream without
        // re-encoding.
        String command = "-r 15 -i "+ h264FilePath.getAbsolutePath() + " -c:v copy " + outputFilePath;
        Log.d(TAG, "FFmpeg 异步转换已启动"+command);
        try {
            // executeAsync returns at once, so the method ends before conversion finishes; the
            // callback runs later and reads the context field at that time.
            FFmpegKit.executeAsync(command, session -> {
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    Log.e(TAG, "H.264 转换为 MP4 成功，文件路径: " + outputFilePath);
                    // The .h264 file is deleted on success whether or not the gallery insert
                    // succeeded.
                    addVideoToGallery(context, new File(outputFilePath));
                    // 转换成功后删除临时 h264 文件
                    if (h264FilePath.exists()) {
                        if (h264FilePath.delete()) {
                            Log.d(TAG, "成功删除临时文件: " + h264FilePath.getName());
                        } else {
                            Log.w(TAG, "无法删除临时文件: " + h264FilePath.getName());
                        }
                    }
                } else {
                    Log.e(TAG, "H.264 转换为 MP4 失败: " + session.getFailStackTrace());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "执行 FFmpeg 命令时出现异常: " + e.getMessage());
        }
        Log.d(TAG, "FFmpeg 异步转换已启动");
    }

    // 将已保存的 MP4 文件添加到系统相册（使用 MediaStore）
    public android.net.Uri addVideoToGallery(Context context, File mp4File) {
        // Returns the new gallery Uri, or null after any failure; on Android 10+ a half-written
        // entry is deleted before returning null.
        try {
            if (context == null) {
                Log.e(TAG, "addVideoToGallery: context 为 null");
                return null;
            }
            if (mp4File == null) {
                Log.e(TAG, "addVideoToGallery: mp4File 为 null");
                return null;
            }
            if (!mp4File.exists()) {
                Log.e(TAG, "addVideoToGallery: 文件不存在 - " + mp4File.getAbsolutePath());
                return null;
            }

            Log.i(TAG, "addVideoToGallery: 开始添加文件到相册, 路径=" + mp4File.getAbsolutePath() + ", 大小=" + mp4File.length() + "字节");

            ContentResolver resolver = context.getContentResolver();
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, mp4File.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.TITLE, mp4File.getName());

            // On Android 10+ the bytes are copied into a new Movies/MDVR entry and the source file
            // stays where it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 视频放到 Movies/MDVR 目录
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + NEW_DIR_NAME);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                // Below Android 10 no bytes are copied: the entry points at the existing file
                // through DATA, so that file must stay in place for the gallery to show it.
                values.put(MediaStore.MediaColumns.DATA, mp4File.getAbsolutePath());
            }

            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);  // 标准 Video 表
            if (uri == null) {
                Log.e(TAG, "添加到 MediaStore 失败，insert 返回 null");
                return null;
            }

            Log.i(TAG, "MediaStore insert 成功, uri=" + uri);

            if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.Q) {
                try (java.io.FileInputStream fis = new java.io.FileInputStream(mp4File);
                    // 零拷贝：拿到目标 uri 的 fd 并用 FileChannel 传输。
                    ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "w")) {
                    if (fd != null) {
                        java.nio.channels.FileChannel src = fis.getChannel();
                        java.nio.channels.FileChannel dst = new java.io.FileOutputStream(fd.getFileDescriptor()).getChannel();
                        long total = src.size();
                        long written = 0;
                        long startTime = System.currentTimeMillis();
                        // Copying goes in slices of at most 32 MiB; a 70 MiB file takes slices of
                        // 32, 32 and 6 MiB when each transfer completes.
                        long CHUNK = 32L * 1024 * 1024;
                        while (written < total) {
                            long want = Math.min(CHUNK, total - written);
                            // transferTo 不一定一次性写完整数据，需要循环直到本轮未推进。
                            long n = src.transferTo(written, want, dst);
                            // A zero or negative transfer ends the loop even if written is still
                            // below total, and the entry is then still made visible.
                            if (n <= 0) break;
                            written += n;
                        }
                        long endTime = System.currentTimeMillis();
                        Log.i(TAG, "文件复制完成（零拷贝）, 共 " + written + " 字节, 耗时 " + (endTime - startTime) + "ms");
                    } else {
                        Log.e(TAG, "openFileDescriptor 返回 null");
                        resolver.delete(uri, null, null);
                        return null;
                    }
                } catch (java.io.IOException e) {
                    Log.e(TAG, "复制视频到 MediaStore 失败", e);
                    if (uri != null) {
                        resolver.delete(uri, null, null);
                    }
                    return null;
                }

                // Reached only after the copy, so the gallery never shows an entry that is still
                // being written.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                Log.i(TAG, "IS_PENDING 已清除，文件立即可见");
            }

            Log.i(TAG, "视频已成功添加到系统相册: " + mp4File.getName());
            return uri;
        } catch (Exception e) {
            Log.e(TAG, "addVideoToGallery 异常: " + e.getMessage(), e);
            return null;
        }
    }

    // 将文件写入 Documents/MDVR/file/ 子目录，Android 10+ 使用 MediaStore
    public android.net.Uri addFileToDocuments(Context context, File srcFile) {
        // Copies srcFile into shared Documents/MDVR/file and returns the new Uri, or null on
        // failure. Unlike writeGBKFile it never looks for an existing entry, so each call inserts
        // a new one.
        if (context == null || srcFile == null || !srcFile.exists()) {
            Log.e(TAG, "addFileToDocuments: 参数无效");
            return null;
        }
        String fileName = srcFile.getName();
        String relativePath = Environment.DIRECTORY_DOCUMENTS + "/" + NEW_DIR_NAME + "/" + NEW_DIR_FILE_NAME + "/";
        android.net.Uri result = null;

        // The scoped branch copies through a pending MediaStore entry and removes that entry if
        // any step fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri uri = null;
            try {
                Uri collection = MediaStore.Files.getContentUri("external");
                // An insert that returns null ends the call before any copy starts, so there is
                // nothing to clean up.
                uri = resolver.insert(collection, values);
                if (uri == null) {
                    Log.e(TAG, "addFileToDocuments: MediaStore insert 返回 null");
                    return null;
                }

                try (InputStream in = new FileInputStream(srcFile);
                    OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) throw new IOException("openOutputStream 返回 null");
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }

                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                Log.i(TAG, "文件已保存到 Documents/" + NEW_DIR_NAME + "/" + NEW_DIR_FILE_NAME + "/" + fileName);
                result = uri;
            } catch (Exception e) {
                Log.e(TAG, "addFileToDocuments 失败", e);
                if (uri != null) resolver.delete(uri, null, null);
            }
            return result;
        } else {
            // Below Android 10 the copy goes straight to the public folder with java.io,
            // overwriting a same-name file, and no MediaStore entry is made.
            File publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), NEW_DIR_NAME + "/" + NEW_DIR_FILE_NAME);
            if (!publicDir.exists()) {
                boolean ok = publicDir.mkdirs();
                if (!ok) {
                    Log.e(TAG, "addFileToDocuments: 无法创建公共目录 " + publicDir);
                    return null;
                }
            }
            File dest = new File(publicDir, fileName);
            try (InputStream in = new FileInputStream(srcFile);
                OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                Log.i(TAG, "文件已保存到 " + dest.getAbsolutePath());
                return Uri.fromFile(dest);
            } catch (Exception e) {
                Log.e(TAG, "addFileToDocuments 失败", e);
                return null;
            }
        }
    }
}
