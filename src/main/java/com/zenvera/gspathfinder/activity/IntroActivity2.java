/*
 * Runs a first-run flow that asks for runtime permissions, then for the draw-over-other-apps
 * permission, then hands off to a delayed task. onCreate checks the location, media or storage,
 * Bluetooth and notification groups. If any is missing, it requests one version-specific array
 * under request code 7; otherwise it goes straight to the overlay prompt.
 * onRequestPermissionsResult either moves on to that prompt or shows a dialog that closes the
 * task. onResume re-checks on every return, and once overlays are allowed it posts
 * IntroMigrationTask on introHandler, which onPause cancels.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import app.ui.IntroMigrationTask;
import app.ui.KeyguardBaseActivity;
import app.ui.OverlayPermissionListener;

import com.zenvera.gspathfinder.R;

import theme.ThemeColors;

public class IntroActivity2 extends KeyguardBaseActivity
{
    /**
     * This class only reads this flag: when it is true and overlays are still denied, onResume
     * shows the overlay dialog again on each resume.
     */
    public boolean overlayPromptShown     = false;

    public SharedPreferences prefs9;

    /**
     * The no-argument constructor binds this handler to the looper of the thread that builds the
     * activity. onResume queues the delayed IntroMigrationTask on it, and onPause clears it.
     */
    private final Handler introHandler = new Handler();


    public final void requestOverlayPermission()
    {
        // Does nothing when overlays are already allowed, so callers can invoke it
        // unconditionally. Otherwise it shows the settings dialog, whose OverlayPermissionListener
        // receives this activity.
        if (!Settings.canDrawOverlays(this))
        {
            AppUtils.showCancelableNegativeDialog(this,
                    R.string.permission_draw_over_other_apps_title,
                    R.string.permission_draw_over_other_apps_message,
                    R.string.go_to_settings,
                    new OverlayPermissionListener(this),
                    false);
        }
    }


    // True when a Bluetooth permission is still missing (API 31 and up only).
    public final boolean hasBluetoothPermissions()
    {
        // Bluetooth connect and scan are runtime permissions only from API 31 (S). Below that the
        // method reports nothing missing, so neither onCreate nor onResume waits on Bluetooth
        // there.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
        {
            return
                    ThemeColors.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                            PackageManager.PERMISSION_GRANTED ||
                    ThemeColors.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) !=
                            PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }


    // True when a location permission is still missing.
    public final boolean hasLocationPermissions()
    {
        return
                ThemeColors.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED ||
                ThemeColors.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED;
    }


    // True when a media or storage permission is still missing.
    public final boolean hasStoragePermissions()
    {
        // From API 33 (TIRAMISU) the three granular media permissions replace the external storage
        // pair, so the set checked depends on the running version.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
        {
            return
                    ThemeColors.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) !=
                            PackageManager.PERMISSION_GRANTED ||
                    ThemeColors.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED ||
                    ThemeColors.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) !=
                            PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            return
                    ThemeColors.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED ||
                    ThemeColors.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED;
        }
    }


    @Override
    public void onBackPressed()
    {
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity, so Back leaves the app instead of returning to an earlier screen.
        finishAffinity();
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        prefs9 = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.ac_intro);
        getWindow().setWindowAnimations(0);
        overridePendingTransition(0, 0);
        // Notification permission is tested only from API 33. Any single missing item triggers a
        // request for the whole version-specific array, including items already granted.
        if (hasLocationPermissions()
                || hasStoragePermissions()
                || hasBluetoothPermissions()
                || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                ThemeColors.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED))
        {
            // The arrays follow the version splits in the check methods. API 33 and up adds media
            // and notifications, API 31 to 32 uses the storage pair, and below 31 only location
            // and storage are asked for.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                {
                    ActivityCompat.requestPermissions(this,
                            new String[]
                                    {
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.BLUETOOTH_CONNECT,
                                            Manifest.permission.BLUETOOTH_SCAN,
                                            Manifest.permission.READ_MEDIA_IMAGES,
                                            Manifest.permission.READ_MEDIA_AUDIO,
                                            Manifest.permission.READ_MEDIA_VIDEO,
                                            Manifest.permission.POST_NOTIFICATIONS
                                    },
                            7);
                }
                else
                {
                    ActivityCompat.requestPermissions(this,
                            new String[]
                                    {
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.BLUETOOTH_CONNECT,
                                            Manifest.permission.BLUETOOTH_SCAN,
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                            7);
                }
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]
                                {
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        7);
            }
        }
        else
        {
            // With nothing missing, the permission request is skipped and the flow goes straight
            // to the overlay step.
            requestOverlayPermission();
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Passing null removes every queued callback and message, so a pending IntroMigrationTask
        // does not fire while the activity is in the background; onResume posts it again.
        introHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 7: {

                // The decision rests on grantResults[0] alone, which is fine location in every
                // array onCreate sends. An empty array, as when the request is cancelled, counts
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestOverlayPermission();

                } else {

                    // The dialog's only action dismisses it and calls finishAffinity, so a
                    // location denial ends the task rather than continuing.
                    AppUtils.showCancelableNegativeDialogWithFlag(this,
                            R.string.permission_location_pop_title,
                            R.string.permission_location_pop_message,
                            R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finishAffinity();
                                }
                            }, false);

                }
                return;
            }
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including the first one after onCreate and each return from the
        // permission or settings screens. Notification permission is not tested here, so a denied
        // notification request does not hold up the overlay step.
        if (!hasLocationPermissions()
                && !hasStoragePermissions()
                && !hasBluetoothPermissions())
        {
            if (!Settings.canDrawOverlays(this))
            {
                if (overlayPromptShown)
                {
                    AppUtils.showCancelableNegativeDialog(this,
                            R.string.permission_draw_over_other_apps_title,
                            R.string.permission_draw_over_other_apps_message,
                            R.string.go_to_settings,
                            new OverlayPermissionListener(this),
                            false);
                }
            }
            else
            {
                // Waits 2000 ms before running IntroMigrationTask with this activity. Pausing
                // within that window cancels it through onPause.
                introHandler.postDelayed(new IntroMigrationTask(this), 2000);
            }
        }
    }
}
