/*
 * Runs on the Timer's thread, reading and writing the activity's selectedItems, sentCount,
 * selectedIndex and commandType directly, without locking. Collars are taken in turn by sentCount
 * modulo the list size. View updates are posted to the UI thread.
 */
package app.aging;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.zenvera.gspathfinder.test.ConstSendTestActivity;

import java.util.TimerTask;

import app.model.DogMarkerTracker;

/**
 * Timer task of the e-collar send test: each tick sends the chosen command (TONE, CONSTANT or
 * NICK) to the next listed collar in turn and counts it. A constant command is stopped again
 * through the activity's stopHandler one second later.
 */
public class SendTask extends TimerTask {
    public final ConstSendTestActivity activity;

    public SendTask(ConstSendTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // With no collars selected the tick does nothing, and sentCount does not advance.
        if (activity.selectedItems == null || activity.selectedItems.isEmpty()) {
            return;
        }
        // With 3 collars and sentCount 4, index 4 % 3 = 1 is used.
        final DogMarkerTracker item = activity.selectedItems.get(activity.sentCount % activity.selectedItems.size());
        activity.selectedIndex = item.dogId;

        Intent intent;
        if ("CONSTANT".equals(activity.commandType)) {
            intent = new Intent("com.zenvera.btle.action.SEND_RECALL_C_START");
            intent.putExtra("level", "1");
        } else if ("NICK".equals(activity.commandType)) {
            intent = new Intent("com.zenvera.btle.action.SEND_RECALL_N");
            intent.putExtra("level", "1");
        } else {
            intent = new Intent("com.zenvera.btle.action.SEND_RECALL_T_AUTO");
        }
        intent.putExtra("targetIdx", item.dogId);
        // Restricts delivery to this app's own receivers.
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);

        if ("CONSTANT".equals(activity.commandType)) {
            Message message = activity.stopHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("id", item.dogId);
            message.setData(data);
            // The stop message carries the collar's dogId under "id" and fires 1000 ms after the
            // start.
            activity.stopHandler.sendMessageDelayed(message, 1000);
        }

        item.toneCount++;
        activity.sentCount++;
        // Views may only be touched on the UI thread, and run executes on the timer's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.adapter.notifyDataSetChanged();
                activity.messageView.setText(String.format("%s칼라로 %s명령을 보냈습니다.", item.label, activity.commandType));
            }
        });
    }
}
