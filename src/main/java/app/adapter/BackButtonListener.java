/*
 * Click handler that forwards a click as a back press to the adapter's context, which must be an
 * Activity or the cast throws ClassCastException.
 */
package app.adapter;

import android.app.Activity;
import android.view.View;

public class BackButtonListener implements View.OnClickListener {

    public final DogInfoPagerAdapter host;

    public BackButtonListener(DogInfoPagerAdapter host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        ((Activity) host.context).onBackPressed();
    }

}
