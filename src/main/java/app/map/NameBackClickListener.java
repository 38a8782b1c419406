/*
 * Toolbar back handler for NameEditFragment: it hides the soft keyboard from the name field first,
 * then forwards a back press to the activity.
 */
package app.map;

import android.view.View;

public class NameBackClickListener  implements View.OnClickListener  {
        public final NameEditFragment fragment;
        public NameBackClickListener(NameEditFragment f) {
            this.fragment = f;
        }

        @Override
        public void onClick(View v) {
            fragment.setKeyboardVisible(fragment.name_et, false);
            fragment.getActivity().onBackPressed();

        }
    }
