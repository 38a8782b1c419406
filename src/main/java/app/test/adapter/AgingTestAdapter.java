/*
 * Fills a RecyclerView with one test row per DogMarkerTracker, showing the device's name and point
 * count, a percentage against sampleTotal, a signal level derived from rangeIndex, min/max and
 * average values, a GPS figure and the sample rate. The shared TrackingController is fetched in
 * the constructor, and bind uses it to spot the selected device's row. Tapping a row's rate cell
 * reaches the host activity through an ActivityHolder. It looks up the device by dogId in the
 * activity's testData and loads counter, tickCount and cycleCount on that activity from the
 * device's current rate. It then opens a single-choice dialog whose listeners all share the same
 * holder and its activity fields.
 */
package app.test.adapter;

import app.base.AdapterHost;
import app.base.BaseAdapter;
import app.base.BaseViewHolder;
import app.aging.ActivityHolder;
import app.aging.CancelClickListener;
import app.aging.DialogShowListener;
import app.aging.RateChoiceListener;
import app.aging.RateConfirmListener;
import app.dialog.AppUtils;
import app.list.TitledDialogBuilder;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;

import androidx.appcompat.view.ContextThemeWrapper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

public class AgingTestAdapter extends BaseAdapter {

    /**
     * Shared controller; bind compares each item's dogId with model.selectedDevice to pick the
     * row's count text.
     */
    public TrackingController model;

