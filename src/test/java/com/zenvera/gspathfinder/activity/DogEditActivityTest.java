/*
 * Reaches DogEditActivity the way a user does. DogListActivityTest's helpers start the app with
 * the simulated handheld and open the dog list, the dog's row opens DogInfoActivity, and its Edit
 * button opens the edit screen; each earlier screen is destroyed as the next one starts. Tests tap
 * rows of the edit screen, answer its dialogs through tap and choose, and check the result in
 * three places: the DogMarkerTracker for DOG_ID, the commands the handheld received, and the dog's
 * row in DogDatabase. settle between steps gives the link's timed answers time to arrive.
 */
package com.zenvera.gspathfinder.activity;

import static com.zenvera.gspathfinder.activity.DogListActivityTest.DOG_ID;
import static com.zenvera.gspathfinder.activity.DogListActivityTest.draw;
import static com.zenvera.gspathfinder.activity.DogListActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.zenvera.gspathfinder.R;

import app.db.DogDatabase;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import handheld.Handheld;

/** The dog edit screen as a user reaches it: dog list, the dog's info page, its Edit button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DogEditActivityTest {
    /**
     * The simulated handheld; its received list is where sent looks for the commands the screen
     * wrote.
     */
    Handheld handheld;
    DogEditActivity activity;
    /**
     * The live tracker for DOG_ID in TrackingController; edits are checked on this object, not on
     * a copy read back later.
     */
    DogMarkerTracker dog;

    @Before
    public void openEdit() throws Exception {
        handheld = DogListActivityTest.handheld();
        ActivityController<DogListActivity> listScreen = DogListActivityTest.openList(DogListActivityTest.startApp(handheld));
        DogListActivity list = listScreen.get();
        // The dog is looked up by id so that its row and its info page can then be matched by its
        // label.
        dog = TrackingController.getInstance(list).devices.get(DOG_ID);
        RecyclerView rows = list.findViewById(R.id.rv_dogList_paired);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Rows are matched by their displayed name rather than by position.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.tv_doglist_name)).getText().toString().equals(dog.label))
                rows.getChildAt(i).findViewById(R.id.container).performClick();
        settle();
        // Each screen finishes as it opens the next one.
        assertTrue(list.isFinishing());
        // Ends the list screen's lifecycle before the next screen is built from the intent it
        // started.
        listScreen.pause().stop().destroy();
        ActivityController<DogInfoActivity> infoScreen = Robolectric.buildActivity(DogInfoActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        DogInfoActivity info = infoScreen.get();
        settle();
        ViewPager pages = info.findViewById(R.id.viewPager);
        // The pager may hold several pages at once, so only the page whose title shows this dog's
        // label gets the Edit click.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (((TextView) page.findViewById(R.id.toolbar_title)).getText().toString().equals(dog.label))
                page.findViewById(R.id.btn_edit).performClick();
        }
        settle();
        Intent edit = shadowOf(info).getNextStartedActivity();
        assertEquals(DogEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(info.isFinishing());
        infoScreen.pause().stop().destroy();
        activity = Robolectric.buildActivity(DogEditActivity.class, edit).setup().get();
        settle();
    }

    /**
     * Clicks a view of the edit screen and settles, so any dialog it opens and any link reply are
     * in place before the next step.
     */
    void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Picks item `which` of the latest choice dialog and presses OK. */
    void choose(int which) throws Exception {
        // Takes the latest alert dialog, so it must be called right after the tap that opened the
        // choice.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void editScreenShowsItsRows() throws Exception {
        draw(activity, "dogedit");
        assertEquals(null, activity.getSupportActionBar());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.iv_profile)).getDrawable());
        assertEquals(activity.getString(R.string.edit_delete), ((TextView) activity.findViewById(R.id.btn_delete)).getText().toString());
    }

    @Test
    public void nameEmptyAndTooLongAreRefused() throws Exception {
        tap(R.id.fr_name_new);
        EditText name = activity.findViewById(R.id.et_edit_name);
        // A 16-letter name is refused whole: the field keeps Dog_2 rather than a shortened text.
        name.setText("Abcdefghijklmnop");
        assertEquals("Dog_2", name.getText().toString());
        // With an empty name, Save shows an alert and leaves the tracker's label unchanged.
        name.setText("");
        tap(R.id.btn_edit);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Dog_2", dog.label);
        name.setText("Rex");
        tap(R.id.btn_edit);
        assertEquals("Rex", dog.label);
        // The new name is checked in the database too, in the dogName column of the row for
        // DOG_ID.
        Cursor cursor = DogDatabase.getInstance(activity).getDogCursor(DOG_ID);
        assertTrue(cursor.moveToFirst());
        assertEquals("Rex", cursor.getString(cursor.getColumnIndex("dogName")));
        cursor.close();
    }

    @Test
    public void colourIsSavedWithTheSaveButton() throws Exception {
        tap(R.id.fr_color);
        RecyclerView colours = activity.findViewById(R.id.rv_color);
        // Idles so the colour list binds its rows before the sixth one (index 5) is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        colours.getChildAt(5).performClick();
        // Back leaves the colour picker; the tracker already shows the pick, and the database is
        // checked only after Save.
        activity.onBackPressed();
        settle();
        int key = dog.deviceIndex;
        // markerType equals the deviceColors entry keyed by the dog's deviceIndex.
        assertEquals(TrackingController.deviceColors.get(key), dog.markerType);
        // Save finishes the edit screen and starts DogInfoActivity.
        tap(R.id.btn_edit);
        assertTrue(activity.isFinishing());
        assertEquals(DogInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Cursor cursor = DogDatabase.getInstance(activity).getDogCursor(DOG_ID);
        assertTrue(cursor.moveToFirst());
        // The stored colorCode is the deviceIndex key, not the colour value itself.
        assertEquals(key, cursor.getInt(cursor.getColumnIndex("colorCode")));
        cursor.close();
    }

    @Test
    public void rateChangeIsAnsweredByTheHandheld() throws Exception {
        tap(R.id.fr_rate);
        // Item 3 is the 30-second rate. The command carries 4 after the two DOG_ID bytes 0x02
        // 0x02, and the tracker's priority also becomes 4.
        choose(3);
        assertTrue(DogListActivityTest.sent(handheld, new byte[] {0x04, 0x02, 0x02, 4}));
        assertEquals("30 " + activity.getString(R.string.seconds), ((TextView) activity.findViewById(R.id.tv_edit_rate)).getText().toString());
        assertEquals(4, dog.currentLocation.priority);
    }

    @Test
    public void rescueOnIsSentToTheHandheld() throws Exception {
        tap(R.id.fr_rescue);
        // Item 0 turns rescue on, and the command ends in 1 after the same two DOG_ID bytes.
        choose(0);
        assertTrue(DogListActivityTest.sent(handheld, new byte[] {0x15, 0x02, 0x02, 1}));
        assertEquals(activity.getString(R.string.rescue_on), ((TextView) activity.findViewById(R.id.tv_rescue)).getText().toString());
    }

    @Test
    public void deleteAsksTheHandheld() throws Exception {
        tap(R.id.btn_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming delete sends a command carrying only the dog's two id bytes; the test checks
        // only that it went out.
        assertTrue(DogListActivityTest.sent(handheld, new byte[] {0x05, 0x02, 0x02}));
    }

    @Test
    public void idScanThenChange() throws Exception {
        tap(R.id.fr_id);
        // The first dialog's positive button leads on to the id screen and its slot list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ListView slots = activity.findViewById(R.id.lv_id);
        // Builds the ListView's item views so that an item can be clicked without a full layout
        // pass.
        shadowOf(slots).populateItems();
        draw(activity, "dogedit-id");
        // Slot 5 on channel 1 is free: the handheld's scan finds no collar there.
        handheld.scanChannel = 1;
        handheld.scanSlot = 5;
        tap(R.id.bt_ch1);
        // Position 4 in the list is slot 5, the slot the scan was told to find free.
        shadowOf(slots).performItemClick(4);
        settle();
        // The scan finds channel 1 slot 5 free and the change goes out; the dog then reports from there.
        assertTrue(DogListActivityTest.sent(handheld, new byte[] {0x27, 1 << 5 | 5}));
        assertTrue(DogListActivityTest.sent(handheld, new byte[] {0x0F, 0x02, 0x02, 1 << 5 | 5}));
        // Two seconds of looper time let the delayed follow-up run before typeIndex and
        // trackingType are read back as channel 1 and slot 5.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        settle();
        assertEquals(1, dog.typeIndex);
        assertEquals(5, dog.trackingType);
    }
}
