/*
 * Blinks the time text while a TimerPanel is paused. Each Timer run posts a toggle to the UI
 * thread, which flips the text between VISIBLE and GONE, but only while the panel's state is still
 * MODE_PAUSE.
 */
package app.list;

import android.view.View;

import java.util.TimerTask;

/**
 * 일시정지 상태에서 시간정보를 깜빡이게 한다. */
public class BlinkTask extends TimerTask {

    public final TimerPanel panel;

    public BlinkTask(TimerPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void run() {
        // The toggle is posted because TimerTask runs on the Timer's own thread, not on the UI
        // thread.
        panel.timeText.post(new Runnable() {
            @Override
            public void run() {
                // A toggle queued just before resume or reset changes nothing.
                if (panel.state != TimerPanel.MODE_PAUSE) {
                    return;
                }
                if ( panel.timeText.getVisibility() == View.VISIBLE) {
                    panel.timeText.setVisibility(View.GONE);
                } else {
                    panel.timeText.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
