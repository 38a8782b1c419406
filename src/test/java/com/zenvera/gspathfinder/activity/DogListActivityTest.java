package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import java.util.Arrays;

import app.db.DogDatabase;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.model.LabelInfo;
import handheld.Handheld;

@RunWith(RobolectricTestRunner.class)
public class DogListActivityTest {
    static final int OWN_ID = 0x0101;
    static final int DOG_ID = 0x0202;

    Context context;
    Handheld handheld;
    DogListActivity activity;

    static void settle() throws InterruptedException {
        // Timers on other threads post to the main looper: give them a few rounds.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A handheld with one dog, connected, and the service handed to the app as the system would. */
    static Handheld connectHandheld(Context context) throws InterruptedException {
        Handheld handheld;
        TrackingController.instance = null;
        DogDatabase.instance = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handheld = new Handheld("00:11:22:33:44:55", OWN_ID, 0, 1, 0, 1, 80);
        handheld.putDog(2, DOG_ID, 0, false, 1);
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        service.setContext(context);
        service.start();
        service.connect(handheld.address);
        handheld.advertise(false, 1);
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BTConnectionService.class), service.onBind(null));
        return handheld;
    }

    @Before
    public void connectAndOpenList() throws Exception {
        context = RuntimeEnvironment.getApplication();
        handheld = connectHandheld(context);
        activity = Robolectric.buildActivity(DogListActivity.class).setup().get();
        settle();
        if (activity.shareMenuItem == null)
            activity.onCreateOptionsMenu(new RoboMenu(activity));
    }

    byte[] lastCommand() {
        return handheld.received.get(handheld.received.size() - 1);
    }

    @Test
    public void receiveAsksTheHandheldForASharedDog() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.receive));
        settle();
        assertArrayEquals(new byte[] {0x20, 0, 0, 0}, lastCommand());
        assertTrue(activity.receiving);
    }

    @Test
    public void sendSharesTheDogWithItsIdAndPaddedName() throws Exception {
        DogListActivity.ShareSendListener send = activity.shareSendListener;
        send.idMajor = DOG_ID;
        send.idMinor = 3;
        send.trackingType = 2;
        send.dogName = "Rex";
        send.onClick(activity.shareDialog, 0);
        settle();
        byte[] packet = lastCommand();
        assertEquals(18, packet.length);
        assertEquals(0x21, packet[0]);
        assertEquals(0x02, packet[1]);
        assertEquals(0x02, packet[2]);
        assertEquals(3 << 5 | 2, packet[3]);
        assertArrayEquals("Rex".getBytes(), Arrays.copyOfRange(packet, 4, 7));
        assertEquals(0, packet[17]);
        assertTrue(activity.shareInProgress);
    }

    @Test
    public void hideFromTheBottomSheetTogglesTheDog() throws Exception {
        TrackingController controller = TrackingController.getInstance(context);
        int position = controller.doglistAdapter.findPosition(DOG_ID);
        DogMarkerTracker dog = controller.devices.get(DOG_ID);
        boolean paused = dog.isPaused;
        activity.bottomSheetAdapter.selectedIndex = position;
        activity.bottomSheetAdapter.listener.onItemClick(new LabelInfo(activity, R.drawable.hide, R.string.doglist_hide, 0));
        settle();
        assertEquals(!paused, dog.isPaused);
    }

    @Test
    public void cancelRowOfTheBottomSheetOnlyCloses() throws Exception {
        TrackingController controller = TrackingController.getInstance(context);
        DogMarkerTracker dog = controller.devices.get(DOG_ID);
        boolean paused = dog.isPaused;
        activity.bottomSheetAdapter.selectedIndex = controller.doglistAdapter.findPosition(DOG_ID);
        activity.bottomSheetAdapter.listener.onItemClick(new LabelInfo(activity, R.string.cancel, 2));
        settle();
        assertEquals(paused, dog.isPaused);
        assertFalse(activity.reordering);
    }

    @Test
    public void reorderIsSavedAsPriority() throws Exception {
        TrackingController controller = TrackingController.getInstance(context);
        activity.bottomSheetAdapter.selectedIndex = controller.doglistAdapter.findPosition(DOG_ID);
        activity.bottomSheetAdapter.listener.onItemClick(new LabelInfo(activity, R.drawable.re_order, R.string.doglist_re_order, 1));
        settle();
        assertTrue(activity.reordering);

        controller.devices.get(DOG_ID).sequence = 7;
        context.sendBroadcast(new Intent("com.zenvera.btle.action.RE_ORDERED"));
        settle();
        assertFalse(activity.reordering);
        Cursor cursor = DogDatabase.getInstance(context).database.rawQuery(
                "SELECT priority FROM DOG WHERE dogId=?", new String[] {String.valueOf(DOG_ID)});
        assertTrue(cursor.moveToFirst());
        assertEquals(7, cursor.getInt(0));
        cursor.close();
    }
}
