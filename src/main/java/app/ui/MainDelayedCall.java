/*
 * Runnable that, when run, asks the main activity's Bluetooth service to connect using the key
 * given at construction.
 */
package app.ui;

import com.zenvera.gspathfinder.activity.MainActivity2;

public class MainDelayedCall implements Runnable {
        public final MainActivity2 activity;
        public final String key;

        public MainDelayedCall(MainActivity2 activity, String key) {
            this.activity = activity;
            this.key = key;
        }

        @Override
        public void run() {
            activity.btService.connect(key);
        }
}
