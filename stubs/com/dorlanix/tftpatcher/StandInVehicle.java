/*
 * Stand-in vehicle (not part of the app): plays the scooter's dashboard over Robolectric's shadowed
 * Bluetooth, written from VehicleBleClient and the 0x70 protocol classes. It advertises a broadcast
 * name, offers the Nordic UART service and answers with the app's own NinebotEncryption2: PRE_COMM,
 * pairing (button confirmation), authentication, IAP BEGIN/WRITE/CRC/RESET for boards 0x23 and 0x01
 * and the custom firmware's lighting (0xF1), power peak (0xF5) and power diagnostic (0xF4) indexes.
 */
package com.dorlanix.tftpatcher;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class StandInVehicle {
    static final String NAME = "2PDE3C21A";
    static final String SERIAL = "2PDE3C21A00042";
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Settings: the owner refuses on the button; the vehicle stops answering; replies are preceded by a replay. */
    volatile boolean refusePairing;
    volatile boolean silent;
    volatile boolean replayPrevious;
    /** The simulated power value (raw) and speed field the custom firmware samples. */
    volatile int power = 320;
    volatile int speed = 16;

    /** The key the vehicle holds (null until paired) and what the last IAP RESET made current. */
    volatile byte[] storedKey;
    volatile byte[] tftFirmware;
    volatile byte[] disFirmware;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final long start = System.currentTimeMillis();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private NinebotEncryption2 pairing;
    private NinebotEncryption2 session;
    private byte[] authParameter;
    private int counter;
    private byte[] lastWire;
    private byte[] lighting = settingsBytes(LightingProtocol.defaults());
    volatile PowerPeakProtocol.Settings peakSettings = PowerPeakProtocol.defaults();
    private int peak;
    private int iapBoard = -1;
    private int iapSize;
    private byte[] iapMd5;
    private boolean iapChecked;
    private java.io.ByteArrayOutputStream iapData;

    /** Puts the vehicle in range: Bluetooth on, and its advertisement found by any scan. */
    void install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("C4:7F:0E:21:3C:42");
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // The scan result carries no scan record, so the device name set above is all that
        // identifies the vehicle. A result from a real Android scan carries the advertisement's
        // record.
        scanner.addScanResult(new ScanResult(device, null, -52, 0));
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        // Only these five callbacks reach the app; any other GATT callback, such as a
        // characteristic read, is dropped by this wrapper. Notifications do not pass through the
        // shadowed GATT at all: send() calls the app's callback directly.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                appCallback.onConnectionStateChange(g, status, state);
            }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                appCallback.onMtuChanged(g, mtu, status);
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue().clone();
                executor.execute(() -> receive(written));
                appCallback.onCharacteristicWrite(g, c, status);
            }
        });
        // The link comes up a moment later, after connectGatt has returned to the app.
        executor.schedule(() -> {
            gatt = newGatt;
            app = appCallback;
            rx = notify;
            session = null;
            pairing = null;
            newGatt.connect();
        }, 50, TimeUnit.MILLISECONDS);
    }

    private void receive(byte[] wire) {
        if (silent || wire.length < 9) return;
        try {
            if (wire[wire.length - 1] == 0 && wire[wire.length - 2] == 0) {
                NinebotEncryption2 initial = new NinebotEncryption2(NAME);
                byte[] plain = initial.decryptInitial(wire);
                if ((plain[5] & 0xff) == 0x5b) preComm(initial);
                return;
            }
            for (NinebotEncryption2 cipher : new NinebotEncryption2[] {session, pairing}) {
                if (cipher == null) continue;
                NinebotEncryption2.DecryptedFrame frame = cipher.decryptFrame(wire);
                if (frame.valid) {
                    handle(cipher, frame.plain);
                    return;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void preComm(NinebotEncryption2 initial) throws Exception {
        authParameter = NinebotEncryption2.randomBytes(16);
        counter = 1;
        pairing = new NinebotEncryption2(NAME);
        pairing.establishPairing(authParameter);
        session = null;
        if (storedKey != null) {
            session = new NinebotEncryption2(NAME);
            session.establish(storedKey, authParameter);
        }
        byte[] payload = concat(authParameter, SERIAL.getBytes(StandardCharsets.US_ASCII));
        send(initial.encryptInitial(plain(0x04, 0x3e, 0x5b, storedKey != null ? 1 : 0, payload)));
    }

    private void handle(NinebotEncryption2 cipher, byte[] plain) throws Exception {
        int target = plain[4] & 0xff;
        int command = plain[5] & 0xff;
        byte[] data = Arrays.copyOfRange(plain, 7, plain.length);
        if (target == 0x04 && command == 0x5c && cipher == pairing && data.length >= 16) {
            byte[] key = Arrays.copyOf(data, 16);
            reply(cipher, 0x04, 0x5c, 0, new byte[0]);
            executor.schedule(() -> {
                try {
                    if (refusePairing) {
                        reply(cipher, 0x04, 0x5c, 2, new byte[0]);
                        return;
                    }
                    storedKey = key;
                    session = new NinebotEncryption2(NAME);
                    session.establish(key, authParameter);
                    reply(cipher, 0x04, 0x5c, 1, new byte[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 300, TimeUnit.MILLISECONDS);
        } else if (target == 0x04 && command == 0x5d && cipher == session) {
            boolean known = Arrays.equals(data, SERIAL.getBytes(StandardCharsets.US_ASCII));
            reply(cipher, 0x04, 0x5d, known ? 1 : 0, new byte[0]);
        } else if (cipher != session) {
            return;
        } else if (target == 0x01 && command == 0x70) {
            custom(plain[6] & 0xff, data);
        } else if ((target == 0x23 || target == 0x01) && command >= 0x07 && command <= 0x0a) {
            iap(target, command, plain[6] & 0xff, data);
        }
    }

    private void custom(int index, byte[] data) throws Exception {
        if (index == LightingProtocol.INDEX) {
            if (data.length == 10 && data[0] == LightingProtocol.VERSION && (data[9] & 0xff) == 0xa5) {
                lighting = data;
            } else if (data.length == 10) {
                lighting = settingsBytes(LightingProtocol.defaults());
            }
            reply(session, 0x01, 0x71, index, lighting);
        } else if (index == PowerPeakProtocol.INDEX) {
            if (data.length == 8 && data[0] == 1 && (data[7] & 0xff) == 0xa5) {
                peakSettings = new PowerPeakProtocol.Settings(data[1] == 1, data[2] & 0xff,
                        data[3] & 0xff, data[4] & 0xff, data[5] & 0xff);
            } else if (data.length == 8) {
                peak = 0;
            }
            reply(session, 0x01, 0x71, index, peakSample());
        } else if (index == PowerDiagnosticProtocol.INDEX) {
            int raw = power;
            int divisor = speed;
            int status = PowerDiagnosticProtocol.RAW_VALID | (divisor > 0
                    ? PowerDiagnosticProtocol.DIVISOR_VALID | PowerDiagnosticProtocol.NORMALIZED_VALID : 0);
            byte[] out = new byte[13];
            out[0] = 1;
            out[1] = (byte) status;
            le(out, 2, divisor > 0 ? raw / divisor : 0, 2);
            le(out, 4, raw, 2);
            le(out, 6, divisor, 2);
            le(out, 8, tick(), 4);
            out[12] = (byte) 0xa5;
            reply(session, 0x01, 0x71, index, out);
        }
    }

    private byte[] peakSample() {
        int raw = power;
        peak = Math.max(peak, Math.max(0, raw));
        PowerPeakProtocol.Settings s = peakSettings;
        int percent = raw > 0 && peak > 0 ? raw * 100 / peak : 0;
        boolean met = s.enabled && raw > 0 && peak > 0 && raw * 100 > s.thresholdPercent * peak;
        int flags = PowerPeakProtocol.SAMPLED | PowerPeakProtocol.RAW_VALID
                | (peak > 0 ? PowerPeakProtocol.PEAK_VALID : 0) | (met ? PowerPeakProtocol.THRESHOLD_MET : 0);
        byte[] out = new byte[17];
        out[0] = 1;
        out[1] = (byte) (s.enabled ? 1 : 0);
        out[2] = (byte) s.thresholdPercent;
        out[3] = (byte) s.red;
        out[4] = (byte) s.green;
        out[5] = (byte) s.blue;
        out[6] = (byte) flags;
        le(out, 7, raw, 2);
        le(out, 9, peak, 2);
        out[11] = (byte) percent;
        le(out, 12, tick(), 4);
        out[16] = (byte) 0xa5;
        return out;
    }

    private void iap(int board, int command, int argument, byte[] data) throws Exception {
        int status = 0;
        if (command == 0x07) {
            iapSize = data.length >= 4 ? (int) readLe(data, 0) : -1;
            boolean tft = board == 0x23;
            if (iapSize <= 0 || iapSize > 16 * 1024 * 1024 || (tft && data.length != 20)) {
                status = 1;
                iapBoard = -1;
            } else {
                iapBoard = board;
                iapMd5 = tft ? Arrays.copyOfRange(data, 4, 20) : null;
                iapData = new java.io.ByteArrayOutputStream();
            }
            iapChecked = false;
        } else if (board != iapBoard) {
            status = 2;
        } else if (command == 0x08) {
            if (argument != ((iapData.size() / 128) & 0xff) || iapData.size() >= iapSize) {
                status = 3;
            } else {
                iapData.write(data);
            }
        } else if (command == 0x09) {
            byte[] image = iapData.size() < iapSize ? null : Arrays.copyOf(iapData.toByteArray(), iapSize);
            int sum = 0;
            for (byte b : image == null ? new byte[0] : image) sum += b & 0xff;
            boolean md5 = iapMd5 == null || (image != null
                    && Arrays.equals(iapMd5, MessageDigest.getInstance("MD5").digest(image)));
            status = image == null || (int) readLe(data, 0) != ~sum || !md5 ? 4 : 0;
            iapChecked = status == 0;
        } else {
            if (!iapChecked) return;
            byte[] image = Arrays.copyOf(iapData.toByteArray(), iapSize);
            if (board == 0x23) tftFirmware = image; else disFirmware = image;
            iapBoard = -1;
            return;
        }
        reply(session, board, command, status, new byte[0]);
    }

    private void reply(NinebotEncryption2 cipher, int source, int command, int argument, byte[] data) throws Exception {
        if (silent) return;
        if (replayPrevious && lastWire != null) send(lastWire);
        send(cipher.encryptFrame(counter++, plain(source, 0x3e, command, argument, data)));
    }

    private void send(byte[] wire) {
        lastWire = wire;
        rx.setValue(wire);
        app.onCharacteristicChanged(gatt, rx);
    }

    private long tick() {
        return System.currentTimeMillis() - start;
    }

    private static byte[] plain(int source, int target, int command, int argument, byte[] data) {
        return concat(new byte[] {0x5a, (byte) 0xa5, (byte) data.length, (byte) source, (byte) target,
                (byte) command, (byte) argument}, data);
    }

    private static byte[] settingsBytes(LightingProtocol.Settings settings) {
        return Arrays.copyOfRange(LightingProtocol.setRequest(settings), 7, 17);
    }

    private static void le(byte[] out, int offset, long value, int bytes) {
        for (int i = 0; i < bytes; i++) out[offset + i] = (byte) (value >> (8 * i));
    }

    private static long readLe(byte[] data, int offset) {
        return (data[offset] & 0xffL) | (data[offset + 1] & 0xffL) << 8
                | (data[offset + 2] & 0xffL) << 16 | (data[offset + 3] & 0xffL) << 24;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
