/*
 * Restyles an AlertDialog when it is shown. The title divider takes the marker_text color, and the
 * negative and positive buttons get marker_text text on a white background. The styling waits for
 * onShow because AlertDialog.getButton returns the buttons only after the dialog has been created.
 * It works on the dialog given to the constructor, not on the callback argument.
 */
package app.aging;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

import com.zenvera.gspathfinder.R;

public class DialogShowListener implements DialogInterface.OnShowListener {
    public final ActivityHolder holder;
    public final AlertDialog dialog;

    public DialogShowListener(ActivityHolder holder, AlertDialog dialog){
        this.holder = holder;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Looks up the platform's titleDivider id by name in the android package.
        int dividerId = DialogResources.getResourceId(this.dialog, "titleDivider",
                "id", "android");
        View divider = DialogViews.findDialogView(this.dialog, dividerId);
        divider.setBackgroundColor(holder.activity.getColor(R.color.marker_text));

        Button cancelButton = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button okButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        cancelButton.setTextColor(holder.activity.getColor(R.color.marker_text));
        cancelButton.setBackgroundColor(Color.WHITE);
        okButton.setTextColor(holder.activity.getColor(R.color.marker_text));
        okButton.setBackgroundColor(Color.WHITE);
    }
}
