/*
 * Show listener that restyles the MapFragment's current alertDialog once it appears. It colours
 * the platform title divider with marker_text and gives the negative and positive buttons
 * marker_text text on a white background.
 */
package app.map;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

public class DialogStyler2 implements DialogInterface.OnShowListener {
    public final MapFragment mapFragment;

    public DialogStyler2(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The divider's id is resolved by name within the android package at run time.
        int dividerId = DialogResources.getResourceId(mapFragment.alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(mapFragment.alertDialog, dividerId);
        Context context = mapFragment.getActivity();
        divider.setBackgroundColor(context.getColor(R.color.marker_text));
        // Each button is styled inside its own try, so a failure on one, such as a dialog without
        // that button, still leaves the other one styled.
        try {
            Button negativeBtn = mapFragment.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeBtn.setTextColor(mapFragment.getActivity().getColor(R.color.marker_text));
            negativeBtn.setBackgroundColor(Color.WHITE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Button positiveBtn = mapFragment.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveBtn.setTextColor(mapFragment.getActivity().getColor(R.color.marker_text));
            positiveBtn.setBackgroundColor(Color.WHITE);
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }
}
