/*
 * Shows an edit screen for one tracked device, looked up in TrackingController's device map by the
 * "currentDog" argument. It fills summary rows for name, ID, report rate, color, rescue and
 * visibility, and enables rows according to the device's markerMode, moveCount and rescue state.
 * Taps on the name, ID and color rows open replacement fragments in fr_content on the back stack.
 * Taps on hide, rate, rescue and delete open themed dialogs whose OK handlers change the device
 * object or send broadcasts. Between onResume and onPause a receiver listens for slot, color and
 * rate-change broadcasts and refreshes the matching views.
 */
package app.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import app.dialog.AppUtils;
import app.dialog.DialogResources;
import app.dialog.DialogViews;
import app.list.TitledDialogBuilder;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.model.PairKey;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvera.gspathfinder.R;

/**
 * The fragment is its own click listener, so every row and the delete button lead into a single
 * switch on the view id in onClick.
 */
public class DogEditFragment extends Fragment implements View.OnClickListener {
	public Context context;

	public TrackingController dogManager;
	public FragmentManager fragmentManager;
	public Bundle arguments;

	/**
	 * dogId is the key into dogManager.devices, and it is also the id sent in the rate and delete
	 * broadcasts.
	 */
	public int dogId;
	/**
	 * position indexes TrackingController.deviceColors for the profile tint, and a SAVE_COLOR
	 * broadcast replaces it.
	 */
	public int position;
	/**
	 * rate is the current sample rate in seconds and matches one of 2, 6, 10, 30 or 120 in the
	 * rate dialog. It changes only after OK sends a new rate.
	 */
	public int rate;
	public boolean rescueOn;
	public Toolbar toolbar;
	
	public ImageView idArrow;
	public ImageView rateArrow;
	public CharSequence[] rateOptions;
	public CharSequence[] hideOptions;
	public CharSequence[] rescueOptions;
	public FrameLayout idRow;
	/**
	 * hidden mirrors dog.isPaused at creation, and the hide dialog's OK handler keeps the two in
	 * step.
	 */
	public boolean hidden;
	public FrameLayout rateRow;
	public FrameLayout rescueRow;
	public ImageView rescueArrow;
	public TextView rescueText;
	public TextView idLabel;
	public TextView rateLabel;


	/**
	 * slot is built from typeIndex and trackingType, and its getKey text is what the ID row shows.
	 * A SLOT_CHANGE_UPDATE broadcast replaces it.
	 */
	public PairKey slot;
	public DogMarkerTracker dog;

	public boolean changed = false;

	public TextView rateText;
	public Button deleteButton;
	public TextView idText;
	public IdListFragment idFragment;

	public TextView hideText;
	public TextView hideLabel;
	public ImageView profileImage;

	/**
	 * For hideChoice and rescueChoice, index 0 means show or on and index 1 means hide or off,
	 * matching the order of hideOptions and rescueOptions.
	 */
	public int hideChoice = 0;

	public int rescueChoice = 0;
	/**
	 * pendingRate holds the seconds value picked in the open rate dialog, and pendingRateIndex is
	 * the row preselected when the dialog opens (0 to 4).
	 */
	public int pendingRate = 0;
	public int pendingRateIndex = 0;
	
