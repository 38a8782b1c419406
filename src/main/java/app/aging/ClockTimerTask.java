/*
 * Timer task that drives the elapsed-time display of an aging test and ends the test once its
 * duration has passed. Each timer run made while the activity's ready flag is false counts a tick
 * on the timer thread. It then posts the formatting work to the UI thread, where seconds roll into
 * minutes and minutes into hours, shown as zero-padded text. When ticks exceed durationSeconds, it
 * resets the start button, stops the run, resets the test and exports the results.
 */
package app.aging;

import com.zenvera.gspathfinder.test.AgingTestActivity;

import java.util.TimerTask;

public class ClockTimerTask extends TimerTask {
    public final AgingTestActivity activity;
    /**
     * Counted on the timer thread and read later on the UI thread, once per run while ready is
     * false.
     */
    public int ticks = 0;

    public int seconds = 0;
    public int minutes = 0;
    public int hours = 0;
    public String secondsText = "00";
    public String minutesText = "00";
    public String hoursText = "00";

    public ClockTimerTask(AgingTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!this.activity.ready) {
            ++ticks;

            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // At 60 the seconds show 00 and carry into minutes; hours text is rebuilt only
                    // when minutes roll over.
                    if(seconds >= 60){
                        seconds = 0;
                        ++minutes;
                        secondsText = "00";
                    } else if (seconds < 10) {
                        secondsText = "0" + seconds;
                    } else {
                        secondsText = ""+seconds;
                    }

                    if(minutes >= 60){
                        minutesText = "00";
                        minutes = 0;
                        ++hours;

                        if (hours < 10) {
                            hoursText = "0" + hours;
                        } else {
                            hoursText = "" + hours;
                        }
                    } else if (minutes < 10) {
                        minutesText = "0" + minutes;
                    } else {
                        minutesText = ""+minutes;
                    }

                    if(hours == 0){
                        activity.nowTimeView.setText(String.format("%s : %s", minutesText, secondsText));
                    }else{
                        activity.nowTimeView.setText(String.format("%s : %s : %s", hoursText, minutesText, secondsText));
                    }
                    // Incremented after display, so the first run shows 00 : 00 and the hour part
                    // appears only once hours is non-zero.
                    ++seconds;

                    // Strictly greater, so with durationSeconds of 60 the test ends on the 61st
                    // counted tick.
                    if(ticks>activity.durationSeconds) {
                        activity.startButton.setText("시작");
                        activity.running = false;
                        activity.resetTest();
                        activity.exportToExcel();
                    }
                }
            });
        }
    }
}
