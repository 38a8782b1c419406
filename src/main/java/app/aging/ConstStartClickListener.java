/*
 * Makes any view that uses this listener behave like the test activity's start button, by calling
 * clickHandler with startButton.
 */
package app.aging;

import android.view.View;

import com.zenvera.gspathfinder.test.ConstSendTestActivity;

public class ConstStartClickListener implements View.OnClickListener {
    public final ConstSendTestActivity activity;

    public ConstStartClickListener(ConstSendTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Always passes startButton, whichever view was clicked.
        activity.clickHandler(activity.startButton);
    }
}
