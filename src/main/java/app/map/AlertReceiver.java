/*
 * Receives app-wide broadcasts for the map screen and turns each action string into changes on the
 * MapFragment it was built with. These changes cover Bluetooth and battery banners and dialogs,
 * geofence and dog-status alerts, shake handling, tile-overlay reloads and camera moves. onReceive
 * tests the intent action against a fixed set of strings in turn, so each intent runs only the
 * block whose action matches. Most blocks read or replace the fragment's fields directly, such as
 * alertDialog, alertBuilder, mapType and customTileOverlay, and read static flags held by
 * MainActivity2, BTConnectionService and TrackingController. A Bluetooth disconnect updates the
 * banner at once and schedules a DisconnectTimerTask on this receiver's Timer, which decides later
 * whether to show the dialog.
 */
package app.map;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.BaseApplication;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.maps.model.LatLng;

import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.ui.KeyguardBaseActivity;
import app.ui.PreferenceUtil;

import java.util.LinkedHashMap;
import java.util.Timer;

@SuppressWarnings("deprecation")
public class AlertReceiver extends BroadcastReceiver {
    /**
     * Fixed for the receiver's lifetime; every handler works on this fragment's views, preferences
     * and markers, and DisconnectTimerTask reaches the fragment through this field.
     */
    public final MapFragment mapFragment;
    /**
     * One Timer per receiver; its single background thread runs the scheduled disconnect checks
     * one after another.
     */
    private final Timer disconnectTimer = new Timer();

