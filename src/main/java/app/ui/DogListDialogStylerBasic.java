/*
 * Show listener that recolours the activity's share dialog. The title divider gets the marker_text
 * colour, and both buttons get that colour as text on a white background; both stay visible.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.DogListActivity;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

/**
 * Styles the share dialog when it is shown
 */
public class DogListDialogStylerBasic implements DialogInterface.OnShowListener {
    public final DogListActivity activity;

    public DogListDialogStylerBasic(DogListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface arg0) {
        // The dialog comes from activity.shareDialog, not the argument. The framework divider is
        // found by its name under the android package, since it has no public constant.
        int dividerId = DialogResources.getResourceId(activity.shareDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(activity.shareDialog, dividerId);
        divider.setBackgroundColor(activity.getColor(R.color.marker_text));
        // Français: Colore le bouton de l'AlertDialog
        Button b = activity.shareDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Buttons can be fetched here because onShow runs after the dialog is created and shown.
        Button c = activity.shareDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(activity.getColor(R.color.marker_text));
        b.setBackgroundColor(Color.WHITE);
        c.setTextColor(activity.getColor(R.color.marker_text));
        c.setBackgroundColor(Color.WHITE);
    }
}
