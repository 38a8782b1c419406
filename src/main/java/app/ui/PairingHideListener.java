package app.ui;

import android.content.DialogInterface;
import android.view.View;

import com.zenvera.gspathfinder.activity.PairingActivity2;

/**
 * Dialog click listener for PairingActivity2.
 * Resets the failure count, hides the help button, and dismisses the dialog.
 */
public class PairingHideListener implements DialogInterface.OnClickListener {

    public final PairingActivity2 activity;

    public PairingHideListener(PairingActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.failCount = 0;
        // 8 is View.GONE, so the help button is hidden and takes no layout space.
        activity.helpButton.setVisibility(View.GONE);
        dialog.dismiss();
    }
}
