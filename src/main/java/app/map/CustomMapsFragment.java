/*
 * Lists every file ending in mbtiles found recursively under one directory, sorts the list and
 * shows it in a RecyclerView through HistoryAdapter. In normal mode, tapping a row makes it the
 * active map and writes its path to the "Custom_map_pref" preference. In selection mode, taps
 * toggle the adapter's checked flags and the selectedMaps map, and the delete button is enabled
 * only while something is selected. After the user confirms, LoadMapsTask deletes the chosen paths
 * on a background thread, and its onPostExecute rescans the directory and gives the adapter the
 * new list. onCreateView casts the hosting activity to both MapActionListener and
 * CustomMapsListener, so the activity must implement both.
 */
package app.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.adapter.HistoryAdapter;
import app.adapter.SheetMenuAdapter;
import app.listener.MapActionListener;
import app.dialog.AppUtils;
import app.dialog.DividerItemDecoration;
import app.model.DeviceRecord;
import app.model.LabelInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CustomMapsFragment extends Fragment implements View.OnClickListener {
    /**
     * The hosting activity, set in onCreateView; it is told whether the list is empty, when the
     * add area is tapped and when selection ends.
     */
    public CustomMapsListener listener;
    public FrameLayout deleteFrame;
    public Button deleteButton;
    public RecyclerView mapsRecycler;
    public HistoryAdapter mapAdapter;
    /**
     * Replaced by a new list on every refreshMapList call; onPostExecute hands that new list to
     * the adapter.
     */
    public ArrayList<DeviceRecord> customMaps = null;
    public LinearLayout emptyContainer;
    /**
     * True only while selectedMaps has at least one entry.
     */
    public boolean deleteEnabled = false;
    public boolean selectionMode = false;
    /**
     * Gates refreshMapList: the listener is told about an empty or non-empty list only after
     * setHasMaps(true).
     */
    public boolean hasMaps = false;
    /**
     * Keyed by adapter position and created on the first tap in selection mode; LoadMapsTask is
     * started only when it is non-null and non-empty.
     */
    public HashMap<Integer, DeviceRecord> selectedMaps;
    public Context context;
    public SharedPreferences prefs;
    public String customMapsDir;
    /**
     * Path of the active map, read from "Custom_map_pref" and null when none is chosen; it is
     * matched against file paths ignoring case.
     */
    public String selectedMapPath;
    public MapActionListener historyHelper;
    /**
     * Bound to the main looper; item taps post notifyDataSetChanged through it.
     */
    public Handler handler;
    public BottomSheetDialog bottomSheet;
    public View sheetView;
    public RecyclerView sheetRecycler;
    public SheetMenuAdapter sheetAdapter;
    public View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The count of selected entries fills the format string, so three ticked rows put 3 in
            // the message.
            String message = String.format(getResources().getString(R.string.down_map_delete_msg), selectedMaps.size());
            AppUtils.showDialogWithStringButtons(getActivity(), getString(R.string.alert), message, getString(R.string.cancel), getString(R.string.dialog_delete),
                    new NoOpClickListener(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (selectedMaps != null && selectedMaps.size() != 0) {
                                // The task gets a copy of the selection, so a later clear of
                                // selectedMaps on the main thread does not change the map being
                                // iterated in the background.
                                new LoadMapsTask().execute(new HashMap<Integer, DeviceRecord>(selectedMaps));
                            }
                        }
                    });
        }
    };
    /**
     * Cancel-button handler of the delete dialog; it does nothing itself.
     */
    public static class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    /**
     * Rescans the tree, sorts the result and, only if hasMaps is set, tells the listener whether
     * any map was found. For example, zero matching files leads to setHasMaps(false).
     */
    public final void refreshMapList(String path) {
        // On API 30 and above the argument is ignored and the app's cache directory is scanned
        // instead.
        if (Build.VERSION.SDK_INT >= 30) {
            path = getContext().getCacheDir() + "/";
            Log.d("Dev ", " filePath " + path);
        }
        File root = new File(path);
        // Creates the directory when missing, so the first scan finds an empty folder.
        if (!root.exists())
            root.mkdirs();

        if (customMaps == null) {
            customMaps = new ArrayList<DeviceRecord>();
        }
        customMaps = scanMapFiles(root.getPath());
        Collections.sort(customMaps,mapComparator);

        if (hasMaps) {
            if (customMaps.size() == 0)
                listener.setHasMaps(false);
            else
                listener.setHasMaps(true);
        }
    }
    /**
     * Puts records with number 0 before those with number 1 and orders equal numbers by
     * compareSearchStrings on the name. For example, (0, "b") against (1, "a") gives -1. Any other
     * number compares as 0. Every record built by scanMapFiles has number 1, so its results are
     * ordered by name alone.
     */
    public final Comparator mapComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            DeviceRecord obj1 = (DeviceRecord)o1;
            DeviceRecord obj2 = (DeviceRecord)o2;
            int rst = 0;
            if(obj1.number == 0) {
                if (obj2.number == 0) {
                    rst = app.common.AppUtils.compareSearchStrings(obj1.name, obj2.name);
                }
                if (obj2.number == 1) {
                    rst = -1;
                }
            }
            if(obj1.number == 1) {
                if (obj2.number == 1) {
                    rst = app.common.AppUtils.compareSearchStrings(obj1.name, obj2.name);
                }
                if (obj2.number == 0) {
                    rst = 1;
                }
            }
            return rst;
        }
    };
    /**
     * Walks the directory depth first. Each listed entry is checked again in the loop:
     * subdirectories are scanned recursively, and files whose name ends with mbtiles become
     * records. When listFiles returns null, for example because the directory cannot be read, the
     * result is an empty list.
     */
    public final ArrayList<DeviceRecord> scanMapFiles(String path) {
        ArrayList<DeviceRecord> maps = new ArrayList<DeviceRecord>();
        File dirSelect = new File(path);
        File[] files = dirSelect.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File paramFile, String paramString) {
                return paramFile.isDirectory() || paramString.endsWith("mbtiles");
            }
        });

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // equalsIgnoreCase returns false for a null selectedMapPath, so when no map is
                // chosen no record is marked active.
                boolean active = files[i].getPath().equalsIgnoreCase(selectedMapPath);
                if (files[i].isDirectory())
                    maps.addAll(scanMapFiles(files[i].getPath()));
                else if (files[i].getName().endsWith("mbtiles")) {
                    // Every record built here has number 1; its address is the full file path,
                    // which the tap and delete handlers use as the path.
                    maps.add(new DeviceRecord(1, files[i].getName(), files[i].getPath(), files[i].lastModified(), files[i].length(), active));
                }
            }
        }
        return maps;
    }

    /**
     * Stores the flag. Passing true also reports the current list state right away when the list
     * and the listener already exist; passing false does not notify anyone.
     */
    public void setHasMaps(boolean hasMaps) {
        this.hasMaps = hasMaps;
        if (hasMaps) {
            if (customMaps != null && listener != null) {
                if (customMaps.size() == 0)
                    listener.setHasMaps(false);
                else
                    listener.setHasMaps(true);
            }
        }
    }
    /**
     * Needs mapAdapter, deleteFrame, deleteButton and emptyContainer from onCreateView. Entering
     * selection mode shows the delete bar with a disabled button. Leaving it clears every checked
     * flag and the selection, and shows the add area again.
     */
    public void setSelectionMode(boolean enabled) {
        if(enabled) {
            selectionMode = true;
            deleteEnabled = false;
            mapAdapter.editMode = enabled;
            deleteFrame.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            updateDeleteButton(deleteButton, deleteEnabled);
        }
        else {
            selectionMode = false;
            deleteEnabled = false;
            mapAdapter.editMode = enabled;
            for (int i = 0, len = mapAdapter.checked.length; i < len; i++) {
                mapAdapter.checked[i] = false;
            }
            if (selectedMaps != null)
                selectedMaps.clear();
            deleteFrame.setVisibility(View.GONE);
            updateDeleteButton(deleteButton, deleteEnabled);
            emptyContainer.setVisibility(View.VISIBLE);
        }
        mapAdapter.notifyDataSetChanged();
    }
    /**
     * Implemented by the hosting activity, which onCreateView casts to this type.
     */
    public interface CustomMapsListener {
        public void setSelectionEnabled(boolean selectionEnabled);
        public void setHasMaps(boolean hasMaps);
        public void onAddClicked();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_custom, parent, false);
        // context is assigned inside the call, so later code can use the same activity reference.
        prefs = PreferenceManager.getDefaultSharedPreferences(context = getActivity());
        historyHelper = ((MapActionListener) getActivity());
        listener = ((CustomMapsListener) getActivity());
        selectedMapPath  = prefs.getString("Custom_map_pref", null);
        customMapsDir = AppUtils.getAppStoragePath(context);
        ((TextView)root.findViewById(R.id.tv_link)).setText(R.string.add_custom_maps);
        emptyContainer = (LinearLayout) root.findViewById(R.id.container);
        emptyContainer.setOnClickListener(this);
        deleteFrame = root.findViewById(R.id.fr_delete);
        deleteFrame.setVisibility(View.GONE);
        deleteButton = root.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(deleteClickListener);
        handler = new Handler(getActivity().getMainLooper());
        // Runs before the adapter is built, so the adapter starts with the scanned list.
        refreshMapList(customMapsDir);
        bottomSheet = new BottomSheetDialog(getActivity(), 0);
        sheetView = getActivity().getLayoutInflater().inflate(R.layout.botton_sheet_layout, null);
        bottomSheet.setContentView(sheetView);
        // Two sheet entries, select and preview, with ids 0 and 1; clicking either one only
        // dismisses the sheet.
        sheetAdapter = new SheetMenuAdapter(getActivity(), new ArrayList<LabelInfo>() {{
            add(new LabelInfo(getActivity(),R.string.custom_select,0));
            add(new LabelInfo(getActivity(),R.string.custom_preview,1));
        }}, new SheetMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(LabelInfo item) {
                if (bottomSheet != null) {
                    bottomSheet.dismiss();
                }
            }
        });

        sheetRecycler = sheetView.findViewById(R.id.recyclerView);
        sheetRecycler.setHasFixedSize(true);
        sheetRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        sheetRecycler.setAdapter(sheetAdapter);
        sheetRecycler.addItemDecoration(new DividerItemDecoration(getActivity(), null, true, true));
        mapsRecycler = root.findViewById(R.id.rv_custommap);
        mapAdapter = new HistoryAdapter(getActivity(), customMaps, new HistoryAdapter.ItemListener() {
            @Override
            public void onItemClick(int position, DeviceRecord item, View expandButton) {
                if(!selectionMode) {
                    // the tapped map always becomes the active one
                    boolean active = item.active;
                    // Because active is forced to true, the loop marks the tapped row true and
                    // every other row false.
                    if (!active) {
                        active = true;
                    }
                    int length = mapAdapter.items.size();

                    for (int idx = 0; idx < length; idx++) {
                        if(idx == position) {
                            mapAdapter.items.get(idx).active = active;
                            String filePath = item.address;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("Custom_map_pref", filePath);
                            // commit writes the new active path synchronously before the in-memory
                            // field is updated.
                            editor.commit();
                            selectedMapPath = filePath;
                        } else {
                            mapAdapter.items.get(idx).active = !active;
                        }
                    }

                    // The refresh is posted to the main looper instead of being called directly.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // Toggles the row's check mark. selectedMaps below is kept in step with it, so
                    // tapping position 2 twice adds the row and then removes it.
                    if (mapAdapter.checked[position])
                        mapAdapter.checked[position] = false;
                    else
                        mapAdapter.checked[position] = true;

                    if (selectedMaps == null)
                        selectedMaps = new HashMap<Integer, DeviceRecord>();
                    if (selectedMaps.containsKey(position))
                        selectedMaps.remove(position);
                    else
                        selectedMaps.put(position, item);

                    // An empty selection disables the delete button; any selected row enables it.
                    if (selectedMaps.size() == 0) {
                        deleteEnabled = false;
                        updateDeleteButton(deleteButton, deleteEnabled);
                    }
                    else {
                        deleteEnabled = true;
                        updateDeleteButton(deleteButton, deleteEnabled);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onItemTextClick(DeviceRecord item) {
                // Tapping the row's text opens the map through the activity instead of selecting
                // it.
                historyHelper.openOfflineMap(item);
            }
        });
        mapsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mapsRecycler.addItemDecoration(new DividerItemDecoration(getActivity(), null, true, true));
        mapsRecycler.setAdapter(mapAdapter);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Only the empty-list container is registered here; tapping it asks the activity to add
        // maps.
        switch (v.getId()) {
            case R.id.container:
                listener.onAddClicked();

        }
    }

    /**
     * Enables or disables the button and dims it to half opacity when disabled, switching its text
     * color between two resources.
     */
    public final void updateDeleteButton(Button btn, boolean isSelected) {
        btn.setEnabled(isSelected);
        if(isSelected) {
            btn.setAlpha(1.0f);
            btn.setTextColor(getActivity().getColor(R.color.geofence_line));
        } else {
            btn.setAlpha(0.5f);
            btn.setTextColor(getActivity().getColor(R.color.marker_text));
        }
    }

    /**
     * Deletes the chosen entries on a background thread, then rebuilds the list on the main thread
     * and shows a completion dialog.
     */
    public class LoadMapsTask extends AsyncTask<HashMap, Integer, Boolean> {
        /**
         * Exposes the outer fragment to DeleteConfirmListener.
         */
        public final CustomMapsFragment fragment = CustomMapsFragment.this;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(HashMap... params) {
            // The copy of selectedMaps made in deleteClickListener.
            HashMap<Integer, DeviceRecord> selected = params[0];

            for (int key : selected.keySet()) {
                DeviceRecord map = selected.get(key);
                // Same case-insensitive match as in scanMapFiles. Deleting the active map clears
                // selectedMapPath in memory and the preference.
                if (map.address.equalsIgnoreCase(selectedMapPath)) {
                    selectedMapPath = null;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("Custom_map_pref");
                    editor.commit();
                }
                // Deletes whatever is at the record's path, including directory contents.
                AppUtils.deleteRecursively(map.address);
            }
            // customMaps is the list the adapter shows, so it is left to onPostExecute, on the
            // main thread, to replace.
            return true;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(Boolean result ) {

            // doInBackground always returns true, so this branch always runs.
            if(result) {
                // Rescans first, so customMaps holds only the files that remain.
                refreshMapList(customMapsDir);
                mapAdapter.items.clear();
                selectedMaps.clear();
                for (int i = 0, len = mapAdapter.checked.length; i < len; i++) {
                    mapAdapter.checked[i] = false;
                }
                // Selection ends here, but the delete bar stays visible until the dialog's OK
                // button runs DeleteConfirmListener.
                selectionMode = false;
                mapAdapter.editMode = false;
                mapAdapter.items = customMaps;
                // checked is reallocated to the new list size: with 5 maps left it holds 5 false
                // flags, so positions line up with the new rows.
                mapAdapter.checked = new boolean[customMaps.size()];
                mapAdapter.notifyDataSetChanged();

                // The dialog's OK button runs DeleteConfirmListener, which ends selection in the
                // activity and hides the delete bar.
                AppUtils.showCancelableNegativeDialog(getActivity(),
                        R.string.alert, R.string.history_delete_complete_message ,
                        R.string.dialog_ok,
                        new DeleteConfirmListener(this) , true);
            }
            super.onPostExecute(result);
        }
    }
}
