/*
 * Fills a status popup for one tracked dog. bindDog sets the name and distance and picks a circle
 * or rectangle background tinted with the dog's marker color. It then chooses an icon and status
 * string from the activity type and bark level, and adjusts text size for a few locales on some
 * level-1 paths. A final check can replace any status with the plain bark string. The bound dog is
 * kept for getCurrentDog.
 */
package app.list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.DogMarkerTracker;
import com.zenvera.gspathfinder.R;

import java.util.Locale;

public class DogStatusPopup extends LinearLayout {
	public Context context;	
	public ImageView backgroundImage;
	public ImageView iconImage;
	public TextView nameText;
	public TextView statusText;
	public TextView distanceText;
	/**
	 * Compared with Locale.equals, so it matches only es_ES and not other Spanish regions.
	 */
	public Locale spanishLocale = new Locale("es","ES");
	public DogMarkerTracker currentDog;
	
	public DogStatusPopup(Context context) {
		super(context);
		this.context = context;
		
		View v = inflate(getContext(), R.layout.popup_status, this);
		backgroundImage = (ImageView) v.findViewById(R.id.iv_popup_bg);
		iconImage = (ImageView) v.findViewById(R.id.iv_popup_icon);
		nameText = (TextView) v.findViewById(R.id.tv_popup_name);
		statusText = (TextView) v.findViewById(R.id.tv_popup_status);
		distanceText = (TextView) v.findViewById(R.id.tv_popup_distance);
	}
	
	/**
	 * type picks the activity (0 to 3, matching the resting, running, pointing and treed strings).
	 * Level 1 picks the bark icons, and old_bark with isOld picks the bark wording. Any other type
	 * leaves the icon and status from the previous binding.
	 */
	public void bindDog(DogMarkerTracker dog, int type, int level, boolean old_bark, boolean neckBartActive,  boolean isOld, boolean is02)
	{
		currentDog = dog;
		nameText.setText(dog.label);
		distanceText.setText(dog.distanceText);
		
		// marker modes 5 and 6 use the rectangular (treeing) icons
		if (dog.markerMode == 5
				|| dog.markerMode == 6)
			backgroundImage.setImageResource(R.drawable.profile_rectangle);
		else
			backgroundImage.setImageResource(R.drawable.profile_circle);		
		backgroundImage.setColorFilter(dog.markerType.color, PorterDuff.Mode.SRC_IN);
		
		// In each case, marker modes 5 and 6 take the t_ icons and the others take the plain ones.
		// Only level 1 can give a bark status text; other levels always show the plain text.
		switch (type) {
		case 0:
			if (dog.markerMode == 5
					|| dog.markerMode == 6) {
				if (level == 1) {
					iconImage.setImageResource(R.drawable.t_bark_1);
					if (old_bark && isOld)
						statusText.setText(R.string.info_status_resting_bark);
					else
						statusText.setText(R.string.info_status_resting);
				} else {
					iconImage.setImageResource(R.drawable.t_non_resting);
					statusText.setText(R.string.info_status_resting);
				}
			} else {
				if (level == 1) {
					iconImage.setImageResource(R.drawable.bark_1);
					if (old_bark && isOld)
						statusText.setText(R.string.info_status_resting_bark);
					else
						statusText.setText(R.string.info_status_resting);
				} else {
					iconImage.setImageResource(R.drawable.non_resting);
					statusText.setText(R.string.info_status_resting);
				}
			}
			
			break;
		case 1:
			if (dog.markerMode == 5
					|| dog.markerMode == 6) {
				if (level == 1) {
					iconImage.setImageResource(R.drawable.t_bark_running_1);
					// Text size is set only on the level-1 running and treed paths. Other paths
					// keep the view's current size, so a reused popup can carry 16.5 dip over from
					// an earlier dog.
					Locale currentLocale = context
							.getApplicationContext()
							.getResources()
							.getConfiguration().locale;
					// Locale.equals needs an exact match: fr_FR or bare fr get 16.5 dip, but fr_CA
					// gets 22.
					if (currentLocale.equals(Locale.FRANCE)
							|| currentLocale.equals(Locale.FRENCH))
						statusText.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP,
								16.5f);
					else
						statusText.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP,
								22);

					if (old_bark && isOld)
						statusText.setText(R.string.info_status_run_bark);
					else
						statusText.setText(R.string.info_status_run);
				} else {
					iconImage
							.setImageResource(R.drawable.t_non_running_1);
					statusText.setText(R.string.info_status_run);
				}
			} else {
				if (level == 1) {
					iconImage.setImageResource(R.drawable.bark_running_1);
					Locale currentLocale = context
							.getApplicationContext()
							.getResources()
							.getConfiguration().locale;
					if (currentLocale.equals(Locale.FRANCE)
							|| currentLocale.equals(Locale.FRENCH))
						statusText.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP,
								16.5f);
					else
						statusText.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP,
								22);

