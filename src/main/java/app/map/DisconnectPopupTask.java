package app.map;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import java.util.Objects;

/**
 * Runs on the UI thread six seconds after a disconnect broadcast. It shows the
 * Bluetooth-disconnected dialog only if that is still warranted at that point.
 */
public class DisconnectPopupTask implements Runnable {
    public final DisconnectTimerTask timerTask;

    public DisconnectPopupTask(DisconnectTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        DisconnectTimerTask timerTask = this.timerTask;
        // Uses the hunter name captured when the timer was scheduled; with none, no dialog is
        // built. BTConnectionService.connectionState is checked again here because it may have changed during
        // the delay.
        if (timerTask.hunterName == null || BTConnectionService.connectionState == 2) return;
        MapFragment mapFragment = timerTask.alertReceiver.mapFragment;
        boolean mapDataMode = MapFragment.mapDataMode;
        Objects.requireNonNull(mapFragment);
        // Never stacks a second dialog over one already showing, and honours dontAskAgain.
        if ((BTConnectionService.connectionState == 2) || mapFragment.alertDialog.isShowing() || mapFragment.dontAskAgain) {
            return;
        }
        mapFragment.alertBuilder.setNegativeButton(R.string.dialog_ok, mapFragment.hunterCheckListener);
        mapFragment.alertBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_disconnect_content);
        mapFragment.alertBuilder.setIconResource(R.drawable.alert_bluetooth);
        // Reads the preference again rather than reusing the captured name, so the message matches
        // the current pairing.
        if (mapFragment.prefs.getString("hunter", null) == null) {
            mapFragment.alertBuilder.setTitleAndMessage(R.string.popup_ble_disconnected_title, R.string.popup_ble_disconnected);
        } else {
            mapFragment.alertBuilder.setTitleAndMessage(R.string.popup_ble_disconnected_title, R.string.popup_ble_disconnected2);
        }
        mapFragment.alertDialog = mapFragment.alertBuilder.create();
        mapFragment.alertDialog.setOnShowListener(new WhiteDialogShowListener(mapFragment));
        // The dialog is built either way, but it is shown only when getActivity() is non-null and not
        // finishing.
        if (mapFragment.getActivity() != null && !mapFragment.getActivity().isFinishing()) {
            mapFragment.alertDialog.show();
        }
    }
}
