/*
 * Shows one ViewPager page per tracked device, taken in the iteration order of an ordered map of
 * device keys to DogMarkerTracker objects, so page N is always the Nth key. Whenever a map is
 * supplied it is copied into a new LinkedHashMap sorted by RouteEntryComparator. instantiateItem
 * inflates the device's own layout, fills a CardHolder and caches the page by position. refresh
 * later rebinds only the cached page at currentPosition, creating it if it is missing, and does so
 * only while isShown is true. Devices that have moved get a compass view attached and their
 * battery, RF and GPS rows filled; devices that have not moved get the offline rows instead.
 */
package app.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.SensorManager;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dialog.AppUtils;
import app.dialog.RouteEntryComparator;
import app.list.CompassView2;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the fallback click handler that every CardHolder puts on its edit button before
 * the per-page listener replaces it.
 */
public class DogInfoPagerAdapter extends PagerAdapter implements View.OnClickListener {
	
	/**
	 * ViewHolder for single pager layout
	 */
	public class CardHolder {
		/**
		 * Every field is looked up again from the page view each time a CardHolder is built, so a
		 * holder is short-lived and is not stored on the view.
		 */
		public Toolbar toolbar;
		public TextView toolbarTitle;
		public Button editButton;
		public ImageButton backButton;
		public FrameLayout compassContainer;
		public CompassView2 compassView;
		public TextView hiddenText;
		public TextView trackText;
		public TextView distanceText;
		public TextView speedText;
		public TextView rateText;
		public TextView idText;
		public LinearLayout batteryLayout;
		public TextView batteryText;
		public ImageView batteryIcon;
		public LinearLayout btLayout;
		public TextView btText;
		public ImageView btIcon;
		public LinearLayout rfLayout;
		public TextView rfText;
		public ImageView rfIcon;
		public LinearLayout gpsLayout;
		public TextView gpsText;
		public ImageView gpsIcon;
	
		
		public ImageView angleIcon;
		public ImageView bearingIcon;
		public TextView shareText;
		/**
		 * statusText and compassDistanceText start null and are set only for some layouts (see the
		 * constructor), so code that writes them depends on the layout the page was inflated from.
		 */
		public TextView statusText = null;
		public TextView compassDistanceText = null;
		
		//master
		public AppCompatImageView masterLogo;
	
		/**
		 * Reads context and dataSession from the enclosing adapter, so both must be set before any
		 * page is bound.
		 */
		public CardHolder(View convertView, DogMarkerTracker dog, int infoLayoutRes) {
			// toolbar
			toolbar = (Toolbar) convertView.findViewById(R.id.toolbar1);
			toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
			editButton = (Button) toolbar.findViewById(R.id.btn_edit);
			// Every card first gets the adapter-wide click handler. bindItemView and
			// refresh then replace it with a per-position listener.
			editButton.setOnClickListener(DogInfoPagerAdapter.this);
			backButton = (ImageButton) toolbar.findViewById(R.id.btn_back);
			
			//compass view
			compassContainer = (FrameLayout) convertView.findViewById(R.id.fr_info_compass);
			// Each holder builds a new CompassView2 that is not attached anywhere; it appears only
			// after addCompassView or showCompassIfNeeded adds it to compassContainer.
			compassView = new CompassView2(context, dog, dataSession.mapIcon, dataSession.arrowIcon, dataSession.pinIcon);
			statusText = null;
			compassDistanceText = null;

			// common fields
			hiddenText = (TextView) convertView.findViewById(R.id.tv_hidden);
			trackText = (TextView) convertView.findViewById(R.id.tv_track);
			distanceText = (TextView) convertView.findViewById(R.id.tv_distance);
			speedText = (TextView) convertView.findViewById(R.id.tv_speed);
			rateText = (TextView) convertView.findViewById(R.id.tv_rate);
			idText = (TextView) convertView.findViewById(R.id.tv_id);
			batteryLayout = (LinearLayout) convertView.findViewById(R.id.lin_battery);
			batteryText = (TextView) convertView.findViewById(R.id.tv_battery);
			batteryIcon = (ImageView) convertView.findViewById(R.id.iv_battery);
			btLayout = (LinearLayout) convertView.findViewById(R.id.lin_bt);
			btText = (TextView) convertView.findViewById(R.id.tv_bt);
			btIcon = (ImageView) convertView.findViewById(R.id.iv_bt);
			rfLayout = (LinearLayout) convertView.findViewById(R.id.lin_rf);
			rfText = (TextView) convertView.findViewById(R.id.tv_rf);
			rfIcon = (ImageView) convertView.findViewById(R.id.iv_rf);
			gpsLayout = (LinearLayout) convertView.findViewById(R.id.lin_gps);
			gpsText = (TextView) convertView.findViewById(R.id.tv_gps);
			gpsIcon = (ImageView) convertView.findViewById(R.id.iv_gps);

			// Which lookups run depends on the layout. info_my_layout sets only masterLogo. Every
			// other layout sets angleIcon, bearingIcon, shareText and compassDistanceText, and
			// only info_dog_layout also sets statusText. Fields outside the taken branch stay
			// null.
			if (infoLayoutRes != R.layout.info_my_layout) {
				// dogs
				if (infoLayoutRes == R.layout.info_dog_layout) {
					statusText = (TextView) convertView.findViewById(R.id.tv_status);
				}
				
				angleIcon = (ImageView) convertView.findViewById(R.id.iv_angle);
				bearingIcon = (ImageView) convertView.findViewById(R.id.iv_bearing);
				shareText = (TextView) convertView.findViewById(R.id.tv_share);
				compassDistanceText = (TextView) convertView.findViewById(R.id.tv_distance_comp);
			} else {
				// master
				masterLogo = (AppCompatImageView) convertView.findViewById(R.id.iv_master_logo);
			}
		}
	}
	
