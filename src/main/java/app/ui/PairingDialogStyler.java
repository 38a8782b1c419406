/*
 * Show listener for the pairing screen's dialog. It colours the framework title divider with
 * marker_text, then gives both buttons marker_text text on a white background; both stay visible.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.PairingActivity2;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

public class PairingDialogStyler implements DialogInterface.OnShowListener {
    public final PairingActivity2 activity;

    public PairingDialogStyler(PairingActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Reads activity.dialog instead of the argument. The divider id is found by name in the
        // android package because it has no public constant.
        int titleId = DialogResources.getResourceId(activity.dialog, "titleDivider", "id", "android");
        View titleDivider = DialogViews.findDialogView(activity.dialog, titleId);
        titleDivider.setBackgroundColor(activity.getColor(R.color.marker_text));
        // Each button has its own try block, so a failure styling one is logged and the other is
        // still styled.
        try {
            Button b = activity.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            b.setTextColor(activity.getColor(R.color.marker_text));
            b.setBackgroundColor(Color.WHITE);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        try {
            Button c = activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            c.setTextColor(activity.getColor(R.color.marker_text));
            c.setBackgroundColor(Color.WHITE);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
