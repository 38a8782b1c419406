/*
 * Runs a repeated command test against collars. resetTestItems lists the qualifying devices, the
 * radio group picks the command (TONE, CONSTANT or NICK) and its interval, and the start button
 * schedules a SendTask on a fresh Timer at that interval. Public fields such as selectedIndex,
 * sentCount, commandType and selectedItems hold the run state. countReceiver adds one to the
 * nickCount of the device at selectedIndex for each NICK_RECEIVED_COUNT broadcast, and stopHandler
 * turns a Message carrying an id into a SEND_RECALL_C_STOP broadcast. The command choice is locked
 * while a run is active.
 */
package com.zenvera.gspathfinder.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.aging.ConstBackClickListener;
import app.aging.ConstStartClickListener;
import app.aging.SendTask;

import app.map2.TrackingController;

import app.model.DogMarkerTracker;

import app.test.adapter.ChannelAdapter;

import app.ui.KeyguardBaseActivity;

import com.zenvera.gspathfinder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConstSendTestActivity extends KeyguardBaseActivity implements RadioGroup.OnCheckedChangeListener {
    public Toolbar toolbar;
    public boolean running = false;
    public TimerTask sendTask;
    public RadioButton toneRadio, constRadio, nickRadio;
    public Button startButton;
    public TextView messageView;
    public ChannelAdapter adapter;
    public TrackingController testData;
    /**
     * A key into testData.devices, not a list position. -1 means no device, and countReceiver then
     * ignores acknowledgements.
     */
    public int selectedIndex;
    public int sentCount = 0;
    public Timer sendTimer;
    /**
     * Period in ms for SendTask, set along with the command type in onCheckedChanged: 2000 for
     * tone and constant, 4000 for nick.
     */
    public int intervalMs = 2000;
    public String commandType = "";
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public List<DogMarkerTracker> selectedItems;
    public int checkedId;

    /**
     * Looks up the device in the devices map using selectedIndex as the key, raises its nickCount
     * by one and refreshes the list. The message line then names the device label and the current
     * command type.
     */
    public final BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zenvera.btle.action.NICK_RECEIVED_COUNT".equals(intent.getAction())) {
                if (selectedIndex != -1) {
                    testData.devices.get(selectedIndex).nickCount = testData.devices.get(selectedIndex).nickCount + 1;
                    adapter.notifyDataSetChanged();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageView.setText(String.format("%s칼라로부터 %s명령 수신을 받았습니다.", testData.devices.get(selectedIndex).label, commandType));
                        }
                    });
                }

            }
        }
    };

    /**
     * Rebuilds the list and selectedItems from devices whose markerMode is 3, 7, 9 or 11 and whose
     * moveCount is not zero. Each such device has its tone and nick counts zeroed. sentCount,
     * selectedIndex and the message line are reset only inside that loop, so when no device
     * qualifies they keep their previous values. adapter must already be set, because the add does
     * not check it.
     */
    public void resetTestItems() {
        if (adapter != null) {
            adapter.items.clear();
        }

        selectedItems = new ArrayList();
        if (testData.devices != null && testData.devices.size() != 0 && testData.selectedDevice != null) {
            for (Integer key : testData.devices.keySet()) {
                DogMarkerTracker item = testData.devices.get(key);
                if (item.markerMode == 3 || item.markerMode == 7 || item.markerMode == 9 || item.markerMode == 11) {
                    if (item.moveCount != 0) {
                        sentCount = 0;
                        selectedIndex = -1;
                        item.toneCount = 0;
                        item.nickCount = 0;
                        adapter.items.add(item);
                        adapter.notifyDataSetChanged();
                        selectedItems.add(item);
                        messageView.setText("");
                    }
                }
            }
        }
    }

    /**
     * Reads the id from the message's data bundle, where a missing key gives 0, and broadcasts it
     * as targetIdx in a SEND_RECALL_C_STOP intent.
     */
    public Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int id = msg.getData().getInt("id");
            Intent intent = new Intent("com.zenvera.btle.action.SEND_RECALL_C_STOP");
            intent.putExtra("targetIdx", id);
            sendBroadcast(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_const_test);
        testData = TrackingController.getInstance(this);
        recyclerView = findViewById(R.id.rv_test);
        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction("com.zenvera.btle.action.NICK_RECEIVED_COUNT");
        registerReceiver(countReceiver, eventFilter, Context.RECEIVER_NOT_EXPORTED);
        testData = TrackingController.getInstance(this);
        // finish() does not end onCreate, so setup continues; the null check on devices in
        // resetTestItems keeps this path from touching the map.
        if (testData.devices == null) {
            finish();
        }

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        adapter = new ChannelAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        final RadioGroup radioGrop = findViewById(R.id.RadioGroup);
        radioGrop.setOnCheckedChangeListener(this);

        startButton = findViewById(R.id.bt_start);

        toneRadio = findViewById(R.id.rb_tone);
        constRadio = findViewById(R.id.rb_const);
        nickRadio = findViewById(R.id.rb_nick);

        // The listener is already attached, so this check fires onCheckedChanged with rb_tone,
        // which sets intervalMs to 2000 and commandType to "TONE" before any run.
        toneRadio.setChecked(true);
        checkedId = toneRadio.getId();
        messageView = findViewById(R.id.msg);

        // messageView is assigned just above because resetTestItems clears its text for each
        // qualifying device.
        resetTestItems();

        toolbar = findViewById(R.id.toolbar1);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("E-Collar 송수신 테스트");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back_btn);
        toolbar.setNavigationOnClickListener(new ConstBackClickListener(this));
        startButton.setOnClickListener(new ConstStartClickListener(this));
    }

    /**
     * While running, the group is switched back to the stored checkedId, so the command and
     * interval can't change mid-run. Otherwise the stored id, interval and command type follow the
     * new choice, and an unknown id changes nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (running) {
            group.check(this.checkedId);
            return;
        }
        switch (checkedId) {
            case R.id.rb_const:
                this.checkedId = constRadio.getId();
                intervalMs = 2000;
                commandType = "CONSTANT";
                return;
            case R.id.rb_nick:
                this.checkedId = nickRadio.getId();
                intervalMs = 4000;
                commandType = "NICK";
                return;
            case R.id.rb_tone:
                this.checkedId = toneRadio.getId();
                intervalMs = 2000;
                commandType = "TONE";
                return;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    /**
     * The label decides the action: "시작" starts a run and anything else stops it. Starting
     * rebuilds the list, cancels any previous timer, and schedules a new SendTask whose first run
     * comes after one interval and then repeats at that interval; in nick mode it runs at 4 s, 8
     * s, 12 s and so on. Stopping cancels the timer and task only if a task exists.
     */
    public void clickHandler(View v) {
        if (v.getId() == R.id.bt_start) {
            if (startButton.getText().equals("시작")) {
                startButton.setText("중지");
                running = true;
                resetTestItems();
                if (sendTimer != null) {
                    sendTimer.cancel();
                }

                // A fresh Timer is required because a cancelled Timer can't schedule new tasks.
                sendTimer = new Timer();
                sendTask = new SendTask(this);
                sendTimer.schedule(sendTask, intervalMs, intervalMs);
                return;
            }

            startButton.setText("시작");
            running = false;
            if (sendTask != null) {
                sendTimer.cancel();
                sendTask.cancel();
                sendTask = null;
            }
        }
    }

    /**
     * Cancels the send task, empties the list and zeroes sentCount, then unregisters the
     * countReceiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        if (sendTask != null) {
            sendTask.cancel();
            sendTask = null;
        }

        if (adapter != null) {
            adapter.items.clear();
            sentCount = 0;
        }

        unregisterReceiver(countReceiver);
        super.onDestroy();
    }
}
