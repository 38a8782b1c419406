/*
 * Marks overlayPromptShown and closes the prompt, then opens the system screen for granting this
 * package the draw-over-other-apps permission. The result returns to IntroActivity2 with request
 * code 9.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zenvera.gspathfinder.activity.IntroActivity2;

public class OverlayPermissionListener implements DialogInterface.OnClickListener {
    public final IntroActivity2 activity;

    public OverlayPermissionListener(IntroActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.overlayPromptShown = true;
        dialog.dismiss();
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 9);
    }
}
