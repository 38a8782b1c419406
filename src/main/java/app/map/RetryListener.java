/*
 * Used as the OK button of the folder-copy prompt: it closes the dialog, then copies the file or
 * folder the listener's fragment last selected.
 */
package app.map;

import android.content.DialogInterface;

public class RetryListener implements DialogInterface.OnClickListener {

    private final StorageFragment.FolderListener parent;

    public RetryListener(StorageFragment.FolderListener host){
        this.parent = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The fragment's selectedFile was set by the tap that opened this dialog.
        parent.fragment.copyFile(parent.fragment.selectedFile);
    }
}
