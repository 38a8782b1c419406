/*
 * Runs the app's settings screen on the platform PreferenceActivity. onCreate loads the preference
 * XML, looks up the summary screens, builds the sound and object choice dialogs and binds
 * BTConnectionService. prefListener then reacts to each stored change: it broadcasts an action,
 * updates static or singleton state in TrackingController and AddressFormatter, and rebuilds
 * summaries. Summaries are built from other summaries: an alert summary reads the sound and object
 * screens' summaries, and the range summary reads the range-number summary. So the inner summaries
 * must be set before the outer ones, which is why onCreate fills them before onResume rebuilds the
 * alert summaries. The sound and object dialogs share soundKey/soundValue and
 * objectKey/objectValue. A click listener sets the key first, and the dialog's OK button then
 * writes that key.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.dialog.PreferencesHolder;

import app.ui.AlertSelectListener;
import app.ui.DismissClickListener;
import app.ui.PttKeyListener;
import app.ui.PreferenceUtil;
import app.ui.SettingsBackClickListener;
import app.ui.SettingsSoundStartListener;
import app.ui.SettingsSoundStartListener2;
import app.ui.SettingsSoundStartListener3;
import app.ui.SettingsSoundStartListener4;
import app.ui.SoundLoadListener;
import app.ui.SoundSelectListener;
import app.ui.SoundSettingsClickListener;

import app.adapter.DogInfoPagerAdapter;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.customview.ListPreferenceCompat;
import com.zenvera.gspathfinder.customview.SeekBarPreference;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.maps.GoogleMap;

import java.util.LinkedHashMap;

import app.map.MapFragment;

import app.model.DogMarkerTracker;

import app.map2.TrackingController;
import app.map2.AddressFormatter;
import app.map2.ProximityController;

public class SettingsActivity extends PreferenceActivity implements View.OnClickListener {

	/**
	 * Navigation-click handler for the toolbar that onPreferenceTreeClick adds to a nested
	 * screen's dialog; clicking back closes that dialog.
	 */
	public static class ToolbarDismissListener implements View.OnClickListener {
		public final Dialog dialog;

		public ToolbarDismissListener(Dialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	/**
	 * Cancel-button handler shared by the sound and object dialogs. It only closes the dialog, so
	 * nothing is written to preferences.
	 */
	public static class DialogDismissListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	public static final int noneValue = 0;

	public Toolbar toolbar;

	/**
	 * Stays null until onServiceConnected runs; syncCompetitionMode calls setCompetition on it
	 * when the connection state is 2 and logging is enabled.
	 */
	public BTConnectionService service = null;
	public boolean bound = false;

	/**
	 * Created in onCreate, with its language chosen in the init callback; playSound speaks through
	 * it for choice "1", and onDestroy stops and shuts it down.
	 */
	public TextToSpeech tts = null;

	/**
	 * Built lazily the first time voice playback finds the music stream at zero volume, then
	 * reused for later calls.
	 */
	public AlertDialog.Builder alarmDialog;

	/**
	 * Built in onCreate with alarm usage; each melody choice loads a sample into it, and onDestroy
	 * releases it.
	 */
	public SoundPool soundPool;

	/**
	 * Its preferences field is where the sensitivity value is written as a string and read back in
	 * onCreate.
	 */
	public PreferencesHolder prefsHelper;

	// Alert summary screens
	public PreferenceScreen runAlertScreen;
	public PreferenceScreen pointAlertScreen;
	public PreferenceScreen treedAlertScreen;
	public PreferenceScreen barkAlertScreen;
	public PreferenceScreen geofenceAlarmScreen;
	public PreferenceScreen rangeAlarmScreen;

	public ArrayAdapter<String> soundAdapter;
	/**
	 * Built once in onCreate with its title and buttons; showSoundDialog replaces the choice list
	 * and checked item on each open.
	 */
	public AlertDialog.Builder soundDialog;

	public ArrayAdapter<String> objectAdapter;
	public AlertDialog.Builder objectDialog;

	/**
	 * Each sound or object screen acts as a button that opens a choice dialog. Its summary is set
	 * by updateSoundSummary or updateObjectSummary, and updateAlertSummary later looks it up by
	 * key and copies it.
	 */
	public PreferenceScreen runSoundScreen;
	public PreferenceScreen runObjectScreen;
	public PreferenceScreen pointSoundScreen;
	public PreferenceScreen pointObjectScreen;
	public PreferenceScreen treedSoundScreen;
	public PreferenceScreen treedObjectScreen;
	public PreferenceScreen barkSoundScreen;
	public PreferenceScreen barkObjectScreen;
	public PreferenceScreen geofenceSoundScreen;
	public PreferenceScreen rangeSoundScreen;
	/**
	 * Shows the paired text whenever a "hunter" string is stored; it is set in onCreate and again
	 * in onResume, so it catches pairing changes made on other screens.
	 */
	public PreferenceScreen pairedScreen;

	public PreferenceScreen shakeControlScreen;

	public SwitchPreference pttPreference;
	public SwitchPreference competitionPreference;

	/**
	 * When "shakeControl" changes, this list's summary is copied onto shakeControlScreen, so the
	 * parent row shows the chosen mode.
	 */
	public ListPreferenceCompat shakeControlPreference;

	/**
	 * Seek-bar progress is zero-based while the stored value is one-based. A stored "40" gives
	 * progress 39, and progress 0 is stored back as "1".
	 */
	public SeekBarPreference sensitivityPreference;
	public int sensitivityIndex;
	public String sensitivityValue;
	/**
	 * Its summary, such as "50" plus the unit text, is the first part of the range alarm summary
	 * built by updateRangeSummary.
	 */
	public EditTextPreference rangeNumberPreference;

	/**
	 * Plays a preview of a sound choice. "1" speaks msg through text-to-speech. "2" to "6" load
	 * melody1 to melody5 into the SoundPool. Any other value, including "0", does nothing.
	 */
	public static void playSound(final SettingsActivity activity, final String value, final String msg)
	{
		switch (value) {
			case "1":
				try {
					AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
					// At zero music volume, a dialog offering the sound settings is shown, but the
					// speak call below still runs.
					if (volume == 0) {
						if (activity.alarmDialog == null) {
							activity.alarmDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog);
							activity.alarmDialog.setTitle(R.string.dialog_alarm_title);
							activity.alarmDialog.setMessage(R.string.dialog_alarm_set_text);
							activity.alarmDialog.setPositiveButton("Settings", new SoundSettingsClickListener(activity));
							activity.alarmDialog.setNegativeButton("Cancel", new DismissClickListener(activity));
						}
						activity.alarmDialog.show();
					}
					// QUEUE_FLUSH drops any utterance still queued, so repeated previews do not
					// stack up.
					activity.tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case "2":
				// load returns a sample id at once, but the sample cannot play until loading
				// completes, so the id is handed to the load-complete listener. A SoundPool holds
				// one such listener, so each call replaces the one set before.
				int soundValue2 = activity.soundPool.load(activity, R.raw.melody1, 1);
				activity.soundPool.setOnLoadCompleteListener(new SoundLoadListener(activity, soundValue2));
				break;
			case "3":
				int soundValue3 = activity.soundPool.load(activity, R.raw.melody2, 1);
				activity.soundPool.setOnLoadCompleteListener(new SettingsSoundStartListener(activity, soundValue3));
				break;
			case "4":
				int soundValue4 = activity.soundPool.load(activity, R.raw.melody3, 1);
				activity.soundPool.setOnLoadCompleteListener(new SettingsSoundStartListener2(activity, soundValue4));
				break;
			case "5":
				int soundValue5 = activity.soundPool.load(activity, R.raw.melody4, 1);
				activity.soundPool.setOnLoadCompleteListener(new SettingsSoundStartListener3(activity, soundValue5));
				break;
			case "6":
				int soundValue6 = activity.soundPool.load(activity, R.raw.melody5, 1);
				activity.soundPool.setOnLoadCompleteListener(new SettingsSoundStartListener4(activity, soundValue6));
				break;
			default:
				break;
		}
	}


	public SharedPreferences prefs;

	public PreferenceScreen collarStatusScreen;

	/**
	 * Syncs the competition switch with the service and other receivers before the screen closes.
	 */
	@Override
	public void onBackPressed() {
		syncCompetitionMode();
		super.onBackPressed();
	}

	/**
	 * Set in onCreate from ProximityController.create, and null-checked wherever it is used.
	 */
	public ProximityController proximityHelper = null;

	/**
	 * Handles every change to the default shared preferences. It is registered in onCreate and
	 * unregistered in onDestroy. Most cases rebroadcast the new value under an action name, using
	 * the preference key as the extra name. Others push the value into TrackingController or
	 * AddressFormatter statics and then rebuild the affected summaries.
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@SuppressWarnings("ConstantConditions")
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			switch (key) {
				case "fitbound":
					boolean useFitbound = prefs.getBoolean(key, true);
					Intent fitboundIntent = new Intent("com.zenvera.btle.action.USE_FITBOUND");
					fitboundIntent.putExtra(key, useFitbound);
					sendBroadcast(fitboundIntent);
					break;
				case "proximitySensor":
					boolean useProximitySensor = prefs.getBoolean(key, false);
					Intent proximitySensorIntent = new Intent("com.zenvera.btle.action.USE_PROXIMITY_SENSOR");
					proximitySensorIntent.putExtra(key, useProximitySensor);
					sendBroadcast(proximitySensorIntent);
					break;
				case "ptt":
					boolean pttMode = prefs.getBoolean(key, true);
					Intent pttIntent = new Intent("com.zenvera.btle.action.PTT_USING_SET");
					pttIntent.putExtra(key, pttMode);
					sendBroadcast(pttIntent);
					break;
				case  "length":
				{
					// Unit 1 means yards and formats distances in that unit; any other value uses
					// meters, as in getRangeUnit.
					int unit = PreferenceUtil.getIntPref(prefs, key, "0");
					TrackingController helper = TrackingController.getInstance(SettingsActivity.this);
					helper.lengthUnit = unit;
					LinkedHashMap<Integer, DogMarkerTracker> dogs = helper.devices;
					if (dogs != null && dogs.size() != 0) {
						// Each tracked dog's segment and total distance texts are reformatted in
						// the new unit, and its marker view is redrawn.
						for (Integer dogId : helper.devices.keySet()) {
							int id = dogId;
							DogMarkerTracker dog = helper.devices.get(id);
							GoogleMap map = MapFragment.map;
							dog.distanceText = AppUtils.formatDistance(dog.segmentDistance, unit == 1);
							dog.totalDistanceText = AppUtils.formatDistance(dog.totalLegDistance, unit == 1);
							dog.refreshMarkerView();
						}
					}
					// The status and dog-list adapters are refreshed, and a list-update broadcast
					// is sent, even when no dogs are tracked.
					helper.statusAdapter.setDogs(helper.devices);
					helper.statusAdapter.refresh();
					helper.doglistAdapter.updateData(helper.devices);
					helper.doglistAdapter.refreshItems(helper.devices);
					Intent dogListIntent = new Intent("com.zenvera.btle.action.UPDATE_DOG_LIST");
					dogListIntent.putExtra("dogId", -1);
					helper.context.sendBroadcast(dogListIntent);
					// The stored range is converted with 0.9144 when the unit is yards and
					// truncated. For example, 50 yards gives 45.72, so alertRange becomes 45; in
					// meters, 50 stays 50.
					int rangeNumber = PreferenceUtil.getIntPref(helper.prefs, "range_number", "50");
					if (unit == 1) {
						AddressFormatter.alertRange = (int) (rangeNumber * 0.9144);
					} else {
						AddressFormatter.alertRange = rangeNumber;
					}

					// The unit label has changed, so the range-number summary is rebuilt first;
					// the range alarm summary then copies it.
					String prefNum = prefs.getString("range_number", "50");
					rangeNumberPreference.setSummary(prefNum + " " + getRangeUnit());
					updateRangeSummary(rangeAlarmScreen, "range_alert", "rangeAlarmWhen", rangeNumberPreference);
					break;
				}
				case  "speed":
				{
					// Stored as the speed unit on the tracker and, when the status pager exists,
					// as its display mode.
					int unit = PreferenceUtil.getIntPref(prefs, key, "0");
					TrackingController helper = TrackingController.getInstance(SettingsActivity.this);
					helper.speedUnit = unit;
					DogInfoPagerAdapter pagerAdapter = helper.statusAdapter;
					if (pagerAdapter != null) {
						pagerAdapter.displayMode = unit;
					}
					break;
				}
				case  "gpsDataLimit":
				{
					// The default "4" is stored as the tracker's time limit and broadcast
					// unchanged.
					int number = PreferenceUtil.getIntPref(prefs, key, "4");
					TrackingController helper = TrackingController.getInstance(SettingsActivity.this);
					helper.timeLimit = number;
					Intent gpsDataLimitIntent = new Intent("com.zenvera.btle.action.GPS_DATA_LIMIT");
					gpsDataLimitIntent.putExtra(key, number);
					sendBroadcast(gpsDataLimitIntent);
					break;
				}
				case "lowBattery":
					int batLow = PreferenceUtil.getIntPref(prefs, key, "1");
					Intent lowBatIntent = new Intent("com.zenvera.btle.action.LOW_BATTERY");
					lowBatIntent.putExtra(key, batLow);
					sendBroadcast(lowBatIntent);
					break;
				case "mapdata":
					boolean mapData = prefs.getBoolean(key, false);
					Intent mapDataIntent = new Intent("com.zenvera.btle.action.USE_MAP_DATA_MODE");
					mapDataIntent.putExtra(key, mapData);
					sendBroadcast(mapDataIntent);
					break;
				case "sensitivity":
					// The seek bar's zero-based progress becomes the one-based stored string. For
					// example, progress 9 is saved as "10" with a synchronous commit, and then the
					// summary is cleared and the bar re-set to the same index.
					sensitivityIndex = sensitivityPreference.progress;
					sensitivityValue = String.valueOf(sensitivityIndex + 1);
					SharedPreferences.Editor sensitivityEditor = prefsHelper.preferences.edit();
					sensitivityEditor.putString(key, sensitivityValue);
					sensitivityEditor.commit();
					sensitivityPreference.setSummary("");
					sensitivityPreference.setProgress(sensitivityIndex);
					break;
				case "shakeControl":
					// The mode is read as an int so that it can be sent as an int extra. The
					// parent screen takes the list's summary, and its root adapter is told to
					// redraw.
					String shakeModeValue = PreferenceUtil.getIntPref(prefs, key, "0") + "";
					String shakeModeSummary = (String) shakeControlPreference.getSummary();
					shakeControlScreen.setSummary(shakeModeSummary);
					((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
					Intent shakeIntent = new Intent("com.zenvera.btle.action.SHAKE_CONTROL_MODE");
					shakeIntent.putExtra(key, Integer.parseInt(shakeModeValue));
					sendBroadcast(shakeIntent);
					break;
				// Collar Status
				case "run_allowAlerts":
					// There is no break after this call, so a change to an allow-alerts key also
					// updates the collar summary and then falls through to rebuild that status's
					// alert summary. The sound, popup and vibrate keys rebuild only the alert
					// summary. The point, treed and bark blocks below follow the same pattern.
					updateCollarSummary(collarStatusScreen, key, "point_allowAlerts", "treed_allowAlerts", "bark_allowAlerts");
				case "run_sound":
				case "run_popupMessage":
				case "run_vibrate":
					updateAlertSummary(runAlertScreen, "run_allowAlerts", "run_object", "run_popupMessage", "run_vibrate", "run_sound");
					break;
				case "point_allowAlerts":
					updateCollarSummary(collarStatusScreen, "run_allowAlerts", key, "treed_allowAlerts", "bark_allowAlerts");
				case "point_sound":
				case "point_popupMessage":
				case "point_vibrate":
					updateAlertSummary(pointAlertScreen, "point_allowAlerts", "point_object", "point_popupMessage", "point_vibrate", "point_sound");
					break;
				case "treed_allowAlerts":
					updateCollarSummary(collarStatusScreen, "run_allowAlerts", "point_allowAlerts", key, "bark_allowAlerts");
				case "treed_sound":
				case "treed_popupMessage":
				case "treed_vibrate":
					updateAlertSummary(treedAlertScreen, "treed_allowAlerts", "treed_object", "treed_popupMessage", "treed_vibrate", "treed_sound");
					break;
				case "bark_allowAlerts":
					updateCollarSummary(collarStatusScreen, "run_allowAlerts", "point_allowAlerts", "treed_allowAlerts", key);
				case "bark_sound":
				case "bark_popupMessage":
				case "bark_vibrate":
					updateAlertSummary(barkAlertScreen, "bark_allowAlerts", "bark_object", "bark_popupMessage", "bark_vibrate", "bark_sound");
					break;
				// GeofenceAlarm
				case "geofence_alert":
				// When the alert is on, "geofenceAlarmWhen" 2 enables entering only, 3 enables
				// exiting only, and any other value enables both; when it is off, both flags are
				// cleared.
				case "geofenceAlarmWhen":
					if (prefs.getBoolean("geofence_alert", true)) {
						int fenceAlarmValue = PreferenceUtil.getIntPref(prefs, "geofenceAlarmWhen", "1");
						switch (fenceAlarmValue) {
							case 2:
								AddressFormatter.geofenceAlertIn = true;
								AddressFormatter.geofenceAlertOut = false;
								break;
							case 3:
								AddressFormatter.geofenceAlertIn = false;
								AddressFormatter.geofenceAlertOut = true;
								break;
							default:
								AddressFormatter.geofenceAlertIn = true;
								AddressFormatter.geofenceAlertOut = true;
						}
					} else {
						AddressFormatter.geofenceAlertIn = false;
						AddressFormatter.geofenceAlertOut = false;
					}
					updateGeofenceSummary(geofenceAlarmScreen, "geofence_alert", "geofenceAlarmWhen");
					break;
					// RangeAlarm
				case "range_alert":
				case "rangeAlarmWhen":
					// Uses the same 2/3/other mapping as the geofence case, but on the range
					// flags; the alert defaults to off when "range_alert" has never been stored.
					if (prefs.getBoolean("range_alert", false)) {
						int rangeAlarmValue = PreferenceUtil.getIntPref(prefs, "rangeAlarmWhen", "1");
						switch (rangeAlarmValue) {
							case 2:
								AddressFormatter.rangeAlertIn = true;
								AddressFormatter.rangeAlertOut = false;
								break;
							case 3:
								AddressFormatter.rangeAlertIn = false;
								AddressFormatter.rangeAlertOut = true;
								break;
							default:
								AddressFormatter.rangeAlertIn = true;
								AddressFormatter.rangeAlertOut = true;
						}
					} else {
						AddressFormatter.rangeAlertIn = false;
						AddressFormatter.rangeAlertOut = false;
					}
					updateRangeSummary(rangeAlarmScreen, "range_alert", "rangeAlarmWhen", rangeNumberPreference);
					break;
				case "volumeButton":
					int volumeMode = PreferenceUtil.getIntPref(prefs, key, "1");
					Intent volumeButtonIntent = new Intent("com.zenvera.btle.action.VOLUME_BTN_MODE");
					volumeButtonIntent.putExtra(key, volumeMode);
					sendBroadcast(volumeButtonIntent);
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Length mode 0 returns the meter text and any other value returns the yard text; this unit
	 * text is added after the range number in its summary.
	 */
	public final String getRangeUnit()
	{
		int lengthMode = PreferenceUtil.getIntPref(prefs, "length", "0");
		String unitText = null;
		if (lengthMode == 0) {
			unitText = getString(R.string.range_meter);
		} else {
			unitText = getString(R.string.range_yard);
		}
		return unitText;
	}
	/**
	 * Value 0 shows the one-select text, and any other value shows the all-select text.
	 */
	public final void updateObjectSummary(int value, PreferenceScreen screen)
	{
		if (value == 0) {
			screen.setSummary(getString(R.string.alert_one_select));
		} else {
			screen.setSummary(getString(R.string.alert_all_select));
		}
	}
	/**
	 * Builds a summary such as "object, popup, vibrate, sound" from three stored flags and the
	 * current summaries of the object and sound screens, so those screens must already have
	 * summaries. For example, allow on, popup on, vibrate off and sound "Voice" give "object,
	 * popup text, Voice". When allow is off, only the off text is shown.
	 */
	public final void updateAlertSummary(PreferenceScreen screen, String allowAlerts, String object, String popupMessage, String vibrate, String sound)
	{
		boolean allow = prefs.getBoolean(allowAlerts, true);
		boolean popup = prefs.getBoolean(popupMessage, true);
		boolean vibr = prefs.getBoolean(vibrate, true);
		PreferenceScreen soundScreen = (PreferenceScreen) findPreference(sound);
		String soundSummary = (String) soundScreen.getSummary();
		PreferenceScreen objectScreen = (PreferenceScreen) findPreference(object);
		String objectSummary = (String) objectScreen.getSummary();
		String summary = "";

		if (allow) {
			summary = "" + objectSummary;
			// Once anything has been added, a separator is added after each part, so the sound
			// summary always ends the list.
			if (summary.length() != 0) {
				summary = summary + ", ";
			}
			if (popup) {
				summary += getString(R.string.alert_popup);
				if (summary.length() != 0) {
					summary = summary + ", ";
				}
			}
			if (vibr) {
				summary += getString(R.string.alert_vibrate);
				if (summary.length() != 0) {
					summary = summary + ", ";
				}
			}
			summary += soundSummary;
		} else {
			summary = getString(R.string.alert_off);
		}

		screen.setSummary(summary);
		// Nested screens cache their own list adapters, so the whole tree is notified to show the
		// new summary.
		refreshPreferenceTree(getPreferenceScreen());

	}
	/**
	 * Lists the statuses whose allow-alerts flag is on, with run and point defaulting to off and
	 * treed and bark to on. With nothing stored, the summary is the treed and bark texts joined by
	 * ", ". With all four flags off, it is the off text.
	 */
	public final void updateCollarSummary(PreferenceScreen screen, String run, String point, String treed, String bark)
	{
		boolean isRun = prefs.getBoolean(run, false);
		boolean isPoint = prefs.getBoolean(point, false);
		boolean isTreed = prefs.getBoolean(treed, true);
		boolean isBark = prefs.getBoolean(bark, true);
		String summary = "";

		if (isRun || isPoint || isTreed || isBark) {
			if (isRun) {
				summary = getString(R.string.info_status_run);
			}
			if (isPoint) {
				if (summary.length() != 0) {
					summary = summary + ", ";
				}
				summary += getString(R.string.info_status_pointing);
			}
			if (isTreed) {
				if (summary.length() != 0) {
					summary = summary + ", ";
				}
				summary += getString(R.string.info_status_treed);
			}
			if (isBark) {
				if (summary.length() != 0) {
					summary = summary + ", ";
				}
				summary += getString(R.string.info_status_bark);
			}
		} else {
			summary = getString(R.string.alert_off);
		}

		screen.setSummary(summary);

		refreshPreferenceTree(getPreferenceScreen());

	}
	/**
	 * Acts only when the switch differs from MainActivity2.catMode being 1. If catMode is 1 and
	 * the switch is off, it broadcasts competition 0; if catMode is not 1 and the switch is on, it
	 * broadcasts 1. The service is also told only when connectionState is 2 and logging is
	 * enabled, and logging is cleared first.
	 */
	public final void syncCompetitionMode() {
		int catMode = MainActivity2.catMode;
		if (catMode == 1) {
			if (!competitionPreference.isChecked()) {
				if (BTConnectionService.connectionState == 2) {
					if (TrackingController.enableLogging) {
						TrackingController.enableLogging = false;
						service.setCompetition(false);
					}
				}
				Intent competitionIntent = new Intent("com.zenvera.btle.action.USE_COMPETITION_MODE");
				competitionIntent.putExtra("competition", 0);
				sendBroadcast(competitionIntent);
			}
		} else {
			if (competitionPreference.isChecked()) {
				if (BTConnectionService.connectionState == 2) {
					if (TrackingController.enableLogging) {
						TrackingController.enableLogging = false;
						service.setCompetition(true);
					}
				}
				Intent competitionIntent2 = new Intent("com.zenvera.btle.action.USE_COMPETITION_MODE");
				competitionIntent2.putExtra("competition", 1);
				sendBroadcast(competitionIntent2);
			}
		}
	}
	/**
	 * Uses the same 2/3/other mapping on "geofenceAlarmWhen" as the prefListener case, so the text
	 * matches the flags set there.
	 */
	public final void updateGeofenceSummary(PreferenceScreen screen, String alert, String geofenceWhen)
	{
		boolean alertMode = prefs.getBoolean(alert, true);
		int alertValue = PreferenceUtil.getIntPref(prefs, geofenceWhen, "1");
		String summary = "";

		if (alertMode) {
			switch (alertValue) {
				case 2:
					summary = getString(R.string.when_entering_fence);
					break;
				case 3:
					summary = getString(R.string.when_exiting_fence);
					break;
				default:
					summary = getString(R.string.both_entering_and_exiting);
					break;
			}
		} else {
			summary = getString(R.string.alert_off);
		}

		screen.setSummary(summary);

		refreshPreferenceTree(getPreferenceScreen());

	}
	/**
	 * Starts with the range-number summary, for example "50 m, " followed by the entering, exiting
	 * or both text. The range-number summary must therefore be set before this runs.
	 */
	public final void updateRangeSummary(PreferenceScreen screen, String alert, String rangeWhen, EditTextPreference textPreference)
	{
		boolean alertMode = prefs.getBoolean(alert, true);
		int alertValue = PreferenceUtil.getIntPref(prefs, rangeWhen, "1");

		String summary = "";

		if (alertMode) {
			summary = textPreference.getSummary().toString() + ", ";
			switch (alertValue) {
				case 2:
					summary += getString(R.string.when_entering_fence);
					break;
				case 3:
					summary += getString(R.string.when_exiting_fence);
					break;
				default:
					summary += getString(R.string.both_entering_and_exiting);
					break;
			}
		} else {
			summary = getString(R.string.alert_off);
		}

		screen.setSummary(summary);

		refreshPreferenceTree(getPreferenceScreen());

	}
	/**
	 * Maps the stored sound index to its label: 0 is none, 1 is voice, 2 to 6 are melodies 1 to 5,
	 * and any other value falls back to voice. This matches the numbering that playSound uses.
	 */
	public final void updateSoundSummary(int value, PreferenceScreen screen)
	{
		switch (value) {
			case 0:
				screen.setSummary(R.string.none);
				break;
			case 1:
				screen.setSummary(R.string.alert_voice);
				break;
			case 2:
				screen.setSummary(R.string.melody_1);
				break;
			case 3:
				screen.setSummary(R.string.melody_2);
				break;
			case 4:
				screen.setSummary(R.string.melody_3);
				break;
			case 5:
				screen.setSummary(R.string.melody_4);
				break;
			case 6:
				screen.setSummary(R.string.melody_5);
				break;
			default:
				screen.setSummary(R.string.alert_voice);
				break;
		}
		refreshPreferenceTree(getPreferenceScreen());
	}
	/**
	 * Walks the group depth-first and notifies the root adapter of every PreferenceScreen it
	 * meets, so summaries change on whichever nested screen is on display.
	 */
	public final void refreshPreferenceTree(PreferenceGroup group)
	{
		if (group instanceof PreferenceScreen) {
			PreferenceScreen screen = (PreferenceScreen) group;
			((BaseAdapter)screen.getRootAdapter()).notifyDataSetChanged();
		}

		for (int i=0; i<group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			if (pref instanceof PreferenceGroup) {
				refreshPreferenceTree((PreferenceGroup) pref);
			}
		}
	}

	/**
	 * Preselects the stored index, which defaults to 1, and copies it into soundValue. OK then
	 * commits whatever soundValue holds when it is pressed, which is the stored choice unless the
	 * selection listener has changed it.
	 */
	public static void showSoundDialog(final SettingsActivity activity, String key)
	{
		int index = PreferenceUtil.getIntPref(activity.prefs, key, "1");
		activity.soundValue = String.valueOf(index);
		activity.soundDialog.setSingleChoiceItems(activity.getResources().getStringArray(R.array.sound), index, new SoundSelectListener(activity));
		activity.soundDialog.show();
	}
	/**
	 * The stored string is parsed into the checked index, and objectValue starts as that value, so
	 * OK without a new pick writes it back unchanged.
	 */
	public static void showObjectDialog(final SettingsActivity activity, String key, String def)
	{
		String value = activity.prefs.getString(key, def);
		activity.objectValue = value;
		int index = Integer.valueOf(activity.objectValue);
		activity.objectDialog.setSingleChoiceItems(activity.getResources().getStringArray(R.array.alert_object), index, new AlertSelectListener(activity));
		activity.objectDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_func_setting);
		prefsHelper = new PreferencesHolder(this);
		TrackingController.label = getClass().getSimpleName();
		// Disables window animations for this activity.
		getWindow().setWindowAnimations(0);
		addPreferencesFromResource(R.xml.pref_settings_os_ver);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		IntentFilter proximityFilter = new IntentFilter();
		proximityFilter.addAction("com.zenvera.btle.action.USE_PROXIMITY_SENSOR");
		// Registered here and unregistered in onDestroy, so proximity broadcasts are heard only
		// while the activity exists.
		registerReceiver(proximityReceiver, proximityFilter);
		toolbar = findViewById(R.id.toolbar1);
		String functionSetting = getResources().getString(R.string.menu_functionSetting);
		((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(functionSetting);
		toolbar.setTitleTextColor(getColor(R.color.marker_text));
		toolbar.setNavigationIcon(R.drawable.back_btn);
		toolbar.setNavigationOnClickListener(new SettingsBackClickListener(this));
		TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					try {
						// Uses the default voice's locale when it has one, and otherwise the
						// current voice's locale. Any exception, such as from a null voice, is
						// printed and the engine keeps its language.
						if (tts.getDefaultVoice().getLocale() == null && tts.getVoice().getLocale() != null) {
							tts.setLanguage(tts.getVoice().getLocale());
						} else if (tts.getDefaultVoice().getLocale() != null) {
							tts.setLanguage(tts.getDefaultVoice().getLocale());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		tts = new TextToSpeech(SettingsActivity.this, listener);
		// Alarm usage is set on the pool that plays melody previews.
		AudioAttributes attr = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_ALARM)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
		soundPool = new android.media.SoundPool.Builder()
				.setAudioAttributes(attr)
				.build();
		Intent intentService = new Intent(this, BTConnectionService.class);
		// bound is set from the bind result here and again in onServiceConnected, so a successful
		// bind is unbound at destroy even before the connection completes.
		if (!bound) {
			bound = bindService(intentService, connection, BIND_AUTO_CREATE);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener reads the prefs field, so it is registered only after that field is
		// assigned.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		proximityHelper = ProximityController.create(this, getWindow());
		boolean useProximity = prefs.getBoolean("proximitySensor", false);
		// When the stored setting is on, proximity tracking starts; otherwise the helper is
		// removed as a listener from its sensor manager.
		if (useProximity) {
			if (proximityHelper != null) {
				proximityHelper.start(0);
			}
		} else {
			if (proximityHelper != null) {
				proximityHelper.sensorManager.unregisterListener(proximityHelper);
			}
		}

		// Shake control
		String[] shakeControlList = getResources().getStringArray(R.array.shakeControl);

		shakeControlScreen = (PreferenceScreen) findPreference("shakeControlScreen");
		shakeControlPreference = (ListPreferenceCompat) findPreference("shakeControl");
		String shakeModeValue = prefs.getString("shakeControl", "0");
		int shakeModeValueInt = Integer.parseInt(shakeModeValue);
		// The stored mode is used as an index into the shakeControl string array. For example, "1"
		// shows the second entry.
		shakeControlScreen.setSummary(shakeControlList[shakeModeValueInt]);

		PreferenceCategory sensorCategory = (PreferenceCategory) findPreference("sensor_key");
		String brand = Build.BRAND;
		String model = Build.MODEL;
		// Any model containing "SM" matches, which already covers the longer SM-G numbers. For a
		// match, the proximity switch is removed and a disable broadcast is sent, which this
		// activity's own receiver also gets.
		if (brand.contains("Samsung") || model.contains("SM") || model.contains("SM-G970")
				|| model.contains("SM-G973") || model.contains("SM-G977") || model.contains("SM-G975")
				|| model.contains("SM-G981") || model.contains("SM-G986") || model.contains("SM-G988")
				|| model.contains("SN-G781")) {
			sensorCategory.removePreference((SwitchPreference) findPreference("proximitySensor"));
			Intent proximityIntent = new Intent("com.zenvera.btle.action.USE_PROXIMITY_SENSOR");
			boolean useProximity2 = false;
			proximityIntent.putExtra("proximitySensor", useProximity2);
			sendBroadcast(proximityIntent);
		}

		// Looked up again inside the sensor category, and the sensitivity seek bar is found under
		// that screen.
		shakeControlScreen = (PreferenceScreen) sensorCategory.findPreference("shakeControlScreen");
		sensitivityPreference = (SeekBarPreference) shakeControlScreen.findPreference("sensitivity");
		// With nothing stored, the value "40" gives seek-bar index 39.
		sensitivityValue = prefsHelper.preferences.getString("sensitivity", String.valueOf(40));
		sensitivityIndex = Integer.valueOf(sensitivityValue) - 1;
		sensitivityPreference.setSummary("");
		sensitivityPreference.setProgress(sensitivityIndex);
		sensitivityPreference.setOnPreferenceClickListener(sensitivityClickListener);
		pttPreference = (SwitchPreference)findPreference("ptt");
		boolean isCatPhone = prefs.getBoolean("Cat_Phone", false);
		// When "Cat_Phone" is not set, the PTT switch and its category are removed from the
		// screen, but pttPreference still holds the removed switch.
		if (!isCatPhone) {
			PreferenceCategory pttCategory = (PreferenceCategory)findPreference("ptt_category");
			pttCategory.removePreference((Preference)pttPreference);
			getPreferenceScreen().removePreference((Preference)pttCategory);
		}
		competitionPreference = (SwitchPreference)findPreference("competition");
		pairedScreen = (PreferenceScreen) findPreference("paired");
		if (prefs.getString("hunter", null) != null) {
			pairedScreen.setSummary(R.string.paired);
		} else {
			pairedScreen.setSummary(R.string.not_paired);
		}

		PreferenceScreen alarmSetting = (PreferenceScreen) findPreference("alarmSetting");

		collarStatusScreen = (PreferenceScreen) findPreference("selectedCollarStatus");
		runAlertScreen = (PreferenceScreen) findPreference("runAlert");
		pointAlertScreen = (PreferenceScreen) findPreference("pointAlert");
		treedAlertScreen = (PreferenceScreen) findPreference("treedAlert");
		barkAlertScreen = (PreferenceScreen) findPreference("barkAlert");
		geofenceAlarmScreen = (PreferenceScreen) findPreference("geofenceAlarm");
		rangeAlarmScreen = (PreferenceScreen) findPreference("rangeAlarm");

		soundAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
		soundAdapter.addAll(getResources().getStringArray(R.array.sound));

		soundDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		soundDialog.setTitle(R.string.sound);
		soundDialog.setNegativeButton(R.string.cancel,new DialogDismissListener());
		// Commits the chosen sound under soundKey, then refreshes that screen's summary and, for
		// the four statuses, the alert summary. The change listener runs during the commit, before
		// the sound screen's summary has changed, so the alert summary is rebuilt again here.
		// Geofence and range sounds update only their own screen.
		soundDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(soundKey, soundValue);
				editor.commit();
				switch (soundKey) {
					case "run_sound":
						updateSoundSummary(Integer.valueOf(soundValue), runSoundScreen);
						updateAlertSummary(runAlertScreen, "run_allowAlerts", "run_object", "run_popupMessage", "run_vibrate", "run_sound");
						break;
					case "point_sound":
						updateSoundSummary(Integer.valueOf(soundValue), pointSoundScreen);
						updateAlertSummary(pointAlertScreen, "point_allowAlerts", "point_object", "point_popupMessage", "point_vibrate", "point_sound");
						break;
					case "treed_sound":
						updateSoundSummary(Integer.valueOf(soundValue), treedSoundScreen);
						updateAlertSummary(treedAlertScreen, "treed_allowAlerts", "treed_object", "treed_popupMessage", "treed_vibrate", "treed_sound");
						break;
					case "bark_sound":
						updateSoundSummary(Integer.valueOf(soundValue), barkSoundScreen);
						updateAlertSummary(barkAlertScreen, "bark_allowAlerts", "bark_object", "bark_popupMessage", "bark_vibrate", "bark_sound");
						break;
					case "geofence_sound":
						updateSoundSummary(Integer.valueOf(soundValue), geofenceSoundScreen);
						break;
					case "range_sound":
						updateSoundSummary(Integer.valueOf(soundValue), rangeSoundScreen);
						break;
				}
			}
		});

		objectAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		objectAdapter.addAll(getResources().getStringArray(R.array.alert_object));

		objectDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
		objectDialog.setTitle(R.string.alert_object);
		objectDialog.setNegativeButton(R.string.cancel, new DialogDismissListener());
		// Commits the chosen object under objectKey and refreshes the object and alert summaries.
		// It also copies the value into the matching field on the TrackingController instance,
		// since no case in prefListener handles object keys.
		objectDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(objectKey, objectValue);
				editor.commit();
				switch (objectKey) {
					case "run_object":
						updateObjectSummary(Integer.valueOf(objectValue), runObjectScreen);
						updateAlertSummary(runAlertScreen, "run_allowAlerts", "run_object", "run_popupMessage", "run_vibrate", "run_sound");
						TrackingController.getInstance(SettingsActivity.this).runObject = objectValue;
						break;
					case "point_object":
						updateObjectSummary(Integer.valueOf(objectValue), pointObjectScreen);
						updateAlertSummary(pointAlertScreen, "point_allowAlerts", "point_object", "point_popupMessage", "point_vibrate", "point_sound");
						TrackingController.getInstance(SettingsActivity.this).pointObject = objectValue;
						break;
					case "treed_object":
						updateObjectSummary(Integer.valueOf(objectValue), treedObjectScreen);
						updateAlertSummary(treedAlertScreen, "treed_allowAlerts", "treed_object", "treed_popupMessage", "treed_vibrate", "treed_sound");
						TrackingController.getInstance(SettingsActivity.this).treedObject = objectValue;
						break;
					case "bark_object":
						updateObjectSummary(Integer.valueOf(objectValue), barkObjectScreen);
						updateAlertSummary(barkAlertScreen, "bark_allowAlerts", "bark_object", "bark_popupMessage", "bark_vibrate", "bark_sound");
						TrackingController.getInstance(SettingsActivity.this).barkObject = objectValue;
						break;
				}
			}
		});

		// Range Alarm
		rangeNumberPreference = (EditTextPreference) findPreference("range_number");
		// The stored number and the current unit text form the initial summary, and
		// updateRangeSummary later copies it.
		String prefNum = prefs.getString("range_number", "50");
		rangeNumberPreference.setSummary(prefNum + " " + getRangeUnit());
		// Accepts whole numbers from 10 to 2000 inclusive. Returning false for values outside that
		// range or for non-numbers keeps the old value. For example, 1500 in yards gives
		// alertRange 1371, and 5 is rejected. A valid value is committed here and also persisted
		// by the preference itself.
		rangeNumberPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = true;
				try {
					String prefNum = newValue.toString();
					int number = Integer.parseInt(prefNum);
					if (number < 10 || number > 2000) {
						result = false;
					} else {
						int unit = Integer.valueOf(prefs.getString("length", "0"));
						if (unit == 1) {
							AddressFormatter.alertRange = (int) (number * 0.9144);
						} else {
							AddressFormatter.alertRange = number;
						}
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("range_number", prefNum);
						editor.commit();
						rangeNumberPreference.setSummary(number + " " + getRangeUnit());
						updateRangeSummary(rangeAlarmScreen, "range_alert", "rangeAlarmWhen", rangeNumberPreference);
					}
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					result = false;
				}
				return result;
			}
		});


		runSoundScreen = (PreferenceScreen) findPreference("run_sound");
		// Records which key the shared dialog edits before opening it; returning false lets the
		// normal click handling go on. The other sound and object screens below follow the same
		// pattern.
		runSoundScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				soundKey = "run_sound";
				showSoundDialog(SettingsActivity.this, soundKey);
				return false;
			}
		});

		runObjectScreen = (PreferenceScreen) findPreference("run_object");
		runObjectScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				objectKey = "run_object";
				showObjectDialog(SettingsActivity.this, objectKey, "0");
				return false;
			}
		});

		pointSoundScreen = (PreferenceScreen) findPreference("point_sound");
		pointSoundScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				soundKey = "point_sound";
				showSoundDialog(SettingsActivity.this, soundKey);
				return false;
			}
		});

		pointObjectScreen = (PreferenceScreen) findPreference("point_object");
		pointObjectScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				objectKey = "point_object";
				showObjectDialog(SettingsActivity.this, objectKey, "0");

				return false;
			}
		});

		treedSoundScreen = (PreferenceScreen) findPreference("treed_sound");
		treedSoundScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				soundKey = "treed_sound";
				showSoundDialog(SettingsActivity.this, soundKey);
				return false;
			}
		});

		treedObjectScreen = (PreferenceScreen) findPreference("treed_object");
		treedObjectScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				objectKey = "treed_object";
				showObjectDialog(SettingsActivity.this, objectKey, "0");
				return false;
			}
		});

		barkSoundScreen = (PreferenceScreen) findPreference("bark_sound");
		barkSoundScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				soundKey = "bark_sound";
				showSoundDialog(SettingsActivity.this, soundKey);
				return false;
			}
		});

		barkObjectScreen = (PreferenceScreen) findPreference("bark_object");
		barkObjectScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				objectKey = "bark_object";
				showObjectDialog(SettingsActivity.this, objectKey, "0");
				return false;
			}
		});

		geofenceSoundScreen = (PreferenceScreen) findPreference("geofence_sound");
		geofenceSoundScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				soundKey = "geofence_sound";
				showSoundDialog(SettingsActivity.this, soundKey);
				return false;
			}
		});

		rangeSoundScreen = (PreferenceScreen) findPreference("range_sound");
		rangeSoundScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				soundKey = "range_sound";
				showSoundDialog(SettingsActivity.this, soundKey);
				return false;
			}
		});

		// The switch has already changed state when the click listener runs, so the sync sees the
		// new checked value.
		competitionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				syncCompetitionMode();
				return false;
			}
		});
		// Object and sound summaries are filled in here, before onResume builds the alert
		// summaries that copy them.
		updateCollarSummary(collarStatusScreen, "run_allowAlerts", "point_allowAlerts", "treed_allowAlerts", "bark_allowAlerts");

		int runObject = PreferenceUtil.getIntPref(prefs, "run_object", "0");
		updateObjectSummary(runObject, runObjectScreen);
		int pointObject = PreferenceUtil.getIntPref(prefs, "point_object", "0");
		updateObjectSummary(pointObject, pointObjectScreen);
		int treedObject = PreferenceUtil.getIntPref(prefs, "treed_object", "0");
		updateObjectSummary(treedObject, treedObjectScreen);
		int barkObject = PreferenceUtil.getIntPref(prefs, "bark_object", "0");
		updateObjectSummary(barkObject, barkObjectScreen);

		int runSound = PreferenceUtil.getIntPref(prefs, "run_sound", "1");
		updateSoundSummary(runSound, runSoundScreen);
		int pointSound = PreferenceUtil.getIntPref(prefs, "point_sound", "1");
		updateSoundSummary(pointSound, pointSoundScreen);
		int treedSound = PreferenceUtil.getIntPref(prefs, "treed_sound", "1");
		updateSoundSummary(treedSound, treedSoundScreen);
		int barkSound = PreferenceUtil.getIntPref(prefs, "bark_sound", "1");
		updateSoundSummary(barkSound, barkSoundScreen);
		int geofenceSound = PreferenceUtil.getIntPref(prefs, "geofence_sound", "1");
		updateSoundSummary(geofenceSound, geofenceSoundScreen);
		int rangeSound = PreferenceUtil.getIntPref(prefs, "range_sound", "1");
		updateSoundSummary(rangeSound, rangeSoundScreen);
	}

	/**
	 * Proximity broadcasts come both from this activity and from elsewhere. True starts the helper
	 * when it exists; false, or a missing helper, clears ProximityController's static sensor, and
	 * false also clears its window.
	 */
	public final BroadcastReceiver proximityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			if ("com.zenvera.btle.action.USE_PROXIMITY_SENSOR".equals(intent.getAction())) {
				boolean useProximity = intent.getBooleanExtra("proximitySensor", false);
				if (useProximity) {
					if (proximityHelper != null) {
						proximityHelper.start(0);
					} else {
						ProximityController.currentSensor = null;
					}
				} else {
					ProximityController.currentSensor = null;
					ProximityController.currentSensor = null;
					ProximityController.currentWindow = null;
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// Unbinds whenever a bind succeeded, and bound is cleared so the unbind is not
		// repeated.
		if (bound) {
			unbindService(connection);
			bound = false;
		}
		// The sound pool, the receiver, the preference listener and text-to-speech are each
		// released here, matching their setup in onCreate.
		if (soundPool != null) {
			soundPool.release();
		}
		if (proximityReceiver != null) {
			unregisterReceiver(proximityReceiver);
		}
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		try {
			if (tts != null) {
				tts.stop();
				tts.shutdown();
				tts = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}


	/**
	 * Once connected, the service gets the base context and is started. The disconnect callback
	 * leaves service and bound as they are.
	 */
	public ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// bound is set true here, after the binder has been cast and the service taken
			// from it.
			BTConnectionService.ServiceBinder binder = (BTConnectionService.ServiceBinder) iBinder;
			service = binder.getService();
			bound = true;
			service.setContext(getBaseContext());
			service.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};
	/**
	 * Other screens may change pairing or alert settings, so the paired summary and all alert,
	 * geofence and range summaries are rebuilt each time this screen is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (prefs != null) {
			if (prefs.getString("hunter", null) != null) {
				pairedScreen.setSummary(R.string.paired);
			} else {
				pairedScreen.setSummary(R.string.not_paired);
			}
		}

		updateAlertSummary(runAlertScreen, "run_allowAlerts", "run_object", "run_popupMessage", "run_vibrate", "run_sound");
		updateAlertSummary(pointAlertScreen, "point_allowAlerts", "point_object", "point_popupMessage", "point_vibrate", "point_sound");
		updateAlertSummary(treedAlertScreen, "treed_allowAlerts", "treed_object", "treed_popupMessage", "treed_vibrate", "treed_sound");
		updateAlertSummary(barkAlertScreen, "bark_allowAlerts", "bark_object", "bark_popupMessage", "bark_vibrate", "bark_sound");
		updateGeofenceSummary(geofenceAlarmScreen, "geofence_alert", "geofenceAlarmWhen");
		updateRangeSummary(rangeAlarmScreen, "range_alert", "rangeAlarmWhen", rangeNumberPreference);
	}

	/**
	 * A nested PreferenceScreen opens in its own dialog without a toolbar. This method copies the
	 * activity background into that dialog and wraps its list in a vertical layout, with an
	 * inflated app bar above it. Its toolbar shows the screen title and closes the dialog, and key
	 * presses go to PttKeyListener.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		super.onPreferenceTreeClick(preferenceScreen, preference);

		if ((preference != null) && (preference instanceof PreferenceScreen)) {
			if (((PreferenceScreen) preference).getDialog() != null) {
				PreferenceScreen screen = (PreferenceScreen) preference;
				View rootView = screen.getDialog().getWindow().getDecorView();
				// newDrawable gives the dialog its own drawable instance from the shared constant
				// state.
				rootView.setBackgroundDrawable(getWindow().getDecorView().getBackground().getConstantState().newDrawable());
				Dialog subDialog = screen.getDialog();
				// create parent layout and add preference list and inflated actionbar layout to it
				LinearLayout root = new LinearLayout(SettingsActivity.this);
				root.setOrientation(LinearLayout.VERTICAL);
				View listView = subDialog.findViewById(android.R.id.list);
				View content = subDialog.findViewById(android.R.id.list);
				ViewGroup contentParent = (ViewGroup) subDialog.findViewById(android.R.id.list).getParent();
				// A view can have only one parent, so the list must be removed before it is added
				// to the new layout.
				contentParent.removeView(content);

				LinearLayout appBarView = (LinearLayout) LayoutInflater.from(SettingsActivity.this).inflate(R.layout.include_appbar, root, false);
				// layout -> appbar, content
				root.addView(appBarView, 0);
				root.addView(content, 1);

				// put the new layout where the list used to be
				contentParent.addView(root, 0);

				// Horizontal padding is removed from the list so that it lines up with the
				// toolbar.
				if (listView != null)
					listView.setPadding(0, listView.getPaddingTop(), 0, listView.getPaddingBottom());

				Toolbar toolbar = (Toolbar) appBarView.getChildAt(0);
				toolbar.setTitle(screen.getTitle());
				toolbar.setTitleTextColor(getColor(R.color.marker_text));
				toolbar.setNavigationIcon(R.drawable.back_btn);
				toolbar.setNavigationOnClickListener(new ToolbarDismissListener(subDialog));
				subDialog.setOnKeyListener(new PttKeyListener(this, contentParent));
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware PTT keys are handled only when "Cat_Phone" is set and "ptt" is on. They
		// close the screen through onBackPressed, which syncs competition mode first, and when
		// catMode is not 1 they also broadcast a PTT click. The key is then passed to super in
		// every case.
		boolean isCatPhone = prefs.getBoolean("Cat_Phone", false);
		boolean usedPushPTT = prefs.getBoolean("ptt", true);
		if (isCatPhone && usedPushPTT) {
			// hardware PTT key codes
			if (keyCode == 288
					|| keyCode == 294) {
				onBackPressed();
				int catPhone = MainActivity2.catMode;
				if (catPhone != 1) {
					Log.i("XXX", "Long press PTT DOWN");
					Intent pttStartIntent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
					pttStartIntent.putExtra("action", true);
					sendBroadcast(pttStartIntent);
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Shared by the sound-screen clicks, showSoundDialog and the OK handler; soundKey stays empty
	 * until a sound screen is tapped.
	 */
	public String soundValue = "1";
	public String soundKey = "";

	/**
	 * Shared in the same way by the object-screen clicks, showObjectDialog and the object dialog's
	 * OK handler.
	 */
	public String objectValue = "0";
	public String objectKey = "";

	/**
	 * On each click, the summary is cleared and the bar is reset to the last saved index.
	 */
	public Preference.OnPreferenceClickListener sensitivityClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			sensitivityPreference.setSummary("");
			sensitivityPreference.setProgress(sensitivityIndex);
			return false;
		}
	};
}
