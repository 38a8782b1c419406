/*
 * Reports a failed pairing to the registered pairing screen through onPairingFailed. With no
 * pairing callback it does nothing, and any exception, including a failed cast, is printed.
 */
package com.zenvera.gspathfinder.service;

import com.zenvera.gspathfinder.activity.PairingActivity2;

public class PairingRefreshTask implements Runnable {
    public final GattCallback callback;

    public PairingRefreshTask(GattCallback cb) {
        callback = cb;
    }

    @Override
    public void run() {
        try {
            if (callback.service.pairingCallback != null) {
                ((PairingActivity2) callback.service.pairingCallback).onPairingFailed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
