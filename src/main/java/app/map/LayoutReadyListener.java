package app.map;

import android.view.ViewTreeObserver;

/**
 * Starts LoadGpsTask for index after layout and then unregisters, so it runs once. If mapFragment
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
        owner.loadDogTask = owner.new LoadGpsTask();
        owner.loadDogTask.execute(index);
        if (owner.mapFragment != null && owner.mapFragment.getView() != null) {
            owner.mapFragment.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
