/*
 * Leaves edit mode when the delete dialog is cancelled. It unchecks items, restores the full
 * historyItems list, resets the edit title and hides the delete frame. Unlike
 * EditCancelConfirmListener, it does not reload the history count or touch the adapter's threshold
 * or loading fields.
 */
package app.map;

import android.content.DialogInterface;
import android.view.View;

import com.zenvera.gspathfinder.R;

public class EditCancelListener implements DialogInterface.OnCancelListener {

    public final HistoryFragment.DeleteTask holder;

    public EditCancelListener(HistoryFragment.DeleteTask h) {
        this.holder = h;
    }
    @Override
    public void onCancel(DialogInterface dialog) {

        holder.fragment.adapter.setAllChecked(false);
        // The full list replaces whatever filtered or partial list the adapter showed while
        // editing.
        holder.fragment.adapter.items = holder.fragment.historyItems;
        holder.fragment.adapter.notifyDataSetChanged();

        // The edit item may be absent even when menu is set, so both are checked here.
        if (holder.fragment.menu != null && holder.fragment.menu.findItem(R.id.action_edit) != null) {
            holder.fragment.menu.findItem(R.id.action_edit).setTitle(R.string.appbar_menu_edit);
        }
        holder.fragment.editMode = false;
        holder.fragment.adapter.editMode = false;
        // This second refresh redraws the rows with editMode false, after the first one showed the
        // restored items.
        holder.fragment.adapter.notifyDataSetChanged();

        holder.fragment.deleteFrame.setVisibility(View.GONE);

        // An empty history hides the options menu and shows the empty layout; any remaining items
        // bring the menu back.
        if(holder.fragment.historyItems.size()==0) {
            holder.fragment.setHasOptionsMenu(false);
            holder.fragment.emptyLayout.setVisibility(View.VISIBLE);
        } else {
            holder.fragment.setHasOptionsMenu(true);
            holder.fragment.emptyLayout.setVisibility(View.GONE);
        }
    }
}
