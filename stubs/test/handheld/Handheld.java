// Stand-in for the Zenvera GPS handheld (a Bluetooth LE device these machines lack), used by runs and tests through Robolectric's Bluetooth shadows.
package handheld;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Advertises as "Zenvera_GPS", accepts the app's GATT connection and offers the handheld's
 * services: FFA0 (FFA1 events, FFA2 own slot record, FFA4 commands), FFC0 (FFC1 dog positions,
 * FFC2 dog list chunks, FFC4 phone position) and the battery service (2A19). Every answer goes
 * back on the main looper, as the air link would, so a test drives the exchange by idling it.
 * The dog list, the own record, the battery level and the positions are the values given to it.
 */
public class Handheld {
    public static final UUID CCCD = uuid("2902");

    public final String address;
    public final BluetoothDevice device;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final BluetoothGattService commandService = new BluetoothGattService(uuid("ffa0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic events = notifying("ffa1");
    public final BluetoothGattCharacteristic ownRecord = new BluetoothGattCharacteristic(uuid("ffa2"), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    public final BluetoothGattCharacteristic commands = new BluetoothGattCharacteristic(uuid("ffa4"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final BluetoothGattService dogService = new BluetoothGattService(uuid("ffc0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic positions = notifying("ffc1");
    public final BluetoothGattCharacteristic dogListChunk = new BluetoothGattCharacteristic(uuid("ffc2"), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final BluetoothGattCharacteristic phonePosition = new BluetoothGattCharacteristic(uuid("ffc4"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final BluetoothGattService batteryService = new BluetoothGattService(uuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic batteryLevel = notifying("2a19");

    /** 24 records of [idH, idL, channel<<5 | shared<<3 | rate]; record n is slot n+1, id 0 is free. */
    public final byte[] dogList = new byte[72];
    /** Every command the app wrote to FFA4, in order. */
    public final List<byte[]> received = new ArrayList<>();
    /** Every phone position the app wrote to FFC4, in order. */
    public final List<byte[]> phonePositions = new ArrayList<>();
    public final Set<UUID> subscribed = new HashSet<>();
    /** Channel and slot a collar ID scan (command 0x27) reports; negative: no collar found. */
    public int scanChannel = -1;
    public int scanSlot = -1;
    /** The last position sent for each dog id, which a rate change (command 0x04) sends again at the new rate. */
    public final Map<Integer, byte[]> lastPositions = new HashMap<>();

    public BluetoothGatt gatt;
    public BluetoothGattCallback app;

    public Handheld(String address, int ownId, int category, int rate, int channel, int slot, int battery) {
        this.address = address;
        commandService.addCharacteristic(events);
        commandService.addCharacteristic(ownRecord);
        commandService.addCharacteristic(commands);
        dogService.addCharacteristic(positions);
        dogService.addCharacteristic(dogListChunk);
        dogService.addCharacteristic(phonePosition);
        batteryService.addCharacteristic(batteryLevel);
        ownRecord.setValue(new byte[] { (byte) (ownId >> 8), (byte) ownId, (byte) category, (byte) rate, (byte) (channel << 5 | slot) });
        batteryLevel.setValue(new byte[] { (byte) battery });
        putDog(slot, ownId, channel, false, rate);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Zenvera_GPS");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public static BluetoothGattCharacteristic notifying(String shortId) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(shortId), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Puts a dog into the list the app reads from FFC2; slot is 1..24. */
    public void putDog(int slot, int dogId, int channel, boolean shared, int rate) {
        int i = (slot - 1) * 3;
        dogList[i] = (byte) (dogId >> 8);
        dogList[i + 1] = (byte) dogId;
        dogList[i + 2] = (byte) (channel << 5 | (shared ? 8 : 0) | rate);
    }

    /** Sends one advertisement to every running LE scan: byte 7 is 1 while in pairing mode, byte 8 the slot flag. */
    public void advertise(boolean pairing, int slotFlag) {
        byte[] record = new byte[31];
        record[7] = (byte) (pairing ? 1 : 0);
        record[8] = (byte) slotFlag;
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, record);
        }
    }

    /** The app opened a GATT client: offer the services and report the link up a moment later. */
    public void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt link = shadowOf(newGatt);
        link.addDiscoverableService(commandService);
        link.addDiscoverableService(dogService);
        link.addDiscoverableService(batteryService);
        link.allowCharacteristicNotification(events);
        link.allowCharacteristicNotification(positions);
        link.allowCharacteristicNotification(batteryLevel);
        app = link.getGattCallback();
        link.setGattCallback(new Link());
        subscribed.clear();
        handler.post(() -> link.notifyConnection(address));
    }

    /** The handheld drops the link (out of range or switched off). */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** FFA1 event, e.g. 0x29 collar pairing mode, 0x93 slot conflict, 0x94 dog registered. */
    public void sendEvent(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        notify(events, value);
    }

    public void sendBattery(int level) {
        notify(batteryLevel, new byte[] { (byte) level });
    }

    /**
     * FFC1 position of one dog: degrees*100+minutes and minute fraction*10000 per axis, altitude
     * and speed in tenths, channel<<5|slot, code (battery, 103/104 alarm), then the status word.
     */
    public void sendPosition(int dogId, double lat, double lng, double altitude, double speed, int channel, int slot, int code, int status) {
        byte[] p = new byte[17];
        p[0] = (byte) (dogId >> 8);
        p[1] = (byte) dogId;
        putCoordinate(p, 2, lat);
        putCoordinate(p, 6, lng);
        int alt = (int) Math.round(altitude * 10);
        p[10] = (byte) (alt >> 8);
        p[11] = (byte) alt;
        p[12] = (byte) Math.round(speed * 10);
        p[13] = (byte) (channel << 5 | slot);
        p[14] = (byte) code;
        p[15] = (byte) (status >> 8);
        p[16] = (byte) status;
        lastPositions.put(dogId, p);
        notify(positions, p);
    }

    /** Status word of a position: bit 15 bark, 13-14 mode (0 rest, 1 run, 2 point, 3 treed), 10-12 rate, 5-9 range, 0-4 sequence. */
    public static int status(boolean bark, int mode, int rate, int range, int sequence) {
        return (bark ? 0x8000 : 0) | mode << 13 | rate << 10 | range << 5 | sequence;
    }

    public static void putCoordinate(byte[] p, int at, double value) {
        double abs = Math.abs(value);
        int degrees = (int) Math.floor(abs);
        double minutes = (abs - degrees) * 60;
        int whole = degrees * 100 + (int) minutes;
        if (value < 0) whole = -whole;
        int fraction = (int) Math.round((minutes - (int) minutes) * 10000);
        p[at] = (byte) (whole >> 8);
        p[at + 1] = (byte) whole;
        p[at + 2] = (byte) (fraction >> 8);
        p[at + 3] = (byte) fraction;
    }

    /** Notifies only what the app subscribed to through the CCCD, as the device does. */
    public void notify(BluetoothGattCharacteristic c, byte[] value) {
        if (gatt == null || !subscribed.contains(c.getUuid())) return;
        handler.post(() -> {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        });
    }

    /** FFC2 chunk n (selector 0x10+n): sequence byte, 18 bytes of the dog list, one closing byte. */
    public byte[] chunk(int selector) {
        int n = selector - 0x10;
        byte[] c = new byte[20];
        c[0] = (byte) n;
        if (n >= 1 && n <= 4) System.arraycopy(dogList, (n - 1) * 18, c, 1, 18);
        return c;
    }

    /** What the handheld does with a command once it is written. */
    public void answer(byte[] cmd) {
        received.add(cmd);
        int op = cmd[0] & 0xFF;
        if ((op == 0x0B || op == 0x0C) && cmd.length > 3) {
            // The collar took the nick / continuous command.
            sendEvent(0x98);
        } else if (op == 0x04 && cmd.length > 3) {
            // The dog takes the new rate: its list record and its next position report carry it.
            int dogId = (cmd[1] & 0xFF) << 8 | cmd[2] & 0xFF;
            int rate = cmd[3] & 7;
            for (int i = 0; i < dogList.length; i += 3)
                if (((dogList[i] & 0xFF) << 8 | dogList[i + 1] & 0xFF) == dogId)
                    dogList[i + 2] = (byte) (dogList[i + 2] & ~7 | rate);
            byte[] last = lastPositions.get(dogId);
            if (last != null) {
                byte[] p = Arrays.copyOf(last, last.length);
                p[15] = (byte) (p[15] & ~0x1C | rate << 2);
                lastPositions.put(dogId, p);
                notify(positions, p);
            }
        } else if ((op == 0x0F || op == 0x24) && cmd.length > 3) {
            // ID change (0x0F), or the move that frees a slot for a shared dog (0x24): the dog
            // moves to the new channel and slot; its list record and its next position report,
            // a second later, carry them.
            int dogId = (cmd[1] & 0xFF) << 8 | cmd[2] & 0xFF;
            int slot = cmd[3] & 0x1F;
            for (int i = 0; i < dogList.length; i += 3)
                if (((dogList[i] & 0xFF) << 8 | dogList[i + 1] & 0xFF) == dogId) {
                    putDog(slot, dogId, (cmd[3] & 0xFF) >> 5, (dogList[i + 2] & 8) != 0, dogList[i + 2] & 7);
                    if (i != (slot - 1) * 3) Arrays.fill(dogList, i, i + 3, (byte) 0);
                    break;
                }
            byte[] last = lastPositions.get(dogId);
            if (last != null) {
                byte[] p = Arrays.copyOf(last, last.length);
                p[13] = cmd[3];
                lastPositions.put(dogId, p);
                handler.postDelayed(() -> notify(positions, p), 1000);
            }
        } else if (op == 0x27 && scanChannel >= 0) {
            // A collar scan takes the handheld a while: its result comes half a second later.
            int found = scanChannel << 5 | scanSlot;
            handler.postDelayed(() -> sendEvent(0x27, found), 500);
        }
    }

    /**
     * Relays the shadow's GATT answers to the app's callback on the main looper. Like
     * BluetoothGatt's busy lock, one request is answered at a time: a read made while another
     * request awaits its answer gets none; a write then waits and is answered after it.
     */
    public class Link extends BluetoothGattCallback {
        public boolean busy;
        public final Queue<Runnable> waiting = new ArrayDeque<>();

        public synchronized boolean take(Runnable write) {
            if (!busy) return busy = true;
            if (write != null) waiting.add(write);
            return false;
        }

        public synchronized void release() {
            busy = false;
        }

        /** Once the app's callback leaves the link free, the next waiting write goes through. */
        public void resume() {
            Runnable next;
            synchronized (this) {
                next = busy ? null : waiting.poll();
            }
            if (next != null) next.run();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (!take(null)) return;
            byte[] copy = Arrays.copyOf(value, value.length);
            handler.post(() -> {
                release();
                c.setValue(copy);
                app.onCharacteristicRead(g, c, copy, status);
                resume();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            write(g, c, c.getValue(), status);
        }

        public void write(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] written, int status) {
            if (!take(() -> write(g, c, written, status))) return;
            if (c == dogListChunk) {
                dogListChunk.setValue(chunk(written[0] & 0xFF));
            } else if (c == phonePosition) {
                phonePositions.add(written);
            }
            handler.post(() -> {
                release();
                app.onCharacteristicWrite(g, c, status);
                resume();
            });
            if (c == commands) {
                answer(written);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            write(g, d, d.getValue(), status);
        }

        public void write(BluetoothGatt g, BluetoothGattDescriptor d, byte[] written, int status) {
            if (!take(() -> write(g, d, written, status))) return;
            if (Arrays.equals(written, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                subscribed.add(d.getCharacteristic().getUuid());
            } else {
                subscribed.remove(d.getCharacteristic().getUuid());
            }
            handler.post(() -> {
                release();
                app.onDescriptorWrite(g, d, status);
                resume();
            });
        }
    }
}
