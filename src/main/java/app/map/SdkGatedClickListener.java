/*
 * Pops the back stack of the parent fragment manager of the fragment held by a
 * StorageFragment.FolderListener when the dialog button is clicked. Below level 30 the click
 * leaves navigation unchanged.
 */
package app.map;

import android.content.DialogInterface;
import android.os.Build;

/**********************************************************************************************************
 * Dialog click listener that calls into the host fragment on API level 30 and above.
 *********************************************************************************************************/
public class SdkGatedClickListener implements DialogInterface.OnClickListener {
    public final StorageFragment.FolderListener callbacks;

    public SdkGatedClickListener(StorageFragment.FolderListener callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (Build.VERSION.SDK_INT >= 30) {
            callbacks.fragment.getParentFragmentManager().popBackStack();
        }
    }
}
