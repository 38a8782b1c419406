package com.zenvera.gspathfinder.service;

import listener.BtEventListener;

import app.map2.TrackingController;

/**
 * Passes a battery level notification (characteristic 0x2A19) to the tracking controller. Does
 * nothing without a listener or data.
 */
public class DogCommandTask implements Runnable {

    public final GattCallback callback;
    public final byte[] commandData;

    public DogCommandTask(GattCallback callback, byte[] commandData) {
        this.callback = callback;
        this.commandData = commandData;
    }

    @Override
    public void run() {
        BtEventListener listener = callback.service.btListener;
        if (listener != null) {
            byte[] dogCommandData = commandData;
            if (dogCommandData != null) {
                TrackingController controller = (TrackingController) listener;
                // Only the first byte is used; an empty array throws here.
                byte command = dogCommandData[0];

                controller.updateBatteryLevel(command);
            }
        }
    }
}
