/*
 * Shows a compass view above a list of tracked collar devices taken from the shared
 * TrackingController, and keeps each device's checked flag, the view-all switch, the CompassView's
 * view-all mode and the "viewAllMode" preference in step. onCreateView registers a broadcast
 * receiver, attaches the shared adapter, builds the CompassView, and once layout gives the frame a
 * height, rescales the compass bitmap and sizes the point overlay to match. Broadcasts and
 * lifecycle callbacks rebuild or resort the adapter and switch between the list and a "not
 * registered" message. Taps on list rows go through a gesture detector that toggles a device and
 * recomputes view-all. Sensor tracking starts in onCreateView and onResume and stops in onStop and
 * onDestroyView.
 */
package app.map;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ContextThemeWrapper;
import app.dialog.AppUtils;
import app.dialog.DialogResources;
import app.dialog.DialogViews;
import app.dialog.DividerItemDecoration;
import app.list.CompassView;
import app.list.CustomDialog;
import app.list.TitledDialogBuilder;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;
import app.ui.PreferenceUtil;
import androidx.core.view.GestureDetectorCompat;
import sensor.SensorController;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.MainActivity2;
import com.zenvera.gspathfinder.customview.MyLinearLayoutManager;
import com.zenvera.gspathfinder.service.BTConnectionService;

/**
 * Registered on the RecyclerView as an item touch listener only so that raw touches can be fed to
 * the gesture detector; it never intercepts them.
 */
public class CompassFragment extends Fragment implements RecyclerView.OnItemTouchListener  {
    public FrameLayout compassFrame;
    public FrameLayout pointFrame;
    public CompassView compassView;
    /**
     * Stays true until onCreateView has started tracking for the first time; until then
     * toggleSensorUpdates ignores every call.
     */
    public boolean initialLoad = true;
    public MyLinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public LinearLayout notRegisterLayout;
    public TextView notRegisterText;
    public GestureDetectorCompat touchHelper;
    public TextView bluetoothInfoButton;
    public SharedPreferences prefs;
    /**
     * Set true in onStart and false in onPause and onStop; onResume rebuilds the list only while
     * it is true. A pause that is not followed by a stop does not run onStart again, so the next
     * onResume sees false.
     */
    public boolean visible = true;
    public Context context;
    public TitledDialogBuilder dialogBuilder;
    public TrackingController dogHub;
    public SwitchCompat viewAllSwitch;
    // 컴파스 상단 적용할 텍스트뷰
    public TextView calibrationText;

