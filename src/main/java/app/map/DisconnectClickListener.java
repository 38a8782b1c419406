/*
 * Click handler that explains Bluetooth disconnection. When BTConnectionService.connectionState is
 * not 2 and the fragment's current dialog is not showing, it rebuilds alertDialog from the shared
 * builder with the disconnect layout, Bluetooth icon and new-pairing text, and hides the builder's
 * checkbox.
 */
package app.map;

import android.view.View;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

public class DisconnectClickListener implements View.OnClickListener {
    public final MapFragment mapFragment;

    public DisconnectClickListener(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onClick(View v) {
        MapFragment it = mapFragment;

        // Requires alertDialog to be non-null. While a dialog is showing, taps do nothing, so
        // dialogs never stack.
        if (BTConnectionService.connectionState != 2 && !it.alertDialog.isShowing()) {
            it.alertBuilder.setNegativeButton(R.string.dialog_ok, new SimpleDismissListener(it));

            it.alertBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_disconnect_content);
            it.alertBuilder.setIconResource(R.drawable.alert_bluetooth);
            it.alertBuilder.messageView.setText(R.string.new_pairing_text);
            it.alertBuilder.checkBox.setVisibility(View.GONE);
            it.alertBuilder.setNewPairingTitle();
            // Replaces the fragment's alertDialog, so the next tap checks this new dialog.
            it.alertDialog = it.alertBuilder.create();
            it.alertDialog.setOnShowListener(new WhiteDialogShowListener(it));

            // Shows the dialog only while the activity exists and is not finishing.
            if (it.getActivity() != null && !it.getActivity().isFinishing()) {
                it.alertDialog.show();
            }
        }
    }
}
