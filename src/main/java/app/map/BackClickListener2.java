/*
 * Toolbar navigation handler: a click forwards a back press to the activity hosting the given
 * IdListFragment.
 */
package app.map;

import android.view.View;

public class BackClickListener2 implements View.OnClickListener {
        public final IdListFragment fragment;

        public BackClickListener2(IdListFragment f) {
            this.fragment = f;
        }

        @Override
        public void onClick(View v) {
            fragment.getActivity().onBackPressed();
        }
    }
