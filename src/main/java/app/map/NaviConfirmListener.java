/*
 * Handles the navigation choice for a marker. When the "dontsee" preference is set, navigation to
 * the marker's position opens at once. Otherwise a consent dialog with a checkbox is shown, and
 * CheckBoxConfirmListener opens navigation and may store the preference.
 */
package app.map;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import app.dialog.AppUtils;

import com.zenvera.gspathfinder.R;
import com.google.android.gms.maps.model.Marker;

public class NaviConfirmListener implements DialogInterface.OnClickListener {

    public final MarkerClickListener2 listener;
    public final Marker marker;

    public NaviConfirmListener(MarkerClickListener2 listener, Marker marker) {
        this.listener = listener;
        this.marker = marker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The default is false, so the consent dialog keeps appearing until the box has been
        // ticked once and confirmed.
        if (listener.fragment.prefs.getBoolean("dontsee", false)) {
            try {
                listener.fragment.openNavigation(marker.getPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            View view = LayoutInflater.from(listener.fragment.getActivity()).inflate(R.layout.dialog_checkbox_view, null);
            // This checkbox is handed to CheckBoxConfirmListener, which reads its state when the
            // agree button is pressed.
            CheckBox dontsee = view.findViewById(R.id.cb_dontsee);

            AppUtils.showDialogWithCustomView(listener.fragment.getActivity(), view, R.string.alert, R.string.google_map_move_agree, R.string.cancel, R.string.agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int n) {
                    // Cancel only closes the dialog; no navigation starts and no preference is
                    // stored.
                    dialogInterface.dismiss();
                }
            }, new CheckBoxConfirmListener(this, dontsee));
        }
    }
}
