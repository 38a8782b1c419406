/*
 * Handles a click on the search dialog by geocoding the typed text through CropMapActivity's
 * GeocodeTask and storing the result in the activity's selectedArea. The result then leads to an
 * error message, a dialog saying the area is already downloaded, or the area being drawn on the
 * map.
 */
package com.zenvera.gspathfinder.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.model.RouteEndpoints;

public class SearchDialogListener implements DialogInterface.OnClickListener {
    public final EditText inputText;
    public final CropMapActivity mapActivity;

    public SearchDialogListener(CropMapActivity activity, EditText inputText) {
        this.mapActivity = activity;
        this.inputText = inputText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If the input is empty, geocoding is skipped, but the dialog is still dismissed and the
        // keyboard toggled.
        if (!TextUtils.isEmpty(this.inputText.getText())) {
            try {
                // execute starts the task and get() waits for its result, which is cast to
                // RouteEndpoints. A failed task, an interrupted wait or a bad cast all land in the
                // catch below.
                mapActivity.selectedArea = (RouteEndpoints) mapActivity.new GeocodeTask().execute(this.inputText.getText().toString()).get();
                if (mapActivity.selectedArea == null) {
                    CropMapActivity.showZipCodeError(mapActivity);
                } else {
                    if (mapActivity.isAreaDownloaded()) {
                        mapActivity.showAlreadyDownloadedDialog();
                    } else {
                        mapActivity.drawSelectionArea(mapActivity.selectedArea);
                    }
                }
            } catch (Exception e) {
                e.toString();
                CropMapActivity.showZipCodeError(mapActivity);
            }
        }
        dialog.dismiss();

        InputMethodManager imm = (InputMethodManager) mapActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than forcing it hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
