/*
 * After the first layout pass, copies the content frame's height into the main activity's
 * retryCount field. It then unregisters itself, so later layouts never overwrite that value.
 */
package app.ui;

import android.view.ViewTreeObserver;

import com.zenvera.gspathfinder.activity.MainActivity2;

public class MainLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity2 activity;

    public MainLayoutListener(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        activity.retryCount = activity.contentFrame.getHeight();
        activity.contentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
