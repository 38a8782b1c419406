/*
 * Handles the agree button of the navigation consent dialog. It closes the dialog and, when the
 * checkbox is ticked, stores "dontsee" so NaviConfirmListener skips the dialog on later taps. It
 * then opens navigation to the marker's position, printing any exception instead of throwing it.
 */
package app.map;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

public class CheckBoxConfirmListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
        if (this.checkBox.isChecked()) {
            SharedPreferences.Editor editor = this.naviListener.listener.fragment.prefs.edit();
            editor.putBoolean("dontsee", true);
            editor.commit();
        }
        try {
            // This runs whether or not the box was ticked.
            this.naviListener.listener.fragment.openNavigation(this.naviListener.marker.getPosition());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final CheckBox checkBox;
    public final NaviConfirmListener naviListener;

    public CheckBoxConfirmListener(NaviConfirmListener naviListener, CheckBox checkBox) {
        this.naviListener = naviListener;
        this.checkBox = checkBox;
    }
}
