/*
 * Reconnects to the gatt's device through the service's connectToAddress, but only while the
 * Bluetooth adapter reports STATE_ON; in any other adapter state the run does nothing.
 */
package com.zenvera.gspathfinder.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

public class GattReconnectTask implements Runnable {
    public final GattCallback callback;
    public final BluetoothGatt gatt;

    public GattReconnectTask(GattCallback cb, BluetoothGatt leGatt) {
        callback = cb;
        gatt = leGatt;
    }

    @Override
    public void run() {
        try {
            if (callback.service.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                // scanning is cleared before connecting. Exceptions are logged and dropped.
                callback.service.scanning = false;
                callback.service.connectToAddress(gatt.getDevice().getAddress());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
