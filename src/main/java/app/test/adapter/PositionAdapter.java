/*
 * Fills a RecyclerView with one position row per DogMarkerTracker. Each row shows the name, a
 * battery figure formatted from rawCode with "%", latitude and longitude to six decimals, and
 * altitude and speed formatted under the controller's unit settings. For the row whose dogId
 * matches the controller's selected device, all of these values come from model.selectedDevice
 * instead of the item. Only the other rows also set the valid flag and a status word taken from
 * mode.
 */
package app.test.adapter;

import app.base.AdapterHost;
import app.base.BaseAdapter;
import app.base.BaseViewHolder;
import app.dialog.AppUtils;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.unit.UnitFormatter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

public class PositionAdapter extends BaseAdapter {

    public TrackingController model;

    public PositionAdapter(Context context) {
        super(context);
        model = TrackingController.getInstance(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PositionAdapter.PositionViewHolder(context, parent, host);
    }

    public class PositionViewHolder extends BaseViewHolder {
        public TextView nameView;
        public TextView batteryView;
        public TextView northView;
        public TextView eastView;
        public TextView altitudeView;
        public TextView speedView;
        public TextView bkView;
        public TextView statusView;

        public PositionViewHolder(Context context, ViewGroup parent, AdapterHost host) {
            super(context, parent, R.layout.item_test2, host);

            nameView = itemView.findViewById(R.id.name);
            batteryView = itemView.findViewById(R.id.battery);
            northView = itemView.findViewById(R.id.north);
            eastView = itemView.findViewById(R.id.east);
            altitudeView = itemView.findViewById(R.id.altitude);
            speedView = itemView.findViewById(R.id.speed);
            bkView = itemView.findViewById(R.id.bk);
            statusView = itemView.findViewById(R.id.stt);
        }

        @Override
        public void bind(Object data, int position) {
            DogMarkerTracker item = (DogMarkerTracker) data;
            nameView.setText(item.label);

            // Coordinates are first reset to "0.0" so that a recycled view never keeps another
            // row's values. Neither bkView nor statusView is reset, so on the selected row, or for
            // a mode outside 0 to 3, they keep whatever text the holder last showed.
            northView.setText("0.0");
            eastView.setText("0.0");

            String batteryValue = UnitFormatter.format(new StringBuilder(),
                    item.currentLocation.rawCode, "%");

            if (item.dogId == model.selectedDevice.dogId) {
                batteryValue = UnitFormatter.format(new StringBuilder(),
                        model.selectedDevice.currentLocation.rawCode, "%");
                northView.setText(String.format("%.6f", model.selectedDevice.currentLocation.lat));
                eastView.setText(String.format("%.6f", model.selectedDevice.currentLocation.lng));
                // The boolean flags passed to the formatters are computed from lengthUnit and
                // speedUnit on the controller, so every row follows the same unit settings.
                altitudeView.setText(AppUtils.formatDistance(model.selectedDevice.currentLocation.altitude, model.lengthUnit == 1));
                speedView.setText(AppUtils.formatSpeed(model.selectedDevice.currentLocation.speed, model.speedUnit == 0, model.lengthUnit == 0));
            } else {
                // Coordinates are printed only when position is set; otherwise both stay "0.0".
                if (item.currentLocation.position != null) {
                    northView.setText(String.format("%.6f", item.currentLocation.lat));
                    eastView.setText(String.format("%.6f", item.currentLocation.lng));
                } else {
                    northView.setText("0.0");
                    eastView.setText("0.0");
                }
                altitudeView.setText(AppUtils.formatDistance(item.currentLocation.altitude, model.lengthUnit == 1));
                speedView.setText(AppUtils.formatSpeed(item.currentLocation.speed, model.speedUnit == 0, model.lengthUnit == 0));
                bkView.setText("" + item.currentLocation.valid);

                int mode = item.currentLocation.mode;
                // Modes 0 to 3 map to status words; for example, mode 2 shows "pointing".
                switch (mode)
                {
                    case 0:
                        statusView.setText("resting");
                        break;
                    case 1:
                        statusView.setText("running");
                        break;
                    case 2:
                        statusView.setText("pointing");
                        break;
                    case 3:
                        statusView.setText("treed");
                        break;
                    default: break;
                }
            }

            batteryView.setText(batteryValue);
        }
    }
}
