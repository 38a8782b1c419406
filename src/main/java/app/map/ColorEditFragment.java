/*
 * Colour picker screen for one tracked dog. It lists the colours from
 * TrackingController.deviceColors in a four-column grid, marks the dog's current colour, and
 * commits the choice when the fragment is destroyed. onCreateView reads the dog id from the
 * arguments, finds the dog in TrackingController and builds colorItems. ColorAdapter receives this
 * fragment as its listener, and onColorSelected only records the tapped index. onDestroy then
 * swaps the enabled flags in deviceColors and broadcasts SAVE_COLOR with the dog id and the new
 * colour key.
 */
package app.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

import app.adapter.ColorAdapter;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.model.StyleConfig;

import java.util.ArrayList;

public class ColorEditFragment extends Fragment implements ColorAdapter.ColorAdapterListener {

    public Bundle args;
    public Context context;
    public int colorKey;
    /**
     * selectedIndex and previousIndex index colorItems, not deviceColors; after onCreateView, both
     * point at the dog's own colour.
     */
    public int currentPosition, selectedIndex = 0, previousIndex = 0;
    public DogMarkerTracker dog;
    public int dogId;
    public ImageView colorIcon;
    public RecyclerView recyclerView;
    public Toolbar toolbar;
    public GridLayoutManager layoutManager;
    public ColorAdapter colorAdapter;
    public ArrayList<StyleConfig> colorItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context keeps the activity so that onDestroy can still send the SAVE_COLOR broadcast.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_color, container, false);

        args = getArguments();
        args.getInt("color");
        // "did" defaults to 0 when absent, and that id is then looked up in the tracker's devices.
        dogId = args.getInt("did");
        currentPosition = args.getInt("currentPosition", 0);
        toolbar = rootView.findViewById(R.id.toolbar1);
        String title = getResources().getString(R.string.edit_color_title);
        TextView t = toolbar.findViewById(R.id.toolbar_title);
        t.setText(title);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new BackClickListener3(this));
        // dogId must exist in TrackingController's devices, because dog is dereferenced on the
        // next lines.
        dog = TrackingController.getInstance(context).devices.get(dogId);
        // markerType.width serves as the colour key, which is also the index into deviceColors
        // (see onDestroy).
        colorKey = dog.markerType.width;
        // Records the starting colour key in the arguments under "changedColor".
        args.putInt("changedColor", colorKey);
        colorIcon = rootView.findViewById(R.id.iv_icon);
        // markerMode 1 selects a different icon; either icon is tinted with the dog's colour
        // below.
        if (dog.markerMode == 1) {
            colorIcon.setImageResource(R.drawable.list_master_img);
        } else {
            colorIcon.setImageResource(R.drawable.dog_info);
        }
        colorIcon.setColorFilter(dog.markerType.color, PorterDuff.Mode.SRC_IN);
        colorItems = new ArrayList<>();
        int position = colorKey;
        if (colorItems.size() != 0) {
            colorItems.clear();
        }

        // colors taken by other dogs are left out; the dog's own color is preselected
        for (StyleConfig color : TrackingController.deviceColors) {
            // Colours with enabled false are offered as free, and an enabled colour is listed only
            // if it is this dog's own. For example, with keys 0 to 7 where 2 and 5 are enabled and
            // the dog has 5, key 2 is left out and key 5 is preselected at its list position.
            if (!color.enabled) {
                colorItems.add(new StyleConfig(color.width, color.color, false));
            } else if (color.width == position) {
                previousIndex = colorItems.size();
                selectedIndex = colorItems.size();
                colorItems.add(new StyleConfig(color.width, color.color, true));
            }
        }

        layoutManager = new GridLayoutManager(getActivity(), 4);
        colorAdapter = new ColorAdapter(getActivity(), this, R.layout.item_color_check, colorItems);
        recyclerView = rootView.findViewById(R.id.rv_color);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(colorAdapter);


        return rootView;
    }

    /**
     * The tapped swatch becomes the pick; onDestroy commits it when the screen closes.
     */
    @Override
    public void onColorSelected(int position) {
        selectedIndex = position;
    }

    @Override
    public void onDestroy() {
        int newIndex = selectedIndex;
        // Frees the old key, marks the picked item enabled and the old item disabled, then claims
        // the new key. deviceColors.get(colorKey) assumes each entry's width equals its index.
        TrackingController.deviceColors.get(colorKey).enabled = false;
        colorItems.get(newIndex).enabled = true;
        colorItems.get(previousIndex).enabled = false;
        previousIndex = newIndex;
        selectedIndex = newIndex;
        colorKey = colorItems.get(newIndex).width;
        TrackingController.deviceColors.get(colorKey).enabled = true;
        colorIcon.setColorFilter(colorItems.get(newIndex).color, PorterDuff.Mode.SRC_IN);
        colorAdapter.items = colorItems;
        colorAdapter.notifyDataSetChanged();
        currentPosition = colorKey;
        Intent intent = new Intent("com.zenvera.btle.action.SAVE_COLOR");
        intent.putExtra("current", currentPosition);
        intent.putExtra("colorKey", colorKey);
        intent.putExtra("dogId", dogId);
        // Receivers of SAVE_COLOR get "current" and "colorKey", both set to the new key, plus the
        // dog id.
        context.sendBroadcast(intent);
        super.onDestroy();
    }


}
