package app.drag;

import android.content.Intent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import app.adapter.DogListAdapter;

/**
 * Drag-to-reorder for the dog list. Drags start from the row handle (DogListHost.startDragging),
 * never by long press; the handheld row (mode 1) stays where it is. Each move renumbers the
 * sequences so the top row has the highest one, and a drop after a move sends RE_ORDERED, which
 * saves them as DOG.priority.
 */
public class DogListTouchCallback extends ItemTouchHelper.Callback {
    public final DogListAdapter adapter;
    public boolean moved = false;

    public DogListTouchCallback(DogListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position < 0 || adapter.items.get(position).markerMode == 1)
            return 0;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        int fromPosition = from.getAdapterPosition();
        int toPosition = to.getAdapterPosition();
        if (fromPosition < 0 || toPosition < 0 || adapter.items.get(toPosition).markerMode == 1)
            return false;
        Collections.swap(adapter.items, fromPosition, toPosition);
        int size = adapter.items.size();
        for (int i = 0; i < size; i++)
            adapter.items.get(i).sequence = size - i;
        adapter.notifyItemMoved(fromPosition, toPosition);
        moved = true;
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        super.clearView(recyclerView, holder);
        if (moved) {
            moved = false;
            adapter.context.sendBroadcast(new Intent("com.zenvera.btle.action.RE_ORDERED"));
        }
    }
}
