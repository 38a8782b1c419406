/*
 * OK handler of the post-delete dialog: through the task's fragment it tells the activity to end
 * selection and hides the fragment's delete bar.
 */
package app.map;

import android.content.DialogInterface;
import android.view.View;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final CustomMapsFragment.LoadMapsTask task;

    public DeleteConfirmListener(CustomMapsFragment.LoadMapsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.fragment.listener.setSelectionEnabled(false);
        task.fragment.deleteFrame.setVisibility(View.GONE);
    }
}
