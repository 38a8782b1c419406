/*
 * Styles a CropMapActivity AlertDialog once it is on screen, then toggles the soft keyboard open.
 * The dialog's buttons and views exist only after the dialog has been created, so the recolouring
 * is done in onShow rather than at construction.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import app.dialog.DialogResources;
import app.dialog.DialogViews;
import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.CropMapActivity;

public class CropMapDialogShowListener implements DialogInterface.OnShowListener {
    public final CropMapActivity activity;
    public final AlertDialog dialog;

    public CropMapDialogShowListener(CropMapActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The divider is found by the platform's "titleDivider" id in the "android" package,
        // resolved through DialogResources and DialogViews.
        int resourceId = DialogResources.getResourceId(this.dialog, "titleDivider", "id", "android");
        DialogViews.findDialogView(this.dialog, resourceId).setBackgroundColor(activity.getColor(R.color.marker_text));

        // Reads the stored dialog rather than the onShow argument; both buttons get marker_text on
        // white.
        Button cancelButton = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button downloadButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        cancelButton.setTextColor(activity.getColor(R.color.marker_text));
        cancelButton.setBackgroundColor(Color.WHITE);
        downloadButton.setTextColor(activity.getColor(R.color.marker_text));
        downloadButton.setBackgroundColor(Color.WHITE);

        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state: SHOW_FORCED applies when it opens, and
        // HIDE_IMPLICIT_ONLY applies if it was already up.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
