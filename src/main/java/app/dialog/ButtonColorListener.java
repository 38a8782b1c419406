/*
 * Styles an alert dialog's positive button when the dialog is shown, giving it text in the
 * marker_text colour on a white background.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

import com.zenvera.gspathfinder.R;

public class ButtonColorListener implements DialogInterface.OnShowListener {

  public final AlertDialog dialog;
  public final Context context;

  public ButtonColorListener(final AlertDialog dialog, final Context context) {
    this.dialog = dialog;
    this.context = context;
  }

  @Override
  public void onShow(final DialogInterface arg0) {
    // getButton returns null when the dialog has no positive button; the resulting exception is
    // caught and printed, so the dialog still shows, just unstyled.
    try {
      final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      final Object color1 = theme.ThemeColors.lock;
      okButton.setTextColor(context.getColor(R.color.marker_text));
      okButton.setBackgroundColor(Color.WHITE);

    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
}
