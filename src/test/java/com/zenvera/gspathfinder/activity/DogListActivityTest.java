/*
 * Drives the dog list screen end to end under Robolectric. startApp resets the app's static state,
 * fakes permissions, network and a GPS fix, then has the simulated Handheld advertise and report
 * two dogs until the link is up; openList opens the list from the drawer. Each test acts on rows,
 * toolbar menu items or a row's bottom sheet, then checks the bytes the handheld received through
 * sent, the TrackingController devices and the dog database. settle pumps the main looper between
 * steps, and the helpers are static so that DogEditActivityTest can reuse them to reach its own
 * screen the same way.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import app.db.DogDatabase;
import app.list.CompassView2;
import app.map2.TrackingController;
import handheld.Handheld;

/** The dog list as a user sees it: the handheld with two dogs in range, rows laid out and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DogListActivityTest {
    /**
     * The handheld's own id, passed to the Handheld constructor.
     */
    static final int OWN_ID = 0x0101;
    /**
     * The first dog, put in slot 2 of the handheld's list; its two id bytes 0x02 0x02 appear in
     * the commands the tests expect.
     */
    static final int DOG_ID = 0x0202;
    /**
     * The second dog, put in slot 3.
     */
    static final int DOG2_ID = 0x0303;

    Context context;
    Handheld handheld;
    DogListActivity activity;
    RecyclerView rows;

    /**
     * Each call advances the main looper by 900 ms of virtual time (45 rounds of 20 ms) and sleeps
     * about as long in real time, so posts from other threads land between steps.
     */
    public static void settle() throws InterruptedException {
        // Timers on other threads post to the main looper, and the app's timers expect the link's
        // answers within 100 ms: keep the looper running in short steps.
        for (int round = 0; round < 45; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A final idle runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app from its launcher screen with location granted, a GPS fix and the handheld with two
     * dogs in range and reporting; as AppStart does.
     */
    static MainActivity2 startApp(Handheld handheld) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the singletons and the last phone location so the app rebuilds them for this
        // test's handheld.
        TrackingController.instance = null;
        DogDatabase.instance = null;
        MainActivity2.lastLocation2 = null;
        // The previous test's link and pending flags (statics) are gone in a fresh process.
        BTConnectionService.connectionState = 0;
        // Resets the rest of the link's statics, together with the controller and edit-screen
        // flags, to the values the start path expects.
        BTConnectionService.connectedGatt = null;
        BTConnectionService.writeInProgress = false;
        BTConnectionService.pendingWrites.clear();
        BTConnectionService.forcePairing = true;
        BTConnectionService.lastState = 2;
        BTConnectionService.deviceSlot = 1;
        TrackingController.sendPending = false;
        TrackingController.isRefreshing = false;
        DogEditActivity.collarPairingMode = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        // Both Wi-Fi and mobile are marked disconnected, so start-up takes its offline path.
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(net).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        // The handheld's address is saved under the hunter key, the same way AppStart marks a
        // previously paired handheld.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hunter", handheld.address).commit();
        // Binding the service returns this instance's binder, so the app talks to the service the
        // test created.
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(new Intent()));
        MainActivity2 main = MainActivity2Test.alone(Robolectric.buildActivity(MainActivity2.class).setup().get());
        settle();
        StartChainTest.feedFix(37.49, 127.24);
        settle();
        handheld.advertise(false, 1);
        // The app reads the handheld's dog list, then the dogs report: wait for both, as a user would.
        TrackingController dogs = TrackingController.getInstance(app);
        // Waits up to 20 settles until the controller holds three devices, the handheld and its
        // two dogs.
        for (int round = 0; round < 20 && dogs.devices.size() < 3; round++) settle();
        handheld.sendPosition(DOG_ID, 37.495, 127.245, 30.0, 1.5, 0, 2, 80, Handheld.status(false, 1, 1, 3, 1));
        handheld.sendPosition(DOG2_ID, 37.496, 127.246, 30.0, 1.5, 0, 3, 80, Handheld.status(false, 1, 1, 3, 1));
        // Waits until the second dog's report has been applied, seen as a nonzero moveCount.
        for (int round = 0; round < 20 && dogs.devices.get(DOG2_ID).moveCount == 0; round++) settle();
        assertEquals("link to the handheld", 2, BTConnectionService.connectionState);
        return main;
    }

    static Handheld handheld() {
        // The adapter is enabled before the Handheld is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Handheld handheld = new Handheld("00:11:22:33:44:55", OWN_ID, 0, 1, 0, 1, 80);
        handheld.putDog(2, DOG_ID, 0, false, 1);
        handheld.putDog(3, DOG2_ID, 0, false, 1);
        return handheld;
    }

    /** Opens the dog list from the main screen's drawer. */
    static ActivityController<DogListActivity> openList(MainActivity2 main) throws Exception {
        // Selects the drawer's list item directly, then builds the screen from the intent it
        // started.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_list));
        Intent list = shadowOf(main).getNextStartedActivity();
        ActivityController<DogListActivity> screen = Robolectric.buildActivity(DogListActivity.class, list).setup();
        settle();
        return screen;
    }

    /** Draws the screen into a bitmap (every view measured, laid out and drawn) and writes it to target/name.png. */
    static void draw(Activity activity, String name) throws Exception {
        // Idles first so pending layout work runs before the decor view's size is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Every test starts from a fresh app, with the handheld linked and the list open.
     */
    @Before
    public void connectAndOpenList() throws Exception {
        context = RuntimeEnvironment.getApplication();
        handheld = handheld();
        activity = openList(startApp(handheld)).get();
        rows = activity.findViewById(R.id.rv_dogList_paired);
    }

    String rowName(int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.tv_doglist_name)).getText().toString();
    }

    /**
     * Finds a dog's row by the label its tracker shows, so the result does not depend on row
     * order; throws AssertionError when no row shows that label.
     */
    View row(int dogId) {
        String label = TrackingController.getInstance(context).devices.get(dogId).label;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rowName(i).equals(label)) return rows.getChildAt(i);
        throw new AssertionError("no row for " + label);
    }

    /** Whether the handheld got this command. */
    static boolean sent(Handheld handheld, byte[] command) {
        for (byte[] got : handheld.received)
            if (Arrays.equals(got, command)) return true;
        return false;
    }

    /**
     * Asserts the toolbar has the item before firing it, so a missing item fails here instead of
     * doing nothing.
     */
    void menu(int id) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar1);
        assertNotNull(toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /**
     * Opens the first dog's more sheet and clicks the item whose title is the given string
     * resource; throws AssertionError when none matches.
     */
    void sheetItem(int text) throws Exception {
        row(DOG_ID).findViewById(R.id.ib_more).performClick();
        settle();
        RecyclerView sheet = activity.bottomSheetDialog.findViewById(R.id.recyclerView);
        // Idles so the sheet's RecyclerView binds its items before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < sheet.getChildCount(); i++) {
            View item = sheet.getChildAt(i);
            if (((TextView) item.findViewById(R.id.tv_title)).getText().toString().equals(activity.getString(text))) {
                item.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no sheet item " + activity.getString(text));
    }

    @Test
    public void rowsAreShownForTheHandheldAndItsDogs() throws Exception {
        draw(activity, "doglist");
        // Three rows: the handheld and its two dogs, each laid out with a height and a name.
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(rows.getChildAt(i).getHeight() > 0);
            assertTrue(rowName(i).length() > 0);
        }
        // The first dog reported a battery value, so its battery icon is shown.
        assertEquals(View.VISIBLE, row(DOG_ID).findViewById(R.id.iv_doglist_battery).getVisibility());
    }

    @Test
    public void hideThenShowFromTheRowMenu() throws Exception {
        sheetItem(R.string.doglist_hide);
        // Hide and show toggle the tracker's isPaused flag.
        assertTrue(TrackingController.getInstance(context).devices.get(DOG_ID).isPaused);
        sheetItem(R.string.doglist_show);
        assertEquals(false, TrackingController.getInstance(context).devices.get(DOG_ID).isPaused);
    }

    @Test
    public void reorderIsKeptAfterTheDrop() throws Exception {
        draw(activity, "doglist");
        String first = rowName(0), second = rowName(1);
        sheetItem(R.string.doglist_re_order);
        assertTrue(activity.reordering);
        // The drag as ItemTouchHelper runs it: the row moves one place down, then is dropped.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callback.get(activity.itemTouchHelper);
        RecyclerView.ViewHolder from = rows.getChildViewHolder(rows.getChildAt(0));
        // onMove returns true when it accepts moving the first row onto the second.
        assertTrue(drag.onMove(rows, from, rows.getChildViewHolder(rows.getChildAt(1))));
        // clearView stands for the drop, which ends reordering and saves the new order.
        drag.clearView(rows, from);
        settle();
        draw(activity, "doglist-reordered");
        assertEquals(false, activity.reordering);
        assertEquals(second, rowName(0));
        assertEquals(first, rowName(1));
        // The dog now second in the adapter is the one that moved down.
        int moved = TrackingController.getInstance(context).doglistAdapter.items.get(1).dogId;
        Cursor cursor = DogDatabase.getInstance(context).database.rawQuery(
                "SELECT priority FROM DOG WHERE dogId=?", new String[] {String.valueOf(moved)});
        assertTrue(cursor.moveToFirst());
        // Its stored priority is 2, matching its new second place.
        assertEquals(2, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void receivedDogAppearsAsARow() throws Exception {
        menu(R.id.receive);
        // The receive menu item sends the four-byte command 0x20 0 0 0 and shows a waiting dialog.
        assertTrue(sent(handheld, new byte[] {0x20, 0, 0, 0}));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Another handheld shares "Rex" (id 0x0404, channel 0, slot 4) through ours.
        handheld.sendEvent(0x21, 0x04, 0x04, 4, 'R', 'e', 'x', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        settle();
        draw(activity, "doglist-received");
        // The received dog adds a fourth row.
        assertEquals(4, rows.getChildCount());
        assertNotNull(row(0x0404));
        assertEquals("Rex", TrackingController.getInstance(context).devices.get(0x0404).label);

        // "Max" (id 0x5005, tile code 9 by its id), in slot 5 of the handheld's list, shared again
        // into slot 5 takes marker mode 10, as a new share of it would.
        handheld.putDog(5, 0x5005, 0, false, 1);
        // Sent after the new list entry is in place, so the app reads Max's entry before the share
        // event below arrives.
        context.sendBroadcast(new Intent("com.zenvera.btle.action.READ_DOGLIST_CHAR"));
        settle();
        handheld.sendEvent(0x21, 0x50, 0x05, 5, 'M', 'a', 'x', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        settle();
        // The tracker shows marker mode 10 for the dog shared again into slot 5.
        assertEquals(10, TrackingController.getInstance(context).devices.get(0x5005).markerMode);
    }

    @Test
    public void changeForASharedDogInAUsedSlotKeepsTheSharedDog() throws Exception {
        menu(R.id.receive);
        // "Rex" is shared into slot 2, where Dog_2 is: the user picks "Change", the handheld finds
        // channel 1 slot 5 free and moves Dog_2 there.
        handheld.scanChannel = 1;
        handheld.scanSlot = 5;
        // Slot 2 already holds the first dog, so the share opens the duplicate dialog.
        handheld.sendEvent(0x21, 0x04, 0x04, 2, 'R', 'e', 'x', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        settle();
        AlertDialog duplicate = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the Change choice.
        shadowOf(duplicate).clickOnItem(0);
        settle();
        // Two seconds of looper time let the delayed slot change and save finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        Cursor cursor = DogDatabase.getInstance(context).getDogCursor(0x0404);
        assertTrue(cursor.moveToFirst());
        assertEquals("Rex", cursor.getString(cursor.getColumnIndex("dogName")));
        cursor.close();
        assertEquals("Rex", TrackingController.getInstance(context).devices.get(0x0404).label);

        // A second change on the same screen: "Max" into slot 3, where the second dog is.
        menu(R.id.receive);
        // Only the slot is moved on, to 6, so the second scan finds a different free place on
        // channel 1.
        handheld.scanSlot = 6;
        handheld.sendEvent(0x21, 0x06, 0x06, 3, 'M', 'a', 'x', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals("Max", TrackingController.getInstance(context).devices.get(0x0606).label);
    }

    @Test
    public void sendThenCancelAShare() throws Exception {
        menu(R.id.send);
        // The send menu item puts the list in select mode, and a row tap then opens the share
        // dialog.
        assertTrue(activity.selectMode);
        row(DOG_ID).findViewById(R.id.container).performClick();
        settle();
        assertTrue(activity.shareDialog.isShowing());
        activity.shareDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The share request waits its turn behind the link's other writes.
        byte[] packet = null;
        // Polls up to 10 settles for a 0x21 packet and keeps the last one seen.
        for (int round = 0; round < 10 && packet == null; round++) {
            settle();
            for (byte[] got : handheld.received) if (got[0] == 0x21) packet = got;
        }
        // Bytes 1 and 2 are DOG_ID's two bytes.
        assertEquals(0x02, packet[1]);
        assertEquals(0x02, packet[2]);
        assertTrue(activity.shareInProgress);
        menu(R.id.cancel);
        // Cancel sends 0x23 0 0 0 and clears shareInProgress.
        assertTrue(sent(handheld, new byte[] {0x23, 0, 0, 0}));
        assertEquals(false, activity.shareInProgress);
    }

    @Test
    public void tapOnARowOpensTheInfoPager() throws Exception {
        row(DOG_ID).findViewById(R.id.container).performClick();
        settle();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(DogInfoActivity.class.getName(), info.getComponent().getClassName());
        ActivityController<DogInfoActivity> pagerScreen = Robolectric.buildActivity(DogInfoActivity.class, info).setup();
        DogInfoActivity pager = pagerScreen.get();
        settle();
        draw(pager, "doginfo");
        TextView current = pager.findViewById(R.id.tv_current_page);
        String shown = current.getText().toString();
        pager.findViewById(R.id.ib_page_next).performClick();
        settle();
        // The next button raises the shown page number by one.
        assertEquals(String.valueOf(Integer.parseInt(shown) + 1), current.getText().toString());
        // The page count is 3, one page for each device.
        assertEquals("3", ((TextView) pager.findViewById(R.id.tv_page_count)).getText().toString());
        // The static currentDogId follows the pager's current dog.
        assertEquals(pager.currentDog.dogId, DogInfoActivity.currentDogId);

        // Closing the pager stops its pages' compasses.
        SensorManager sensors = (SensorManager) pager.getSystemService(Context.SENSOR_SERVICE);
        // Counts the registered sensor listeners that are CompassView2 instances before and after
        // the pager is destroyed.
        assertTrue(compasses(sensors) > 0);
        pagerScreen.pause().stop().destroy();
        assertEquals(0, compasses(sensors));
    }

    static int compasses(SensorManager sensors) {
        int count = 0;
        for (SensorEventListener listener : shadowOf(sensors).getListeners())
            if (listener instanceof CompassView2) count++;
        return count;
    }
}
