package app.ui;

import androidx.viewpager.widget.ViewPager;

import com.zenvera.gspathfinder.activity.PairingActivity2;

/**
 * Page change listener for the ViewPager in PairingActivity2.
 * Updates the info text message for the given page.
 */
public class PairingPageListener implements ViewPager.OnPageChangeListener {

    public final PairingActivity2 activity;

    public PairingPageListener(PairingActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // No action needed on scroll
    }

    @Override
    public void onPageSelected(int position) {
        // The position indexes infoTextResIds directly. The array needs an entry for every pager
        // page, or this throws ArrayIndexOutOfBoundsException.
        activity.messageView.setText(activity.infoTextResIds[position]);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
