package app.map;

/**
 * Calls TrackingFragment.increaseLevel with the static pressed value read when the task runs, not
 * when it was created.
 */
public class DeferredReloadTask implements Runnable {
    public final TrackingFragment trackFragment;

    public DeferredReloadTask(TrackingFragment trackFragment) {
        this.trackFragment = trackFragment;
    }

    @Override
    public void run() {
        TrackingFragment.increaseLevel(this.trackFragment, TrackingFragment.pressed);
    }
}
