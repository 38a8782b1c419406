/*
 * Runs once a GATT link is up, carrying the connected gatt and a payload. When a tracking
 * controller is registered as btListener, it broadcasts that the link exists, asks for the name to
 * be sent, and passes payload byte 0 to updateBatteryLevel. When a pairing screen is registered,
 * it ends the search, shows state 6 and saves the device address. Both callbacks are read from the
 * shared service and cast to concrete types, so each must be of that type when set.
 */
package com.zenvera.gspathfinder.service;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.zenvera.gspathfinder.activity.PairingActivity2;

import app.map2.TrackingController;

public class ConnectedNotifyTask implements Runnable {
    public final GattCallback callback;
    public final BluetoothGatt gatt;
    public final byte[] packet;

    public ConnectedNotifyTask(GattCallback cb, BluetoothGatt leGatt, byte[] payload) {
        callback = cb;
        gatt = leGatt;
        packet = payload;
    }

    @Override
    public void run() {
        // Mode is 1 when forcePairing is set or lastState is 2, and 0 otherwise.
        int mode = (BTConnectionService.forcePairing || BTConnectionService.lastState == 2) ? 1 : 0;
        if (callback.service.btListener != null) {
            gatt.getDevice().getAddress();
            TrackingController controller = (TrackingController) callback.service.btListener;
            Intent intent = new Intent("com.zenvera.btle.action.BT_CONNECTED");
            intent.putExtra("mode", mode);
            // BT_CONNECTED carries the mode and goes out before SEND_NAME; both are sent through
            // the controller's context.
            controller.context.sendBroadcast(intent);
            intent = new Intent("com.zenvera.btle.action.SEND_NAME");
            controller.context.sendBroadcast(intent);
        }
        if (callback.service.pairingCallback != null) {
            String address = gatt.getDevice().getAddress();
            PairingActivity2 pairing = (PairingActivity2) callback.service.pairingCallback;
            pairing.searching = false;
            pairing.failCount = 0;
            pairing.helpButton.setVisibility(View.GONE);
            pairing.state = 6;
            pairing.showState(6);
            SharedPreferences.Editor editor = pairing.preferences.edit();
            // The address is saved under "hunter" with commit, which writes synchronously before
            // the run goes on.
            editor.putString("hunter", address);
            editor.commit();
        }
        // A null or empty packet skips the battery update, and only byte 0 is used.
        if (callback.service.btListener != null && packet != null && packet.length > 0) {
            ((TrackingController) callback.service.btListener).updateBatteryLevel(packet[0]);
        }
    }
}
