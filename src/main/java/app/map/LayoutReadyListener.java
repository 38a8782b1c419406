package app.map;

import android.view.ViewTreeObserver;

/**
 * Starts LoadDogTask for index after layout and then unregisters, so it runs once. If mapFragment
 * is null the listener stays and reruns on later layouts.
 */
public class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final HistoryMapFragment owner;

    public final int index;

    public LayoutReadyListener(HistoryMapFragment h, int indexA) {
        this.owner = h;
        this.index = indexA;
    }

    @Override
    public void onGlobalLayout() {
        owner.loadDogTask = owner.new LoadDogTask();
        owner.loadDogTask.execute(index);
        if (owner.mapFragment != null) {
            owner.mapFragment.I.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
