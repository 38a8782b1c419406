package com.zenvera.gspathfinder.activity;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.h_2;
import androidx.recyclerview.widget.RecyclerView;

import app.color.ColorPicker;
import app.db.DogDatabase;
import app.list.DogStateLayout;
import app.map.CompassFragment;

import app.map.MapFragment;
import app.map2.TrackingController;
import app.model.DogTracker;
import theme.ThemeColors;
import app.ui.KeyguardBaseActivity;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.customview.RippleBackground;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.material.navigation.NavigationView;

import io.codetail.widget.RevealFrameLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity2 extends KeyguardBaseActivity
        implements View.OnClickListener,NavigationView.OnNavigationItemSelectedListener, RecyclerView.q_2, TrackingFragment.ControlListener {
    static public MainActivity2 instance = null;
    public static int selectedIndex;
    /**
     * viewMode 1, 2 and 3 stand for map, compass and recall, as the show methods use them. The
     * value is static, so it is shared by every instance.
     */
    public static int compassModeCode = 2;
    public static int viewMode = 1;
    public static boolean hasLoaded = false;
    public static ArrayList<DogTracker> dogList;

    public Animation animationIn;
    public Animation fadeOut;
    public Animation animationOut;
    public Animation fadeOut2;
    public h_2 fragmentManager;
    public Timer pollTimer;
    public FusedLocationProviderClient fusedLocationClient;
    public MapFragment mapFragment;
    public CompassFragment compassFragment;
    public TrackingFragment ecollarFragment;
    public FrameLayout contentFrame;
    public FrameLayout bottomFrame;
    public FrameLayout ecollarView;
    public AlertDialog dialog;
    public DrawerLayout drawerLayout;
    public ImageButton menuButton;
    public ColorPicker colorPicker;
    public SharedPreferences prefs10;
    public Button actionButton2;
    public Button closeButton;
    public TrackingController dogManager;
    public ConstraintLayout rootLayout;
    public DogDatabase appSettings;
    public ConstraintLayout bottomBar2;
    public DogStateLayout dogStateLayout;
    public RippleBackground rippleView;
    public RevealFrameLayout revealLayout;
    public Location lastLocation3 = null;
    public boolean bleReady = false;
    public boolean gpsEnabled = false;
    public boolean blePermEnabled = false;
    public boolean groupExpanded = false;
    public boolean autoCenter = true;
    public int retryCount = 0;
    public boolean exitPending = false;
    public boolean keyboardVisible = false;
    public boolean autoRefresh = true;
    public boolean compassMode = false;
    public int lastUpdateCount = 0;
    public Animator pulseAnimator = null;
    public CardView infoCard = null;
    public TimerTask blinkTask = null;
    public Timer blinkTimer = null;
    public float alphaValue = 0;
    public int currentLevel = 0;

    public final boolean isAppInBackground(final Context context) {
        // Stays true unless some foreground process lists this app's package; an empty process
        // list also yields true.
        boolean isInBackground = true;
        ActivityManager am = null;
        am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }

        return isInBackground;
    }

    // Highlights the info card with a circular reveal while a control is pressed,
    // and pulses the ripple for levels other than 1 and 3.
    public void onControlPressed(boolean pressed, int level) {
        FrameLayout cardLayout = infoCard;
        // The reveal needs a card attached to a window; when it is missing or detached, the whole
        // call does nothing, including recording the level.
        if (cardLayout != null && cardLayout.isAttachedToWindow()) {
            this.currentLevel = level;
            TextView nameText = (TextView) dogStateLayout.findViewById(R.id.tx_name);
            TextView modeText = (TextView) dogStateLayout.findViewById(R.id.tx_mode);
            TextView distanceText = (TextView) dogStateLayout.findViewById(R.id.tx_distance);
            TextView levelText = (TextView) dogStateLayout.findViewById(R.id.tx_level);
            int centerX = (infoCard.getLeft() + infoCard.getRight()) / 2;
            int centerY = (infoCard.getTop() + infoCard.getBottom()) / 2;
            // Radius from the center to the farthest corner, so the reveal covers the whole card.
            // Example: left 0, top 0, width 400, height 200 gives center (200, 100) and radius
            // hypot(200, 100) ≈ 223.6.
            float radius = (float) Math.hypot(Math.max(centerX, infoCard.getWidth() - centerX),
                    Math.max(centerY, infoCard.getHeight() - centerY));
            // Both paths start from the dark color. The release path then sets the light color
            // before its reveal.
            infoCard.setCardBackgroundColor(Color.parseColor("#3c3c3c"));
            // Timer.cancel drops any ripple start still queued from an earlier press, so it cannot
            // fire after this press or a release.
            if (blinkTimer != null) {
                blinkTimer.cancel();
            }
            int duration;
            if (level != 1 && level != 3) {
                duration = 200;
            } else {
                duration = 300;
            }
            if (pressed) {
                pulseAnimator = ViewAnimationUtils.createCircularReveal(infoCard, centerX, centerY, 0, radius);
                pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                pulseAnimator.setDuration(duration);
                nameText.setTextColor(Color.parseColor("#FFDD00"));
                modeText.setTextColor(Color.parseColor("#FFDD00"));
                distanceText.setTextColor(Color.parseColor("#FFFFFF"));
                levelText.setTextColor(Color.parseColor("#FFFFFF"));
                pulseAnimator.start();
                if (level != 1 && level != 3) {
                    blinkTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's own thread; the ripple views may only
                            // be touched on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RippleBackground ripple = rippleView;
                                    // The animationRunning check keeps a second start from
                                    // restarting an animator set that is already running.
                                    if (!ripple.animationRunning) {
                                        for (RippleBackground.RippleView rippleChild : ripple.rippleViewList) {
                                            rippleChild.setVisibility(View.VISIBLE);
                                            rippleChild.invalidate();
                                        }
                                        ripple.animatorSet.start();
                                        ripple.animationRunning = true;
                                    }
                                }
                            });
                        }
                    };
                    blinkTimer = new Timer();
                    // The ripple starts 50 ms before the reveal ends: 200 - 50 = 150 ms. Levels 1
                    // and 3 never get here, so they never ripple.
                    duration -= 50;
                    blinkTimer.schedule(blinkTask, duration);
                }
            } else {
                RippleBackground ripple = rippleView;
                if (ripple.animationRunning) {
                    ripple.animatorSet.end();
                    ripple.animationRunning = false;
                }
                infoCard.setCardBackgroundColor(Color.parseColor("#f7f7f7"));
                pulseAnimator = ViewAnimationUtils.createCircularReveal(infoCard, centerX, centerY, 0, radius);
                pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                pulseAnimator.setDuration(duration);
                if (pulseAnimator.isRunning()) {
                    pulseAnimator.cancel();
                }
                pulseAnimator.start();
                nameText.setTextColor(Color.parseColor("#000000"));
                modeText.setTextColor(Color.parseColor("#000000"));
                distanceText.setTextColor(Color.parseColor("#000000"));
                levelText.setTextColor(Color.parseColor("#000000"));
            }
            // The listener is added after start(), but the animation ends on a later frame, so
            // onAnimationEnd is still delivered. The final reveal background follows the press
            // state.
            pulseAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (pressed) {
                        revealLayout.setBackgroundColor(Color.parseColor("#3c3c3c"));
                    } else {
                        revealLayout.setBackgroundColor(0);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * True when either fine or coarse location is not granted; false only when both are granted.
     */
    public final boolean isLocationPermissionMissing() {
        return
                ThemeColors.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ThemeColors.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Closes the drawer first, then starts the activity with no transition animation.
     */
    public final void openActivity(Activity parentActivity, Class<?> cls) {
        this.drawerLayout.c(Gravity.START);
        Intent intent = new Intent(parentActivity, cls);
        this.startActivity(intent);
        overridePendingTransition(0, 0);
    }

    public void showCompassMode() {
        // With "Cat_Phone" set, bottomBar2 takes the place of the map's bottom view.
        if (prefs10.getBoolean("Cat_Phone", false)) {
            bottomBar2.setVisibility(View.VISIBLE);
            this.mapFragment.bottomView.setVisibility(View.INVISIBLE);
        }
        compassFragment.toggleSensorUpdates(true);
        mapFragment.setResumed(false);
        actionButton2.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        if (mapFragment.bottomInfoView != null) {
            mapFragment.bottomInfoView.setVisibility(View.GONE);
        }
        if (mapFragment.overlayInfoView != null) {
            mapFragment.overlayInfoView.setVisibility(View.GONE);
        }

        // autoCenter stays false while the switch animates. It is set back at animation end, or at
        // once when compass mode is already showing.
        autoCenter = false;
        mapFragment.setStickerVisibility(false);
        if (viewMode != 2) {
            mapFragment.mapLocked = false;
            if (viewMode == 1) {
                mapFragment.setPinMode(false);
                // Camera modes 3 and above drop back to 2 before the map is hidden.
                if (mapFragment.cameraMode >= 3) {
                    mapFragment.setCameraMode(2, false, false);
                }
                hideKeyboard();
                // Clears any listener left on animationOut by showRecallMode, so it does not run
                // again here.
                animationOut.setAnimationListener(null);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (compassFragment.resumed) {
                            compassFragment.onResume();
                        }
                        // The listener removes itself, so later fadeOut runs do not resume the
                        // compass again.
                        fadeOut.setAnimationListener(null);
                        autoCenter = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                contentFrame.startAnimation(animationOut);
                bottomFrame.startAnimation(fadeOut);
            } else {
                fadeOut2.setAnimationListener(null);
                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Gives contentFrame back its full size after recall mode shrank it.
                        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        contentFrame.setLayoutParams(newParams);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (compassFragment.resumed) {
                            compassFragment.onResume();
                        }
                        contentFrame.setVisibility(View.INVISIBLE);
                        ecollarView.setAlpha(0);
                        ecollarView.setVisibility(View.GONE);
                        autoCenter = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                contentFrame.setVisibility(View.INVISIBLE);
                ecollarView.startAnimation(fadeOut2);
                bottomFrame.startAnimation(animationIn);
            }
            bottomFrame.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.INVISIBLE);
            // bleReady records that the compass fragment has been added, so the add transaction
            // runs only once.
            if (!bleReady) {
                fragmentManager.a().p(R.id.fr_compass, compassFragment, "Compass").h();
                bleReady = true;
            }
            // viewMode changes at once, before the animations finish, so a second call returns
            // through the else branch.
            viewMode = 2;
            setTabSelected(2);
        } else {
            autoCenter = true;
        }
    }

    public void showRecallMode() {
        if (prefs10.getBoolean("Cat_Phone", false)) {
            bottomBar2.setVisibility(View.VISIBLE);
            this.mapFragment.bottomView.setVisibility(View.INVISIBLE);
        }
        mapFragment.setResumed(false);
        compassFragment.toggleSensorUpdates(false);
        actionButton2.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        if (mapFragment.bottomInfoView != null) {
            mapFragment.bottomInfoView.setVisibility(View.GONE);
        }
        if (mapFragment.overlayInfoView != null) {
            mapFragment.overlayInfoView.setVisibility(View.GONE);
        }
        autoCenter = false;
        if (viewMode != 3) {
            if (viewMode == 1) {
                if (mapFragment.cameraMode >= 3) {
                    mapFragment.setCameraMode(2, false, false);
                }
                mapFragment.clearRuler();
                animationOut.setDuration(10);
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        contentFrame.setVisibility(View.INVISIBLE);
                        animationOut.setDuration(10);
                        // Second stage: after the map frame hides, animationOut is reused on
                        // bottomFrame with a new listener.
                        animationOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                bottomFrame.setVisibility(View.GONE);
                                try {
                                    // Every tracker's marker view is refreshed after the bottom
                                    // frame is gone.
                                    for (Integer key : dogManager.devices.keySet()) {
                                        DogTracker tracker = dogManager.devices.get(key);
                                        if (tracker.mainMarker != null) {
                                            tracker.mainMarker.e();
                                        }
                                        if (tracker.isSelected && tracker.markerMode != 1) {
                                            tracker.refreshMarkerView();
                                        } else
                                            tracker.refreshMarkerView();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                animationOut.setDuration(200);
                                fadeOut.setDuration(200);
                                // The recall list is reloaded from the current device map before
                                // it is shown.
                                dogManager.ecollarAdapter.setDevices(dogManager.devices);
                                dogManager.ecollarAdapter.z();
                                // Pending work in the recall fragment runs only when pendingFlag
                                // is set, once the panel is visible.
                                if (ecollarFragment.pendingFlag) {
                                    ecollarFragment.flushPending();
                                }
                                autoCenter = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        fadeOut.setDuration(10);
                        fadeOut.setAnimationListener(null);
                        bottomFrame.startAnimation(animationOut);
                        ecollarView.setAlpha(1.0f);
                        ecollarView.setVisibility(View.VISIBLE);
                        // gpsEnabled records that the recall fragment has been added, so the add
                        // transaction runs only once.
                        if (!gpsEnabled) {
                            fragmentManager.a().p(R.id.fr_ecollar, ecollarFragment, "Recall").h();
                            gpsEnabled = true;
                        }
                        ecollarView.startAnimation(fadeOut);
                        mapFragment.setStickerVisibility(true);
                        // The map height is retryCount minus the recall controller height.
                        // Example: 1800 - 600 = 1200 px. A result of 0 leaves the layout unchanged
                        // and skips applyMapState(3).
                        double recallHeight = retryCount - getResources().getDimensionPixelSize(R.dimen.recall_controller_height);
                        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) recallHeight);
                        if (newParams.height != 0) {
                            contentFrame.setLayoutParams(newParams);
                            mapFragment.applyMapState(3);
                        }
                        contentFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                fadeOut.setDuration(10);
                fadeOut.setAnimationListener(null);
                contentFrame.startAnimation(animationOut);
                bottomFrame.startAnimation(fadeOut);
            } else {
                // This branch comes from compass mode and keeps animationOut's current duration.
                // The map is resized when the animation starts instead of after it ends.
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mapFragment.setStickerVisibility(true);
                        double recallHeight = retryCount - getResources().getDimensionPixelSize(R.dimen.recall_controller_height);
                        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) recallHeight);
                        if (newParams.height != 0) {
                            contentFrame.setLayoutParams(newParams);
                            mapFragment.applyMapState(3);
                        }
                        contentFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomFrame.setVisibility(View.GONE);
                        contentFrame.setVisibility(View.VISIBLE);
                        if (ecollarFragment.pendingFlag) {
                            ecollarFragment.flushPending();
                        }
                        autoCenter = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                fadeOut.setAnimationListener(null);
                ecollarView.setAlpha(1.0f);
                ecollarView.setVisibility(View.VISIBLE);
                if (!gpsEnabled) {
                    fragmentManager.a().p(R.id.fr_ecollar, ecollarFragment, "Recall").h();
                    gpsEnabled = true;
                }
                bottomFrame.startAnimation(animationOut);
                ecollarView.startAnimation(fadeOut);
            }
            mapFragment.setPinMode(false);
            hideKeyboard();
            // The map is locked in recall mode; showCompassMode unlocks it.
            mapFragment.mapLocked = true;
            // As in compass mode, viewMode changes before the animations finish.
            viewMode = 3;
            setTabSelected(3);
        } else {
            autoCenter = true;
        }
    }
}
