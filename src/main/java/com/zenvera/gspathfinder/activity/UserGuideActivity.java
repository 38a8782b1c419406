/*
 * Pages through an illustrated guide in one of two modes chosen by the intent's "type" extra: 0
 * for the ten-page user guide, anything else for the eight-page new-features set. The mode picks
 * one set of three parallel arrays (images, titles, messages). The images go to GuidePagerAdapter,
 * and a page-change listener shows the title and message at the selected index. PTT key and
 * proximity sensor handling follow the same preference rules as TermsActivity.
 */
package com.zenvera.gspathfinder.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.adapter.GuidePagerAdapter;
import app.map2.ProximityController;
import app.map2.TrackingController;
import app.ui.KeyguardBaseActivity;
import app.ui.UserGuideBackClickListener;

import com.zenvera.gspathfinder.R;
import com.viewpagerindicator.CirclePageIndicator;

public class UserGuideActivity extends KeyguardBaseActivity {

    public ProximityController proximityHelper = null;
    public TextView titleView;
    public TextView messageView;
    public ViewPager viewPager;

    /**
     * Entry i pairs with titleIds[i] and messageIds[i]. The page index is used directly in all
     * three arrays, so they must stay the same length and in the same order.
     */
    public int[] imageIds = new int[]{
            R.drawable.userguide_1,
            R.drawable.userguide_2,
            R.drawable.userguide_3,
            R.drawable.userguide_4,
            R.drawable.userguide_5,
            R.drawable.userguide_6,
            R.drawable.userguide_7,
            R.drawable.userguide_8,
            R.drawable.userguide_9,
            R.drawable.userguide_10,
    };
    public int[] titleIds = new int[]{
            R.string.guide_title_1,
            R.string.guide_title_2,
            R.string.guide_title_3,
            R.string.guide_title_4,
            R.string.guide_title_5,
            R.string.guide_title_6,
            R.string.guide_title_7,
            R.string.guide_title_8,
            R.string.guide_title_9,
            R.string.guide_title_10
    };
    public int[] messageIds = new int[]{
            R.string.guide_msg_1,
            R.string.guide_msg_2,
            R.string.guide_msg_3,
            R.string.guide_msg_4,
            R.string.guide_msg_5,
            R.string.guide_msg_6,
            R.string.guide_msg_7,
            R.string.guide_msg_8,
            R.string.guide_msg_9,
            R.string.guide_msg_10
    };

    /**
     * This eight-entry set pairs index by index with newFeatureTitleIds and newFeatureDescIds, so
     * the same alignment rule applies.
     */
    public int[] newFeatureImageIds = new int[]{
            R.drawable.new_features_1,
            R.drawable.new_features_2,
            R.drawable.new_features_3,
            R.drawable.new_features_4,
            R.drawable.new_features_5,
            R.drawable.new_features_6,
            R.drawable.new_features_7,
            R.drawable.new_features_8,
    };
    public int[] newFeatureTitleIds = new int[]{
            R.string.new_features_title_1,
            R.string.new_features_title_2,
            R.string.new_features_title_3,
            R.string.new_features_title_4,
            R.string.new_features_title_5,
            R.string.new_features_title_6,
            R.string.new_features_title_7,
            R.string.new_features_title_8,
    };
    public int[] newFeatureDescIds = new int[]{
            R.string.new_features_des_1,
            R.string.new_features_des_2,
            R.string.new_features_des_3,
            R.string.new_features_des_4,
            R.string.new_features_des_5,
            R.string.new_features_des_6,
            R.string.new_features_des_7,
            R.string.new_features_des_8,
    };

    public CirclePageIndicator pageIndicator;
    /**
     * Every check other than the toolbar title one tests type == 0. A value such as 2 therefore
     * shows the new-features pages under the default title.
     */
    public int type = 0;//0 user guide , 1 new features

    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackingController.label = getClass().getSimpleName();
        setContentView(R.layout.ac_guide);
        getWindow().setWindowAnimations(0);

        proximityHelper = ProximityController.create(this, getWindow());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // type stays 0 when there are no extras or no "type" key.
        if (getIntent() != null && getIntent().getExtras() != null) {
            type = getIntent().getExtras().getInt("type", 0);
        }

        // Only exactly 1 replaces the layout's default toolbar title.
        if (type == 1) {
            TextView title = (TextView) findViewById(R.id.toolbar_title);
            title.setText(R.string.new_functions_title);
        }

        ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new UserGuideBackClickListener(this));

        viewPager = (ViewPager) findViewById(R.id.pager);

        titleView = (TextView) findViewById(R.id.tv_title);
        // The page listener fires only on page changes, so page 0's title and message are set here
        // up front.
        int[] title = type == 0 ? titleIds : newFeatureTitleIds;
        titleView.setText(title[0]);
        messageView = (TextView) findViewById(R.id.tv_message);
        // ScrollingMovementMethod lets a long message scroll inside its TextView. The scroll
        // offsets start at the top-left.
        messageView.setMovementMethod(new ScrollingMovementMethod());
        messageView.setScrollX(0);
        messageView.setScrollY(0);
        int[] des = type == 0 ? messageIds : newFeatureDescIds;
        messageView.setText(des[0]);
        // Only the image array goes to the adapter. The text for each page comes from the arrays
        // read in onPageSelected.
        GuidePagerAdapter adapter = new GuidePagerAdapter(this, type == 0 ? imageIds : newFeatureImageIds);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int page) {
                // For example, selecting page 3 in mode 0 shows titleIds[3] (guide_title_4) and
                // messageIds[3].
                int[] title = type == 0 ? titleIds : newFeatureTitleIds;
                titleView.setText(title[page]);
                // The scroll is reset before the new text is set, so a scrolled-down long message
                // doesn't leave the next page starting mid-text.
                messageView.setScrollX(0);
                messageView.setScrollY(0);

                int[] des = type == 0 ? messageIds : newFeatureDescIds;
                messageView.setText(des[page]);

            }
        });
        // setViewPager reads the pager's adapter, so it is called after setAdapter.
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setCentered(true);
        pageIndicator.setViewPager(viewPager);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is always called, PTT key or not, so non-PTT keys such as Back keep their default
        // handling.
        if (prefs.getBoolean("Cat_Phone", false) && prefs.getBoolean("ptt", true)) {
            // PTT hardware keys
            if (keyCode == 288 || keyCode == 294) {
                Log.i("XXX", "Long press PTT DOWN");
                Intent intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
                intent.putExtra("action", true);
                sendBroadcast(intent);
                // The screen finishes, yet the key still reaches super below because this branch
                // doesn't return.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // When proximitySensor is off, the listener is unregistered in case an earlier resume had
        // started it.
        if (prefs.getBoolean("proximitySensor", false)) {
            if (proximityHelper != null) {
                proximityHelper.start(0);
            }
        } else {
            if (proximityHelper != null) {
                proximityHelper.sensorManager.unregisterListener(proximityHelper);
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The sensor listener is dropped on every pause and registered again by onResume when the
        // preference is set.
        if (proximityHelper != null) {
            proximityHelper.sensorManager.unregisterListener(proximityHelper);
        }
        super.onPause();
    }
}
