/*
 * Sets up process-wide state when the app starts and provides a full-screen tinted overlay that
 * can blink. onCreate publishes the instance in a static field, initializes Firebase, registers a
 * lifecycle tracker that records foreground state, creates an app-named folder on external storage
 * from a background thread, and registers two Roboto fonts in FontRegistry. showOverlay adds the
 * overlay window once; after that, a Timer task toggles it through overlayHandler, because the
 * timer runs on its own thread. onTerminate cancels any pending blink task.
 */
package com.zenvera.gspathfinder.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenvera.gspathfinder.R;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import font.FontRegistry;
import setup.ContextSetup;
import theme.ThemeColors;

public class BaseApplication
extends Application {
    public FrameLayout overlayLayout = null;
    /**
     * Counts the toggles of the current blink run; it is reset to 0 when a run ends or when a new
     * run replaces it.
     */
    public int tickCount = 0;
    public Timer timer = new Timer();
    public TimerTask hideTask;
    public int statusCode = 3;
    public boolean initialized = false;
    /**
     * A message with what 0 hides the overlay and any other value shows it; the TimerTask posts
     * here instead of touching the view from the Timer thread. It is created without a Looper
     * argument, so it binds to the thread that constructs the application.
     */
    public Handler overlayHandler = new Handler(){

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                BaseApplication.this.overlayLayout.setVisibility(View.GONE);
            } else {
                BaseApplication.this.overlayLayout.setVisibility(View.VISIBLE);
            }
        }
    };
    public static BaseApplication instance;
    /**
     * Set to 1 once no activity is started, 2 with exactly one started and 3 with more; it stays
     * at its default 0 until the first activity starts.
     */
    public int foregroundState;

    /**
     * Can be called repeatedly: the window view is created and added only on the first call, and
     * later calls restart the blink run. This lazy creation ensures overlayLayout is non-null
     * before the task first runs.
     */
    public void showOverlay() {
        if (this.overlayLayout == null) {
            // The window type depends on whether the SDK is at least 26; in both cases the params
            // fill the screen in each direction.
            int layout_parms = Build.VERSION.SDK_INT >= 26 ? 2038 : 2002;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(-1, -1, layout_parms, 8, -3);
            params.gravity = 51;
            this.overlayLayout = new FrameLayout(this);
            Object curr_colour = ThemeColors.lock;
            this.overlayLayout.setBackgroundColor(this.getColor(R.color.red_t));
            this.overlayLayout.setVisibility(View.GONE);
            WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(this.overlayLayout, params);
        }
        // Cancelling the old task before scheduling a new one stops two tasks from toggling the
        // same view at once.
        if (this.hideTask != null) {
            this.hideTask.cancel();
            this.hideTask = null;
            this.tickCount = 0;
        }
        // Blinks the overlay every 300 ms, then hides it after six ticks
        this.hideTask = new TimerTask(){

            public void run() {
                // Trace from a hidden overlay: runs 1 to 6 show, hide, show, hide, show, hide; run
                // 7 resets the count, sends a final hide and cancels itself, so one run lasts
                // about 2.1 s.
                if (BaseApplication.this.tickCount < 6) {
                    // 8 is the value of View.GONE, so a hidden overlay is shown and any other
                    // state is hidden.
                    if (BaseApplication.this.overlayLayout.getVisibility() == 8) {
                        BaseApplication.this.overlayHandler.sendEmptyMessage(1);
                    } else {
                        BaseApplication.this.overlayHandler.sendEmptyMessage(0);
                    }
                    ++BaseApplication.this.tickCount;
                } else {
                    BaseApplication.this.tickCount = 0;
                    BaseApplication.this.overlayHandler.sendEmptyMessage(0);
                    if (BaseApplication.this.hideTask != null) {
                        BaseApplication.this.hideTask.cancel();
                        BaseApplication.this.hideTask = null;
                    }
                    return;
                }
            }
        };
        this.timer.schedule(this.hideTask, 300, 300);
    }

    /**
     * ContextSetup.apply runs here, once the base context is attached, and again in onCreate.
     */
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ContextSetup.apply(this);
    }

    public void onCreate() {
        super.onCreate();
        ContextSetup.apply(this);
        instance = this;
        FirebaseApp.initializeApp(this);
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        Runnable logCleaningRunnable = new Runnable(){

            @Override
            public void run() {
                // The folder is created only when external storage reports the mounted state; the
                // thread does nothing beyond making sure the directory exists.
                if (Environment.getExternalStorageState().equals("mounted")) {
                    File directory = new File(Environment.getExternalStorageDirectory() + "/" + BaseApplication.this.getString(R.string.app_name) + "/");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                }
            }
        };
        new Thread(logCleaningRunnable).start();
        // The fonts are keyed "Normal" (the regular face) and "Bold" for lookup through the shared
        // FontRegistry.
        FontRegistry fr = FontRegistry.instance;
        Typeface light = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");
        fr.fonts.put("Normal", light);
        Typeface bold = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Bold.ttf");
        fr.fonts.put("Bold", bold);
    }

    /**
     * Cancels only the blink task; the Timer and the overlay view are left as they are.
     */
    public void onTerminate() {
        super.onTerminate();
        if (this.hideTask != null) {
            this.hideTask.cancel();
            this.hideTask = null;
        }
    }

    public class ActivityLifecycleTracker
    implements Application.ActivityLifecycleCallbacks {
        public int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        /**
         * One tracker is registered in onCreate, so startedCount counts activities between onStart
         * and onStop across the whole app.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            ++this.startedCount;
            if (this.startedCount == 1) {
                BaseApplication.this.foregroundState = 2;
            } else if (this.startedCount > 1) {
                BaseApplication.this.foregroundState = 3;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            --this.startedCount;
            if (this.startedCount == 0) {
                BaseApplication.this.foregroundState = 1;
            }
        }
    }
}
