/*
 * Floating stopwatch widget that inflates its own layout, starts counting as soon as it is built,
 * and switches between a collapsed chip and an expanded panel of pause, play, stop and delete
 * buttons. Three java.util.Timer fields share the object: tickTimer updates the text once a second
 * while running, blinkTimer flashes it while paused, and hideTimer collapses the panel ten seconds
 * after the latest tap. Elapsed time is split between totalElapsed and sessionElapsed: startTimer
 * adds the session to the total, pause freezes the session, and resetTimer zeroes both. Timer
 * callbacks run off the UI thread and post their view changes.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvera.gspathfinder.R;

import java.util.Timer;
import java.util.TimerTask;

import app.map.FileListHostCallback;

public class StopwatchView extends FrameLayout {
    public View collapsedView;
    public TextView timeView;
    public ConstraintLayout expandedLayout;
    public Button pauseButton, playButton, stopButton, deleteButton;

    public Timer blinkTimer, tickTimer, hideTimer;

    /**
     * Wall-clock milliseconds at which the current counting session began, set by startTimer.
     */
    public long startTime = 0;
    public long sessionElapsed = 0; // Zeit der aktuellen Sitzung
    public long totalElapsed = 0;   // Summe der vorherigen Sitzungen

    public StopwatchListener listener = null;

    public interface StopwatchListener {
    }
    /**
     * Starts as RESET, but the constructor ends by calling startTimer, so a new view is already
     * RUNNING.
     */
    public int state = STATE.RESET;
    static class STATE {
        static final int RUNNING = 0;
        static final int STOPPED = 1;
        static final int RESET = 2;
    }
    public StopwatchView(@NonNull Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout params have to be set explicitly before
        // addView.
        View view = inflater.inflate(R.layout.main_stop_watch_info, null, false);
        view.setLayoutParams(
                new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));

        addView(view);
        collapsedView = view.findViewById(R.id.bg_small);
        timeView = view.findViewById(R.id.tv_time);
        expandedLayout = view.findViewById(R.id.layout_big);

        pauseButton = view.findViewById(R.id.btn_pause);
        playButton = view.findViewById(R.id.btn_play);
        stopButton = view.findViewById(R.id.btn_stop);
        deleteButton = view.findViewById(R.id.btn_del);

        collapsedView.setOnClickListener(v -> {
            collapsedView.setVisibility(GONE);
            expandedLayout.setVisibility(VISIBLE);
            // Arms the ten-second auto-collapse, so an expanded panel that nobody touches folds
            // back.
            restartHideTimer(this);
        });

        expandedLayout.setOnClickListener(v -> collapse());

        // Pausing records sessionElapsed up to the moment of the pause. startTimer adds
        // it to totalElapsed when counting resumes. While paused, the time text blinks every 500
        // ms.
        pauseButton.setOnClickListener(v -> {
            // Setting the state first makes any tick already queued skip its update, and lets the
            // blink task act.
            state = STATE.STOPPED;

            // tickTimer is null when counting isn't active, and then the frozen elapsed values are
            // left unchanged.
            if (tickTimer != null) {
                tickTimer.cancel();
                tickTimer.purge();
                tickTimer = null;
                // Recomputes the session time to the exact moment of the pause, rather than
                // keeping the value from the last whole-second tick.
                sessionElapsed = System.currentTimeMillis() - startTime;
                timeView.setText(formatTime(sessionElapsed + totalElapsed));
            }

            blinkTimer = new Timer();
            // The first toggle comes after 500 ms, so the text hides at 500 ms, returns at 1000
            // ms, and so on.
            blinkTimer.schedule(new BlinkTask2(this), 500, 500);

            pauseButton.setVisibility(GONE);
            playButton.setVisibility(VISIBLE);
            StopwatchListener listener = this.listener;
            restartHideTimer(this);
        });

        playButton.setOnClickListener(v -> {
            // startTimer also cancels the blink timer and forces the text visible, which matters
            // if the pause ended while the text was hidden.
            startTimer();
            pauseButton.setVisibility(VISIBLE);
            playButton.setVisibility(GONE);
            StopwatchListener listener = this.listener;
            restartHideTimer(this);
        });

        stopButton.setOnClickListener(v -> {
            resetTimer();

            StopwatchListener listener = this.listener;
            if (listener != null) {
            }
            restartHideTimer(this);
        });

        deleteButton.setOnClickListener(v -> {
            StopwatchListener listener = this.listener;

            // The listener must be a FileListHostCallback, because it is cast before its owner's
            // resetInfoViews is called.
            if (listener != null) {
                ((FileListHostCallback) listener).owner.resetInfoViews();
            }
        });

        // Verhindere das Durchreichen von Touch-Events
        view.setOnTouchListener((v, event) -> true);
        // Counting begins as soon as the view is constructed.
        startTimer();
    }

    /**
     * Cancels any pending collapse and schedules a new one 10,000 ms ahead, so each interaction
     * pushes the collapse back; every call starts a new Timer thread.
     */
    public static void restartHideTimer(StopwatchView stopwatch) {
        if (stopwatch.hideTimer != null) {
            stopwatch.hideTimer.cancel();
            stopwatch.hideTimer.purge();
            stopwatch.hideTimer = null;
        }

        stopwatch.hideTimer = new Timer();
        stopwatch.hideTimer.schedule(new AutoHideTask2(stopwatch), 10000);
    }

    /**
     * Folds the previous session into the total; e.g. after a pause at 65,000 ms, play sets
     * totalElapsed to 65,000 and the session to 0, and a tick 3 seconds later shows 00:01:08.
     */
    public final void startTimer() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
            blinkTimer = null;
        }

        state = STATE.RUNNING;
        timeView.setVisibility(VISIBLE);
        startTime = System.currentTimeMillis();

        totalElapsed += sessionElapsed; // Vorherige Zeit speichern
        sessionElapsed = 0;

        tickTimer = new Timer();
        // The first tick fires after 1000 ms, so the text keeps its previous value for the first
        // second of each session.
        tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks that were already scheduled when pause or reset changed the state do
                // nothing.
                if (state == STATE.RUNNING) {
                    long now = System.currentTimeMillis();
                    sessionElapsed = now - startTime;

                    // sessionElapsed is written on the timer thread and read in the posted lambda
                    // on the view's thread.
                    timeView.post(() -> timeView.setText(formatTime(sessionElapsed + totalElapsed)));
                }
            }
        }, 1000, 1000);
    }

    /**
     * Leaves play visible and does not restart counting; the user has to press play.
     */
    public final void resetTimer() {
        state = STATE.RESET;
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
            blinkTimer = null;
        }

        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer.purge();
            tickTimer = null;
        }
        // Same text that formatTime(0) would produce.
        timeView.setText("00:00:00");
        timeView.setVisibility(VISIBLE);

        totalElapsed = 0;
        sessionElapsed = 0;

        playButton.setVisibility(VISIBLE);
        pauseButton.setVisibility(GONE);
    }

    /**
     * Example: 3,725,000 ms is 3725 s, giving hours 1, minutes 2 and seconds 5, so "01:02:05";
     * hours never wrap, so 100 hours or more shows three digits.
     */
    private String formatTime(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / 1000) / 60 % 60;
        long hours = (millis / 1000) / 3600;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Called both from a click on the view's thread and from AutoHideTask2 on a timer thread, so
     * the visibility changes are posted rather than applied directly.
     */
    public void collapse() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer.purge();
            hideTimer = null;
        }

        if (collapsedView.getVisibility() == GONE) collapsedView.post(() -> collapsedView.setVisibility(VISIBLE));
        if (expandedLayout.getVisibility() == VISIBLE) expandedLayout.post(() -> expandedLayout.setVisibility(GONE));
    }
    public void setListener(StopwatchListener listener) {
        this.listener = listener;
    }
}
