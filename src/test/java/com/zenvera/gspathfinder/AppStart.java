package com.zenvera.gspathfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvera.gspathfinder.service.BTConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import handheld.Handheld;

/**
 * Starts the app as a user would, with Robolectric as the host: the launcher activity from the
 * manifest, the permissions granted, a saved handheld in range and a GPS fix. Writes the main
 * screen to target/app-start.png and its texts to target/app-start-texts.txt.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static void settle(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user: grants what the app asks for and has paired a handheld before.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO);
        ShadowSettings.setCanDrawOverlays(true);
        // This machine has no internet: the start-up version check takes its offline path.
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(net).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Handheld handheld = new Handheld("00:11:22:33:44:55", 0x0101, 0, 1, 0, 1, 80);
        handheld.putDog(2, 0x0202, 0, false, 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hunter", handheld.address).commit();

        // The system: creates the service when the app binds it.
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(new Intent()));

        // The launcher: the MAIN/LAUNCHER activity the manifest names.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity main = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        // The start screen it opens for a result, run until it hands its result back.
        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        if (intro != null) {
            Activity gate = Robolectric.buildActivity(Class.forName(intro.intent.getComponent().getClassName()).asSubclass(Activity.class), intro.intent).setup().get();
            settle(Duration.ofSeconds(3));
            assertEquals(99, shadowOf(gate).getResultCode());
            shadowOf(main).receiveResult(intro.intent, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
        }
        settle(Duration.ofSeconds(1));

        // A GPS fix (the app then binds the service, which scans for the saved handheld); the handheld
        // answers the scan and reports its dog's position.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.49);
        fix.setLongitude(127.24);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        settle(Duration.ofSeconds(3));
        handheld.advertise(false, 1);
        settle(Duration.ofSeconds(1));
        handheld.sendPosition(0x0202, 37.495, 127.245, 30.0, 1.5, 0, 2, 80, Handheld.status(false, 1, 1, 3, 1));
        settle(Duration.ofSeconds(3));
        assertEquals("link to the handheld", 2, BTConnectionService.connectionState);
        assertNotNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("Map"));

        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/app-start-texts.txt", "UTF-8")) {
            texts(root, out);
        }
    }

    static void texts(View view, PrintWriter out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
