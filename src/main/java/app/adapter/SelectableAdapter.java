/*
 * Shows a pick list of PairKey entries and marks the one whose column and row match the selection
 * given at construction. Each getView call inflates a new row and recomputes that position's
 * checked flag, background and name colour by comparing it with selectedItem. checkedStates is
 * therefore filled as rows are drawn, not ahead of time.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.model.DogMarkerTracker;
import app.model.PairKey;

public class SelectableAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<PairKey> items;
    public PairKey selectedItem;
    public int layoutId;
    public boolean[] checkedStates;//Use boolean type
    public Context context;

    public SelectableAdapter(Context context, int layout, ArrayList<PairKey> list, LinkedHashMap<Integer, DogMarkerTracker> dogs, int checkedCol, int checkedRow) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = list;
        layoutId = layout;
        // Fixed at construction and never changed in this class. A new selection needs a new
        // adapter, or a direct write to this field followed by a refresh.
        selectedItem = new PairKey(checkedCol, checkedRow);
        checkedStates = new boolean[items.size()];
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the entry's key rather than the PairKey itself.
        return items.get(position).getKey();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(layoutId, parent, false);
        final PairKey item = items.get(position);

        final FrameLayout background = view.findViewById(R.id.fr_bg);
        final CheckBox checkBox = view.findViewById(R.id.cb_select);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        TextView dogname = view.findViewById(R.id.tv_dog);

        // Example with selection column 2, row 1. Entry (2,1) is checked on grey with its tag
        // coloured. (2,0) is white and unchecked and gets no name text. (3,1) is white with its
        // tag in its own colour. (3,0) is white with its tag in the footer colour.
        if (item.column == selectedItem.column) {
            if (item.row == selectedItem.row) {
                checkedStates[position] = true;
                checkBox.setChecked(checkedStates[position]);
                background.setBackgroundColor(Color.GRAY);
                if (item.tag != null) {
                    dogname.setText(item.tag);
                    // item.index is passed to getColor, so it must hold a colour resource id.
                    dogname.setTextColor(context.getColor(item.index));
                }
            } else {
                background.setBackgroundColor(Color.WHITE);
                checkedStates[position] = false;
                checkBox.setChecked(checkedStates[position]);
            }
        } else {
            background.setBackgroundColor(Color.WHITE);
            checkedStates[position] = false;
            checkBox.setChecked(checkedStates[position]);
            if (item.tag != null) {
                dogname.setText(item.tag);
                if (selectedItem.row == item.row)
                    dogname.setTextColor(context.getColor(item.index));
                else
                    dogname.setTextColor(context.getColor(R.color.drawer_last_footer));
            }
        }

        final TextView id = (TextView) view.findViewById(R.id.tv_id);
        // The id text shows the entry's column number.
        id.setText(String.valueOf(item.column));

        return view;
    }
}
