/*
 * Fills a RecyclerView with one channel row per DogMarkerTracker. Each row shows the name, a
 * bracketed typeIndex-trackingType pair, the sample rate, a signal level derived from rangeIndex,
 * toneCount against a fixed 1000 and nickCount. bind only reads the item it is given, and the rows
 * have no click handling.
 */
package app.test.adapter;

import app.base.AdapterHost;
import app.base.BaseAdapter;
import app.base.BaseViewHolder;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

public class ChannelAdapter extends BaseAdapter {

    public ChannelAdapter(Context context) {
        super(context);
        // The controller returned here is not kept; bind never uses it.
        TrackingController.getInstance(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelAdapter.ChannelViewHolder(context, parent, host);
    }

    public class ChannelViewHolder extends BaseViewHolder {
        public TextView nameView;
        public TextView sendCountView;
        public TextView receiveCountView;
        public TextView gpsRateView;
        public TextView rssiView;
        public TextView channelView;

        public ChannelViewHolder(Context context, ViewGroup parent, AdapterHost host) {
            super(context, parent, R.layout.item_test3, host);

            nameView = itemView.findViewById(R.id.name);
            sendCountView = itemView.findViewById(R.id.send_cnt);
            receiveCountView = itemView.findViewById(R.id.receive_cnt);
            gpsRateView = itemView.findViewById(R.id.gps_rate);
            rssiView = itemView.findViewById(R.id.rssi_cur);
            channelView = itemView.findViewById(R.id.channel);
        }

        @Override
        public void bind(Object data, int position) {
            DogMarkerTracker item = (DogMarkerTracker) data;
            nameView.setText(item.label);
            // Example: typeIndex 2 and trackingType 1 give "[2-1] ", including the trailing space.
            String channelValue = "[" + item.typeIndex + "-" + item.trackingType + "] ";
            channelView.setText(channelValue);
            gpsRateView.setText(String.format("%d s", item.sampleRate));
            // Convert the range index to an RSSI level in dBm
            int levelRssi = (((item.currentLocation.rangeIndex * 2) + 46) + 19) * -1;
            // Same formula as the aging rows. Example: rangeIndex 0 gives (0 + 46 + 19) * -1 =
            // -65.
            String str2 = "" + levelRssi;
            rssiView.setText(str2);
            // toneCount is always shown against a fixed 1000. Example: 250 displays as "250 /
            // 1000".
            String sntText = String.format("%d / 1000", item.toneCount);
            sendCountView.setText(sntText);
            // nickCount is shown as is, with no total or unit.
            receiveCountView.setText("" + item.nickCount);
        }
    }
}
