/*
 * A floating recording panel that shows elapsed time as hh:mm:ss, with a small collapsed view and
 * a big layout holding resume, pause and stop buttons. Three java.util.Timer objects drive it:
 * clockTimer updates the text each second in MODE_RUN, blinkTimer runs BlinkTask every 500 ms
 * while paused, and hideTimer collapses to the small view 10 s after the last interaction. Timer
 * work runs off the UI thread, so view changes are posted. When a listener is set, pausing also
 * writes pause records through the host activity.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.db.DogDatabase;
import app.dialog.AppUtils;
import app.map.DialogHostCallback;
import app.map2.TrackingController;
import app.model.DogMarkerTracker;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.MainActivity2;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TimerPanel extends FrameLayout {

    public static final int MODE_RUN = 0;
    public static final int MODE_PAUSE = 1;
    public static final int MODE_STOP = 2;

    public View smallView;
    public ConstraintLayout bigLayout;
    public TextView timeText;
    public Button resumeButton, pauseButton, stopButton;

    public Timer clockTimer, blinkTimer, hideTimer;

    /**
     * startTime marks the start of the current run, elapsedMs its length, and accumulatedMs the
     * sum of earlier runs. Run 5 s, pause (elapsedMs 5000), resume (accumulatedMs 5000, elapsedMs
     * 0), and 3 s later the text reads 00:00:08.
     */
    public long startTime = 0, elapsedMs = 0, accumulatedMs = 0;

    /**
     * Read on Timer threads by the clock task and BlinkTask, which act only in MODE_RUN and
     * MODE_PAUSE respectively.
     */
    public int state = MODE_STOP;
    public PanelListener listener = null;

    public TimerPanel(Context context) {
        super(context);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.main_history_rec_info, null, false);
        rootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(rootView);

        smallView = rootView.findViewById(R.id.bg_small);
        timeText = rootView.findViewById(R.id.tv_time);

        bigLayout = rootView.findViewById(R.id.layout_big);
        resumeButton = rootView.findViewById(R.id.btn_resume);
        pauseButton = rootView.findViewById(R.id.btn_pause);
        stopButton = rootView.findViewById(R.id.btn_stop);

        smallView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                smallView.setVisibility(View.GONE);
                bigLayout.setVisibility(View.VISIBLE);
                // Expanding starts the 10 s countdown back to the small view; resume and pause
                // presses restart it.
                restartHideTimer(TimerPanel.this);
            }
        });

        bigLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSmallView();
            }
        });


        resumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startClock();
                resumeButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                // The listener must be a DialogHostCallback whose owner returns a MainActivity2,
                // or these casts throw.
                if (listener != null) {
                    ((MainActivity2) ((DialogHostCallback) listener).owner.getActivityContext()).saveRecording("");
                }
                restartHideTimer(TimerPanel.this);
            }
        });

        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // state changes first, so a clock tick that checks it afterwards skips its update.
                // elapsedMs is taken at the press, which leaves paused time out of the total.
                state = MODE_PAUSE;

                if (clockTimer != null) {
                    clockTimer.cancel();
                    clockTimer.purge();
                    clockTimer = null;
                    elapsedMs = System.currentTimeMillis() - startTime;
                }

                blinkTimer = new Timer();
                // First toggle after 500 ms, then every 500 ms.
                blinkTimer.schedule(new BlinkTask(TimerPanel.this), 500, 500);

                resumeButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                if (listener != null) {
                    MainActivity2 activity = (MainActivity2) ((DialogHostCallback) listener).owner.getActivityContext();
                    MainActivity2.compassModeCode = 1;
                    try {
                        int sessionId = DogDatabase.currentHuntId;
                        // Pause time is stored in seconds, as a double.
                        double pauseTime = System.currentTimeMillis() / 1000.0;
                        activity.appSettings.insertPause(sessionId, pauseTime);
                        LinkedHashMap<Integer, DogMarkerTracker> dogs = activity.dogManager.devices;
                        // Rows are written only when there are dogs and a selected device. Each
                        // dog with moveCount above 0 gets one, then the selected device gets one,
                        // all with -1.0 in the three numeric arguments before the time.
                        if (dogs != null && dogs.size() != 0) {
                            TrackingController tracking = activity.dogManager;
                            if (tracking.selectedDevice != null) {
                                // 연결된 도그마다 일시정지 지점을 기록한다.
                                for (Integer id : tracking.devices.keySet()) {
                                    DogMarkerTracker dog = activity.dogManager.devices.get(id);
                                    if (dog.moveCount > 0) {
                                        DogDatabase db = activity.appSettings;
                                        int dogId = dog.dogId;
                                        int deviceType = dog.currentLocation.mode;
                                        int markerIndex = dog.samples;
                                        AppUtils.getBatteryLevel(activity);
                                        db.insertTrackPoint(sessionId, dogId, -1.0, -1.0, -1.0, pauseTime, deviceType, markerIndex);
                                    }
                                }
                                DogMarkerTracker handheld = activity.dogManager.selectedDevice;
                                DogDatabase db = activity.appSettings;
                                int dogId = handheld.dogId;
                                int deviceType = handheld.currentLocation.mode;
                                int markerIndex = handheld.samples;
                                AppUtils.getBatteryLevel(activity);
                                db.insertTrackPoint(sessionId, dogId, -1.0, -1.0, -1.0, pauseTime, deviceType, markerIndex);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                restartHideTimer(TimerPanel.this);
            }
        });

        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    ((MainActivity2) ((DialogHostCallback) listener).owner.getActivityContext()).placeEndMarker();
                }
            }
        });

        // Returning true consumes touches that reach the root, so they do not pass to views behind
        // the panel.
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The panel starts in MODE_STOP but is running as soon as it is built.
        startClock();
    }

    /**
     * Cancels any pending collapse and schedules one AutoHideTask 10000 ms out, so the small view
     * returns 10 s after the latest call.
     */
    public static void restartHideTimer(TimerPanel panel) {
        if (panel.hideTimer != null) {
            panel.hideTimer.cancel();
            panel.hideTimer.purge();
            panel.hideTimer = null;
        }
        panel.hideTimer = new Timer();
        panel.hideTimer.schedule(new AutoHideTask(panel), 10000);
    }

    /**
     * Stops all three timers without changing state or the text.
     */
    public void cancelTimers() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
            blinkTimer = null;
        }

        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer.purge();
            clockTimer = null;
        }

        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer.purge();
            hideTimer = null;
        }
    }

    public final void startClock() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
            blinkTimer = null;
        }
        state = MODE_RUN;
        // BlinkTask may have left the text GONE, so it is shown again.
        timeText.setVisibility(View.VISIBLE);

        startTime = System.currentTimeMillis();
        // Folds the run that ended at pause into the total; at construction both values are 0.
        this.accumulatedMs += this.elapsedMs;
        this.elapsedMs = 0;

        clockTimer = new Timer();
        // First tick after 1 s, then every second.
        clockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (state == MODE_RUN) {
                    elapsedMs = System.currentTimeMillis() - startTime;

                    timeText.post(new Runnable() {
                        @Override
                        public void run() {
                            // 누적 녹화 시간을 시:분:초로 표시
                            long totalSec = (elapsedMs + accumulatedMs) / 1000L;
                            long sec = totalSec % 60L;
                            long hour = totalSec / 3600L;
                            long min = totalSec % 3600L / 60L;
                            timeText.setText(String.format("%02d:%02d:%02d", hour, min, sec));
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    /**
     * Called on the UI thread from a tap and on the Timer thread from AutoHideTask, where
     * cancelling the running task's own Timer is allowed. Visibility is read directly but changed
     * through post.
     */
    public void showSmallView() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer.purge();
            hideTimer = null;
        }

        if (smallView.getVisibility() == View.GONE) {
            smallView.post(new Runnable() {
                @Override
                public void run() {
                    smallView.setVisibility(View.VISIBLE);
                }
            });
        }

        if (bigLayout.getVisibility() == View.VISIBLE) {
            bigLayout.post(new Runnable() {
                @Override
                public void run() {
                    bigLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    /**
     * Has no methods; the button handlers cast it to DialogHostCallback to reach the activity.
     */
    public interface PanelListener {
    }

}
