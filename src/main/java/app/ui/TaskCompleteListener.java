/*
 * Completion listener for a Play services Task that has no result. The constructor stores nothing
 * and onComplete takes no action.
 */
package app.ui;

import com.zenvera.gspathfinder.activity.MainActivity2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class TaskCompleteListener implements OnCompleteListener<Void> {


    public TaskCompleteListener(MainActivity2 activity) {

    }

    @Override
    public void onComplete(Task<Void> task) {
    }
}
