package app.ui;

import android.content.Intent;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.DogListActivity;

import app.adapter.SheetMenuAdapter;
import app.model.LabelInfo;

/**
 * Closes the bottom sheet, then acts on the chosen row for the list row the sheet was opened for:
 * the hide/show row sends HIDE_DOG, the re-order row sends RE_ORDER; cancel only closes. A null
 * sheet is skipped.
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

        int position = activity.bottomSheetAdapter.selectedIndex;
        String action = null;
        if(label.iconId == R.drawable.hide)
            action = "com.zenvera.btle.action.HIDE_DOG";
        else if(label.iconId == R.drawable.re_order)
            action = "com.zenvera.btle.action.RE_ORDER";
        if(action != null && position != -1) {
            Intent intent = new Intent(action);
            intent.putExtra("position", position);
            activity.sendBroadcast(intent);
        }
    }
}
