/*
 * Stops the activity's pending Timer as soon as the user presses on the view, without consuming
 * the touch.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.zenvera.gspathfinder.activity.PairingActivity2;

import java.util.Timer;

/**
 * Touch listener for PairingActivity2.
 * Cancels the timer when the view is touched down.
 */
public class PairingTouchListener implements View.OnTouchListener {

    public final PairingActivity2 activity;

    public PairingTouchListener(PairingActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Timer t = activity.timer;
            if (t != null) {
                t.cancel();
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still runs.
        return false;
    }
}
