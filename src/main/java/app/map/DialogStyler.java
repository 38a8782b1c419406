/*
 * When a dialog is shown, recolours the fragment's alertDialog rather than the dialog passed in.
 * The platform title divider and both buttons get the marker_text colour, and the buttons also get
 * a white background.
 */
package app.map;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

public class DialogStyler implements DialogInterface.OnShowListener {
    public final MapFragment fragment;

    public DialogStyler(MapFragment f) {
        this.fragment = f;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The divider lookup and colouring sit outside any try block, so an exception here leaves
        // onShow before the buttons are styled.
        int titleDividerId = DialogResources.getResourceId(fragment.alertDialog, "titleDivider", "id", "android");
        View titleDivider = DialogViews.findDialogView(fragment.alertDialog, titleDividerId);
        titleDivider.setBackgroundColor(fragment.getActivity().getColor(R.color.marker_text));

        // Each button has its own try block, so a failure on the negative button still lets the
        // positive one be styled.
        try {
            Button negativebtn = fragment.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativebtn.setTextColor(fragment.getActivity().getColor(R.color.marker_text));
            negativebtn.setBackgroundColor(Color.WHITE);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            Button positivebtn= fragment.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positivebtn.setTextColor(fragment.getActivity().getColor(R.color.marker_text));
            positivebtn.setBackgroundColor(Color.WHITE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
