/*
 * Back-button click handler that sets the fragment's changed flag around the activity's
 * onBackPressed call, and ignores any click that arrives while the flag is already set.
 */
package app.map;

import android.view.View;

public class BackClickListener4 implements View.OnClickListener {
    public final DogEditFragment fragment;

    public BackClickListener4(DogEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.changed) {
            fragment.changed = true;
            fragment.getActivity().onBackPressed();
            fragment.changed = false;
        }
    }
}
