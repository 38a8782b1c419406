/*
 * Base activity that wraps its context with ViewPump and lowers the thread priority while paused.
 * Only when the Cat_Phone preference is set and Build.MODEL is "S48c" does it drive the keyguard
 * through a KeyguardLock, choosing by whether TrackingController.label is "MainActivity2". prefs
 * is assigned in setContentView, which must run before the lifecycle methods that read it.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import app.map2.TrackingController;
import com.zenvera.gspathfinder.activity.PairingActivity2;

public class KeyguardBaseActivity extends AppCompatActivity {
	public static boolean resumed = false;

	public SharedPreferences prefs;
	public KeyguardManager.KeyguardLock keyguardLock = null;
	public boolean keyguardRestorable = true;
	public KeyguardManager keyguardManager;

	/**
	 * Acts only while the keyguard is locked. With restore true and keyguardRestorable set, it
	 * disables the keyguard after 300 ms and clears the flag. Otherwise, if a lock exists, it
	 * requests a secure keyguard exit after 300 ms and, whatever the result, re-enables the lock
	 * and marks restore allowed again.
	 */
	public void updateKeyguard(final boolean restore) {
		if (prefs.getBoolean("Cat_Phone", false) && Build.MODEL.equals("S48c")) {
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			if (keyguardManager.isKeyguardLocked()) {
				if (restore) {
					if (keyguardRestorable) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								keyguardLock.disableKeyguard();
								keyguardRestorable = false;
							}
						}, 300);
					} else {
						updateKeyguard(false);
					}
				} else {
					if (keyguardLock != null) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								keyguardManager.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
									public void onKeyguardExitResult(boolean success) {
										keyguardRestorable = true;
										keyguardLock.reenableKeyguard();
									}
								});
							}
						}, 300);
					}
				}
			}
		}
	}
	
	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		if (prefs.getBoolean("Cat_Phone", false) && Build.MODEL.equals("S48c"))
			updateKeyguard(false);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (prefs.getBoolean("Cat_Phone", false) && Build.MODEL.equals("S48c")) {
			// Marks restore as allowed first, so the call below can disable the keyguard when the
			// label is MainActivity2.
			keyguardRestorable = true;
			if (TrackingController.label.equals("MainActivity2"))
				updateKeyguard(true);
			else
				updateKeyguard(false);
		}
		super.onPause();
		resumed = false;
		// Lowered while paused; onResume sets it back to the default.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		if (prefs.getBoolean("Cat_Phone", false) && Build.MODEL.equals("S48c")) {
			if (keyguardRestorable) {
				if (keyguardManager == null) {
					keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
					keyguardLock = keyguardManager.newKeyguardLock("keyguard");
				}
				if (!TrackingController.label.equals("MainActivity2")) {
					keyguardRestorable = false;
					keyguardLock.reenableKeyguard();
					updateKeyguard(false);
				} else {
					keyguardRestorable = false;
					// keyguardRestorable was just cleared, so updateKeyguard routes a true
					// argument to the secure-exit path as well.
					updateKeyguard(keyguardManager.inKeyguardRestrictedInputMode());
				}
			}
		}
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
	}

	@Override
	public void onStop() {
		if (prefs.getBoolean("Cat_Phone", false) && Build.MODEL.equals("S48c")) {
			if (keyguardRestorable)
				updateKeyguard(false);
		}
		super.onStop();
	}

	@SuppressLint("WrongConstant")
	@Override
	public void setContentView(int viewResId) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("Cat_Phone", false) && Build.MODEL.equals("S48c")) {
			if (keyguardLock == null) {
				keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				keyguardLock = keyguardManager.newKeyguardLock("keyguard");
				updateKeyguard(false);
			}
		}
		// With no PairingActivity2 instance, the layout is inflated here so its root keeps the
		// screen on; otherwise the AppCompat delegate inflates it without that flag.
		if (PairingActivity2.currentInstance == null) {
			View view = getLayoutInflater().inflate(viewResId, null);
			view.setKeepScreenOn(true);
			super.setContentView(view);
		} else {
			getDelegate().setContentView(viewResId);
		}
	}
}
