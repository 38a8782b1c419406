/*
 * Broadcasts SHARE_COMPLETE through the registered tracking controller without naming any dog;
 * with no listener nothing is sent.
 */
package com.zenvera.gspathfinder.service;

import android.content.Intent;

import app.map2.TrackingController;

public class ShareCompleteTask implements Runnable {
    public final GattCallback callback;

    public ShareCompleteTask(GattCallback cb) {
        callback = cb;
    }

    @Override
    public void run() {
        if (callback.service.btListener != null) {
            TrackingController controller = (TrackingController) callback.service.btListener;
            Intent intent = new Intent("com.zenvera.btle.action.SHARE_COMPLETE");
            // The placeholders are an empty name and -1 for dogId, channel and slot, with code
            // 0x19, which differs from the 0x5E and 0x64 codes sent per dog.
            intent.putExtra("name", "");
            intent.putExtra("dogId", -1);
            intent.putExtra("channel", -1);
            intent.putExtra("slot", -1);
            intent.putExtra("code", 0x19);
            controller.context.sendBroadcast(intent);
        }
    }
}
