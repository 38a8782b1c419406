/*
 * Timer task that collapses a StopwatchView when it fires; restartHideTimer schedules it ten
 * seconds after the latest interaction.
 */
package app.list;

import androidx.annotation.NonNull;

import java.util.TimerTask;

public class AutoHideTask2 extends TimerTask {
    public final StopwatchView stopwatch;

    public AutoHideTask2(@NonNull StopwatchView stopwatch) {
        this.stopwatch = stopwatch;
    }

    @Override
    public void run() {
        stopwatch.collapse();
    }
}
