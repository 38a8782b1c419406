/*
 * Runs as a foreground Android service that finds a Bluetooth LE handheld by scanning for a fixed
 * advertised name, connects to it and sends it commands as writes to GATT characteristics. Either
 * connect (scanMode 1, waits for one known address) or startScan(PairingListener) (scanMode 4,
 * collects every candidate for 6 seconds) starts a scan, and a match ends in connectToAddress,
 * which posts a ConnectTask on the main-looper handler. Each command method builds a byte array,
 * looks up its service and characteristic on connectedGatt and passes it to sendOrQueue, which
 * writes at once when the link is idle or otherwise appends it to a static FIFO. Connection state,
 * the GATT handle and the write queue are static, so every instance and every timer thread sees
 * the same values. setContext and start must run before scanning, because they create the handler
 * and the adapter that scanning and connecting dereference.
 */
package com.zenvera.gspathfinder.service;

import app.dialog.AppUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.PairingActivity2;

import listener.BtEventListener;
import app.bt.PairingListener;

import app.map2.ConnectTask;
import app.map2.TrackingController;

import app.model.DogMarkerTracker;
import app.model.TrackPoint;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bound service: clients cast the IBinder returned by onBind to ServiceBinder and call getService
 * to reach this instance directly.
 */
@SuppressLint({"NewApi"})
@TargetApi(18)
public class BTConnectionService extends Service
{
    // Static handle of the current link; null means not connected. Each command method except
    // sendLocation returns silently while it is null, and sendLocation relies on its catch block
    // instead. startScan and disconnect close it and set it back to null.
    public static BluetoothGatt connectedGatt;
    public static boolean forcePairing = true;
    // sendOrQueue drops every write unless this equals 2. In this class it becomes 1 in
    // connectToAddress and returns to 0 in disconnect, but only when a gatt exists there.
    public static int connectionState = 0;
    public static int lastState = 2;
    // GATT operations are serialized: while one write is in flight, further ones wait here.
    public static final Queue<Object> pendingWrites = new ConcurrentLinkedQueue<>();
    // Set true by writeNow before each GATT write, and new data is queued while it is true. Within
    // this class only disconnect sets it back to false, so whatever handles write completion must
    // clear it and call processWriteQueue, or the queue never drains.
    public static boolean writeInProgress = false;
    // Copied from byte 8 of a matching advertisement in both scan modes; in pairing mode it is
    // overwritten for each newly added device, so it holds the value from the last one found.
    public static int deviceSlot = 1;

    // Address that the mode-1 scan waits for; set by connect. The callback calls equals on it, so
    // it must be non-null whenever scanMode is 1.
    public String targetAddress;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    // Recreated empty by connect and startScan(PairingListener); in pairing mode it collects
    // distinct matching devices, and the 6-second check reads its size.
    public List<BluetoothDevice> foundDevices;
    // One-shot timer armed by sendRecallContinuous; startScan cancels it so that no stale
    // ACK_RECALL broadcast fires after a rescan.
    public Timer ackTimer;
    public Timer connectTimer;
    public Context context;
    public TrackingController tracker;
    public Handler handler;
    public PairingListener pairingCallback;
    public BtEventListener btListener = null;
    // Consumed by the delayed command-35 task, which clears it again, so setting it once
    // suppresses exactly one reset.
    public boolean skipNextReset = false;
    // Cleared before each continuous recall; the 250 ms task broadcasts only if it is still false,
    // so whatever handles the acknowledgement must set it true within that time.
    public boolean ackReceived = false;
    public boolean pairingMode = false;
    public int step = 11;
    // 1 waits for targetAddress, 4 is the pairing scan, and disconnect sets 2 so that late scan
    // results and the pairing check do nothing. The initial 3 matches neither branch of the scan
    // callback.
    public int scanMode = 3;
    // Counts mode-1 advertisements whose byte 7 is 1; the 201st such advertisement restarts the
    // scan through connect.
    public int scanCount = 0;

