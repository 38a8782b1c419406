/*
 * Dialog button handler that dismisses the dialog, then downloads the fragment's selectedFile as
 * it stands at click time through downloadFile.
 */
package app.map;

import android.content.DialogInterface;

public class DownloadClickListener implements DialogInterface.OnClickListener {

    public final DropboxFragment fragment;

    public DownloadClickListener(DropboxFragment f) {
        this.fragment = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.downloadFile(fragment.selectedFile);
    }
}
