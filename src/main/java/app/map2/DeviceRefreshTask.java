/*
 * Runnable that re-sorts the e-collar list if needed, then hands the controller's devices map to
 * the status pager and dog list adapters and refreshes both.
 */
package app.map2;

public class DeviceRefreshTask implements Runnable {
    public final TrackingController controller;

    public DeviceRefreshTask(TrackingController cont) {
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
