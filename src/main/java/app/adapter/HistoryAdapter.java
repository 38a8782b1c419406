/*
 * Binds a list of device records to recycled rows. Each row shows the record's name, its start
 * time formatted with a time-zone offset, a value formatted by AppUtils.formatFileSize, a
 * selection checkbox and a radio button. The adapter holds shared state that is read at bind time:
 * an edit-mode flag, a per-position checked array and the offset. Each view holder keeps the
 * record and position from its last bind, and its click listeners pass them to the owning
 * ItemListener. Whoever changes editMode or checked must have the RecyclerView rebind, because
 * rows only pick up new state in onBindViewHolder.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

import java.util.ArrayList;
import java.util.TimeZone;

import app.dialog.AppUtils;
import app.model.DeviceRecord;

public class HistoryAdapter extends RecyclerView.Adapter {
    public final ItemListener listener;
    public ArrayList<DeviceRecord> items = null;
    public boolean editMode;
    /**
     * Indexed by adapter position and sized once from the list in the constructor, so it must hold
     * at least as many entries as items whenever a row is bound.
     */
    public boolean[] checked;
    /**
     * Raw offset of the default time zone in seconds; getRawOffset returns milliseconds without
     * daylight saving, so 3,600,000 ms becomes 3600.
     */
    public int timeZoneOffset;
    public Context context;

    public interface ItemListener {
        void onItemClick(int position, DeviceRecord item, View view);

        void onItemTextClick(DeviceRecord item);
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both fields are overwritten on every bind; a position of -1 marks a holder that has not
         * been bound yet.
         */
        public DeviceRecord item;
        public int position = -1;
        public LinearLayout container;
        public RelativeLayout textContainer;
        public final ImageView iconView;
        public final TextView titleView;
        public final CheckBox checkBox;
        public final ImageView arrowView;
        public final TextView dateView;
        public final TextView sizeView;
        public final RadioButton radioButton;

        public HistoryViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.container);
            textContainer = (RelativeLayout) view.findViewById(R.id.text_container);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            checkBox = (CheckBox) view.findViewById(R.id.cb_his_list);
            arrowView = (ImageView) view.findViewById(R.id.iv_arrow);
            dateView = (TextView) view.findViewById(R.id.tv_regdate);
            sizeView = (TextView) view.findViewById(R.id.tv_size);
            radioButton = (RadioButton) view.findViewById(R.id.rb_select);
            ImageButton moreButton = (ImageButton) view.findViewById(R.id.ib_more);
        }

        /**
         * Gives the listeners below access to the adapter's listener and shared state.
         */
        final HistoryAdapter getOuter() {
            return HistoryAdapter.this;
        }

        // Listeners forward clicks to the owning screen's handler
        public View.OnClickListener containerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads position and item when the click happens, not when the listener is
                // created, so a recycled holder reports whichever record it was last bound to.
                getOuter().listener.onItemClick(position, item, v);
            }
        };

        public View.OnClickListener radioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOuter().listener.onItemClick(position, item, v);
            }
        };

        public View.OnClickListener textClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the record is passed, with no position or view.
                getOuter().listener.onItemTextClick(item);
            }
        };
    }

    /**
     * logItemList must not be null, because its size is read here even though getItemCount allows
     * a null list.
     */
    public HistoryAdapter(Context context, ArrayList<DeviceRecord> logItemList, ItemListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = logItemList;
        editMode = false;
        checked = new boolean[logItemList.size()];
        timeZoneOffset = TimeZone.getDefault().getRawOffset() / 1000;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_custom_map, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
        viewHolder.item = items.get(position);
        viewHolder.position = position;
        viewHolder.iconView.setImageResource(R.drawable.file_icon);
        viewHolder.titleView.setText(viewHolder.item.name);
        viewHolder.titleView.setSingleLine();
        viewHolder.dateView.setText(AppUtils.formatDateTimeMillis(viewHolder.getOuter().context, viewHolder.item.startTime, viewHolder.getOuter().timeZoneOffset));
        viewHolder.dateView.setSingleLine();
        viewHolder.sizeView.setText(AppUtils.formatFileSize(viewHolder.item.endTime));
        viewHolder.sizeView.setSingleLine();
        // The checkbox takes no taps or focus, so taps reach the container; its tick comes only
        // from the checked array.
        viewHolder.checkBox.setClickable(false);
        viewHolder.checkBox.setFocusable(false);
        viewHolder.checkBox.setChecked(viewHolder.getOuter().checked[position]);

        // In edit mode the whole row handles clicks; otherwise the radio button and text area do
        if (viewHolder.getOuter().editMode) {
            viewHolder.arrowView.setVisibility(View.GONE);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.radioButton.setVisibility(View.GONE);
            // A recycled row may still carry listeners from a non-edit bind, so they are cleared
            // explicitly.
            viewHolder.radioButton.setOnClickListener(null);
            viewHolder.textContainer.setOnClickListener(null);
            viewHolder.container.setClickable(true);
            viewHolder.container.setFocusable(true);
            viewHolder.textContainer.setClickable(false);
            viewHolder.textContainer.setFocusable(false);
            viewHolder.container.setOnClickListener(viewHolder.containerClickListener);
        } else {
            viewHolder.arrowView.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.radioButton.setVisibility(View.VISIBLE);
            // The text container needs no explicit clickable reset here, since setOnClickListener
            // makes a view clickable again.
            viewHolder.container.setClickable(false);
            viewHolder.container.setFocusable(false);
            viewHolder.container.setOnClickListener(null);
            viewHolder.radioButton.setOnClickListener(viewHolder.radioClickListener);
            viewHolder.textContainer.setOnClickListener(viewHolder.textClickListener);
        }
        // Set on every bind in both modes, so a recycled radio button, or one the user just
        // toggled, shows the record's active flag.
        if (viewHolder.item.active) {
            viewHolder.radioButton.setChecked(true);
        } else {
            viewHolder.radioButton.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports no rows instead of throwing.
        return items == null ? 0 : items.size();
    }
}
