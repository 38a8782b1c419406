package app.map;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.zenvera.gspathfinder.R;

import app.dialog.DialogResources;
import app.dialog.DialogViews;

/**
 * Same styling as DialogStyler, but when getActivity() is null the method returns before touching anything.
 * The styling is applied to the fragment's alertDialog rather than the dialog passed in.
 */
public class NullSafeDialogStyler implements DialogInterface.OnShowListener {
    public final MapFragment fragment;

    public NullSafeDialogStyler(MapFragment f) {
        this.fragment = f;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Safe-guard: Check if Activity or Fragment is still alive
        if (fragment.getActivity() == null) {
            return; // Avoid app crash
        }

        int titleDividerId = DialogResources.getResourceId(fragment.alertDialog, "titleDivider", "id", "android");
        View titleDivider = DialogViews.findDialogView(fragment.alertDialog, titleDividerId);
        titleDivider.setBackgroundColor(fragment.getActivity().getColor(R.color.marker_text));

        // Each button has its own try, so a failure styling the negative button still lets the
        // positive one be styled.
        try {
            Button negativeBtn = fragment.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeBtn.setTextColor(fragment.getActivity().getColor(R.color.marker_text));
            negativeBtn.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Button positiveBtn = fragment.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveBtn.setTextColor(fragment.getActivity().getColor(R.color.marker_text));
            positiveBtn.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
