/*
 * Handles taps on a marker's info window in MapFragment. Markers whose snippet contains "sticker"
 * get a delete confirmation, worded for notes when the snippet also contains "memo". On OK, the
 * marker is detached from the sticker manager and the truck-sticker slot, and matching entries in
 * fragment.stickers are removed by exact coordinates. The sticker count is then decremented and
 * the HUNTING_STICKER row deleted. Other markers react only when their title equals the
 * goal-marker label, offering goal removal or navigation through NaviConfirmListener.
 */
package app.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

import androidx.appcompat.view.ContextThemeWrapper;
import app.dialog.AppUtils;
import app.dialog.DialogResources;
import app.dialog.DialogViews;
import app.list.TitledDialogBuilder;

import com.zenvera.gspathfinder.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MarkerClickListener2 implements GoogleMap.OnInfoWindowClickListener {

    public final MapFragment fragment;

    public MarkerClickListener2(MapFragment frag) {
        this.fragment = frag;
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {

        if (marker.getSnippet().contains("sticker")) {
            // While MapFragment.stickerPending is set, sticker taps are ignored.
            if(MapFragment.stickerPending){
                return;
            }
            // The captured coordinates identify the sticker entries to remove, compared by exact
            // double equality.
            final double X = marker.getPosition().latitude;
            final double Y = marker.getPosition().longitude;
            String title;
            String message;
            if(marker.getSnippet().contains("memo")){
                title = fragment.getString(R.string.note_delete_title);
                message = fragment.getString(R.string.note_delete_msg);
            } else {
                title = fragment.getString(R.string.sticker_delete_title);
                message = fragment.getString(R.string.sticker_delete_msg);
            }
            final ContextThemeWrapper context = new ContextThemeWrapper(fragment.getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            final AlertDialog alertDialog = new TitledDialogBuilder(context, title, message)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(marker.equals(fragment.stickerManager.selectedMarker)){
                                fragment.stickerManager.setSelectedMarker(null);
                            }
                            if(MapFragment.truckStickerMarker != null && marker.equals(MapFragment.truckStickerMarker)){
                                MapFragment.truckStickerMarker = null;
                            }
                            marker.hideInfoWindow();
                            int idx = -1;
                            // Every entry at exactly the captured coordinates has its own marker
                            // removed. idx ends as the id of the last match, or -1 if none
                            // matched.
                            for(int i = 0; i < fragment.stickers.size(); i++){
                                if(fragment.stickers.get(i).position.latitude == X && fragment.stickers.get(i).position.longitude == Y){

                                    idx = fragment.stickers.get(i).id;
                                    fragment.stickers.get(i).marker.remove();
                                    fragment.stickers.remove(i);

                                }
                            }
                            fragment.decrementStickerCount(marker.getSnippet());
                            marker.remove();

                            // Deletes the HUNTING_STICKER row by the id found above; when nothing
                            // matched, the where clause uses -1.
                            fragment.stickerDatabase.database.delete("HUNTING_STICKER", "idx=?", new String[]{String.valueOf(idx)});
                        }
                    })
                    .setNegativeButton(R.string.cancel, new MapFragment.MarkerDismissListener(marker))
                    .setOnCancelListener(new MapFragment.MarkerCancelListener(marker))
                    .create();
            // Styling is applied on show because the dialog's buttons and title divider are only
            // available once it is shown. -2 and -1 are the negative and positive button
            // constants.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button neg = alertDialog.getButton(-2);
                    Button posBut = alertDialog.getButton(-1);
                    // The title divider is looked up by name in the "android" package and tinted
                    // marker_text.
                    final int id = DialogResources.getResourceId(alertDialog, "titleDivider", "id", "android");
                    DialogViews.findDialogView(alertDialog, id).setBackgroundColor(fragment.getActivity().getColor(R.color.marker_text));
                    neg.setTextColor(fragment.getActivity().getColor(R.color.marker_text));
                    neg.setBackgroundColor(Color.WHITE);
                    posBut.setTextColor(fragment.getActivity().getColor(R.color.marker_text));
                    posBut.setBackgroundColor(Color.WHITE);
                }
            });
            alertDialog.show();

        } else {
            if (marker.getTitle().equalsIgnoreCase(fragment.getString(R.string.marker_goal))) {
                // One listener removes the goal marker and clears fragment.goalMarker, and
                // NaviConfirmListener handles navigation. Cancelling only dismisses the dialog.
                AppUtils.showDialogWithAllListeners(fragment.getActivity(), R.string.alert, R.string.navi_marker_click_msg, R.string.dialog_delete, R.string.go_to_navi, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int n) {
                        fragment.goalMarker.remove();
                        fragment.goalMarker = null;
                    }
                }, new NaviConfirmListener(this, marker), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                });
            }
        }
    }
}
