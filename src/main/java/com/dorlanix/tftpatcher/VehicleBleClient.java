package com.dorlanix.tftpatcher;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class VehicleBleClient {
    private static final UUID SERVICE_NORDIC = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_NORDIC = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_NORDIC = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID SERVICE_NINEBOT = UUID.fromString("6e400001-0000-0000-006e-696e65626f74");
    private static final UUID TX_NINEBOT = UUID.fromString("6e400002-0000-0000-006e-696e65626f74");
    private static final UUID RX_NINEBOT = UUID.fromString("6e400003-0000-0000-006e-696e65626f74");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PROTOCOL2_BT_ID = 0x3e;
    private static final int CMD_WRITE_NR = 0x03;
    private static final int CMD_IAP_BEGIN = 0x07;
    private static final int CMD_IAP_WRITE = 0x08;
    private static final int CMD_IAP_CRC = 0x09;
    private static final int CMD_IAP_RESET = 0x0a;
    private static final int TFT_BOARD_ID = 0x23;
    private static final int DIS_BOARD_ID = 0x01;
    private static final int DIS_HANDLE_RGB1_INDEX = 0x8e;
    private static final int DIS_HANDLE_RGB2_INDEX = 0x9d;
    private static final int TFT_IAP_LENGTH = 128;
    private static final int DIS_IAP_LENGTH = 128;
    private static final int TFT_BEGIN_TIMEOUT_MS = 5_000;
    private static final int TFT_WRITE_TIMEOUT_MS = 5_000;
    private static final int TFT_CRC_TIMEOUT_MS = 5_000;
    private static final int DIS_BEGIN_TIMEOUT_MS = 3_000;
    private static final int DIS_WRITE_TIMEOUT_MS = 5_000;
    private static final int DIS_CRC_TIMEOUT_MS = 5_000;
    private static final int TFT_SMALL_PACKET_INTERVAL_MS = 10;
    private static final long HANDLE_RGB_WRITE_INTERVAL_MS = 120;
    private static final long IAP_RESET_SETTLE_MS = 1_500;
    private static final long IAP_GATT_CALLBACK_WAIT_MS = 250;

    interface Listener {
        void onLog(String message);
        void onStatus(String status);
        void onIdentity(Identity identity);
        void onAuthenticated();
        void onDisconnected(String reason);
    }

    interface TftOtaListener {
        void onStage(String stage);
        void onProgress(int percent, int packet, int packets);
    }

    interface DisOtaListener {
        void onStage(String stage);
        void onProgress(int percent, int packet, int packets);
    }

    static final class Identity {
        final boolean savedKey;
        final byte[] authParameter;
        final byte[] serialBytes;
        final String serial;

        Identity(boolean savedKey, byte[] authParameter, byte[] serialBytes, String serial) {
            this.savedKey = savedKey;
            this.authParameter = authParameter;
            this.serialBytes = serialBytes;
            this.serial = serial;
        }
    }

    private final Context context;
    private final Listener listener;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final EncryptedNotificationBuffer receiveBuffer = new EncryptedNotificationBuffer();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;
    private NinebotEncryption2 encryption;
    private String deviceName;
    private volatile int counter = 2;
    private volatile int highestReceived = -1;
    private volatile boolean authenticated;
    private volatile boolean writeInProgress;
    /** Set once a no-response write callback did not arrive in time; later such writes skip the wait. */
    private volatile boolean assumeNoResponseCallbacksMissing;
    private volatile boolean otaInProgress;
    private volatile Pending pending;
    private boolean savedKey;
    private byte[] authParameter;
    private byte[] serialBytes;
    private String serial;

    VehicleBleClient(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    void connect(BluetoothDevice device, String broadcastName) {
        Pending stale = pending;
        if (stale != null) {
            completeExceptionally(stale, new IllegalStateException("Bluetooth disconnected"));
        }
        closeGatt();
        receiveBuffer.reset();
        counter = 2;
        highestReceived = -1;
        authenticated = false;
        writeInProgress = false;
        assumeNoResponseCallbacksMissing = false;
        deviceName = broadcastName;
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = device.getName();
        }
        if (deviceName == null || deviceName.isEmpty()) {
            fail("蓝牙广播名称不可用，无法派生 Encryption2 初始密钥");
            return;
        }
        listener.onLog("selected_device_name=" + deviceName + " address=" + maskAddress(device.getAddress()));
        listener.onStatus("正在建立 GATT 连接…");
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    boolean isAuthenticated() {
        return authenticated;
    }

    boolean isOtaInProgress() {
        return otaInProgress;
    }

    CompletableFuture<Void> setHandleRgbColors(byte[] firstRgba, byte[] secondRgba) {
        if (!authenticated) {
            return failedVoid("车辆尚未完成 Encryption2 认证");
        }
        if (otaInProgress) {
            return failedVoid("已有 OTA 或诊断操作正在执行");
        }
        if (firstRgba == null || secondRgba == null || firstRgba.length != 4 || secondRgba.length != 4) {
            return failedVoid("灯条颜色必须为 4 字节 RGBA/RGBW 数据");
        }
        if (pending != null) {
            return failedVoid("上一条 BLE 请求尚未完成");
        }

        otaInProgress = true;
        byte[] firstColor = firstRgba.clone();
        byte[] secondColor = secondRgba.clone();
        CompletableFuture<Void> future = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                // Write the two handle light strip colour registers.
                sendEncryptedNoWait(buildBoardPlainFrame(
                        DIS_BOARD_ID, CMD_WRITE_NR, DIS_HANDLE_RGB1_INDEX, firstColor), IAP_GATT_CALLBACK_WAIT_MS);
                Thread.sleep(HANDLE_RGB_WRITE_INTERVAL_MS);
                sendEncryptedNoWait(buildBoardPlainFrame(
                        DIS_BOARD_ID, CMD_WRITE_NR, DIS_HANDLE_RGB2_INDEX, secondColor), IAP_GATT_CALLBACK_WAIT_MS);
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            } finally {
                otaInProgress = false;
            }
        }, "mzmix-dis-handle-rgb");
        thread.setDaemon(true);
        thread.start();
        return future;
    }

    /** Sends one plain frame and completes with the first reply that accepts takes. */
    CompletableFuture<byte[]> request(byte[] plain, Predicate<byte[]> accepts) {
        if (!authenticated) {
            return failedBytes("车辆尚未完成 Encryption2 认证");
        }
        if (otaInProgress) {
            return failedBytes("已有 OTA 或诊断操作正在执行");
        }
        try {
            Pending p = newPending(accepts::test, 5_000, false);
            try {
                sendEncryptedRequest(plain, p);
            } catch (Exception e) {
                completeExceptionally(p, e);
            }
            return p.future;
        } catch (IllegalStateException e) {
            return failedBytes(e.getMessage());
        }
    }

    CompletableFuture<Void> startDisOta(byte[] firmware, DisOtaListener disOtaListener) {
        if (!authenticated) {
            return failedVoid("车辆尚未完成 Encryption2 认证");
        }
        if (otaInProgress) {
            return failedVoid("已有 OTA 或诊断操作正在执行");
        }
        if (firmware == null || firmware.length == 0) {
            return failedVoid("DIS 固件为空");
        }
        otaInProgress = true;
        CompletableFuture<Void> future = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                runDisOta(firmware, disOtaListener);
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            } finally {
                otaInProgress = false;
            }
        }, "mzmix-dis-ota");
        thread.setDaemon(true);
        thread.start();
        return future;
    }

    CompletableFuture<Void> startTftOta(byte[] firmware, TftOtaListener otaListener) {
        if (!authenticated) {
            return failedVoid("车辆尚未完成 Encryption2 认证");
        }
        if (otaInProgress) {
            return failedVoid("已有固件操作正在执行");
        }
        if (firmware == null || firmware.length == 0) {
            return failedVoid("TFT 固件为空");
        }
        otaInProgress = true;
        CompletableFuture<Void> future = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                runTftOta(firmware, otaListener);
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            } finally {
                otaInProgress = false;
            }
        }, "mzmix-tft-ota");
        thread.setDaemon(true);
        thread.start();
        return future;
    }

    private void runTftOta(byte[] firmware, TftOtaListener otaListener) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(firmware);
        int crc = ~sumUnsignedBytes(firmware);
        byte[] beginPayload = ByteBuffer.allocate(20)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(firmware.length)
                .put(md5)
                .array();

        otaListener.onStage("TFT OTA：trans_mode=5，IAP BEGIN，size=" + firmware.length);
        byte[] begin = sendBoardIapAndWait(
                TFT_BOARD_ID,
                CMD_IAP_BEGIN,
                0x00,
                beginPayload,
                TFT_BEGIN_TIMEOUT_MS,
                "TFT IAP BEGIN",
                -1);
        requireIapSuccess(begin, "TFT IAP BEGIN");
        byte[] beginPayloadBytes = iapPayload(begin);
        boolean hasBeginMetadata = beginPayloadBytes.length >= 3;
        int responsePackCount = hasBeginMetadata
                ? readUnsignedShortLe(beginPayloadBytes, 1)
                : 0;
        int resumeIndex = hasBeginMetadata && beginPayloadBytes.length >= 7 && (beginPayloadBytes[6] & 0x80) == 0
                ? readIntLe(beginPayloadBytes, 3)
                : 0;
        int packets = (firmware.length + TFT_IAP_LENGTH - 1) / TFT_IAP_LENGTH;
        int startPacket = resumeIndex > 0 ? resumeIndex + 1 : 0;
        if (startPacket < 0 || startPacket > packets) {
            throw new IllegalStateException("TFT 断点索引非法：" + resumeIndex + "/" + packets);
        }
        otaListener.onStage("TFT IAP BEGIN 成功；responsePackCount=" + responsePackCount
                + "，resumeIndex=" + resumeIndex + "，共 " + packets + " 包");

        int lastProgress = -1;
        int retryCount = 0;
        int i = startPacket;
        while (i < packets) {
            int offset = i * TFT_IAP_LENGTH;
            int length = Math.min(TFT_IAP_LENGTH, firmware.length - offset);
            byte[] chunk = Arrays.copyOfRange(firmware, offset, offset + length);
            boolean requestAck = !hasBeginMetadata
                    || responsePackCount == 0
                    || (i + 1) % responsePackCount == 0
                    || i == packets - 1;
            int indexForRequest = hasBeginMetadata
                    ? (responsePackCount > 0 ? (i % responsePackCount) : 0)
                    : (i & 0xff);
            int sentPacket = i;
            int status;
            if (requestAck) {
                int minimumAck = hasBeginMetadata && responsePackCount > 0
                        ? Math.max(0, i - responsePackCount + 1)
                        : i;
                byte[] response = sendBoardIapAndWait(
                        TFT_BOARD_ID,
                        CMD_IAP_WRITE,
                        indexForRequest & 0xff,
                        chunk,
                        TFT_WRITE_TIMEOUT_MS,
                        "TFT IAP WRITE " + i,
                        minimumAck);
                status = response[6] & 0xff;
                byte[] ackPayload = iapPayload(response);
                i = ackPayload.length >= 4 ? readIntLe(ackPayload, 0) : -1;
            } else {
                sendBoardIapNoWait(
                        TFT_BOARD_ID,
                        CMD_IAP_WRITE,
                        indexForRequest & 0xff,
                        chunk);
                status = 0;
            }
            if (status == 5 && retryCount < 3) {
                retryCount += 1;
                // Continue after the packet index reported by the device, or resend the one just sent.
                if (i < 0 || i >= packets) {
                    i = sentPacket - 1;
                }
                i += 1;
                otaListener.onStage("TFT 请求重传；已重试 " + retryCount + "/3，从包 " + i + " 继续");
                continue;
            }
            i = sentPacket;
            if (status != 0) {
                throw new IllegalStateException("TFT IAP WRITE 失败，status=" + status + "，packet=" + i);
            }
            i += 1;
            int progress = Math.min(99, (int) (i * 100L / packets));
            if (progress != lastProgress || i == packets) {
                otaListener.onProgress(progress, i, packets);
                lastProgress = progress;
            }
            if (i < packets) {
                Thread.sleep(TFT_SMALL_PACKET_INTERVAL_MS);
            }
            retryCount = 0;
        }

        otaListener.onStage("TFT 分包完成，发送 IAP CRC 0x"
                + String.format(Locale.US, "%08X", crc));
        byte[] crcResponse = sendBoardIapAndWait(
                TFT_BOARD_ID,
                CMD_IAP_CRC,
                0x00,
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc).array(),
                TFT_CRC_TIMEOUT_MS,
                "TFT IAP CRC",
                -1);
        requireIapSuccess(crcResponse, "TFT IAP CRC");

        otaListener.onStage("TFT IAP CRC 成功，发送 IAP RESET");
        sendBoardIapNoWait(
                TFT_BOARD_ID,
                CMD_IAP_RESET,
                0x00,
                new byte[0]);
        Thread.sleep(IAP_RESET_SETTLE_MS);
        otaListener.onProgress(100, packets, packets);
        otaListener.onStage("TFT OTA 完成；若蓝牙断开，等待仪表重启");
    }

    private void runDisOta(byte[] firmware, DisOtaListener otaListener) throws Exception {
        int crc = ~sumUnsignedBytes(firmware);
        int packets = (firmware.length + DIS_IAP_LENGTH - 1) / DIS_IAP_LENGTH;
        otaListener.onStage("DIS OTA：trans_mode=1，IAP BEGIN，size="
                + firmware.length + "，packets=" + packets);
        byte[] begin = sendBoardIapAndWait(
                DIS_BOARD_ID,
                CMD_IAP_BEGIN,
                0x00,
                ByteBuffer.allocate(4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(firmware.length)
                        .array(),
                DIS_BEGIN_TIMEOUT_MS,
                "DIS IAP BEGIN",
                -1);
        requireIapSuccess(begin, "DIS IAP BEGIN");

        int retryCount = 0;
        for (int i = 0; i < packets; i++) {
            int offset = i * DIS_IAP_LENGTH;
            int length = Math.min(DIS_IAP_LENGTH, firmware.length - offset);
            byte[] chunk = Arrays.copyOfRange(firmware, offset, offset + length);
            if (chunk.length < DIS_IAP_LENGTH) {
                byte[] padded = new byte[DIS_IAP_LENGTH];
                System.arraycopy(chunk, 0, padded, 0, chunk.length);
                chunk = padded;
            }
            byte[] response = sendBoardIapAndWait(
                    DIS_BOARD_ID,
                    CMD_IAP_WRITE,
                    i & 0xff,
                    chunk,
                    DIS_WRITE_TIMEOUT_MS,
                    "DIS IAP WRITE " + i,
                    -1);
            int status = response[6] & 0xff;
            if (status == 5 && retryCount < 3) {
                retryCount += 1;
                otaListener.onStage("DIS 请求重传，第 " + i + " 包，重试 "
                        + retryCount + "/3");
                i -= 1;
                continue;
            }
            if (status != 0) {
                throw new IllegalStateException("DIS IAP WRITE 失败，status="
                        + status + "，packet=" + i);
            }
            retryCount = 0;
            int done = i + 1;
            otaListener.onProgress(Math.min(99, (int) ((long) done * 100 / packets)),
                    done, packets);
        }

        otaListener.onStage("DIS 分包完成，发送 IAP CRC 0x"
                + String.format(Locale.US, "%08X", crc));
        byte[] crcResponse = sendBoardIapAndWait(
                DIS_BOARD_ID,
                CMD_IAP_CRC,
                0x00,
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc).array(),
                DIS_CRC_TIMEOUT_MS,
                "DIS IAP CRC",
                -1);
        requireIapSuccess(crcResponse, "DIS IAP CRC");

        otaListener.onStage("DIS IAP CRC 成功，发送 IAP RESET");
        sendBoardIapNoWait(DIS_BOARD_ID, CMD_IAP_RESET, 0x00, new byte[0]);
        Thread.sleep(IAP_RESET_SETTLE_MS);
        otaListener.onProgress(100, packets, packets);
        otaListener.onStage("DIS OTA 完成；若蓝牙断开，等待仪表重启");
    }

    private byte[] sendBoardIapAndWait(
            int boardId,
            int command,
            int argument,
            byte[] payload,
            int timeoutMs,
            String action,
            int minimumAcceptedPacket) throws Exception {
        Pending waiter = newPending(frame -> frame.length >= 7
                && frame[3] == (boardId & 0xff)
                && frame[4] == (byte) PROTOCOL2_BT_ID
                && isIapAckCommand(frame[5] & 0xff)
                && isMatchingIapAck(frame, minimumAcceptedPacket), timeoutMs, false);
        try {
            sendEncryptedRequest(buildIapPlainFrame(boardId, command, argument, payload), waiter);
            return waiter.future.get();
        } catch (Exception e) {
            completeExceptionally(waiter, e);
            throw new IllegalStateException(action + " 失败：" + safeMessage(e), e);
        }
    }

    private void sendBoardIapNoWait(
            int boardId,
            int command,
            int argument,
            byte[] payload) throws Exception {
        sendEncryptedNoWait(buildIapPlainFrame(boardId, command, argument, payload), IAP_GATT_CALLBACK_WAIT_MS);
    }

    private static byte[] buildBoardPlainFrame(
            int boardId,
            int command,
            int argument,
            byte[] payload) {
        return buildIapPlainFrame(boardId, command, argument, payload);
    }

    private static byte[] buildIapPlainFrame(
            int boardId,
            int command,
            int argument,
            byte[] payload) {
        if (payload.length > 0xff) {
            throw new IllegalArgumentException("IAP 单包数据超过 255 字节");
        }
        byte[] prefix = new byte[] {
                (byte) 0x5a,
                (byte) 0xa5,
                (byte) payload.length,
                (byte) PROTOCOL2_BT_ID,
                (byte) boardId,
                (byte) command,
                (byte) argument
        };
        return concat(prefix, payload);
    }

    private static boolean isMatchingIapAck(byte[] frame, int minimumAcceptedPacket) {
        if (minimumAcceptedPacket < 0 || (frame[6] & 0xff) != 0) {
            return true;
        }
        if (frame.length < 11) {
            return true;
        }
        return readIntLe(frame, 7) >= minimumAcceptedPacket;
    }

    private static boolean isIapAckCommand(int command) {
        return command >= CMD_IAP_BEGIN && command <= 0x0b;
    }

    private static void requireIapSuccess(byte[] frame, String action) {
        if (frame == null || frame.length < 7) {
            throw new IllegalStateException(action + " 应答过短");
        }
        int status = frame[6] & 0xff;
        if (status != 0) {
            throw new IllegalStateException(action + " 被设备拒绝，status=" + status);
        }
    }

    private static byte[] iapPayload(byte[] frame) {
        return frame == null || frame.length <= 7
                ? new byte[0]
                : Arrays.copyOfRange(frame, 7, frame.length);
    }

    private static int sumUnsignedBytes(byte[] data) {
        int sum = 0;
        for (byte value : data) {
            sum += value & 0xff;
        }
        return sum;
    }

    private static int readUnsignedShortLe(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static int readIntLe(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static String safeMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    boolean hasSavedKey() {
        return savedKey;
    }

    String maskedSerial() {
        if (serial == null || serial.length() < 4) {
            return "****";
        }
        return "****" + serial.substring(serial.length() - 4);
    }

    void disconnect() {
        authenticated = false;
        Pending p = pending;
        pending = null;
        if (p != null) {
            p.future.completeExceptionally(new IllegalStateException("Bluetooth disconnected"));
        }
        closeGatt();
        listener.onDisconnected("已断开车辆连接");
    }

    void close() {
        closeGatt();
        scheduler.shutdownNow();
    }

    CompletableFuture<Identity> precomm() {
        Pending p = newPending(frame -> frame.length >= 37
                && frame[3] == 0x04
                && frame[5] == 0x5b,
                6_000, true);
        try {
            sendInitial(hex("5AA5003E045B00"));
        } catch (Exception e) {
            completeExceptionally(p, e);
        }
        return p.future.thenApply(frame -> {
            savedKey = frame[6] != 0;
            authParameter = Arrays.copyOfRange(frame, 7, 23);
            serialBytes = Arrays.copyOfRange(frame, 23, 37);
            serial = new String(serialBytes, StandardCharsets.US_ASCII)
                    .replace("\u0000", "")
                    .trim()
                    .toUpperCase(Locale.US);
            if (!serial.matches("[A-Z0-9]{14}")) {
                throw new IllegalStateException("车辆未返回有效的 14 字节序列号");
            }
            Identity identity = new Identity(
                    savedKey,
                    authParameter.clone(),
                    serialBytes.clone(),
                    serial);
            listener.onIdentity(identity);
            return identity;
        });
    }

    CompletableFuture<Void> login(byte[] savedPassword) {
        return precomm().thenCompose(identity -> login(identity, savedPassword));
    }

    CompletableFuture<Void> login(Identity identity, byte[] savedPassword) {
        if (!identity.savedKey) {
            return failedVoid("车辆没有已保存的 BLE 密码，请先临时配对");
        }
        listener.onStatus("正在使用本机保存的密钥认证…");
        try {
            encryption.establish(savedPassword, identity.authParameter);
            counter = 2;
            highestReceived = -1;
        } catch (Exception e) {
            return failedVoid(e.getMessage());
        }
        return authenticate(identity.serialBytes);
    }

    CompletableFuture<byte[]> pair() {
        return precomm().thenCompose(this::pair);
    }

    CompletableFuture<byte[]> pair(Identity identity) {
        if (identity == null) {
            return failedBytes("vehicle identity is unavailable");
        }
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        scheduler.execute(() -> {
            byte[] secret = NinebotEncryption2.randomBytes(32);
            try {
                encryption.establish(
                        Arrays.copyOfRange(secret, 0, 16),
                        identity.authParameter);
                counter = 2;
                highestReceived = -1;
            } catch (Exception e) {
                future.completeExceptionally(e);
                return;
            }

            final Runnable[] pairingWindow = new Runnable[1];
            final int[] sent = new int[] {0};
            pairingWindow[0] = () -> {
                if (sent[0] >= 3) {
                    sendPairingRequest(identity, secret, future);
                    return;
                }
                try {
                    sendEncryptedNoWait(concat(hex("5AA50E3E045D00"), identity.serialBytes));
                } catch (Exception e) {
                    future.completeExceptionally(e);
                    return;
                }
                sent[0] += 1;
                scheduler.schedule(pairingWindow[0], 510, TimeUnit.MILLISECONDS);
            };
            listener.onStatus("正在准备临时配对…");
            pairingWindow[0].run();
        });
        return future;
    }

    private void sendPairingRequest(
            Identity identity,
            byte[] secret,
            CompletableFuture<byte[]> future) {
        try {
            encryption.establishPairing(identity.authParameter);
            highestReceived = -1;
        } catch (Exception e) {
            future.completeExceptionally(e);
            return;
        }
        Pending response = newPending(frame -> frame.length >= 7
                && frame[3] == 0x04
                && frame[5] == 0x5c
                && frame[6] != 0,
                60_000, false);
        response.interim = frame -> {
            if (frame[6] == 0) {
                listener.onStatus("请在车辆按键上确认配对，最多等待 60 秒…");
            }
        };
        response.future.whenComplete((accepted, throwable) -> {
            if (throwable != null) {
                future.completeExceptionally(throwable);
                return;
            }
            if (accepted[6] != 0x01) {
                future.completeExceptionally(new IllegalStateException("车辆拒绝临时配对"));
                return;
            }
            byte[] key = Arrays.copyOfRange(secret, 0, 16);
            try {
                encryption.establish(
                        Arrays.copyOfRange(secret, 0, 16),
                        identity.authParameter);
                authenticate(identity.serialBytes).whenComplete((v, authError) -> {
                    if (authError != null) {
                        future.completeExceptionally(authError);
                    } else {
                        future.complete(key);
                    }
                });
            } catch (Exception e) {
                future.completeExceptionally(e);
            } finally {
                Arrays.fill(secret, (byte) 0);
            }
        });
        try {
            sendEncryptedRequest(concat(hex("5AA5203E045C00"), secret), response);
            listener.onStatus("配对请求已发送，请在车辆按键上确认…");
        } catch (Exception e) {
            completeExceptionally(response, e);
        }
    }

    private CompletableFuture<Void> authenticate(byte[] serialBytes) {
        Pending p = newPending(frame -> frame.length >= 7
                && frame[3] == 0x04
                && frame[5] == 0x5d,
                6_000, false);
        try {
            sendEncryptedRequest(concat(hex("5AA50E3E045D00"), serialBytes), p);
        } catch (Exception e) {
            completeExceptionally(p, e);
        }
        return p.future.thenAccept(frame -> {
            if (frame[6] != 0x01) {
                throw new IllegalStateException("车辆拒绝认证");
            }
            authenticated = true;
            listener.onAuthenticated();
        });
    }

    private Pending newPending(FramePredicate predicate, long timeoutMs, boolean initial) {
        if (pending != null) {
            throw new IllegalStateException("上一条 BLE 请求尚未完成");
        }
        Pending candidate = new Pending(predicate, initial);
        pending = candidate;
        candidate.timeout = scheduler.schedule(() -> {
            if (pending == candidate) {
                pending = null;
                candidate.future.completeExceptionally(new TimeoutException(
                        "车辆响应超时；连接已停止以确保状态确定"));
                fail("车辆响应超时，已断开连接");
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        return candidate;
    }

    private void sendInitial(byte[] plain) throws Exception {
        writeWire(encryption.encryptInitial(plain));
    }

    private void sendEncryptedNoWait(byte[] plain) throws Exception {
        sendEncryptedNoWait(plain, 1_500);
    }

    private void sendEncryptedNoWait(byte[] plain, long completionTimeoutMs) throws Exception {
        int value = nextCounter();
        writeWire(encryption.encryptFrame(value, plain), completionTimeoutMs);
    }

    private void sendEncryptedRequest(byte[] plain, Pending p) throws Exception {
        int value = nextCounter();
        p.requestCounter = value;
        writeWire(encryption.encryptFrame(value, plain));
    }

    private synchronized int nextCounter() {
        int value = counter++;
        if (value > 0xffff) {
            throw new IllegalStateException("Encryption2 counter exhausted");
        }
        return value;
    }

    private void writeWire(byte[] frame) {
        writeWire(frame, 1_500);
    }

    private void writeWire(byte[] frame, long completionTimeoutMs) {
        if (tx == null || gatt == null) {
            throw new IllegalStateException("Bluetooth write channel is unavailable");
        }
        int writeType = (tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        boolean noResponseWrite = writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        long waitMs = noResponseWrite && assumeNoResponseCallbacksMissing
                ? 0
                : completionTimeoutMs;
        long deadline = System.currentTimeMillis() + waitMs;
        while (writeInProgress && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (writeInProgress) {
            writeInProgress = false;
            if (noResponseWrite) {
                assumeNoResponseCallbacksMissing = true;
            }
        }
        tx.setWriteType(writeType);
        tx.setValue(frame);
        writeInProgress = true;
        if (!gatt.writeCharacteristic(tx)) {
            writeInProgress = false;
            throw new IllegalStateException("Android rejected the Bluetooth write");
        }
    }

    private void enableNotifications() {
        if (gatt == null || rx == null) {
            fail("车辆通知通道不可用");
            return;
        }
        if (!gatt.setCharacteristicNotification(rx, true)) {
            fail("无法启用车辆通知");
            return;
        }
        BluetoothGattDescriptor descriptor = rx.getDescriptor(CCCD);
        if (descriptor == null) {
            fail("车辆通知描述符缺失");
            return;
        }
        descriptor.setValue((rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        writeInProgress = true;
        if (!gatt.writeDescriptor(descriptor)) {
            writeInProgress = false;
            fail("无法写入通知描述符");
        }
    }

    private void startHandshake() {
        try {
            encryption = new NinebotEncryption2(deviceName);
        } catch (Exception e) {
            fail("Encryption2 初始化失败: " + e.getMessage());
            return;
        }
        listener.onStatus("蓝牙通道已连接，正在识别车辆…");
        precomm().whenComplete((identity, error) -> {
            if (error != null) {
                fail(error.getMessage());
            }
        });
    }

    private void handleNotification(byte[] value) {
        try {
            for (byte[] raw : receiveBuffer.append(value)) {
                dispatchFrame(raw);
            }
        } catch (Exception e) {
            fail("处理车辆通知失败: " + e.getMessage());
        }
    }

    private void dispatchFrame(byte[] raw) throws Exception {
        Pending p = pending;
        if (p == null) {
            return;
        }
        byte[] plain;
        if (p.initial) {
            plain = encryption.decryptInitial(raw);
        } else {
            NinebotEncryption2.DecryptedFrame decrypted = encryption.decryptFrame(raw);
            if (!decrypted.valid) {
                throw new SecurityException("车辆响应 MAC 校验失败");
            }
            if (decrypted.counter <= highestReceived) {
                return;
            }
            highestReceived = decrypted.counter;
            synchronized (this) {
                counter = Math.max(counter, decrypted.counter + 1);
            }
            plain = decrypted.plain;
        }
        if (plain.length < 7 || plain.length != 7 + (plain[2] & 0xff)) {
            throw new IllegalStateException("车辆响应长度字段不一致");
        }
        if (p.predicate.matches(plain)) {
            pending = null;
            p.timeout.cancel(false);
            p.future.complete(plain);
        } else if (p.interim != null) {
            p.interim.accept(plain);
        }
    }

    private void completeExceptionally(Pending p, Throwable error) {
        if (pending == p) {
            pending = null;
        }
        p.timeout.cancel(false);
        p.future.completeExceptionally(error);
    }

    private CompletableFuture<Void> failedVoid(String message) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        future.completeExceptionally(new IllegalStateException(message));
        return future;
    }

    private CompletableFuture<byte[]> failedBytes(String message) {
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        future.completeExceptionally(new IllegalStateException(message));
        return future;
    }

    private void fail(String reason) {
        listener.onLog(reason);
        disconnect();
        listener.onDisconnected(reason);
    }

    private void closeGatt() {
        if (gatt != null) {
            try {
                gatt.disconnect();
            } catch (Exception ignored) {
            }
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
        }
        gatt = null;
        tx = null;
        rx = null;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                listener.onStatus("GATT 已连接，正在协商 MTU…");
                if (!g.requestMtu(517)) {
                    g.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                authenticated = false;
                listener.onDisconnected("车辆蓝牙已断开");
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("GATT 连接失败，status=" + status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            listener.onLog("MTU=" + mtu + " status=" + status);
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("服务发现失败，status=" + status);
                return;
            }
            BluetoothGattService service = g.getService(SERVICE_NORDIC);
            UUID txUuid = TX_NORDIC;
            UUID rxUuid = RX_NORDIC;
            if (service == null) {
                service = g.getService(SERVICE_NINEBOT);
                txUuid = TX_NINEBOT;
                rxUuid = RX_NINEBOT;
            }
            if (service == null) {
                logGattInventory(g);
                fail("该设备没有官方 Ninebot GATT 服务；可能是选错 BLE 设备，未发送握手");
                return;
            }
            listener.onLog("匹配 Ninebot service=" + service.getUuid());
            tx = service.getCharacteristic(txUuid);
            rx = service.getCharacteristic(rxUuid);
            if (tx == null || rx == null) {
                logGattInventory(g);
                fail("Ninebot GATT 服务存在，但没有预期的写入/通知特征");
                return;
            }
            listener.onLog(String.format(Locale.US,
                    "tx_properties=0x%02x rx_properties=0x%02x",
                    tx.getProperties(), rx.getProperties()));
            enableNotifications();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            writeInProgress = false;
            if (status != BluetoothGatt.GATT_SUCCESS || !CCCD.equals(descriptor.getUuid())) {
                fail("启用车辆通知失败，status=" + status);
                return;
            }
            startHandshake();
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt g,
                BluetoothGattCharacteristic characteristic,
                int status) {
            writeInProgress = false;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onLog("GATT write status=" + status);
            }
        }

        @Override
        public void onCharacteristicChanged(
                BluetoothGatt g,
                BluetoothGattCharacteristic characteristic) {
            if (RX_NORDIC.equals(characteristic.getUuid())
                    || RX_NINEBOT.equals(characteristic.getUuid())) {
                handleNotification(characteristic.getValue());
            }
        }
    };

    private void logGattInventory(BluetoothGatt g) {
        int index = 0;
        for (BluetoothGattService s : g.getServices()) {
            index += 1;
            listener.onLog("GATT service[" + index + "] " + s.getUuid());
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                listener.onLog(String.format(Locale.US,
                        "  char %s properties=0x%02x", c.getUuid(), c.getProperties()));
            }
        }
    }

    private static byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    private static byte[] hex(String text) {
        byte[] result = new byte[text.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    private static String maskAddress(String address) {
        if (address == null || address.length() < 5) {
            return "****";
        }
        return "****" + address.substring(address.length() - 5);
    }

    private static final class Pending {
        final FramePredicate predicate;
        final boolean initial;
        final CompletableFuture<byte[]> future = new CompletableFuture<>();
        ScheduledFuture<?> timeout;
        Consumer<byte[]> interim;
        int requestCounter;

        Pending(FramePredicate predicate, boolean initial) {
            this.predicate = predicate;
            this.initial = initial;
        }
    }

    @FunctionalInterface
    private interface FramePredicate {
        boolean matches(byte[] plain);
    }
}
