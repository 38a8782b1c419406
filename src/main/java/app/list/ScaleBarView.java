/*
 * Draws a map scale bar about one inch long near the top-left corner. Its two ends are projected
 * to map coordinates, and the ground distance between them is printed under the bar. The shared
 * TrackingController's lengthUnit chooses imperial or metric units.
 */
package app.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.widget.ImageView;

import app.dialog.StringFormatter;
import app.map2.TrackingController;
import app.unit.UnitFormatter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class ScaleBarView extends ImageView {

	// Start coordinates (x, y) of the scale bar
	public float originX;
	public float originY;
	public float zoom;
				
	public float strokeWidth; // Line width of Scale Bar
	public float barLength;
	
	public int textSize; // Size of text for distance
	public boolean showLabel;
	public boolean showEndTick;	
	public GoogleMap map;
	public TrackingController settings;
	
	public ScaleBarView(Context context, GoogleMap map, float zoom) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		// Sizes are in dp converted to pixels: with density 2 the bar starts at (20, 20), is 2 px
		// thick and the label uses 16 px text.
		originX = 10 * density;
		originY = 10 * density;
		strokeWidth = 1 * density;
		textSize = (int) (8 * density);
		showLabel = true;
		showEndTick = true;
		settings = TrackingController.getInstance(context);
		this.map = map;
		// xdpi is the screen's physical pixels per inch horizontally, so the bar covers about one
		// inch whatever the density.
		barLength = context.getResources().getDisplayMetrics().xdpi;
		this.zoom = zoom;
	}
	
	public float getZoom() {
		return zoom;
	}
	
	/**
	 * Set Zoom value
	 * 
	 * @param zoom
	 */
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		canvas.save();
		map.getProjection();
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);

		Paint textPaint = new Paint(); // for distance text
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		
		Projection proj = map.getProjection();
		// Both ends lie on the same screen row, so the distance is the ground length the bar spans
		// at the current zoom and position.
		LatLng p1 = proj.fromScreenLocation(new Point((int) originX, (int) originY));
		LatLng p2 = proj.fromScreenLocation(new Point((int) (originX + barLength), (int) originY));
		String str = "";
		// Locations of the two ends of the bar
		Location loc1 = new Location("ScaleBar location p1");		
		Location loc2 = new Location("ScaleBar location p2");
		
	
		loc1.setLatitude(p1.latitude);	loc2.setLatitude(p2.latitude);
		loc1.setLongitude(p1.longitude);	loc2.setLongitude(p2.longitude);
			
		float distance = loc1.distanceTo(loc2);
		
		if(showLabel) {
			// lengthUnit 1 selects imperial: 1200 m prints as about 0.75 mi, 500 m as about 546.81
			// yd, and 200 m as 656 ft once the int cast drops the fraction.
			if(settings.lengthUnit == 1) {
				if(distance >= 804.602)
					str = StringFormatter.format("%.2f", new Object[]{distance / 1609.34}, new StringBuilder(), "mi");
				else if(distance >= 304.8)
					str = StringFormatter.format("%.2f", new Object[]{distance / 0.9144}, new StringBuilder(), "yd");
				else {
					str = UnitFormatter.format(new StringBuilder(), (int)(distance / 0.3048), "ft");
					
				}
			} else {
				
				// Any other unit value prints metric: 2500 m becomes 2.5 km and 350 m stays 350.0
				// m.
				if(distance >= 1000)
					str = StringFormatter.format("%.1f", new Object[]{distance / 1000.0}, new StringBuilder(), "km");
				else if (distance > 100.0)
					str = StringFormatter.format("%.1f", new Object[]{(double) distance}, new StringBuilder(), "m");
				else
					str = StringFormatter.format("%.1f", new Object[]{(double) distance}, new StringBuilder(), "m");
			}
			
			Rect rect = new Rect();

			textPaint.getTextBounds(str, 0, str.length(), rect);
			// Tick height is a fifth of the label height, so 20 px tall text gives 4 px ticks.
			int tickLen = (int) (rect.height() / 5.);

			canvas.drawRect(originX, originY, originX + barLength, originY
					+ strokeWidth, paint);
			
			canvas.drawRect(originX + barLength, originY, originX + barLength
					+ strokeWidth, originY + rect.height() + strokeWidth + tickLen, paint);
			
			if(!showEndTick) {
				canvas.drawRect(originX, originY, originX + strokeWidth, originY + rect.height() + strokeWidth + tickLen, paint);
			}
			// The label is centred under the bar: its left edge sits at originX + barLength/2
			// minus half the text width.
			canvas.drawText(str, originX + (barLength/2.f) - rect.width() / 2,
					originY + rect.height() + strokeWidth + tickLen, textPaint);
			
		}
		
		canvas.restore();
		
	}

}
