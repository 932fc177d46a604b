/*
 * Uploads a firmware image to a TFT instrument cluster over TCP on the vehicle's Wi-Fi hotspot,
 * reporting stages and progress to a listener. startWifiOta checks its input and runs runWifiOta
 * on a daemon thread, then completes the returned future with the outcome. runWifiOta may first
 * bind to the hotspot network, then connects through connectWithRetry. It then drives a fixed
 * sequence: a BEGIN frame with size and MD5, windows of WRITE frames each answered by one
 * response, a checksum frame, and a RESET frame. writeFrame and readResponse share one layout: two
 * sync bytes, payload length, source, destination, command, index/status byte, payload, and a
 * 16-bit complemented sum.
 */
package com.dorlanix.tftpatcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * TFT 仪表高速 OTA — 通过车机 Wi-Fi 热点 TCP 16868 传固件。
 */
final class TftWifiOtaClient {

    /**
     * Used whenever WifiInfo receives a null or empty ip.
     */
    static final String DEFAULT_IP = "192.168.1.1";
    static final int TCP_PORT = 16868;

    /**
     * Written into byte 3 (source) and byte 4 (destination) of every outgoing frame; readResponse
     * only accepts frames whose byte 3 equals DST_TFT.
     */
    private static final int SRC_APP = 0x3E;
    private static final int DST_TFT = 0x23;
    private static final int CMD_IAP_BEGIN = 0x07;
    private static final int CMD_IAP_WRITE = 0x08;
    private static final int CMD_IAP_CRC = 0x09;
    private static final int CMD_IAP_RESET = 0x0A;
    private static final int CMD_RESPONSE = 0x0B;
    /**
     * Firmware bytes per WRITE frame; it must stay at or below 255 because the frame length field
     * is a single byte.
     */
    private static final int PACKET_SIZE = 128;
    /**
     * Packets per acknowledged window when the BEGIN response omits a window size or gives one
     * outside 1..255.
     */
    private static final int DEFAULT_WINDOW = 128;

    /**
     * Also reused as the read timeout while waiting for the BEGIN response.
     */
    private static final int SOCKET_CONNECT_TIMEOUT_MS = 8000;
    private static final int BEGIN_TIMEOUT_MS = 8000;
    private static final int WRITE_TIMEOUT_MS = 10000;
    private static final int VERIFY_TIMEOUT_MS = 20000;
    private static final int WIFI_CONNECT_TIMEOUT_SECONDS = 45;
    private static final long PROGRESS_MIN_INTERVAL_MS = 80L;

    /** 车机 Wi-Fi 热点信息；ip 为空时使用默认地址。 */
    static final class WifiInfo {
        final String ssid;
        final String password;
        final String ip;

        WifiInfo(String ssid, String password, String ip) {
            this.ssid = ssid;
            this.password = password;
            this.ip = ip != null && !ip.isEmpty() ? ip : DEFAULT_IP;
        }
    }

    /**
     * A missing SSID or empty firmware returns an already-failed future without starting a thread.
     * Otherwise the transfer runs on a daemon worker, so listener callbacks arrive on that worker
     * rather than on the caller's thread.
     */
    CompletableFuture<Void> startWifiOta(Context context, WifiInfo wifi, byte[] firmware,
                                         VehicleBleClient.TftOtaListener listener) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        if (wifi == null || wifi.ssid == null || wifi.ssid.isEmpty()) {
            future.completeExceptionally(new IllegalStateException("未获取到有效车机 Wi-Fi SSID"));
            return future;
        }
        if (firmware == null || firmware.length == 0) {
            future.completeExceptionally(new IllegalArgumentException("TFT 固件为空"));
            return future;
        }
        // Only the application context, not the one passed in, is held by the worker for the
        // length of the transfer.
        Context appCtx = context.getApplicationContext();
        Thread worker = new Thread(() -> {
            try {
                runWifiOta(appCtx, wifi, firmware, listener);
                future.complete(null);
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        }, "tft-wifi-ota");
        worker.setDaemon(true);
        worker.start();
        return future;
    }

