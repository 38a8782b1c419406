/*
 * Shows a chosen map area either as a download preview or as an already saved map file, and lets a
 * downloaded map be deleted. onCreate reads the area, zoom, type, title, path and size from the
 * launching Intent and picks the layout. onAttachedToWindow builds the toolbar and labels and
 * requests the map; onMapReady then adds a tile overlay and a polygon around the area. The delete
 * button runs DeleteMapTask, which removes the database row and the tile files no other map of the
 * same type still covers. While it runs, the downloading flag makes back presses do nothing.
 */
package com.zenvera.gspathfinder.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.map2.ProximityController;
import app.map2.TrackingController;
import app.dialog.AppUtils;
import app.dialog.CustomTileProvider;
import app.dialog.OfflineTileProvider;
import app.model.DownloadedMap;
import app.model.StatusFlags;
import app.ui.BackPressListener;
import app.ui.FilePaths;
import app.ui.KeyguardBaseActivity;

import com.zenvera.gspathfinder.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import app.db.DogDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * 지도를 다운로드하거나 다운로드한 맵을 미리 보기 위한 액티비티
 */
public class DownloadMapActivity extends KeyguardBaseActivity implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnCameraMoveListener {

	// A simple DB helper class
	public DogDatabase database;

	// view mode, map type
	public int mode, mapType;
	
	// 화면 무력화 처리를위한 변수
	public ProximityController sensorHelper = null;

	/**
	 * Corners of the area rectangle as read from the Intent; onMapReady and the camera moves pair
	 * start with start and end with end.
	 */
	public double startLat, endLat, startLon, endLon;
	public int zoom, index;
	/**
	 * Byte count of the map from the "size" extra; in download mode a value of zero or less
	 * triggers the re-download dialog in onCreate.
	 */
	public long size;
	
	public Toolbar toolbar;
	public ProgressBar loadingBar;
	
	public Button deleteButton;
	
	public static final int DEFAULT_VALUE = 0;
	
	// Google map
	public GoogleMap map;
	public SharedPreferences prefs6;
	
	// Tile overlay
	public TileOverlay tileOverlay;

	/**
	 * Online tile source, used only in download mode (mode 0); its cache folder depends on
	 * mapType.
	 */
	public OfflineTileProvider urlTileProvider;

	/**
	 * File-backed tile source, used only in preview mode, reading from mapFile.
	 */
	public CustomTileProvider fileTileProvider;

	/**
	 * Shared polygon options: onMapReady sets its colours and adds the four corners before drawing
	 * it.
	 */
	public PolygonOptions areaOptions = new PolygonOptions();
	
	public String title, path;
	
	/**
	 * Set only in preview mode (mode 1) from the "path" extra; stays null when downloading.
	 */
	public File mapFile;
	
	/**
	 * True only while DeleteMapTask is running; onBackPressed checks it.
	 */
	public boolean downloading = false;
	
