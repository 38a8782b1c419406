/*
 * Brings stored data from older layouts into newer ones, then grows the intro circle over the
 * screen and closes the activity with a result. Fence points under the fense_ keys become one
 * fence titled NoNamed, zoom folders 0 to 20 move under map/outdoors, and each pair of in/out
 * alert booleans becomes an on/off flag plus a "when" code. Each migration step first checks that
 * the old data is present, so on a later run only the animation and the Cat_Phone check take
 * effect.
 */
package app.ui;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.IntroActivity2;

import java.io.File;

/**
 * Migrates legacy fence, map tile and alert settings, then plays the intro exit animation.
 */
public class IntroMigrationTask implements Runnable {
    public final IntroActivity2 activity;

    public IntroMigrationTask(IntroActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A size of 0, or no fence_size key at all, means there are no old fence points, and the
        // whole block is skipped.
        int fenceSize = activity.prefs.getInt("fence_size", 0);
        if (fenceSize > 0) {
            SharedPreferences.Editor editor = activity.prefs.edit();
            editor.putInt("fence_cnt", 1);
            editor.putString("fence_titles", "NoNamed");
            editor.putInt("fence_NoNamed_size", fenceSize);
            for (int i = 0; i < fenceSize; ++i) {
                // Each coordinate is kept as the raw bits of a double in a long preference. A
                // missing key reads as 0 bits, which is 0.0. The old keys use the spelling fense_.
                double lat = Double.longBitsToDouble(activity.prefs.getLong("fense_lat_" + i, 0));
                double lon = Double.longBitsToDouble(activity.prefs.getLong("fense_lon_" + i, 0));
                editor.putLong("fence_NoNamed_lat_" + i, Double.doubleToRawLongBits(lat));
                editor.putLong("fence_NoNamed_lon_" + i, Double.doubleToRawLongBits(lon));
                // The old keys are removed in the same editor, so the single commit below writes
                // the new keys and drops the old ones together.
                editor.remove("fense_lat_" + i);
                editor.remove("fense_lon_" + i);
            }
            // Without fence_size this block is skipped on every later run.
            editor.remove("fence_size");
            editor.commit();
        }
        // The target directory is created first so that each renameTo below has somewhere to move
        // into.
        File mapDir = new File(activity.getFilesDir() + "/map/outdoors/");
        if (!mapDir.exists()) {
            mapDir.mkdirs();
        }
        // Levels 0 through 20 are tried. A missing folder is skipped, and a failed rename leaves
        // the old entry where it was.
        for (int i = 0; i < 21; ++i) {
            File tile = new File(activity.getFilesDir() + "/map/" + i);
            if (tile.exists() && tile.renameTo(new File(activity.getFilesDir() + "/map/outdoors/" + i))) {
                tile.delete();
            }
        }
        // The presence of geofence_in marks the old alert layout. The in and out geofence flags
        // default to true, and the range flags default to false.
        if (activity.prefs.contains("geofence_in")) {
            boolean geofenceIn = activity.prefs.getBoolean("geofence_in", true);
            boolean geofenceOut = activity.prefs.getBoolean("geofence_out", true);
            boolean rangeIn = activity.prefs.getBoolean("range_in", false);
            boolean rangeOut = activity.prefs.getBoolean("range_out", false);
            SharedPreferences.Editor editor = activity.prefs.edit();
            // Example: geofence_in true and geofence_out false gives geofence_alert true and
            // geofenceAlarmWhen "2". Both true gives "1", only out gives "3", and neither turns
            // the alert off and writes no code.
            if (!geofenceIn && !geofenceOut) {
                editor.putBoolean("geofence_alert", false);
            } else {
                editor.putBoolean("geofence_alert", true);
                if (geofenceIn && geofenceOut) {
                    editor.putString("geofenceAlarmWhen", "1");
                } else if (geofenceIn) {
                    editor.putString("geofenceAlarmWhen", "2");
                } else if (geofenceOut) {
                    editor.putString("geofenceAlarmWhen", "3");
                }
            }
            editor.remove("geofence_in");
            editor.remove("geofence_out");
            // Range alerts follow the same mapping. Because both range flags default to false, a
            // store without them gets range_alert false.
            if (!rangeIn && !rangeOut) {
                editor.putBoolean("range_alert", false);
            } else {
                editor.putBoolean("range_alert", true);
                if (rangeIn && rangeOut) {
                    editor.putString("rangeAlarmWhen", "1");
                } else if (rangeIn) {
                    editor.putString("rangeAlarmWhen", "2");
                } else if (rangeOut) {
                    editor.putString("rangeAlarmWhen", "3");
                }
            }
            editor.remove("range_in");
            editor.remove("range_out");
            editor.commit();
        }
        // shortSide is the smaller screen dimension. For a 1080 by 2340 display it is 1080, so the
        // circle scales by 1620 on both axes over 330 ms while accelerating.
        DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
        int shortSide = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (shortSide > height) {
            shortSide = height;
        }
        View circle = activity.findViewById(R.id.circle);
        circle.setVisibility(View.VISIBLE);
        circle.animate().scaleX(1.5f * shortSide).scaleY(1.5f * shortSide).setDuration(330).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Logs the brand, device and model under the tag Dev before the Cat_Phone check.
                StringBuilder builder = new StringBuilder();
                builder.append(" BRAND = ");
                String brand = Build.BRAND;
                builder.append(brand);
                Log.i("Dev", builder.toString());
                Log.i("Dev", " DEVICE = " + Build.DEVICE);
                String model = Build.MODEL;
                Log.i("Dev", " MODEL = " + model);
                SharedPreferences.Editor editor1 = activity.prefs.edit();
                // Cat_Phone is stored as true only when the brand string and one of the two model
                // strings tested here match exactly. Every other device stores false.
                boolean catPhone = true;
                if (brand.equals("Cat")) {
                    if (!model.equals("S61")) {
                        if (!model.equals("S48c")) {
                            catPhone = false;
                        }
                    }
                    editor1.putBoolean("Cat_Phone", catPhone);
                } else {
                    editor1.putBoolean("Cat_Phone", false);
                }
                editor1.commit();
                // The caller receives result code 99 with an empty intent once the activity
                // finishes.
                Intent intent = new Intent();
                activity.setResult(99, intent);
                activity.finish();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        }).start();
    }
}
