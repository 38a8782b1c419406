package com.zenvera.gspathfinder.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import com.zenvera.gspathfinder.service.BTConnectionService;

import app.aging.SendTask;
import app.aging.ViewFinder;
import app.db.DogDatabase;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.test.adapter.AgingRow;

@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
    Context context;

    @Before
    public void reset() {
        context = RuntimeEnvironment.getApplication();
        TrackingController.instance = null;
        DogDatabase.instance = null;
        // The reception test binds the Bluetooth service.
        BTConnectionService service = Robolectric.setupService(BTConnectionService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BTConnectionService.class), service.onBind(null));
    }

    @Test
    public void testListOpensBothTestScreens() {
        TestListActivity list = Robolectric.buildActivity(TestListActivity.class).setup().get();
        list.listView.performItemClick(null, 0, 0);
        assertEquals(AgingTestActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.listView.performItemClick(null, 1, 1);
        assertEquals(ConstSendTestActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receptionTestExportsItsRowsAsXls() throws Exception {
        AgingTestActivity activity = Robolectric.buildActivity(AgingTestActivity.class).setup().get();
        activity.workbook = new HSSFWorkbook();
        activity.session = activity.workbook.createSheet();
        new ViewFinder(activity, new AgingRow(7, "45.000001", "5.000001", "12 m", "3 km/h", 1, "running", "10:00:00", 60, "45회 | 90.0%", "2s")).run();
        new ViewFinder(activity, new AgingRow(8, "0.0", "0.0", "0 m", "0 km/h", 0, "resting", "10:00:02", 70, "", "6s")).run();
        activity.exportToExcel();

        File file = new File(Environment.getExternalStorageDirectory(), activity.exportFileName);
        try (HSSFWorkbook read = new HSSFWorkbook(new FileInputStream(file))) {
            assertEquals(2, read.getSheetAt(0).getPhysicalNumberOfRows());
            Row first = read.getSheetAt(0).getRow(0);
            assertEquals("10:00:00", first.getCell(0).getStringCellValue());
            assertEquals(7.0, first.getCell(1).getNumericCellValue(), 0);
            assertEquals("running", first.getCell(7).getStringCellValue());
            assertEquals(8.0, read.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue(), 0);
        }
    }

    @Test
    public void collarTestSendsTheToneToEachCollarInTurn() {
        ConstSendTestActivity activity = Robolectric.buildActivity(ConstSendTestActivity.class).setup().get();
        final List<Integer> targets = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                targets.add(intent.getIntExtra("targetIdx", -1));
            }
        }, new IntentFilter("com.zenvera.btle.action.SEND_RECALL_T"), Context.RECEIVER_NOT_EXPORTED);
        DogMarkerTracker first = new DogMarkerTracker(context);
        first.dogId = 11;
        DogMarkerTracker second = new DogMarkerTracker(context);
        second.dogId = 12;
        activity.selectedItems = new ArrayList<>();
        activity.selectedItems.add(first);
        activity.selectedItems.add(second);
        activity.commandType = "TONE";

        SendTask task = new SendTask(activity);
        task.run();
        task.run();
        task.run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(11, 12, 11), targets);
        assertEquals(2, first.toneCount);
        assertEquals(1, second.toneCount);
        assertEquals(11, activity.selectedIndex);
    }
}
