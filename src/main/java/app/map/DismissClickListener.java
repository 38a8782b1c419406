/*
 * Dialog button handler that dismisses the dialog whichever button is pressed, ignoring the button
 * index it receives.
 */
package app.map;

import android.content.DialogInterface;

    public class DismissClickListener implements DialogInterface.OnClickListener {

        public DismissClickListener(DialogCallbackHolder holder) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
