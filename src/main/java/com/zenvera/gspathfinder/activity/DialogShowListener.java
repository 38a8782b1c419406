/*
 * Styles an AlertDialog when it appears by recolouring its title divider and its negative button.
 * It works on the dialog it was built with and reads colours from the receiver's list activity.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;

public class DialogShowListener implements DialogInterface.OnShowListener {
    public final ActionReceiver receiver;
    public final AlertDialog dialog;

    public DialogShowListener(ActionReceiver receiver, AlertDialog dialog) {
        this.receiver = receiver;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The divider id is looked up by name in the platform's "android" package. The lookup and
        // the button fetch use the stored dialog, not the callback argument. Running this in
        // onShow matters because the dialog's views, including its buttons, are only built once it
        // is shown.
        int dividerId = DialogResources.getResourceId(this.dialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(this.dialog, dividerId);
        divider.setBackgroundColor(receiver.listActivity.getColor(R.color.marker_text));
        // Only the negative button is restyled, with marker_text coloured text on a white
        // background.
        Button button = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setTextColor(receiver.listActivity.getColor(R.color.marker_text));
        button.setBackgroundColor(Color.WHITE);
    }
}