	/**
	 * Android recreates fragments through a public no-argument constructor, so this must stay even
	 * though it is empty.
	 */
	public DogEditFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_edit, container, false);

		context = getActivity();

		dogManager = TrackingController.getInstance(context);
		fragmentManager = getFragmentManager();

		arguments = getArguments();

		// Missing keys default to 0, and a dogId of 0 later blocks the delete broadcast.
		dogId = arguments.getInt("currentDog", 0);
		position = arguments.getInt("currentPosition", 0);

		idFragment = new IdListFragment();

		// A dogId that is not in the map gives null here, and the first field access below throws.
		dog = dogManager.devices.get(dogId);

		// The labels follow the same order as the seconds values 2, 6, 10, 30 and 120 used in
		// onClick, so array index i pairs with pendingRateIndex i.
		rateOptions = new CharSequence[]{
				"2 " + getString(R.string.seconds),
				"6 " + getString(R.string.seconds),
				"10 " + getString(R.string.seconds),
				"30 " + getString(R.string.seconds),
				"120 " + getString(R.string.seconds)
		};

		rescueOptions = new CharSequence[]{
				getString(R.string.rescue_on),
				getString(R.string.rescue_off)};

		// markerMode 1 uses the "me" show/hide wording, and every other mode uses the list
		// wording.
		if (dog.markerMode == 1) {
			hideOptions = new CharSequence[]{
					getString(R.string.info_show_me),
					getString(R.string.info_hidden_me)};
		} else {
			hideOptions = new CharSequence[]{
					getString(R.string.doglist_show),
					getString(R.string.doglist_hide)
			};
		}

		slot = new PairKey(dog.typeIndex, dog.trackingType);

		String name = dog.label;
		// The shared arguments Bundle is seeded with the starting name, ID key, rate and
		// markerType width. The rate dialog later overwrites changedRate.
		arguments.putString("changedName", name);
		arguments.putString("changedID", slot.getKey());


		rate = dog.sampleRate;

		arguments.putInt("changedRate", rate);
		arguments.putInt("changedColor", dog.markerType.width);

		// 뒤로가기 버튼

		toolbar = (Toolbar) view.findViewById(R.id.toolbar1);

        String title = getResources().getString(R.string.edit_title);

        TextView tTitle = toolbar.findViewById(R.id.toolbar_title);
        tTitle.setText(title);

        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new BackClickListener4(this));


		FrameLayout nameRow = (FrameLayout) view.findViewById(R.id.fr_name_new);
		nameRow.setOnClickListener(this);

		idRow = (FrameLayout) view.findViewById(R.id.fr_id);
		idRow.setOnClickListener(this);

		rateRow = (FrameLayout) view.findViewById(R.id.fr_rate);
		rateRow.setOnClickListener(this);

		FrameLayout colorRow = (FrameLayout) view.findViewById(R.id.fr_color);
		colorRow.setOnClickListener(this);

		rescueRow = (FrameLayout) view.findViewById(R.id.fr_rescue);
		// This listener is removed again below when the device is in a rescue-capable mode with
		// moveCount 0.
		rescueRow.setOnClickListener(this);

		idArrow = (ImageView) view.findViewById(R.id.iv_id_arrow);
		rateArrow = (ImageView) view.findViewById(R.id.iv_rate_arrow);
		rescueArrow = (ImageView) view.findViewById(R.id.iv_rescue_arrow);

		rescueText = (TextView) view.findViewById(R.id.tv_rescue);
		rescueOn = dog.rescue;
		if (rescueOn) {
			rescueText.setText(R.string.rescue_on);
		} else {
			rescueText.setText(R.string.rescue_off);
		}

		// The rescue row exists only for markerMode 3, 5, 7, 9 and 11. It is tappable only once
		// moveCount is nonzero; otherwise it shows "?" and hides its arrow.
		if (dog.markerMode == 3
				|| dog.markerMode == 5
				|| dog.markerMode == 7
				|| dog.markerMode == 9
				|| dog.markerMode == 11) {
			rescueRow.setVisibility(View.VISIBLE);
			if (dog.moveCount != 0) {
				rescueRow.setOnClickListener(this);
				rescueArrow.setVisibility(View.VISIBLE);
			} else {
				rescueRow.setOnClickListener(null);
				rescueText.setText("?");
				rescueArrow.setVisibility(View.GONE);
			}
		} else {
			rescueRow.setVisibility(View.GONE);
		}

		FrameLayout hideRow = (FrameLayout) view.findViewById(R.id.fr_hide);
		hideRow.setOnClickListener(this);

		idLabel = (TextView) view.findViewById(R.id.label_id);
		rateLabel = (TextView) view.findViewById(R.id.label_rate);


		// ID and rate rows are enabled in this order: even modes 2 to 12 disable both; mode 1
		// enables both; any other mode with moveCount 0 disables both. After that, rescue on with
		// location level at or below 25 keeps only the ID row active, and everything else enables
		// both. Example: mode 3, moveCount 4, rescue on, level 20 gives an active ID row and a
		// greyed rate row.
		if (dog.markerMode == 2
				|| dog.markerMode == 4
				|| dog.markerMode == 6
				|| dog.markerMode == 8
				|| dog.markerMode == 10
				|| dog.markerMode == 12) {

			setRowsEnabled(false);

		} else if (dog.markerMode == 1) {

			setRowsEnabled(true);

		} else if (dog.moveCount == 0) {

			setRowsEnabled(false);
			
		} else {
			if (rescueOn) {
				// On this path currentLocation must be non-null, since its level is read directly.
				if (dog.currentLocation.level <= 25) {
					idRow.setClickable(true);
					rateRow.setClickable(false);
					idLabel.setTextColor(getActivity().getColor(R.color.dogInfo_text_color));
					idArrow.setVisibility(View.VISIBLE);
					rateLabel.setTextColor(Color.GRAY);
					rateArrow.setVisibility(View.GONE);
				} else {
					setRowsEnabled(true);
				}
			} else {
				setRowsEnabled(true);
			}	
		}

		// name summary
		TextView nameText = (TextView) view.findViewById(R.id.tv_edit_name_new);
		nameText.setText(dog.label);
		
		// id summary
		idText = (TextView) view.findViewById(R.id.tv_edit_id);
		idText.setText(slot.getKey());

		// rate summary
		rateText = (TextView) view.findViewById(R.id.tv_edit_rate);
		// The raw sampleRate is shown, so a value outside the five dialog options still displays
		// here.
		rateText.setText(dog.sampleRate + " " + getString(R.string.seconds));

		hideText = (TextView) view.findViewById(R.id.tv_edit_hide);
		hideLabel = (TextView) view.findViewById(R.id.label_hide);
		hidden = dog.isPaused;
		if (hidden) {
			hideText.setText(R.string.info_hidden);
		} else {
			hideText.setText(R.string.info_shown);
		}
		profileImage = (ImageView) view.findViewById(R.id.iv_profile);
		// The tint comes from the deviceColors entry at the "currentPosition" argument, not from
		// the device itself.
		profileImage.setColorFilter(TrackingController.deviceColors.get(position).color, PorterDuff.Mode.SRC_IN);
		deleteButton = (Button) view.findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(this);

		// When the edited device is the selected device, the hide row uses "me" wording and the
		// delete button is hidden, so that device cannot be deleted from this screen.
		DogMarkerTracker selectedDevice = dogManager.selectedDevice;
		if (selectedDevice != null && dogId == selectedDevice.dogId) {
			hideLabel.setText(R.string.edit_hide_me);
			deleteButton.setVisibility(View.GONE);
		} else {
			hideLabel.setText(R.string.edit_hide);
			deleteButton.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * setRowsEnabled switches clickability, label color and arrow visibility of the ID and rate
	 * rows together. setOnClickListener marks a view clickable, so this call must run after the
	 * listeners are attached for a disable to hold.
	 */
	public final void setRowsEnabled(boolean flag) {
		idRow.setClickable(flag);
		rateRow.setClickable(flag);
		if (flag) {
			idLabel.setTextColor(getActivity().getColor(R.color.dogInfo_text_color));
			rateLabel.setTextColor(getActivity().getColor(R.color.dogInfo_text_color));
			idArrow.setVisibility(View.VISIBLE);
			rateArrow.setVisibility(View.VISIBLE); 
		} else {
			idLabel.setTextColor(Color.GRAY);
			rateLabel.setTextColor(Color.GRAY);
			idArrow.setVisibility(View.GONE);
			rateArrow.setVisibility(View.GONE);
		}
	}
	/**
	 * The receiver is registered only between onResume and onPause, and it writes straight into
	 * this fragment's fields and views.
	 */
	public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("com.zenvera.btle.action.SLOT_CHANGE_UPDATE".equals(intent.getAction())) {
					int current_channel = intent.getIntExtra("channel", -1);
					int current_slot = intent.getIntExtra("slot", -1);

					// Both extras must be present; the -1 default marks a missing one, and the
					// update is then skipped.
					if (current_channel != -1 && current_slot != -1) {
						slot = new PairKey(current_channel, current_slot);
						idText.setText(slot.getKey()); 
					}
				}
				else if ("com.zenvera.btle.action.SAVE_COLOR".equals(intent.getAction())) {
					int current = intent.getIntExtra("current", -1);
					// The broadcast's color index replaces position, so a later color edit starts
					// from the new value.
					position = current;
					profileImage.setColorFilter(TrackingController.deviceColors.get(position).color, PorterDuff.Mode.SRC_IN);
				}
				else if ("com.zenvera.btle.action.RATE_CHANGE_COMPLETE".equals(intent.getAction())) {
					int current_dog = intent.getIntExtra("dogId", -1);
					int rateIndex = intent.getIntExtra("rate", -1);

					// This alert appears for every RATE_CHANGE_COMPLETE broadcast, before it is
					// checked which device the broadcast concerns.
					AppUtils.showDialogWithNegativeButton(getActivity(), R.string.alert, R.string.dialog_change_rate, R.string.dialog_ok);

					if (rateIndex != -1 && current_dog != -1) {
						if (current_dog == dogId) {
							// The broadcast rate index is 1-based, with 1 meaning 2 s up to 5
							// meaning 120 s, the same mapping used when SEND_CHANGE_RATE is sent.
							// Any other value leaves the text as it is. Only the text changes; the
							// rate field does not.
							switch (rateIndex) {
								case 1:
									rateText.setText("2 " + getString(R.string.seconds));
									break;
								case 2:
									rateText.setText("6 " + getString(R.string.seconds));
									break;
								case 3:
									rateText.setText("10 " + getString(R.string.seconds));
									break;
								case 4:
									rateText.setText("30 " + getString(R.string.seconds));
									break;
								case 5:
									rateText.setText("120 " + getString(R.string.seconds));
									break;
							}
						}
					}
				}
			}	
		}
	};


	@Override
	public void onPause() {
		// Unregistering here pairs with registering in onResume, so the receiver is never
		// registered twice across pause and resume.
		if (updateReceiver != null)
			getActivity().unregisterReceiver(updateReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// UI 동기화
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zenvera.btle.action.SLOT_CHANGE_UPDATE");
		intentFilter.addAction("com.zenvera.btle.action.RATE_CHANGE_COMPLETE");
		intentFilter.addAction("com.zenvera.btle.action.SAVE_COLOR");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		getActivity().registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onClick(View view) {
		// Every dialog below is built on this Holo light dialog theme.
		ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);

		switch (view.getId()) {
			case R.id.fr_hide: {
				TitledDialogBuilder builder= new TitledDialogBuilder(themeWrapper, R.string.alert);

				final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
				View itemView = inflater.inflate(R.layout.dialog_list_item, null);
				builder.setView(itemView);

				// The dialog title reuses the hide label, so the "me" wording set in onCreateView
				// carries over.
				String title = hideLabel.getText().toString();
				builder.titleView.setText(title);

				// The current state is preselected, with row 1 for hidden and row 0 for shown.
				if(hidden) {
					hideChoice = 1;
				} else {
					hideChoice = 0;
				}
				// Picking a row only records hideChoice. Nothing changes until OK, and Cancel
				// leaves hidden untouched.
				builder.setSingleChoiceItems(hideOptions, hideChoice, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: {
							hideChoice = 0;
							break;
						}
						case 1: {
							hideChoice = 1;
							break;
						}
						}
					}
				});

				builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 지금 hide되어 있는 상태...
						if(hidden) {
							// unhide 선택하고 ok버튼 누른다면...
							if(hideChoice == 0) {
								hidden = false;
								hideText.setText(R.string.info_shown);
							} else {
								hidden = true;
								hideText.setText(R.string.info_hidden);
							}
						} else {
							// 지금 unhide 상태.. Hide버튼을 누른다면...
							if(hideChoice == 0) {
								hidden = false;
								hideText.setText(R.string.info_shown);
							} else {
								hidden = true;
								hideText.setText(R.string.info_hidden);
							}
						}
						// Hiding acts only on a device that is not already paused. It pauses the
						// device, makes it invisible, clears lastSelectedId if that id pointed at
						// it, and clears wasSelected and isSelected, redrawing the marker for each
						// one that was set.
						if(hidden) {
							if (!dog.isPaused) {
								dog.setPaused(true);
								dog.setVisible(false);

								if ( dog.dogId == dogManager.lastSelectedId )
									dogManager.lastSelectedId = -1;

								if (dog.wasSelected) {
									dog.wasSelected = false;
									dog.refreshMarkerView();
								}
								if (dog.isSelected) {
									dog.setSelected(false);
									dog.refreshMarkerView();
								}
							}
						}

						// Unhiding acts only if the device is paused, and it resumes the device
						// and makes it visible again.
						if(!hidden) {
							if (dog.isPaused) {
								dog.setPaused(false);
								dog.setVisible(true);
							}
						}

						// The list adapter is refreshed with the whole devices map after every OK,
						// even when nothing changed.
						dogManager.doglistAdapter.refreshItems(dogManager.devices);
					}
				});

				builder.setNegativeButton(getString(android.R.string.cancel), new NoOpClickListener());

				AlertDialog hideDlg = builder.create();
				hideDlg.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						// Styling is done in onShow because the dialog's buttons and title divider
						// exist only once the dialog has been created and shown.
						int dividerId = DialogResources.getResourceId(hideDlg, "titleDivider", "id", "android");
						View divider = DialogViews.findDialogView(hideDlg, dividerId);
						divider.setBackgroundColor(getActivity().getColor(R.color.marker_text));

						Button ntButton = hideDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
						Button ptButton = hideDlg.getButton(DialogInterface.BUTTON_POSITIVE);

						ntButton.setTextColor( getActivity().getColor(R.color.marker_text) );
						ntButton.setBackgroundColor(Color.WHITE);
						ptButton.setTextColor( getActivity().getColor(R.color.marker_text) );
						ptButton.setBackgroundColor(Color.WHITE);
					}
				});
				hideDlg.show();
				break;
			}
			// The name editor receives the current label and dogId and replaces fr_content, with
			// "Name" on the back stack so Back returns here.
			case R.id.fr_name_new: {
				Bundle args = new Bundle();
				String name = dog.label;
				args.putString("name", name);
				args.putInt("did", dog.dogId);

				Fragment nameFragment = new NameEditFragment();
				nameFragment.setArguments(args);
				fragmentManager.beginTransaction().replace(R.id.fr_content, nameFragment, "Name").addToBackStack("Name").commit();
				break;
			}
			case R.id.fr_id: {
				// markerMode 1 opens the ID list directly, and every other mode asks for
				// confirmation first. Both paths reuse the single idFragment created in
				// onCreateView.
				if (dog.markerMode == 1) {
					Bundle args = new Bundle();
					args.putInt("channel", dog.typeIndex);
					args.putInt("slot", dog.trackingType);
					args.putInt("dogId", dog.dogId);
					idFragment.setArguments(args);
					fragmentManager.beginTransaction().replace(R.id.fr_content, idFragment, "ID").addToBackStack("ID").commit();
				} else {
					AlertDialog.Builder idBuilder = new TitledDialogBuilder(themeWrapper, R.string.change_id_dialog_title, R.string.change_id_dialog_msg)
							.setNegativeButton(R.string.cancel, new DismissOnClickListener())
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Bundle args = new Bundle();
									args.putInt("channel", dog.typeIndex);
									args.putInt("slot", dog.trackingType);
									args.putInt("dogId", dog.dogId);
									idFragment.setArguments(args);
									fragmentManager.beginTransaction().replace(R.id.fr_content, idFragment, "ID").addToBackStack("ID").commit();
								}
							})
							.setOnCancelListener(new DismissOnCancelListener());

					AlertDialog idDlg = idBuilder.create();
					idDlg.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							int dividerId = DialogResources.getResourceId(idDlg, "titleDivider", "id", "android");
							View divider = DialogViews.findDialogView(idDlg, dividerId);
							divider.setBackgroundColor(getActivity().getColor(R.color.marker_text));
							Button ntButton = idDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
							Button ptButton = idDlg.getButton(DialogInterface.BUTTON_POSITIVE);

							ntButton.setTextColor( getActivity().getColor(R.color.marker_text) );
							ntButton.setBackgroundColor(Color.WHITE);
							ptButton.setTextColor( getActivity().getColor(R.color.marker_text) );
							ptButton.setBackgroundColor(Color.WHITE);
						}
					});
					idDlg.show();
				}
				break;
			}
			case R.id.fr_rate: {
				// In rescue-capable modes with rescue on and location level at or below 25, the
				// rate change is refused with an alert. This matches the greyed rate row set up in
				// onCreateView.
				if((dog.markerMode == 3
						|| dog.markerMode == 5
						|| dog.markerMode == 7
						|| dog.markerMode == 9
						|| dog.markerMode == 11)
						&& rescueOn && dog.currentLocation.level <= 25) {

					AppUtils.showDialogWithNegativeButton(getActivity(), R.string.alert, R.string.can_not_rate_rescue, R.string.dialog_ok);

				} else {
					AlertDialog.Builder builder = new TitledDialogBuilder(themeWrapper, R.string.alert);

					final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
					View itemView = inflater.inflate(R.layout.dialog_item_with_msg, null);
					builder.setView(itemView);

					// The message is chosen by whether this device is the selected device, not by
					// any GPS state.
					if(dogManager.selectedDevice != null && dog.dogId == dogManager.selectedDevice.dogId) {	// 그냥 me냐 아니냐. gps 여부로 판단 x
						TextView msgText = (TextView) itemView.findViewById(R.id.tv_message);
						msgText.setText(R.string.gps_rate_summary_me);
					} else {
						TextView msgText = (TextView) itemView.findViewById(R.id.tv_message);
						msgText.setText(R.string.gps_rate_summary_other);
					}
					builder.setTitle(R.string.gps_rate_title);

					// The current rate in seconds is mapped to its dialog row, for example 30 to
					// row 3. A rate outside the five values leaves pendingRate and
					// pendingRateIndex at their previous values, which start at 0.
					switch (rate) {
						case 2:
							pendingRate = 2;
							pendingRateIndex = 0;
							break;
						case 6:
							pendingRate = 6;
							pendingRateIndex = 1;
							break;
						case 10:
							pendingRate = 10;
							pendingRateIndex = 2;
							break;
						case 30:
							pendingRate = 30;
							pendingRateIndex = 3;
							break;
						case 120:
							pendingRate = 120;
							pendingRateIndex = 4;
							break;
					}

					builder.setSingleChoiceItems(rateOptions, pendingRateIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each row stores its seconds value in pendingRate; nothing is sent
							// until OK is pressed.
							switch (which) {
								case 0:
									pendingRate = 2;
									break;
								case 1:
									pendingRate = 6;
									break;
								case 2:
									pendingRate = 10;
									break;
								case 3:
									pendingRate = 30;
									break;
								case 4:
									pendingRate = 120;
									break;
							}
							arguments.putInt("changedRate", rate);
						}
					});

					builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK acts only when the picked rate differs from the current one. It
							// shows a toast, records changedRate, broadcasts the 1-based index
							// together with the old seconds, and then adopts the new rate.
							// Example: rate 10 with 30 picked sends gpsRate 4 and beforeRate 10,
							// and rate becomes 30.
							if (pendingRate != rate) {
								// The toast for markerMode 1 leaves out the device label; the
								// other toast includes it.
								if (dog.markerMode == 1) {
									Toast.makeText(context,
													String.format(getString(R.string.change_my_gps_rate_msg),
																	rate, pendingRate),
													Toast.LENGTH_SHORT)
											.show();
								} else {
									Toast.makeText(context,
													String.format(getString(R.string.change_gps_rate_msg),
																	dog.label, rate, pendingRate),
													Toast.LENGTH_SHORT)
											.show();
								}

								arguments.putInt("changedRate", pendingRate);

								Intent changeRate = new Intent("com.zenvera.btle.action.SEND_CHANGE_RATE");
								changeRate.putExtra("targetdogId", dogId);

								int rateIndex = 3;
								// The switch sets rateIndex on every path, and any unexpected
								// pendingRate falls to index 1.
								switch (pendingRate) {
									case 2:
										rateIndex = 1;
										break;
									case 6:
										rateIndex = 2;
										break;
									case 10:
										rateIndex = 3;
										break;
									case 30:
										rateIndex = 4;
										break;
									case 120:
										rateIndex = 5;
										break;
									default:
										rateIndex = 1;
										break;
								}
								changeRate.putExtra("gpsRate", rateIndex);
								changeRate.putExtra("beforeRate", rate);
								context.sendBroadcast(changeRate);
								rate = pendingRate;
							}
						}
					});

					builder.setNegativeButton(getString(android.R.string.cancel), new NoOpClickListener());

					AlertDialog rateDlg = builder.create();
					rateDlg.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							int dividerId = DialogResources.getResourceId(rateDlg, "titleDivider", "id", "android");
							View divider = DialogViews.findDialogView(rateDlg, dividerId);
							divider.setBackgroundColor(getActivity().getColor(R.color.marker_text));
							Button ntButton = rateDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
							Button ptButton = rateDlg.getButton(DialogInterface.BUTTON_POSITIVE);

							ntButton.setTextColor( getActivity().getColor(R.color.marker_text) );
							ntButton.setBackgroundColor(Color.WHITE);
							ptButton.setTextColor( getActivity().getColor(R.color.marker_text) );
							ptButton.setBackgroundColor(Color.WHITE);
						}
					});
					rateDlg.show();
				}
				break;
			}
			case R.id.fr_color: {
				Bundle args = new Bundle();
				// The color editor receives the device's deviceIndex, dogId and current color
				// position.
				args.putInt("color", dog.deviceIndex);
				args.putInt("did", dog.dogId);
				args.putInt("currentPosition", position);

				Fragment fragment = new ColorEditFragment();
				fragment.setArguments(args);
				fragmentManager.beginTransaction().replace(R.id.fr_content, fragment, "Color").addToBackStack("Color").commit();
				break;
			}
			case R.id.fr_rescue: {
				AlertDialog.Builder builder = new TitledDialogBuilder(themeWrapper, R.string.resque_title);

				final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
				View itemView = inflater.inflate(R.layout.dialog_item_with_msg, null);
				builder.setView(itemView);

				TextView msgText = (TextView) itemView.findViewById(R.id.tv_message);
				msgText.setText(R.string.resque_summary);

				builder.setTitle(R.string.resque_title);

				// The current rescue state is preselected, with row 0 for on and row 1 for off.
				if (rescueOn)
					rescueChoice = 0;
				else
					rescueChoice = 1;
				builder.setSingleChoiceItems(rescueOptions, rescueChoice, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: {
							rescueChoice = 0;
							break;
						}
						case 1: {
							rescueChoice = 1;
							break;
						}
						}
					}
				});
				builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both outer branches end the same way: rescueOn is set from rescueChoice
						// alone.
						if(rescueOn) {
							if(rescueChoice == 0) {
								rescueOn = true;
								rescueText.setText(R.string.rescue_on);
							} else {
								rescueOn = false;
								rescueText.setText(R.string.rescue_off);
							}
						} else {
							if(rescueChoice == 0) {
								rescueOn = true;
								rescueText.setText(R.string.rescue_on);
							} else {
								rescueOn = false;
								rescueText.setText(R.string.rescue_off);
							}
						}
						// dog.rescue is updated locally before SEND_RESCUE is broadcast, and the
						// broadcast is sent on every OK, even when the state has not changed.
						dog.rescue = rescueOn;
						Intent intent = new Intent("com.zenvera.btle.action.SEND_RESCUE");
						intent.putExtra("targetdogId", dog.dogId);
						intent.putExtra("targetRescue", rescueOn);
						getActivity().sendBroadcast(intent);
					}
				});

				builder.setNegativeButton(getString(android.R.string.cancel), new NoOpClickListener());

				AlertDialog rescueDlg = builder.create();
				rescueDlg.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {

						int dividerId = DialogResources.getResourceId(rescueDlg, "titleDivider", "id", "android");
						View divider = DialogViews.findDialogView(rescueDlg, dividerId);
						divider.setBackgroundColor(getActivity().getColor(R.color.marker_text));

						Button ntButton = rescueDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
						Button ptButton = rescueDlg.getButton(DialogInterface.BUTTON_POSITIVE);

						ntButton.setTextColor( getActivity().getColor(R.color.marker_text) );
						ntButton.setBackgroundColor(Color.WHITE);
						ptButton.setTextColor( getActivity().getColor(R.color.marker_text) );
						ptButton.setBackgroundColor(Color.WHITE);
					}
				});
				rescueDlg.show();
				break;
			}
			case R.id.btn_delete: {
				int tingNum = dog.typeIndex;
				int remote = dog.trackingType;

				// The confirmation text names the device and its typeIndex-trackingType pair, for
				// example "3-7".
				String msg = String.format(getResources().getString(R.string.delete_dog_dialog_msg), dog.label, tingNum + "-" + remote);

				AlertDialog.Builder builder = new TitledDialogBuilder(themeWrapper, getString(R.string.alert), msg);
				builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A dogId of 0, which is also the default when "currentDog" is missing,
						// sends no delete broadcast.
						if (dogId != 0) {
							Intent deleteDog = new Intent("com.zenvera.btle.action.SEND_DELETEDOG");
							deleteDog.putExtra("dogID", dogId);
							context.sendBroadcast(deleteDog);
						}
					}
				});

				builder.setNegativeButton(R.string.cancel, new DismissOnClickListener());
				builder.setOnCancelListener(new DismissOnCancelListener());

				AlertDialog deleteDlg = builder.create();
				deleteDlg.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						int dividerId = DialogResources.getResourceId(deleteDlg, "titleDivider", "id", "android");
						View divider = DialogViews.findDialogView(deleteDlg, dividerId);
						divider.setBackgroundColor(getActivity().getColor(R.color.marker_text));

						Button ntButton = deleteDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
						Button ptButton = deleteDlg.getButton(DialogInterface.BUTTON_POSITIVE);

						ntButton.setTextColor( getActivity().getColor(R.color.marker_text) );
						ntButton.setBackgroundColor(Color.WHITE);
						ptButton.setTextColor( getActivity().getColor(R.color.marker_text) );
						ptButton.setBackgroundColor(Color.WHITE);
					}
				});
				deleteDlg.show();
			}
		}
	}
	/**
	 * DismissOnClickListener closes the dialog explicitly when its button is pressed.
	 */
	public static class DismissOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

	}
	/**
	 * DismissOnCancelListener calls dismiss when the dialog is cancelled by Back or an outside
	 * touch.
	 */
	public static class DismissOnCancelListener implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}

	}
	/**
	 * NoOpClickListener is enough for Cancel buttons because AlertDialog buttons dismiss the
	 * dialog on their own after the listener runs.
	 */
	public static class NoOpClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// NO-OP
		}

	}
}
