package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store: the dogs (DOG), the recorded hunts (HUNTING) with their dogs
 * (HUNTING_DOG), GPS fixes (HUNTING_GPS), pauses (HUNTING_PAUSE) and stickers (HUNTING_STICKER),
 * and the downloaded offline map areas (MAPDOWN_LIST). One instance per process, obtained through
 * getInstance; callers run their own queries on the open database as well.
 */
public class DogDatabase extends SQLiteOpenHelper {
    public static final String DB_NAME = "gspathfinder.db";
    public static final int DB_VERSION = 1;
    /**
     * idx of the HUNTING row being recorded; -1 while nothing is recorded. Set when a hunt starts
     * and reset once its record has been saved.
     */
    public static int currentHuntId = -1;
    public static DogDatabase instance;
    public SQLiteDatabase database;

    private DogDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.database = getWritableDatabase();
    }

    public static synchronized DogDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DogDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE DOG (dogId INTEGER PRIMARY KEY, dogName TEXT, colorCode INTEGER,"
                + " priority INTEGER DEFAULT 0, stimulevel INTEGER DEFAULT 30, regdate TEXT)");
        db.execSQL("CREATE TABLE HUNTING (idx INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " description TEXT, regdate DOUBLE, enddate DOUBLE, gmtOffset INTEGER, huntingMode INTEGER)");
        db.execSQL("CREATE TABLE HUNTING_DOG (idx INTEGER PRIMARY KEY AUTOINCREMENT, hid INTEGER,"
                + " dogId INTEGER, dogName TEXT, dogType INTEGER, colorCode INTEGER, gpsCount INTEGER,"
                + " avgSpeed DOUBLE, topSpeed DOUBLE, totalDistance DOUBLE)");
        db.execSQL("CREATE TABLE HUNTING_GPS (idx INTEGER PRIMARY KEY AUTOINCREMENT, hid INTEGER,"
                + " dogId INTEGER, latitude DOUBLE, longitude DOUBLE, altitude DOUBLE, regdate DOUBLE,"
                + " dogState INTEGER, count INTEGER)");
        db.execSQL("CREATE TABLE HUNTING_PAUSE (idx INTEGER PRIMARY KEY AUTOINCREMENT, hid INTEGER,"
                + " regdate DOUBLE)");
        db.execSQL("CREATE TABLE HUNTING_STICKER (idx INTEGER PRIMARY KEY AUTOINCREMENT, hid INTEGER,"
                + " latitude DOUBLE, longitude DOUBLE, stickerType INTEGER, description TEXT, regdate TEXT)");
        db.execSQL("CREATE TABLE MAPDOWN_LIST (idx INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " mapType INTEGER, regdate DOUBLE, volume INTEGER DEFAULT 0, startZoomLevel INTEGER,"
                + " gmtOffset INTEGER, sLatitude DOUBLE, sLongitude DOUBLE, eLatitude DOUBLE, eLongitude DOUBLE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String[] args(Object... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = String.valueOf(values[i]);
        }
        return out;
    }

    // ---- DOG ----

    /** The DOG row of this dog (colorCode, priority, stimulevel, dogName); empty when unknown. */
    public Cursor getDogCursor(int dogId) {
        return database.rawQuery("SELECT dogId, dogName, colorCode, priority, stimulevel FROM DOG WHERE dogId = ?", args(dogId));
    }

    /** The dogs (dogId, dogName) stored with this colour code. */
    public Cursor getDogsByColor(int colorCode) {
        return database.rawQuery("SELECT dogId, dogName FROM DOG WHERE colorCode = ?", args(colorCode));
    }

    /** The number a new dog's default name gets: one more than the dogs stored. */
    public int getNextDogNumber() {
        Cursor cursor = database.rawQuery("SELECT count(dogId) FROM DOG", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count + 1;
    }

    public void insertDog(int dogId, String dogName, int colorCode, String dateTime) {
        ContentValues values = new ContentValues();
        values.put("dogId", dogId);
        values.put("dogName", dogName);
        values.put("colorCode", colorCode);
        values.put("priority", 0);
        values.put("stimulevel", 30);
        values.put("regdate", dateTime);
        database.insert("DOG", null, values);
    }

    public void updateName(int dogId, String dogName) {
        ContentValues values = new ContentValues();
        values.put("dogName", dogName);
        database.update("DOG", values, "dogId=?", args(dogId));
    }

    /** Renames the dog in every recorded hunt. */
    public void updateHuntingName(int dogId, String dogName) {
        ContentValues values = new ContentValues();
        values.put("dogName", dogName);
        database.update("HUNTING_DOG", values, "dogId=?", args(dogId));
    }

    public void updateNameAndColor(int dogId, String dogName, int colorCode) {
        ContentValues values = new ContentValues();
        values.put("dogName", dogName);
        values.put("colorCode", colorCode);
        database.update("DOG", values, "dogId=?", args(dogId));
    }

    /** Renames and recolours the dog in every recorded hunt. */
    public void updateHuntingNameAndColor(int dogId, String dogName, int colorCode) {
        ContentValues values = new ContentValues();
        values.put("dogName", dogName);
        values.put("colorCode", colorCode);
        database.update("HUNTING_DOG", values, "dogId=?", args(dogId));
    }

    /** Stores the e-collar stimulation level of the dog. */
    public void saveLevel(int dogId, int level) {
        ContentValues values = new ContentValues();
        values.put("stimulevel", level);
        database.update("DOG", values, "dogId=?", args(dogId));
    }

    // ---- HUNTING ----

    /**
     * Adds a hunt that starts and, so far, ends at startSeconds, and tells the history list about
     * it (INSERT_HISTORY_LIST with its hid).
     */
    public void startHunt(Context context, String title, double startSeconds, int gmtOffset, int huntingMode) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", "");
        values.put("regdate", startSeconds);
        values.put("enddate", startSeconds);
        values.put("gmtOffset", gmtOffset);
        values.put("huntingMode", huntingMode);
        long hid = database.insert("HUNTING", null, values);
        Intent intent = new Intent("com.zenvera.btle.action.INSERT_HISTORY_LIST");
        intent.putExtra("hid", (int) hid);
        context.sendBroadcast(intent);
    }

    /** Moves the end time of the hunt to endSeconds; called on every fix and when the hunt stops. */
    public void finishHunt(int hid, double endSeconds) {
        ContentValues values = new ContentValues();
        values.put("enddate", endSeconds);
        database.update("HUNTING", values, "idx=?", args(hid));
    }

    /**
     * Stores the title and description of a finished hunt with the time it was saved (its end; the
     * start stays as startHunt wrote it) and refreshes the history list entry.
     */
    public void saveRecord(Context context, int hid, String title, String description, double endSeconds) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", description);
        values.put("enddate", endSeconds);
        database.update("HUNTING", values, "idx=?", args(hid));
        Intent intent = new Intent("com.zenvera.btle.action.UPDATE_HISTORY_LIST");
        intent.putExtra("hid", hid);
        context.sendBroadcast(intent);
    }

    /** The HUNTING row of this hunt, already on its first row. */
    public Cursor getHunt(int hid) {
        Cursor cursor = database.rawQuery("SELECT idx, title, description, regdate, enddate, gmtOffset, huntingMode"
                + " FROM HUNTING WHERE idx = ?", args(hid));
        cursor.moveToFirst();
        return cursor;
    }

    public void insertPause(int hid, double seconds) {
        ContentValues values = new ContentValues();
        values.put("hid", hid);
        values.put("regdate", seconds);
        database.insert("HUNTING_PAUSE", null, values);
    }

    public void deleteGpsRows(int hid) {
        database.delete("HUNTING_GPS", "hid=?", args(hid));
        database.delete("HUNTING_PAUSE", "hid=?", args(hid));
    }

    public void deleteStickerRows(int hid) {
        database.delete("HUNTING_STICKER", "hid=?", args(hid));
    }

    public void deleteDogRows(int hid) {
        database.delete("HUNTING_DOG", "hid=?", args(hid));
    }

    public void deleteHistoryRow(int hid) {
        database.delete("HUNTING", "idx=?", args(hid));
    }

    // ---- HUNTING_DOG ----

    public void insertHuntingDog(int hid, int dogId, String dogName, int dogType, int colorCode, int gpsCount,
                                 double avgSpeed, double topSpeed, double totalDistance) {
        ContentValues values = new ContentValues();
        values.put("hid", hid);
        values.put("dogId", dogId);
        values.put("dogName", dogName);
        values.put("dogType", dogType);
        values.put("colorCode", colorCode);
        values.put("gpsCount", gpsCount);
        values.put("avgSpeed", avgSpeed);
        values.put("topSpeed", topSpeed);
        values.put("totalDistance", totalDistance);
        database.insert("HUNTING_DOG", null, values);
    }

    public void updateStats(int hid, int dogId, double totalDistance, double avgSpeed, int gpsCount, double topSpeed) {
        ContentValues values = new ContentValues();
        values.put("totalDistance", totalDistance);
        values.put("avgSpeed", avgSpeed);
        values.put("gpsCount", gpsCount);
        values.put("topSpeed", topSpeed);
        database.update("HUNTING_DOG", values, "hid=? AND dogId=?", args(hid, dogId));
    }

    // ---- HUNTING_GPS ----

    public void insertTrackPoint(int hid, int dogId, double latitude, double longitude, double altitude,
                                 double seconds, int dogState, int count) {
        ContentValues values = new ContentValues();
        values.put("hid", hid);
        values.put("dogId", dogId);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("altitude", altitude);
        values.put("regdate", seconds);
        values.put("dogState", dogState);
        values.put("count", count);
        database.insert("HUNTING_GPS", null, values);
    }

    // ---- MAPDOWN_LIST ----

    /** The titled offline areas of one map type, newest first. */
    public Cursor getDownloadedMaps(int mapType) {
        return database.rawQuery("SELECT idx, title, mapType, regdate, volume, startZoomLevel, gmtOffset,"
                + " sLatitude, sLongitude, eLatitude, eLongitude FROM MAPDOWN_LIST"
                + " WHERE mapType = ? AND title IS NOT NULL ORDER BY idx DESC", args(mapType));
    }

    /**
     * Stores the volume of an offline area: its size in bytes once downloaded, 0 while it is
     * incomplete (offered for resuming), -1 when resuming was declined.
     */
    public void updateDownloadSize(int volume, int idx) {
        ContentValues values = new ContentValues();
        values.put("volume", volume);
        database.update("MAPDOWN_LIST", values, "idx=?", args(idx));
    }

    public void deleteMap(int idx) {
        database.delete("MAPDOWN_LIST", "idx=?", args(idx));
    }
}
