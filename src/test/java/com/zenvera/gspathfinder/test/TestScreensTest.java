/*
 * Drives the drawer's test screens against a simulated handheld. Each test starts from a fresh
 * main screen that is bound to a real BTConnectionService and connected to the saved handheld,
 * with one dog already reported once. It then opens a screen through the drawer and the test list
 * and runs it with real sleeps plus main-looper idling. Last, it checks what the screen shows,
 * exports or sends, and that its broadcast receiver is gone after destroy.
 */
package com.zenvera.gspathfinder.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.DogListActivityTest;
import com.zenvera.gspathfinder.activity.StartChainTest;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.activity.MainActivity2Test;
import com.zenvera.gspathfinder.service.BTConnectionService;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.db.DogDatabase;
import handheld.Handheld;

/**
 * The drawer's test screens with the handheld and one e-collar dog in range: the reception-rate
 * test and the e-collar send test, each from the test list as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
    /**
     * The handheld holds this id in slot 2 and reports positions for it, and the export and tone
     * checks look for it.
     */
    static final int DOG_ID = 0x0202;
    Application app;
    Handheld handheld;
    MainActivity2 main;

    static void settle() throws InterruptedException {
        DogListActivityTest.settle();
    }

    @Before
    public void connectedMainScreen() throws Exception {
        // Resets the statics that MainActivity2Test clears and drops the cached database, so each
        // test starts on a new one.
        new MainActivity2Test().freshStatics();
        DogDatabase.instance = null;
        app = RuntimeEnvironment.getApplication();
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        // The app's bindService to BTConnectionService hands back this service's binder, so the
        // main screen talks to the instance made here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BTConnectionService.class), service.onBind(new Intent()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handheld = new Handheld("00:11:22:33:44:55", 0x0101, 0, 1, 0, 1, 80);
        handheld.putDog(2, DOG_ID, 0, false, 1);
        // The saved "hunter" address is the handheld the main screen connects to when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hunter", handheld.address).commit();
        main = MainActivity2Test.start();
        StartChainTest.feedFix(37.49, 127.24);
        settle();
        // Nothing connects until the handheld advertises, and the second settle lets the
        // connection finish.
        handheld.advertise(false, 1);
        settle();
        assertEquals(2, BTConnectionService.connectionState);
        dogReports(1);
    }

    void dogReports(int sequence) throws InterruptedException {
        // Reports the dog at a fixed spot. The sequence goes into the status, and callers pass a
        // new one for each report: 1 here, then run + 1.
        handheld.sendPosition(DOG_ID, 37.495, 127.245, 30.0, 1.5, 0, 2, 80, Handheld.status(false, 1, 1, 3, sequence));
        settle();
    }

    /**
     * Kept so a test can take the screen it opened through pause, stop and destroy.
     */
    ActivityController<? extends Activity> opened;

    /** Drawer, Tests, then the list's item at this position. */
    <T extends Activity> T openTest(Class<T> screen, int position) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_test));
        TestListActivity list = Robolectric.buildActivity(TestListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        list.listView.performItemClick(null, position, position);
        Intent next = shadowOf(list).getNextStartedActivity();
        // Fails if the item at this position starts a different screen than the one expected.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        opened = controller;
        return controller.get();
    }

    /**
     * Collects the text of every TextView under the view, depth first, so a test can search list
     * rows without knowing their layout.
     */
    static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void twoReceptionRunsInARowEachShowAndExportTheirOwnRate() throws Exception {
        AgingTestActivity test = openTest(AgingTestActivity.class, 0);
        test.toggleSwitch.setChecked(true);
        for (int run = 1; run <= 2; run++) {
            long start = System.currentTimeMillis();
            test.startButton.performClick();
            settle();
            // One fix from the dog, then the refresh 2 s after the start expects one.
            dogReports(run + 1);
            // Sleeps until 2.3 s after the start, which is the 2 s refresh plus a 300 ms margin,
            // then idles the main looper to run what has come due.
            Thread.sleep(Math.max(0, start + 2300 - System.currentTimeMillis()));
            shadowOf(Looper.getMainLooper()).idle();
            List<String> shown = new ArrayList<>();
            texts(test.recyclerView, shown);
            // Each run must show the dog's own count and rate, not one carried over from the run
            // before.
            assertTrue("run " + run + " shows " + shown, shown.contains("1\n100.0%"));

            // The second click ends the run, which writes the file named by exportFileName.
            test.startButton.performClick();
            settle();
            try (HSSFWorkbook read = new HSSFWorkbook(new FileInputStream(
                    new File(Environment.getExternalStorageDirectory(), test.exportFileName)))) {
                String rate = null;
                for (Row row : read.getSheetAt(0)) {
                    // The row whose second column holds the dog's id carries its count and rate
                    // text in the tenth column.
                    if (row.getCell(1).getNumericCellValue() == DOG_ID) rate = row.getCell(9).getStringCellValue();
                }
                assertEquals("run " + run, "1회 | 100.0%", rate);
            }
        }

        // A run whose file cannot be written leaves the screen touchable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Deletes the storage directory and puts a plain file in its place, so the next export
        // cannot create its file.
        File storage = Environment.getExternalStorageDirectory();
        for (File written : storage.listFiles()) written.delete();
        assertTrue(storage.delete() && storage.createNewFile());
        test.startButton.performClick();
        settle();
        test.startButton.performClick();
        settle();
        // A result of zero means FLAG_NOT_TOUCHABLE is cleared, so the window takes touches again
        // after the failed export.
        assertEquals(0, test.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        opened.pause().stop().destroy();
        // After destroy, the screen's receiver must no longer be registered for this action.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("com.zenvera.btle.action.SEND_CHANGE_RATE"))
                .contains(test.changeRateReceiver));
    }

    @Test
    public void toneTestSendsOneTonePerIntervalAndNoneAfterStop() throws Exception {
        ConstSendTestActivity test = openTest(ConstSendTestActivity.class, 1);
        assertEquals("TONE", test.commandType);
        int before = handheld.received.size();
        long start = System.currentTimeMillis();
        test.startButton.performClick();
        // The first tone goes out after one 2 s interval.
        Thread.sleep(Math.max(0, start + 2300 - System.currentTimeMillis()));
        test.startButton.performClick();
        // After the stop, waits a further 1.2 s and settles, so a tone sent after the stop would
        // show up in received.
        Thread.sleep(1200);
        settle();

        List<byte[]> tones = new ArrayList<>();
        for (byte[] cmd : handheld.received.subList(before, handheld.received.size())) {
            // Commands whose first byte is 13 are the ones this test counts as tones.
            if (cmd[0] == 13) tones.add(cmd);
        }
        assertEquals(1, tones.size());
        // Bytes 1 and 2 hold the dog id, high byte first: 0x02 then 0x02 gives 0x0202.
        assertEquals(DOG_ID, (tones.get(0)[1] & 0xFF) << 8 | tones.get(0)[2] & 0xFF);
        assertEquals(1, test.selectedItems.get(0).toneCount);

        opened.pause().stop().destroy();
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("com.zenvera.btle.action.NICK_RECEIVED_COUNT"))
                .contains(test.countReceiver));
    }
}
