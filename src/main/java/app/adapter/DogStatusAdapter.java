/*
 * Fills one ListView row per RouteProgress, reading from the caller's items list and the unit
 * settings fixed at construction. getView reuses a recycled row when the list offers one. It then
 * either shows the finished overlay with all stat fields blank, or hides the overlay and writes
 * status, distance, speed and a third value. items holds the caller's list by reference, so
 * changes to it appear only after the owner calls notifyDataSetChanged.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;

import java.util.ArrayList;

import app.dialog.AppUtils;
import app.model.RouteProgress;

public class DogStatusAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public Context context;
    public ArrayList<RouteProgress> items;
    public int layoutId;
    /**
     * Unit selectors are plain ints. getView only compares them to 1 or 0 and turns the results
     * into the boolean flags that AppUtils takes.
     */
    public int distanceUnit;
    public int speedUnit;

    public DogStatusAdapter(Context context, int layout, ArrayList<RouteProgress> list, int d, int s) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        distanceUnit = d;
        speedUnit = s;
        items = list;
        layoutId = layout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes when items are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row already has the layout inflated, so only a fresh row is inflated. Every
        // field is rewritten below, so no value from the row's previous position survives.
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
        }

        View background = convertView.findViewById(R.id.item_bg);

        TextView nameText = convertView.findViewById(R.id.tx_name);
        TextView stateText = convertView.findViewById(R.id.tx_state);
        TextView distanceText = convertView.findViewById(R.id.tx_distance);
        TextView speedText = convertView.findViewById(R.id.tx_speed);
        TextView altitudeText = convertView.findViewById(R.id.tx_altitude);

        RouteProgress progress = items.get(position);

        nameText.setText(progress.name);
        nameText.setTextColor(progress.hue);

        // Finished entries keep their name and colour but blank the four stat fields. This matters
        // because a recycled row may still hold values from an unfinished entry.
        if (progress.finished) {
            background.setVisibility(View.VISIBLE);
            stateText.setText("");
            distanceText.setText("");
            speedText.setText("");
            altitudeText.setText("");

        } else {
            background.setVisibility(View.GONE);
            String status = "";
            // zoneY 1 selects the bark variant of each state string, and any other zoneY selects
            // the plain one. zoneX 1, 2 and 3 map to run, pointing and treed, and any other zoneX
            // leaves the status empty. Example: zoneY 1 with zoneX 2 gives
            // info_status_pointing_bark.
            if (progress.zoneY == 1) {
                switch (progress.zoneX) {
                    case 1:
                        status = context.getString(R.string.info_status_run_bark);
                        break;
                    case 2:
                        status = context.getString(R.string.info_status_pointing_bark);
                        break;
                    case 3:
                        status = context.getString(R.string.info_status_treed_bark);
                        break;
                }
            } else {
                switch (progress.zoneX) {
                    case 1:
                        status = context.getString(R.string.info_status_run);
                        break;
                    case 2:
                        status = context.getString(R.string.info_status_pointing);
                        break;
                    case 3:
                        status = context.getString(R.string.info_status_treed);
                        break;
                }
            }
            stateText.setText(status);
            // Shows the current distance on the first line and the bracketed total length beneath
            // it. The distance flag is true only when distanceUnit is 1.
            distanceText.setText(AppUtils.formatDistance(progress.distance, distanceUnit == 1) + "\n(" + AppUtils.formatDistance(progress.length, distanceUnit == 1) + ")");
            // Uses the same two-line layout for current and maximum speed. Each flag is true when
            // its unit value is 0, so speedUnit and distanceUnit together choose the format.
            speedText.setText(AppUtils.formatSpeed(progress.speed, speedUnit == 0, distanceUnit == 0) + "\n(" + AppUtils.formatSpeed(progress.maxSpeed, speedUnit == 0, distanceUnit == 0) + ")");
            altitudeText.setText(AppUtils.formatDistance(progress.heading, distanceUnit == 1));
        }
        return convertView;
    }
}
