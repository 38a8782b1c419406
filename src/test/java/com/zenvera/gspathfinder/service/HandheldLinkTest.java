package com.zenvera.gspathfinder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.map2.TrackingController;
import app.model.DogTracker;
import handheld.Handheld;

@RunWith(RobolectricTestRunner.class)
public class HandheldLinkTest {
    static final int OWN_ID = 0x0101;
    static final int DOG_ID = 0x0202;

    /** Runs the air link until nothing is left: the main looper, plus the 100 ms dog-list read timer. */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsToSavedHandheldAndTakesDogPositionIntoTracker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Handheld handheld = new Handheld("00:11:22:33:44:55", OWN_ID, 0, 1, 0, 1, 80);
        handheld.putDog(2, DOG_ID, 0, false, 1);

        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        service.setContext(context);
        assertTrue(service.start());
        service.connect(handheld.address);
        handheld.advertise(false, 1);
        settle();

        assertEquals(2, BTConnectionService.connectionState);
        TrackingController controller = TrackingController.getInstance(context);
        DogTracker dog = controller.devices.get(DOG_ID);
        assertNotNull(dog);

        handheld.sendPosition(DOG_ID, 37.5, 127.25, 30.0, 1.5, 0, 2, 80, Handheld.status(false, 1, 1, 3, 1));
        settle();

        assertEquals(37.5, dog.currentLocation.position.latitude, 1e-4);
        assertEquals(127.25, dog.currentLocation.position.longitude, 1e-4);
    }
}
