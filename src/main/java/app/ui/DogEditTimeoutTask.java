/*
 * Timer job that clears the edit screen's waiting state. The call is posted to the UI thread
 * because timer tasks run on a background thread.
 */
package app.ui;

import com.zenvera.gspathfinder.activity.DogEditActivity;

import java.util.TimerTask;

public class DogEditTimeoutTask extends TimerTask {
    public final DogEditActivity activity;

    public DogEditTimeoutTask(DogEditActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DogEditActivity.setWaiting(activity, false);
            }
        });
    }
}
