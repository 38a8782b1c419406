/*
 * Handles keys in a settings dialog on devices flagged Cat_Phone; on any other device every key
 * passes through unhandled. The back key clears the container, cancels the dialog and backs out of
 * the activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.zenvera.gspathfinder.activity.SettingsActivity;

public class PttKeyListener implements DialogInterface.OnKeyListener {
    public final SettingsActivity activity;
    public final ViewGroup container;

    public PttKeyListener(SettingsActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the dialog's own back handling does not run as
        // well.
        if (activity.prefs.getBoolean("Cat_Phone", false) && keyCode == KeyEvent.KEYCODE_BACK) {
            container.removeAllViews();
            dialog.cancel();
            activity.onBackPressed();
            return true;
        }
        // Hardware PTT keys on Cat phones
        if (activity.prefs.getBoolean("Cat_Phone", false) && (keyCode == 288 || keyCode == 294)
                && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // Only the first down event of key code 288 or 294 counts; repeats and up events fall
            // through. It broadcasts a PTT click with action true, finishes the activity and still
            // returns false.
            Log.i("XXX", "Long press PTT DOWN");
            Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
            intent.putExtra("action", true);
            activity.sendBroadcast(intent);
            activity.finish();
        }
        return false;
    }
}
