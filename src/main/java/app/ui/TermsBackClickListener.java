/*
 * Click handler for the terms screen's back control. It runs the activity's normal back behaviour,
 * as the system back key would.
 */
package app.ui;

import android.view.View;

import com.zenvera.gspathfinder.activity.TermsActivity;

public class TermsBackClickListener implements View.OnClickListener {
    public final TermsActivity activity;

    public TermsBackClickListener(TermsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