	@Override
	public void onBackPressed() {
		try {
			// While deletion runs, back presses are dropped so the activity stays open until the
			// task ends; onPostExecute clears this flag before calling onBackPressed itself.
			if (downloading) {
				return;
			}
			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		database = DogDatabase.getInstance(this);
		// Tracker
		TrackingController.label = getClass().getSimpleName();
		// 다운로드 지도 or 지도 미리보기
		Intent i = getIntent();
		// Mode 1 means preview of a saved file; onCreate sends every other value down the download
		// path, while later methods test for mode == 0.
		mode = i.getIntExtra("view", 0);
		// map index
		index = i.getIntExtra("idx", -1);
		// map type
		mapType = i.getIntExtra("maptype", 0);
		// 상단 사각형 위도
		startLat = i.getDoubleExtra("sLat", 0);
		// 상단 사각형 경도
		startLon = i.getDoubleExtra("sLon", 0);
		// 하단 사각형 위도
		endLat = i.getDoubleExtra("eLat", 0);
		// 하단 사각형 경도
		endLon = i.getDoubleExtra("eLon", 0);
		// 줌 레벨
		zoom = i.getIntExtra("zoom", 0);
		// 지도 제목
		title = i.getStringExtra("title");
		// 지도 저장경로
		path = i.getStringExtra("path");
		// 지도 용량
		size = i.getLongExtra("size", 0L);
		// 지도 다운로드 & 지도 미리 보기
		if (mode == 1) {
			// 파일 경로 생성
			mapFile = new File(path);
			// 지도 미리보기
			setContentView(R.layout.ac_prevmap);
		} else {
			mapFile = null;
			// 지도 다운로드
			setContentView(R.layout.ac_downmap);
			// A download area with no size gets a dialog instead. OK reopens CropMapActivity with
			// the same index, type, corners, zoom, title and size, then finishes this activity;
			// cancel and back only close the dialog. The "path" and "view" extras are not passed
			// on.
			if (size <= 0) {
				AppUtils.showDialogWithAllListeners(DownloadMapActivity.this, R.string.re_download, R.string.re_download_desc, R.string.cancel, R.string.dialog_ok, new DismissClickListener(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(DownloadMapActivity.this, CropMapActivity.class);
						i.putExtra("idx", index);
						i.putExtra("maptype", mapType);
						i.putExtra("sLat", startLat);
						i.putExtra("sLon", startLon);
						i.putExtra("eLat", endLat);
						i.putExtra("eLon", endLon);
						i.putExtra("zoom", zoom);
						i.putExtra("title", title);
						i.putExtra("size", size);
						startActivity(i);
						finish();
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface paramDialogInterface) {
						paramDialogInterface.dismiss();
					}
				});
			}
		}
		
		prefs6 = PreferenceManager.getDefaultSharedPreferences(this);
		// Each use of sensorHelper below is null-checked. With the "proximitySensor" preference
		// on, the controller starts; otherwise its listener is unregistered.
		sensorHelper = ProximityController.create(this, getWindow());
		
		// 폰은폐 적용시
		if (prefs6.getBoolean("proximitySensor", false)) {
			if (sensorHelper != null) {
				sensorHelper.start(0);
			}
		} else {
			if (sensorHelper != null) {
				sensorHelper.sensorManager.unregisterListener(sensorHelper);
			}
		}
	}

