/*
 * Cancels a dog share. With a registered tracking controller it broadcasts SHARE_CANCEL, resets
 * shareState to 0 and drops previousDevice, so a later dog packet treats no id as shared.
 */
package com.zenvera.gspathfinder.service;

import android.content.Intent;

import app.map2.TrackingController;

public class ShareCancelTask implements Runnable {
    public final GattCallback callback;

    public ShareCancelTask(GattCallback cb) {
        callback = cb;
    }

    @Override
    public void run() {
        if (callback.service.btListener != null) {
            TrackingController controller = (TrackingController) callback.service.btListener;
            Intent intent = new Intent("com.zenvera.btle.action.SHARE_CANCEL");
            controller.context.sendBroadcast(intent);
            controller.shareState = 0;
            controller.previousDevice = null;
        }
    }
}
