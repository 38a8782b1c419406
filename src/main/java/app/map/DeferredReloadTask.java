package app.map;

/**
 * Calls EcollarFragment.increaseLevel with the static pressed value read when the task runs, not
 * when it was created.
 */
public class DeferredReloadTask implements Runnable {
    public final EcollarFragment trackFragment;

    public DeferredReloadTask(EcollarFragment trackFragment) {
        this.trackFragment = trackFragment;
    }

    @Override
    public void run() {
        EcollarFragment.increaseLevel(this.trackFragment, EcollarFragment.pressed);
    }
}
