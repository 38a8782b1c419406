/*
 * FrameLayout that reports each touch event to a TouchTarget, flagged as pressed or released,
 * before normal dispatch. The target is notified whether or not a child consumes the event, since
 * super.dispatchTouchEvent runs afterwards and its result is returned.
 */
package app.list;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.touch.TouchTarget;

public class TouchFrameLayout extends FrameLayout {
    public TouchTarget touchTarget;

    public TouchFrameLayout(Context context, TouchTarget target) {
        super(context);
        touchTarget = target;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Down, pointer-down and move report pressed (true). Up and pointer-up report released
        // (false). Other actions are not reported.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            touchTarget.onTouchTarget(false, ev);
        }
        else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            touchTarget.onTouchTarget(false, ev);
        }
        else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchTarget.onTouchTarget(true, ev);
        }
        else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            touchTarget.onTouchTarget(true, ev);
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            touchTarget.onTouchTarget(true, ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