    private void runWifiOta(Context context, WifiInfo wifi, byte[] firmware,
                            VehicleBleClient.TftOtaListener listener) throws Exception {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = null;
        ConnectivityManager.NetworkCallback callback = null;
        Socket socket = null;
        try {
            // On Android Q and later the hotspot is requested as a specific Wi-Fi network without
            // internet capability, and the resulting Network later binds the socket. On older
            // versions network stays null and the socket uses whatever network the device is
            // already joined to.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cm != null) {
                listener.onStage("正在连接车机 Wi-Fi：" + wifi.ssid + "（请在系统弹窗点“连接”）…");
                WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder()
                        .setSsid(wifi.ssid);
                if (wifi.password != null && !wifi.password.isEmpty()) {
                    builder.setWpa2Passphrase(wifi.password);
                }
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(builder.build())
                        .build();
                // The latch is released by whichever callback fires first; networkRef and errorRef
                // carry the outcome back to this thread.
                CountDownLatch latch = new CountDownLatch(1);
                AtomicReference<Network> networkRef = new AtomicReference<>();
                AtomicReference<String> errorRef = new AtomicReference<>();
                callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network available) {
                        networkRef.set(available);
                        latch.countDown();
                    }

                    @Override
                    public void onUnavailable() {
                        errorRef.set("车机 Wi-Fi 连接被取消或未搜索到热点 " + wifi.ssid);
                        latch.countDown();
                    }
                };
                // requestNetwork is given 45 s and the latch waits 2 s longer, so onUnavailable
                // from the request's own timeout normally arrives before the local wait gives up.
                cm.requestNetwork(request, callback, WIFI_CONNECT_TIMEOUT_SECONDS * 1000);
                if (!latch.await(WIFI_CONNECT_TIMEOUT_SECONDS + 2, TimeUnit.SECONDS)) {
                    throw new IOException("等待连接车机 Wi-Fi 超时（" + wifi.ssid + "）");
                }
                if (errorRef.get() != null) {
                    throw new IOException(errorRef.get());
                }
                network = networkRef.get();
                if (network == null) {
                    throw new IOException("未获取到车机 Wi-Fi 网络实例");
                }
                Thread.sleep(350);
            } else {
                listener.onStage("正在直连车机 Wi-Fi：" + wifi.ip + ":" + TCP_PORT
                        + "（请先手动连接热点 " + wifi.ssid + " / 密码 " + wifi.password + "）");
            }

            listener.onStage("Wi-Fi 已就绪，正在连接 TCP " + wifi.ip + ":" + TCP_PORT + "…");
            socket = connectWithRetry(network, wifi.ip, TCP_PORT);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(SOCKET_CONNECT_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(socket.getInputStream(), 4096);
            // The 32 KB output buffer lets a whole window of WRITE frames be batched; all flushes
            // below are explicit.
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream(), 32 * 1024);

            // The MD5 goes into the BEGIN payload, while the additive checksum from
            // calculateIapCrc is sent only after every packet has been written.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(firmware);
            int crc = calculateIapCrc(firmware);
            // BEGIN payload is the 4-byte little-endian firmware length followed by the 16 MD5
            // bytes, 20 bytes in all.
            byte[] beginPayload = ByteBuffer.allocate(4 + md5.length)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(firmware.length)
                    .put(md5)
                    .array();
            listener.onStage("TFT Wi-Fi OTA：发送 IAP BEGIN（size=" + firmware.length + "）");
            writeFrame(out, CMD_IAP_BEGIN, 0, beginPayload);
            out.flush();
            byte[] beginResp = readResponse(in);
            // Byte 6 of a response, the index slot in outgoing frames, carries the status;
            // anything but 0 aborts.
            int beginStatus = beginResp[6] & 0xFF;
            if (beginStatus != 0) {
                throw new IllegalStateException("TFT Wi-Fi IAP BEGIN 失败，status=" + beginStatus);
            }
            byte[] beginData = responsePayload(beginResp);
            // Bytes 1–2 of the BEGIN data give the window size as a little-endian u16, and bytes
            // 3–6 give the last packet already held as a signed i32; shorter payloads fall back to
            // the defaults.
            int windowPackets = beginData.length >= 3 ? readU16Le(beginData, 1) : DEFAULT_WINDOW;
            if (windowPackets <= 0 || windowPackets > 255) {
                windowPackets = DEFAULT_WINDOW;
            }
            // -1 means no resume, and any negative value starts at packet 0. A value of
            // totalPackets-1 makes startPacket equal totalPackets, so the write loop is skipped
            // and verification follows at once.
            int resumeLastPacket = -1;
            if (beginData.length >= 7) {
                resumeLastPacket = readI32Le(beginData, 3);
            }
            // Ceiling division: for example, 1000 bytes gives 8 packets, the last one 104 bytes
            // long.
            int totalPackets = (firmware.length + PACKET_SIZE - 1) / PACKET_SIZE;
            int startPacket = resumeLastPacket >= 0 ? resumeLastPacket + 1 : 0;
            if (startPacket < 0 || startPacket > totalPackets) {
                throw new IllegalStateException("TFT Wi-Fi 断点索引非法：" + resumeLastPacket + "/" + totalPackets);
            }
            listener.onStage("TFT Wi-Fi IAP BEGIN 成功；window=" + windowPackets
                    + "，resume=" + resumeLastPacket + "，共 " + totalPackets + " 包");

            socket.setSoTimeout(WRITE_TIMEOUT_MS);
            int packetIndex = startPacket;
            int retry = 0;
            int lastPct = -1;
            long lastProgressAt = 0;
            while (packetIndex < totalPackets) {
                int windowStart = packetIndex;
                // Windows are aligned to multiples of windowPackets rather than to packetIndex.
                // With a window of 128 and a resume at packet 130, this window covers 130..255 (or
                // up to the last packet), so the next one starts again at 256.
                int windowEnd = Math.min(totalPackets - 1,
                        ((windowStart / windowPackets) + 1) * windowPackets - 1);
                for (int index = windowStart; index <= windowEnd; index++) {
                    int offset = index * PACKET_SIZE;
                    int chunkLength = Math.min(PACKET_SIZE, firmware.length - offset);
                    byte[] chunk = Arrays.copyOfRange(firmware, offset, offset + chunkLength);
                    // The sequence number restarts at 0 in each aligned window and fits the
                    // one-byte index field because windowPackets is at most 255.
                    int seq = index % windowPackets;
                    writeFrame(out, CMD_IAP_WRITE, seq, chunk);
                    // Flushes after every fourth packet of the window; the flush after the loop
                    // sends any remainder.
                    if (((index - windowStart + 1) & 3) == 0) {
                        out.flush();
                    }
                }
                out.flush();
                // Exactly one response is read per window. Its first four data bytes, if present,
                // give the packet index used for a retransmit; otherwise the window is sent again.
                byte[] resp = readResponse(in);
                int status = resp[6] & 0xFF;
                byte[] data = responsePayload(resp);
                int responsePacket = data.length >= 4 ? readI32Le(data, 0) : windowStart - 1;
                // Status 5 restarts from the packet after responsePacket, or resends the same
                // window if that index is out of range. After five consecutive status-5 replies,
                // the next one falls through to the failure below; retry is cleared after every
                // successful window.
                if (status == 5 && retry < 5) {
                    retry++;
                    if (responsePacket >= -1 && responsePacket < totalPackets) {
                        packetIndex = responsePacket + 1;
                    }
                    listener.onStage("TFT Wi-Fi 请求重传（" + retry + "/5），从包 "
                            + packetIndex + " 继续");
                    continue;
                }
                if (status != 0) {
                    throw new IllegalStateException("TFT Wi-Fi IAP WRITE 失败，status="
                            + status + "，packet=" + windowEnd);
                }
                retry = 0;
                packetIndex = windowEnd + 1;
                // Progress stays capped at 99 until RESET is sent; for example, 256 of 1000
                // packets gives 25. A report fires when the percentage changes, at the last
                // packet, or once 80 ms have passed since the previous report.
                int pct = Math.min(99, (int) (packetIndex * 100L / totalPackets));
                long now = SystemClock.elapsedRealtime();
                if (pct != lastPct || packetIndex == totalPackets
                        || now - lastProgressAt >= PROGRESS_MIN_INTERVAL_MS) {
                    lastPct = pct;
                    lastProgressAt = now;
                    listener.onProgress(pct, packetIndex, totalPackets);
                }
            }

            // The device gets up to 20 s to answer the checksum frame.
            socket.setSoTimeout(VERIFY_TIMEOUT_MS);
            // The checksum from calculateIapCrc is sent as 4 little-endian bytes.
            byte[] crcPayload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc).array();
            listener.onStage("TFT Wi-Fi 传输完成，校验固件 MD5…");
            writeFrame(out, CMD_IAP_CRC, 0, crcPayload);
            out.flush();
            byte[] verifyResp = readResponse(in);
            int verifyStatus = verifyResp[6] & 0xFF;
            if (verifyStatus != 0) {
                throw new IllegalStateException("TFT Wi-Fi 校验失败，status=" + verifyStatus);
            }
            listener.onStage("TFT Wi-Fi 校验通过，发送重启刷写指令…");
            // No response is read after RESET; the socket stays open for 600 ms before the finally
            // block closes it.
            writeFrame(out, CMD_IAP_RESET, 0, new byte[0]);
            out.flush();
            Thread.sleep(600);
            listener.onProgress(100, totalPackets, totalPackets);
            listener.onStage("TFT Wi-Fi 高速 OTA 完成，等待仪表自动重启刷写");
        } finally {
            // Cleanup runs on success and on failure; unregistering the callback also releases the
            // network requested on Android Q and later.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            if (cm != null && callback != null) {
                try {
                    cm.unregisterNetworkCallback(callback);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Makes up to three attempts, each with an 8 s connect timeout and a 400 ms pause after every
     * failure, including the last. The final IOException keeps the last error as its cause and
     * appends that error's message.
     */
    private static Socket connectWithRetry(Network network, String ip, int port)
            throws IOException, InterruptedException {
        IOException lastError = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            Socket socket = null;
            try {
                // A socket from the Network's factory is bound to the hotspot, so it connects
                // there even when another network is the default route.
                socket = network != null ? network.getSocketFactory().createSocket() : new Socket();
                socket.connect(new InetSocketAddress(ip, port), SOCKET_CONNECT_TIMEOUT_MS);
                return socket;
            } catch (IOException e) {
                lastError = e;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                Thread.sleep(400);
            }
        }
        throw new IOException("无法连接车机 TCP " + ip + ":" + port
                + (lastError != null && lastError.getMessage() != null
                ? "（" + lastError.getMessage() + "）" : ""), lastError);
    }

    /**
     * Bytes are 0x5A 0xA5, the payload length (one byte, so data must be at most 255 bytes),
     * source, destination, command, index, the payload, then the checksum low byte first. The
     * checksum is the complement of the sum of byte 2 through the end of the payload, kept to 16
     * bits. For an empty RESET frame, 0x00+0x3E+0x23+0x0A+0x00 = 0x6B gives 0xFF94, sent as 0x94
     * 0xFF.
     */
    private static void writeFrame(OutputStream out, int cmd, int index, byte[] data) throws IOException {
        int length = data.length;
        byte[] frame = new byte[7 + length + 2];
        frame[0] = 0x5A;
        frame[1] = (byte) 0xA5;
        frame[2] = (byte) (length & 0xFF);
        frame[3] = (byte) SRC_APP;
        frame[4] = (byte) DST_TFT;
        frame[5] = (byte) (cmd & 0xFF);
        // index is truncated to its low 8 bits.
        frame[6] = (byte) (index & 0xFF);
        if (length > 0) {
            System.arraycopy(data, 0, frame, 7, length);
        }
        int sum = 0;
        for (int i = 2; i < 7 + length; i++) {
            sum += frame[i] & 0xFF;
        }
        int crc = (~sum) & 0xFFFF;
        frame[7 + length] = (byte) (crc & 0xFF);
        frame[8 + length] = (byte) ((crc >> 8) & 0xFF);
        out.write(frame);
    }

    /**
     * Scans for the 0x5A 0xA5 pair, then reads the length byte and the remaining length+6 bytes:
     * four header bytes, the payload and two checksum bytes. A checksum mismatch throws rather
     * than resyncing. Valid frames from another source or with another command are skipped and
     * scanning goes on. End of stream anywhere throws EOFException, and the socket's read timeout
     * bounds each blocking read.
     */
    private static byte[] readResponse(InputStream in) throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("车机 TCP 连接已断开");
            }
            // A byte other than 0x5A is dropped. If 0x5A is followed by anything other than 0xA5,
            // both bytes are discarded and scanning resumes with the next byte.
            if ((b & 0xFF) != 0x5A) {
                continue;
            }
            int b2 = in.read();
            if (b2 < 0) {
                throw new EOFException("车机 TCP 连接已断开");
            }
            if ((b2 & 0xFF) != 0xA5) {
                continue;
            }
            int payloadLength = in.read();
            if (payloadLength < 0) {
                throw new EOFException("车机 TCP 连接已断开");
            }
            byte[] frame = new byte[7 + payloadLength + 2];
            frame[0] = 0x5A;
            frame[1] = (byte) 0xA5;
            frame[2] = (byte) payloadLength;
            readFully(in, frame, 3, payloadLength + 6);
            int sum = 0;
            for (int i = 2; i < 7 + payloadLength; i++) {
                sum += frame[i] & 0xFF;
            }
            int crc = (~sum) & 0xFFFF;
            int actual = (frame[7 + payloadLength] & 0xFF) | ((frame[8 + payloadLength] & 0xFF) << 8);
            if (crc != actual) {
                throw new IOException(String.format(Locale.US,
                        "TFT Wi-Fi 响应校验失败：expected=0x%04X actual=0x%04X", crc, actual));
            }
            if ((frame[3] & 0xFF) != DST_TFT || (frame[5] & 0xFF) != CMD_RESPONSE) {
                continue;
            }
            return frame;
        }
    }

    /**
     * Loops because a single read may return fewer bytes than requested; if the stream ends before
     * length bytes arrive, it throws EOFException.
     */
    private static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int pos = offset;
        while (length > 0) {
            int n = in.read(buffer, pos, length);
            if (n < 0) {
                throw new EOFException("车机 TCP 响应截断");
            }
            pos += n;
            length -= n;
        }
    }

    /**
     * Returns the bytes after the 7-byte header, or an empty array when the length byte is 0, so
     * callers check data.length before reading fields.
     */
    private static byte[] responsePayload(byte[] frame) {
        int length = frame[2] & 0xFF;
        if (length <= 0 || frame.length < 7 + length) {
            return new byte[0];
        }
        return Arrays.copyOfRange(frame, 7, 7 + length);
    }

    private static int readU16Le(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * The result is signed: bytes FF FF FF FF read as -1, which makes the upload start at packet
     * 0.
     */
    private static int readI32Le(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Sums the unsigned bytes in an int, which wraps modulo 2^32, and returns the bitwise
     * complement; for example, bytes 01 02 sum to 3 and yield 0xFFFFFFFC.
     */
    private static int calculateIapCrc(byte[] firmware) {
        int sum = 0;
        for (byte item : firmware) {
            sum += item & 0xFF;
        }
        return ~sum;
    }
}
