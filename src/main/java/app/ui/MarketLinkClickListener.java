/*
 * Dialog button handler that opens this app's store page through a market: URI built from the
 * package name.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zenvera.gspathfinder.activity.MainActivity2;

public class MarketLinkClickListener implements DialogInterface.OnClickListener {
    public final MainActivity2 activity;

    public MarketLinkClickListener(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK opens the store in its own task instead of on this activity's stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            // Starting the store can fail if no app on the device handles the link.
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // No app on this device handles market: links.
        }
    }
}
