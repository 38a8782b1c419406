/*
 * On a dialog click, starts a new DeleteHistoryTask bound to the history map fragment, passing an
 * empty string as its single parameter.
 */
package app.map;

import android.content.DialogInterface;

public class RefreshClickListener implements DialogInterface.OnClickListener {

    private final HistoryMapFragment host;

    public RefreshClickListener(HistoryMapFragment host){
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.new DeleteHistoryTask().execute("");
    }
}
