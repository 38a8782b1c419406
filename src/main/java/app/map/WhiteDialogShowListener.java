/*
 * When the map fragment's alertDialog is shown, paints its title divider white, gives the negative
 * button marker_text text on white, and hides the positive button. The divider is found by the
 * platform's titleDivider id through DialogResources and DialogViews.
 */
package app.map;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

public class WhiteDialogShowListener implements DialogInterface.OnShowListener {

    private final MapFragment dialog;

    public WhiteDialogShowListener(MapFragment dialog){
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Nothing is styled when getActivity() returns null, since every color below is looked up on its
        // result.
        if (this.dialog.getActivity() == null)
            return;
        int dividerId = DialogResources.getResourceId(this.dialog.alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(this.dialog.alertDialog, dividerId);
        divider.setBackgroundColor(this.dialog.getActivity().getColor(R.color.white));
        try {
            // Each button step has its own try, so a failure on the negative button still lets the
            // positive one be hidden.
            Button btn = this.dialog.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btn.setTextColor(this.dialog.getActivity().getColor(R.color.marker_text));
            btn.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {e.printStackTrace();}
        try {
            Button btn = this.dialog.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // GONE takes the positive button out of the layout, not just out of view, so it leaves
            // no empty space.
            btn.setVisibility(View.GONE);
        } catch (Exception e) {e.printStackTrace();}
    }
}
