/*
 * Timer job that tells the dog list to leave its waiting state. The call runs directly on the
 * timer thread.
 */
package app.ui;

import com.zenvera.gspathfinder.activity.DogListActivity;

import java.util.TimerTask;

public class DogListTimerTask extends TimerTask {
    public final DogListActivity activity;

    public DogListTimerTask(DogListActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void run() {
        DogListActivity.sendWaitingState(activity, false);
    }
}
