/*
 * Runnable that re-sorts the e-collar list when needed, then pushes the controller's devices map
 * into the status pager and dog list adapters and refreshes each one.
 */
package app.map2;

public class MapRefreshTask implements Runnable {
    public final TrackingController controller;

    public MapRefreshTask(TrackingController cont) {
        controller = cont;
    }

    @Override
    public void run() {
        controller.ecollarAdapter.resortIfNeeded();
        controller.statusAdapter.setDogs(controller.devices);
        controller.statusAdapter.refresh();
        controller.doglistAdapter.updateData(controller.devices);
        controller.doglistAdapter.refreshItems(controller.devices);
    }

}
