/*
 * Shows saved hunts from the HUNTING table as a list, highest idx first, and keeps it in step with
 * broadcasts. onCreateView registers the receiver and opens the database. onActivityCreated loads
 * the first 25 rows into historyItems and a parallel checkedStates list, then builds
 * HistoryAdapter2 over them. Broadcasts insert, refresh, remove or open entries; in edit mode the
 * open broadcast instead toggles an entry into selectedItems. The delete button asks for
 * confirmation, then DeleteTask removes the files and rows of each selected hunt and reloads the
 * first page.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.adapter.HistoryAdapter2;
import app.db.DogDatabase;
import app.dialog.AppUtils;
import app.dialog.DividerItemDecoration;
import app.model.HistoryItem;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.HistoryActivity;
import com.zenvera.gspathfinder.customview.MyLinearLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public class HistoryFragment extends Fragment implements View.OnClickListener {
    public View rootView;

    public Context context;
    public FragmentManager fragmentManager;
    public DogDatabase db;
    /**
     * Total number of HUNTING rows, filled by loadHistoryCount before the first page loads.
     */
    public int historyCount = 0;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public HistoryAdapter2 adapter;
    /**
     * historyItems and checkedStates stay index-aligned: each add, insert or remove on one is
     * matched on the other at the same index, and both are cleared together.
     */
    public ArrayList<HistoryItem> historyItems;
    public ArrayList<Boolean> checkedStates;
    public LinearLayout emptyLayout;
    /**
     * Raw map from list position (Integer) to hunt idx (Integer) for the entries picked for
     * deletion in edit mode; DeleteTask reads the values.
     */
    public HashMap selectedItems;
    /**
     * Top-of-list index, used for the insert and refresh notifications.
     */
    public static final int ZERO = 0;
    /**
     * Toggled by the edit menu item; it decides whether GO_TO_HISTORY opens a map or toggles a
     * selection.
     */
    public boolean editMode = false;
    public boolean deleteButtonEnabled = false;
    public FrameLayout deleteFrame;
    public Button deleteButton;
    public Menu menu;

    /**
     * Handles the four actions registered in onCreateView, on the main thread; each branch checks
     * its own action, so at most one applies to an intent.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            } else {
                if("com.zenvera.btle.action.HISTORY_ITEM_DELETED".equals(intent.getAction())){
                    // -1 is the default for a missing extra, so such an intent is ignored.
                    int pos = intent.getIntExtra("position", -1);
                    if(pos == -1){
                        return;
                    }
                    if(historyItems == null){
                        return;
                    }
                    int len = historyItems.size();
                    // An already empty list only shows the empty view; nothing is removed.
                    if(len == 0){
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Out-of-range positions are dropped so remove cannot throw; for example
                        // pos 5 with 5 items returns here.
                        if(pos < 0 || pos >= len || checkedStates == null || pos >= checkedStates.size()){
                            return;
                        }
                        historyItems.remove(pos);
                        checkedStates.remove(pos);
                        adapter.notifyDataSetChanged();
                        if(historyItems.size() == 0){
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if("com.zenvera.btle.action.UPDATE_HISTORY_LIST".equals(intent.getAction())) {
                    // The row for hid is re-read from the database to refresh the top entry.
                    int hid = intent.getIntExtra("hid", -1);
                    if(hid == -1){
                        return;
                    }
                    if (historyItems == null) {
                        return;
                    }
                    int len = historyItems.size();

                    if (len == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        // The re-read row always replaces index 0, the top entry, whatever
                        // position hid has in the list. Titles built here get two leading spaces,
                        // while loadHistory adds none.
                        Cursor cs = db.getHunt(hid);
                        // The cursor starts before the first row, so this move is needed before
                        // reading columns.
                        cs.moveToFirst();
                        String filePath = String.format(getActivity().getFilesDir() + "/history/%d.png", hid);
                        historyItems.set(0, new HistoryItem(cs.getInt(cs.getColumnIndex("idx")), "  " + cs.getString(cs.getColumnIndex("title")), cs.getDouble(cs.getColumnIndex("regdate")), cs.getDouble(cs.getColumnIndex("enddate")), filePath, cs.getInt(cs.getColumnIndex("gmtOffset")), cs.getInt(cs.getColumnIndex("huntingMode"))));
                        cs.close();
                        adapter.notifyItemChanged(ZERO);
                    }
                }

                if("com.zenvera.btle.action.INSERT_HISTORY_LIST".equals(intent.getAction())){
                    int hid = intent.getIntExtra("hid", -1);
                    if(hid == -1){
                        return;
                    }
                    if(historyItems == null){
                        return;
                    }
                    int len = historyItems.size();
                    // Inserting into an empty list hides the empty view and turns the options menu
                    // back on so onCreateOptionsMenu adds the list menu again.
                    if(len == 0){
                        emptyLayout.setVisibility(View.GONE);
                        setHasOptionsMenu(true);
                    }
                    Cursor cs = db.getHunt(hid);
                    int id = cs.getInt(cs.getColumnIndex("idx"));
                    // The image path is built from the idx column of the row rather than from the
                    // extra.
                    String filePath = String.format(getActivity().getFilesDir() + "/history/%d.png", id);
                    historyItems.add(0, new HistoryItem(id, "  " + cs.getString(cs.getColumnIndex("title")), cs.getDouble(cs.getColumnIndex("regdate")), cs.getDouble(cs.getColumnIndex("enddate")), filePath, cs.getInt(cs.getColumnIndex("gmtOffset")), cs.getInt(cs.getColumnIndex("huntingMode"))));
                    cs.close();
                    // A new entry starts unchecked, at index 0 like its item.
                    checkedStates.add(0, false);
                    // A single-item insert at the top, so only that row is added instead of
                    // rebinding the whole list.
                    adapter.notifyItemRangeInserted(ZERO, 1);
                }

                // Matched case-insensitively, unlike the other three actions.
                if("com.zenvera.btle.action.GO_TO_HISTORY".equalsIgnoreCase(intent.getAction())){
                    final int pos = intent.getIntExtra("position", -1);
                    if(pos == -1){
                        return;
                    }
                    if(pos < 0 || adapter == null || historyItems == null || pos >= historyItems.size()){
                        return;
                    }
                    if(!editMode){
                        // A key of -1 is ignored. The hunt equal to DogDatabase.currentHuntId is
                        // neither opened nor selected, in either mode.
                        int historyIdx = (int) adapter.getItemKey(pos);
                        if (historyIdx == -1) {
                            return;
                        } else if (historyIdx != DogDatabase.currentHuntId) {
                            // Carries the hunt id, position, title, start and end times, GMT
                            // offset and competition type to HistoryMapFragment.
                            Bundle bundle = new Bundle();
                            bundle.putInt("hid", historyIdx);
                            bundle.putInt("position", pos);
                            bundle.putString("location", adapter.getItemAt(pos).title);
                            bundle.putDouble("start", adapter.getItemAt(pos).timestamp);
                            bundle.putDouble("end", adapter.getItemAt(pos).endTime);
                            bundle.putInt("gmt", adapter.getItemAt(pos).timeZone);
                            bundle.putInt("competition", adapter.getItemAt(pos).competitionType);
                            Fragment mapFrag = new HistoryMapFragment();
                            mapFrag.setArguments(bundle);
                            // No transaction is started while the activity is finishing.
                            if (getActivity().isFinishing()) {
                                return;
                            }
                            // The map is added over R.id.content_frame and pushed on the back
                            // stack as "HistoryMap", so Back returns to this list. The list's menu
                            // is hidden while the map is shown.
                            fragmentManager.beginTransaction().add(R.id.content_frame, mapFrag, "HistoryMap").addToBackStack("HistoryMap").commit();
                            setHasOptionsMenu(false);
                        }
                    } else {
                        //hid table에서 특성 아이템만 삭제용 리스트에 추가
                        try{
                            int historyIdx = (int) adapter.getItemKey(pos);
                            if (historyIdx == -1) {
                                return;
                            } else if (historyIdx != DogDatabase.currentHuntId) {
                                ArrayList<Boolean> adapterChecked = adapter.checkedStates;
                                // Flips the check flag at pos in the adapter's list so the row
                                // redraws as selected or unselected.
                                adapterChecked.set(pos, !adapterChecked.get(pos));
                                adapter.notifyDataSetChanged();
                                if(selectedItems.containsKey(pos)){
                                    selectedItems.remove((Integer) pos);
                                    // The button turns off with the last unselection and on with
                                    // the first selection. For example, select 2 and 4, then
                                    // unselect 2: it stays enabled; unselect 4: it is disabled.
                                    if(selectedItems.size() == 0){
                                        deleteButtonEnabled = false;
                                        updateDeleteButton(deleteButton, deleteButtonEnabled);
                                    }
                                } else {
                                    // The value is the hunt idx, which DeleteTask uses to delete
                                    // files and rows.
                                    selectedItems.put(pos, historyIdx);
                                    if(!deleteButtonEnabled){
                                        deleteButtonEnabled = true;
                                        updateDeleteButton(deleteButton, deleteButtonEnabled);
                                    }
                                }
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        historyItems = new ArrayList<>();
        checkedStates = new ArrayList<>();
        selectedItems = new HashMap<Integer, Integer>();

        loadHistoryCount();
        // First page: offset 0 because the list is still empty, at most 25 rows, read on the main
        // thread.
        loadHistory(historyItems,  historyItems.size(), 25);
        recyclerView = rootView.findViewById(R.id.his_listView);
        emptyLayout = rootView.findViewById(R.id.lin_not_register);
        deleteFrame = rootView.findViewById(R.id.fr_delete);
        // The delete bar stays hidden until edit mode is entered.
        deleteFrame.setVisibility(View.GONE);

        deleteButton = rootView.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);

        // With no rows, the menu is off and the empty view is shown; otherwise the reverse.
        if(historyItems.size() == 0) {
            setHasOptionsMenu(false);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            setHasOptionsMenu(true);
            emptyLayout.setVisibility(View.GONE);
        }
        // init recyclerview
        layoutManager = new MyLinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new HistoryAdapter2(context, R.layout.item_history_list, historyItems, checkedStates, recyclerView);

        recyclerView.setAdapter(this.adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null, true, true));

        adapter.threshold = 1;
        // The adapter gets a callback that holds this fragment.
        adapter.listener = new HistoryAdapterCallback(this);
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host is not HistoryActivity; requireNonNull
        // throws if there is no activity.
        Objects.requireNonNull((HistoryActivity) getActivity());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items already in the menu are dropped before the list menu is inflated, so they do not
        // pile up across calls.
        menu.clear();
        this.menu = menu;
        inflater.inflate(R.menu.menu_history_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        this.rootView = inflater.inflate(R.layout.frag_his_list, container, false);
        this.context = (getActivity());
        this.fragmentManager = getParentFragmentManager();
        db = DogDatabase.getInstance(this.context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvera.btle.action.INSERT_HISTORY_LIST");
        intentFilter.addAction("com.zenvera.btle.action.UPDATE_HISTORY_LIST");
        intentFilter.addAction("com.zenvera.btle.action.HISTORY_ITEM_DELETED");
        intentFilter.addAction("com.zenvera.btle.action.GO_TO_HISTORY");
        this.context.registerReceiver(this.receiver, intentFilter);
        return this.rootView;
    }

    @Override
    public void onDestroy(){
        if(this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_edit: {
                if(!editMode){
                    // Entering edit mode: the item reads Cancel, and the delete bar is shown with
                    // the button disabled until something is selected.
                    editMode = true;
                    item.setTitle(R.string.appbar_menu_cancel);
                    adapter.editMode = editMode;
                    deleteButtonEnabled = false;
                    updateDeleteButton(deleteButton, deleteButtonEnabled);
                    deleteFrame.setVisibility(View.VISIBLE);
                }else{
                    // Leaving edit mode clears every check flag and selection and hides the delete
                    // bar.
                    item.setTitle(R.string.appbar_menu_edit);
                    editMode = false;
                    adapter.editMode = editMode;
                    adapter.setAllChecked(false);
                    selectedItems.clear();
                    adapter.notifyDataSetChanged();
                    deleteButtonEnabled = false;
                    deleteFrame.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btn_delete: {
                AppUtils.showDialogWithPositiveNegativeIds(getActivity(), R.string.alert, R.string.history_delete_message, R.string.cancel, R.string.edit_delete, new NoOpClickListener(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int n) {
                        if(selectedItems != null && selectedItems.size() != 0) {
                            new DeleteTask().execute("");
                        }
                    }
                }
                );

                break;
            }
        }
    }

    /**
     * Used as the cancel action of the delete confirmation; it does nothing, and the dialog closes
     * on its own.
     */
    public static class NoOpClickListener implements DialogInterface.OnClickListener {
        private NoOpClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Enabled means full opacity and the geofence_line colour; disabled means half opacity and the
     * marker_text colour.
     */
    public final void updateDeleteButton(Button deleteButton, boolean enabled){
        deleteButton.setEnabled(enabled);
        if(enabled){
            deleteButton.setAlpha(1.0F);

            deleteButton.setTextColor(getActivity().getColor(R.color.geofence_line));
        } else {
            deleteButton.setAlpha(0.5F);
            deleteButton.setTextColor(getActivity().getColor(R.color.marker_text));
        }
    }

    public final void loadHistoryCount() {
        String Q = "select count(idx) from HUNTING";
        Cursor cs = db.database.rawQuery(Q, null);
        // The count query yields one row; moving to it is needed before getInt(0).
        cs.moveToFirst();
        historyCount = cs.getInt(0);
        cs.close();
    }

    /**
     * Appends up to max rows, starting at row offset start in idx-descending order, to the given
     * list. Each row also adds an unchecked flag to the checkedStates field. For example, start 25
     * and max 25 give "LIMIT 25, 25", which is rows 26 to 50.
     */
    public final void loadHistory(ArrayList<HistoryItem> historyItems, int start, int max) {
        String Q = "SELECT idx, title, description, regdate, enddate, gmtOffset, huntingMode FROM HUNTING ORDER BY idx DESC" +
                " LIMIT " + start + ", " + max + ";";

        Cursor cs = db.database.rawQuery(Q, null);
        while (cs.moveToNext()) {
            try {
                int id = cs.getInt(cs.getColumnIndex("idx"));
                // Each hunt's image is expected under the app files dir as history/<idx>.png.
                String filePath = String.format(getActivity().getFilesDir() + "/history/%d.png", id);
                historyItems.add(new HistoryItem(id, cs.getString(cs.getColumnIndex("title")), cs.getDouble(cs.getColumnIndex("regdate")), cs.getDouble(cs.getColumnIndex("enddate")), filePath, cs.getInt(cs.getColumnIndex("gmtOffset")), cs.getInt(cs.getColumnIndex("huntingMode"))));
                checkedStates.add(false);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        cs.close();
    }



    /**
     * Loads the next page after the current items in the background. It then points the adapter at
     * historyItems and refreshes the empty view and menu state.
     */
    public class LoadHistoryTask extends AsyncTask<Integer,Void,Void> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Integer... params) {
            loadHistory(historyItems,  historyItems.size(), 25);
            return null;
        }

        @Override
        public void onPostExecute(Void result){
            adapter.items = historyItems;
            adapter.notifyDataSetChanged();
            if (historyItems.size() == 0) {
                setHasOptionsMenu(false);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                setHasOptionsMenu(true);
                emptyLayout.setVisibility(View.GONE);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes every selected hunt in the background. It then clears all selections, reloads the
     * list from the start on the main thread, and shows a completion dialog.
     */
    public class DeleteTask extends AsyncTask<String,Void,Boolean> {
        public final HistoryFragment fragment = HistoryFragment.this;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public Boolean doInBackground(String... params) {
            // Keys are list positions and values are hunt idx; only the values are used.
            Set key = selectedItems.keySet();
            for(Object o : key){
                Object hid = selectedItems.get(o);
                File del = new File(getActivity().getFilesDir() + "/history/" + hid + ".png");
                if(del.exists()){
                    del.delete();
                }
                // Related GPS, sticker and dog rows are deleted before the history row itself.
                db.deleteGpsRows((int)hid);
                db.deleteStickerRows((int)hid);
                db.deleteDogRows((int)hid);
                db.deleteHistoryRow((int)hid);
            }

            return true;
        }
        @Override
        public void onPostExecute(Boolean result){
            if(result) {
                selectedItems.clear();
                historyItems.clear();
                checkedStates.clear();
                // Reloads from offset 0 because the list was just cleared, so at most 25 rows
                // remain even if more were loaded before.
                loadHistory(historyItems, historyItems.size(), 25);
                adapter.notifyDataSetChanged();
                AppUtils.showDialogWithNegativeAndCancel(getActivity(), R.string.alert, R.string.dialog_delete_complete, R.string.dialog_ok, new EditCancelConfirmListener(this), new EditCancelListener(this));
            }
            super.onPostExecute(result);
        }
        @Override
        public void onCancelled(){
            super.onCancelled();
        }
    }
}
