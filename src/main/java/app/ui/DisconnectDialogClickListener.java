/*
 * Click handler that fills the activity's shared dialog builder and shows a pairing notice with
 * one button. The builder is filled in this order: layouts, OK button, icon, message, hidden
 * checkbox, title, then create. A show listener restyles the dialog once it is on screen.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.DogListActivity;
import com.zenvera.gspathfinder.service.BTConnectionService;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

/**
 * Shows the new-pairing notice only when a "hunter" entry is saved and BTConnectionService.connectionState
 * isn't 2. Otherwise the click does nothing.
 */
public class DisconnectDialogClickListener implements View.OnClickListener {
    public final DogListActivity activity;

    public DisconnectDialogClickListener(DogListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(activity.prefs5.getString("hunter", null) != null && BTConnectionService.connectionState != 2) {
            activity.shareDialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_disconnect_content);
            activity.shareDialogBuilder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK only closes the dialog and runs nothing else.
                    dialog.dismiss();
                }
            });
            activity.shareDialogBuilder.setIconResource(R.drawable.alert_bluetooth);
            activity.shareDialogBuilder.messageView.setText(R.string.new_pairing_text);
            activity.shareDialogBuilder.checkBox.setVisibility(View.GONE);
            activity.shareDialogBuilder.setNewPairingTitle();
            final AlertDialog dialog = activity.shareDialogBuilder.create();

            // Styling waits for onShow, because an AlertDialog's buttons can be fetched only after
            // it is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The title divider has no public id constant, so it is looked up by name in
                    // the android package.
                    int titleId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
                    View titleDivider = DialogViews.findDialogView(dialog, titleId);
                    titleDivider.setBackgroundColor(activity.getApplicationContext().getColor(R.color.marker_text));
                    // Each button is styled in its own try block, so a failure on one, such as a
                    // null button, is logged and the other is still handled.
                    try {
                        Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        b.setTextColor(activity.getApplicationContext().getColor(R.color.marker_text));
                        b.setBackgroundColor(Color.WHITE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        Button c = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        // Only the OK button should show, so the positive button is hidden.
                        c.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Showing a dialog over a finishing activity can throw a window error, so show is
            // skipped in that case.
            if(!activity.isFinishing()) {
                dialog.show();
            }
        }
    }
}
