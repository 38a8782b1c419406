/*
 * Hosts the history list and its map detail screen and steps back through them. onCreate puts
 * HistoryFragment into the content frame without a back-stack entry, and registers a receiver for
 * item-deleted and hide-menu broadcasts. Callbacks from HistoryMapFragment change the mode field
 * and the toolbar title. onBackPressed uses mode and the back stack to decide what to do: send an
 * edit-back or name-back broadcast, or pop the top fragment. Leaving the map screen after
 * onEditSaved reloads the list from the HUNTING table.
 */
package com.zenvera.gspathfinder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.map2.ProximityController;
import app.map2.TrackingController;
import app.map.HistoryFragment;
import app.map.HistoryMapFragment;
import app.ui.HistoryBackClickListener;
import app.ui.KeyguardBaseActivity;

import com.zenvera.gspathfinder.R;

/**
 *@description 
 *user history Activity class
 */
public class HistoryActivity extends KeyguardBaseActivity implements HistoryMapFragment.HistoryCallbacks, View.OnClickListener {

	/**
	 * Support fragment manager shared by onCreate and onBackPressed.
	 */
	public FragmentManager fm;
	public Toolbar toolbar;
	
	// History Object
	public HistoryFragment historyListFragment;
	/**
	 * Created in onCreate; onBackPressed reads its pendingMenuReset flag and sets its cancelled
	 * flag.
	 */
	public HistoryMapFragment detailFragment;
	public SharedPreferences prefs8;
	// 화면 무력화 처리를위한 변수
	public ProximityController sensorHelper = null;
	
	/**
	 * Screen state: the callbacks set 2 for detail, 3 for edit and 4 for name edit, and the
	 * hide-menu broadcast sets 5. Back presses step 4 to 3 and 3 to 2.
	 */
	public int mode = 1;
	/**
	 * Set by onEditSaved. When true, leaving HistoryMap reloads the whole list from the
	 * HUNTING table.
	 */
	public boolean refreshPending = false;
	
