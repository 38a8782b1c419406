/*
 * Repeating timer task that makes the paused stopwatch blink by switching its time text between
 * visible and gone. The pause button schedules it every 500 ms. Because Timer runs tasks on a
 * background thread, the switch is posted to the view's thread.
 */
package app.list;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.TimerTask;

public class BlinkTask2 extends TimerTask {
    public final StopwatchView stopwatch;

    public BlinkTask2(@NonNull StopwatchView stopwatch) {
        this.stopwatch = stopwatch;
    }

    @Override
    public void run() {
        stopwatch.timeView.post(() -> {
            // State is checked inside the posted runnable, so a toggle queued just before play or
            // reset does nothing, and the text those methods made visible stays visible.
            if (stopwatch.state == StopwatchView.STATE.STOPPED) {
                if (stopwatch.timeView.getVisibility() == View.VISIBLE) {
                    stopwatch.timeView.setVisibility(View.GONE);
                }
                else {
                    stopwatch.timeView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
