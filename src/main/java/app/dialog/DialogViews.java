/*
 * Finds a view anywhere in a dialog's window by searching from its decor view, so platform views
 * outside the content area are reachable.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.view.Window;

public final class DialogViews {

  public static View findDialogView(final AlertDialog dialog, final int id) {
    final Window window = dialog.getWindow();
    final View decorView = window.getDecorView();
    return decorView.findViewById(id);
  }
}
