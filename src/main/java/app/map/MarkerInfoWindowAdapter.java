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
    public View a(Marker marker) {
        return null;
    }

    @Override
    public View e(Marker marker) {
        if(fragment.i() == null){
            return null;
        }else{
            if(marker.b()!=null && marker.b().contains("sticker")){
                View view = fragment.i().getLayoutInflater().inflate(R.layout.sticker_iw_layout, null);
                ((TextView) view.findViewById(R.id.tv_title)).setText(marker.d());
                return view;
            }else{
                LinearLayout info = new LinearLayout(fragment.i());
                info.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(fragment.i());
                title.setTextColor(Color.GRAY);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fragment.x().getDimension(R.dimen.font_44pt));
                title.setText(marker.b());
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
