/*
 * Styles both buttons of a two-button dialog when it is shown. The platform title divider takes
 * the marker_text colour, and the negative and positive buttons each get marker_text text on a
 * white background. Divider lookup goes through DialogResources and then DialogViews.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;

public class DialogThemeTwoButtonListener implements DialogInterface.OnShowListener {

  public final AlertDialog dialog;
  public final Context context;

  public DialogThemeTwoButtonListener(final AlertDialog dialog, final Context context) {
    this.dialog = dialog;
    this.context = context;
  }

  @Override
  public void onShow(final DialogInterface arg0) {
    final int dividerId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
    // The divider and both buttons must exist; since nothing is caught here, any null lookup
    // throws out of onShow.
    final View divider = DialogViews.findDialogView(dialog, dividerId);
    divider.setBackgroundColor(context.getColor(R.color.marker_text));
    final Button noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    final Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    noButton.setTextColor(context.getColor(R.color.marker_text));
    noButton.setBackgroundColor(Color.WHITE);
    yesButton.setTextColor(context.getColor(R.color.marker_text));
    yesButton.setBackgroundColor(Color.WHITE);
  }
}
