/*
 * Shows 22 slot entries and lets the user pick one, driven by the fragment arguments "dogId",
 * "channel" and "slot". onCreateView sets up the toolbar and channel buttons, then loadEntries
 * fills the entry list with data from TrackingController's devices map before SelectableAdapter is
 * bound to that same list. Tapping a free entry, or an entry owned by dogId on another channel,
 * stores it as the adapter's selectedItem and broadcasts a SCAN_ID intent with a channel and slot.
 * Channel buttons change the channel field, move the selected row and recolor the buttons, so they
 * need the adapter that onCreateView creates.
 */
package app.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.adapter.SelectableAdapter;
import app.map2.TrackingController;
import app.model.PairKey;
import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import java.util.ArrayList;

public class IdListFragment extends Fragment implements View.OnClickListener {

    //----------------------------------------
    // inner classes
    //----------------------------------------
    // Consumes every touch so the views below the overlay stay inactive
    public static class TouchBlocker implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }

    }

    //----------------------------------------
    // Instance variables
    //----------------------------------------
    public Context context;
    /**
     * Shared instance from TrackingController.getInstance; its devices map feeds both loadEntries
     * and the adapter.
     */
    public TrackingController dogRepository;
    public ListView listView;
    public SelectableAdapter adapter;
    /**
     * Chosen channel, 1 to 5 when valid; starts from the "channel" argument and is replaced on
     * each channel button tap, so later list taps broadcast the new value.
     */
    public int channel;
    /**
     * Slot from the arguments; handed to the adapter and broadcast only when re-selecting an entry
     * already owned by dogId.
     */
    public int slot;
    /**
     * Compared with each entry's count to decide whether an occupied entry belongs to this id.
     */
    public int dogId;
    public Toolbar toolbar;
    public Button editButton;
    public LinearLayout channelLayout;
    public FrameLayout blockFrame;
    /**
     * One PairKey per slot, column 1 to 22; the adapter holds this same list, so loadEntries
     * refills it in place rather than replacing it.
     */
    public ArrayList<PairKey> entries;
    // lifecycle
    //----------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // repository initialization
        dogRepository = TrackingController.getInstance(getActivity());

        View rootView = inflater.inflate(R.layout.frag_id_list, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar1);
        String messageOld = getResources().getString(R.string.edit_id);
        String message = messageOld;
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(message);
        editButton = (Button)toolbar.findViewById(R.id.btn_edit);
        editButton.setText(getResources().getText(R.string.edit_save));
        // The save button stays hidden on this screen, and onClick has no case for it.
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(this);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new BackClickListener2(this));

        channelLayout = (LinearLayout) rootView.findViewById(R.id.lin_channel);
        blockFrame = (FrameLayout) rootView.findViewById(R.id.fr_block);
        // TouchBlocker makes blockFrame swallow every touch, so nothing beneath it reacts while it
        // is shown.
        blockFrame.setOnTouchListener(new TouchBlocker());
        // Set listeners for buttons
        ch1Button = (Button) rootView.findViewById(R.id.bt_ch1);
        ch1Button.setOnClickListener(this);

        ch2Button = (Button) rootView.findViewById(R.id.bt_ch2);
        ch2Button.setOnClickListener(this);

        ch3Button = (Button) rootView.findViewById(R.id.bt_ch3);
        ch3Button.setOnClickListener(this);

        ch4Button = (Button) rootView.findViewById(R.id.bt_ch4);
        ch4Button.setOnClickListener(this);

        ch5Button = (Button) rootView.findViewById(R.id.bt_ch5);
        ch5Button.setOnClickListener(this);

        // The fifth channel button exists only when BTConnectionService.deviceSlot is 1. The weight sum
        // follows the number of visible buttons so the remaining buttons fill the row.
        if(BTConnectionService.deviceSlot == 1){
            channelLayout.setWeightSum(5);
            ch5Button.setVisibility(View.VISIBLE);
        }else{

            channelLayout.setWeightSum(4);
            ch5Button.setVisibility(View.GONE);
        }


        // initialize data from the fragment arguments
        dogId = getArguments().getInt("dogId");
        channel = getArguments().getInt("channel");
        slot = getArguments().getInt("slot");
        // Only the starting channel turns white; the other buttons keep their layout text color
        // until onClick recolors them.
        switch(channel){
            case 1:
                ch1Button.setTextColor(Color.WHITE);
                break;
            case 2:
                ch2Button.setTextColor(Color.WHITE);
                break;
            case 3:
                ch3Button.setTextColor(Color.WHITE);
                break;
            case 4:
                ch4Button.setTextColor(Color.WHITE);
                break;
            case 5:
                ch5Button.setTextColor(Color.WHITE);
                break;
            default:
                break;
        }
        // Call the method to load entries
        loadEntries();


        // Create the array adapter to bind the array to the ListView
        // link the UI element
        listView = (ListView)rootView.findViewById(R.id.lv_id);
        // channel and slot are ints passed by value, so later changes to the channel field are not
        // seen through these arguments.
        adapter = new SelectableAdapter(context, R.layout.id_item, entries,dogRepository.devices, channel, slot);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A null tag means loadEntries gave this slot no device label, so the entry counts
                // as free: it becomes the selection by its row and column, and a scan is requested
                // on the current channel at the tapped entry's column.
                if(entries.get(position).tag == null){
                    adapter.selectedItem = new PairKey(entries.get(position).row, entries.get(position).column);

                    Intent intent = new Intent("com.zenvera.btle.action.SCAN_ID");
                    intent.putExtra("channel", channel);
                    intent.putExtra("slot", entries.get(position).column);
                    context.sendBroadcast(intent);
                    adapter.notifyDataSetChanged();
                }else{
                // An occupied entry reacts only if its count equals dogId and its row differs from
                // the current channel, and the broadcast then uses the slot argument, not the
                // tapped column. Example: dogId 7, channel 2, tapped entry row 1 count 7 sends
                // channel 2; the same entry with row 2 does nothing, as does any entry with
                // another count.
                if(entries.get(position).count == dogId){
                    if(channel != entries.get(position).row){
                        adapter.selectedItem = new PairKey(entries.get(position).row, entries.get(position).column);

                        Intent intent = new Intent("com.zenvera.btle.action.SCAN_ID");
                        intent.putExtra("channel", channel);
                        intent.putExtra("slot", slot);
                        context.sendBroadcast(intent);
                        adapter.notifyDataSetChanged();

                    }

                }
                }

            }
        });

        // Return the root view for this fragment
        return rootView;
    }
    //----------------------------------------
    // Button  control
    //----------------------------------------
    public Button ch1Button;
    public Button ch2Button;
    public Button ch3Button;
    public Button ch4Button;
    public Button ch5Button;
    /**
     * Each channel button sets channel, writes the same number into adapter.selectedItem.row,
     * turns its own text white and the other four map_tab_text_selected, then refreshes the list.
     * adapter.selectedItem must be non-null here because its row is written directly. Other ids
     * fall to default and change nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ch1:
                channel = 1;
                adapter.selectedItem.row = 1;
                ch1Button.setTextColor(Color.WHITE);
                ch2Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch3Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch4Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch5Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                adapter.notifyDataSetChanged();
                break;
            case R.id.bt_ch2:
                channel = 2;
                adapter.selectedItem.row = 2;
                ch1Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch2Button.setTextColor(Color.WHITE);
                ch3Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch4Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch5Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                adapter.notifyDataSetChanged();
                break;
            case R.id.bt_ch3:
                channel = 3;
                adapter.selectedItem.row = 3;
                ch1Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch2Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch3Button.setTextColor(Color.WHITE);
                ch4Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch5Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                adapter.notifyDataSetChanged();
                break;
            case R.id.bt_ch4:
                channel = 4;
                adapter.selectedItem.row = 4;
                ch1Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch2Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch3Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch4Button.setTextColor(Color.WHITE);
                ch5Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                adapter.notifyDataSetChanged();
                break;
            case R.id.bt_ch5:
                channel = 5;
                adapter.selectedItem.row = 5;
                ch1Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch2Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch3Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch4Button.setTextColor(getActivity().getColor(R.color.map_tab_text_selected));
                ch5Button.setTextColor(Color.WHITE);
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
    //----------------------------------------
    // utility methods
    //----------------------------------------


    public void loadEntries() {

        // Reuse the existing list or create a new one
        if (entries != null) {
            entries.clear();
        } else {
            entries = new ArrayList<PairKey>();
        }

        // Add 22 slot entries, all on channel 1

        entries.add(new PairKey(1, 1));
        entries.add(new PairKey(1, 2));
        entries.add(new PairKey(1, 3));
        entries.add(new PairKey(1, 4));
        entries.add(new PairKey(1, 5));
        entries.add(new PairKey(1, 6));
        entries.add(new PairKey(1, 7));
        entries.add(new PairKey(1, 8));
        entries.add(new PairKey(1, 9));
        entries.add(new PairKey(1, 10));
        entries.add(new PairKey(1, 11));
        entries.add(new PairKey(1, 12));
        entries.add(new PairKey(1, 13));
        entries.add(new PairKey(1, 14));
        entries.add(new PairKey(1, 15));
        entries.add(new PairKey(1, 16));
        entries.add(new PairKey(1, 17));
        entries.add(new PairKey(1, 18));
        entries.add(new PairKey(1, 19));
        entries.add(new PairKey(1, 20));
        entries.add(new PairKey(1, 21));
        entries.add(new PairKey(1, 22));
        // Fill in the entries whose slot is used by a known device
        for (int idx: dogRepository.devices.keySet()) {
            int dogId1 = dogRepository.devices.get(idx).dogId;
            int oldGait = dogRepository.devices.get(idx).typeIndex;
            int oldDev = dogRepository.devices.get(idx).markerType.index;
            int col = dogRepository.devices.get(idx).trackingType;
            String n = dogRepository.devices.get(idx).label;
            for (PairKey value : entries) {
                if(value.column == col) {
                    value.tag = n;
                    value.index = oldDev;
                    value.row = oldGait;
                    value.count = dogId1;
                }
            }

        }



    }

}