    /**
     * Each of the three actions is tested in its own if rather than an else chain, so one intent
     * is matched against all of them.
     */
    public final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // The shake broadcast is forwarded only when the "shakeControl" preference reads 0 and
            // the activity's viewMode is 2; catMode then picks which move action to send.
            if ("com.zenvera.btle.action.ACCEL_SENSOR_CHANGED".equals(action) &&
                    PreferenceUtil.getIntPref(prefs, "shakeControl","0") == 0) {
                try {
                    if (MainActivity2.viewMode == 2) {
                        if (MainActivity2.catMode != 0) {
                            // 현재는 map일 때임
                            Intent intent2 = new Intent("com.zenvera.btle.action.MOVE_MAP");
                            context.sendBroadcast(intent2);
                        } else {
                            Intent intent2 = new Intent("com.zenvera.btle.action.MOVE_ECOLLAR");
                            context.sendBroadcast(intent2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ("com.zenvera.btle.action.UPDATE_DOG_LIST".equals(action)) {
                // A missing extra gives -1, which is treated below as a refresh of the whole list
                // rather than of one device.
                int dogId = intent.getIntExtra("dogId", -1);
                if (MainActivity2.viewMode == 2) {
                    // Measured before showViewAll rebuilds the items, so that updateViewAllMode
                    // runs only when the list goes from empty to filled.
                    boolean wasEmptyBefore = (dogHub.ecollarAdapter.items.size() == 0);
                    // 뷰올 걸려있으면 새로 들어온애도 넣어줘야함
                    if (dogHub.ecollarAdapter.areAllChecked()) {
                        // When every listed device is already checked, the newly reported device
                        // is marked checked before the rebuild, so the list stays fully checked
                        // and view-all stays on.
                        if (dogHub.devices.get(dogId) != null) {
                            dogHub.devices.get(dogId).checked = true;
                        }
                    }
                    dogHub.ecollarAdapter.showViewAll(dogHub.devices);
                    // With no id the whole list is resorted. With an id already in the list, only
                    // that row is redrawn, and only while a sort is pending. An id not yet in the
                    // list triggers a resort only if one is pending.
                    if(dogId == -1) {
                        dogHub.ecollarAdapter.resortIfNeeded();
                    }else {
                        int index = dogHub.ecollarAdapter.indexOfKey(dogId);
                        if(index != -1) {
                            if (dogHub.ecollarAdapter.sortPending){
                                dogHub.ecollarAdapter.notifyItemChanged(index);
                            }
                        }else{
                            if(dogHub.ecollarAdapter.sortPending){
                                dogHub.ecollarAdapter.resortIfNeeded();
                            }
                        }
                    }
                    // 혹시라도 리스트가 없을수 있으니 다시한번 체크
                    if (dogHub.ecollarAdapter.getItemCount() == 0) {
                        // A connected link with no items means no collar is registered. Otherwise
                        // the link is down, so the card is also marked hidden.
                        if(BTConnectionService.connectionState == BluetoothProfile.STATE_CONNECTED){
                            notRegisterText.setText(R.string.not_register_no_collar);
                            ((MainActivity2) getActivity()).setListMode("");
                        }else {
                            ((MainActivity2) getActivity()).setListMode("");
                            ((MainActivity2) getActivity()).cardShown = false;
                            notRegisterText.setText(R.string.not_register_bt_disconn);
                        }
                        notRegisterLayout.setVisibility(View.VISIBLE);
                    } else {
                        notRegisterLayout.setVisibility(View.GONE);
                    }
                    if (wasEmptyBefore) {
                        updateViewAllMode();
                    }
                    // Hands the rebuilt item map to the compass so that its arrows follow the same
                    // checked flags.
                    compassView.setDogData(dogHub.ecollarAdapter.items);
                }

            }
            if("com.zenvera.btle.action.DOG_CURRENT_LIST_SIZE_UPDATE".equals(action)) {

                // A value of -1 means the extra was absent, and the broadcast is then ignored.
                int list_size = intent.getIntExtra("dataSize", -1);
                if(list_size != -1) {
                    if(list_size == 0) {
                        if (BTConnectionService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                            notRegisterText.setText(R.string.not_register_no_collar);
                            ((MainActivity2) getActivity()).setListMode("");
                            bluetoothInfoButton.setVisibility(View.GONE);
                        } else {
                            ((MainActivity2) getActivity()).setListMode("");
                            ((MainActivity2) getActivity()).cardShown = false;
                            // Whether a "hunter" preference exists decides both the message and
                            // whether the Bluetooth info button is offered.
                            if (prefs.getString("hunter", null) == null) {
                                notRegisterText.setText(R.string.not_register_bt_disconn);
                                bluetoothInfoButton.setVisibility(View.GONE);
                            } else {
                                notRegisterText.setText(R.string.popup_ble_disconnected2);
                                bluetoothInfoButton.setVisibility(View.VISIBLE);
                            }
                        }
                        notRegisterLayout.setVisibility(View.VISIBLE);
                    }else {
                        notRegisterLayout.setVisibility(View.GONE);
                    }
                }
            }

        }
    };
    public boolean resumed = false;
    public boolean suppressViewAll = false; // 수동으로 해제되었을 때 viewAll OFF 방지용

    /**
     * To enable, the sensors are stopped first and then restarted through the compass, so
     * listeners are not registered twice. To disable, they are only stopped. Both paths need
     * compassView.
     */
    public void toggleSensorUpdates(boolean enable) {
        if(initialLoad) return;
        if (enable) {
            if(compassView != null) {
                SensorController.stop();  // 기존 등록 해제
                compassView.startTracking();  // 다시 등록
            }
        } else {
            if(compassView != null) {
                SensorController.stop();   // 확실하게 해제
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_compass, container, false);
        context = getActivity();
        // Preferences and the shared TrackingController must be set before the receiver is
        // registered, because its handlers read both.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        dogHub = TrackingController.getInstance(context);
        IntentFilter f = new IntentFilter();
        f.addAction("com.zenvera.btle.action.ACCEL_SENSOR_CHANGED");
        f.addAction("com.zenvera.btle.action.UPDATE_DOG_LIST");
        f.addAction("com.zenvera.btle.action.DOG_CURRENT_LIST_SIZE_UPDATE");
        // Registered on the activity context, and unregistered from the activity in onDestroyView,
        // so the two calls must stay paired.
        context.registerReceiver(connectionReceiver, f);

        notRegisterLayout = rootView.findViewById(R.id.lin_not_register);
        notRegisterText = rootView.findViewById(R.id.tv_not_register);
        bluetoothInfoButton = rootView.findViewById(R.id.bluetooth_info_btn);
        compassFrame = rootView.findViewById(R.id.frame_compass);
        pointFrame = rootView.findViewById(R.id.frame_point);
        ImageView ivCompassCenter = rootView.findViewById(R.id.iv_center);
        getActivity().getResources().getDisplayMetrics();

        recyclerView = rootView.findViewById(R.id.rv_compass_list);
        layoutManager = new MyLinearLayoutManager(context);
        layoutManager.setOrientation(MyLinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Items are rebuilt from the device map and a sort is forced before the adapter is
        // attached, so the first frame shows a sorted list.
        dogHub.ecollarAdapter.showViewAll(dogHub.devices);
        dogHub.ecollarAdapter.sortPending = true;
        dogHub.ecollarAdapter.resortIfNeeded();
        recyclerView.setAdapter(dogHub.ecollarAdapter);
        Context themedContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        dialogBuilder = new TitledDialogBuilder(themedContext);

        bluetoothInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pairing help dialog appears only when a "hunter" preference exists and the
                // link is not connected. In every other case the tap does nothing.
                if (prefs.getString("hunter", null) != null && BTConnectionService.connectionState != BluetoothProfile.STATE_CONNECTED) {
                    dialogBuilder.inflateCustomViews(R.layout.dialog_title, R.layout.dialog_disconnect_content);
                    dialogBuilder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialogBuilder.setIconResource(R.drawable.alert_bluetooth);
                    dialogBuilder.messageView.setText(R.string.new_pairing_text);
                    dialogBuilder.checkBox.setVisibility(View.GONE);
                    dialogBuilder.setNewPairingTitle();
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // The title divider is looked up by its platform id name
                            // "titleDivider" when the dialog is shown, because the view exists
                            // only at that point.
                            int dividerId = DialogResources.getResourceId(dialog, "titleDivider", "id", "android");
                            View divider = DialogViews.findDialogView(dialog, dividerId);
                            divider.setBackgroundColor(requireContext().getColor(R.color.marker_text));

                            // Each button is restyled in its own try, so a failure on the negative
                            // button still lets the positive button be hidden.
                            try {
                                Button negativeBtn = dialog.getButton(dialog.BUTTON_NEGATIVE);
                                negativeBtn.setTextColor(requireContext().getColor(R.color.marker_text));
                                negativeBtn.setBackgroundColor(Color.WHITE);
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            try {
                                Button positiveBtn = dialog.getButton(dialog.BUTTON_POSITIVE);
                                positiveBtn.setVisibility(View.GONE);
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    // Showing a dialog on a finishing activity would throw, so the activity is
                    // checked first.
                    if(getActivity() != null && !getActivity().isFinishing()){
                        dialog.show();
                    }
                }
            }
        });

        calibrationText = rootView.findViewById(R.id.tx_calibration);
        calibrationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 이미 떠 있는 캘리브레이션 다이얼로그가 없을 때만 새로 띄움
                if (CustomDialog.current == null) {
                    // CustomDialog.current is a static single-instance guard that is shared by
                    // every click.
                    CustomDialog.current = new CustomDialog(context);
                    CustomDialog.current.show();
                }
            }
        });

        // RecyclerView children exist only after a layout pass, so this colors only rows already
        // laid out. Child i is matched to the i-th key of the device map's key set.
        int viewCount = recyclerView.getChildCount();
        for (int i = 0; i < viewCount; i++) {
            if(dogHub.devices.get(dogHub.devices.keySet().toArray()[i]).checked) {
                View child = recyclerView.getChildAt(i);
                child.setBackgroundColor(getActivity().getColor(R.color.skyBlue));
            }
            else {
                View child = recyclerView.getChildAt(i);
                child.setBackgroundColor(Color.WHITE);
            }
        }
        // In the connected case, list mode is reset only if a card is currently shown. In the
        // disconnected case it is always reset, and the card is marked hidden.
        if (dogHub.ecollarAdapter.getItemCount() == 0) {
            if(BTConnectionService.connectionState == BluetoothProfile.STATE_CONNECTED){
                notRegisterText.setText(R.string.not_register_no_collar);
                if(((MainActivity2)getActivity()).cardShown){
                    ((MainActivity2) getActivity()).setListMode("");
                }
                bluetoothInfoButton.setVisibility(View.GONE);
            }
            else {
                ((MainActivity2) getActivity()).setListMode("");
                ((MainActivity2) getActivity()).cardShown = false;
                if (prefs.getString("hunter", null) == null) {
                    notRegisterText.setText(R.string.not_register_bt_disconn);
                    bluetoothInfoButton.setVisibility(View.GONE);
                } else {
                    notRegisterText.setText(R.string.popup_ble_disconnected2);
                    bluetoothInfoButton.setVisibility(View.VISIBLE);
                }
            }
            notRegisterLayout.setVisibility(View.VISIBLE);
        } else {
            notRegisterLayout.setVisibility(View.GONE);
        }
        // Returning false from onInterceptTouchEvent leaves scrolling and clicks to the
        // RecyclerView while the detector still sees every touch.
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null, true, true));
        touchHelper = new GestureDetectorCompat(getActivity(), new TapGestureListener());

