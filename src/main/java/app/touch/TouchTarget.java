package app.touch;

import android.view.MotionEvent;

/**
 * Told by TouchFrameLayout about every touch on the frame: off is true while a finger is down or
 * moving and false once one is lifted.
 */
public interface TouchTarget {
    void onTouchTarget(boolean off, MotionEvent ev);
}
