/*
 * Leaves history edit mode when the delete dialog's button is clicked. It reloads the history
 * count, unchecks all items and points the adapter back at the full historyItems list. It then
 * resets the edit menu title, hides the delete frame, and shows either the options menu or the
 * empty view, depending on whether history remains.
 */
package app.map;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;

import com.zenvera.gspathfinder.R;

public class EditCancelConfirmListener implements DialogInterface.OnClickListener {

    public final HistoryFragment.DeleteTask holder;

    public EditCancelConfirmListener(HistoryFragment.DeleteTask h) {
        this.holder = h;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        holder.fragment.loadHistoryCount();
        // threshold and loading are reset here but not in EditCancelListener, which only handles
        // the cancel path.
        holder.fragment.adapter.threshold = 1;
        holder.fragment.adapter.setAllChecked(false);
        holder.fragment.adapter.items = holder.fragment.historyItems;
        holder.fragment.adapter.notifyDataSetChanged();

        holder.fragment.adapter.loading = false;

        Menu menu = holder.fragment.menu;
        // The edit item can be absent even when a menu exists, so both are checked before the
        // title is renamed.
        if (menu != null && menu.findItem(R.id.action_edit) != null) {
            holder.fragment.menu.findItem(R.id.action_edit).setTitle(R.string.appbar_menu_edit);
        }

        holder.fragment.editMode = false;
        holder.fragment.adapter.editMode = false;
        // This second refresh redraws the rows with editMode off; the first one applied the
        // restored items.
        holder.fragment.adapter.notifyDataSetChanged();

        holder.fragment.deleteFrame.setVisibility(View.GONE);

        // With no history left, the options menu is removed and the empty layout is shown.
        // Otherwise the menu returns and the empty layout is hidden.
        if(holder.fragment.historyItems.size()==0) {
            holder.fragment.setHasOptionsMenu(false);
            holder.fragment.emptyLayout.setVisibility(View.VISIBLE);
        } else {
            holder.fragment.setHasOptionsMenu(true);
            holder.fragment.emptyLayout.setVisibility(View.GONE);
        }

    }
}
