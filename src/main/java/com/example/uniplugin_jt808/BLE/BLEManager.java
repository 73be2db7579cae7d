/*
 * Holds the Bluetooth adapter and LE scanner taken from the system BluetoothManager. It also holds
 * the two public MAC lists that BLEScanManager filters on, fills and prunes. The adapter or
 * scanner stays null when it cannot be obtained.
 */
package com.example.uniplugin_jt808.BLE;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BLEManager {

    public Context context;
    public Activity currentActivity;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public List<String> targetMacs = new ArrayList<>(); // 用户可设置
    public List<String> foundMacs = new ArrayList<>(); // 扫描到的目标MAC

    public BLEManager(Context context, Activity currentActivity) {
        this.context = context;
        this.currentActivity = currentActivity;
        // 初始化蓝牙适配器
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null){
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter != null) {
            // getBluetoothLeScanner returns null while Bluetooth is off, so leScanner can be null
            // even when an adapter exists.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }


    /**
     * 启动蓝牙（无系统弹窗）
     * @return 蓝牙已开启时返回 false，否则返回 true
     */
    public boolean enableBluetooth() {
        // Returns true when no adapter was found as well as when the adapter is disabled.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return false;
        }

        return true;
    }


    /**
     * 添加需要监视的MAC地址
     * @param mac 蓝牙MAC地址，不区分大小写（会自动转为大写）
     */
    public void addTargetMac(String mac) {
        // Duplicates are not checked, so adding the same address twice keeps two entries.
        targetMacs.add(mac.toUpperCase());
    }
}
