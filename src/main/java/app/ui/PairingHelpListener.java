package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.PairingActivity2;

/**
 * Opens pairing-help dialog.
 */
public class PairingHelpListener implements View.OnClickListener {
    public final PairingActivity2 activity;

    public PairingHelpListener(PairingActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Skips the click while the previous dialog is still visible, so repeated taps never stack
        // dialogs. activity.dialog must already be non-null before the first click.
        if (!activity.dialog.isShowing()) {
            //definiujemy layout customowy
            activity.dialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_share_content);
            //ustawiamy ikonę dialogu
            activity.dialogBuilder.setIconResource(R.drawable.alert_bluetooth);
            //z resourców ustawiamy tekst i tytuł dialogu
            activity.dialogBuilder.setTitleAndMessage(R.string.popup_pairing_help_title, R.string.popup_pairing_help);
            //tworzymy sobie dialog
            activity.dialog = activity.dialogBuilder.create();
            //listener na zdarzenie pokazania dialogu
            activity.dialog.setOnShowListener(new PairingDialogStylerSafe(activity));
            // The show listener is attached before show(), so the styling also runs on this first
            // display.
            activity.dialog.show();
        }
    }
}
