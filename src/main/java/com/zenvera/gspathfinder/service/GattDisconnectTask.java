/*
 * Tears down a GATT link and reconnects to the same device, but only when run with a null
 * gattService. It clears forcePairing, disconnects and closes the gatt, stops the LE scan and
 * calls connectToAddress with the device address. Any exception is printed and dropped.
 */
package com.zenvera.gspathfinder.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

public class GattDisconnectTask implements Runnable {
    public final GattCallback callback;
    public final BluetoothGattService gattService;
    public final BluetoothGatt gatt;

    public GattDisconnectTask(GattCallback cb, BluetoothGattService service, BluetoothGatt leGatt) {
        callback = cb;
        gattService = service;
        gatt = leGatt;
    }

    @Override
    public void run() {
        try {
            if (gattService == null) {
                BTConnectionService.forcePairing = false;
                // lastState takes the service's scanMode before the teardown.
                BTConnectionService.lastState = callback.service.scanMode;
                gatt.disconnect();
                gatt.close();
                callback.service.scanning = false;
                // stopLeScan takes the service's leScanCallback, so the scan must have been
                // started with that same callback object.
                callback.service.bluetoothAdapter.stopLeScan(callback.service.leScanCallback);
                callback.service.connectToAddress(gatt.getDevice().getAddress());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
