/*
 * Counts reported device losses. On every third report it waits one second on the calling thread
 * and then calls BLEManager.enableBluetooth.
 */
package com.example.uniplugin_jt808.BLE;

import android.util.Log;

public class BLEErrorHandler {

    private BLEManager bleManager;
    private int consecutiveLossCount = 0;
    private static final int MAX_LOSS_TIMES = 3;

    public BLEErrorHandler(BLEManager bleManager) {
        this.bleManager = bleManager;
    }

    public void onDeviceLossDetected() {
        consecutiveLossCount++;
        // With MAX_LOSS_TIMES at 3, the first and second calls only count. The third call resets
        // and sets the count back to 0.
        if (consecutiveLossCount >= MAX_LOSS_TIMES) {
            resetBluetooth();
            consecutiveLossCount = 0;
        }
    }

    private void resetBluetooth() {
        if (bleManager.bluetoothAdapter != null) {
            bleManager.bluetoothAdapter.isEnabled();
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        bleManager.enableBluetooth();
        Log.d("BLE", "Bluetooth reset completed");
    }
}
