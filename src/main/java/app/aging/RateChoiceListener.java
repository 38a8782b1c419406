/*
 * Single-choice listener that maps the picked row to an interval in seconds (0→2, 1→6, 2→10, 3→30,
 * 4→120) and stores it in tickCount; any other index leaves tickCount unchanged.
 */
package app.aging;

import android.content.DialogInterface;

public class RateChoiceListener implements DialogInterface.OnClickListener {
    public final ActivityHolder holder;

    public RateChoiceListener(ActivityHolder holder){
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case 0:
                holder.activity.tickCount = 2;
                break;
            case 1:
                holder.activity.tickCount = 6;
                break;
            case 2:
                holder.activity.tickCount = 10;
                break;
            case 3:
                holder.activity.tickCount = 30;
                break;
            case 4:
                holder.activity.tickCount = 120;
                break;
        }

        // Stores the current counter, not the new choice, as changedRate on the shared intent.
        holder.activity.lastIntent.putExtra("changedRate",holder.activity.counter);
    }
}
