/*
 * Toolbar navigation listener for ColorEditFragment; a tap goes to the host activity's back
 * handling, which closes the colour screen.
 */
package app.map;

import android.view.View;

public class BackClickListener3 implements View.OnClickListener {
    public final ColorEditFragment fragment;

    public BackClickListener3(ColorEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.getActivity().onBackPressed();
    }
}
