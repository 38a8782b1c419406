/*
 * Builds the rows of a bottom-sheet menu from a list of LabelInfo, hiding the icon when a row has
 * none. Each row's click handler captures that row's LabelInfo at bind time and passes it to the
 * listener, if one is set. The owner can set selectedIndex on the adapter and read it back, but
 * the adapter itself never reads it.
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

import app.model.LabelInfo;

/**
 * Rows of a bottom-sheet menu: an optional icon and a label. A tap hands the row's LabelInfo to
 * the listener. selectedIndex is the list row the sheet was opened for.
 */
public class SheetMenuAdapter extends RecyclerView.Adapter<SheetMenuAdapter.ItemViewHolder> {
    public final Context context;
    /**
     * Can be replaced after construction; getItemCount treats null as an empty menu.
     */
    public List<LabelInfo> items;
    public final OnItemClickListener listener;
    /**
     * Starts at -1 until the owner sets it.
     */
    public int selectedIndex = -1;

    public interface OnItemClickListener {
        void onItemClick(LabelInfo item);
    }

    public SheetMenuAdapter(Context context, List<LabelInfo> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView titleView;

        public ItemViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.iv_icon);
            titleView = view.findViewById(R.id.tv_title);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The fixed layout must contain the iv_icon and tv_title views.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sheet_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Final so the click handler below delivers the item bound here; rebinding a recycled
        // holder installs a new handler.
        final LabelInfo item = items.get(position);
        // iconId -1 marks a row without an icon, such as cancel.
        if (item.iconId == -1) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setImageResource(item.iconId);
            // Set explicitly because a recycled holder may come from a row whose icon was hidden.
            holder.iconView.setVisibility(View.VISIBLE);
        }
        holder.titleView.setText(item.label);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps do nothing.
                if (listener != null)
                    listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
