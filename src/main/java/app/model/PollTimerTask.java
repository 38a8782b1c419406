package app.model;

import java.util.TimerTask;

public class PollTimerTask extends TimerTask {
    public final DogTracker owner;
    public PollTimerTask(DogTracker owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.uiHandler.sendEmptyMessage(0);
        owner.retryCount++;
    }
}
