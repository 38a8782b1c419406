/*
 * Dismisses the dialog on any button click, whatever the which value.
 */
package app.map;

import android.content.DialogInterface;

public class SimpleDismissListener implements DialogInterface.OnClickListener {

    public SimpleDismissListener(MapFragment host){
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
