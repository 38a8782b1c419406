package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

import java.util.ArrayList;
import java.util.List;

import app.map.StorageFragment;
import app.model.DeviceRecord;

/**
 * One row per path entry, with an arrow after every entry except the last.
 */
public class StoragePathAdapter extends RecyclerView.Adapter {

    public final PathSelectionListener listener;

    public List<DeviceRecord> items;

    public StoragePathAdapter(Context context, List<DeviceRecord> items,
                              PathSelectionListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int a() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void f(RecyclerView.ViewHolder viewHolder, int position) {
        PathViewHolder pathViewHolder = (PathViewHolder) viewHolder;
        DeviceRecord item = items.get(position);
        pathViewHolder.item = item;
        pathViewHolder.nameView.setText(pathViewHolder.item.name);

        boolean isLast = position == items.size() - 1;
        if (isLast) {
            pathViewHolder.arrowView.setVisibility(View.GONE);
        } else {
            pathViewHolder.arrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder g(ViewGroup parent, int type) {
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
            // The listener must be a StorageFragment.PathListener, or this cast throws.
            StorageFragment.PathListener pathListener = (StorageFragment.PathListener) listener;
            StorageFragment fragment = pathListener.this$0;
            // indexOf finds the first entry equal to item by DeviceRecord.equals.
            int indexOf = fragment.pathItems.indexOf(item);
            // the last entry is the folder already shown
            if (indexOf != fragment.pathItems.size() - 1) {
                // Index 0 is the root: the trail is cleared and rootPath reopened under the name
                // "Storage".
                if (indexOf == 0) {
                    fragment.pathItems.clear();
                    fragment.openFolder("Storage", StorageFragment.rootPath);
                } else {
                    // Keeps entries before the tapped one: tapping index 2 of [A, B, C, D] keeps
                    // [A, B], then opens C. Copied because subList is only a view of the old list.
                    ArrayList<DeviceRecord> list = new ArrayList<>(fragment.pathItems.subList(0, indexOf));
                    fragment.pathItems = list;
                    fragment.openFolder(item.name, item.path);
                }
            }
        }

    }

    public interface PathSelectionListener {

    }

}
