/*
 * Applies one received TrackPoint to its owner marker. First it decides, from the point's mode,
 * the alert flag and the settings strings, whether to broadcast a status change. A first pending
 * code of 106 then recomputes the marker mode, records the dog id in SE_LIST and refreshes the
 * shared list adapters. Finally it redraws the info marker with the small or the large view and
 * runs both geofence checks. The task reads many fields of the owner and its settings, so it needs
 * a current location and initialised adapters.
 */
package app.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;

import app.dialog.AppUtils;
import app.xml.XmlBuilder;

public class StatusSyncTask implements Runnable {
    public final DogMarkerTracker owner;
    public final TrackPoint track;
    public final GoogleMap map;

    public StatusSyncTask(DogMarkerTracker owner, TrackPoint track, GoogleMap map) {
        this.owner = owner;
        this.track = track;
        this.map = map;
    }

    @Override
    public void run() {
        owner.lastMode = this.track.mode;
        // sendStatus is cleared on each run, so a broadcast happens only when a check below sets
        // it again.
        owner.sendStatus = false;

        // Marker modes 1 and 2 skip all status broadcasting.
        if (owner.markerMode != 1 && this.owner.markerMode != 2) {
            if (this.owner.levelChanged) {
                // Point modes 1, 2 and 3 each check their own settings string (runObject,
                // pointObject, treedObject): "0" limits the broadcast to the selected marker, and
                // any other value allows it for every marker. Other modes add nothing.
                switch (this.track.mode) {
                    case 1:
                        if (this.owner.settings.runObject.equalsIgnoreCase("0")) {
                            if (this.owner.isSelected) {
                                this.owner.sendStatus = true;
                            }
                        } else {
                            this.owner.sendStatus = true;
                        }
                        break;
                    case 2:
                        if (this.owner.settings.pointObject.equalsIgnoreCase("0")) {
                            if (this.owner.isSelected) {
                                this.owner.sendStatus = true;
                            }
                        } else {
                            this.owner.sendStatus = true;
                        }
                        break;
                    case 3:
                        if (this.owner.settings.treedObject.equalsIgnoreCase("0")) {
                            if (this.owner.isSelected) {
                                this.owner.sendStatus = true;
                            }
                        } else {
                            this.owner.sendStatus = true;
                        }
                }
            }

            // An alert follows the same rule with barkObject, independently of the level check.
            if (this.owner.alertFlag) {
                if (this.owner.settings.barkObject.equalsIgnoreCase("0")) {
                    if (this.owner.isSelected) {
                        this.owner.sendStatus = true;
                    }
                } else {
                    this.owner.sendStatus = true;
                }
            }

            // A paused owner never broadcasts, even when a rule above set sendStatus.
            if (this.owner.sendStatus && !this.owner.isPaused) {
                Intent intent = new Intent("com.zenvera.btle.action.SEND_CHANGED_STATUS");
                // The receiver gets the point's id, mode and valid bit under these extra names.
                intent.putExtra("Status_id", this.track.id);
                intent.putExtra("Status", this.track.mode);
                intent.putExtra("Bark", this.track.valid);
                owner.context.sendBroadcast(intent);
            }
        }

        // isMasterFlag is set first, so this block runs once per owner and later 106 points skip
        // it.
        if (this.owner.currentLocation.pendingCode == 106 && !this.owner.isMasterFlag) {
            this.owner.isMasterFlag = true;
            // Only markerMode 4 passes true as the third argument to getTileCode; every other mode
            // passes false.
            if (this.owner.markerMode == 4) {
                this.owner.markerMode = AppUtils.getTileCode(true, this.track.id, true);
            } else {
                this.owner.markerMode = AppUtils.getTileCode(true, this.track.id, false);
            }

            this.owner.preferences = PreferenceManager.getDefaultSharedPreferences(this.owner.context);
            String seList = this.owner.preferences.getString("SE_LIST", null);
            // SE_LIST is written only when the key is absent, so the id is stored only when the
            // list is first created and an existing list is left unchanged.
            if (seList == null) {
                SharedPreferences.Editor edit = owner.preferences.edit();
                seList = XmlBuilder.withSeparator(seList, "|")
                        .append(owner.dogId)
                        .toString();
                edit.putString("SE_LIST", seList);
                // commit writes the preference synchronously on the current thread.
                edit.commit();
            }

            // The adapters are refreshed from settings.devices before the list-update broadcast,
            // whose dogId of -1 is sent as given.
            this.owner.settings.doglistAdapter.refreshItems(this.owner.settings.devices);
            this.owner.settings.doglistAdapter.notifyDataSetChanged();
            this.owner.settings.ecollarAdapter.resortIfNeeded();
            this.owner.settings.statusAdapter.setDogs(this.owner.settings.devices);
            this.owner.settings.statusAdapter.refresh();
            Intent intent = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
            intent.putExtra("dogId", -1);
            this.owner.settings.context.sendBroadcast(intent);
        }

        // The small markerView is used for tile code 1, offline, empty battery with mode and valid
        // both 0, stale, or mode and valid both 0; only the remaining case uses bigMarkerView.
        // Each branch passes the same position, last position and track.
        if (AppUtils.getTileCode(this.owner.isMasterFlag, this.track.id, false) == 1) {
            this.owner.updateInfoMarker(this.map, this.owner.currentLocation.position, this.owner.lastLatLng, this.owner.markerView, this.track);
        } else if (this.owner.isOffline) {
            this.owner.updateInfoMarker(this.map, this.owner.currentLocation.position, this.owner.lastLatLng, this.owner.markerView, this.track);
        } else if (this.owner.isBatteryEmpty && this.owner.currentLocation.mode == 0 && this.owner.currentLocation.valid == 0) {
            this.owner.updateInfoMarker(this.map, this.owner.currentLocation.position, this.owner.lastLatLng, this.owner.markerView, this.track);
        } else if (this.owner.isStale) {
            this.owner.updateInfoMarker(this.map, this.owner.currentLocation.position, this.owner.lastLatLng, this.owner.markerView, this.track);
        } else if (this.owner.currentLocation.mode == 0 && this.owner.currentLocation.valid == 0) {
            this.owner.updateInfoMarker(this.map, this.owner.currentLocation.position, this.owner.lastLatLng, this.owner.markerView, this.track);
        } else {
            this.owner.updateInfoMarker(this.map, this.owner.currentLocation.position, this.owner.lastLatLng, this.owner.bigMarkerView, this.track);
        }

        // Both fence checks run on every pass, after the marker update, using the track's position
        // and the last known position.
        this.owner.checkGeofence(this.track.position, this.owner.lastLatLng);
        this.owner.checkCircleFence();
    }
}
