package app.touch;

import android.view.MotionEvent;

/**
 * Told by TouchFrameLayout about every touch on the frame: off is false while a finger is down
 * and true once it is lifted or cancelled.
 */
public interface TouchTarget {
    void onTouchTarget(boolean off, MotionEvent ev);
}