					if (old_bark && isOld)
						statusText.setText(R.string.info_status_run_bark);
					else
						statusText.setText(R.string.info_status_run);
				} else {
					iconImage.setImageResource(R.drawable.non_running_1);
					statusText.setText(R.string.info_status_run);
				}
			}

			
			break;
		case 2:
			if (dog.markerMode == 5
					|| dog.markerMode == 6) {
				if (level == 1) {
					iconImage.setImageResource(R.drawable.t_bark_pointing_1);
					if (old_bark && isOld)
						statusText.setText(R.string.info_status_pointing_bark);
					else
						statusText.setText(R.string.info_status_pointing);
				} else {
					iconImage.setImageResource(R.drawable.t_non_pointing);
					statusText.setText(R.string.info_status_pointing);
				}
			} else {
				
				if (level == 1) {
					iconImage.setImageResource(R.drawable.bark_pointing_1);
					
					if (old_bark && isOld)
						statusText.setText(R.string.info_status_pointing_bark);
					else
						statusText.setText(R.string.info_status_pointing);
				} else {
					iconImage.setImageResource(R.drawable.non_pointing);
					statusText.setText(R.string.info_status_pointing);
				}
			}

			
			break;
		case 3:
			if (dog.markerMode == 5
					|| dog.markerMode == 6) {
				if (level == 1) {
					iconImage.setImageResource(R.drawable.t_bark_treeding_1);
					Locale currentLocale = context
							.getApplicationContext()
							.getResources()
							.getConfiguration().locale;
					// Here Italian (it or it_IT) and es_ES get the smaller 16.5 dip.
					if (currentLocale.equals(Locale.ITALIAN)
							|| currentLocale.equals(Locale.ITALY)
							|| currentLocale.equals(spanishLocale))
						statusText.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP,
								16.5f);
					else
						statusText.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP,
								22);
					if (old_bark && isOld) {
						statusText.setText(R.string.info_status_treed_bark);
					}
					else
						statusText.setText(R.string.info_status_treed);
				} else {
					iconImage.setImageResource(R.drawable.t_non_treeding);
					statusText.setText(R.string.info_status_treed);
				}
			} else {
				if (level == 1) {
					iconImage.setImageResource(R.drawable.bark_treeding_1);
					Locale currentLocale = context
							.getApplicationContext()
							.getResources()
							.getConfiguration().locale;
					
				if (currentLocale.equals(Locale.ITALIAN)
								|| currentLocale.equals(Locale.ITALY)
								|| currentLocale.equals(spanishLocale))
					statusText.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP, 16.5f);
					else
						statusText.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP, 22);
					if (old_bark && isOld)
						statusText.setText(R.string.info_status_treed_bark);
					else
						statusText.setText(R.string.info_status_treed);
				} else {
					
					iconImage.setImageResource(R.drawable.non_treeding);
					statusText.setText(R.string.info_status_treed);
				}
			}

			
			break;
		}

		// This runs after the switch, so when the neck bark is inactive or is02 is set, the status
		// becomes info_status_bark whatever type and level chose. Example: type 1, level 1,
		// old_bark and isOld true, neckBartActive true and is02 false give bark_running_1 and
		// info_status_run_bark; the same call with is02 true keeps the icon but shows
		// info_status_bark.
		if (!neckBartActive || is02) {
			statusText.setText(R.string.info_status_bark);
		}
	}
	
	public DogMarkerTracker getCurrentDog()
	{
		return currentDog;
	}


	
}