	/**
	 * Used for the inflater, string lookups and broadcasts, and cast to Activity for back
	 * navigation, so it must be an Activity.
	 */
	public Context context;
	
	public TrackingController dataSession;

	/**
	 * Only the test displayMode == 0 is used, passed as the second flag to AppUtils.formatSpeed.
	 */
	public int displayMode;
		
	public LayoutInflater inflater;

    /**
     * Device key to tracker. Iteration order is page order, and every position lookup converts the
     * key set to an array and indexes it.
     */
    public LinkedHashMap<Integer, DogMarkerTracker> dogs;
    /**
     * The page that refresh rebinds; this class only reads it and never assigns it.
     */
    public int currentPosition;
    /**
     * Layout resource of the page bound most recently; each bind and refresh overwrites it.
     */
    public int currentLayoutId;
    /**
     * Read by sortDogs when a map is supplied, so changing it has no effect until the next
     * constructor call or setDogs.
     */
    public boolean sortAscending = false;
    /**
     * Pages by position, filled by instantiateItem and refresh. destroyItem does not remove
     * entries, so refresh may find a page the pager has already detached.
     */
    public SparseArray<View> cachedViews = new SparseArray<View>();
    /**
     * The container from the most recent instantiateItem, used again by refresh.
     */
    public ViewGroup container;

    public boolean isUpdating = false;
    /**
     * When true, attaching a compass also registers its accelerometer and magnetometer listeners.
     */
    public boolean sensorsEnabled = false;
    /**
     * While false, refresh does nothing at all, and the ViewPager itself is not
     * notified either.
     */
    public boolean isShown = false;

