/*
 * Touch handler that reads a horizontal swipe from the raw x positions of press and release. The
 * press position is kept in the activity's alphaValue. A long swipe hides the overlay; a short
 * move refocuses the map on the popup's current dog.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.zenvera.gspathfinder.activity.MainActivity2;

import app.list.DogStatusPopup;

public class MainSwipeTouchListener implements View.OnTouchListener {
    public final MainActivity2 activity;
    public final DogStatusPopup dogProvider;

    public MainSwipeTouchListener(MainActivity2 activity, DogStatusPopup dogProvider) {
        this.activity = activity;
        this.dogProvider = dogProvider;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.alphaValue = event.getRawX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // deltaX is the press position minus the release position, so moving left is positive.
            // From 200 to 50 gives 150, which is over 100 and hides the overlay. From 200 to 150
            // gives 50, which refocuses.
            float deltaX = activity.alphaValue - event.getRawX();
            if (deltaX > 30) {
                if (deltaX > 100) {
                    activity.overlayView.setVisibility(View.GONE);
                } else {
                    activity.hidePopupIfReady();
                    if(MainActivity2.viewMode != 1) {
                        activity.showMainPanel();
                    }
                    activity.mapFragment.focusItem(dogProvider.getCurrentDog());
                }
            } else if(deltaX < 30) {
                if(deltaX < -100) {
                    activity.overlayView.setVisibility(View.GONE);
                } else {
                    activity.hidePopupIfReady();
                    if(MainActivity2.viewMode != 1) {
                        activity.showMainPanel();
                    }
                    activity.mapFragment.focusItem(dogProvider.getCurrentDog());
                }
            }
        }
        // Returning true consumes the press, which is needed for this view to receive the matching
        // ACTION_UP.
        return true;
    };
}
