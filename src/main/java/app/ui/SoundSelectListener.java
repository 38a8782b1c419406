/*
 * Turns the tapped row of the settings sound list into a code in soundValue and plays a preview of
 * the choice. None gives "0", the voice alert gives "1", and melodies 1 to 5 give "2" to "6".
 * Labels are matched against string resources ignoring case, in the order shown.
 */
package app.ui;

import android.content.DialogInterface;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.SettingsActivity;

public class SoundSelectListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public SoundSelectListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String selectedItem = activity.soundAdapter.getItem(which);
        // Choosing none stores "0" and plays nothing.
        if (selectedItem.equalsIgnoreCase(activity.getString(R.string.none))) {
            activity.soundValue = "0";
        } else if (selectedItem.equalsIgnoreCase(activity.getString(R.string.alert_voice))) {
            // The voice preview is the only one given the voice string; each melody preview gets
            // an empty string.
            activity.soundValue = "1";
            SettingsActivity.playSound(activity, activity.soundValue, activity.getString(R.string.voice));
        } else if (selectedItem.equalsIgnoreCase(activity.getString(R.string.melody_1))) {
            activity.soundValue = "2";
            SettingsActivity.playSound(activity, activity.soundValue, "");
        } else if (selectedItem.equalsIgnoreCase(activity.getString(R.string.melody_2))) {
            activity.soundValue = "3";
            SettingsActivity.playSound(activity, activity.soundValue, "");
        } else if (selectedItem.equalsIgnoreCase(activity.getString(R.string.melody_3))) {
            activity.soundValue = "4";
            SettingsActivity.playSound(activity, activity.soundValue, "");
        } else if (selectedItem.equalsIgnoreCase(activity.getString(R.string.melody_4))) {
            activity.soundValue = "5";
            SettingsActivity.playSound(activity, activity.soundValue, "");
        } else if (selectedItem.equalsIgnoreCase(activity.getString(R.string.melody_5))) {
            activity.soundValue = "6";
            SettingsActivity.playSound(activity, activity.soundValue, "");
        } else {
            activity.soundValue = "1";
            SettingsActivity.playSound(activity, activity.soundValue, activity.getString(R.string.voice));
        }
    }
}
