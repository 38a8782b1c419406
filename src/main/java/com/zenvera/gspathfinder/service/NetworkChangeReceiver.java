/*
 * Relays every broadcast it receives as a new broadcast with the action "network_changed", without
 * the original intent's extras or data.
 */
package com.zenvera.gspathfinder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent networkIntent = new Intent("network_changed");
        context.sendBroadcast(networkIntent);
    }
}
