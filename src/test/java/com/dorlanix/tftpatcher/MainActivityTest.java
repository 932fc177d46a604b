package com.dorlanix.tftpatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts with a fresh, unpaired
     * vehicle.
     */
    private final StandInVehicle vehicle = new StandInVehicle();
    private MainActivity activity;

    @Before
    public void setUp() {
        // This must run before the activity is built, so the scan result and the connection
        // interceptor already exist when MainActivity starts.
        vehicle.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A silent vehicle drops incoming writes and sends no replies, so nothing more reaches the
        // activity after the test ends.
        vehicle.silent = true;
    }

    @Test
    public void startupNoticeIsLockedThenAcknowledgedOnce() {
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof StartupNoticeDialog);
        // During the first 5 s the button is locked, so this click must leave the notice showing.
        click(notice, "请帮忙留意 · 5 秒后可关闭");
        assertTrue(notice.isShowing());
        // 5,200 ms moves the clock past the 5-second lock, with 200 ms to spare.
        run(5_200);
        click(notice, "我已看到，继续使用");
        assertFalse(notice.isShowing());

        // A second MainActivity must not show a new notice. The latest dialog is still the same
        // object, so the acknowledgement was remembered.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() == notice);
    }

    @Test
    public void settingsOpensAndContributorsListTheArrayNames() {
        click(activity, "设置");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        click(page, "贡献人员");
        Intent contributors = shadowOf(page).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(ContributorsActivity.class, contributors).setup().get();
        for (String name : new String[] {"小林", "阿杰", "木木"}) assertNotNull(find(root(list), name));
    }

    @Test
    public void connectPairsOnceThenLogsInWithTheSavedKey() {
        connect();
        // Index 2 is the third TextView in depth-first order of the decor view. The serial
        // 2PDE3C21A00042 shows as its last four digits, 0042.
        assertEquals("MzMIX 2025 · ****0042", text(activity, 2));
        String saved = prefs().getString("key_" + StandInVehicle.SERIAL, null);
        // The preference holds the 16-byte key the vehicle stored, encoded as Base64 with NO_WRAP.
        assertArrayEquals(vehicle.storedKey, Base64.decode(saved, Base64.NO_WRAP));

        click(activity, "断开连接");
        run(200);
        // After a disconnect, the vehicle controls must be disabled again.
        assertFalse(find(root(activity), "行车灯").isEnabled());
        connect();
        // An unchanged preference string shows the second connection logged in with the saved key
        // instead of pairing again, which would have saved a new key.
        assertEquals(saved, prefs().getString("key_" + StandInVehicle.SERIAL, null));
        assertArrayEquals(vehicle.storedKey, Base64.decode(saved, Base64.NO_WRAP));
    }

    @Test
    public void pairingRefusedOnTheVehicleKeepsNoKey() {
        // With this flag, the vehicle first acknowledges the pairing request, then answers 300 ms
        // later with argument 2 and never stores the key.
        vehicle.refusePairing = true;
        scanAndPick();
        waitFor(() -> status().startsWith("配对失败"), 8_000);
        assertEquals("配对失败：车辆拒绝临时配对", status());
        assertNull(prefs().getString("key_" + StandInVehicle.SERIAL, null));
        assertFalse(find(root(activity), "行车灯").isEnabled());
    }

    @Test
    public void lightingEditorAppliesColourAndIgnoresReplayedReply() {
        connect();
        Dialog editor = openRunningLight();
        applyColour(editor, "FF2200");
        editor.dismiss();
        editor = openRunningLight();
        // Reopening the editor reads the colour back from the vehicle, so the field shows what was
        // applied.
        assertEquals("FF2200", field(editor).getText().toString());

        // From here on, the vehicle sends its previous frame again before every reply. The field
        // must still show the new colour afterwards, so the older reply does not take effect.
        vehicle.replayPrevious = true;
        applyColour(editor, "00FF00");
        assertEquals("00FF00", field(editor).getText().toString());
    }

    @Test
    public void powerPeakThresholdDragIsAppliedAndDisconnectStopsTheDialog() {
        connect();
        click(openRunningLight(), "功率爆闪");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PowerPeakDialog, 3_000);
        Dialog peak = ShadowDialog.getLatestDialog();
        waitFor(() -> find(root(peak), "100%") != null, 3_000);
        View slider = findType(root(peak), UiSlider.class);
        // The slider's inset mapping means a touch at 80% of the width does not give exactly 80%
        // of the range. So the test reads the shown threshold label instead of computing it.
        float x = slider.getWidth() * 0.8f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        // The threshold label must have moved away from 50% after the drag.
        assertNull(find(root(peak), "50%"));
        String threshold = thresholdText(peak);
        click(peak, "应用设置");
        waitFor(() -> find(root(peak), "已应用") != null, 3_000);
        // The value the vehicle decoded from the apply request must match the label shown before
        // applying.
        assertEquals(threshold, vehicle.peakSettings.thresholdPercent + "%");

        click(activity, "断开连接");
        run(200);
        // After the disconnect, the open peak dialog must report the lost link instead of staying
        // live.
        assertNotNull(find(root(peak), "已断开"));
        assertFalse(find(root(activity), "行车灯").isEnabled());
    }

    @Test
    public void powerDiagnosticShowsTheVehicleSample() {
        connect();
        // A raw power of 321 with the vehicle's speed of 16 gives a normalized 321 / 16 = 20.
        // Looking for the exact text "321" therefore checks that the raw sample is shown.
        vehicle.power = 321;
        click(activity, "功率诊断");
        Dialog diagnostic = ShadowDialog.getLatestDialog();
        assertTrue(diagnostic instanceof PowerDiagnosticDialog);
        click(diagnostic, "开始读取");
        waitFor(() -> find(root(diagnostic), "321") != null, 3_000);
    }

    @Test
    public void missingLightingFirmwareIsRefused() {
        connect();
        click(activity, "刷写灯光固件");
        assertNotNull(find(root(ShadowDialog.getLatestDialog()), "未找到灯光固件 " + PBreathFirmware.ASSET + "，未刷写。"));
        // disFirmware stays null unless an IAP reset for board 0x01 follows a passed check, so
        // nothing was flashed.
        assertNull(vehicle.disFirmware);
    }

    @Test
    public void tftFirmwarePickedByTheUserIsFlashed() throws Exception {
        connect();
        click(activity, "刷写 TFT 固件");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        byte[] firmware = new byte[1_000];
        // A fixed seed makes the image the same on every run.
        new Random(3).nextBytes(firmware);
        File file = File.createTempFile("tft", ".bin");
        Files.write(file.toPath(), firmware);
        // Answers the open-document request with a file URI, as the document picker would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> find(root(progress), "刷写完成") != null, 8_000);
        // The vehicle keeps the image only after the checksum and MD5 check passed and the reset
        // arrived, so equal bytes prove a complete flash.
        assertArrayEquals(firmware, vehicle.tftFirmware);
    }

    @Test
    public void vehicleThatStopsAnsweringEndsInADisconnect() {
        connect();
        // From now on, every write goes unanswered, so the app's next request has to time out.
        vehicle.silent = true;
        click(activity, "行车灯");
        waitFor(() -> status().equals("车辆响应超时，已断开连接"), 8_000);
        assertFalse(find(root(activity), "行车灯").isEnabled());
    }

    private void scanAndPick() {
        click(activity, "连接车辆");
        // Lets the scan run a little past 3 s before the device list is used.
        run(3_100);
        click(ShadowDialog.getLatestDialog(), "MzMIX 2025 (2PDE)");
    }

    private void connect() {
        scanAndPick();
        waitFor(() -> status().equals("已认证，可以操作车辆"), 8_000);
        // The key can be written after the status text appears, so it is awaited separately.
        waitFor(() -> prefs().contains("key_" + StandInVehicle.SERIAL), 2_000);
    }

    private Dialog openRunningLight() {
        Dialog before = ShadowDialog.getLatestDialog();
        click(activity, "行车灯");
        // getLatestDialog keeps returning a dismissed dialog. The test therefore waits for a
        // different editor object, not just any editor.
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof LightingEditorDialog, 3_000);
        return ShadowDialog.getLatestDialog();
    }

    private void applyColour(Dialog editor, String hex) {
        field(editor).setText(hex);
        click(editor, "应用设置");
        waitFor(() -> find(root(editor), "已应用") != null, 3_000);
    }

    private String thresholdText(Dialog peak) {
        TextView label = (TextView) find(root(peak), "触发阈值");
        ViewGroup row = (ViewGroup) label.getParent();
        // The value is read as the second child of the label's row, so this depends on that row's
        // layout.
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("vehicle", Activity.MODE_PRIVATE);
    }

    private String status() {
        return text(activity, 3);
    }

    private static String text(Activity activity, int index) {
        // Every TextView adds one line, including empty ones. A text that contains its own newline
        // shifts every later index, and an index past the end throws.
        return texts(root(activity)).split("\n")[index];
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static EditText field(Dialog dialog) {
        return (EditText) findType(root(dialog), EditText.class);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    private static void click(Activity activity, String text) {
        click(root(activity), text);
    }

    private static void click(Dialog dialog, String text) {
        click(root(dialog), text);
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Runs the main-thread work the click posted, so its effects are visible to the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Only an exact text match counts, and the first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findType(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void run(long ms) {
        // Time passes in whole 20 ms steps, so a duration is rounded up. For example, 5,200 ms is
        // 260 steps and 3,100 ms is 155.
        for (long done = 0; done < ms; done += 20) step();
    }

    private static void waitFor(BooleanSupplier condition, long ms) {
        // The condition is checked before each step and once more in the assertion, so a condition
        // that is already true costs no time.
        for (long done = 0; done < ms && !condition.getAsBoolean(); done += 20) step();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void step() {
        // idleFor only advances Robolectric's clock for the main looper. The real sleep gives the
        // vehicle's executor, which schedules by wall-clock time (50 ms before it connects, 300 ms
        // before a pairing answer), time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
