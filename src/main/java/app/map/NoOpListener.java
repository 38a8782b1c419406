/*
 * Dialog button handler whose onClick does nothing; it does not store the download callback given
 * to its constructor.
 */
package app.map;

import android.content.DialogInterface;

import app.dropbox.DownloadTask;

public class NoOpListener implements DialogInterface.OnClickListener {

    public NoOpListener(DownloadTask.DownloadCallback f) {

    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No action needed on click
    }
}
