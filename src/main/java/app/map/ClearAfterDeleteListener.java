/*
 * Runs when the user confirms the dialog shown after DeleteMapsTask finishes. It takes the
 * fragment out of selection mode, hides the delete bar, reloads mapList from the database and
 * hands the list to the adapter again.
 */
package app.map;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

/**********************************************************************************************************
 * Callback for the Delete Map completion Dialog
 * Leaves selection mode and reloads the map list after a delete operation
 *********************************************************************************************************/
public class ClearAfterDeleteListener implements DialogInterface.OnClickListener {
    public final OfflineMapFragment.DeleteMapsTask task;

    public ClearAfterDeleteListener(OfflineMapFragment.DeleteMapsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The fragment is reached through the task, so the listener needs the same task that
        // showed the dialog.
        OfflineMapFragment frag = task.fragment;
        frag.listener.setSelectionEnabled(false);
        frag.listView.setItemsCanFocus(true);
        frag.deleteBar.setVisibility(View.GONE);
        frag.adapter.setItems(frag.mapList);
        frag.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // Clearing first keeps loadMapList from appending the new rows after the ones the list
        // already holds.
        frag.mapList.clear();
        frag.loadMapList(null, frag.mapList);
        frag.adapter.setItems(frag.mapList);  // sync repopulated list
        frag.adapter.notifyDataSetChanged();
    }
}
