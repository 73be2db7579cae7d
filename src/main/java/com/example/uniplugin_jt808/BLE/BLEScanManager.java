/*
 * Runs a low-power LE scan filtered to BLEManager.targetMacs and keeps a rolling set of recently
 * seen addresses. Each result stamps its address in macLastSeenMap; for target devices it also
 * logs the advertising flags and appends the address to foundMacs. A checker runs every second and
 * drops addresses unseen for over five seconds from all three collections. A task runs every two
 * seconds and reports the deduplicated foundMacs to the listener. Both timers run on the one
 * Handler created with this object.
 */
package com.example.uniplugin_jt808.BLE;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class BLEScanManager {
    public Context context;
    private String TAG = "BLEScanManager";
    private BLEManager bleManager;
    private boolean isScanning = false;
    private ScanCallback scanCallback;
    private Map<String, Long> macLastSeenMap = new HashMap<>();
    private static final long TIMEOUT_MILLIS = 5000;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so both timers run
     * there. Construction fails on a thread without a Looper.
     */
    private Handler handler = new Handler();
    private Runnable timeoutChecker;

    // 定时触发相关 - 间隔2秒
    private static final long TRIGGER_INTERVAL = 2000;
    private Runnable triggerTask;

    // 触发回调监听器
    private OnMacsTriggeredListener triggerListener;
    // 触发回调接口
    public interface OnMacsTriggeredListener {
        void onMacsTriggered(List<String> currentMacList);
    }

    public BLEScanManager(BLEManager bleManager) {
        this.bleManager = bleManager;
    }

    // 被动扫描
    public void startPassiveScan(Context context, Activity currentActivity) {
        this.context = context;
        Log.e(TAG,"========"+bleManager.leScanner);
        // Setting context before this check lets stopScan use it. A second start while scanning is
        // ignored, so this method never posts the timers twice.
        if (bleManager.leScanner == null || isScanning) return;
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        ArrayList<ScanFilter> filters = new ArrayList<>();
        // One address filter is built per target. The list is read only here, so targets added
        // later do not change the running scan.
        for (String mac : bleManager.targetMacs) {
            ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(mac).build();
            filters.add(filter);
        }

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                String deviceAddress = device.getAddress();
                int rssi = result.getRssi();
                // 从ScanResult获取广播数据
                byte[] scanRecordBytes = result.getScanRecord().getBytes();
                Log.e(TAG,"扫描数据: " + bytesToHex(scanRecordBytes));
                // 更新最后发现时间
                updateMacLastSeen(deviceAddress);
                if (isTargetDevice(deviceAddress)) {
                    processAdvData(deviceAddress, rssi, scanRecordBytes);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                for (ScanResult result : results) {
                    onScanResult(0, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.e("BLE Scan", "Scan failed: " + errorCode);
            }
        };

        // The scan and both timers start only when BLUETOOTH_SCAN is granted, or on Android 11 and
        // older, which have no such permission. Otherwise nothing is posted and isScanning stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED) {
            // 开始扫描
            Log.e(TAG,"蓝牙开始扫码");
            bleManager.leScanner.startScan(filters, settings, scanCallback);
            isScanning = true;
            // 启动超时检查器
            startTimeoutChecker();
            // 启动2秒定时触发任务
            startTriggerTask();
        }

    }

    // 停止扫描的方法
    public void stopScan() {
        // The isScanning test also guarantees that startPassiveScan set context. If the permission
        // check fails, nothing is stopped and isScanning stays true.
        if (bleManager.leScanner != null && isScanning && scanCallback != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED) {
                bleManager.leScanner.stopScan(scanCallback);
                isScanning = false;
                // 停止超时检查器
                stopTimeoutChecker();
                // 停止定时触发任务
                stopTriggerTask();
            }
        }
    }

    // 更新MAC最后发现时间
    private void updateMacLastSeen(String macAddress) {
        macLastSeenMap.put(macAddress, System.currentTimeMillis());
        // 确保在targetMacs中，方便重新添加
        if (!bleManager.targetMacs.contains(macAddress)) {
            bleManager.targetMacs.add(macAddress);
        }
    }

    // 启动超时检查器
    private void startTimeoutChecker() {
        if (timeoutChecker == null) {
            // The runnable is created once and reused. post runs it at once, and it then reposts
            // itself every 1000 ms until removeCallbacks drops the pending post.
            timeoutChecker = new Runnable() {
                @Override
                public void run() {
                    checkTimeoutMacs();
                    handler.postDelayed(this, 1000); // 每秒检查一次
                }
            };
        }
        handler.post(timeoutChecker);
    }

    // 停止超时检查器
    private void stopTimeoutChecker() {
        if (handler != null && timeoutChecker != null) {
            handler.removeCallbacks(timeoutChecker);
        }
    }

    // 启动2秒定时触发任务
    public void startTriggerTask() {
        // Uses the same self-reposting pattern every TRIGGER_INTERVAL. Each call to this public
        // method posts another chain, so a second call while one is running reports twice per
        // interval.
        if (triggerTask == null) {
            triggerTask = new Runnable() {
                @Override
                public void run() {
                    // 触发回调，传递当前保留的MAC地址列表
                    if (triggerListener != null) {
                        triggerListener.onMacsTriggered(getCurrentMacList());
                    }
                    // 继续下一次2秒触发
                    handler.postDelayed(this, TRIGGER_INTERVAL);
                }
            };
        }
        handler.post(triggerTask);
    }

    // 停止2秒定时触发任务
    public void stopTriggerTask() {
        if (handler != null && triggerTask != null) {
            handler.removeCallbacks(triggerTask);
        }
    }

    // 检查并移除超过5秒没被发现的MAC
    private void checkTimeoutMacs() {
        long currentTime = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> iterator = macLastSeenMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            // The test is strictly greater than. For an address seen at 10000 ms, a check at 15000
            // keeps it and a check at 15001 removes it. Checks come once a second, so an address
            // can remain for about six seconds.
            if (currentTime - entry.getValue() > TIMEOUT_MILLIS) {
                // 从targetMacs和已发现列表中移除
                bleManager.targetMacs.remove(entry.getKey());
                // removeAll with a singleton drops every copy, because foundMacs gains one entry
                // per sighting. remove on targetMacs takes out only the first match.
                bleManager.foundMacs.removeAll(Collections.singleton(entry.getKey()));
                iterator.remove(); // 从map中也移除
            }
        }
    }

    private boolean isTargetDevice(String mac) {
        return bleManager.targetMacs.contains(mac.toUpperCase());
    }

    private void processAdvData(String mac, int rssi, byte[] advData) {

        // Reads only the first AD structure: byte 0 is its length and byte 1 its type. Type 0x01
        // carries a flags byte, which is tested against 0x04 and 0x02 for the log line.
        if (advData.length >= 3) {
            int flagLength = advData[0]; // 长度字段
            int flagType = advData[1];   // 类型字段
            if (flagLength >= 2 && flagType == 0x01) {
                byte flags = advData[2];
                boolean discoverable = (flags & 0x04) != 0;
                boolean noBrEdr = (flags & 0x02) != 0;
                Log.d("BLE Adv", "Device " + mac + " Flags: Discoverable=" + discoverable + ", No BR/EDR=" + noBrEdr);
            }
        }
        Log.d("BLE Adv", "MAC:"+mac+", RSSI: " + rssi + " dBm, Data: " + bytesToHex(advData));

        // One entry is added per result, so the list collects duplicates until the address times
        // out.
        bleManager.foundMacs.add(mac);
    }

    // 获取当前保留的所有有效MAC地址列表
    public List<String> getCurrentMacList() {
        // 按原始添加顺序
        List<String> originalOrderMacs = new ArrayList<>(bleManager.foundMacs);
        // 去重（确保每个MAC只出现一次）
        LinkedHashSet<String> uniqueSet = new LinkedHashSet<>(originalOrderMacs);
        // LinkedHashSet keeps first-seen order, so [A, B, A, C] becomes [A, B, C]. Arrays.asList
        // returns a fixed-size list, so the listener cannot add or remove entries.
        return Arrays.asList(uniqueSet.toArray(new String[0]));
    }

    // 设置触发回调监听器
    public void setOnMacsTriggeredListener(OnMacsTriggeredListener listener) {
        this.triggerListener = listener;
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte aByte : bytes) {
            // Each byte prints as two uppercase hex digits and a space, with negative bytes shown
            // unsigned: {0x02, -1} gives "02 FF ".
            hexString.append(String.format("%02X ", aByte));
        }
        return hexString.toString();
    }
}
