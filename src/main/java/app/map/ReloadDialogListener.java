/*
 * Closes the dialog, then copies the fragment's currently selected file, reaching the fragment
 * through the holder's listener.
 */
package app.map;

import android.content.DialogInterface;

public class ReloadDialogListener implements DialogInterface.OnClickListener {

    private final DialogCallbackHolder host;

    public ReloadDialogListener(DialogCallbackHolder host){
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // selectedFile is read at click time, so it is whatever was picked or tapped last.
        host.listener.fragment.copyFile(host.listener.fragment.selectedFile);
    }
}
