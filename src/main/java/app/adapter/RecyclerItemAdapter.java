/*
 * Binds DogMarkerTracker entries into the shared header-style rows. Every row gets item type 0, so
 * all rows use the same layout. Binding tints the profile image with the tracker's marker colour
 * and writes its label.
 */
package app.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.model.DogMarkerTracker;

public class RecyclerItemAdapter extends HeaderRecyclerAdapter {
    public LayoutInflater inflater;
    public ArrayList<DogMarkerTracker> items;
    public int layoutId;

    public RecyclerItemAdapter(Context context, int resource, ArrayList<DogMarkerTracker> list) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = list;
        layoutId = resource;
    }

    @Override
    public int getItemType(int position) {
        return 0;
    }

    @Override
    public ItemViewHolder onCreateItem(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(layoutId, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, int position) {
        DogMarkerTracker tracker = items.get(position);
        // SRC_IN keeps the image's shape but paints it entirely in the marker colour.
        holder.profileImage.setColorFilter(tracker.markerType.color, PorterDuff.Mode.SRC_IN);
        holder.nameText.setText(tracker.label);
        // A paused tracker keeps its slot in the list, but its inner container is hidden.
        if (tracker.isPaused) {
            holder.container.setVisibility(View.GONE);
        } else {
            holder.container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
