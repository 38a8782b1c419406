/*
 * Timer tick that runs on the Timer's thread and hands work to the owner's handler as empty
 * message 0, counting each tick in retryCount.
 */
package app.model;

import java.util.TimerTask;

public class PollTimerTask extends TimerTask {
    public final DogMarkerTracker owner;
    public PollTimerTask(DogMarkerTracker owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.uiHandler.sendEmptyMessage(0);
        owner.retryCount++;
    }
}
