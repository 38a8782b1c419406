/*
 * Lists downloaded offline maps in a ListView, with an edit mode that swaps each row's arrow for a
 * checkbox whose tick comes from checkedStates. An empty list still yields one disabled row, so
 * the user sees a single add-map entry. setItems replaces the list and resets every tick, so
 * selections never carry over to a new list.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvera.gspathfinder.R;

import java.util.ArrayList;

import app.dialog.AppUtils;
import app.model.DownloadedMap;

public class OfflineMapAdapter extends BaseAdapter {

	public int layoutId;

	public LayoutInflater inflater;
	public ArrayList<DownloadedMap> items;
	public boolean editMode;
	/**
	 * Holds one flag per map, indexed by position. It is sized only in the constructor and
	 * setItems, so the list must not grow without a call to setItems, or getView reads past the
	 * array.
	 */
	public boolean[] checkedStates;
	public Context context;

	public OfflineMapAdapter(Context context, int layoutId, ArrayList<DownloadedMap> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutId = layoutId;
		this.editMode = false;
		checkedStates = new boolean[items.size()];
	}

	public void setItems(ArrayList<DownloadedMap> arr) {
		items = arr;
		checkedStates = new boolean[items.size()];
	}

	@Override
	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports the same id, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int arg0, View convertView, ViewGroup arg2) {
		View view = null;
		if (items.size() != 0) {
			DownloadedMap m = items.get(arg0);
			// A new row is inflated on every call and convertView is ignored, so nothing from a
			// recycled view carries over.
			view = inflater.inflate(layoutId, arg2, false);
			ConstraintLayout container = view.findViewById(R.id.container);
			TextView title = view.findViewById(R.id.tv_map_down_title);
			TextView date = view.findViewById(R.id.tv_regdate);
			TextView size = view.findViewById(R.id.tv_size);
			TextView type = view.findViewById(R.id.tv_map_down_type);

			CheckBox checkBox = view.findViewById(R.id.cb_his_list);
			ImageView arrow = view.findViewById(R.id.iv_arrow);

			title.setSelected(true);
			title.setText(m.title);
			date.setText(AppUtils.formatDateTime(context, m.regDate, m.timeZone));
			size.setText(AppUtils.formatFileSize(m.volume));
			// Map type codes 5, 6, 7 and 3 select the normal, satellite, terrain and outdoors
			// labels. Any other code leaves the type text as the layout defines it.
			switch (m.mapType) {
				case 5:
					type.setText(R.string.offline_map_normal);
					break;
				case 6:
					type.setText(R.string.offline_map_satellite);
					break;
				case 7:
					type.setText(R.string.offline_map_terrain);
					break;
				case 3:
					type.setText(R.string.offline_map_outdoors);
					break;
			}

			checkBox.setClickable(false);
			checkBox.setFocusable(false);
			checkBox.setChecked(checkedStates[arg0]);
			if(!editMode) {
				checkBox.setVisibility(View.GONE);
				arrow.setVisibility(View.VISIBLE);
			}else{
				checkBox.setVisibility(View.VISIBLE);
				arrow.setVisibility(View.GONE);
			}
		} else {
			// Empty list shows the add-map item
			view = inflater.inflate(R.layout.item_add_map, arg2, false);
		}
		return view;
	}

	@Override
	public int getCount() {
		// An empty list reports one row so the add-map item has a place. getView tests the same
		// emptiness to choose that layout.
		return items.size() == 0 ? 1 : items.size();
	}

	@Override
	public boolean isEnabled(int position) {
		// The add-map row is disabled, so the list gives it no clicks or selection.
		return items.size() != 0;
	}
}