    public DogInfoPagerAdapter(Context context, TrackingController data, LinkedHashMap<Integer, DogMarkerTracker> dogs, int displayMode, int splitMode) {
        this.context = context;
        this.dataSession = data;
        this.displayMode = displayMode;
        // A null or empty map is stored as given; anything else is replaced by a sorted copy, so
        // later puts on the caller's map do not reach the adapter, although the tracker objects
        // are shared.
        if ((dogs == null) || (dogs.size() == 0)) {
        	this.dogs = dogs; 
        } else {
        	this.dogs = sortDogs(dogs);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public void destroyItem(View container, int position, Object object) {
		// Detaches the page from the pager only; its cachedViews entry stays.
		View view = (View) object;
		((ViewPager) container).removeView(view);
	}

	@Override
	public int getCount() {
            // Dereferences dogs, so an adapter built with a null map must get one through setDogs
            // before the pager asks for a count.
            return dogs.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Stored so that refresh can inflate and add a page outside the pager's own instantiate
		// cycle.
		this.container = container;
        // Position to key: with keys ordered {7, 3, 12}, position 1 gives key 3.
        final int currentDog = (Integer) dogs.keySet().toArray()[position];
        final DogMarkerTracker dog = dogs.get(currentDog);
		currentLayoutId = dog.infoLayoutRes;
		View view = inflater.inflate(currentLayoutId, container, false);
		// Binding runs before addView, so the page is complete when the pager first lays it out.
		bindItemView(view, position);
		((ViewPager) container).addView(view);
		cachedViews.put(position, view);
		return view;
	}
	
	/**
	 * A null view is ignored. The body mirrors refresh but attaches the compass unconditionally
	 * through addCompassView.
	 */
	public void bindItemView(View convertView, final int position) {
		if (convertView != null) {
			final int currentDog = (Integer) dogs.keySet().toArray()[position];
			final DogMarkerTracker dog = dogs.get(currentDog);
			
			// The tag holds the device key, not the position.
			convertView.setTag(currentDog);
			
			currentLayoutId = dog.infoLayoutRes;
			CardHolder holder = new CardHolder(convertView, dog, currentLayoutId);
			holder.toolbar.setBackgroundColor(dog.markerType.color);
			holder.toolbarTitle.setText(dog.label);
			holder.editButton.setVisibility(View.VISIBLE);
			// The key is looked up again at click time from the captured position, so after a
			// re-sort the broadcast carries whichever key then sits at that position.
			holder.editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("com.zenvera.btle.action.MOVE_TO_EDIT_ACTIVITY");
					intent.putExtra("currentDog", ((Integer) dogs.keySet().toArray()[position]).intValue());
					intent.putExtra("currentPosition", position);
					// Carries both the device key and the page position, unlike the adapter-wide
					// onClick, which sends position -1 and no key.
					context.sendBroadcast(intent);
				}
			});
			holder.backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Activity) context).onBackPressed();
				}
			});
			if (dog.isPaused) {
				holder.hiddenText.setVisibility(View.VISIBLE);
			} else {
				holder.hiddenText.setVisibility(View.GONE);
			}
			
			holder.distanceText.setText(dog.totalDistanceText);
			// formatSpeed gets two flags: displayMode == 0 and dataSession.lengthUnit == 0.
			holder.speedText.setText(
					AppUtils.formatSpeed(dog.currentLocation.speed, (displayMode == 0),
							dataSession.lengthUnit == 0));
			// For example, a sampleRate of 5 gives "5 " followed by the localized seconds string.
			holder.rateText.setText(dog.sampleRate + " "
					+ context.getString(R.string.seconds));

			// For example, typeIndex 2 and trackingType 1 give "2-1".
			String id = dog.typeIndex + "-" + dog.trackingType;
			holder.idText.setText(id);
			
			int currCom;

			// markerMode picks the page variant. Mode 1 uses the master rows. Pairs 3/7/11,
			// 4/8/12, 5/9 and 6/10 differ only in the trackText label and whether shareText shows.
			// Unlisted modes leave the rows as inflated.
			switch (dog.markerMode) {
			case 1:
                // masterLogo is set only when the page came from info_my_layout.
                holder.masterLogo.setColorFilter(dog.markerType.color, PorterDuff.Mode.SRC_IN);
				// Only subtype 1 shows the Bluetooth row; every other case below passes 2, 3 or 4
				// and so hides it.
				setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 1);
				holder.rfLayout.setVisibility(View.GONE);
				holder.gpsLayout.setVisibility(View.GONE);
				holder.batteryLayout.setVisibility(View.VISIBLE);
                setBatteryIcon(holder.batteryIcon, holder.batteryText, dog.currentLocation.command);
				// A moveCount of zero means no movement has been recorded, so speed and distance
				// are hidden instead of shown empty.
				if (dog.moveCount == 0) {
					holder.speedText.setVisibility(View.GONE);
					holder.distanceText.setVisibility(View.GONE);
				} else {
					holder.speedText.setVisibility(View.VISIBLE);
					holder.distanceText.setVisibility(View.VISIBLE);
				}

				break;
			case 2:
				holder.trackText.setVisibility(View.GONE);
				holder.shareText.setVisibility(View.VISIBLE);
				// Subtype 2 falls to the default branch of setBluetoothStatus, so the row is
				// hidden.
				setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 2);
				holder.gpsLayout.setVisibility(View.GONE);
				holder.compassView.setVisibility(View.VISIBLE);
				// Every non-master variant splits on moveCount the same way: zero gives the
				// offline rows, anything else attaches the compass and fills the live rows.
				if (dog.moveCount == 0) {
					showOfflineState(holder);
				} else {
                    addCompassView(holder, dog, currentDog);
				}
				break;

			case 3:
			case 7:
			case 11:
				// Modes 3, 7 and 11 share one body. Mode 7 labels the card as mini, mode 11 uses
				// the other label, and mode 3 hides trackText.
				if (dog.markerMode == 7) {
					holder.trackText.setText(R.string.info_mini);
					holder.trackText.setVisibility(View.VISIBLE);
				} else if (dog.markerMode == 11) {
					holder.trackText.setText(R.string.info_se);
					holder.trackText.setVisibility(View.VISIBLE);
				} else {
					holder.trackText.setVisibility(View.GONE);
				}
				holder.shareText.setVisibility(View.GONE);
				holder.compassView.setVisibility(View.VISIBLE);
				setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 3);
				if (dog.moveCount == 0) {
					holder.gpsLayout.setVisibility(View.GONE);
                    // statusText is dereferenced here, so this mode expects a page inflated from
                    // info_dog_layout.
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.dog_offline);
					showOfflineState(holder);
				} else {
					holder.gpsLayout.setVisibility(View.VISIBLE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    addCompassView(holder, dog, currentDog);
					// mode drives the activity text, and the valid field is passed as the bark
					// flag.
					currCom = dog.currentLocation.mode;
					setDogStatus(currCom, dog.currentLocation.valid, holder.statusText);
					// isStale overrides the signal level, and sequence is used as that level.
					setGpsSignal(dog.isStale, dog.currentLocation.sequence,
							holder.gpsIcon, holder.gpsText);
				}
				break;

			case 4:
			case 8:
			case 12:
				if (dog.markerMode == 8) {
					holder.trackText.setText(R.string.info_mini);
					holder.trackText.setVisibility(View.VISIBLE);
				} else if (dog.markerMode == 12) {
					holder.trackText.setText(R.string.info_se);
					holder.trackText.setVisibility(View.VISIBLE);
				} else {
					holder.trackText.setVisibility(View.GONE);
				}
				// Identical to the 3/7/11 group except that shareText is shown and subtype 4 is
				// passed.
				holder.shareText.setVisibility(View.VISIBLE);
				holder.compassView.setVisibility(View.VISIBLE);
				setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 4);
				if (dog.moveCount == 0) {
					holder.gpsLayout.setVisibility(View.GONE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.dog_offline);
					showOfflineState(holder);
				} else {
					holder.gpsLayout.setVisibility(View.VISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					addCompassView(holder, dog, currentDog);
					currCom = dog.currentLocation.mode;
					setDogStatus(currCom, dog.currentLocation.valid, holder.statusText);
					setGpsSignal(dog.isStale, dog.currentLocation.sequence,
							holder.gpsIcon, holder.gpsText);
				}
				break;
			case 5:
			case 9:
				// Modes 5 and 9 always show trackText with a tracking label, choosing the mini
				// wording for 9.
				if (dog.markerMode == 9) {
					holder.trackText.setText(R.string.info_trx_mini);
				} else {
					holder.trackText.setText(R.string.info_tracking);
				}
				holder.trackText.setVisibility(View.VISIBLE);
				holder.shareText.setVisibility(View.GONE);
				holder.compassView.setVisibility(View.VISIBLE);
				setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 3);
				if (dog.moveCount == 0) {
					holder.gpsLayout.setVisibility(View.GONE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.dog_offline);
					showOfflineState(holder);
				} else {
					holder.gpsLayout.setVisibility(View.VISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					addCompassView(holder, dog, currentDog);
					currCom = dog.currentLocation.mode;
					setDogStatus(currCom, dog.currentLocation.valid, holder.statusText);
					setGpsSignal(dog.isStale, dog.currentLocation.sequence,
							holder.gpsIcon, holder.gpsText);
				}
				break;
			case 6:
			case 10:
				if (dog.markerMode == 10) {
					holder.trackText.setText(R.string.info_trx_mini);
				} else {
					holder.trackText.setText(R.string.info_tracking);
				}
				holder.trackText.setVisibility(View.VISIBLE);
				holder.shareText.setVisibility(View.VISIBLE);
				holder.compassView.setVisibility(View.VISIBLE);
				// Same as 5/9 with shareText shown.
				setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 4);
				if (dog.moveCount == 0) {
					holder.gpsLayout.setVisibility(View.GONE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setText(R.string.dog_offline);
					showOfflineState(holder);
				} else {
					holder.gpsLayout.setVisibility(View.VISIBLE);
					holder.statusText.setVisibility(View.VISIBLE);
					addCompassView(holder, dog, currentDog);
					currCom = dog.currentLocation.mode;
					setDogStatus(currCom, dog.currentLocation.valid, holder.statusText);
					setGpsSignal(dog.isStale, dog.currentLocation.sequence,
							holder.gpsIcon, holder.gpsText);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Shows battery and RF info and adds the compass view
	 * @param holder info window object
	 * @param dog current dog obj..
	 * @param key key of the dog in the tracking data
	 */
	public final void addCompassView(CardHolder holder, DogMarkerTracker dog, int key) {
        // Makes the live rows visible again, undoing showOfflineState, and hides the angle and
        // bearing icons that the offline state shows.
        holder.distanceText.setVisibility(View.VISIBLE);
        holder.speedText.setVisibility(View.VISIBLE);
        holder.batteryLayout.setVisibility(View.VISIBLE);
        setBatteryIcon(holder.batteryIcon, holder.batteryText, dog.currentLocation.command);
        holder.rfLayout.setVisibility(View.VISIBLE);
        setRfSignal(dog.isOffline, dog.currentLocation.rangeIndex,
                holder.rfIcon, holder.rfText);
        holder.angleIcon.setVisibility(View.GONE);
        holder.bearingIcon.setVisibility(View.GONE);
        // Marks the tracker and the matching entry in dataSession.devices as selected, so a later
        // showCompassIfNeeded on this device skips the attach step.
        dog.wasSelected = true;
        try {
            // Any exception from this lookup is printed and binding continues.
            this.dataSession.devices.get(key).wasSelected = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

		if (sensorsEnabled) {
			// The accelerometer and magnetometer are registered at game rate, with the compass
			// view itself as listener.
			holder.compassView.sensorManager.registerListener(holder.compassView,
					holder.compassView.accelerometer, SensorManager.SENSOR_DELAY_GAME);
			holder.compassView.sensorManager.registerListener(holder.compassView,
					holder.compassView.magnetometer, SensorManager.SENSOR_DELAY_GAME);
		}
		// compassDistanceText is set only for non-master layouts, so this method is called only
		// from the non-master modes.
		holder.compassDistanceText.setText(dog.distanceText);
		FrameLayout.LayoutParams comParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
		comParams.gravity = Gravity.CENTER;
		// Centered in compassContainer at its own wrap-content size.
		holder.compassContainer.addView(holder.compassView, comParams);
	}

	/**
	 * Sets battery cap level bases on command index
	 *
	 * @param icon battery cap image
	 * @param text battery cap Text
	 * @param batteryState command index
	 */
	public final void setBatteryIcon(ImageView icon, TextView text, int batteryState) {
		// Cleared first so that a failed match never leaves a previous icon. Examples: 102 shows
		// overvoltage, 103 or -1 shows "-", 101 shows charging, 72 shows "72 %" with the 80 icon,
		// 10 shows "10 %" with the empty icon. Any value not matched, such as 104 or -5, also
		// falls to the empty icon with its number.
		icon.setImageDrawable(null);
		if (batteryState == 102) {
			text.setText(R.string.overvoltage);
			text.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.list_info_ic_battery_over);
		} else if ((batteryState == 103) || (batteryState == -1)) {
			text.setText("-");
			text.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.list_info_ic_battery_calculate);
		} else if (batteryState == 101) {
			text.setText(R.string.charging);
			text.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.list_info_ic_battery_charging);
		} else if ((batteryState > 85) && (batteryState <= 100)) {
			text.setText(batteryState + " %");
			text.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.list_info_ic_battery_100);
		} else if ((batteryState > 60) && (batteryState <= 85)) {
			text.setText(batteryState + " %");
			text.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.list_info_ic_battery_80);
		} else if ((batteryState > 35) && (batteryState <= 60)) {
			text.setText(batteryState + " %");
			text.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.list_info_ic_battery_60);
		} else if ((batteryState > 10) && (batteryState <= 35)) {
			text.setText(batteryState + " %");
			text.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.list_info_ic_battery_40);
		} else {
			text.setText(batteryState + " %");
			text.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.list_info_ic_battery_empty);
		}
	}

	/**
	 * Show \ hide bluetooth unit ui elements
	 *
	 * @param btLayout     Linearlayout for bluetooth status element
	 * @param btIcon       Icon for bluetooth status element
	 * @param btText       Text for bluetooth status element
	 * @param markerSubType unit type
	 */
	public final void setBluetoothStatus(LinearLayout btLayout, ImageView btIcon, TextView btText, int markerSubType) {
		// Only subtype 1 shows the row. Its state comes from the static
		// BTConnectionService.connectionState, and any state other than STATE_CONNECTED, including
		// connecting, shows as disconnected.
		btIcon.setImageDrawable(null);
		switch (markerSubType) {
			case 1:
				btLayout.setVisibility(View.VISIBLE);
				if (BTConnectionService.connectionState == BluetoothProfile.STATE_CONNECTED) {
					btIcon.setImageResource(R.drawable.list_ic_bluetooth_connect);
					btText.setText(R.string.info_bt_connect);

				} else {
					btIcon.setImageResource(R.drawable.list_ic_bluetooth_dis);
					btText.setText(R.string.info_bt_disconnect);
				}
				break;
			default:
				btLayout.setVisibility(View.GONE);
				break;
		}
	}

	public final void setGpsSignal(boolean timeoutLimit, int rssiValue, ImageView gpsIcon, TextView gpsText) {
        // timeoutLimit wins over the level. Otherwise 11 and up is strong, 6 to 10 medium, 1 to 5
        // weak and 0 no signal; for example, 8 gives medium. A negative value clears the icon and
        // leaves the text unchanged.
        gpsIcon.setImageDrawable(null);
		if (timeoutLimit) {
            gpsText.setText(R.string.info_no_signal);
            gpsIcon.setImageResource(R.drawable.list_info_ic_signal_dis);
		} else {
            if (rssiValue >= 11) {
                gpsText.setText(R.string.info_strong);
                gpsIcon.setImageResource(R.drawable.list_info_ic_signal_strong);
            } else if ((rssiValue >= 6) && (rssiValue < 11)) {
                gpsText.setText(R.string.info_medium);
                gpsIcon.setImageResource(R.drawable.list_info_ic_signal_medium);
            } else if ((rssiValue > 0) && (rssiValue < 6)) {
                gpsText.setText(R.string.info_weak);
                gpsIcon.setImageResource(R.drawable.list_info_ic_signal_weak);
            } else if (rssiValue == 0) {
                gpsText.setText(R.string.info_no_signal);
                gpsIcon.setImageResource(R.drawable.list_info_ic_signal_dis);

            }
		}
	}

	/**
	 * Show offline ui for @holder
	 * @param holder info window object
	 */
	public final void showOfflineState(CardHolder holder) {
		// Counterpart of addCompassView for devices with no movement. It does not touch
		// compassContainer or wasSelected.
		holder.angleIcon.setVisibility(View.VISIBLE);
		holder.bearingIcon.setVisibility(View.VISIBLE);
		holder.speedText.setVisibility(View.GONE);
		holder.distanceText.setVisibility(View.GONE);
		holder.batteryLayout.setVisibility(View.GONE);
		holder.rfLayout.setVisibility(View.GONE);
	}

	/**
	 *  Shows battery and RF info; adds the compass view only if the dog is not selected yet
	 *  @param holder info window object
	 * 	@param dog current dog obj..
	 * 	@param currentDog key of the dog displayed in the info window
	 */
	public final void showCompassIfNeeded(CardHolder holder, DogMarkerTracker dog, int currentDog) {
        // Same row updates as addCompassView, but the compass is attached and the sensors
        // registered only the first time a device is shown. A page built by bindItemView has
        // already set wasSelected, so a refresh of it only updates the rows.
        holder.distanceText.setVisibility(View.VISIBLE);
        holder.speedText.setVisibility(View.VISIBLE);
        holder.batteryLayout.setVisibility(View.VISIBLE);
        setBatteryIcon(holder.batteryIcon, holder.batteryText, dog.currentLocation.command);
        holder.rfLayout.setVisibility(View.VISIBLE);
        setRfSignal(dog.isOffline, dog.currentLocation.rangeIndex,
                holder.rfIcon, holder.rfText);
        if (!dog.wasSelected) {
            holder.angleIcon.setVisibility(View.GONE);
            holder.bearingIcon.setVisibility(View.GONE);
            dog.wasSelected = true;
            try {
                // Keeps the shared tracker in dataSession in step with this copy; any lookup
                // failure is printed and ignored.
                this.dataSession.devices.get(currentDog).wasSelected = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

			if (sensorsEnabled) {
				holder.compassView.sensorManager.registerListener(holder.compassView,
						holder.compassView.accelerometer, SensorManager.SENSOR_DELAY_GAME);
				holder.compassView.sensorManager.registerListener(holder.compassView,
						holder.compassView.magnetometer, SensorManager.SENSOR_DELAY_GAME);
			}
			 holder.compassDistanceText.setText(dog.distanceText);
			FrameLayout.LayoutParams comParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
			comParams.gravity = Gravity.CENTER;
			holder.compassContainer.addView(holder.compassView, comParams);

        }
	}

	public final void setRfSignal(boolean isOffline, int rangeIndex, ImageView rfIcon, TextView rfText) {
		// isOffline wins. Otherwise 1 to 17 is strong, 18 to 24 medium, 25 to 29 weak, 30 and
		// above an empty label with the zero-bar icon, and 0 disconnected; for example, 20 gives
		// medium. A negative index clears the icon and leaves the text unchanged.
		rfIcon.setImageDrawable(null);
		if (isOffline) {
			rfText.setText(R.string.info_disconnected);
			rfIcon.setImageResource(R.drawable.list_info_ic_signal_dis);
		} else {
			if ((rangeIndex > 0) && (rangeIndex <= 17)) {
				rfText.setText(R.string.info_strong);
				rfIcon.setImageResource(R.drawable.list_info_ic_signal_strong);
			} else if ((rangeIndex >= 18) && (rangeIndex <= 24)) {
				rfText.setText(R.string.info_medium);
				rfIcon.setImageResource(R.drawable.list_info_ic_signal_medium);
			} else if ((rangeIndex >= 25) && (rangeIndex <= 29)) {
				rfText.setText(R.string.info_weak);
				rfIcon.setImageResource(R.drawable.list_info_ic_signal_weak);
			} else if (rangeIndex >= 30) {
				rfText.setText("");
				rfIcon.setImageResource(R.drawable.list_info_ic_signal_0);
			} else if (rangeIndex == 0) {
				rfText.setText(R.string.info_disconnected);
				rfIcon.setImageResource(R.drawable.list_info_ic_signal_dis);
			}
		}
	}

	/**
	 * Set real time animal activity status
	 *
	 * @param currCom  current command index
	 * @param bark 1 if the animal is barking
	 */
	public final void setDogStatus(int currCom, int bark, TextView tvDogStatus) {
		// STATUS: RUNNING, RESTING, POINTING, TREEING, BARKING
		switch (currCom) {
			// Values 0 to 3 map to resting, running, pointing and treed, each with a barking
			// variant when bark is exactly 1. Any other currCom leaves the text as it was, even
			// though callers have just made it visible.
			case 0:
				if (bark == 1) {
					tvDogStatus.setText(R.string.info_status_resting_bark);
				} else {
					tvDogStatus.setText(R.string.info_status_resting);
				}
				break;
			case 1:
				if (bark == 1) {
					tvDogStatus.setText(R.string.info_status_run_bark);
				} else {
					tvDogStatus.setText(R.string.info_status_run);
				}
				break;
			case 2:
				if (bark == 1) {
					tvDogStatus.setText(R.string.info_status_pointing_bark);
				} else {
					tvDogStatus.setText(R.string.info_status_pointing);
				}
				break;
			case 3:
				if (bark == 1) {
					tvDogStatus.setText(R.string.info_status_treed_bark);
				} else {
					tvDogStatus.setText(R.string.info_status_treed);
				}
				break;
		}
	}

    /**
     * Same null, empty and sorted-copy rule as the constructor. It does not notify the pager;
     * refresh does that.
     */
    public void setDogs(LinkedHashMap<Integer, DogMarkerTracker> dogs) {
        if ((dogs == null) || (dogs.size() == 0)) {
            this.dogs = dogs;
        } else {
            this.dogs = sortDogs(dogs);
        }
    }

    public LinkedHashMap<Integer, DogMarkerTracker> sortDogs(LinkedHashMap<Integer, DogMarkerTracker> dogs) {
        // Entries are copied into a list and sorted with RouteEntryComparator, using sortAscending
        // as read at this moment. Collections.sort is stable, so entries that compare equal keep
        // their prior order.
        List<Map.Entry<Integer, DogMarkerTracker>> list = new LinkedList<Map.Entry<Integer, DogMarkerTracker>>(dogs.entrySet());
        Collections.sort(list, new RouteEntryComparator(sortAscending));

        // Rebuilt as a LinkedHashMap so that iteration, and with it every position lookup, follows
        // the sorted order.
        LinkedHashMap<Integer, DogMarkerTracker> sortedHashMap = new LinkedHashMap<Integer, DogMarkerTracker>();
        for (Map.Entry<Integer, DogMarkerTracker> entry : list) {
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }

    @Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so identity is the whole
		// test.
		return view == object;
	}

    @Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

    /**
     * No pager state is saved or restored, so pages are rebuilt from dogs after recreation.
     */
    @Override
	public Parcelable saveState() {
		return null;
	}
    @Override
    public void startUpdate(View container) {
    }

    /**
     * Returning POSITION_UNCHANGED means notifyDataSetChanged never makes the pager destroy and
     * recreate pages, so a page shows a re-sorted device only after refresh rebinds it.
     */
    @Override
    public int getItemPosition(Object object) {
        // pages are updated in place by refresh
        return POSITION_UNCHANGED;
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_edit:
                intent = new Intent("com.zenvera.btle.action.MOVE_TO_EDIT_ACTIVITY");
                intent.putExtra("currentPosition", -1);
                context.sendBroadcast(intent);
                break;
            case R.id.btn_back:
                ((Activity) context).onBackPressed();
                break;
        }
    }

    /**
     * Does nothing while hidden. An empty cache means no page has been instantiated yet, so only
     * the notification runs.
     */
    public void refresh() {
        if (isShown) {
            if (cachedViews.size() != 0) {
                View view = cachedViews.get(currentPosition);
                // If the pager has not built the current page, it is inflated and bound here the
                // same way instantiateItem does it, using the container saved there.
                if (view == null) {
                    if ((dogs != null) && (dogs.size() != 0)) {
                        int currentDog = (Integer) dogs.keySet().toArray()[currentPosition];
                        DogMarkerTracker dog = dogs.get(currentDog);

                        currentLayoutId = dog.infoLayoutRes;
                        view = inflater.inflate(currentLayoutId, container, false);
                        bindItemView(view, currentPosition);
                        // If addView throws, the page is not cached and the next refresh tries
                        // again.
                        try {
                            ((ViewPager) container).addView(view);
                            cachedViews.put(currentPosition, view);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (dogs.size() != 0) {
                    int position = currentPosition;
                    int currentDog = -1;
                    // If currentPosition is beyond the map, the lookup throws, currentDog stays at
                    // the -1 sentinel, and no rebinding happens.
                    try {
                        currentDog = (Integer) dogs.keySet().toArray()[position];
                    } catch (Exception e) {
                        // no dog at this position
                    }

                    if (currentDog != -1) {
                        DogMarkerTracker dog = dogs.get(currentDog);
                        currentLayoutId = dog.infoLayoutRes;
                        // The new holder builds a fresh CompassView2, which setDogData updates
                        // below before showCompassIfNeeded decides whether to attach it.
                        CardHolder holder = new CardHolder(view, dog, currentLayoutId);
                        holder.toolbar.setBackgroundColor(dog.markerType.color);
                        holder.toolbarTitle.setText(dog.label);
                        holder.editButton.setVisibility(View.VISIBLE);
                        // Listener objects receive the adapter and position instead of capturing
                        // them as in bindItemView.
                        holder.editButton.setOnClickListener(new MoveToEditListener(this, position));
                        holder.backButton.setOnClickListener(new BackButtonListener(this));

                        if (dog.isPaused) {
                            holder.hiddenText.setVisibility(View.VISIBLE);
                        } else {
                            holder.hiddenText.setVisibility(View.GONE);
                        }
                        // Null-checked here because master layouts never set this field.
                        if (holder.compassDistanceText != null) {
                            holder.compassDistanceText.setText(dog.distanceText);
                        }
                        holder.distanceText.setText(dog.totalDistanceText);
                        holder.speedText.setText(
                                AppUtils.formatSpeed(dog.currentLocation.speed, (displayMode == 0),
                                        dataSession.lengthUnit == 0));
                        holder.rateText.setText(dog.sampleRate + " "
                                + context.getString(R.string.seconds));

                        String id = dog.typeIndex + "-" + dog.trackingType;
                        holder.idText.setText(id);

                        int currCom;

                        // Same variants as bindItemView, except that the live path feeds the
                        // tracker to the compass with setDogData and attaches it only once,
                        // through showCompassIfNeeded.
                        switch (dog.markerMode) {
                            case 1:
                                holder.masterLogo.setColorFilter(dog.markerType.color, PorterDuff.Mode.SRC_IN);
                                setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 1);
                                holder.rfLayout.setVisibility(View.GONE);
                                holder.gpsLayout.setVisibility(View.GONE);
                                holder.batteryLayout.setVisibility(View.VISIBLE);
                                setBatteryIcon(holder.batteryIcon, holder.batteryText, dog.currentLocation.command);
                                if (dog.moveCount == 0) {
                                    holder.speedText.setVisibility(View.GONE);
                                    holder.distanceText.setVisibility(View.GONE);
                                } else {
                                    holder.speedText.setVisibility(View.VISIBLE);
                                    holder.distanceText.setVisibility(View.VISIBLE);
                                }

                                break;
                            case 2:
                                holder.trackText.setVisibility(View.GONE);
                                holder.shareText.setVisibility(View.VISIBLE);
                                setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 2);
                                holder.gpsLayout.setVisibility(View.GONE);
                                holder.compassView.setVisibility(View.VISIBLE);
                                if (dog.moveCount == 0) {
                                    showOfflineState(holder);
                                } else {
                                    holder.compassView.setDogData(dog);
                                    // Attaches only if wasSelected is still false; otherwise only
                                    // the rows change.
                                    showCompassIfNeeded(holder, dog, currentDog);
                                }
                                break;

                            case 3:
                            case 7:
                            case 11:
                                if (dog.markerMode == 7) {
                                    holder.trackText.setText(R.string.info_mini);
                                    holder.trackText.setVisibility(View.VISIBLE);
                                } else if (dog.markerMode == 11) {
                                    holder.trackText.setText(R.string.info_se);
                                    holder.trackText.setVisibility(View.VISIBLE);
                                } else {
                                    holder.trackText.setVisibility(View.GONE);
                                }
                                holder.shareText.setVisibility(View.GONE);
                                holder.compassView.setVisibility(View.VISIBLE);
                                setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 3);
                                if (dog.moveCount == 0) {
                                    holder.gpsLayout.setVisibility(View.GONE);
                                    holder.statusText.setVisibility(View.VISIBLE);
                                    holder.statusText.setText(R.string.dog_offline);
                                    showOfflineState(holder);
                                } else {
                                    holder.compassView.setDogData(dog);
                                    holder.gpsLayout.setVisibility(View.VISIBLE);
                                    holder.statusText.setVisibility(View.VISIBLE);
                                    showCompassIfNeeded(holder, dog, currentDog);
                                    currCom = dog.currentLocation.mode;
                                    setDogStatus(currCom, dog.currentLocation.valid, holder.statusText);
                                    setGpsSignal(dog.isStale, dog.currentLocation.sequence,
                                            holder.gpsIcon, holder.gpsText);
                                }
                                break;

                            case 4:
                            case 8:
                            case 12:
                                if (dog.markerMode == 8) {
                                    holder.trackText.setText(R.string.info_mini);
                                    holder.trackText.setVisibility(View.VISIBLE);
                                } else if (dog.markerMode == 12) {
                                    holder.trackText.setText(R.string.info_se);
                                    holder.trackText.setVisibility(View.VISIBLE);
                                } else {
                                    holder.trackText.setVisibility(View.GONE);
                                }
                                holder.shareText.setVisibility(View.VISIBLE);
                                setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 4);
                                holder.compassView.setVisibility(View.VISIBLE);
                                if (dog.moveCount == 0) {
                                    holder.gpsLayout.setVisibility(View.GONE);
                                    holder.statusText.setVisibility(View.VISIBLE);
                                    holder.statusText.setText(R.string.dog_offline);
                                    showOfflineState(holder);
                                } else {
                                    holder.compassView.setDogData(dog);
                                    holder.gpsLayout.setVisibility(View.VISIBLE);
                                    holder.statusText.setVisibility(View.VISIBLE);
                                    showCompassIfNeeded(holder, dog, currentDog);
                                    currCom = dog.currentLocation.mode;
                                    setDogStatus(currCom, dog.currentLocation.valid, holder.statusText);
                                    setGpsSignal(dog.isStale, dog.currentLocation.sequence,
                                            holder.gpsIcon, holder.gpsText);
                                }
                                break;
                            case 5:
                            case 9:
                                if (dog.markerMode == 9) {
                                    holder.trackText.setText(R.string.info_trx_mini);
                                } else {
                                    holder.trackText.setText(R.string.info_tracking);
                                }
                                holder.trackText.setVisibility(View.VISIBLE);
                                holder.shareText.setVisibility(View.GONE);
                                holder.compassView.setVisibility(View.VISIBLE);
                                setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 3);
                                if (dog.moveCount == 0) {
                                    holder.gpsLayout.setVisibility(View.GONE);
                                    holder.statusText.setVisibility(View.VISIBLE);
                                    holder.statusText.setText(R.string.dog_offline);
                                    showOfflineState(holder);
                                } else {
                                    holder.compassView.setDogData(dog);
                                    holder.gpsLayout.setVisibility(View.VISIBLE);
                                    holder.statusText.setVisibility(View.VISIBLE);
                                    showCompassIfNeeded(holder, dog, currentDog);
                                    currCom = dog.currentLocation.mode;
                                    setDogStatus(currCom, dog.currentLocation.valid, holder.statusText);
                                    setGpsSignal(dog.isStale, dog.currentLocation.sequence,
                                            holder.gpsIcon, holder.gpsText);
                                }
                                break;
                            case 6:
                            case 10:
                                if (dog.markerMode == 10) {
                                    holder.trackText.setText(R.string.info_trx_mini);
                                } else {
                                    holder.trackText.setText(R.string.info_tracking);
                                }
                                holder.trackText.setVisibility(View.VISIBLE);
                                holder.shareText.setVisibility(View.VISIBLE);
                                setBluetoothStatus(holder.btLayout, holder.btIcon, holder.btText, 4);
                                holder.compassView.setVisibility(View.VISIBLE);
                                if (dog.moveCount == 0) {
                                    holder.gpsLayout.setVisibility(View.GONE);
                                    holder.statusText.setVisibility(View.VISIBLE);
                                    holder.statusText.setText(R.string.dog_offline);
                                    showOfflineState(holder);
                                } else {
                                    holder.compassView.setDogData(dog);
                                    holder.gpsLayout.setVisibility(View.VISIBLE);
                                    holder.statusText.setVisibility(View.VISIBLE);
                                    showCompassIfNeeded(holder, dog, currentDog);
                                    currCom = dog.currentLocation.mode;
                                    setDogStatus(currCom, dog.currentLocation.valid, holder.statusText);
                                    setGpsSignal(dog.isStale, dog.currentLocation.sequence,
                                            holder.gpsIcon, holder.gpsText);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Runs whenever isShown is true, even when nothing was rebound; because of
            // POSITION_UNCHANGED it mainly makes the pager recheck getCount.
            super.notifyDataSetChanged();
        }
    }
}
