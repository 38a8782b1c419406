/*
 * On a dialog click, broadcasts the history-item-deleted action with the delete task's fragment
 * position as the "position" extra.
 */
package app.map;

import android.content.DialogInterface;
import android.content.Intent;

public class HistoryDeleteListener implements DialogInterface.OnClickListener {

    private final HistoryMapFragment.DeleteHistoryTask owner;

    public HistoryDeleteListener(HistoryMapFragment.DeleteHistoryTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("com.zenvera.btle.action.HISTORY_ITEM_DELETED");
        // The position is read from the fragment at click time, not when the listener is built.
        intent.putExtra("position", owner.fragment.position);
        owner.fragment.context.sendBroadcast(intent);
    }
}
