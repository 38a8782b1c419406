/*
 * Copies a toggle's checked state into the activity's exportEnabled flag on each change, so after
 * any toggle the flag matches the switch.
 */
package app.aging;

import android.widget.CompoundButton;

import com.zenvera.gspathfinder.test.AgingTestActivity;

public class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final AgingTestActivity activity;

    public CheckChangeListener(AgingTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.exportEnabled = isChecked;
    }
}
