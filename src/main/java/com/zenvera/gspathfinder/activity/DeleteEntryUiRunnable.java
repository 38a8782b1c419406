/*
 * Deletes a dog on the UI thread when a DeleteEntryTask fires, unless collarPairing is set; in
 * that case it shows the pairing notice and clears the flag instead. Deletion first zeroes the
 * device states that point at the dog. It then adjusts the selection, hides the dog's trail and
 * markers, and calls DogListActivity.removeDog.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;
import app.map2.TrackingController;
import app.model.StyleConfig;

import com.zenvera.gspathfinder.R;

import java.util.ArrayList;

public class DeleteEntryUiRunnable implements Runnable {
  public final DeleteEntryTask task;

  public DeleteEntryUiRunnable(DeleteEntryTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    DogListActivity activity = task.option.receiver.listActivity;
    if(activity.collarPairing) {
      AppUtils.showCancelableNegativeDialog(activity, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok, new DeleteEntryClickListener(this),true);
      task.option.receiver.listActivity.collarPairing = false;
    } else {
      ArrayList<StyleConfig> clrs = TrackingController.deviceColors;

      // Reset device states that still point to this dog
      for( int key: activity.appState.deviceStates.keySet()) {
        // The stored value is unboxed for the comparison. For example, with states {3→2, 5→1} and
        // dogId 2, key 3 becomes 0 and key 5 is kept. Overwriting existing keys leaves the key set
        // unchanged during iteration.
        if(task.option.receiver.listActivity.appState.deviceStates.get(key) == task.option.dogId) {
          task.option.receiver.listActivity.appState.deviceStates.put(key, 0);
        }
      }
      // A dogId of -1 skips removal, so only the state reset above takes effect.
      if( task.option.dogId != -1) {
        if (task.option.receiver.listActivity.appState.devices != null && task.option.receiver.listActivity.appState.devices.size() != 0) {
          // The selection moves back one whenever it sits on the last entry, whichever dog is
          // removed. For example, 4 devices with selectedIndex 3 gives 2, and 1 device with
          // selectedIndex 0 gives -1.
          if (task.option.receiver.listActivity.appState.selectedIndex == task.option.receiver.listActivity.appState.devices.size() - 1) {
            --task.option.receiver.listActivity.appState.selectedIndex;
          }
          // Unlike RemoveUiRunnable, there is no null check on the looked-up device before hiding
          // its trail and markers.
          task.option.receiver.listActivity.appState.devices.get(task.option.dogId)
                  .hideTrail();
          task.option.receiver.listActivity.appState.devices.get(task.option.dogId)
                  .hideMarkers();
          DogListActivity.removeDog(task.option.receiver.listActivity, task.option.dogId);
        }
      }
    }
  }
}