    // Called for each received advertisement. Byte 7 of the scan record acts as a status byte and
    // byte 8 as the slot; both are read before the name check, and anything whose name is not
    // exactly the expected string is ignored.
    public BluetoothAdapter.LeScanCallback leScanCallback = (bluetoothDevice, rssi, scanRecord) -> {
        String devName = bluetoothDevice.getName();

        byte scanStatus = scanRecord[7];
        if (!TextUtils.isEmpty(devName) && devName.equals("Zenvera_GPS")) {
            // Pairing mode: a device is added only when byte 7 is 1 and it is not already in the
            // list (compared with equals). The return keeps the mode-1 logic below from running.
            if (this.scanMode == 4 && connectedGatt == null) {
                if (scanStatus == 1 && !this.foundDevices.contains(bluetoothDevice)) {
                    deviceSlot = scanRecord[8];
                    this.foundDevices.add(bluetoothDevice);
                }
                return;
            }
            if (this.scanMode == 1 && connectedGatt == null) {
                // Status 1 from any matching device counts toward the limit; when it passes 200,
                // the scan stops and connect starts a fresh mode-1 scan for the same address with
                // a new foundDevices list.
                if (scanStatus == 1) {
                    this.scanCount++;
                    if (this.scanCount > 200) {
                        this.scanCount = 0;
                        this.bluetoothAdapter.stopLeScan(this.leScanCallback);
                        this.scanning = false;
                        connect(this.targetAddress);
                    }
                } else {
                    // Any other status: only the target address leads to a connection. The
                    // scanning check drops callbacks delivered after stopLeScan, so
                    // connectToAddress runs once per scan.
                    if (this.targetAddress.equals(bluetoothDevice.getAddress())) {
                        if (!this.scanning) {
                            return;
                        }
                        this.bluetoothAdapter.stopLeScan(this.leScanCallback);
                        this.scanning = false;
                        this.scanCount = 0;
                        deviceSlot = scanRecord[8];

                        connectToAddress(bluetoothDevice.getAddress());
                    }
                }
            }
        }
    };

    public final BluetoothGattCallback gattCallback = new GattCallback(this);

    // True between startLeScan and stopLeScan; it makes startScan a no-op while a scan runs and
    // stops the 6-second check from acting after a scan was ended.
    public boolean scanning = false;

    public final IBinder binder;

    public class ServiceBinder extends Binder {
        public BTConnectionService getService() {
            return BTConnectionService.this;
        }
    }

    public BTConnectionService() {
        this.binder = new ServiceBinder();
    }

    // Converts signed bytes to unsigned ints of the same length, so (byte) -1 becomes 255 and 0x7F
    // stays 127; an empty array gives an empty array.
    public int[] parsePacket(byte[] bytes) {
        int len = bytes.length;
        int[] result = new int[len];
        for (int i = 0; i < bytes.length; i++)
            result[i] = bytes[i] & 0xFF;
        return result;
    }

    // Returns true once the connect task has been posted, not when the link is up; connectionState
    // becomes 1 here. attach must have run first so that handler exists.
    public boolean connectToAddress(String address) {
        // btListener is pointed at the tracker because the command-5 task later casts it to
        // TrackingController.
        this.btListener = this.tracker;
        if (this.bluetoothAdapter == null || address == null) return false;

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        BluetoothDevice deviceToConnect = this.bluetoothAdapter.getRemoteDevice(address);
        if (deviceToConnect == null) return false;

        this.handler.post(new ConnectTask(this, deviceToConnect));

        connectionState = 1;
        return true;
    }

