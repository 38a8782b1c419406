/*
 * Dialog button handler that only dismisses the dialog; it does not keep the DropboxFragment it is
 * given.
 */
package app.map;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {

    public DismissListener(DropboxFragment f) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
