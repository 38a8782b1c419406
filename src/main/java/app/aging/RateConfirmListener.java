/*
 * Confirms a rate change chosen in the dialog. When the pending tickCount differs from the current
 * counter, it shows a toast naming the old and new intervals. It then fills the activity's shared
 * lastIntent with the old rate, the target dog id and a rate code, broadcasts the intent, and
 * adopts tickCount as the new counter. The choice listener only sets tickCount, so nothing is sent
 * until this confirm runs.
 */
package app.aging;

import android.content.DialogInterface;
import android.widget.Toast;

import app.model.DogMarkerTracker;

import com.zenvera.gspathfinder.R;

public class RateConfirmListener implements DialogInterface.OnClickListener {
    public final ActivityHolder holder;
    public final DogMarkerTracker rate;
    public final int dogId;

    public RateConfirmListener(ActivityHolder holder, DogMarkerTracker rate, int id){
        this.holder = holder;
        this.rate = rate;
        this.dogId = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Equal values mean no new interval was picked, so no toast or broadcast is sent.
        if(holder.activity.tickCount != holder.activity.counter){
            int newRate;

            // 1 marks the user's own device
            if(this.rate.markerMode == 1){
                Toast.makeText(holder.activity,
                        String.format(
                                holder.activity.getString(R.string.change_my_gps_rate_msg),
                                holder.activity.counter, holder.activity.tickCount),
                        Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(holder.activity,
                        String.format(
                                holder.activity.getString(R.string.change_gps_rate_msg),
                                this.rate.label,
                                holder.activity.counter, holder.activity.tickCount),
                        Toast.LENGTH_SHORT).show();
            }

            holder.activity.lastIntent.putExtra("changedRate", holder.activity.counter);
            holder.activity.lastIntent.putExtra("targetdogId", dogId);
            // Map the interval in seconds to the rate code sent with the broadcast
            switch (holder.activity.tickCount){
                case 2:
                    newRate = 1;
                    break;
                case 6:
                    newRate = 2;
                    break;
                case 10:
                    newRate = 3;
                    break;
                case 30:
                    newRate = 4;
                    break;
                case 120:
                    newRate = 5;
                    break;
                // Any interval outside the five listed falls back to code 1, the same code as 2
                // seconds.
                default:
                    newRate = 1;
                    break;
            }
            holder.activity.lastIntent.putExtra("gpsRate",newRate);

            holder.activity.lastIntent.putExtra("beforeRate",holder.activity.counter);
            holder.activity.sendBroadcast(holder.activity.lastIntent);

            // Updated only after the broadcast, so changedRate and beforeRate both carry the old
            // value; going from 10 to 30 sends changedRate 10, gpsRate 4 and beforeRate 10.
            holder.activity.counter = holder.activity.tickCount;
        }
    }
}