	/*
	 * 키 입력 처리 (뒤로가기, PTT)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled here only with Cat_Phone set and is then consumed. Otherwise the
		// call falls through to super.onKeyDown afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (prefs8.getBoolean("Cat_Phone", false)) {
				onBackPressed();
				return true;
			}
		} else if (prefs8.getBoolean("Cat_Phone", false)) {

			// The "ptt" preference defaults to true; only key codes 288 and 294 act here. Each
			// sends a PTT click broadcast with action true and finishes the activity, and
			// super.onKeyDown still runs afterwards.
			if (prefs8.getBoolean("ptt", true)) {
				if (keyCode == 288 || keyCode == 294) {
					Log.i("XXX", "Long press PTT DOWN");
					// 원버튼 FUNCTION
					Intent btn_intent = new Intent("com.zenvera.btle.action.PTT_CLICK_EVENT");
					btn_intent.putExtra("action", true);
					this.sendBroadcast(btn_intent);
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The back button in the layout behaves like the system back key.
		if (id == R.id.btn_back) {
			onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_history_new);
		// Tracker
		TrackingController.label = getClass().getSimpleName();
		getWindow().setWindowAnimations(0);

		// Initialization fragments
		historyListFragment = new HistoryFragment();
		detailFragment = new HistoryMapFragment();
		fm = getSupportFragmentManager();
		// The list fragment gets the tag "HistoryList" but no back-stack entry, so with no detail
		// open the back-stack count is 0 and back finishes the activity.
		fm.beginTransaction().replace(R.id.content_frame, historyListFragment, "HistoryList").commit();

		// 은폐 리시버 생성
		sensorHelper = ProximityController.create(this, getWindow());
		// 쉐어드 프리퍼런스 생성
		prefs8 = PreferenceManager.getDefaultSharedPreferences(this);

		// 인텐트 필터 생성
		IntentFilter filter = new IntentFilter();
		// 히스토리 항목 삭제 브로드 캐스트 등록
		filter.addAction("com.zenvera.btle.action.HISTORY_ITEM_DELETED");
		// 옵션메뉴 숨김 브로드 캐스트 등록
		filter.addAction("com.zenvera.btle.action.HIDE_OPTION_MENU");
		// 인텐트 필터 등록
		registerReceiver(receiver, filter);
		
		// 툴바 설정
		toolbar = (Toolbar) findViewById(R.id.toolbar1);
		String title = getResources().getString(R.string.menu_history);
		((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		toolbar.setNavigationIcon(R.drawable.back_btn);
		// prefs8 is read by onKeyDown and onResume, so it must be set in onCreate before either
		// runs.
		toolbar.setNavigationOnClickListener(new HistoryBackClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onDestroy() {
		// Broadcast 제거
		if (receiver != null) {
			// receiver is a field initialised at construction, so it is non-null here and was
			// registered in onCreate.
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		// The proximity listener runs only while resumed: it stops here and onResume starts it
		// again if the preference is on.
		if (sensorHelper != null) {
			sensorHelper.sensorManager.unregisterListener(sensorHelper);
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// 폰은폐 적용시
		if (prefs8.getBoolean("proximitySensor", false)) {
			if (sensorHelper != null) {
				sensorHelper.start(0);
			}
		} else {
			if (sensorHelper != null) {
				sensorHelper.sensorManager.unregisterListener(sensorHelper);
			}
		}
		super.onResume();
	}
	
	@Override
	public void onEditSaved() {
		// Stays true until the next back press out of HistoryMap, which then reloads the list.
		refreshPending = true;
	}
	
	@Override
	public void onBackPressed() {
		// 이전화면 또는 작업 중
		if (detailFragment.pendingMenuReset) {
			// When the detail fragment has a pending menu reset, the flag is cleared and back is
			// handled in a shorter way. The app bar is not re-shown and no list refresh runs, and
			// cancelled is set before the fragment is removed.
			detailFragment.pendingMenuReset = false;
			int count = fm.getBackStackEntryCount();
			if (count == 0) {
				super.onBackPressed();
			} else {
				if (mode == 3) {
					Intent isHistoryItem = new Intent("com.zenvera.btle.action.HISTORY_EDIT_BACK");
					sendBroadcast(isHistoryItem);
					mode = 2;
				} else if (mode == 4) {
					Intent closeNameEdit = new Intent("com.zenvera.btle.action.HISTORY_NAME_BACK");
					sendBroadcast(closeNameEdit);
					mode = 3;
				} else {
					// The top back-stack entry's name is used as the fragment tag, so fragments
					// must be added with the same name and tag.
					String tag = fm.getBackStackEntryAt(count - 1).getName();
					if (tag.equals("HistoryMap")) {
						detailFragment.cancelled = true;
					}
					fm.beginTransaction().remove(fm.findFragmentByTag(tag)).commit();
					fm.popBackStack();
				}
			}
			return;
			
		}
		
		// The app bar is made visible on every ordinary back press before the back stack is
		// checked.
		findViewById(R.id.history_appbar).setVisibility(View.VISIBLE);
		String tag = null;
		int count = fm.getBackStackEntryCount();
		if (count == 0) {
			super.onBackPressed();
		} else {
			// Edit modes step back one level through a broadcast instead of popping a fragment:
			// name edit (4) goes to edit (3), and edit goes to detail (2).
			if (mode == 3) {
				Intent isHistoryItem = new Intent("com.zenvera.btle.action.HISTORY_EDIT_BACK");
				sendBroadcast(isHistoryItem);
				mode = 2;
			} else if (mode == 4) {
				Intent closeNameEdit = new Intent("com.zenvera.btle.action.HISTORY_NAME_BACK");
				sendBroadcast(closeNameEdit);
				mode = 3;
			} else {
				tag = fm.getBackStackEntryAt(count - 1).getName();
				
				fm.beginTransaction().remove(fm.findFragmentByTag(tag)).commit();
				fm.popBackStack();
				// Only leaving HistoryMap updates the list: with a pending edit it reloads,
				// otherwise it shows or hides the empty view and the options menu by item count.
				if (tag.equals("HistoryMap")) {
					detailFragment.cancelled = true;
					// 변경점이 있는 경우에만 대체 처리
					if (refreshPending) {
						// 리스트 재로딩 콜백을 위한 세팅 재정리
						HistoryFragment f = historyListFragment;
						// 목록 관련 변수 초기화 시작
						f.historyItems.clear();
						// All three lists are cleared before LoadHistoryTask starts again from 0,
						// so reloaded rows are not added on top of old ones.
						f.checkedStates.clear();
						f.selectedItems.clear();
						
						// 쿼리문
						Cursor cursor = f.db.database.rawQuery(
								"select count(idx) from HUNTING",
								null);
						cursor.moveToFirst();
						// The fragment's total count comes from a row count over the whole HUNTING
						// table.
						f.historyCount = cursor.getInt(0);
						cursor.close();
						
						// 전체 목록을 갱신합니다
						f.new LoadHistoryTask().execute(0);
						
						// 메뉴 리스너 세팅
						f.deleteFrame.setVisibility(View.GONE);
						// The delete frame is hidden and the fragment becomes the delete button's
						// click listener again.
						f.deleteButton.setOnClickListener(f);
					} else {
						// 위에서 대체 처리하지 않았다면 아래를 수행합니다.
						
						HistoryFragment f = historyListFragment;
						if (f.historyItems.size() == 0) {
							f.setHasOptionsMenu(false);
							f.emptyLayout.setVisibility(View.VISIBLE);
						} else {
							f.setHasOptionsMenu(true);
							f.emptyLayout.setVisibility(View.GONE);
						}
					}
					// The adapter is refreshed in both cases so the list shows any changes.
					HistoryFragment f = historyListFragment;
					if (f != null && f.adapter != null) {
						f.adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	@Override
	public void onHostPaused() {
		String title = getResources().getString(R.string.menu_history);
		((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
	}

	@Override
	public void onEditMode() {
		// Entering edit mode sets mode 3, so the next back press sends HISTORY_EDIT_BACK.
		mode = 3;
		String title = getResources().getString(R.string.history_edit);
		((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
		
	}

	@Override
	public void onNameEditStarted() {
		// Entering name edit sets mode 4, so the next back press sends HISTORY_NAME_BACK.
		mode = 4;
		String title = getResources().getString(R.string.history_edit_name);
		((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
	}

	@Override
	public void onNameEditCancelled() {
		mode = 3;
		String title = getResources().getString(R.string.history_edit);
		((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
	}

	@Override
	public void onEditCancelled() {
		String title = getResources().getString(R.string.detailed_info);
		((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
	}

	@Override
	public void onHostAttached() {
		// Opening the detail screen sets mode 2, so back then pops the top fragment. The title is
		// set only once the toolbar exists.
		mode = 2;
		String title = getResources().getString(R.string.detailed_info);
		if (toolbar != null) {
			((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(title);
		}
	}
	
	/*
	 * 브로드 캐스트 리시버 선언
	 * 
	 * 히스토리 항목 삭제시 히스토리 액티비티에 등록
	 */
	public final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("com.zenvera.btle.action.HIDE_OPTION_MENU".equals(intent.getAction())) {
					// Mode 5 has no branch of its own in onBackPressed, so back then pops the top
					// fragment.
					mode = 5;
					((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(R.string.history_edit_show);
				}
				if ("com.zenvera.btle.action.HISTORY_ITEM_DELETED".equals(intent.getAction())) {
					// Mode is reset to 2 before onBackPressed so it skips the edit-mode branches
					// and pops the detail fragment.
					mode = 2;
					onBackPressed();
				}
			}
		}
	};
}
