/*
 * Wires one shared BLEManager into a scan manager and an error handler, then registers two target
 * addresses. It starts a passive scan and forwards each periodic list of seen addresses to the
 * callback as one comma-joined string.
 */
package com.example.uniplugin_jt808.BLE;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.example.uniplugin_jt808.Simba;

import java.util.List;

public class BLEMain {

    private String TAG = "BLEMain";
    private BLEManager bleManager;
    private BLEScanManager scanManager;
    private BLEErrorHandler errorHandler;

    public BLEMain(Context context, Activity activity, Simba.Callback callback){
        bleManager = new BLEManager(context, activity);
        scanManager = new BLEScanManager(bleManager);
        errorHandler = new BLEErrorHandler(bleManager);

        // 用户可设置目标MAC
        bleManager.addTargetMac("02:00:00:00:00:01");
        // Targets must be added before startPassiveScan, because its scan filters are built from
        // targetMacs at that moment.
        bleManager.addTargetMac("02:00:00:00:00:02");

        //开启蓝牙
        bleManager.enableBluetooth();

        // 启动被动扫描
        scanManager.startPassiveScan(context, activity);
        Log.e(TAG,"ble load....");
        scanManager.setOnMacsTriggeredListener(new BLEScanManager.OnMacsTriggeredListener() {
            @Override
            public void onMacsTriggered(List<String> macs) {
                // An empty list gives an empty string, and a list of "A" and "B" gives "A,B".
                callback.onComplete(String.join(",",macs));
            }
        });
    }

    public void stopBluetooth(){
        scanManager.stopScan();
    }
}
