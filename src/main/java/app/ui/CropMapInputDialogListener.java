/*
 * Dismisses a CropMapActivity dialog, then toggles the soft keyboard. Because toggleSoftInput
 * flips the keyboard's state, a keyboard that is showing is hidden, and if none is showing, one is
 * opened with SHOW_IMPLICIT.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

import com.zenvera.gspathfinder.activity.CropMapActivity;

public class CropMapInputDialogListener implements DialogInterface.OnClickListener {
    public final CropMapActivity activity;

    public CropMapInputDialogListener(CropMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
