package app.ui;

import com.zenvera.gspathfinder.activity.DogListActivity;

import app.adapter.SheetMenuAdapter;
import app.model.LabelInfo;

/**
 * Any item click only closes the bottom sheet, and the chosen label is ignored. A null sheet is
 * skipped.
 */
public class DogListDialogDismisser implements SheetMenuAdapter.OnItemClickListener {
    public final DogListActivity activity;

    public DogListDialogDismisser(DogListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(LabelInfo label) {
        // Close the bottom sheet
        if(activity.bottomSheetDialog != null) {
            activity.bottomSheetDialog.dismiss();
        }
    }
}