    public AlertReceiver(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored entirely. The action blocks below are separate ifs rather than
        // else-ifs, but because the action strings all differ, only one of them can match.
        if (intent != null) {
            // Ignored while rootView is null or TrackingFragment.mapMode is set.
            if ("com.zenvera.btle.action.FLIP_ANIMATION".equals(intent.getAction()) && mapFragment.rootView != null && !TrackingFragment.mapMode) {
                mapFragment.applyMapState(3);
            }

            if ("com.zenvera.btle.action.USE_FITBOUND".equals(intent.getAction())) {
                // A missing extra defaults to true, so a broadcast without "fitbound" turns
                // fit-to-bounds on.
                mapFragment.fitBound = intent.getBooleanExtra("fitbound", true);
            }

            // Hides the disconnect banner, closes any open alert and sets resumed, undoing what
            // the disconnect and not-paired actions put on screen.
            if ("com.zenvera.btle.action.POPUP_CLOSE".equals(intent.getAction())) {
                mapFragment.disconnectLayout.setVisibility(View.GONE);
                // dismiss is called only while the current dialog is actually on screen.
                if (mapFragment.alertDialog.isShowing()) {
                    mapFragment.alertDialog.dismiss();
                }
                mapFragment.resumed = true;
            }

            // Handled only once MainActivity2.lastLocation2 is non-null; before that, neither the
            // banner nor the timer is touched.
            if ("com.zenvera.btle.action.POPUP_BLE_DISCONNECT".equals(intent.getAction()) && MainActivity2.lastLocation2 != null) {
                // The saved hunter name picks the banner text and is also handed to the delayed
                // task, which uses this captured value rather than re-reading preferences.
                String hunterName = mapFragment.prefs.getString("hunter", null);
                // When BTConnectionService.connectionState is 2 the banner is hidden instead of shown.
                if (BTConnectionService.connectionState != 2) {
                    mapFragment.disconnectLayout.setVisibility(View.VISIBLE);
                    // With no hunter saved, the not-paired dialog opens at once and the Bluetooth
                    // info button is hidden; with one saved, the button is shown instead.
                    if (hunterName == null) {
                        MapFragment.showNotPairedDialog(mapFragment);
                        mapFragment.bluetoothInfoButton.setVisibility(View.GONE);
                        mapFragment.notRegisteredText.setText(mapFragment.requireContext().getString(R.string.not_register_bt_disconn));
                    } else {
                        mapFragment.bluetoothInfoButton.setVisibility(View.VISIBLE);
                        mapFragment.notRegisteredText.setText(mapFragment.requireContext().getString(R.string.popup_ble_disconnected2));
                    }
                } else {
                    mapFragment.disconnectLayout.setVisibility(View.GONE);
                }
                // The dialog itself comes 6000 ms later from DisconnectTimerTask, which checks the
                // state again then. Each broadcast schedules its own task on a shared Timer, so
                // repeated broadcasts schedule separate checks. A null hunterName makes the
                // delayed task do nothing.
                disconnectTimer.schedule(new DisconnectTimerTask(this, hunterName), 6000);
            }

            // The banner is made visible in every case, but the not-paired dialog opens only when
            // lastLocation2 is set.
            if ("com.zenvera.btle.action.POPUP_NOT_PAIRED".equals(intent.getAction())) {
                mapFragment.disconnectLayout.setVisibility(View.VISIBLE);
                if (MainActivity2.lastLocation2 != null) {
                    MapFragment.showNotPairedDialog(mapFragment);
                }
            }

            // Builds a new dialog from the shared alertBuilder on every broadcast and stores it in
            // alertDialog, replacing the earlier reference, so POPUP_CLOSE and the disconnect task
            // act on this one.
            if ("com.zenvera.btle.action.POPUP_BATTERY_LOW".equals(intent.getAction())) {
                String dogName = intent.getStringExtra("dogName");
                mapFragment.alertBuilder.setNegativeButton(R.string.dialog_ok, mapFragment.alertDismissListener);
                // The custom title and content layouts are inflated before titleView and
                // messageView are written below.
                mapFragment.alertBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_share_content);
                mapFragment.alertBuilder.setIconResource(R.drawable.alert_battery);
                String title = mapFragment.getString(R.string.popup_low_battery_title);
                // String concatenation turns a missing dogName extra into the text "null"; with
                // "Rex", the message is "Rex " followed by the low-battery text.
                String message = dogName + " " + mapFragment.getResources().getText(R.string.popup_low_battery);
                mapFragment.alertBuilder.titleView.setText(title);
                mapFragment.alertBuilder.messageView.setText(message);
                mapFragment.alertDialog = mapFragment.alertBuilder.create();
                // The show listener restyles the dialog only after it is displayed.
                mapFragment.alertDialog.setOnShowListener(new NullSafeDialogStyler(mapFragment));
                mapFragment.alertDialog.show();
            }

            if ("com.zenvera.btle.action.GEOFENCE_ALERT".equals(intent.getAction())) {
                // messageId is a string resource used as a format; it is filled with the dog name
                // and then the fence name.
                int messageId = intent.getIntExtra("string_id", -1);
                String dogName = intent.getStringExtra("name");
                int didOrFid = intent.getIntExtra("id", -1);
                String shapeName = intent.getStringExtra("fence_name");
                int dirType = intent.getIntExtra("type", 0);
                int systemType = intent.getIntExtra("fenceType", 0);
                // A type of 1 becomes "Out" and any other value becomes "In"; this tag is stored
                // per id and passed to startLocating.
                String id = dirType == 1 ? "Out" : "In";
                String message = String.format(mapFragment.getActivity().getString(messageId), dogName, shapeName);
                // foregroundState 1 (every activity stopped): alert through a system notification
                if (BaseApplication.instance.foregroundState == 1) {
                    // Keyed by the dog or fence id, so a later alert for the same id overwrites
                    // the earlier direction.
                    mapFragment.pendingFenceTitles.put(didOrFid, id);
                    NotificationManager manager = (NotificationManager) mapFragment.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification channels exist only from Android O; "pathfinder_01" is created
                    // the first time and found by id afterwards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (manager.getNotificationChannel("pathfinder_01") == null) {
                            NotificationChannel channel = new NotificationChannel("pathfinder_01", "pathfinderChannel", NotificationManager.IMPORTANCE_HIGH);
                            manager.createNotificationChannel(channel);
                        }
                    }
                    Intent notificationIntent = new Intent(mapFragment.getActivity(), MainActivity2.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT means every geofence notification
                    // reuses one PendingIntent, updated in place.
                    PendingIntent contentIntent = PendingIntent.getActivity(mapFragment.getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(mapFragment.getActivity(), "pathfinder_01");
                    builder.setContentTitle(mapFragment.getString(R.string.app_name));
                    builder.setContentText(message);
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setContentIntent(contentIntent);
                    builder.setAutoCancel(true);
                    builder.setWhen(System.currentTimeMillis());
                    // -1 is NotificationCompat.DEFAULT_ALL, which enables the default sound,
                    // vibration and lights.
                    builder.setDefaults(-1);
                    builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                    // 1 is NotificationCompat.PRIORITY_HIGH, matching the channel's high
                    // importance on older versions.
                    builder.setPriority(1);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (alarmSound != null) {
                        builder.setSound(alarmSound);
                    }
                    // The fixed id 9999 makes each geofence notification replace the previous one
                    // instead of stacking.
                    manager.notify(9999, builder.build());
                } else {
                    boolean vibrate,showMessage;
                    int sound;
                    // A fenceType of 0 reads the geofence_ preferences and any other value reads
                    // the range_ ones; both toggles default to on and the sound defaults to "1".
                    if (systemType == 0) {
                        showMessage = mapFragment.prefs.getBoolean("geofence_popupMessage", true);
                        vibrate = mapFragment.prefs.getBoolean("geofence_vibrate", true);
                        sound = PreferenceUtil.getIntPref(mapFragment.prefs, "geofence_sound", "1");
                    } else {
                        showMessage = mapFragment.prefs.getBoolean("range_popupMessage", true);
                        vibrate = mapFragment.prefs.getBoolean("range_vibrate", true);
                        sound = PreferenceUtil.getIntPref(mapFragment.prefs, "range_sound", "1");
                    }
                    // In-app path: show the overlay, start locating the marker for this id and
                    // direction, then the optional toast, a 350 ms vibration and the chosen sound.
                    BaseApplication.instance.showOverlay();
                    mapFragment.stickerManager.startLocating(didOrFid, id);
                    if (showMessage) {
                        Toast.makeText(mapFragment.getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                    if (vibrate) {
                        mapFragment.vibrator.vibrate(350);
                    }
                    mapFragment.playStickerSound(sound, message);
                }
            }
            if ("com.zenvera.btle.action.SEND_CHANGED_STATUS".equals(intent.getAction())) {
                int statusId = intent.getIntExtra("Status_id", -1);
                int status = intent.getIntExtra("Status", 0);
                int bark = intent.getIntExtra("Bark", 0);
                // A missing Status_id (-1) drops the broadcast, and so does a null or empty device
                // map.
                if (statusId != -1) {
                    LinkedHashMap<Integer, DogMarkerTracker> devices = mapFragment.stickerManager.devices;
                    if (devices != null && devices.size() != 0) {
                        try {
                            // If statusId has no entry, dog is null and the first field read
                            // throws into the catch below, which ends the handling without an
                            // alert.
                            DogMarkerTracker dog = mapFragment.stickerManager.devices.get(statusId);
                            boolean hasAlertOn = mapFragment.prefs.getBoolean("bark_allowAlerts", true);
                            boolean showPopup = mapFragment.prefs.getBoolean("bark_popupMessage", true);
                            boolean isSelected = dog.isSelected;
                            // A barkObject of "0" clears the bark flag only for dogs that are not
                            // selected; the selected dog keeps it.
                            boolean barkAlertOff = mapFragment.stickerManager.barkObject.equalsIgnoreCase("0");
                            if (bark == 1 && barkAlertOff && !isSelected) {
                                bark = 0;
                            }
                            boolean mute;
                            boolean statusAlertOn = false, statusPopup = false, vibrate = false;
                            String message = "";
                            int soundRes = 1;
                            // Statuses 1, 2 and 3 each use their own preference prefix (run_,
                            // point_, treed_) and message strings; any other status leaves the
                            // message empty and all status flags false.
                            switch (status) {
                                case 1:
                                    message = bark == 1 && hasAlertOn ? dog.label + mapFragment.getResources().getString(R.string.dog_run_bark) : dog.label + mapFragment.getResources().getString(R.string.dog_run);
                                    // An object value of "0" mutes dogs that are not selected for
                                    // this status, leaving the alert, popup and vibrate flags
                                    // false and the sound at 1.
                                    mute = mapFragment.stickerManager.runObject.equalsIgnoreCase("0") && !isSelected;
                                    if (!mute) {
                                        statusAlertOn = mapFragment.prefs.getBoolean("run_allowAlerts", false);
                                        statusPopup = mapFragment.prefs.getBoolean("run_popupMessage", true);
                                        vibrate = mapFragment.prefs.getBoolean("run_vibrate", true);
                                        // Integer.valueOf throws on a non-numeric stored sound;
                                        // the catch below absorbs it and no alert is raised.
                                        soundRes = Integer.valueOf(mapFragment.prefs.getString("run_sound", "1"));
                                        if (statusAlertOn && statusPopup) {
                                            // The floating info view is filled here only when both
                                            // this status's alert and its popup are enabled.
                                            mapFragment.floatingInfoView.bindDog(dog, status, bark, hasAlertOn, statusPopup, showPopup, false);
                                        }
                                    }
                                    break;
                                case 2:
                                    message = bark == 1 && hasAlertOn ? dog.label + mapFragment.getResources().getString(R.string.dog_point_bark) : dog.label + mapFragment.getResources().getString(R.string.dog_point);
                                    mute = mapFragment.stickerManager.pointObject.equalsIgnoreCase("0") && !isSelected;
                                    if (!mute) {
                                        statusAlertOn = mapFragment.prefs.getBoolean("point_allowAlerts", false);
                                        statusPopup = mapFragment.prefs.getBoolean("point_popupMessage", true);
                                        vibrate = mapFragment.prefs.getBoolean("point_vibrate", true);
                                        soundRes = Integer.valueOf(mapFragment.prefs.getString("point_sound", "1"));
                                        if (statusAlertOn && statusPopup) {
                                            mapFragment.floatingInfoView.bindDog(dog, status, bark, hasAlertOn, statusPopup, showPopup, false);
                                        }
                                    }
                                    break;
                                case 3:
                                    message = bark == 1 && hasAlertOn ? dog.label + mapFragment.getResources().getString(R.string.dog_treed_bark) : dog.label + mapFragment.getResources().getString(R.string.dog_treed);
                                    mute = mapFragment.stickerManager.treedObject.equalsIgnoreCase("0") && !isSelected;
                                    if (!mute) {
                                        statusAlertOn = mapFragment.prefs.getBoolean("treed_allowAlerts", true);
                                        statusPopup = mapFragment.prefs.getBoolean("treed_popupMessage", true);
                                        vibrate = mapFragment.prefs.getBoolean("treed_vibrate", true);
                                        soundRes = Integer.valueOf(mapFragment.prefs.getString("treed_sound", "1"));
                                        if (statusAlertOn && statusPopup) {
                                            mapFragment.floatingInfoView.bindDog(dog, status, bark, hasAlertOn, statusPopup, showPopup, false);
                                        }
                                    }
                                    break;
                            }
                            // The bark-only branch runs when the dog barked, bark alerts are on,
                            // and the status alert or popup is off. For example, status 1 with
                            // run_allowAlerts false and bark 1 ends with the walk-bark message and
                            // the bark_ vibrate and sound settings. In every other case the status
                            // settings replace the bark ones.
                            if (statusAlertOn && statusPopup || bark != 1 || !hasAlertOn) {
                                hasAlertOn = statusAlertOn;
                                showPopup = statusPopup;
                            } else {
                                if (showPopup) {
                                    mapFragment.floatingInfoView.bindDog(dog, status, bark, hasAlertOn, statusPopup, showPopup, true);
                                }
                                message = dog.label + mapFragment.getResources().getString(R.string.dog_walk_bark);
                                vibrate = mapFragment.prefs.getBoolean("bark_vibrate", true);
                                soundRes = Integer.valueOf(mapFragment.prefs.getString("bark_sound", "1"));
                            }
                            // The alert fires only if the resulting flag is on and
                            // TrackingController.label contains "MainActivity2".
                            if (hasAlertOn) {
                                if (TrackingController.label.contains("MainActivity2")) {
                                    MapFragment.triggerAlert(mapFragment, hasAlertOn, showPopup, vibrate, soundRes, message);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if ("com.zenvera.btle.action.ACCEL_SENSOR_CHANGED".equals(intent.getAction())) {
                try {
                    // Shakes count only while KeyguardBaseActivity.resumed is set; any exception,
                    // such as a non-numeric shakeControl, is caught below.
                    if (KeyguardBaseActivity.resumed) {
                        // A shakeControl of 1 cycles stickers in view mode 1 or fences in view
                        // mode 3. A value of 0 in view mode 1 recenters the camera and broadcasts
                        // MOVE_COMPASS. Other values do nothing.
                        int shakeMode = Integer.valueOf(mapFragment.prefs.getString("shakeControl", "0"));
                        if (shakeMode == 1) {
                            if (MainActivity2.viewMode == 1) {
                                mapFragment.moveToNextSticker();
                            }
                            if (MainActivity2.viewMode == 3) {
                                mapFragment.moveToNextFence();
                            }
                        } else if (shakeMode == 0 && MainActivity2.viewMode == 1) {
                            if (mapFragment.cameraMode == 3) {
                                mapFragment.setCameraToDevice();
                            }
                            context.sendBroadcast(new Intent("com.zenvera.btle.action.MOVE_COMPASS"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if ("com.zenvera.btle.action.CLEAR_SCREEN".equals(intent.getAction())) {
                try {
                    mapFragment.mapType = mapFragment.prefs.getInt("mapType", 0);
                    // Only map types 3 to 7 use a custom tile overlay. Type 4 is rebuilt from
                    // customTileOptions, and only when that has a tile provider; the other types
                    // are rebuilt from defaultTileOptions.
                    if (mapFragment.mapType == 4 || mapFragment.mapType == 5 || mapFragment.mapType == 6 || mapFragment.mapType == 7 || mapFragment.mapType == 3) {
                        if (mapFragment.customTileOverlay != null) {
                            mapFragment.customTileOverlay.clearTileCache();
                        }
                        if (mapFragment.mapType == 4) {
                            if (mapFragment.customTileOptions.getTileProvider() != null) {
                                // The old overlay is removed before the new one is added, so two
                                // overlays never stack.
                                if (mapFragment.customTileOverlay != null) mapFragment.customTileOverlay.remove();
                                mapFragment.customTileOverlay = MapFragment.map.addTileOverlay(mapFragment.customTileOptions);
                                mapFragment.customTileOverlay.clearTileCache();
                            }
                        } else {
                            if (mapFragment.customTileOverlay != null) mapFragment.customTileOverlay.remove();
                            mapFragment.customTileOverlay = MapFragment.map.addTileOverlay(mapFragment.defaultTileOptions);
                            mapFragment.customTileOverlay.clearTileCache();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Geofences and stickers reload even if the tile step threw, because these calls
                // sit outside the try.
                mapFragment.reloadGeofences();
                mapFragment.loadStickersFromDb();
            }

            // Ignored while the fragment is not added to an activity.
            if ("com.zenvera.btle.action.CLICK_MAIN_NAVI_BUTTON".equals(intent.getAction()) && mapFragment.isAdded()) {
                if (mapFragment.cameraMode == 3) {
                    mapFragment.setCameraToDevice();
                }
                mapFragment.fitBoundsToMarkers();
            }

            if ("com.zenvera.btle.action.MOVE_CAMERA_TO_DOG".equals(intent.getAction())) {
                if (mapFragment.cameraMode == 3) {
                    mapFragment.setCameraToDevice();
                }
                // Missing coordinates default to 0.0, which would send the camera to latitude 0,
                // longitude 0.
                LatLng notifyPosition = new LatLng(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0));
                MapFragment.moveCameraTo(mapFragment, notifyPosition);
            }

            if ("com.zenvera.btle.action.INVALIDATE_MAPLIST".equals(intent.getAction())) {
                mapFragment.mapType = mapFragment.prefs.getInt("mapType", 0);
                if (mapFragment.customTileOverlay != null) mapFragment.customTileOverlay.remove();
                // Any existing overlay is removed first; applyMapType then sets up the map for the
                // freshly read preference.
                mapFragment.applyMapType(mapFragment.mapType);
            }

            if ("com.zenvera.btle.action.GPS_DATA_LIMIT".equals(intent.getAction())) {
                // The selected device's trail is redrawn on its own, apart from the loop below.
                if (mapFragment.stickerManager.selectedDevice != null) {
                    mapFragment.stickerManager.selectedDevice.redrawTrail(MapFragment.map);
                }
                if (mapFragment.stickerManager.devices != null && mapFragment.stickerManager.devices.size() != 0) {
                    // Keys come from devices, but trackers are looked up in
                    // ecollarAdapter.items; ids missing there are skipped.
                    for (int dogId : mapFragment.stickerManager.devices.keySet()) {
                        DogMarkerTracker deviceItem = mapFragment.stickerManager.ecollarAdapter.items.get(dogId);
                        if (deviceItem != null) {
                            deviceItem.redrawTrail(MapFragment.map);
                        }
                    }
                }
            }
        }
    }
}
