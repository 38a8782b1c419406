/*
 * Handles marker taps on the map while the activity's animateEnabled flag is set. The snippet is
 * checked first, then the title. A sticker marker toggles the sticker selection and switches to
 * sticker list mode. The "distance_last" marker clears the ruler, and the goal marker shows its
 * info window. Any other marker is matched against the tracked devices, which either broadcasts a
 * collar selection or focuses that device's sticker.
 */
package app.map;

import android.content.Intent;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Iterator;
import java.util.LinkedHashMap;

import app.dialog.AppUtils;
import app.model.DogMarkerTracker;

public class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

    public final MapFragment fragment;

    public MarkerClickListener(MapFragment f) {
        this.fragment = f;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // While animateEnabled is false, nothing happens, yet the tap is still consumed.
        if(((MainActivity2) fragment.getActivity()).animateEnabled) {

            // The snippet test comes before the title tests, so a marker whose snippet contains
            // "sticker" is handled as a sticker whatever its title.
            if (marker.getSnippet() != null && marker.getSnippet().contains("sticker")) {
                // While MapFragment.stickerPending is set, the selection is left unchanged, but
                // the list still switches to sticker mode.
                if (!MapFragment.stickerPending) {
                    marker.showInfoWindow();

                    // Tapping the sticker that is already selected deselects it; tapping a
                    // different one selects that one.
                    if (marker.equals(fragment.stickerManager.selectedMarker)) {
                        // Set user sticker object to null:
                        fragment.stickerManager.setSelectedMarker(null);
                    } else {
                        fragment.stickerManager.setSelectedMarker(marker);
                    }
                }
                // Switch to sticker view:
                ((MainActivity2) fragment.getActivity()).setListMode("sticker");

            } else if (marker.getTitle() != null && marker.getTitle().equals("distance_last")) {

                // Tapping the ruler's last marker removes the ruler and returns the list to the
                // current view.
                fragment.clearRuler();
                // Switch to current view:
                ((MainActivity2) fragment.getActivity()).setListMode("");

            } else if (marker.getTitle() != null && marker.getTitle().equalsIgnoreCase(fragment.getString(R.string.marker_goal))) {
                // The goal title is compared ignoring case against the marker_goal string.
                marker.showInfoWindow();
                ((MainActivity2) fragment.getActivity()).setListMode("");
            } else {

                // Only the selected device's own marker can switch to "ME" mode, and only when the title
                // equals that device's label.
                if (fragment.stickerManager.selectedDevice != null &&
                        fragment.stickerManager.selectedDevice.mainMarker.equals(marker)) {

                    marker.showInfoWindow();
                    if (marker.getTitle().equals(fragment.stickerManager.selectedDevice.label)) {
                        // Switch to me view:
                        ((MainActivity2) fragment.getActivity()).setListMode("ME");
                    }
                }
                // The device search below also runs after the "ME" check, so the selected device's
                // own marker can still trigger a broadcast or focus. On a locked map with mapMode
                // off, a match is only broadcast, with fragment 3.
                if (fragment.mapLocked && !TrackingFragment.mapMode) {

                    // A linear search over devices: the first entry whose mainMarker equals the
                    // tapped marker wins and ends the method.
                    LinkedHashMap<Integer, DogMarkerTracker> devices = fragment.stickerManager.devices;
                    if (devices != null && devices.size() != 0) {
                        try {
                            Iterator<Integer> iterator
                                    = fragment.stickerManager.devices.keySet().iterator();
                            while (iterator.hasNext()) {
                                int sId = iterator.next();
                                Marker mA = fragment.stickerManager.devices.get(sId).mainMarker;
                                if (mA != null) {
                                    if (mA.equals(marker)) {
                                        Intent intent = new Intent("com.zenvera.btle.action.ECOLLAR_SELECT");
                                        intent.putExtra("key", sId);
                                        intent.putExtra("fragment", 3);
                                        fragment.getActivity().sendBroadcast(intent);
                                        return true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An exception during the search, such as a key whose entry is null,
                            // is printed and the tap is still consumed.
                            e.printStackTrace();
                        }
                    }

                } else {

                    // On an unlocked map, or while mapMode is on, a matching device's sticker is
                    // focused instead.
                    LinkedHashMap<Integer, DogMarkerTracker> devices = fragment.stickerManager.devices;
                    if (devices != null && devices.size() != 0) {
                        try {
                            Iterator<Integer> iterator
                                    = fragment.stickerManager.devices.keySet().iterator();

                            while (iterator.hasNext()) {
                                int sId = iterator.next();
                                DogMarkerTracker dmA = fragment.stickerManager.devices.get(sId);
                                Marker mA = dmA.mainMarker;
                                if (mA != null) {
                                    if (mA.equals(marker)) {
                                        // When isOfflineTile is false for the device's dogId, the
                                        // sticker is only focused. When it is true, a selection
                                        // broadcast with fragment 1 is sent first.
                                        if (!AppUtils.isOfflineTile(fragment.getActivity(), dmA.dogId)) {
                                            fragment.focusStickerById(sId);
                                        }
                                        else {
                                            Intent intent = new Intent("com.zenvera.btle.action.ECOLLAR_SELECT");
                                            intent.putExtra("key", sId);
                                            intent.putExtra("fragment", 1);
                                            fragment.getActivity().sendBroadcast(intent);
                                            fragment.focusStickerById(sId);
                                        }
                                        return true;
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Return true to prevent info window
        return true;
    }
}
