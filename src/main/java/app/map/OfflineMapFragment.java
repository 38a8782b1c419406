/*
 * Shows downloaded offline maps in a ListView and lets the user open one, follow the download
 * link, or enter a selection mode to delete maps. onCreateView loads rows from the MAPDOWN_LIST
 * table through loadMapList into mapList, which the adapter displays. The host context must
 * implement MapListListener, because it is cast to that type. In selection mode, taps toggle
 * adapter.checkedStates and fill selectedMaps, keyed by row position. The delete button asks for
 * confirmation, then DeleteMapsTask removes database rows and tile files on a background thread,
 * and onPostExecute reloads the list; an INVALIDATE_MAPLIST broadcast also triggers a reload.
 */
package app.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.CropMapActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.adapter.OfflineMapAdapter;
import app.db.DogDatabase;
import app.dialog.AppUtils;
import app.model.DownloadedMap;
import app.model.StatusFlags;

/**********************************************************************************************************
 * ****************************************************************************************************
 * A Fragment to display the list of offline maps available to the user
 * ****************************************************************************************************
 * <p>
 * Methods of Interest
 * <p>
 * loadMapList(DownloadedMap input, ArrayList<DownloadedMap> output)
 * -- Fill the output list with downloaded maps from database
 * <p>
 * setSelectionMode(boolean enable)
 * -- Toggles delete mode which presents a checkbox on the maps
 * -- Also controls the display of map list and delete bar visibility
 * -- Adapter uses this to present a checkbox for selectable rows
 * <p>
 *
 *********************************************************************************************************/
public class OfflineMapFragment extends Fragment implements View.OnClickListener {
    /**
     * Maps marked for deletion, keyed by list position to match adapter.checkedStates; both are
     * cleared together when selection mode ends or a delete completes.
     */
    public HashMap<Integer, DownloadedMap> selectedMaps;
    public LinearLayout container;
    public Button deleteButton;
    public FrameLayout deleteBar;
    /**
     * True while at least one map is selected. It mirrors the delete button's state, so
     * setDeleteButtonState runs only when the state changes.
     */
    public boolean deleteEnabled = false;
    /**
     * Decides whether a row tap opens the map or toggles its selection.
     */
    public boolean selectionMode = false;
    public DogDatabase mapDb;
    /**
     * First map with volume 0 found by the last loadMapList; onCreateView offers to resume or drop
     * its download.
     */
    public DownloadedMap incompleteMap = null;
    /**
     * Shared row list: the adapter setup, the delete task and the broadcast reload all read or
     * refill this same instance.
     */
    public ArrayList<DownloadedMap> mapList = new ArrayList<>();
    public ListView listView;
    public OfflineMapAdapter adapter;
    public MapListListener listener;

