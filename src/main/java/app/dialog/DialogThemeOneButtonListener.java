/*
 * Styles a dialog with a single negative button when it is shown. The platform title divider takes
 * the marker_text colour, and the button gets marker_text text on white. The divider id comes from
 * DialogResources and the view from DialogViews.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;

public class DialogThemeOneButtonListener implements DialogInterface.OnShowListener {

  public final AlertDialog dialog;
  public final Context context;

  public DialogThemeOneButtonListener(final AlertDialog dialog, final Context context) {
    this.dialog = dialog;
    this.context = context;
  }

  @Override
  public void onShow(final DialogInterface arg0) {
    final int dividerId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
    // Requires both the title divider and a negative button; if either lookup yields null, the
    // call that follows throws out of onShow.
    final View divider = DialogViews.findDialogView(dialog, dividerId);
    divider.setBackgroundColor(context.getColor(R.color.marker_text));
    final Button dialogbutton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    dialogbutton.setTextColor(context.getColor(R.color.marker_text));
    dialogbutton.setBackgroundColor(Color.WHITE);
  }
}