        // 나침반 초기화 및 배치
        LinearLayoutManager listLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // The compass receives the adapter's own item map, so checked flags changed through the
        // adapter are the ones it draws.
        compassView = new CompassView(getActivity(), calibrationText, dogHub.ecollarAdapter.items, dogHub.signalIcon);


        // 간격 거리 설정
        FrameLayout.LayoutParams parmas = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parmas.gravity = Gravity.CENTER_HORIZONTAL;
        compassFrame.addView(compassView, parmas);

        // Runs once the frame has been measured, because its height is unknown in onCreateView.
        compassFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove the listener to prevent multiple method calls
                        ViewTreeObserver obs = compassFrame.getViewTreeObserver();
                        // A zero height removes the listener without scaling, so the bitmap keeps
                        // its decoded size and no later pass retries.
                        if (compassFrame.getHeight() == 0) {
                            obs.removeGlobalOnLayoutListener(this);
                            return;
                        }
                        // 나침반 비트맵을 프레임 높이에 맞춰 다시 만들고 기준점 계산
                        CompassView compass = compassView;
                        int height = compassFrame.getHeight();
                        try {
                            Bitmap source = compass.compassBitmap;
                            // The width is scaled by the same ratio as the height. For example, a
                            // 400x500 source in a 1000 px frame becomes 800x1000, with the
                            // multiplication done before the integer division.
                            compass.compassBitmap = Bitmap.createScaledBitmap(source, source.getWidth() * height / compass.compassBitmap.getHeight(), height, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If scaling the current bitmap fails, the compass drawable is decoded
                            // again and scaled the same way.
                            Bitmap fallback = BitmapFactory.decodeResource(compass.context.getResources(), R.drawable.compass);
                            compass.compassBitmap = fallback;
                            compass.compassBitmap = Bitmap.createScaledBitmap(fallback, fallback.getWidth() * height / compass.compassBitmap.getHeight(), height, true);
                        }
                        // The overlay bitmap matches the compass bitmap's size, and its canvas is
                        // recreated to draw on the new bitmap. Any old canvas is cleared first.
                        compass.dogBitmap = Bitmap.createBitmap(compass.compassBitmap.getWidth(), compass.compassBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas oldCanvas = compass.bufferCanvas;
                        if (oldCanvas == null) {
                            compass.bufferCanvas = new Canvas(compass.dogBitmap);
                        } else {
                            oldCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                            compass.bufferCanvas = new Canvas(compass.dogBitmap);
                        }
                        // The sizes are converted to dp, halved there, and converted back to px.
                        // If the conversions left values unchanged, an 800x1000 bitmap with an
                        // offset of 25 would give left (375,500), right (425,500) and tip
                        // (400,125).
                        compass.offsetPx = AppUtils.pxToDp(compass.context, 25);
                        compass.bitmapWidth = AppUtils.pxToDp(compass.context, compass.dogBitmap.getWidth());
                        compass.bitmapHeight = AppUtils.pxToDp(compass.context, compass.dogBitmap.getHeight());
                        compass.leftX = AppUtils.dpToPx(compass.context, compass.bitmapWidth / 2 - compass.offsetPx);
                        compass.leftY = AppUtils.dpToPx(compass.context, compass.bitmapHeight / 2);
                        compass.rightX = AppUtils.dpToPx(compass.context, compass.bitmapWidth / 2 + compass.offsetPx);
                        compass.rightY = AppUtils.dpToPx(compass.context, compass.bitmapHeight / 2);
                        compass.tipX = AppUtils.dpToPx(compass.context, compass.bitmapWidth / 2);
                        compass.tipY = AppUtils.dpToPx(compass.context, compass.bitmapHeight / 8);
                        compass.leftPoint = new Point(compass.leftX, compass.leftY);
                        compass.rightPoint = new Point(compass.rightX, compass.rightY);
                        compass.tipPoint = new Point(compass.tipX, compass.tipY);
                        // Redraws the compass with the new bitmap and points.
                        compass.invalidate();

                        FrameLayout.LayoutParams parmas = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        parmas.gravity = Gravity.CENTER_HORIZONTAL;
                        // The view is removed and added again so it is measured with the rescaled
                        // bitmap. A one-shot listener then gives pointFrame the compass's new
                        // width and its height minus 3 dp.
                        compassFrame.removeView(compassView);
                        compassFrame.addView(compassView, parmas);
                        compassView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        ViewTreeObserver obs = compassView.getViewTreeObserver();
                                        FrameLayout.LayoutParams parmas2 = new FrameLayout.LayoutParams(
                                                compassView.getWidth(),
                                                compassView.getHeight() - AppUtils.dpToPx(getActivity(), 3)
                                        );
                                        parmas2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

                                        pointFrame.setLayoutParams(parmas2);
                                        obs.removeGlobalOnLayoutListener(this);
                                    }
                                }
                        );
                        // Removed after one successful pass, so later layouts do not rescale an
                        // already scaled bitmap.
                        obs.removeGlobalOnLayoutListener(this);
                    }
                });

        // Sizes pointFrame from the compass's first layout. The same sizing is repeated after the
        // rescale above and in onResume.
        compassView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove the listener to prevent multiple method calls
                        ViewTreeObserver obs = compassView.getViewTreeObserver();
                        FrameLayout.LayoutParams parmas3 = new FrameLayout.LayoutParams(
                                compassView.getWidth(),
                                compassView.getHeight()  - AppUtils.dpToPx(getActivity(), 3)
                        );
                        parmas3.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

                        pointFrame.setLayoutParams(parmas3);
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
        );
        compassView.setVisibility(View.VISIBLE);
        if(compassView != null) {
            // Clearing initialLoad only after this first start is what lets toggleSensorUpdates
            // act from now on.
            compassView.startTracking();
            initialLoad = false;
        }

        viewAllSwitch = (SwitchCompat) rootView.findViewById(R.id.toggle_viewAll);
        viewAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            //리스너 :이것을 이용해서 기능구현.뷰에서 일어나는 변화를 단계적으로 듣고 싶을 때 사용
            //리스너는 사용자가 스크린과 상호작용할 때 발생하는 이벤트를 쉽게 핸들링가능
            @Override      //뷰의 On/Off상태가 바뀌었을 때 호출되는 메소드
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is set by a row tap that unchecked one device while all were checked.
                // When saveViewAllMode(false) then turns the switch off, this branch stores false
                // and clears the flag. It skips applyViewAllToDogs(false), so the other devices
                // stay checked.
                if (suppressViewAll) {
                    // 수동 해제 시 viewAll OFF 방지
                    viewAllSwitch.setChecked(false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("viewAllMode", false);
                    editor.commit();
                    suppressViewAll = false; // 플래그 초기화
                } else if (isChecked) {   //만약 스위치가 ON인 상태라면
                    //isChecked는 스위치가 On/Off로 바뀌었을 때 그 상태를 알기 위한 값(boolean)이다.
                    if (compassView != null) {
                        compassView.setViewAllMode(true);
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("viewAllMode", true);  //스위치 상태 true로 저장
                    editor.commit();

                    // Turning the switch on checks every listed device, and turning it off
                    // unchecks every one.
                    applyViewAllToDogs(CompassFragment.this, true);
                } else {     //만약 스위치가 OFF인 상태라면
                    if (compassView != null) {
                        compassView.setViewAllMode(false); // viewAll 해제
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("viewAllMode", false);  //스위치 상태 false로 저장
                    editor.commit();
                    applyViewAllToDogs(CompassFragment.this, false);
                }
                if (compassView != null) {
                    compassView.invalidate(); // 화살표/텍스트 즉시 갱신
                }
            }
        });

        // This choice uses only the "hunter" preference and runs last, so its text replaces the
        // text chosen above. onResume repeats the choice that also checks the connection state.
        if(prefs.getString("hunter", null) == null){
            notRegisterText.setText(R.string.not_register_bt_disconn);
            bluetoothInfoButton.setVisibility(View.GONE);
        }else {
            notRegisterText.setText(R.string.popup_ble_disconnected2);
            bluetoothInfoButton.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * The method is static and takes the fragment as an argument. The selected tracker is updated
     * only when a marker is selected. Each device key is looked up in the adapter items; keys
     * without an item are skipped, and the list is resorted at the end.
     */
    public static void applyViewAllToDogs(CompassFragment fragment, boolean enable) {
        try {
            if (fragment.dogHub.selectedMarker != null) {
                fragment.dogHub.currentDeviceTracker.checked = enable;
            }

            // 등록된 기기 키로 adapter의 items 순회
            for (int index : fragment.dogHub.devices.keySet()) {
                DogMarkerTracker inner = fragment.dogHub.ecollarAdapter.items.get(index);
                if (inner != null) {
                    inner.checked = enable;
                }

            }
            fragment.dogHub.ecollarAdapter.resortIfNeeded();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {

        if (connectionReceiver != null) {
            // Pairs with the registration in onCreateView.
            getActivity().unregisterReceiver(connectionReceiver);
        }
        if(compassView != null) {
            SensorController.stop();
        }
        // Cleared here and in onPause; onResume sets it again before rebuilding.
        dogHub.ecollarAdapter.inViewAllMode = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.d("TTT ", " onPause!! ");
        visible = false;
        dogHub.ecollarAdapter.inViewAllMode = false;
        super.onPause();
    }

    /**
     * Checks whether any device that is not paused is checked. If none is, the item at position 0
     * is toggled. The switch is turned on only when the list holds exactly one item. For example,
     * with two unchecked devices the first is toggled and view-all is stored as false.
     */
    public final void updateViewAllMode() {
        boolean anyNotPaused = false;
        for(int dogId : dogHub.ecollarAdapter.items.keySet()) {
            DogMarkerTracker dev = dogHub.ecollarAdapter.items.get(dogId);
            if(!dev.isPaused) {
                anyNotPaused |= dev.checked;
            }
        }

        if(!anyNotPaused) {
            dogHub.ecollarAdapter.toggleChecked(0);

            if (dogHub.ecollarAdapter.items.size() == 1) {
                saveViewAllMode(true);
            } else {
                saveViewAllMode(false);
            }
        }
    }

    public final void saveViewAllMode(boolean mode) {
        // setChecked runs the switch listener at once whenever the state changes, so its branch
        // (apply to all devices or the suppress branch) runs before the compass mode and the
        // preference are written here. Needs viewAllSwitch and compassView, so it can only be
        // called after onCreateView.
        viewAllSwitch.setChecked(mode);
        compassView.setViewAllMode(mode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("viewAllMode", mode);  //스위치 상태 저장
        editor.commit();
    }


    @Override
    public void onResume() {
        Log.d("TTT ", " onResume!! ");
        if (MainActivity2.viewMode == 2) {
            if (compassView != null) {
                // A failure while restarting tracking is swallowed so that resume continues.
                try {
                    compassView.startTracking();
                } catch (Exception e) {
                }
            }
        }
        resumed = true;
        // The rebuild, resort and switch sync run only when the activity reports BLE ready and
        // this fragment is marked visible.
        if(((MainActivity2)getActivity()).bleReady && visible) {
            if (compassView != null && MainActivity2.viewMode == 2) {
                if (((MainActivity2) getActivity()).bottomFrame.getVisibility() != View.VISIBLE) {
                    ((MainActivity2) getActivity()).bottomFrame.setVisibility(View.VISIBLE);
                }
                ((MainActivity2) getActivity()).bottomBar2.setVisibility(View.VISIBLE);
                compassView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Remove the listener to prevent multiple method calls
                                ViewTreeObserver obs = compassView.getViewTreeObserver();
                                FrameLayout.LayoutParams parmas2 = new FrameLayout.LayoutParams(
                                            compassView.getWidth(),
                                            compassView.getHeight() - AppUtils.dpToPx(getActivity(), 3)
                                );
                                parmas2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

                                pointFrame.setLayoutParams(parmas2);
                                obs.removeGlobalOnLayoutListener(this);
                            }
                        });
            }
            // The adapter is put into view-all mode before the rebuild; onPause and onDestroyView
            // clear it again.
            dogHub.ecollarAdapter.inViewAllMode = true;
            dogHub.ecollarAdapter.showViewAll(dogHub.devices);
            dogHub.ecollarAdapter.resortIfNeeded();

            if (dogHub.ecollarAdapter.areAllChecked()) {   //viewall로 만든 리스트가 모거 체크가 되어 있는지 확인하는 함수.
                saveViewAllMode(true);
            }
            else {
                // If the switch was on, setChecked(false) runs the listener's off branch, which
                // unchecks every device. updateViewAllMode then finds none checked and toggles the
                // first item.
                saveViewAllMode(false);
                updateViewAllMode();
            }

        }
        // Repeats the empty-list messaging from onCreateView with the current connection state.
        if (dogHub.ecollarAdapter.getItemCount() == 0) {
            if(BTConnectionService.connectionState == BluetoothProfile.STATE_CONNECTED){
                notRegisterText.setText(R.string.not_register_no_collar);
                if(((MainActivity2) getActivity()).cardShown){
                    ((MainActivity2) getActivity()).setListMode("");
                }
                bluetoothInfoButton.setVisibility(View.GONE);
            }else {
                ((MainActivity2) getActivity()).setListMode("");
                ((MainActivity2) getActivity()).cardShown = false;
                if (prefs.getString("hunter", null) == null) {
                    notRegisterText.setText(R.string.not_register_bt_disconn);
                    bluetoothInfoButton.setVisibility(View.GONE);
                } else {
                    notRegisterText.setText(R.string.popup_ble_disconnected2);
                    bluetoothInfoButton.setVisibility(View.VISIBLE);
                }
            }
            notRegisterLayout.setVisibility(View.VISIBLE);
        } else {
            notRegisterLayout.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.d("TTT ", " onStart!! ");
        super.onStart();
        // Set after super.onStart, so it is already true when onResume runs after a stop.
        visible = true;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every touch reaches the detector, which calls TapGestureListener.
        touchHelper.onTouchEvent(e);
        // Never intercepts, so the RecyclerView keeps the gesture, and onTouchEvent below is never
        // called.
        return false;
    }

    @Override
    public void onStop() {
        Log.d("TTT ", " onStop!! " + MainActivity2.viewMode);
        visible = false;
        // Sensors are stopped only while viewMode is 2. onDestroyView stops them in any mode.
        if (MainActivity2.viewMode == 2) {
            if (compassView != null) {
                SensorController.stop();
            }
        }
        super.onStop();
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }


    /**
     * Only onSingleTapUp adds behavior; the other overrides defer to the base class.
     */
    public class TapGestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // The tapped row's adapter position is the one that toggleChecked receives.
            int adapterposition = recyclerView.getChildAdapterPosition(view);
            try{
                // Records whether all devices were checked before the tap. For example, with three
                // devices all checked, tapping the second sets the flag, unchecks that device, and
                // saveViewAllMode(false) then goes through the suppress branch, so the other two
                // stay checked.
                if(dogHub.ecollarAdapter.areAllChecked()) {  //viewall이 적용되어서 compass가 돌고 있을때.
                    suppressViewAll = true; // 수동 선택 플래그
                }else{
                    suppressViewAll = false; // 다시 viewAll 모드일 경우 플래그 초기화
                }
                dogHub.ecollarAdapter.toggleChecked(adapterposition);
                // After the toggle, the switch follows the new state: it is on only if every
                // device is now checked.
                if(dogHub.ecollarAdapter.areAllChecked()){
                    saveViewAllMode(true);
                }else{
                    saveViewAllMode(false);
                }
                if(compassView != null) {
                    compassView.invalidate();
                }
            }
            catch (ArrayIndexOutOfBoundsException e1) {
                e1.printStackTrace();
            }
            return super.onSingleTapUp(e);
        }
    }

}
