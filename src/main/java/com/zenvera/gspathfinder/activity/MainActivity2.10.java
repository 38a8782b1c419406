package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.h_2;
import androidx.recyclerview.widget.RecyclerView;
import com.zenvera.gspathfinder.service.BTConnectionService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import app.core.DrawerToggleHelper;
import app.db.DogDatabase;

import app.map.MapFragment;
import app.map.OverlayRefresher;
import app.map2.AddressFormatter;
import app.map2.TrackingController;
import app.model.DogTracker;
import app.model.TrackPoint;
import app.ui.KeyguardBaseActivity;
import java.util.ArrayList;

public class MainActivity2 extends KeyguardBaseActivity implements
        View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener,
        RecyclerView.OnItemTouchListener, TrackingFragment.ControlListener{

    /** 도그앱 service */
    public BTConnectionService btService = null;

    /**
     * When set, RecordSaveTask.onPostExecute starts an empty recording and clears the flag.
     */
    public boolean isBusy;

    /** 보기 모드 */
    public static int displayMode = 2;
    
    public boolean groupExpanded = false;

    /** 도그 리스트 */
    public static ArrayList<DogTracker> dogList;

    /** fused location 서비스 */
    public FusedLocationProviderClient fusedLocationClient;

    /** 마지막 gps 위치 정보 */
    public static TrackPoint lastLocation2;

    /** fragment manager */
    public h_2 fragmentManager;
    /** map fragment */
    public MapFragment mapFragment;

    public DogDatabase appSettings;

    /** map overlay view */
    public View overlayView;

    /** dog manager */
    public TrackingController dogManager;

    public static boolean hasLoaded = false;
    public boolean bleReady = false;
    public boolean isPending = false;
    /** 종료 대기 중 */
   public boolean exitPending = false;
   /**
    * Used in RecordSaveTask.onPostExecute to start a new numbered recording, then cleared there.
    */
   public boolean connectPending = false;

   public boolean cameraCentered = false;
    public boolean autoCenter = true;
   public int retryCount = 0;
   public boolean dialogShown = false;
   public boolean firstRun = true;

    public boolean autoRefresh = true;

    /** 네비게이션 drawer */
    public DrawerLayout drawerLayout;
    /** 주메뉴 버튼 */
    public ImageButton menuButton;
    /** action 버튼 */
    public Button actionButton;

    /** 리스트 보기 */
    public RecyclerView recyclerView;

   public boolean hasConnected;
    public boolean competitionEnabled;
    public DrawerToggleHelper connectionHelper;
    /** bottom bar */
    public LinearLayout bottomBar3;

    /**
     * 리스트 항목 탭 시 해당 도그 위치로 지도를 이동한다
     */
   public class DogTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
            int position = recyclerView.K(child);

            // NO_POSITION means the tap did not land on a list row.
            if (position != RecyclerView.NO_POSITION){
                // Any failure here is only logged: an index outside dogList, or a null location or
                // lastLocation2. The drawer still closes below.
                try {
                    int dogId = dogList.get(position).dogId;
                    // 연결된 기기가 있을 경우
                    if (dogManager.selectedDevice != null){
                        // 연결된 기기를 선택한 경우
                        if(dogManager.selectedDevice.dogId == dogId){
                            LatLng selectedLocation = dogManager.selectedDevice.currentLocation.position;

                            // map view 로 전환한다
                            showMainPanel();

                            Intent intent = new Intent("com.zenvera.btle.action.MOVE_CAMERA_TO_DOG");
                            intent.putExtra("latitude", selectedLocation.latitude);
                            intent.putExtra("longitude", selectedLocation.longitude);

                            sendBroadcast(intent);
                        }
                    }

                    // For the selected device, this second block also broadcasts, with dogId and
                    // the last phone GPS fix (lastLocation2) instead of the device position.
                    if (dogManager.devices != null && dogManager.devices.size() != 0 && dogManager.devices.containsKey(dogId)) {
                        LatLng selectedLocation = dogManager.devices.get(dogId).currentLocation.position;

                        // map view 로 전환한다
                        showMainPanel();

                        Intent intent = new Intent("com.zenvera.btle.action.MOVE_CAMERA_TO_DOG");
                        if (dogManager.selectedDevice != null && dogId == dogManager.selectedDevice.dogId){
                            intent.putExtra("dogId", dogManager.selectedDevice.dogId);
                            intent.putExtra("latitude", lastLocation2.position.latitude);
                            intent.putExtra("longitude", lastLocation2.position.longitude);
                        }else {
                            mapFragment.focusStickerById(dogId);
                            intent.putExtra("dogId", dogManager.devices.get(dogId).dogId);
                            intent.putExtra("latitude", selectedLocation.latitude);
                            intent.putExtra("longitude", selectedLocation.longitude);
                        }
                        sendBroadcast(intent);
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            // Outside the try, so the drawer closes on every confirmed tap, even on a miss or a
            // failure.
            drawerLayout.c(Gravity.START);

            return super.onSingleTapConfirmed(event);
        }
    }

    public static class DismissOnCancelListener implements DialogInterface.OnCancelListener{
        @Override public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }
    public static class DismissOnClickListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
    public static class NoOpCancelListener implements DialogInterface.OnCancelListener {
        @Override public void onCancel(DialogInterface dialog) {
        }
    }
    public static class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /** 기록 저장 요청 */
   public class RecordSaveTask extends AsyncTask<byte[], byte[], byte[]> {
        /** 기록 시간 */
        public double startTimeSeconds;
        /** 기록 설명 */
        public String recordText;

       public RecordSaveTask(){}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public byte[] doInBackground(byte[]... bytes) {
            // 바이트 배열 데이터를 가져온다
            byte[] images = bytes[0];
            // 기록 주소 데이터
            startTimeSeconds = System.currentTimeMillis()/1000;
            // Runs off the main thread. Integer division truncates to whole seconds before
            // widening, e.g. 1700000000999 ms gives 1700000000.0.
            String text = MainActivity2.formatCountLabel(MainActivity2.this, dogManager.unitCount) + AddressFormatter.format(MainActivity2.this,getResources().getConfiguration().locale, lastLocation2.position.latitude, lastLocation2.position.longitude);
            recordText = text;

            // While a connect is pending, a zero unit count is raised to 1 so the stored label
            // never shows a count of zero.
            if (connectPending){
                if (dogManager.unitCount == 0){
                    dogManager.unitCount++;
                }
                text = MainActivity2.formatCountLabel(MainActivity2.this, dogManager.unitCount) + recordText;
            }

            // DB 에 기록 설명 저장
            try {
                appSettings.saveRecord(MainActivity2.this, DogDatabase.pendingRecordId, text, "", startTimeSeconds);
                dogManager.tickCount = 0;
                // 기록에 이미지 저장
                MainActivity2.saveHistoryPng(MainActivity2.this, DogDatabase.pendingRecordId, images);
                // Reset only after both the record text and the image were saved. If either
                // throws, the id stays set and a later save reuses it.
                DogDatabase.pendingRecordId = -1;
            }catch (Exception e){
                e.printStackTrace();
            }
            mapFragment.mapType = mapFragment.preferences.getInt("mapType", 0);
            if (mapFragment.getActivity() != null) {
                // doInBackground is not on the UI thread, so the overlay refresh is posted there.
                // It is skipped when the fragment has no activity.
                mapFragment.getActivity().runOnUiThread(new OverlayRefresher(mapFragment));
            }
            return images;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(byte[] bytes) {
            // onPostExecute runs on the UI thread after the save. The count is bumped again here,
            // so the next recording gets the following number.
            if (connectPending){
                dogManager.unitCount++;
                saveRecording(MainActivity2.formatCountLabel(MainActivity2.this, dogManager.unitCount) + recordText);
                connectPending = false;
            }

            if(isBusy){
                saveRecording("");
                isBusy = false;
            }

            // Checked last so the pending recording is saved before the app is killed.
            if(exitPending){
                // 종료
                MainActivity2.killApp(MainActivity2.this);
            }
        }
    }


    /**
     * 기록 이미지 저장 테스크
     */
   public class ByteSendTask extends AsyncTask<byte[], Double, byte[]> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public byte[] doInBackground(byte[]... bytes) {
            // 바이트 배열 데이터를 가져온다
            byte[] images = bytes[0];

            try {
                // Writes under the current pendingRecordId but never resets it, unlike
                // RecordSaveTask.
                saveHistoryPng(MainActivity2.this, DogDatabase.pendingRecordId, images);
            }catch (Exception e){
                e.printStackTrace();
            }

            return images;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(byte[] bytes) {
        }
    }

    /**
     * activity 생명 주기
     */
    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * activity 생명 주기
     */
    @Override
    public void onStop(){
        // Only flags a refresh when the whole app went to the background, not when another screen
        // of this app covers this one.
        if (mapFragment != null && isAppInBackground(this)){
            // 새로고침 플래그를 설정한다
            mapFragment.pendingRefresh = true;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // Runs on focus gain and on focus loss alike. No snapshot on the first run, while a
            // snapshot is still waiting to be used, or before the map exists.
            if (firstRun || mapFragment.pendingImageData != null || MapFragment.map == null){
                return;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        try {
            // 1초 후 지도 스냅샷을 만들어 저장한다
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapFragment.map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            try {
                                // Checked again because the map can change during the one-second
                                // delay and the snapshot wait.
                                if (!mapFragment.isMapReady()) {
                                    return;
                                }
                                mapFragment.setPendingImage(AppUtils.bitmapToPngBytes(bitmap, mapFragment.listImageSize));
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, 1000);
        }catch (Exception ex) {
            // 무시한다
        }
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }


}
