/*
 * When the map fragment's alertDialog is shown, colors its title divider with marker_text, and
 * gives its negative and positive buttons marker_text text on a white background. The divider is
 * found by the platform's titleDivider id through DialogResources and DialogViews. Each button is
 * styled in its own try block, so a failure on one is logged and the other is still styled; the
 * divider step has no such guard.
 */
package app.map;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

public class ThemedDialogShowListener implements DialogInterface.OnShowListener {

    private final MapFragment dialog;

    public ThemedDialogShowListener(MapFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog1) {
        // There is no check on getActivity() here, so this must only show while getActivity() returns non-null.
        int dividerId = DialogResources.getResourceId(this.dialog.alertDialog, "titleDivider", "id", "android");
        View divider = DialogViews.findDialogView(this.dialog.alertDialog, dividerId);
        divider.setBackgroundColor(this.dialog.getActivity().getColor(R.color.marker_text));
        try {
            // The onShow argument is not used; the buttons come from the fragment's alertDialog
            // field.
            Button btn = this.dialog.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btn.setTextColor(this.dialog.getActivity().getColor(R.color.marker_text));
            btn.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Button btn = this.dialog.alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            btn.setTextColor(this.dialog.getActivity().getColor(R.color.marker_text));
            btn.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
