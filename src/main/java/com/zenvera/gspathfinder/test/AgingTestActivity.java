/*
 * Runs a timed reception test for the tracked collars. It lists the devices held by
 * TrackingController in two RecyclerView adapters and lets the user pick a run length. Starting a
 * run zeroes each device's fix and point counters, schedules a ClockTimerTask every second and a
 * RefreshTask every two seconds, and creates a fresh HSSF workbook; stopping cancels both tasks
 * and writes the workbook to external storage. It also binds BTConnectionService and answers
 * rate-change broadcasts by sending the new rate through the service. The start button's label
 * serves as the run state, and the start branch of clickHandler must run before its stop branch so
 * the workbook exists.
 */
package com.zenvera.gspathfinder.test;

import app.aging.ActivityHolder;
import app.aging.BackClickListener;
import app.aging.CheckChangeListener;
import app.aging.ClockTimerTask;
import app.aging.RefreshTask;
import app.aging.StartClickListener;

import app.dialog.AppUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import app.map2.TrackingController;

import app.model.DogMarkerTracker;

import app.test.adapter.AgingTestAdapter;
import app.test.adapter.PositionAdapter;

import app.ui.KeyguardBaseActivity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AgingTestActivity extends KeyguardBaseActivity implements View.OnClickListener {
    public TimerTask updateTask;
    public TimerTask countdownTask;
    public TimerTask rateChangeTask;
    /**
     * Each Timer is created once and kept for the activity's life, and only its TimerTask is
     * cancelled and replaced. A Timer stays usable after one of its tasks is cancelled, but a
     * cancelled or already scheduled TimerTask can't be scheduled again.
     */
    public Timer countdownTimer = new Timer();
    public Timer updateTimer = new Timer();
    public Toolbar toolbar;
    public Button startButton, oneMinuteButton, twoMinuteButton, fiveMinuteButton, tenMinuteButton, unlimitedButton;
    /**
     * Run length in seconds, chosen in onClick; the default of 60 matches the one-minute button.
     */
    public int durationSeconds = 60;
    public TextView nowTimeView, setTimeView;
    public RecyclerView recyclerView, recyclerView2;
    public RecyclerView.LayoutManager layoutManager;
    public AgingTestAdapter adapter;
    public PositionAdapter secondAdapter;
    /**
     * True between start and stop; while it is set, onClick refuses to change the run length.
     */
    public boolean running = false;
    /**
     * The sample rate, in seconds, of the collar whose rate dialog is open; tickCount holds the
     * rate chosen in it.
     */
    public int counter = 0;
    public int tickCount = 0;
    public int cycleCount = 0;
    /**
     * Gate for exportToExcel; when false, a stop still resets exportStep but writes no file.
     */
    public boolean exportEnabled = true;

    public BTConnectionService connectedService = null;
    public boolean bound = false;

    /**
     * Filled in once the bind from onCreate completes: the service gets the base context and is
     * started, and bound tells onDestroy it must unbind.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BTConnectionService.ServiceBinder binder = (BTConnectionService.ServiceBinder) service;
            connectedService = binder.getService();
            bound = true;
            connectedService.setContext(getBaseContext());
            connectedService.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };
    public Intent lastIntent;
    public Switch toggleSwitch;

    /**
     * Formats the current time as HH:mm:ss in the US locale. The millisecond string from AppUtils
     * must parse as a long, or Long.valueOf throws NumberFormatException.
     */
    public static String formatTime(AgingTestActivity ctx) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Timestamp ts = new java.sql.Timestamp(Long.valueOf(AppUtils.getCurrentTimeMillisString()));
        return sdf.format(ts);
    }

    /**
     * Handles two app-local actions. For SEND_CHANGE_RATE, a targetdogId and gpsRate other than
     * the -1 default send the rate only while the service is set and connectionState is 2;
     * otherwise a disconnect alert shows. Either way, a valid target refreshes both lists.
     * RATE_CHANGE_COMPLETE shows a confirmation unless the activity is finishing.
     */
    public final BroadcastReceiver changeRateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zenvera.btle.action.SEND_CHANGE_RATE".equals(intent.getAction())) {
                int targetDogId = intent.getIntExtra("targetdogId", -1);
                int gpsRate = intent.getIntExtra("gpsRate", -1);
                int beforeRate = intent.getIntExtra("beforeRate", -1);

                if (targetDogId != -1) {
                    if (gpsRate != -1) {
                        if (connectedService != null && BTConnectionService.connectionState == 2) {
                            // A rate sent earlier may still have its check pending. Cancelling
                            // that timer and clearing the flag keeps a stale check from showing
                            // the pairing dialog for the previous request.
                            if (rateChangeTimer != null) {
                                rateChangeTimer.cancel();
                                rateChangeTimer = null;
                                collarPairingPending = false;
                            }

                            rateChangeTimer = new Timer();
                            rateChangeTask = new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The pairing dialog appears only if
                                            // collarPairingPending has become true by the time
                                            // this runs, 200 ms after sendRate. Showing it clears
                                            // the flag, so one request gives at most one dialog.
                                            if (collarPairingPending) {
                                                AppUtils.showDialogWithNegativeButton(AgingTestActivity.this, R.string.collar_pairing_title, R.string.collar_pairing_msg, R.string.dialog_ok);
                                                collarPairingPending = false;
                                            }
                                        }

                                    });
                                }
                            };

                            connectedService.sendRate(targetDogId, gpsRate);

                            try {
                                // The check is scheduled after sendRate, so the 200 ms count
                                // starts once the rate has been handed to the service.
                                rateChangeTimer.schedule(rateChangeTask, 200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            AppUtils.showDialogWithNegativeButton(AgingTestActivity.this, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                        }
                    }

                    // secondAdapter is created together with adapter in onCreate, so a non-null
                    // adapter means both lists can be refreshed.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        secondAdapter.notifyDataSetChanged();
                    }
                }
            }

            if ("com.zenvera.btle.action.RATE_CHANGE_COMPLETE".equals(intent.getAction())) {
                if (!isFinishing()) {
                    AppUtils.showDialogWithNegativeButton(AgingTestActivity.this, R.string.alert, R.string.dialog_change_rate, R.string.dialog_ok);
                }
            }
        }

    };
    public boolean ready = true;
    public int multiple;
    public int exportStep = 0;
    public int rateStep = 0;
    public CharSequence[] rateOptions;
    public Timer rateChangeTimer;
    public Workbook workbook;
    public Sheet session;
    public String exportFileName;
    public TrackingController testData;
    /**
     * Static, so the value is shared by every instance of this activity and persists between them.
     */
    public static boolean collarPairingPending = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_aging_test);
        testData = TrackingController.getInstance(this);
        recyclerView = findViewById(R.id.rv_test);
        recyclerView2 = findViewById(R.id.rv_test2);
        // Five labels for rates of 2, 6, 10, 30 and 120 seconds, each number followed by the
        // localized word for seconds.
        rateOptions = new CharSequence[]{2 + " " + getString(R.string.seconds),
                6 + " " + getString(R.string.seconds), 10 + " " + getString(R.string.seconds),
                30 + " " + getString(R.string.seconds), 120 + " " + getString(R.string.seconds)};

        final IntentFilter changeRateFilter = new IntentFilter();
        changeRateFilter.addAction("com.zenvera.btle.action.SEND_CHANGE_RATE");
        changeRateFilter.addAction("com.zenvera.btle.action.RATE_CHANGE_COMPLETE");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. This registration
        // runs on every create, and onDestroy undoes it.
        registerReceiver(changeRateReceiver, changeRateFilter, Context.RECEIVER_NOT_EXPORTED);

        Intent intent = new Intent(this, BTConnectionService.class);
        if (!bound) {
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        adapter = new AgingTestAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        // A LayoutManager can serve only one RecyclerView, so the second list gets its own
        // instance instead of reusing the first.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        secondAdapter = new PositionAdapter(this);
        recyclerView2.setAdapter(secondAdapter);
        recyclerView2.setLayoutManager(layoutManager);
        recyclerView2.setNestedScrollingEnabled(false);

        // Both lists are filled in the map's keySet order, and only when there is at least one
        // device and a selected device; otherwise they start empty.
        if (testData.devices != null && testData.devices.size() != 0 && testData.selectedDevice != null) {
            for (Integer index : testData.devices.keySet()) {
                DogMarkerTracker item = testData.devices.get(index);
                adapter.items.add(item);
                secondAdapter.items.add(item);
            }

            adapter.notifyDataSetChanged();
            secondAdapter.notifyDataSetChanged();
        }


        toolbar = findViewById(R.id.toolbar1);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("수신율 테스트");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new BackClickListener(AgingTestActivity.this));
        startButton = findViewById(R.id.bt_start);
        nowTimeView = findViewById(R.id.now_time);
        setTimeView = findViewById(R.id.set_time);
        oneMinuteButton = findViewById(R.id.bt_1_minute);
        twoMinuteButton = findViewById(R.id.bt_2_minute);
        fiveMinuteButton = findViewById(R.id.bt_5_minute);
        tenMinuteButton = findViewById(R.id.bt_10_minute);
        unlimitedButton = findViewById(R.id.bt_unlimited);

        oneMinuteButton.setOnClickListener(this);
        twoMinuteButton.setOnClickListener(this);
        fiveMinuteButton.setOnClickListener(this);
        tenMinuteButton.setOnClickListener(this);
        unlimitedButton.setOnClickListener(this);

        LinearLayout timer = findViewById(R.id.timer);
        toggleSwitch = findViewById(R.id.Switch);
        toggleSwitch.setOnCheckedChangeListener(new CheckChangeListener(this));
        startButton.setOnClickListener(new StartClickListener(this));

        adapter.host = new ActivityHolder(this);
    }

    //DownLoad Excel
    public void exportToExcel() {
        // Writes the workbook built during the run to a file named DogInfo_ plus the current
        // date-time with an .xls extension, in the external storage root. Touch input is blocked
        // while writing and for two seconds after success, then released with a completion toast.
        // An IOException releases it at once with a failure toast. The workbook must already
        // exist, which the start branch of clickHandler ensures before its stop branch calls here.
        if (exportEnabled) {
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                exportFileName = "DogInfo_" + AppUtils.getCurrentDateTime() + ".xls";
                FileOutputStream output = new java.io.FileOutputStream(new File(Environment.getExternalStorageDirectory(), exportFileName));
                // HSSFWorkbook writes the binary .xls format, which matches the file extension.
                workbook.write(output);
                exportStep = 0;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AgingTestActivity.this, "다운 완료 ", Toast.LENGTH_LONG).show();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }, 2000);
            } catch (IOException e) {
                e.printStackTrace();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Toast.makeText(this, "다운 실패 ", Toast.LENGTH_SHORT).show();
            }

        } else {
            exportStep = 0;
        }
    }

    /**
     * Handles the five run-length buttons. While a run is active it only shows a toast. Otherwise
     * it resets all five labels to opaque black, marks the pressed one red, and sets the label and
     * durationSeconds; for example, the five-minute button gives "05 : 00" and 300.
     */
    @Override
    public void onClick(View v) {
        if (running) {
            Toast.makeText(this, " 실행중입니다. \n 중지를 누른 후 변경하세요.", Toast.LENGTH_SHORT).show();
        } else {
            oneMinuteButton.setTextColor(Color.parseColor("#ff" + "000000"));
            twoMinuteButton.setTextColor(Color.parseColor("#ff" + "000000"));
            fiveMinuteButton.setTextColor(Color.parseColor("#ff" + "000000"));
            tenMinuteButton.setTextColor(Color.parseColor("#ff" + "000000"));
            unlimitedButton.setTextColor(Color.parseColor("#ff" + "000000"));

            ((Button) v).setTextColor(Color.parseColor("#d40000"));

            switch (v.getId()) {
                case R.id.bt_1_minute:
                    setTimeView.setText("01 : 00");
                    durationSeconds = 60;
                    break;
                case R.id.bt_2_minute:
                    setTimeView.setText("02 : 00");
                    durationSeconds = 120;
                    break;
                case R.id.bt_5_minute:
                    setTimeView.setText("05 : 00");
                    durationSeconds = 300;
                    break;
                case R.id.bt_10_minute:
                    setTimeView.setText("10 : 00");
                    durationSeconds = 600;
                    break;
                case R.id.bt_unlimited:
                    setTimeView.setText("unlimited");
                    // 1000000 seconds is about 11.6 days, which serves as no limit for a test run.
                    durationSeconds = 1000000;
                    break;
            }
        }
    }

    /**
     * Zeroes each device's fix counts, point counts and last position, and resets rateStep, ready
     * and the selected device's point counts, but only when devices and a selection exist. Both
     * tasks are cancelled and cleared in every case, which leaves the timers free to take new
     * tasks.
     */
    public final void resetTest() {
        if (testData.devices != null && testData.devices.size() != 0 && testData.selectedDevice != null) {
            for (Integer key : testData.devices.keySet()) {
                DogMarkerTracker item = testData.devices.get(key);
                item.fixCountAlt = 0;
                item.fixCount = 0;
                item.lastLat = 0.0;
                item.lastLng = 0.0;
                item.pointCount = 0;
                item.pointCountAlt = 0;
            }

            rateStep = 0;
            ready = true;
            testData.selectedDevice.pointCount = 0;
            testData.selectedDevice.pointCountAlt = 0;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }

        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    /**
     * Toggles on the start button's label rather than on running: the text "시작" starts a run and
     * switches the label to "중지", and any other text stops the run. Starting clears both lists,
     * resets counters, and schedules the clock task immediately and every 1000 ms and the refresh
     * task immediately and every 2000 ms. It then creates a new workbook with one sheet. Stopping
     * resets and exports.
     */
    public void clickHandler(View v) {
        if (v.getId() == R.id.bt_start) {
            if (startButton.getText().equals("시작")) {
                startButton.setText("중지");
                running = true;
                try {
                    adapter.items.clear();
                    secondAdapter.items.clear();
                } catch (Exception ignored) {
                }
                // resetTest runs before scheduling, so tasks left from an earlier run are
                // cancelled and the counters start from zero.
                resetTest();
                countdownTask = new ClockTimerTask(this);
                countdownTimer.schedule(countdownTask, 0, 1000);
                updateTask = new RefreshTask(this);
                updateTimer.schedule(updateTask, 0, 2000);
                // A new workbook per run means each export holds only the sheet created for that
                // run.
                workbook = new HSSFWorkbook();
                session = workbook.createSheet();
            } else {
                startButton.setText("시작");
                running = false;
                // resetTest cancels both tasks before exporting, so neither task is scheduled
                // again while the file is written.
                resetTest();
                exportToExcel();
            }
        }
    }


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels both tasks, unbinds only if a bind completed, and unregisters the receiver from
        // onCreate. Unregistering a receiver that isn't registered throws
        // IllegalArgumentException, so this must stay paired with that single registration.
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }

        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }

        unregisterReceiver(changeRateReceiver);
        super.onDestroy();
    }
}
