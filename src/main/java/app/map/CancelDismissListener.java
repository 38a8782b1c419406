/*
 * Dialog button handler that only dismisses the dialog it was clicked in, whatever button was
 * pressed.
 */
package app.map;

import android.content.DialogInterface;

public class CancelDismissListener implements DialogInterface.OnClickListener {

    public CancelDismissListener(StorageFragment.FolderListener listener){
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
