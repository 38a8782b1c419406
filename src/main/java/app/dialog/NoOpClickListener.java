/*
 * Click listener whose onClick does nothing, for buttons that need no action.
 */
package app.dialog;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
  }
}
