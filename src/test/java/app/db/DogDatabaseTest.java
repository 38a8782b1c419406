/*
 * Checks DogDatabase against Robolectric's SQLite, reading results back with raw SQL on its
 * database field rather than only through its own getters. One test follows a hunt from startHunt
 * through dog and track rows, stats, a pause, finishHunt and saveRecord to deletion. Others cover
 * dog rows and colour lookups, renames carried into hunting rows, and the offline map list. setUp
 * clears the static singleton and the current hunt id first, so each test gets a new DogDatabase.
 * Broadcasts sent by startHunt and saveRecord are read back from the shadow application.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DogDatabaseTest {
    private Application app;
    private DogDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a test under Robolectric: without clearing instance, getInstance would
        // return the database opened for an earlier test's application.
        DogDatabase.instance = null;
        DogDatabase.currentHuntId = -1;
        db = DogDatabase.getInstance(app);
    }

    /**
     * Reads column 0 of the first row, so the query must return a row. count() and max()
     * aggregates always return one; a plain select such as the volume lookup below needs its row
     * to exist.
     */
    private int count(String sql) {
        Cursor c = db.database.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void recordsAHuntFromStartToDelete() {
        db.startHunt(app, "Field", 1000.0, 32400, 1);
        // The table starts empty, so max(idx) is the id of the row startHunt has just inserted.
        int hid = count("select max(idx) from HUNTING");
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // The newest broadcast is startHunt's INSERT_HISTORY_LIST, and its "hid" extra must equal
        // that same row id.
        Intent inserted = sent.get(sent.size() - 1);
        assertEquals("com.zenvera.btle.action.INSERT_HISTORY_LIST", inserted.getAction());
        assertEquals(hid, inserted.getIntExtra("hid", -1));

        db.insertHuntingDog(hid, 7, "Dog_1", 3, 4, 0, 0.0, 0.0, 0.0);
        db.insertTrackPoint(hid, 7, 37.5, 127.0, 10.0, 1010.0, 1, 1);
        db.insertTrackPoint(hid, 7, 37.6, 127.1, 12.0, 1020.0, 2, 2);
        db.updateStats(hid, 7, 150.0, 2.5, 2, 4.0);
        db.insertPause(hid, 1030.0);
        db.finishHunt(hid, 1040.0);
        // saveRecord's 1045.0 replaces finishHunt's 1040.0 as enddate, as the assertion on enddate
        // below requires.
        db.saveRecord(app, hid, "Morning", "two fixes", 1045.0);

        Cursor hunt = db.getHunt(hid);
        assertEquals("Morning", hunt.getString(hunt.getColumnIndex("title")));
        assertEquals(1000.0, hunt.getDouble(hunt.getColumnIndex("regdate")), 0.0);
        assertEquals(1045.0, hunt.getDouble(hunt.getColumnIndex("enddate")), 0.0);
        assertEquals(32400, hunt.getInt(hunt.getColumnIndex("gmtOffset")));
        hunt.close();
        Cursor dog = db.database.rawQuery("SELECT gpsCount, totalDistance FROM HUNTING_DOG WHERE hid = ? AND dogId = 7", new String[]{String.valueOf(hid)});
        dog.moveToFirst();
        assertEquals(2, dog.getInt(0));
        assertEquals(150.0, dog.getDouble(1), 0.0);
        dog.close();
        assertEquals(2, count("select count(idx) from HUNTING_GPS where hid = " + hid));
        sent = Shadows.shadowOf(app).getBroadcastIntents();
        // After saveRecord the newest broadcast is UPDATE_HISTORY_LIST, not the insert action.
        assertEquals("com.zenvera.btle.action.UPDATE_HISTORY_LIST", sent.get(sent.size() - 1).getAction());

        // None of these calls names HUNTING_PAUSE, yet the pause row from insertPause must be gone
        // once all four have run.
        db.deleteGpsRows(hid);
        db.deleteStickerRows(hid);
        db.deleteDogRows(hid);
        db.deleteHistoryRow(hid);
        assertEquals(0, count("select count(idx) from HUNTING"));
        assertEquals(0, count("select count(idx) from HUNTING_GPS"));
        assertEquals(0, count("select count(idx) from HUNTING_PAUSE"));
        assertEquals(0, count("select count(idx) from HUNTING_DOG"));
    }

    @Test
    public void dogRowsKeepNameColourAndLevel() {
        // 1 with no dogs, then 3 after two inserts, although the inserted dog ids are 7 and 8.
        assertEquals(1, db.getNextDogNumber());
        db.insertDog(7, "Dog_1", 4, "2026-12-16 10:00:00");
        db.insertDog(8, "Dog_2", 4, "2026-12-16 10:00:01");
        assertEquals(3, db.getNextDogNumber());

        Cursor c = db.getDogCursor(7);
        assertTrue(c.moveToFirst());
        // insertDog takes no level or priority, so these are the values a new row gets: stimulevel
        // 30, priority 0.
        assertEquals(30, c.getInt(c.getColumnIndex("stimulevel")));
        assertEquals(0, c.getInt(c.getColumnIndex("priority")));
        c.close();
        // An unknown id gives an empty cursor, not null, so callers must check getCount or
        // moveToFirst.
        Cursor unknown = db.getDogCursor(99);
        assertEquals(0, unknown.getCount());
        unknown.close();

        assertEquals(2, db.getDogsByColor(4).getCount());
        // Moving dog 8 from colour 4 to 5 leaves one dog on colour 4; saveLevel then overwrites
        // the default level of 30 with 55.
        db.updateNameAndColor(8, "Rex", 5);
        db.saveLevel(8, 55);
        Cursor shared = db.getDogsByColor(4);
        assertEquals(1, shared.getCount());
        shared.close();
        Cursor rex = db.getDogCursor(8);
        rex.moveToFirst();
        assertEquals("Rex", rex.getString(rex.getColumnIndex("dogName")));
        assertEquals(55, rex.getInt(rex.getColumnIndex("stimulevel")));
        rex.close();
    }

    @Test
    public void renameReachesEveryRecordedHunt() {
        db.insertDog(7, "Dog_1", 4, "2026-12-16 10:00:00");
        // Hunt ids 1 and 2 have no HUNTING rows; insertHuntingDog stores its row anyway, and the
        // rename must reach both.
        db.insertHuntingDog(1, 7, "Dog_1", 3, 4, 0, 0.0, 0.0, 0.0);
        db.insertHuntingDog(2, 7, "Dog_1", 3, 4, 0, 0.0, 0.0, 0.0);
        db.updateName(7, "Bella");
        db.updateHuntingName(7, "Bella");
        assertEquals(2, count("select count(idx) from HUNTING_DOG where dogName = 'Bella'"));
        db.updateHuntingNameAndColor(7, "Bella", 9);
        assertEquals(2, count("select count(idx) from HUNTING_DOG where colorCode = 9"));
    }

    @Test
    public void offlineAreasAreListedPerTypeNewestFirst() {
        // Rows are written with raw SQL, so volume takes the table default. The NULL title and the
        // type-2 row are left out by getDownloadedMaps(1), leaving 'd' then 'a' in descending
        // regdate order.
        db.database.execSQL("INSERT INTO MAPDOWN_LIST (title, mapType, regdate) VALUES ('a', 1, 1.0)");
        db.database.execSQL("INSERT INTO MAPDOWN_LIST (title, mapType, regdate) VALUES ('b', 2, 2.0)");
        db.database.execSQL("INSERT INTO MAPDOWN_LIST (title, mapType, regdate) VALUES (NULL, 1, 3.0)");
        db.database.execSQL("INSERT INTO MAPDOWN_LIST (title, mapType, regdate) VALUES ('d', 1, 4.0)");
        Cursor maps = db.getDownloadedMaps(1);
        assertEquals(2, maps.getCount());
        maps.moveToFirst();
        assertEquals("d", maps.getString(maps.getColumnIndex("title")));
        int newest = maps.getInt(maps.getColumnIndex("idx"));
        assertEquals(0, maps.getInt(maps.getColumnIndex("volume")));
        maps.close();

        // Size comes first and the row id second.
        db.updateDownloadSize(4096, newest);
        assertEquals(4096, count("select volume from MAPDOWN_LIST where idx = " + newest));
        db.deleteMap(newest);
        Cursor left = db.getDownloadedMaps(1);
        assertEquals(1, left.getCount());
        left.close();
        assertFalse(count("select count(idx) from MAPDOWN_LIST where idx = " + newest) > 0);
    }
}
