/*
 * Shows one swatch per StyleConfig in items, tinted with its color, and keeps a single selection
 * among them. The adapter works on the caller's own list: a tap rewrites every item's enabled flag
 * in place, rebinds all rows and then reports the tapped position, so the caller sees the new
 * selection through both the list and the callback.
 */
package app.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

import java.util.ArrayList;

import app.model.StyleConfig;

/**
 * Colour swatches; the entry with enabled set is the checked one. A tap moves the check to the
 * tapped swatch and tells the listener its position.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
    public final Context context;
    public final ColorAdapterListener listener;
    /**
     * Any layout works here as long as it contains the iv_icon and cb_select views.
     */
    public final int layoutId;
    /**
     * Kept as the same list the caller passed in, so flag changes made on tap are visible to the
     * caller; null shows no rows.
     */
    public ArrayList<StyleConfig> items;

    public interface ColorAdapterListener {
        void onColorSelected(int position);
    }

    public ColorAdapter(Context context, ColorAdapterListener listener, int layoutId, ArrayList<StyleConfig> items) {
        this.context = context;
        this.listener = listener;
        this.layoutId = layoutId;
        this.items = items;
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {
        public final ImageView colorView;
        public final CheckBox checkBox;

        public ColorViewHolder(View view) {
            super(view);
            colorView = view.findViewById(R.id.iv_icon);
            checkBox = view.findViewById(R.id.cb_select);
        }
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColorViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, int position) {
        StyleConfig item = items.get(position);
        // SRC_IN keeps the drawable's shape and alpha and replaces its colours with item.color.
        holder.colorView.setColorFilter(item.color, PorterDuff.Mode.SRC_IN);
        holder.checkBox.setChecked(item.enabled);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at bind time, because rows can move
                // after binding; a row no longer in the adapter gives -1, which unchecks every
                // item.
                int selected = holder.getAdapterPosition();
                // Exactly one index matches, so tapping position 2 of 4 leaves only item 2
                // enabled.
                for (int i = 0; i < items.size(); i++)
                    items.get(i).enabled = i == selected;
                // A full rebind is needed because the previously checked row can be anywhere in
                // the list.
                notifyDataSetChanged();
                // Called without a null check, so listener must be set.
                listener.onColorSelected(selected);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
