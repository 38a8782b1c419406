/*
 * Supplies info-window contents for MapFragment's markers inside the default window frame, because
 * getInfoWindow returns null. Sticker markers (snippet containing "sticker") get the inflated
 * sticker layout showing the marker title. Any other marker gets a vertical layout with one grey
 * text of its snippet at font_44pt size. Nothing is returned once the fragment has no activity.
 */
package app.map;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        if(fragment.getActivity() == null){
            return null;
        }else{
            if(marker.getSnippet()!=null && marker.getSnippet().contains("sticker")){
                View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.sticker_iw_layout, null);
                ((TextView) view.findViewById(R.id.tv_title)).setText(marker.getTitle());
                return view;
            }else{
                LinearLayout info = new LinearLayout(fragment.getActivity());
                info.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(fragment.getActivity());
                title.setTextColor(Color.GRAY);
                // The unit is pixels because getDimension already returns a pixel value.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fragment.getResources().getDimension(R.dimen.font_44pt));
                title.setText(marker.getSnippet());
                info.addView(title);
                return info;
            }

        }
    }

    public final MapFragment fragment;

    public MarkerInfoWindowAdapter(MapFragment frag) {
        this.fragment = frag;
    }
}