    public View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The number of selected maps is formatted into the confirmation message.
            String msg = String.format(getResources().getString(R.string.down_map_delete_msg),
                    selectedMaps.size());
            AppUtils.showDialogWithStringButtons(getContext(), getString(R.string.alert),
                    msg, getString(R.string.cancel), getString(R.string.dialog_delete),
                    new EmptyClickListener(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The selection may have been cleared while the dialog was open, so an
                            // empty set starts no task.
                            if (selectedMaps == null || selectedMaps.size() == 0)
                                return;

                            new DeleteMapsTask().execute("");
                        }
                    });
        }

    };

    /**
     * Deletes each selected map's database row and its tile files on a background thread, then
     * resets selection state and reloads the list on the UI thread. It reads selectedMaps and
     * mapList from the fragment while it runs.
     */
    public class DeleteMapsTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Kept so ClearAfterDeleteListener can reach the fragment's views and list through the
         * task.
         */
        final OfflineMapFragment fragment = OfflineMapFragment.this;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        public Boolean doInBackground(String... strings) {
            int key;
            SparseArray<ArrayList<StatusFlags>> zoomRects;
            ArrayList<DownloadedMap> mapsToCheck;
            DownloadedMap mapToDelete;

            for (Iterator<Integer> it = selectedMaps.keySet().iterator(); it.hasNext(); ) {
                key = it.next();

                // A fresh copy for each map, because it is pruned below while mapList itself must
                // stay intact for the UI.
                mapsToCheck = (ArrayList<DownloadedMap>) mapList.clone();
                mapToDelete = selectedMaps.get(key);


                // The maps being deleted must not protect their own tiles.
                mapsToCheck.removeAll(selectedMaps.values());
                // Walks backwards so remove(i) never skips the element that slides into index i.
                for (int i = mapsToCheck.size() - 1; i >= 0; i--) {
                    if (mapsToCheck.get(i).mapType != mapToDelete.mapType)
                        mapsToCheck.remove(i);
                }

                // Tile bounds per zoom level of the remaining maps of the same type; their tiles are kept
                zoomRects = new SparseArray<>();
                for (DownloadedMap otherMap : mapsToCheck) {
                    // Each map covers every zoom from its startZoomLevel through 18, so bounds are
                    // collected for each of those levels.
                    for (int level = otherMap.startZoomLevel; level <= 18; level++) {
                        StatusFlags bounds = AppUtils.getTileBounds(level, otherMap.sLatitude, otherMap.sLongitude,
                                otherMap.eLatitude, otherMap.eLongitude);
                        // Several maps can cover the same level, so each level holds a list of
                        // ranges.
                        if (zoomRects.get(level) == null)
                            zoomRects.put(level, new ArrayList<>());
                        zoomRects.get(level).add(bounds);
                    }
                }
                // The database row is removed before any tile file, so the map leaves the list
                // even if the file pass below stops early.
                mapDb.deleteMap(mapToDelete.idx);

                StatusFlags rect, zoomRect;
                ArrayList<StatusFlags> zoomList;
                int zoom, x, y, startX, startY;

                // The label lets the null-context check leave all three loops at once, ending file
                // work for this map; the outer loop then moves on to the next selected map.
                label:
                for (zoom = mapToDelete.startZoomLevel; zoom <= 18; zoom++) {
                    rect = AppUtils.getTileBounds(zoom, mapToDelete.sLatitude, mapToDelete.sLongitude,
                            mapToDelete.eLatitude, mapToDelete.eLongitude);

                    // StatusFlags is used as a tile range: top..left are the x columns and
                    // bottom..right the y rows, both inclusive. Example: top 10, left 11, bottom
                    // 20, right 21 gives four tiles, (10,20), (10,21), (11,20) and (11,21).
                    startX = (rect.top);
                    startY = (rect.bottom);

                    for (x = startX; x <= rect.left; x++) {
                        for (y = startY; y <= rect.right; y++) {
                            zoomList = zoomRects.get(zoom);

                            boolean isExisting = false;
                            if (zoomList != null) {
                                for (Iterator<StatusFlags> zoomRectIt = zoomList.iterator(); zoomRectIt.hasNext(); ) {
                                    zoomRect = zoomRectIt.next();
                                    // A tile is kept if it falls inside any remaining map's range
                                    // at this zoom, inclusive on all four edges.
                                    if (x >= zoomRect.top && x <= zoomRect.left && y >= zoomRect.bottom && y <= zoomRect.right) {
                                        isExisting = true;
                                        break;
                                    }
                                }
                            }

                            if (isExisting)
                                continue;

                            // The fragment can detach while the task runs; getContext() then
                            // returns null, so no path can be built and file deletion for this map
                            // stops.
                            if (getContext() == null)
                                break label;

                            // The path is map/<folder>/<zoom>/<x>/<y>.png under the app files
                            // directory, for example .../map/outdoors/15/100/200.png. outdoors is
                            // the default, and mapType 5, 6 and 7 each pick their own folder.
                            String file = String.format(getContext().getFilesDir() + "/map/outdoors/%d/%d/%d.png",
                                    zoom, x, y);

                            switch (mapToDelete.mapType) {
                                case 5:
                                    file = String.format(getContext().getFilesDir() + "/map/gs_normal/%d/%d/%d.png",
                                            zoom, x, y);
                                    break;
                                case 6:
                                    file = String.format(getContext().getFilesDir() + "/map/gs_salellite/%d/%d/%d.png",
                                            zoom, x, y);
                                    break;
                                case 7:
                                    file = String.format(getContext().getFilesDir() + "/map/gs_terrin/%d/%d/%d.png",
                                            zoom, x, y);
                                    break;
                            }

                            File tileFile = new File(file);
                            // Tiles missing on disk are skipped; the result of delete() is not
                            // checked.
                            if (tileFile.exists())
                                tileFile.delete();
                        }
                    }
                }

            }

            // The task reports true in every case, so onPostExecute always resets the selection
            // and reloads.
            return true;
        }


        @Override
        public void onPostExecute(Boolean success) {
            if (success) {
                // Selection flags are reset here without setSelectionMode. List focus, the delete
                // bar and the choice mode are restored by ClearAfterDeleteListener when the user
                // confirms the completion dialog.
                selectionMode = false;
                adapter.editMode = false;
                adapter.notifyDataSetChanged();
                // checkedStates is indexed by row position. It is cleared before the reload so no
                // tick carries over to a map that lands on the same position.
                int len = adapter.checkedStates.length;
                for (int i = 0; i < len; i++)
                    adapter.checkedStates[i] = false;

                // mapList is cleared first, so this refills it rather than appending duplicates.
                selectedMaps.clear();
                mapList.clear();
                loadMapList(null, mapList);
                adapter.notifyDataSetChanged();

                AppUtils.showCancelableNegativeDialog(getContext(), R.string.alert,
                        R.string.history_delete_complete_message, R.string.dialog_ok,
                        new ClearAfterDeleteListener(this), true);
            }
            super.onPostExecute(success);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Does nothing on click; used for the Cancel button of the delete confirmation, which needs a
     * listener but no action.
     */
    public static class EmptyClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    }

    /**
     * *************************************************
     * Controls state of Delete button
     * ..ie, if there are items selected for deletion
     * **************************************************
     */
    public final void setDeleteButtonState(Button btn, boolean enabled) {
        // Enabled buttons are drawn fully opaque with one text color, disabled ones at half alpha
        // with another. The fragment must be attached, because getContext() supplies the colors.
        btn.setEnabled(enabled);
        if (enabled) {
            btn.setAlpha(1.0f);
            btn.setTextColor(getContext().getColor(R.color.geofence_line));
        } else {
            btn.setAlpha(0.5f);
            btn.setTextColor(getContext().getColor(R.color.marker_text));
        }
    }


    /**
     * *************************************************************
     * Populates the mapList with the existing downloaded maps
     * **************************************************************
     */
    public final void loadMapList(DownloadedMap incompleteMap, ArrayList<DownloadedMap> mapList) {
        this.incompleteMap = null;
        DownloadedMap map;

        // Rows with a null title are left out, and rows come back in descending idx order.
        String query = "SELECT idx, title, mapType, regdate, volume, startZoomLevel," +
                " gmtOffset, sLatitude, sLongitude, eLatitude, eLongitude FROM " +
                "MAPDOWN_LIST" + " WHERE title IS NOT NULL" + " ORDER BY idx DESC;";
        // Column positions are looked up by name, so the order of the SELECT list does not matter.
        Cursor cursor = mapDb.database.rawQuery(query, null);
        while (cursor.moveToNext()) {
            map = new DownloadedMap(cursor.getInt(cursor.getColumnIndex("idx")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getInt(cursor.getColumnIndex("mapType")),
                    cursor.getDouble(cursor.getColumnIndex("regdate")),
                    cursor.getInt(cursor.getColumnIndex("volume")),
                    cursor.getInt(cursor.getColumnIndex("startZoomLevel")),
                    cursor.getDouble(cursor.getColumnIndex("sLatitude")),
                    cursor.getDouble(cursor.getColumnIndex("sLongitude")),
                    cursor.getDouble(cursor.getColumnIndex("eLatitude")),
                    cursor.getDouble(cursor.getColumnIndex("eLongitude")),
                    cursor.getInt(cursor.getColumnIndex("gmtOffset")));
            // Rows are appended and the list is not cleared here, so every caller clears it first
            // to avoid duplicates.
            mapList.add(map);
            // Only the first zero-volume map in the result is recorded; later ones leave it
            // unchanged.
            if (map.volume == 0 && this.incompleteMap == null)
                this.incompleteMap = map;
        }
        cursor.close();

        // The host hears whether any map exists only after setNotifyEmpty(true) has been called.
        if (notifyEmpty) {
            if (mapList.size() == 0)
                listener.setHasMaps(false);
            else
                listener.setHasMaps(true);
        }
    }

    /**
     * Reloads the list when the INVALIDATE_MAPLIST action arrives; it is registered in
     * onCreateView and unregistered in onDestroy.
     */
    public final BroadcastReceiver invalidateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && "com.zenvera.btle.action.INVALIDATE_MAPLIST".equals(intent.getAction())) {
                mapList.clear();
                loadMapList(null, mapList);
                adapter.setItems(mapList);
                adapter.notifyDataSetChanged();
            }

        }
    };

    public boolean notifyEmpty = false;
    public void setNotifyEmpty(boolean notifyEmpty) {
        this.notifyEmpty = notifyEmpty;
        // Reports the current count at once if the list and listener exist, so a host that enables
        // this after the first load still gets an answer; later loads report through loadMapList.
        if (notifyEmpty) {
            if (mapList != null && listener != null) {
                if (mapList.size() == 0)
                    listener.setHasMaps(false);
                else
                    listener.setHasMaps(true);
            }

        }
    }


    /**********************************************************************************************************
     * Toggles delete mode which presents a checkbox on the maps
     * -- Also controls the display of map list and delete bar visibility
     **********************************************************************************************************/
    public void setSelectionMode(boolean enable) {

        if (enable) {
            selectionMode = true;
            // Entering selection mode disables the delete button until a row is ticked, shows the
            // delete bar and hides the download-link container.
            deleteEnabled = false;
            adapter.editMode = enable;
            listView.setItemsCanFocus(false);
            deleteBar.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
            setDeleteButtonState(deleteButton, deleteEnabled);
            // Multiple choice lets several rows be ticked at once while selection mode lasts.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            selectionMode = false;
            adapter.editMode = enable;
            // Ticks made before leaving are dropped, so a later delete takes only new ones.
            for (int i = 0, len = adapter.checkedStates.length; i < len; i++) {
                adapter.checkedStates[i] = false;
            }
            // Cleared together with checkedStates so the two stay in step.
            selectedMaps.clear();
            listView.setItemsCanFocus(true);
            deleteBar.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        // Redraws the rows so the new editMode and the cleared ticks take effect.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_offline, container, false);
        // The database must be set before loadMapList below, which queries it.
        mapDb = DogDatabase.getInstance(getContext());
        // Throws ClassCastException if the host context does not implement MapListListener.
        listener = (MapListListener) getContext();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvera.btle.action.INVALIDATE_MAPLIST");
        // Registered on the context; onDestroy unregisters it, so the two calls must stay paired.
        getContext().registerReceiver(invalidateReceiver, filter);

        ((TextView)view.findViewById(R.id.tv_link)).setText(R.string.download_map);
        this.container = view.findViewById(R.id.container);
        this.container.setOnClickListener(this);
        listView = view.findViewById(R.id.lv_downmap);
        // Created before any tap can arrive, because the item click handler and the delete dialog
        // both use it.
        selectedMaps = new HashMap<>();

        mapList.clear();
        // The first load also sets incompleteMap, which the re-download prompt at the end of this
        // method checks.
        loadMapList(null, mapList);
        adapter = new OfflineMapAdapter(getContext(), R.layout.item_map_download, mapList);
        listView.setAdapter(adapter);

        deleteBar = view.findViewById(R.id.fr_delete);
        deleteBar.setVisibility(View.GONE);
        deleteButton = view.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(deleteClickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!selectionMode) {
                    // Outside selection mode the row's map is read from adapter.items and passed
                    // to the host.
                    DownloadedMap map = adapter.items.get(position);
                    if (map != null) {
                        listener.onMapSelected(map);
                    }
                } else {
                    // While in selection mode, tapping a list item will toggle the selection of multiple maps
                    adapter.checkedStates[position] = !adapter.checkedStates[position];

                    // Removing the last selected map disables delete, and adding the first enables
                    // it. Example: tick rows 0 and 2, untick 0, and delete stays enabled; untick 2
                    // and it is disabled.
                    if (selectedMaps.containsKey(position)) {
                        selectedMaps.remove(position);
                        if (selectedMaps.size() == 0) {
                            deleteEnabled = false;
                            setDeleteButtonState(deleteButton, false);
                        }
                    } else {
                        if (!deleteEnabled) {
                            deleteEnabled = true;
                            setDeleteButtonState(deleteButton, true);
                        }
                        // The stored map is taken from mapList at the tapped position.
                        selectedMaps.put(position, mapList.get(position));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // If the load found a map with volume 0, the user is asked whether to resume its download.
        if (incompleteMap != null) {
            AppUtils.showDialogWithAllListeners(getContext(),
                    R.string.re_download, R.string.re_download_desc, R.string.cancel, R.string.dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel passes -1 as the download size for that map's idx.
                            mapDb.updateDownloadSize(-1, incompleteMap.idx);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK opens CropMapActivity with the map's idx, type, corners, start
                            // zoom, title and size.
                            Intent intent = new Intent(getContext(), CropMapActivity.class);
                            intent.putExtra("idx", incompleteMap.idx);
                            intent.putExtra("maptype", incompleteMap.mapType);
                            intent.putExtra("sLat", incompleteMap.sLatitude);
                            intent.putExtra("sLon", incompleteMap.sLongitude);
                            intent.putExtra("eLat", incompleteMap.eLatitude);
                            intent.putExtra("eLon", incompleteMap.eLongitude);
                            intent.putExtra("zoom", incompleteMap.startZoomLevel);
                            intent.putExtra("title", incompleteMap.title);
                            intent.putExtra("size", incompleteMap.volume);
                            getContext().startActivity(intent);
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                        }
                    });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        if (invalidateReceiver != null)
            getContext().unregisterReceiver(invalidateReceiver);

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Only the download-link container is handled here; the delete button has its own
        // listener.
        if (view.getId() == R.id.container) {
            listener.onDownloadLinkClicked();
        }
    }

    /**
     * Implemented by the host context, which onCreateView obtains by casting;
     * ClearAfterDeleteListener also uses it to turn selection off.
     */
    public interface MapListListener {
        void onMapSelected(DownloadedMap selectedMap);
        void onDownloadLinkClicked();
        void setSelectionEnabled(boolean enable);
        void setHasMaps(boolean hasMaps);
    }
}
