/*
 * The app's start: the vehicle page, built in code. It shows the startup notice, scans for the
 * vehicle and connects through VehicleBleClient (pairing once, then logging in with the key kept per
 * serial), and opens the firmware flashes, the lighting editor, power peak and power diagnostic.
 * Every result of the vehicle is posted to the main thread.
 */
package com.dorlanix.tftpatcher;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Owns one VehicleBleClient for its whole life, created in onCreate and closed in onDestroy; the
 * vehicle buttons stay disabled except between onAuthenticated and onDisconnected.
 */
public final class MainActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_TFT_FILE = 2;
    /**
     * Length of one scan window; when it ends, scanDone stops the scan and lists what was found.
     */
    private static final long SCAN_MS = 3_000;
    /**
     * Stores the identity of the last acknowledged notice, so only a notice with a different
     * identity is shown again.
     */
    private static final String NOTICE_ACKNOWLEDGED = "startup_notice_acknowledged";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that stopScan can cancel exactly this pending callback through
     * removeCallbacks.
     */
    private final Runnable scanDone = this::showScanResults;
    private final List<TextView> vehicleButtons = new ArrayList<>();
    /**
     * found and foundNames are parallel lists: index i of one belongs to index i of the other, and
     * each name appears at most once.
     */
    private final List<BluetoothDevice> found = new ArrayList<>();
    private final List<String> foundNames = new ArrayList<>();
    private SharedPreferences prefs;
    private VehicleBleClient client;
    private TextView status;
    private TextView vehicle;
    private TextView log;
    private TextView disconnect;
    private ScanCallback scanCallback;
    /**
     * Last lighting settings read from or confirmed by the vehicle; applyBase builds each set
     * request from it, so every edit starts from the latest reply.
     */
    private LightingProtocol.Settings lighting;
    private PowerPeakDialog powerPeak;
    private PowerDiagnosticDialog diagnostic;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xFF101216);
        getWindow().setNavigationBarColor(0xFF101216);
        // The "vehicle" preferences hold the notice acknowledgement and one pairing key per serial
        // under "key_" plus the serial.
        prefs = getSharedPreferences("vehicle", MODE_PRIVATE);
        // The client exists before any view, and its listener reports through ClientListener,
        // which re-posts every callback to the main handler.
        client = new VehicleBleClient(this, new ClientListener());

        LinearLayout page = AppUi.column(this);
        page.setBackgroundColor(0xFF101216);
        page.setPadding(dp(24), dp(16), dp(24), dp(24));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = AppUi.text(this, getString(R.string.app_name), 21, 0xFFF4F6FA);
        title.setTypeface(null, Typeface.BOLD);
        // Weight 1 with zero width lets the title take all the width left over by the fixed 72dp
        // settings button.
        header.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView settings = AppUi.button(this, "设置", false);
        settings.setOnClickListener(v -> {
            startActivity(new Intent(this, SettingsActivity.class));
            overridePendingTransition(R.anim.settings_page_enter, R.anim.settings_page_exit);
        });
        header.addView(settings, new LinearLayout.LayoutParams(dp(72), dp(44)));
        page.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = AppUi.column(this);
        content.setPadding(0, dp(16), 0, dp(16));
        LinearLayout card = AppUi.card(this);
        card.setPadding(dp(20), dp(18), dp(20), dp(18));
        vehicle = AppUi.text(this, "未连接车辆", 17, 0xFFF4F6FA);
        card.addView(vehicle);
        status = AppUi.text(this, "点击“连接车辆”扫描附近的车辆", 13, 0xFF929BAA);
        status.setPadding(0, dp(6), 0, 0);
        card.addView(status);
        content.addView(card);

        addButton(content, "连接车辆", true, this::connectClicked);
        // Enabled only once a vehicle has been chosen from the scan list, and disabled again by
        // onDisconnected.
        disconnect = addButton(content, "断开连接", false, () -> client.disconnect());
        disconnect.setEnabled(false);
        // Every vehicle action is added to vehicleButtons so that setVehicleButtons can enable or
        // disable all of them together; they start disabled.
        vehicleButtons.add(addButton(content, LightingProtocol.zoneName(LightingProtocol.PARKING), false,
                () -> openLighting(LightingProtocol.PARKING)));
        vehicleButtons.add(addButton(content, LightingProtocol.zoneName(LightingProtocol.RUNNING), false,
                () -> openLighting(LightingProtocol.RUNNING)));
        vehicleButtons.add(addButton(content, "功率诊断", false, this::openDiagnostic));
        vehicleButtons.add(addButton(content, "刷写灯光固件", false, this::flashLighting));
        vehicleButtons.add(addButton(content, "刷写 TFT 固件", false, this::pickTftFirmware));
        setVehicleButtons(false);

        content.addView(AppUi.text(this, "日志", 13, 0xFF929BAA));
        log = AppUi.text(this, "", 11, 0xFF929BAA);
        content.addView(log);
        scroll.addView(content);
        // -1 is MATCH_PARENT; a height of 0 with weight 1 makes the scroll area fill the space
        // under the header.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        showStartupNotice();
    }

    @Override
    protected void onDestroy() {
        // Stopping the scan also removes the pending scanDone, so showScanResults cannot run after
        // the activity is gone.
        stopScan();
        client.close();
        super.onDestroy();
    }

    private TextView addButton(LinearLayout parent, String label, boolean primary, Runnable action) {
        TextView button = AppUi.button(this, label, primary);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52));
        params.topMargin = dp(12);
        parent.addView(button, params);
        return button;
    }

    private void showStartupNotice() {
        StartupNotice notice = new StartupNotice(true, getString(R.string.startup_notice_title),
                getString(R.string.startup_notice_content), getString(R.string.startup_notice_contact));
        // Skips the dialog when the notice is disabled or its identity equals the stored one; as
        // built here, enabled is always true.
        if (!notice.enabled || notice.identity().equals(prefs.getString(NOTICE_ACKNOWLEDGED, null))) {
            return;
        }
        // The dialog receives an absolute deadline on the elapsedRealtime clock and a callback
        // that stores the identity once the notice is acknowledged.
        new StartupNoticeDialog(this, notice, SystemClock.elapsedRealtime() + StartupNotice.LOCK_DURATION_MS,
                () -> prefs.edit().putString(NOTICE_ACKNOWLEDGED, notice.identity()).apply()).show();
    }

    private void connectClicked() {
        // On Android 12 (S) and later a BLE scan and connection need BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT; earlier versions need fine location to scan.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            // If any permission is missing, the whole set is requested, and the scan continues
            // from onRequestPermissionsResult.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
        scan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQUEST_PERMISSIONS) return;
        // A single denial stops the flow; an empty result array, as when the request is
        // interrupted, neither scans nor shows an error.
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                status.setText("需要蓝牙权限才能扫描车辆");
                return;
            }
        }
        if (results.length > 0) scan();
    }

    private void scan() {
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // The scanner stays null when there is no Bluetooth manager or adapter, or when Bluetooth
        // is switched off.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            status.setText("请先打开蓝牙");
            return;
        }
        // Stopping any earlier scan and timer first keeps one callback and one scanDone at a time
        // when the button is pressed again.
        stopScan();
        found.clear();
        foundNames.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                if (name == null && result.getScanRecord() != null) name = result.getScanRecord().getDeviceName();
                // Devices without a name are skipped, and a name already seen is skipped too, so
                // of two devices with the same name only the first is listed.
                if (name == null || name.isEmpty() || foundNames.contains(name)) return;
                found.add(device);
                foundNames.add(name);
            }

            @Override
            public void onScanFailed(int errorCode) {
                status.setText("扫描失败，错误码 " + errorCode);
            }
        };
        scanner.startScan(scanCallback);
        status.setText("正在扫描车辆…");
        main.postDelayed(scanDone, SCAN_MS);
    }

    private void stopScan() {
        main.removeCallbacks(scanDone);
        if (scanCallback == null) return;
        BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        // A null callback marks that no scan is active, so a later stopScan only removes the
        // timer.
        scanCallback = null;
    }

    private void showScanResults() {
        // Stopping first means found and foundNames no longer change while the labels are built.
        stopScan();
        if (found.isEmpty()) {
            status.setText("未发现车辆，请靠近车辆后重试");
            return;
        }
        CharSequence[] labels = new CharSequence[found.size()];
        for (int i = 0; i < labels.length; i++) {
            String label = VehicleModelCatalog.scanLabel(foundNames.get(i));
            // A name the catalog knows is shown with its catalog label; any other name is shown as
            // broadcast.
            labels[i] = label != null ? label : foundNames.get(i);
        }
        // Copies pin the list the dialog's indices refer to, so clearing found for a new scan
        // cannot shift the chosen device.
        List<BluetoothDevice> devices = new ArrayList<>(found);
        List<String> names = new ArrayList<>(foundNames);
        status.setText("发现 " + labels.length + " 台车辆");
        new AppDialog.Builder(this)
                .setTitle("选择车辆")
                .setItems(labels, (dialog, which) -> {
                    disconnect.setEnabled(true);
                    client.connect(devices.get(which), names.get(which));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Runs on the main thread after onIdentity; the model name comes from the serial, and a serial
     * the catalog does not know shows as the unknown-model text.
     */
    private void identified(VehicleBleClient.Identity identity) {
        String model = VehicleModelCatalog.displayName(identity.serial);
        vehicle.setText((model != null ? model : "未知车型") + " · " + client.maskedSerial());
        String savedKey = prefs.getString("key_" + identity.serial, null);
        // Logs in only when a key is stored for this serial and the vehicle reports a saved key;
        // otherwise it pairs again and the new key replaces any stored one.
        if (savedKey != null && identity.savedKey) {
            // Keys are stored as Base64 without line breaks and decoded back to raw bytes here;
            // success is reported through onAuthenticated, so only failure is handled.
            client.login(identity, Base64.decode(savedKey, Base64.NO_WRAP))
                    .whenComplete((ignored, error) -> main.post(() -> {
                        if (error != null) status.setText("认证失败：" + VehicleBleClient.safeMessage(error));
                    }));
            return;
        }
        client.pair(identity).whenComplete((key, error) -> main.post(() -> {
            if (error != null) {
                status.setText("配对失败：" + VehicleBleClient.safeMessage(error));
                return;
            }
            // Saving under the serial lets the next connection to the same vehicle log in instead
            // of pairing.
            prefs.edit().putString("key_" + identity.serial, Base64.encodeToString(key, Base64.NO_WRAP)).apply();
            log("已保存本车的配对密钥");
        }));
    }

    private void setVehicleButtons(boolean enabled) {
        for (TextView button : vehicleButtons) button.setEnabled(enabled);
    }

    private void flashLighting() {
        byte[] firmware;
        try (InputStream in = getAssets().open(PBreathFirmware.ASSET)) {
            firmware = readAll(in);
        } catch (IOException e) {
            refuse("未找到灯光固件 " + PBreathFirmware.ASSET + "，未刷写。");
            return;
        }
        String sha256;
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters; the comparison below ignores case.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(firmware)) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            sha256 = hex.toString();
        } catch (Exception e) {
            refuse("无法校验灯光固件：" + VehicleBleClient.safeMessage(e));
            return;
        }
        // Both the size and the digest must match before any data goes to the vehicle.
        if (firmware.length != PBreathFirmware.SIZE || !sha256.equalsIgnoreCase(PBreathFirmware.SHA256)) {
            refuse("灯光固件大小或 SHA-256 不符，未刷写。");
            return;
        }
        Progress progress = new Progress("刷写灯光固件");
        // Progress receives stage and progress callbacks during the flash and then reports the
        // final outcome of the returned future.
        progress.follow(client.startDisOta(firmware, progress));
    }

    private void refuse(String text) {
        new AppDialog.Builder(this).setTitle("无法刷写").setMessage(text).setPositiveButton("知道了", null).show();
    }

    private void pickTftFirmware() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // The chosen document comes back in onActivityResult under REQUEST_TFT_FILE.
        startActivityForResult(intent, REQUEST_TFT_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled picker and a result without a URI are all ignored.
        if (requestCode != REQUEST_TFT_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        byte[] firmware;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            firmware = readAll(in);
        } catch (IOException | RuntimeException e) {
            refuse("无法读取所选文件：" + VehicleBleClient.safeMessage(e));
            return;
        }
        Progress progress = new Progress("刷写 TFT 固件");
        progress.follow(client.startTftOta(firmware, progress));
    }

    private void openLighting(int zone) {
        // The full lighting settings are read first, and the editor opens only on success, showing
        // the state of the chosen zone.
        client.request(LightingProtocol.readRequest(), LightingProtocol::isReply)
                .thenApply(LightingProtocol::readSettings)
                .whenComplete((settings, error) -> main.post(() -> {
                    if (error != null) {
                        status.setText("读取灯光设置失败：" + VehicleBleClient.safeMessage(error));
                        return;
                    }
                    lighting = settings;
                    new LightingEditorDialog(this, zone, settings.state(zone), new LightingEditorDialog.Actions() {
                        @Override
                        public CompletableFuture<LightingProtocol.Settings> applyBase(LightingProtocol.State state) {
                            // The edited state is merged into the latest settings, and the parsed
                            // reply becomes the new lighting, so the next apply builds on what the
                            // vehicle confirmed.
                            return client.request(LightingProtocol.setRequest(lighting.with(state)), LightingProtocol::isReply)
                                    .thenApply(reply -> lighting = LightingProtocol.readSettings(reply));
                        }

                        @Override
                        public void openPowerPeak() {
                            MainActivity.this.openPowerPeak();
                        }
                    }).show();
                }));
    }

    /**
     * Shared by the first read and all three dialog actions; every matching reply is parsed into a
     * Snapshot.
     */
    private CompletableFuture<PowerPeakProtocol.Snapshot> powerPeakRequest(byte[] request) {
        return client.request(request, PowerPeakProtocol::isReply).thenApply(PowerPeakProtocol::parseReply);
    }

    private void openPowerPeak() {
        powerPeakRequest(PowerPeakProtocol.readRequest()).whenComplete((snapshot, error) -> main.post(() -> {
            if (error != null) {
                status.setText("读取功率爆闪失败：" + VehicleBleClient.safeMessage(error));
                return;
            }
            // Kept in a field so onDisconnected can tell an open dialog that the connection
            // stopped.
            powerPeak = new PowerPeakDialog(this, snapshot, new PowerPeakDialog.Actions() {
                @Override
                public CompletableFuture<PowerPeakProtocol.Snapshot> read() {
                    return powerPeakRequest(PowerPeakProtocol.readRequest());
                }

                @Override
                public CompletableFuture<PowerPeakProtocol.Snapshot> apply(PowerPeakProtocol.Settings settings) {
                    return powerPeakRequest(PowerPeakProtocol.setRequest(settings));
                }

                @Override
                public CompletableFuture<PowerPeakProtocol.Snapshot> clearPeak() {
                    return powerPeakRequest(PowerPeakProtocol.clearPeakRequest());
                }
            });
            powerPeak.show();
        }));
    }

    private void openDiagnostic() {
        // No request is sent here; the dialog receives a supplier that sends a fresh diagnostic
        // read each time it is called.
        diagnostic = new PowerDiagnosticDialog(this, () -> client.request(
                PowerDiagnosticProtocol.readRequest(), PowerDiagnosticProtocol::isReply)
                .thenApply(PowerDiagnosticProtocol::parseReply));
        diagnostic.show();
    }

    private void log(String line) {
        CharSequence old = log.getText();
        // Newest line first: the new line goes above the old text.
        String text = line + (old.length() == 0 ? "" : "\n" + old);
        // Capped at 4000 characters by cutting the end, so the oldest lines drop; 3990 old
        // characters plus a 20-character line and a newline give 4011, cut to 4000.
        log.setText(text.length() > 4_000 ? text.substring(0, 4_000) : text);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // openInputStream can return null, which is turned into an IOException so callers handle
        // it like a read failure.
        if (in == null) throw new IOException("文件不可读");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns 0 or -1; each chunk of up to 8192 bytes is appended.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private int dp(int value) {
        return AppUi.dp(this, value);
    }

    /** Stages and progress of one firmware flash, shown in an AppDialog. */
    private final class Progress implements VehicleBleClient.DisOtaListener, VehicleBleClient.TftOtaListener {
        private final AppDialog dialog;

        Progress(String title) {
            // The dialog opens at once and cannot be cancelled, so it stays until the user presses
            // the close button.
            dialog = new AppDialog.Builder(MainActivity.this).setTitle(title).setMessage("正在准备…")
                    .setCancelable(false).setPositiveButton("关闭", null).show();
        }

        void follow(CompletableFuture<Void> flash) {
            // The final message replaces the last stage or progress text; it is posted because the
            // future may complete off the main thread.
            flash.whenComplete((ignored, error) -> main.post(() -> dialog.setMessage(
                    error == null ? "刷写完成" : "刷写失败：" + VehicleBleClient.safeMessage(error))));
        }

        @Override
        public void onStage(String stage) {
            main.post(() -> {
                dialog.setMessage(stage);
                log(stage);
            });
        }

        @Override
        public void onProgress(int percent, int packet, int packets) {
            // Progress updates only change the dialog; stages are also written to the log, which
            // keeps the log short.
            main.post(() -> dialog.setMessage("进度 " + percent + "%（" + packet + "/" + packets + "）"));
        }
    }

    private final class ClientListener implements VehicleBleClient.Listener {
        @Override
        public void onLog(String message) {
            main.post(() -> log(message));
        }

        @Override
        public void onStatus(String text) {
            main.post(() -> status.setText(text));
        }

        @Override
        public void onIdentity(VehicleBleClient.Identity identity) {
            main.post(() -> identified(identity));
        }

        @Override
        public void onAuthenticated() {
            main.post(() -> {
                status.setText("已认证，可以操作车辆");
                setVehicleButtons(true);
            });
        }

        @Override
        public void onDisconnected(String reason) {
            // Disables every vehicle action and the disconnect button, and tells an open power
            // peak or diagnostic dialog; the lighting editor is not told.
            main.post(() -> {
                status.setText(reason);
                setVehicleButtons(false);
                disconnect.setEnabled(false);
                if (powerPeak != null && powerPeak.isShowing()) powerPeak.connectionStopped(reason);
                if (diagnostic != null && diagnostic.isShowing()) diagnostic.connectionStopped(reason);
            });
        }
    }
}
