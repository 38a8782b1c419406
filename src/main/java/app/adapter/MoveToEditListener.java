/*
 * Click handler that broadcasts a request to edit the dog at a fixed index of the pager adapter's
 * dogs map. The dog is looked up by key in the map's iteration order at click time. An index past
 * the end does nothing.
 */
package app.adapter;

import android.content.Intent;
import android.view.View;

public class MoveToEditListener implements View.OnClickListener {

    public final DogInfoPagerAdapter info;
    public final int index;

    public MoveToEditListener(DogInfoPagerAdapter adapter, int i) {
        info = adapter;
        index = i;
    }

    @Override
    public void onClick(View v) {
        if (info.dogs.size() <= index) {
            return;
        }
        Intent i = new Intent("com.zenvera.btle.action.MOVE_TO_EDIT_ACTIVITY");
        i.putExtra("currentDog", (int) info.dogs.keySet().toArray()[index]);
        i.putExtra("currentPosition", index);
        info.context.sendBroadcast(i);
    }
}
