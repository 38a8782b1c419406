package app.map2;

import java.util.TimerTask;

import com.zenvera.gspathfinder.service.BTConnectionService;

/**
 * Fires when service discovery has not finished in time: the link is dropped, so the
 * disconnect path of GattCallback retries the connection.
 */
public class ConnectTimeoutTask extends TimerTask {
    public final BTConnectionService service;

    public ConnectTimeoutTask(BTConnectionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (BTConnectionService.connectedGatt != null) {
            BTConnectionService.connectedGatt.disconnect();
        }
    }
}