    public AgingTestAdapter(Context context) {
        super(context);
        model = TrackingController.getInstance(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder gets the adapter's host. When host is null, taps on the rate cell do
        // nothing.
        return new AgingTestAdapter.AgingViewHolder(context, parent, host);
    }

    public class AgingViewHolder extends BaseViewHolder {
        public TextView nameView;
        public TextView countView;
        public TextView rssiCurView;
        public TextView rssiMinMaxView;
        public TextView rssiAvgView;
        public TextView gpsCurView;
        public TextView gpsAvgView;
        public TextView gpsRateView;

        public AgingViewHolder(Context context, ViewGroup parent, AdapterHost host) {
            super(context, parent, R.layout.item_test, host);

            nameView = itemView.findViewById(R.id.name);
            countView = itemView.findViewById(R.id.data_count);
            rssiCurView = itemView.findViewById(R.id.rssi_cur);
            rssiMinMaxView = itemView.findViewById(R.id.rssi_min_max);
            rssiAvgView = itemView.findViewById(R.id.rssi_avg);
            gpsCurView = itemView.findViewById(R.id.gps_cur);
            gpsAvgView = itemView.findViewById(R.id.gps_avg);
            gpsRateView = itemView.findViewById(R.id.gps_rate);

            // The listener is attached once per holder and resolves its row at click time through
            // getAdapterPosition, so a recycled holder acts on the item it currently shows.
            gpsRateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host == null) return;
                    // The cast requires the host to be an ActivityHolder; any other AdapterHost
                    // makes this line throw ClassCastException.
                    ActivityHolder _holder = (ActivityHolder) host;

                    int index = AgingViewHolder.this.getAdapterPosition();
                    // The list item only supplies dogId; everything after works on the device
                    // object that testData.devices returns for that id.
                    DogMarkerTracker item= (DogMarkerTracker) AgingTestAdapter.this.items.get(index);
                    int dogId = item.dogId;
                    // Taps are ignored for dogId -1 and while the activity's running flag is true.
                    if (dogId == -1 || _holder.activity.running == true) return;
                    DogMarkerTracker dog = _holder.activity.testData.devices.get(dogId);

                    boolean isRescue = dog.rescue;
                    int command = dog.markerMode;
                    // In rescue modes the rate can only be changed above level 25
                    if (isRescue && (command == 3 || command == 5 || command == 7 || command == 9 || command == 11)
                            && dog.currentLocation.level <= 25) {
                        AppUtils.showDialogWithNegativeButton(_holder.activity, R.string.alert, R.string.can_not_rate_rescue, R.string.dialog_ok);
                        return;
                    }

                    // The intent is only stored on the shared activity here; this method does not
                    // send it.
                    _holder.activity.lastIntent = new Intent("com.zenvera.btle.action.SEND_CHANGE_RATE");

                    ContextThemeWrapper wrapper = new ContextThemeWrapper(_holder.activity, android.R.style.Theme_Holo_Light_Dialog);
                    AlertDialog.Builder builder= new TitledDialogBuilder(wrapper, R.string.alert);

                    LayoutInflater inflater = (LayoutInflater) _holder.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View customView = inflater.inflate(R.layout.dialog_item_with_msg, null);
                    builder.setView(customView);

                    // The message depends on whether the tapped device is testData's selected
                    // device, not the controller's.
                    if (dog.dogId == _holder.activity.testData.selectedDevice.dogId) {
                        TextView msgView = customView.findViewById(R.id.tv_message);
                        msgView.setText(R.string.gps_rate_summary_me);
                    } else {
                        TextView msgView = customView.findViewById(R.id.tv_message);
                        msgView.setText(R.string.gps_rate_summary_other);
                    }
                    builder.setTitle(R.string.gps_rate_title);

                    _holder.activity.counter = dog.sampleRate;
                    switch (_holder.activity.counter) {
                        case 2://2s
                            _holder.activity.tickCount = 2;
                            _holder.activity.cycleCount = 0;
                            break;
                        case 6://6s
                            _holder.activity.tickCount = 6;
                            _holder.activity.cycleCount = 1;
                            break;
                        case 10://10s
                            _holder.activity.tickCount = 10;
                            _holder.activity.cycleCount = 2;
                            break;
                        case 30:
                            _holder.activity.tickCount = 30;
                            _holder.activity.cycleCount = 3;
                            break;
                        case 120:
                            _holder.activity.tickCount = 120;
                            _holder.activity.cycleCount = 4;
                            break;
                        default: break;
                    }

                    // All three listeners get the same _holder, so they read and write the same
                    // activity fields that were just set.
                    builder.setSingleChoiceItems(_holder.activity.rateOptions, _holder.activity.cycleCount, new RateChoiceListener(_holder));
                    builder.setPositiveButton(_holder.activity.getString(android.R.string.ok), new RateConfirmListener(_holder, dog, dogId));
                    builder.setNegativeButton(_holder.activity.getString(android.R.string.cancel), new CancelClickListener(_holder));

                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogShowListener(_holder, dialog));
                    dialog.show();
                }
            });
        }

        @Override
        public void bind(Object data, int position) {
            DogMarkerTracker item = (DogMarkerTracker) data;
            nameView.setText(item.label);

            // aging is the point count, shown with its share of sampleTotal. Example: pointCount
            // 45 with sampleTotal 60 gives "45", a line break, then "75.0%".
            int aging = item.pointCount;
            // The selected device's row shows "-". Other rows update only when agingTotal is
            // non-zero, which avoids dividing by zero. With agingTotal 0 the count is cleared.
            if (item.dogId != model.selectedDevice.dogId) {
                if ( item.sampleTotal != 0) {
                    if (aging > 0) {
                        Log.d("Dev ", " item.getAgingCount() : " + aging);
                        Log.d("Dev ", " item.getAgingCount2() : " + item.sampleTotal);
                    }
                    String text = aging + "\n" + String.format("%.1f%%", ((float) (aging) / (float) (item.sampleTotal)) * 100.0);
                    countView.setText(text);
                } else {
                    countView.setText("");
                }
            } else {
                countView.setText("-");
            }

            // Convert the range index to an RSSI level in dBm
            int rangeIndex = item.currentLocation.rangeIndex;
            // Each step of rangeIndex lowers the level by 2. Example: rangeIndex 10 gives (20 + 46
            // + 19) * -1 = -85.
            int levelRssi = (((rangeIndex * 2) + 46) + 19) * -1;
            rssiCurView.setText("" + levelRssi);
            // Both counts are shown negated. Example: 60 and 90 display as "-60/-90".
            rssiMinMaxView.setText(item.fixCount * -1 + "/" + item.fixCountAlt * -1);
            double rssiAvg = item.lastLat / item.pointCount;
            rssiAvgView.setText(String.format("%.1f", rssiAvg));
            if (rssiAvgView.getText().equals("NaN")) {
                rssiAvgView.setText("0.0");
            }

            // A non-zero sequence is shown offset by 19; for example, 5 displays as "24". Zero
            // stays "0".
            if (item.currentLocation.sequence != 0) {
                gpsCurView.setText("" + (item.currentLocation.sequence + 19));
            } else {
                gpsCurView.setText("0");
            }

            double gpsAvg = item.lastLng / item.pointCount;
            gpsAvgView.setText(String.format("%.1f", gpsAvg));
            if (gpsAvgView.getText().equals("NaN")) {
                gpsAvgView.setText("0.0");
            }
            // The rate is printed as a whole number of seconds; for example, 10 shows "10 s".
            gpsRateView.setText(String.format("%d s", item.sampleRate));
        }
    }
}
