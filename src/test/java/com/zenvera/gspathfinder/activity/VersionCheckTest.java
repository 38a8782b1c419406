/*
 * Runs the start-up check for a newer version against a local StoreServer, whose address is saved
 * as the store_server preference. It checks the three outcomes: a dialog offering the market for a
 * newer version, no dialog for the same version, and a toast with no request when Wi-Fi is down.
 * start sets the shadow network state, launches the main screen, and waits for the check to
 * finish. newVersionDialog finds the dialog by its message text.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

import store.StoreServer;

/**
 * The start-up new-version check, from the launcher with the network up, against the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /**
     * Records each request it receives in requests, so the tests compare counts before and after
     * each start.
     */
    StoreServer store = new StoreServer();

    @Before
    public void freshStatics() {
        new MainActivity2Test().freshStatics();
    }

    /** Starts the launcher screen with Wi-Fi up (or down) and waits for the check's answer. */
    MainActivity2 start(boolean online) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is set, and its connected and available flags both follow online.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, online, online));
        // The count before this start lets the loop below see when a new request arrives.
        int asked = store.requests.size();
        MainActivity2 activity = MainActivity2Test.start();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls at most 100 times, 100 ms apart (about 10 s), and not at all when offline. It
        // stops once the store has a new request and no AsyncTask worker is still active.
        for (int i = 0; i < 100 && online && (store.requests.size() == asked || pool.getActiveCount() > 0); i++)
            Thread.sleep(100);
        // Runs what the finished check posted back to the main thread.
        MainActivity2Test.idle();
        return activity;
    }

    /** The showing dialog that tells of a new version, or null. */
    static AlertDialog newVersionDialog() {
        // The shown-dialog list can include dialogs no longer showing, hence the isShowing test.
        // The message text tells this dialog apart from others.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().equals(dialog.getContext().getString(R.string.new_version)))
                return (AlertDialog) dialog;
        }
        return null;
    }

    @Test
    public void marketButtonWithNoStoreAppKeepsTheAppRunning() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("store_server", store.start()).commit();
        // The store lists 1.1 against the installed 1.0, so the dialog appears.
        store.putApp(app.getPackageName(), "1.1");
        MainActivity2 activity = start(true);
        // Nothing on this device handles market: links.
        shadowOf((Application) app).checkActivities(true);
        newVersionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity2Test.idle();
        // The app must absorb that failure and stay open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newerStoreVersionOffersTheMarket() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("store_server", store.start()).commit();
        store.putApp(app.getPackageName(), "1.1");

        MainActivity2 activity = start(true);
        // Item 11 of the drawer menu shows the installed version.
        TextView version = activity.navigationView.getMenu().getItem(11).getActionView().findViewById(R.id.tx_version);
        assertEquals("1.0", version.getText().toString());
        AlertDialog dialog = newVersionDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity2Test.idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());

        // The same version as installed: no dialog.
        store.putApp(app.getPackageName(), "1.0");
        start(true);
        // One request for each online start, so two in total.
        assertEquals(2, store.requests.size());
        assertNull(newVersionDialog());

        // Network down: the toast, and the store is not asked.
        start(false);
        // Still two: the offline start made no request.
        assertEquals(2, store.requests.size());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.internet_connection)));
        assertNull(newVersionDialog());
        store.stop();
    }
}
