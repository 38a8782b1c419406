package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The drawer's plain screens: the terms page and its back arrow, the guide pages, and the pairing
 * screen's GPS check before a search.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {
    @Test
    public void termsShowTheLocalPageAndGoBack() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals("file:///android_asset/terms.html", shadowOf(terms.webView).getLastLoadedUrl());
        Toolbar toolbar = terms.findViewById(R.id.toolbar1);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(terms.isFinishing());
    }

    @Test
    public void guidePagesFollowThePager() throws InterruptedException {
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        assertEquals(10, guide.viewPager.getAdapter().getCount());
        // Glide decodes the page's image on its own threads and sets it on the main looper.
        ImageView flag = guide.viewPager.getChildAt(0).findViewById(R.id.flag);
        for (int i = 0; i < 100 && flag.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(flag.getDrawable());
        guide.viewPager.setCurrentItem(3);
        assertEquals(guide.getString(R.string.guide_title_4), guide.titleView.getText().toString());
        assertEquals(guide.getString(R.string.guide_msg_4), guide.messageView.getText().toString());
        guide.findViewById(R.id.btn_close).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void searchWithGpsOffAsksForLocationSettings() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(null));
        PairingActivity2 pairing = Robolectric.buildActivity(PairingActivity2.class).setup().get();
        pairing.findViewById(R.id.bt_search).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(pairing).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
        // The search itself waits until the user taps search again with GPS on.
        assertFalse(pairing.searching);
    }
}
