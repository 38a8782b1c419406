package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.db.DogDatabase;
import app.dialog.KmlExporter;
import app.map.HistoryFragment;
import app.map.HistoryMapFragment;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.model.TrackPoint;

/**
 * The recorded hunts: the list pages 25 rows of HUNTING, a tap opens the replay, and a hunt exports
 * to KML with one gx:Track point per recorded fix.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    Context context;
    DogDatabase db;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DogDatabase.instance = null;
        TrackingController.instance = null;
        db = DogDatabase.getInstance(context);
    }

    @Test
    public void listShowsFirstPageAndTapOpensReplay() {
        for (int i = 0; i < 30; i++) {
            db.startHunt(context, "Hunt " + i, 1700000000 + i * 3600, 0, 0);
        }
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        HistoryFragment list = (HistoryFragment) activity.getSupportFragmentManager().findFragmentByTag("HistoryList");
        assertEquals(30, list.historyCount);
        assertEquals(25, list.historyItems.size());
        // Newest first.
        assertEquals("Hunt 29", list.historyItems.get(0).title);

        Intent tap = new Intent("com.zenvera.btle.action.GO_TO_HISTORY");
        tap.putExtra("position", 0);
        activity.sendBroadcast(tap);
        idle();
        HistoryMapFragment replay = (HistoryMapFragment) activity.getSupportFragmentManager().findFragmentByTag("HistoryMap");
        assertNotNull(replay);
        assertEquals(list.historyItems.get(0).id, replay.getArguments().getInt("hid"));
        assertEquals(2, activity.mode);

        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("HistoryMap"));
    }

    /** Records a hunt of one dog with three fixes, opens its replay and waits for the fixes. */
    HistoryMapFragment openReplay() throws Exception {
        db.startHunt(context, "Morning", 1700000000, 0, 0);
        int hid = 1;
        db.insertHuntingDog(hid, 7, "Rex", 0, 0, 3, 1.0, 2.0, 30.0);
        for (int i = 0; i < 3; i++) {
            db.insertTrackPoint(hid, 7, 37.5 + i * 0.001, 127.0, 0, 1700000000 + i * 10, 0, i);
        }
        db.finishHunt(hid, 1700000020);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        Intent tap = new Intent("com.zenvera.btle.action.GO_TO_HISTORY");
        tap.putExtra("position", 0);
        activity.sendBroadcast(tap);
        idle();
        HistoryMapFragment replay = (HistoryMapFragment) activity.getSupportFragmentManager().findFragmentByTag("HistoryMap");

        // The fixes are read once the map view is laid out.
        replay.mapFragment.getView().getViewTreeObserver().dispatchOnGlobalLayout();
        for (int i = 0; i < 50 && replay.loadDogTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(100);
            idle();
        }
        return replay;
    }

    @Test
    public void replayLoadsEachDogsFixesAndPlays() throws Exception {
        HistoryMapFragment replay = openReplay();
        assertEquals(1, replay.statisticsItems.size());
        assertEquals("Rex", replay.statisticsItems.get(0).name);
        assertEquals(3, ((List) replay.dogGpsMap.get(7)).size());

        replay.btPlay.performClick();
        assertTrue(replay.playing);
        idle();
        // The first tick moves the seek bar one step (ten seconds of the hunt).
        assertEquals(1, replay.seekBarHistory.getProgress());
        replay.btPlay.performClick();
        assertFalse(replay.playing);
    }

    @Test
    public void shareSendsTheKmlAndGpxThroughTheFileProvider() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HistoryMapFragment replay = openReplay();
        // The storage permission granted: the export runs and the share starts.
        replay.onRequestPermissionsResult(7, new String[]{"android.permission.READ_MEDIA_IMAGES"}, new int[]{0});
        Intent share = null;
        for (int i = 0; i < 50 && share == null; i++) {
            Thread.sleep(100);
            idle();
            share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri u : files) {
            assertEquals("content", u.getScheme());
            assertEquals("com.zenvera.gspathfinder", u.getAuthority());
        }
    }

    @Test
    public void kmlHasOneTrackPointPerRecordedFix() throws Exception {
        DogMarkerTracker dog = new DogMarkerTracker(context);
        dog.label = "Rex";
        dog.markerType = TrackingController.deviceColors.get(0);
        HashMap<Integer, DogMarkerTracker> dogs = new HashMap<>();
        dogs.put(7, dog);
        ArrayList<TrackPoint> points = new ArrayList<>();
        points.add(new TrackPoint(37.5, 127.0, 0, 1700000000));
        points.add(new TrackPoint(-1, -1, 0, 1700000010));
        points.add(new TrackPoint(37.501, 127.001, 0, 1700000020));
        HashMap<Integer, ArrayList<TrackPoint>> fixes = new HashMap<>();
        fixes.put(7, points);

        File file = new KmlExporter(context, dogs, fixes, new LatLng(37.5, 127.0), 12,
                "2026-01-01T10:00:00", "2026-01-01T11:00:00", 0).writeKml();
        assertTrue(file.getName().startsWith("Zenvera_pathfinder_12_2026-01-01T10_00_00"));

        Document kml = new SAXBuilder().build(file);
        Namespace gx = Namespace.getNamespace("gx", "http://www.google.com/kml/ext/2.2");
        Element folder = kml.getRootElement().getChild("Document").getChild("Folder");
        assertEquals("Rex", folder.getChildText("name"));
        List placemarks = folder.getChildren("Placemark");
        assertEquals(4, placemarks.size());
        Element track = ((Element) placemarks.get(0)).getChild("Track", gx);
        // The (-1, -1) gap is left out of both the times and the coordinates.
        assertEquals(2, track.getChildren("when").size());
        assertEquals(2, track.getChildren("coord", gx).size());
        assertEquals("127.001,37.501", ((Element) placemarks.get(3)).getChild("Point").getChildText("coordinates"));
    }
}
