/*
 * Steps back one level from AddCustomMapActivity. If the activity's fragment back stack has
 * entries, it pops one and refreshes the title. Otherwise it returns to OfflineMapsActivity and
 * finishes the current activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.zenvera.gspathfinder.activity.AddCustomMapActivity;
import com.zenvera.gspathfinder.activity.OfflineMapsActivity;

public class AddCustomMapClickListener implements View.OnClickListener {
    public final AddCustomMapActivity activity;

    public AddCustomMapClickListener(AddCustomMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.fragmentManager.getBackStackEntryCount() > 0) {
            activity.fragmentManager.popBackStack();
            activity.updateTitle();
        } else {
            Intent i = new Intent(activity, OfflineMapsActivity.class);
            // CLEAR_TOP with SINGLE_TOP removes activities above an existing OfflineMapsActivity
            // and hands this intent to that instance instead of creating another.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("activity", 1);
            i.putExtra("intent_activity", AddCustomMapClickListener.class.getName());
            activity.startActivity(i);
            activity.finish();
        }
    }
}
