package com.zenvera.gspathfinder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenvera.gspathfinder.activity.MainActivity2;

import org.apache.poi.ss.usermodel.Row;

import app.map2.TrackingController;
import app.model.DogMarkerTracker;

import app.model.TrackPoint;
import com.zenvera.gspathfinder.activity.DogListActivityTest;
import handheld.Handheld;

@RunWith(RobolectricTestRunner.class)
public class HandheldLinkTest {
    static final int OWN_ID = 0x0101;
    static final int DOG_ID = 0x0202;

    /** The link state is static in the service; each test starts with no link. */
    @Before
    public void noLink() {
        BTConnectionService.connectedGatt = null;
        BTConnectionService.connectionState = 0;
        BTConnectionService.pendingWrites.clear();
        BTConnectionService.writeInProgress = false;
    }

    /** Runs the air link until nothing is left: the main looper, plus the 100 ms dog-list read timer. */
    static void settle() throws InterruptedException {
        DogListActivityTest.settle();
    }

    /** Connects the service to a handheld that holds one dog in slot 2, as MainActivity2 does for the saved "hunter". */
    static BTConnectionService connect(Handheld handheld) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handheld.putDog(2, DOG_ID, 0, false, 1);
        // The phone's own fix, which the link sends to the handheld once connected.
        MainActivity2.lastLocation2 = new TrackPoint(37.49, 127.24, 20.0, 5.0);

        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        service.setContext(context);
        assertTrue(service.start());
        service.connect(handheld.address);
        handheld.advertise(false, 1);
        settle();
        return service;
    }

    @Test
    public void collarIdScanAnswerBecomesScanIdResult() throws Exception {
        Handheld handheld = new Handheld("00:11:22:33:44:55", OWN_ID, 0, 1, 0, 1, 80);
        handheld.scanChannel = 3;
        handheld.scanSlot = 7;
        BTConnectionService service = connect(handheld);

        service.scanId(3, 7);
        settle();

        assertEquals(0x27, handheld.received.get(handheld.received.size() - 1)[0]);
        Intent result = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.zenvera.btle.action.SCAN_ID_RESULT".equals(sent.getAction())) result = sent;
        }
        assertNotNull(result);
        assertEquals(3, result.getIntExtra("result_ch", -1));
        assertEquals(7, result.getIntExtra("result_slot", -1));
    }

    /** The battery export sheet: a dog that joins after the first run is labelled after the others. */
    @Test
    public void batteryExportLabelsALateDogAfterTheOthers() throws Exception {
        TrackingController.instance = null;
        connect(new Handheld("00:11:22:33:44:55", OWN_ID, 0, 1, 0, 1, 80));
        TrackingController controller = TrackingController.getInstance(RuntimeEnvironment.getApplication());
        controller.refreshTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        int labels = controller.devices.size();
        DogMarkerTracker dog = controller.devices.get(DOG_ID);
        controller.devices.put(0x0303, dog);
        controller.refreshTask.run();
        shadowOf(Looper.getMainLooper()).idle();

        Row row = controller.workbook.getRow(0);
        assertNotNull(row.getCell(labels));
        assertEquals(dog.label + "(" + dog.dogId + ")", row.getCell(labels + 1).getStringCellValue());
    }
}
