package app.drag;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The screen that hosts the dog list; the list's drag handle asks it to start dragging a row.
 */
public interface DogListHost {
    void startDragging(RecyclerView.ViewHolder holder);
}
