package app.map;

public class ShowDialogRunnable implements Runnable {
    public final EcollarFragment mapFragment;

    public ShowDialogRunnable(EcollarFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void run() {
        // Reads the static pressed value when the runnable runs, not when it was posted.
        EcollarFragment.decreaseLevel(mapFragment, EcollarFragment.pressed);
    }
}
