/*
 * Shows a list of path records, one row per level, each with its name and an arrow toward the next
 * row. The last row hides its arrow and ignores taps; tapping an earlier row passes that row's
 * index and record to the PathSelectionListener. The field holds the caller's list itself, which
 * is read on each bind and click.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

import java.util.List;

import app.model.DeviceRecord;

public class StoragePathAdapter extends RecyclerView.Adapter {

    public final PathSelectionListener listener;

    /**
     * May be null, which getItemCount reports as zero rows.
     */
    public List<DeviceRecord> items;

    public StoragePathAdapter(Context context, List<DeviceRecord> items,
                              PathSelectionListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PathViewHolder pathViewHolder = (PathViewHolder) viewHolder;
        DeviceRecord item = items.get(position);
        pathViewHolder.item = item;
        pathViewHolder.nameView.setText(pathViewHolder.item.name);

        // With three records, positions 0 and 1 show the arrow and position 2, which is size - 1,
        // hides it.
        boolean isLast = position == items.size() - 1;
        if (isLast) {
            pathViewHolder.arrowView.setVisibility(View.GONE);
        } else {
            pathViewHolder.arrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.item_storage_path_text, parent, false);

        return new PathViewHolder(view);
    }

    public class PathViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public DeviceRecord item;

        public final ImageView arrowView;

        public final TextView nameView;

        public PathViewHolder(View view) {
            super(view);

            this.arrowView = view.findViewById(R.id.iv_arrow);
            this.nameView = view.findViewById(R.id.tv_name);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // indexOf compares with equals and returns the first match, so when records are equal
            // a tap reports the earliest position; a record no longer in the list gives -1.
            int indexOf = items.indexOf(item);
            // the last entry is the folder already shown
            if (indexOf != items.size() - 1) {
                // The listener opens the tapped folder and drops the crumbs after it.
                listener.onClick(indexOf, item);
            }
        }

    }

    public interface PathSelectionListener {
        /**
         * Receives the tapped row's index and its record.
         */
        void onClick(int position, DeviceRecord item);

    }

}
