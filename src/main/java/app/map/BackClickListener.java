/*
 * Clicking the bound view performs a back press on the activity of the given list fragment.
 */
package app.map;

import android.view.View;

public class BackClickListener implements View.OnClickListener {
    final IdListFragment host;

    public BackClickListener(IdListFragment host){
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.getActivity().onBackPressed();
    }
}
