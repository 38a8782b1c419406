/*
 * Handles the negative click of the list activity's share dialog by closing that dialog, dropping
 * the saved builder and clearing the list selection.
 */
package com.zenvera.gspathfinder.activity;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public final ActionReceiver receiver;

    public DismissClickListener(ActionReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This dismisses the activity's shareDialog field rather than the dialog passed in, so the
        // field must still hold the open dialog when the click arrives.
        receiver.listActivity.shareDialog.dismiss();
        receiver.listActivity.dialogBuilder = null;
        DogListActivity.resetSelection(receiver.listActivity);
    }
}
