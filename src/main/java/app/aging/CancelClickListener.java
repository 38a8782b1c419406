/*
 * Dialog button listener that cancels and then dismisses the dialog; the holder passed to its
 * constructor is not kept.
 */
package app.aging;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener(ActivityHolder holder){

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
    }
}
