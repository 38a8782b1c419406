/*
 * Runnable that calls TrackingFragment.decreaseLevel with its fragment and the static pressed
 * value.
 */
package app.map;

public class ShowDialogRunnable implements Runnable {
    public final TrackingFragment mapFragment;

    public ShowDialogRunnable(TrackingFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void run() {
        TrackingFragment.decreaseLevel(mapFragment, TrackingFragment.pressed);
    }
}
