/*
 * Checks the drawer's simpler screens under Robolectric: the terms page, the user guide and the
 * pairing screen. Each test builds its own activities and shares no fields. The guide and pairing
 * tests reset static state with MainActivity2Test.freshStatics, start the main screen and build
 * the next activity from the intent it started. The pairing tests first set up BTConnectionService
 * and register its binder with the application, so the activity's bindService receives that
 * service. A simulated Handheld then answers the pairing search.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import handheld.Handheld;

/**
 * The drawer's plain screens: the terms page with its back arrow and Back key, the guide, and the pairing
 * screen's GPS check before a search and its success.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {
    @Test
    public void termsShowTheLocalPageAndGoBack() {
        // setup runs create, start and resume; the WebView's last load must be the bundled asset
        // page.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals("file:///android_asset/terms.html", shadowOf(terms.webView).getLastLoadedUrl());
        Toolbar toolbar = terms.findViewById(R.id.toolbar1);
        // The toolbar's navigation arrow is an ImageButton child with no id, so every ImageButton
        // in the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(terms.isFinishing());

        // The phone's Back key closes it too.
        terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // Both a down and an up event are sent because the platform tracks Back on key down and
        // acts on key up; the looper is then idled to run anything the finish posts.
        terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(terms.isFinishing());
    }

    /** The guide from the main screen's drawer: its title, a close button that shows, and the current page's dot. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void guideFromTheDrawerShowsTitleCloseAndCurrentDot() throws InterruptedException {
        // Resets statics left behind by earlier tests before the main screen starts.
        new MainActivity2Test().freshStatics();
        MainActivity2 main = MainActivity2Test.start();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_guide));
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("User guide", ((TextView) guide.findViewById(R.id.toolbar_title)).getText().toString());
        ImageButton close = guide.findViewById(R.id.btn_close);
        // A positive intrinsic width shows the close button has a real image set, not an empty
        // drawable.
        assertTrue(close.getDrawable().getIntrinsicWidth() > 0);
        // Glide decodes the page's image on its own threads and sets it on the main looper.
        ImageView flag = guide.viewPager.getChildAt(0).findViewById(R.id.flag);
        // Polls at most 100 times, sleeping 20 ms each, about 2 s in all, so Glide's threads can
        // decode the image and the looper can run what they post.
        for (int i = 0; i < 100 && flag.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(flag.getDrawable());
        // Pages count from zero, so item 3 is the fourth page and its title is guide_title_4.
        guide.viewPager.setCurrentItem(3);
        assertEquals(guide.getString(R.string.guide_title_4), guide.titleView.getText().toString());

        // The filled dot of page 4 stands out from what lies under it.
        View dots = guide.pageIndicator;
        // Draws the indicator into a bitmap so its pixels can be read; NATIVE graphics mode is
        // what makes draw produce real pixels here.
        Bitmap shot = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(shot));
        // Dot radius is 3 dp and centres lie 4 radii apart; ten dots span 9 steps plus 2 radii,
        // that is 10*step - 2*radius, and the row is centred in the padded width. At density 1
        // with a width of 200 and no padding: radius 3, step 12, span 114, first centre 3 + 43 =
        // 46, so page 4's dot is at 46 + 36 = 82.
        float radius = 3 * guide.getResources().getDisplayMetrics().density;
        float step = 4 * radius;
        float first = dots.getPaddingLeft() + radius + (dots.getWidth() - dots.getPaddingLeft() - dots.getPaddingRight() - (10 * step - 2 * radius)) / 2f;
        int dot = shot.getPixel((int) (first + 3 * step), dots.getHeight() / 2);
        // Pixel (1,1) lies outside the dots, on the background, which must be dark (luminance
        // below 0.5) for the white dot to stand out.
        int under = shot.getPixel(1, 1);
        assertEquals(Color.WHITE, dot);
        assertTrue(Color.luminance(under) < 0.5f);

        close.performClick();
        assertTrue(guide.isFinishing());
    }

    /** Pairing from the drawer: a handheld in pairing mode answers the search, and success shows its image. */
    @Test
    public void pairingSuccessShowsItsImage() throws Exception {
        new MainActivity2Test().freshStatics();
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth is switched on and BLE reported as available before the pairing screen starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Handheld handheld = new Handheld("00:11:22:33:44:55", 0x0101, 0, 1, 0, 1, 80);
        // The service's binder is registered for its component, so a bindService call from the app
        // for BTConnectionService gets this instance.
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(new Intent()));
        MainActivity2 main = MainActivity2Test.start();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_pair));
        PairingActivity2 pairing = Robolectric.buildActivity(PairingActivity2.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        DogListActivityTest.settle();
        ImageView success = pairing.findViewById(R.id.iv_success);
        // Before any search, the success image is not visible.
        assertFalse(success.isShown());

        pairing.findViewById(R.id.bt_search).performClick();
        // The handheld starts advertising only after Search is tapped, so the scan is already
        // listening when it appears.
        handheld.advertise(true, 1);
        // The pairing scan listens for 6 s, then connects to the one handheld it heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        DogListActivityTest.settle();
        // The pairing state must reach 6, and the handheld's address must be saved under "hunter".
        assertEquals(6, pairing.state);
        assertEquals(handheld.address, pairing.preferences.getString("hunter", null));
        assertTrue(success.isShown());
        assertTrue(success.getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void searchWithGpsOffAsksForLocationSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // GPS is reported off before the pairing screen is built, so tapping Search meets the GPS
        // check.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(null));
        // Built directly rather than from the main screen; this test needs only the GPS check.
        PairingActivity2 pairing = Robolectric.buildActivity(PairingActivity2.class).setup().get();
        pairing.findViewById(R.id.bt_search).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button must open the system location settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(pairing).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
        // The search itself waits until the user taps search again with GPS on.
        assertFalse(pairing.searching);
    }
}
