/*
 * Looks up a resource id by name, type and package through the dialog's own context.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;

public final class DialogResources {

  public static int getResourceId(final AlertDialog dialog, final String name,
                                  final String defType, final String defPackage) {
    final Context context = dialog.getContext();
    final Resources resources = context.getResources();
    // Returns 0 when nothing matches, for example a platform without a titleDivider id.
    return resources.getIdentifier(name, defType, defPackage);
  }
}
