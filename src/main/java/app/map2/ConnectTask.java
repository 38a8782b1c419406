package app.map2;

import android.bluetooth.BluetoothDevice;

import com.zenvera.gspathfinder.service.BTConnectionService;

/**
 * Opens the GATT link to the chosen handheld on the service's handler; the link becomes the
 * service's connectedGatt.
 */
public class ConnectTask implements Runnable {
    public final BTConnectionService service;
    public final BluetoothDevice device;

    public ConnectTask(BTConnectionService service, BluetoothDevice device) {
        this.service = service;
        this.device = device;
    }

    @Override
    public void run() {
        BTConnectionService.connectedGatt = device.connectGatt(service.context, false, service.gattCallback);
    }
}