    // Closes any open gatt and sets connectedGatt to null, because both scan-callback branches act
    // only while it is null. connectionState is left as it was.
    public final void startScan() {
        if (this.scanning)
            return;
        if (this.ackTimer != null) {
            this.ackTimer.cancel();
            this.ackTimer.purge();
            this.ackTimer = null;
        }
        if (connectedGatt != null) {
            try {
                connectedGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connectedGatt = null;
        this.scanning = true;
        // If the scan fails to start, the default adapter is fetched and tried once more; the
        // second result is not checked, and scanning stays true either way.
        if (!this.bluetoothAdapter.startLeScan(this.leScanCallback)) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            this.bluetoothAdapter.startLeScan(this.leScanCallback);
        }
        if (this.scanMode == 4) {
            // Pairing scan runs for a fixed time, then evaluates the devices found.
            (new Handler()).postDelayed(new Runnable()
                {
                    // If the scan was already stopped, for example by disconnect or by a mode-1
                    // match, nothing happens. With no devices, onPairingFailed is called; with
                    // one, it connects directly; with two or more, the listener is put into state
                    // 8 so that the user can choose. The listener must be a PairingActivity2,
                    // since it is cast to one.
                    public void run() {
                        if (!BTConnectionService.this.scanning)
                            return;
                        BTConnectionService.this.bluetoothAdapter.stopLeScan(BTConnectionService.this.leScanCallback);
                        BTConnectionService.this.scanning = false;
                        if (BTConnectionService.this.scanMode == 4) {
                            int dc = BTConnectionService.this.foundDevices.size();
                            if (dc <= 0 || BTConnectionService.this.scanMode != 4) {
                                if (BTConnectionService.this.pairingCallback != null)
                                    ((PairingActivity2) BTConnectionService.this.pairingCallback).onPairingFailed();
                                return;
                            }
                            if (dc == 1) {
                                BTConnectionService.this.connectToAddress(BTConnectionService.this.foundDevices.get(0).getAddress());
                            } else {
                                if (BTConnectionService.this.pairingCallback == null) {
                                    return;
                                }
                                ((PairingActivity2) BTConnectionService.this.pairingCallback).searching = false;
                                ((PairingActivity2) BTConnectionService.this.pairingCallback).state = 8;
                                ((PairingActivity2) BTConnectionService.this.pairingCallback).showState(8);
                            }
                        }
                    }
                }, 6000L);
        }
    }

    // startScan returns early while a scan is running, but the new targetAddress and scanMode
    // still take effect for that scan, because the callback reads them on each advertisement.
    public void connect(String address) {
        this.btListener = this.tracker;
        this.targetAddress = address;
        this.scanMode = 1;

        if (this.foundDevices != null)
            this.foundDevices = null;
        this.foundDevices = new ArrayList<>();
        startScan();
    }

    // Order is FIFO: if anything is queued, new data goes behind it even when no write is in
    // flight. Data is discarded without notice unless connectionState is 2.
    public final synchronized void sendOrQueue(Object data) {
        if (connectionState != 2)
            return;
        if (pendingWrites.isEmpty() && !writeInProgress) {
            writeNow(data);
            // The follow-up tasks below run only on this immediate path, for the FFA4
            // characteristic, and are keyed on the first value byte read as a signed int, so
            // {35,0,0,0} selects case 35. Data that reaches writeNow later through
            // processWriteQueue gets no follow-up.
            if (data instanceof BluetoothGattCharacteristic && ((BluetoothGattCharacteristic) data).getUuid().equals(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"))) {
                int cmdInt = ((BluetoothGattCharacteristic) data).getValue()[0];
                switch (cmdInt) {
                    // Command 35 (cancelShare): 200 ms later the tracking session's
                    // previousDevice and lastIndex are cleared. Setting skipNextReset beforehand
                    // cancels exactly one such reset and is then cleared.
                    case 35:
                        this.handler.postDelayed(new Runnable()
                            {
                                public void run() {
                                    if (BTConnectionService.this.skipNextReset) {
                                        BTConnectionService.this.skipNextReset = false;
                                        return;
                                    }
                                    BTConnectionService.this.tracker.previousDevice = null;
                                    BTConnectionService.this.tracker.lastIndex = 0;
                                }
                            }, 200L);
                        break;

                    // Command 5 (deleteDog): on the main thread, previousDevice is promoted into
                    // the device map, inserted into the database or updated there, the adapters
                    // are refreshed and SHARE_COMPLETE with code 100 is broadcast. previousDevice
                    // is cleared last, so a repeated command 5 adds nothing.
                    case 5:
                        this.handler.post(new Runnable()
                            {
                                public void run() {
                                    if (BTConnectionService.this.btListener != null) {
                                        // This cast needs btListener to be the TrackingController,
                                        // as set by connect, connectToAddress and
                                        // startScan(PairingListener).
                                        TrackingController sDevices = (TrackingController) BTConnectionService.this.btListener;
                                        if (sDevices.previousDevice != null) {
                                            sDevices.orderedIds.add(Integer.valueOf(sDevices.previousDevice.dogId));
                                            sDevices.devices.put(sDevices.previousDevice.dogId, new DogMarkerTracker(sDevices.context, sDevices, sDevices.previousDevice.markerMode, sDevices.previousDevice.dogId, sDevices.previousDevice.label, sDevices.previousDevice.markerType.width, sDevices.previousDevice.typeIndex, sDevices.previousDevice.trackingType, sDevices.previousDevice.sampleRate, true, sDevices.previousDevice.sequence, sDevices.previousDevice.historyLimit));

                                            Cursor dogCursor = sDevices.locationService.getDogCursor(sDevices.previousDevice.dogId);

                                            // A non-empty cursor means the dog already has a row,
                                            // so its name and hunting name are updated; otherwise
                                            // a row is inserted with the current date-time string.
                                            // Each database call has its own try, so a failure is
                                            // logged and the adapter refresh and broadcast still
                                            // happen.
                                            if (dogCursor != null &&
                                                dogCursor.getCount() != 0) {
                                                try {
                                                    sDevices.locationService.updateName(sDevices.previousDevice.dogId, sDevices.previousDevice.label);
                                                    sDevices.locationService.updateHuntingName(sDevices.previousDevice.dogId, sDevices.previousDevice.label);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            } else {
                                                try {
                                                    String currDate = AppUtils.getCurrentDateTime();
                                                    sDevices.locationService.insertDog(sDevices.previousDevice.dogId, sDevices.previousDevice.label, sDevices.previousDevice.markerType.width, currDate);
                                                }
                                                catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if (dogCursor != null) {
                                                dogCursor.close();
                                            }
                                            sDevices.doglistAdapter.updateData(sDevices.devices);
                                            sDevices.doglistAdapter.refreshItems(sDevices.devices);
                                            sDevices.ecollarAdapter.resortIfNeeded();
                                            sDevices.statusAdapter.setDogs(sDevices.devices);
                                            sDevices.statusAdapter.refresh();

                                            // The extras are read from previousDevice, which is
                                            // why clearing it has to come after the broadcast.
                                            Intent copyCompleteIntent = new Intent("com.zenvera.btle.action.SHARE_COMPLETE");

                                            copyCompleteIntent.putExtra("name", sDevices.previousDevice.label);
                                            copyCompleteIntent.putExtra("dogId", sDevices.previousDevice.dogId);
                                            copyCompleteIntent.putExtra("channel", sDevices.previousDevice.typeIndex);
                                            copyCompleteIntent.putExtra("slot", sDevices.previousDevice.trackingType);
                                            copyCompleteIntent.putExtra("code", 100);
                                            sDevices.context.sendBroadcast(copyCompleteIntent);
                                            sDevices.previousDevice = null;
                                        }
                                    }
                                }
                            });
                        break;
                }
            }
        } else {
            pendingWrites.add(data);
        }
    }

    // Only characteristics and descriptors start a write. Any other object goes to
    // processWriteQueue, which moves on to the next queued entry, so an unrecognised entry is
    // skipped rather than blocking the queue. The boolean result of the GATT write call is not
    // checked.
    public final synchronized void writeNow(Object data) {
        if (data instanceof BluetoothGattCharacteristic) {
            writeInProgress = true;
            connectedGatt.writeCharacteristic((BluetoothGattCharacteristic) data);
        } else if (data instanceof BluetoothGattDescriptor) {
            writeInProgress = true;
            connectedGatt.writeDescriptor((BluetoothGattDescriptor) data);
        } else {
            processWriteQueue();
        }
    }

    // Sends at most one entry per call: it does nothing while a write is in flight, and poll
    // removes the head only when it is sent.
    public final synchronized void processWriteQueue() {
        if (pendingWrites.isEmpty() || writeInProgress)
            return;
        writeNow(pendingWrites.poll());
    }

    // Returns false if there is no BluetoothManager or adapter. It must succeed before any scan,
    // since startScan and stopLeScan dereference bluetoothAdapter without a null check.
    public boolean start() {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services.
    public boolean closeGatt(BluetoothGatt gatt) {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(gatt, new Object[0])).booleanValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Clearing the queue and the flag means the next connection starts with an empty queue and no
    // pending write. scanMode 2 makes any late scan result fall through both callback branches.
    public void disconnect() {
        this.scanMode = 2;
        pendingWrites.clear();
        writeInProgress = false;
        this.step = 11;
        if (this.scanning) {
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
            this.scanning = false;
        }
        if (connectedGatt != null) {
            connectionState = 0;
            connectedGatt.close();
            connectedGatt = null;
        }
    }

    // The handler runs on the context's main looper, so ConnectTask and the command-5 and
    // command-35 tasks run there. The tracker is the shared TrackingController for that context.
    public void setContext(Context mContext) {
        this.context = mContext;
        this.tracker = TrackingController.getInstance(mContext);
        this.handler = new Handler(mContext.getMainLooper());
    }

    // Enables notification locally, then writes the standard Client Characteristic Configuration
    // descriptor (0x2902) through the queue. That descriptor write is dropped unless
    // connectionState is 2, even though the local flag is already set.
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (this.bluetoothAdapter == null || connectedGatt == null || connectedGatt == null) {
            return;
        }
        connectedGatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        sendOrQueue(descriptor);
    }

    // If this write goes out immediately, sendOrQueue also schedules the 200 ms reset of the
    // tracker's previousDevice and lastIndex; set skipNextReset first to keep them.
    public void cancelShare() {
        byte[] commandBytes = { 35, 0, 0, 0 };
        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(commandBytes);
                sendOrQueue(characteristic);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel chan = new NotificationChannel("com.zenvera.gspathfinder", "Pathfinder Service", 0);
            chan.setLightColor(-16776961);

            chan.setLockscreenVisibility(0);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.zenvera.gspathfinder");

            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.app_icon_mini);

            notificationBuilder.setColor(-16777216);
            // Below API 27 an oversized large icon is scaled down by the smaller of the two
            // ratios, keeping its aspect. For example, a 256x128 bitmap with a 64x64 limit gives
            // min(0.25, 0.5) = 0.25 and becomes 64x32. Math.max(1, …) prevents division by zero
            // for an empty bitmap.
            if (icon != null && Build.VERSION.SDK_INT < 27) {
                Resources res = getResources();
                int largeIconWidth = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);

                int largeIconHeight = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);

                if (icon.getWidth() > largeIconWidth || icon.getHeight() > largeIconHeight) {
                    double shrinkFactor = Math.min((double) largeIconWidth / Math.max(1, icon.getWidth()), (double) largeIconHeight / Math.max(1, icon.getHeight()));

                    icon = Bitmap.createScaledBitmap(icon, (int) Math.ceil((icon.getWidth() * shrinkFactor)), (int) Math.ceil((icon.getHeight() * shrinkFactor)), true);
                }
            }

            notificationBuilder.setLargeIcon(icon);

            notificationBuilder.setContentTitle(getResources().getString(R.string.pathfinder_running));
            notificationBuilder.setPriority(1);
            notificationBuilder.setCategory("service");

            startForeground(2, notificationBuilder.build());
        } else {
            startForeground(1, new Notification());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        if (connectedGatt != null) {
            connectedGatt.close();
            connectedGatt = null;
        }
        stopSelf();
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 2 is Service.START_NOT_STICKY, so the system does not recreate the service on its own
        // after killing it.
        return 2;
    }

    // Like the other command methods, this builds its bytes first and returns silently when there
    // is no link, or when the service or characteristic is missing. The second byte is -128 (0x80)
    // for on and 0 for off.
    public void setCompetition(boolean on) {
        byte[] enableCommand;
        if (on) {
            enableCommand = new byte[] { 16, -128 };
        } else {
            enableCommand = new byte[] { 16, 0 };
        }
        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    // A running scan is stopped first, so that startScan does not return early and a fresh
    // 6-second pairing check is scheduled.
    public void startScan(PairingListener pairingCallback) {
        this.pairingCallback = pairingCallback;
        this.btListener = this.tracker;
        this.scanMode = 4;

        if (this.foundDevices != null)
            this.foundDevices = null;
        this.foundDevices = new ArrayList<>();
        if (this.scanning) {
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
            this.scanning = false;
        }
        startScan();
    }

    public void scanId(int pagerId, int pairCode) {
        // pairCode fills the low 5 bits and pagerId the bits above them, so pagerId 2 with
        // pairCode 3 gives 64 | 3 = 67. Only pairCode 0..31 and pagerId 0..7 fit without overlap
        // or truncation.
        byte[] enableCommand = { 39, (byte) (pagerId << 5 | pairCode) };
        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    public void sendRecallN(int slot, String v) {
        // v is parsed as decimal before the connection check, so a non-numeric string throws
        // NumberFormatException even while disconnected. slot is sent big-endian: 300 becomes
        // 0x01, 0x2C.
        int lowerChannel = Integer.parseInt(v);

        byte[] enableCommand = { 11, (byte) (slot >> 8), (byte) (slot & 0xFF), (byte) lowerChannel };
        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    // Command 32 asks the handheld to receive a shared dog.
    public void startShare() {
        byte[] enableCommand = { 32, 0, 0, 0 };
        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    public void sendRecallTone(int pagerId) {
        // Same layout as sendRecallStop: one command byte and a big-endian 16-bit id; only the low
        // 16 bits of pagerId are sent.
        byte[] enableCommand = { 13, (byte) (pagerId >> 8), (byte) (pagerId & 0xFF) };

        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    public void sendRecallStop(int pagerId) {
        byte[] enableCommand = { 14, (byte) (pagerId >> 8), (byte) (pagerId & 0xFF) };

        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    // Writes the request through the queue, then reads FFC2 directly 100 ms later on the Timer
    // thread. That read bypasses pendingWrites and writeInProgress, and the timer cancels itself
    // inside run so its thread ends.
    public void readCharacteristic(int handle) {
        requestChunk(handle);

        Timer T = new Timer();
        T.schedule(new TimerTask()
            {
                public void run() {
                    T.cancel();
                    if (BTConnectionService.connectedGatt == null)
                        return;
                    BluetoothGattService gattService = BTConnectionService.connectedGatt.getService(UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb"));

                    if (gattService != null)
                    {
                        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFC2-0000-1000-8000-00805f9b34fb"));

                        BTConnectionService.connectedGatt.readCharacteristic(characteristic);
                    }

                }
            }, 100L);
    }

    // The decimal digits of the value are sent as a hex-encoded byte.
    public void requestChunk(int pagerId) {
        // For example, 12 becomes "12", which parses as hex 0x12 = 18. Values 0..99 map to bytes
        // 0x00..0x99, and 100 becomes 0x100, which the byte cast turns into 0.
        byte[] enableCommand = { (byte) Integer.valueOf(String.valueOf(pagerId), 16).intValue() };
        if (connectedGatt == null)
            return;

        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFC2-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    public void deleteDog(int mode) {
        // When written immediately, command 5 also triggers the promotion of the tracker's
        // previousDevice in sendOrQueue. mode is sent as a big-endian 16-bit value.
        byte[] enableCommand = { 5, (byte) (mode >> 8), (byte) (mode & 0xFF) };
        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    public void sendIdChange(int pagerId, int baseIntensity, int timeoutValue) {
        // The last byte is baseIntensity << 5 | timeoutValue, so 3 and 10 give 96 | 10 = 106;
        // timeoutValue must stay below 32 to leave baseIntensity's bits alone.
        byte[] enableCommand = { 15, (byte) (pagerId >> 8), (byte) (pagerId & 0xFF), (byte) (baseIntensity << 5 | timeoutValue) };
        if (connectedGatt == null)
            return;

        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    // Coordinates are encoded as signed degrees*100+minutes and the minute fraction * 10000.
    public void sendLocation(TrackPoint currentMapDevice) {
        // A null connectedGatt, a missing position or any other failure is caught and logged, so
        // nothing is sent.
        try {
            BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb"));

            if (gattService != null) {

                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFC4-0000-1000-8000-00805f9b34fb"));

                int latInt = 0, lngInt = 0, altInt = 0, speedInt = 0;

                double lat = currentMapDevice.position.latitude, lng = currentMapDevice.position.longitude,
                    alt = currentMapDevice.altitude, speed = currentMapDevice.speed;
                altInt = (int) (alt * 10.0D);
                speedInt = (int) (speed * 10.0D);
                // Speed is sent in tenths in one byte: 3.4 becomes 34, and negative speeds are
                // clamped to 0.
                if (speed < 0.0D) {
                    speedInt = 0;
                }

                // Example: latitude -12.25 sets the flag, gives 12 degrees and 0.25 × 60 = 15
                // minutes, so 1215, negated to -1215, with fraction 0. The largest magnitude, 180
                // × 100 + 59 = 18059, still fits the signed 16 bits sent.
                int latFlag = 0;
                if (lat < 0.0D) {
                    latFlag = 1;
                }
                lat = Math.abs(lat);
                int latDegrees = (int) Math.floor(lat);
                double latTemp = (lat - latDegrees) * 60.0D;

                latInt = latDegrees;
                latInt *= 100;
                int latMin = (int) latTemp;
                latInt += latMin;
                if (latFlag == 1) latInt *= -1;
                int deci = (int) ((latTemp - latMin) * 10000.0D);

                // latFlag, latTemp and latMin are reused for longitude, so latitude must be fully
                // packed before this point. Longitude -122.5 gives 12230, negated to -12230.
                latFlag = 0;
                if (lng < 0.0D) {
                    latFlag = 1;
                }
                lng = Math.abs(lng);
                int lngDegrees = (int) Math.floor(lng);
                latTemp = (lng - lngDegrees) * 60.0D;

                lngInt = lngDegrees;
                lngInt *= 100;
                latMin = (int) latTemp;
                lngInt += latMin;
                if (latFlag == 1) lngInt *= -1;
                int lngDeci = (int) ((latTemp - latMin) * 10000.0D);

                // Twelve bytes: latitude, its fraction, longitude, its fraction and altitude in
                // tenths, each big-endian 16-bit, then one speed byte, and the bearing halved so
                // that up to 360 fits in one byte.
                byte[] enableCommand = { (byte) (latInt >> 8), (byte) (latInt & 0xFF), (byte) (deci >> 8), (byte) (deci & 0xFF), (byte) (lngInt >> 8), (byte) (lngInt & 0xFF), (byte) (lngDeci >> 8), (byte) (lngDeci & 0xFF), (byte) (altInt >> 8), (byte) (altInt & 0xFF), (byte) speedInt, (byte) (currentMapDevice.bearing / 2) };

                if (characteristic != null) {
                    characteristic.setValue(enableCommand);
                    sendOrQueue(characteristic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendRecallLight(int pagerId, int curSlot, boolean useFirstSlot) {
        // useFirstSlot false gives 240; otherwise curSlot 0 gives 241 and any other slot gives
        // 242. The byte cast sends these as 0xF0..0xF2.
        int cmd = useFirstSlot ? ((curSlot == 0) ? 241 : 242) : 240;
        byte[] enableCommand = new byte[] { 12, (byte) (pagerId >> 8), (byte) (pagerId & 0xFF), (byte) cmd };

        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    public void sendRecallContinuous(int pagerId, String value) {
        // Uses command 12, as sendRecallLight does, but the last byte comes from the decimal
        // string value; a non-numeric string throws before the connection check.
        int lowerChannel = Integer.parseInt(value);
        byte[] enableCommand = { 12, (byte) (pagerId >> 8), (byte) (pagerId & 0xFF), (byte) lowerChannel };

        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                // The previous timer is cancelled, so only the latest recall can broadcast. The
                // timer is armed before sendOrQueue, so it still fires when the write is dropped
                // for lack of a connection.
                this.ackReceived = false;
                if (this.ackTimer != null) {
                    this.ackTimer.cancel();
                    this.ackTimer = null;
                }
                this.ackTimer = new Timer();

                // Broadcasts ACK_RECALL if no acknowledgement arrived within 250 ms.
                TimerTask timerTask = new TimerTask()
                    {
                        public void run() {
                            if (!BTConnectionService.this.ackReceived) {
                                Intent gattConnected = new Intent("com.zenvera.btle.action.ACK_RECALL");

                                BTConnectionService.this.sendBroadcast(gattConnected);
                            }
                        }
                    };
                this.ackTimer.schedule(timerTask, 250L);

                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    public void sendRate(int pagerId, int flags) {
        // The packet is command 4, the big-endian id and the low 8 bits of flags.
        byte[] idBytes = { (byte) (pagerId >> 8), (byte) (pagerId & 0xFF) };
        byte[] enableCommand = new byte[] { 4, idBytes[0], idBytes[1], (byte) flags };
        if (connectedGatt == null)
            return;
        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(enableCommand);
                sendOrQueue(characteristic);
            }
        }
    }

    // Name is sent as a fixed 14-byte, zero-padded UTF-8 field.
    public void sendDogName(int pagerId, String name) {
        // The packet is always 17 bytes: 38, the two id bytes, then the 14-byte name field. A null
        // name throws before any connection check.
        byte[] idBytes = { (byte) (pagerId >> 8), (byte) (pagerId & 0xFF) };

        List<Byte> bytes = new ArrayList<>();
        bytes.add(Byte.valueOf((byte) 38));
        // A name whose default encoding exceeds 14 bytes is cut to 13 characters, then whole
        // characters are dropped until its UTF-8 form fits 14 bytes.
        if (name.getBytes().length > 14) {
            name = name.substring(0, Math.min(13, name.length()));
        }
        while (name.getBytes(Charset.forName("UTF-8")).length > 14) {
            // offsetByCodePoints drops one whole code point per pass, so a surrogate pair is never
            // split. For example, a name of ten 2-byte characters is cut to 13 characters (26
            // bytes), then shortened to 7 characters (14 bytes).
            name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
        }
        for (int i = 0; i < 2; i++) {
            bytes.add(Byte.valueOf(idBytes[i]));
        }
        byte[] output = new byte[14];
        Arrays.fill(output, (byte) 0);
        byte[] nameBytes = name.getBytes(Charset.forName("UTF-8"));
        for (int j = 0; j < nameBytes.length && j < output.length; j++) {
            output[j] = nameBytes[j];
        }
        for (int k = 0; k < 14; k++) {
            bytes.add(Byte.valueOf(output[k]));
        }

        byte[] cs = new byte[bytes.size()];
        for (int l = 0; l < bytes.size(); l++) {
            cs[l] = bytes.get(l).byteValue();
        }
        // The packet is built before this check, so a missing link only discards it.
        if (connectedGatt == null)
            return;

        BluetoothGattService gattService = connectedGatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));

        if (gattService != null) {

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000FFA4-0000-1000-8000-00805f9b34fb"));

            if (characteristic != null) {
                characteristic.setValue(cs);
                sendOrQueue(characteristic);
            }
        }
    }
}