	/**
	 * Runs once the window exists, so views from the layout chosen in onCreate can be found. The
	 * map is requested asynchronously, so onMapReady runs later. The proximity preference is
	 * applied again here in the same way as in onCreate.
	 */
	@Override
	public void onAttachedToWindow() {
		// Fragment 설정
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.test_map)).getMapAsync(this);
		
		// 툴바 설정
		toolbar = (Toolbar) findViewById(R.id.toolbar1);
		if (mode == 0) {
			String title = getResources().getString(R.string.download_activity_title);
			((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
		} else {
			String title = getResources().getString(R.string.preview_map_file);
			((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
		}
		((ImageButton)toolbar.findViewById(R.id.btn_info)).setVisibility(View.GONE);
		((Button)toolbar.findViewById(R.id.btn_cancel)).setOnClickListener(this);
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		toolbar.setNavigationIcon(R.drawable.back_btn);
		toolbar.setNavigationOnClickListener(new BackPressListener(this));

		// 삭제버튼
		deleteButton = (Button)findViewById(R.id.bt_delete);
		// The delete button is shown only in download mode (mode 0), so the delete dialog and
		// DeleteMapTask can only start from that screen.
		deleteButton.setOnClickListener(this);

		// 지도 이름
		TextView labelTitle = (TextView)findViewById(R.id.label_title);
		if (mode == 0) {
			labelTitle.setText(R.string.download_map_title);
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			labelTitle.setText(R.string.file_name);
			deleteButton.setVisibility(View.GONE);
		}
		// 지도 제목
		((TextView)findViewById(R.id.tv_title)).setText(title);
		// 다운로드 지도의 용량
		((TextView)findViewById(R.id.tv_size)).setText(AppUtils.formatFileSize(size));
		
		// 로딩 프로그래스바
		loadingBar = (ProgressBar)findViewById(R.id.pb_loading);
		// ConsumeTouchListener returns true, so touches that land on the visible loading bar go no
		// further while deletion runs.
		loadingBar.setOnTouchListener(new ConsumeTouchListener());
		loadingBar.setVisibility(View.GONE);

		// 폰은폐 적용시
		if (prefs6.getBoolean("proximitySensor", false)) {
			if (sensorHelper != null) {
				sensorHelper.start(0);
			}
		} else {
			if (sensorHelper != null) {
				sensorHelper.sensorManager.unregisterListener(sensorHelper);
			}
		}
		
		super.onAttachedToWindow();
	}
	
	/**
	 * Runs on every focus change, whether gained or lost, and moves the camera to the area each
	 * time with 10 dp padding. The preview branch uses zoomToBounds, which also stores the
	 * resulting zoom; the download branch leaves zoom unchanged.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 맵 초기 사이즈 적용
		if (mode == 0) {
			final double sLat = startLat;
			final double sLon = startLon;
			final double eLat = endLat;
			final double eLon = endLon;

			// map stays null until onMapReady assigns it; any failure in the camera move is caught
			// and printed here rather than thrown from the focus callback.
			try {
				// 박스 모양 영역을 설정하기 위해 그중 가장 왼쪽 상단
				// 그리고 가장 오른쪽 하단 화면만을 설정합니다.
				LatLngBounds.Builder builder2 = new LatLngBounds.Builder();
				builder2.include(new LatLng(sLat, sLon));
				builder2.include(new LatLng(eLat, eLon));
				LatLngBounds sdArea = builder2.build();
				int pad = AppUtils.dpToPx(this, 10);
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(sdArea, pad);
				map.moveCamera(cameraUpdate);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			zoomToBounds(startLat, startLon, endLat, endLon);
		}
	}

	/**
	 * Fits the camera to the box spanned by the two corners with 10 dp padding, then records the
	 * camera's zoom in the zoom field.
	 */
	public final void zoomToBounds(double sLat, double sLon, double eLat, double eLon) {
		try {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(sLat, sLon));
			builder.include(new LatLng(eLat, eLon));
			LatLngBounds sdArea = builder.build();
			int pad = AppUtils.dpToPx(this, 10);
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(sdArea, pad);
			map.moveCamera(cameraUpdate);
			// The float zoom is truncated toward zero, so a camera zoom of 14.7 stores 14.
			zoom = (int) map.getCameraPosition().zoom;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.bt_delete) {

			// Deletion only starts after the user confirms with OK; cancel just closes the dialog.
			AppUtils.showDialogWithPositiveNegativeIds(
					DownloadMapActivity.this,
					R.string.alert,
					R.string.delete_down_map,
					R.string.cancel,
					R.string.dialog_ok,
					new DismissClickListener(),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 다운로드 지도 삭제 태스크
							new DeleteMapTask().execute("");
						}
					});
		}
	}

	/**
	 * Removes one downloaded map in the background. It loads all maps of the same mapType, takes
	 * out the one whose idx equals index, and records, for each zoom level, the tile ranges of the
	 * maps that remain. It then deletes the database row and walks every tile of the removed map,
	 * deleting a file only when no remaining map's range covers it.
	 */
	public class DeleteMapTask extends AsyncTask<String, Void, Boolean> {

		@Override
		public void onPreExecute() {
			// 무력화 처리 시작
			downloading = true;
			// 로딩 UI 출력
			loadingBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		public Boolean doInBackground(String... arg0) {
			
			// Every map of the current mapType is read into memory, including the one being
			// deleted.
			ArrayList<DownloadedMap> maps = new ArrayList<>();
			Cursor cursor = database.getDownloadedMaps(mapType);
			while(cursor.moveToNext()) {
				maps.add(new DownloadedMap(cursor.getInt(cursor
						.getColumnIndex("idx")), cursor
						.getString(cursor
								.getColumnIndex("title")),
						cursor.getInt(cursor
								.getColumnIndex("mapType")),
						cursor.getDouble(cursor
								.getColumnIndex("regdate")),
						cursor.getInt(cursor
								.getColumnIndex("volume")),
						cursor.getInt(cursor
								.getColumnIndex("startZoomLevel")),
						cursor.getDouble(cursor
								.getColumnIndex("sLatitude")),
						cursor.getDouble(cursor
								.getColumnIndex("sLongitude")),
						cursor.getDouble(cursor
								.getColumnIndex("eLatitude")),
						cursor.getDouble(cursor
								.getColumnIndex("eLongitude")),
						cursor.getInt(cursor
								.getColumnIndex("gmtOffset"))));
			}
			cursor.close();

			// If several rows share the same idx, the last one found is kept.
			DownloadedMap m = null;
			for (DownloadedMap map : maps) {
				if (index== map.idx) {
					m = map;
				}
			}
			// 삭제할 맵의 데이터를 데이터 셋에서 제거
			maps.remove(m);
			
			// 지웠을때 남길 중복되지 않는 타일 영역이 담길 데이터 셋
			SparseArray<ArrayList<StatusFlags>> setArea = new SparseArray<>();

			// 지울수없는 지도 타일 정보를 등록합니다
			for (DownloadedMap l : maps) {
				// start-zoom 부터 18까지 체크
				for (int zoom=l.startZoomLevel; zoom <= 18; zoom++) {
					// Each remaining map adds one range per zoom from its startZoomLevel through
					// 18. A map starting at 16 adds entries for 16, 17 and 18.
					StatusFlags area = AppUtils.getTileBounds(zoom, l.sLatitude, l.sLongitude, l.eLatitude, l.eLongitude);
					if (setArea.get(zoom) == null) {
						setArea.put(zoom, new ArrayList<StatusFlags>());
					}
					ArrayList<StatusFlags> areaList = setArea.get(zoom);
					areaList.add(area);
				}
			}
			
			// 삭제할 맵 정보를 DB에서 삭제
			database.deleteMap(m.idx);
			
			// 삭제할 맵의 정보를 확인하여 타일의 파일을 삭제
			// 최대 18zoom 까지
			for (int zoom = m.startZoomLevel; zoom <= 18; zoom++) {
				StatusFlags region = AppUtils.getTileBounds(
						// zoom
						zoom,
						// startLat
						m.sLatitude,
						// startLon
						m.sLongitude,
						// endLat
						m.eLatitude,
						// endLon
						m.eLongitude);
				
				// Columns run inclusively from region.top to region.left and rows from
				// region.bottom to region.right; the coverage test below uses the same fields.
				for (int col = region.top; col <= region.left; col++) {
					for (int row = region.bottom; row <= region.right; row++) {
						boolean download = true;
						
						// 남겨야 할 다른 지도의 타일 영역인지 확인
						ArrayList<StatusFlags> areaList = setArea.get(zoom);
						if (areaList != null) {
							for (StatusFlags l : areaList) {
								// Example: if a remaining map's range at this zoom has top 100,
								// left 110, bottom 200 and right 210, tile (105, 205) is kept and
								// tile (111, 205) is deleted.
								if (col >= l.top && col <= l.left
										&& row >= l.bottom
										&& row <= l.right) {
									download = false;
									break;
								}
							}
						}
						// 기본 경로는 outdoors
						String filePath = String.format(FilePaths.buildPath(DownloadMapActivity.this, new StringBuilder(), "/map/outdoors/%d/%d/%d.png"), zoom, col, row);
						// This mapType-to-folder mapping matches the cache folder set in
						// onMapReady. If one changes, the other must change with it, or files
						// would be looked up in the wrong place.
						if (m.mapType == 5) {
							filePath = String.format(FilePaths.buildPath(DownloadMapActivity.this, new StringBuilder(), "/map/gs_normal/%d/%d/%d.png"), zoom, col, row);
							
						// 위성일 경우......
						} else if (m.mapType == 6) {
							filePath = String.format(FilePaths.buildPath(DownloadMapActivity.this, new StringBuilder(), "/map/gs_salellite/%d/%d/%d.png"), zoom, col, row);
							
						} else if (m.mapType == 7) {
							filePath = String.format(FilePaths.buildPath(DownloadMapActivity.this, new StringBuilder(), "/map/gs_terrin/%d/%d/%d.png"), zoom, col, row);
						}

						File f = new File(filePath);
									
						/*
						 * 해당 타일을 지웁니다
						 */
						if (download) {
							if (f.exists()) {
								f.delete();
							}
						}
					}
				}
			}
			//전체 작업 완료
			return true;
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * doInBackground returns true once it reaches the end. On success the flag is cleared
		 * before onBackPressed, because that method does nothing while downloading is true. The
		 * broadcast tells receivers that the map list has changed.
		 */
		@Override
		public void onPostExecute(final Boolean success) {

			if (success) {
				// 무력화 처리 종료
				downloading = false;
				// 로딩 UI 삭제
				loadingBar.setVisibility(View.GONE);
				
				Intent invalidate = new Intent("com.zenvera.btle.action.INVALIDATE_MAPLIST");
				DownloadMapActivity.this.sendBroadcast(invalidate);
				
				onBackPressed();
			}
			super.onPostExecute(success);
		}
	}
	
	/**
	 * @description 다이얼로그를 닫는 리스너 클래스
	 */
	public static class DismissClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int paramInt) {
			dialog.dismiss();
		}
	}
	
	/**
	 * @description Consumes every touch on the loading bar
	 */
	public static class ConsumeTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
		
	}

	/**
	 * Stops the proximity listener and drops the map reference when the window goes away.
	 */
	@Override
	public void onDetachedFromWindow() {
		// 은폐 리시버
		if(sensorHelper != null) {
			sensorHelper.sensorManager.unregisterListener(sensorHelper);
		}
		map = null;
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Called once the SupportMapFragment's map is ready; until then map is null. Both modes add
	 * their overlay here and then draw the area outline.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {

		// 맵 객체
		map = googleMap;
		
		// 사이즈가 지정된 영역을 표시하기 위한 변수 세팅
		int strokeColor = getColor(R.color.geofence_right);
		int shadeColor = getColor(R.color.geofence_right_fill);

		// 색상 적용
		areaOptions.strokeColor(strokeColor);
		areaOptions.fillColor(shadeColor);
		
		if (map != null) {
			GoogleMap gMap = map;
			// MAP_TYPE_NONE hides the base map, so only the overlay tiles are drawn.
			gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
			/*
			 * 지도표시 mode 1
			 * 다운로드 지도
			 */
			// 다운로드 지도
			if (mode == 0) {

				// 타일 URL 제공자 설정
				urlTileProvider = AppUtils.createTileInfo(this, true, (startLat + endLat) / 2, (startLon + endLon) / 2, 19);
				// 제공자 적용
				TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
				// urlTileProvider was built just above from the area's midpoint. For example,
				// latitudes 37.6 and 37.4 give 37.5.
				tileOverlayOptions.tileProvider(urlTileProvider);
				tileOverlay = gMap.addTileOverlay(tileOverlayOptions);
				
				// 기본 경로는 outdoors
				String f = FilePaths.buildPath(this, new StringBuilder(), "/map/outdoors/");

				if (mapType == 5) {
					f = FilePaths.buildPath(this, new StringBuilder(), "/map/gs_normal/");
				// 위성일 경우......
				} else if (mapType == 6) {
					f = FilePaths.buildPath(this, new StringBuilder(), "/map/gs_salellite/");
					
				} else if (mapType == 7) {
					f = FilePaths.buildPath(this, new StringBuilder(), "/map/gs_terrin/");
				}

				// Sets the folder the online provider uses, chosen by mapType the same way
				// DeleteMapTask builds its file paths.
				urlTileProvider.setCacheDir(f);
				
			/*
			 * 지도 표시 mode 2
			 * 미리보기 지도
			 */
			} else {
				// 좌표정보로 카메라 이동
				zoomToBounds(startLat, startLon, endLat, endLon);
				// 파일 타일 제공자 설정
				fileTileProvider = new CustomTileProvider(mapFile);
				// 제공자 적용
				TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
				// Preview mode first fits the camera to the area, then shows tiles read from
				// mapFile.
				tileOverlayOptions.tileProvider(fileTileProvider);
				tileOverlay = gMap.addTileOverlay(tileOverlayOptions);
			}
			// A z-index of -1 draws the tiles below the area polygon, which keeps the default
			// z-index. Clearing the cache makes the overlay request its tiles again.
			tileOverlay.setZIndex(-1);
			tileOverlay.clearTileCache();
			
			// 위 경도 값으로 폴리곤 영역을 표기하기 위한 좌표정보 추가
			areaOptions.add(new LatLng(startLat, startLon));
			// The corners go around the rectangle in order: start/start, start/end, end/end,
			// end/start.
			areaOptions.add(new LatLng(startLat, endLon));
			areaOptions.add(new LatLng(endLat, endLon));
			areaOptions.add(new LatLng(endLat, startLon));

            // Draws the outlined and filled area over the tiles.
            gMap.addPolygon(areaOptions);
		}
	}
	
	@Override
	public void onCameraMove() {
	}
}
