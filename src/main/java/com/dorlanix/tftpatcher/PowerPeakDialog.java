/*
 * Shows live power-peak samples in a full-screen dialog and lets the user edit the enabled flag,
 * trigger threshold and colour, then send them. A PowerDiagnosticPoller repeatedly calls
 * Actions.read and passes each sample to receive, which refreshes the live panel. Writes such as
 * apply and clearPeak go through exclusive: it pauses polling, waits for any in-flight read, runs
 * the command, shows the reply and then resumes polling if it was running. The busy, connected and
 * dismissed flags guard every click handler and async callback. show starts polling and the
 * staleness check, dismiss stops both, and connectionStopped locks the controls.
 */
package com.dorlanix.tftpatcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

final class PowerPeakDialog extends Dialog {
    /**
     * All UI work is funnelled onto this main-looper handler: poller scheduling, the staleness
     * loop and the continuations of futures that may complete on other threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Actions actions;
    private final PowerDiagnosticPoller<PowerPeakProtocol.Snapshot> poller;
    /**
     * These controls are enabled and dimmed together by setBusy. The pause/resume toggle is kept
     * out of this list and is only enabled or disabled, never dimmed.
     */
    private final List<TextView> controls = new ArrayList<>();
    private final TextView percent;
    private final TextView state;
    private final TextView readout;
    private final TextView enabledChoice;
    private final TextView threshold;
    private final UiSlider thresholdSlider;
    private final LightingColorPanel colors;
    private final TextView toggle;
    private final TextView message;
    /**
     * This is the elapsedRealtime of the latest sample or reply. ageRefresh compares it against a
     * 2500 ms limit.
     */
    private long lastResponse;
    /**
     * This is the pending threshold shown in the editor. It stays within 0..100 through the slider
     * range and the clamp in adjustThreshold, and is sent only by applyEdited.
     */
    private int editedThreshold;
    private boolean busy;
    /**
     * This starts true and only connectionStopped changes it, setting it to false. Nothing in this
     * class sets it back.
     */
    private boolean connected = true;
    private boolean dismissed;

    /**
     * Each action returns a future of a fresh snapshot. read is driven by the poller, while apply
     * and clearPeak run only inside exclusive.
     */
    interface Actions {
        CompletableFuture<PowerPeakProtocol.Snapshot> read();
        CompletableFuture<PowerPeakProtocol.Snapshot> apply(PowerPeakProtocol.Settings settings);
        CompletableFuture<PowerPeakProtocol.Snapshot> clearPeak();
    }

    PowerPeakDialog(Context context, PowerPeakProtocol.Snapshot initial, Actions actions) {
        super(context);
        this.actions = actions;
        editedEnabled = initial.settings.enabled;
        editedThreshold = initial.settings.thresholdPercent;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = AppUi.column(context);
        root.setBackgroundColor(0xff101216);
        root.setPadding(dp(22), dp(10), dp(22), dp(18));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        UiIconView back = new UiIconView(context, "back", 0xfff4f6fa);
        back.setContentDescription("返回灯光设置");
        back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        back.setOnClickListener(v -> dismiss());
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(52)));
        TextView title = AppUi.text(context, "功率爆闪", 21, 0xfff4f6fa);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(dp(8), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
        root.addView(header);

        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = AppUi.column(context);
        body.setPadding(0, dp(18), 0, dp(16));

        LinearLayout live = AppUi.column(context);
        live.setPadding(dp(20), dp(20), dp(20), dp(18));
        live.setBackground(AppUi.shape(context, 0xff191c22, 0, 22));
        live.addView(AppUi.text(context, "当前 / 本次峰值", 12, 0xff929baa));
        percent = AppUi.text(context, "—", 44, 0xffee4b58);
        percent.setTypeface(null, Typeface.BOLD);
        percent.setPadding(0, dp(6), 0, dp(5));
        live.addView(percent);
        state = AppUi.text(context, "", 12, 0xfff4f6fa);
        live.addView(state);
        readout = AppUi.text(context, "", 11, 0xff929baa);
        readout.setPadding(0, dp(8), 0, 0);
        live.addView(readout);
        body.addView(live);

        LinearLayout enabledRow = new LinearLayout(context);
        enabledRow.setGravity(Gravity.CENTER_VERTICAL);
        enabledRow.addView(AppUi.text(context, "启用功率爆闪", 15, 0xfff4f6fa),
                new LinearLayout.LayoutParams(0, dp(64), 1));
        enabledChoice = AppUi.button(context, "", false);
        controls.add(enabledChoice);
        enabledRow.addView(enabledChoice, new LinearLayout.LayoutParams(dp(84), dp(44)));
        body.addView(enabledRow, spaced(76, 10));
        // Flipping the switch changes only the pending value; nothing reaches the device until
        // "apply" is pressed.
        enabledChoice.setOnClickListener(v -> {
            if (busy || !connected) return;
            editedEnabled = !editedEnabled;
            refreshEnabledChoice();
        });

        LinearLayout thresholdRow = new LinearLayout(context);
        thresholdRow.setGravity(Gravity.CENTER_VERTICAL);
        thresholdRow.addView(AppUi.text(context, "触发阈值", 13, 0xff929baa),
                new LinearLayout.LayoutParams(0, dp(44), 1));
        threshold = AppUi.text(context, "", 22, 0xfff4f6fa);
        threshold.setTypeface(null, Typeface.BOLD);
        thresholdRow.addView(threshold);
        body.addView(thresholdRow);
        LinearLayout sliderRow = new LinearLayout(context);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView minus = AppUi.button(context, "\u2212", false);
        controls.add(minus);
        sliderRow.addView(minus, new LinearLayout.LayoutParams(dp(44), dp(44)));
        thresholdSlider = new UiSlider(context);
        thresholdSlider.setRange(0, 100);
        // The slider reports a float, which is rounded to the nearest whole percent; for example,
        // 49.6 becomes 50.
        thresholdSlider.setOnValueChangedListener(value -> {
            editedThreshold = Math.round(value);
            refreshThreshold();
        });
        LinearLayout.LayoutParams sliderLp = new LinearLayout.LayoutParams(0, dp(50), 1);
        sliderLp.setMargins(dp(10), 0, dp(10), 0);
        sliderRow.addView(thresholdSlider, sliderLp);
        TextView plus = AppUi.button(context, "+", false);
        controls.add(plus);
        sliderRow.addView(plus, new LinearLayout.LayoutParams(dp(44), dp(44)));
        body.addView(sliderRow);
        minus.setOnClickListener(v -> adjustThreshold(-1));
        plus.setOnClickListener(v -> adjustThreshold(1));
        TextView ruleHint = AppUi.text(context, "超过时闪烁，回落后恢复普通灯。", 11, 0xff929baa);
        ruleHint.setPadding(0, dp(5), 0, dp(22));
        body.addView(ruleHint);

        colors = new LightingColorPanel(context, initial.settings.rgb());
        body.addView(colors);
        LinearLayout details = AppUi.column(context);
        details.setVisibility(View.GONE);
        TextView more = AppUi.button(context, "更多选项", false);
        body.addView(more, spaced(48, 24));
        // toggleExpansion returns the new open state, and the button label follows it.
        more.setOnClickListener(v -> {
            boolean open = AppMotion.toggleExpansion(details);
            more.setText(open ? "收起选项" : "更多选项");
        });
        toggle = AppUi.button(context, "暂停读取", false);
        details.addView(toggle, spaced(48, 8));
        TextView clear = AppUi.button(context, "重新学习峰值", false);
        controls.add(clear);
        details.addView(clear, spaced(48, 8));
        // updateEditor is false here, so the reply from clearing the peak updates the readout but
        // keeps any unsaved edits.
        clear.setOnClickListener(v -> exclusive(actions::clearPeak, false, "已重新学习"));
        TextView resetNote = AppUi.text(context, "峰值与设置在关机后重置。", 11, 0xff929baa);
        resetNote.setPadding(dp(4), dp(12), 0, dp(4));
        details.addView(resetNote);
        body.addView(details);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        message = AppUi.text(context, "相对 raw 峰值，非额定功率百分比", 11, 0xff929baa);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(8), 0, dp(12));
        root.addView(message);
        TextView apply = AppUi.button(context, "应用设置", true);
        controls.add(apply);
        root.addView(apply, full(52));
        apply.setOnClickListener(v -> applyEdited());
        setContentView(root);
        setCanceledOnTouchOutside(false);

        // The scheduler posts each poll on the main handler after the given delay. It returns a
        // cancel action that removes that exact callback.
        poller = new PowerDiagnosticPoller<>(
                (action, delay) -> { handler.postDelayed(action, delay); return () -> handler.removeCallbacks(action); },
                actions::read,
                new PowerDiagnosticPoller.Listener<PowerPeakProtocol.Snapshot>() {
                    // Polled samples never overwrite the editor, so a user's unapplied changes
                    // survive continuous polling.
                    @Override public void onSample(PowerPeakProtocol.Snapshot sample) { receive(sample, false); }
                    @Override public void onError(Throwable error) {
                        percent.setText("—");
                        state.setText("读取失败");
                        message.setText(safeMessage(error));
                    }
                    @Override public void onRunningChanged(boolean running) {
                        toggle.setText(running ? "暂停读取" : "继续读取");
                        if (!running) {
                            percent.setText("—");
                            state.setText("已暂停");
                        }
                    }
                });
        // This handler is ignored while a write is in flight or after disconnection, so the poller
        // is not restarted underneath exclusive.
        toggle.setOnClickListener(v -> {
            if (busy || !connected) return;
            if (poller.isRunning()) poller.pause();
            else poller.start();
        });
        // The initial snapshot fills both the display and the editor and stamps lastResponse
        // before polling begins.
        receive(initial, true);
    }

    @Override
    public void show() {
        Window transitionWindow = getWindow();
        // The animation style is set before super.show so that the opening transition uses it. The
        // size and bar colours are applied after the window is shown.
        if (transitionWindow != null) transitionWindow.setWindowAnimations(R.style.AppPageDialogAnimation);
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setStatusBarColor(0xff101216);
            window.setNavigationBarColor(0xff101216);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // The staleness loop and polling both start here and are both stopped in dismiss.
        handler.post(ageRefresh);
        poller.start();
    }

    @Override
    public void dismiss() {
        // The guard makes cleanup run only once even if dismiss is called again. Removing all
        // handler messages also drops ageRefresh and any pending exclusive continuations.
        if (!dismissed) {
            dismissed = true;
            poller.close();
            handler.removeCallbacksAndMessages(null);
        }
        super.dismiss();
    }

    /**
     * connected is cleared before setBusy(false) runs, so setBusy leaves every control disabled
     * and dimmed instead of re-enabling them. After dismiss this method does nothing.
     */
    void connectionStopped(String reason) {
        if (dismissed) return;
        connected = false;
        poller.pause();
        setBusy(false);
        toggle.setEnabled(false);
        toggle.setText("已断开");
        percent.setText("—");
        state.setText("已断开");
        message.setText(reason);
    }

    private void receive(PowerPeakProtocol.Snapshot sample, boolean updateEditor) {
        lastResponse = SystemClock.elapsedRealtime();
        percent.setText(sample.percentText());
        readout.setText("raw " + sample.rawText() + "  ·  峰值 " + sample.peakText());
        // The first matching case picks the status label: not yet sampled, threshold met, valid
        // percent, negative raw, and otherwise no valid value. For example, a sampled reply with
        // raw -3 and no valid peak gets the negative-raw label.
        state.setText(!sample.sampled() ? "等待取样" : sample.thresholdMet() ? "已触发"
                : sample.percentValid() ? "未触发"
                : (sample.rawValid() && sample.raw < 0 ? "负 raw" : "暂无有效数值"));
        // Only the initial snapshot and apply replies pass true, which resynchronises the editor
        // with what the device reports.
        if (updateEditor) {
            editedEnabled = sample.settings.enabled;
            editedThreshold = sample.settings.thresholdPercent;
            refreshEnabledChoice();
            refreshThreshold();
            colors.setColor(sample.settings.rgb());
        }
    }

    private boolean editedEnabled;

    private void refreshEnabledChoice() {
        // changed is computed before setSelected updates the selection, and feedback plays only on
        // a laid-out view. The first refresh during construction therefore stays silent.
        boolean changed = enabledChoice.isSelected() != editedEnabled;
        enabledChoice.setText(editedEnabled ? "已启用" : "已停用");
        enabledChoice.setTextColor(editedEnabled ? 0xff2a1014 : 0xff929baa);
        enabledChoice.setBackground(AppUi.shape(getContext(), editedEnabled ? 0xffee4b58 : 0xff22262d, 0, 19));
        enabledChoice.setSelected(editedEnabled);
        if (changed && enabledChoice.isLaidOut()) AppMotion.selectionFeedback(enabledChoice);
    }

    private void refreshThreshold() {
        threshold.setText(editedThreshold + "%");
        // The slider is moved back to the stored integer, so a fractional drag position snaps to
        // the value shown.
        thresholdSlider.setValue(editedThreshold);
    }

    private void applyEdited() {
        if (busy || !connected) return;
        try {
            // The ARGB colour from the panel is split into channels. The Settings constructor
            // rejects out-of-range values with IllegalArgumentException, which is shown as a
            // message rather than sent.
            int color = colors.selectedColor();
            PowerPeakProtocol.Settings next = new PowerPeakProtocol.Settings(
                    editedEnabled, editedThreshold, Color.red(color), Color.green(color), Color.blue(color));
            exclusive(() -> actions.apply(next), true, "已应用");
        } catch (IllegalArgumentException e) {
            message.setText(safeMessage(e));
        }
    }

    /**
     * Running state is captured before pausing, so polling resumes only if it was active
     * beforehand. whenIdle waits for an in-flight read to finish, and its error is ignored.
     * Everything after that is posted to the main handler and rechecks dismissed and connected. A
     * command that throws synchronously becomes a failed future, so it takes the same error path.
     * On failure the editor keeps its values and the live percent is blanked. After dismissal busy
     * is never cleared, but the dialog is gone by then.
     */
    private void exclusive(Command command, boolean updateEditor, String success) {
        if (busy || !connected || dismissed) return;
        boolean resume = poller.isRunning();
        poller.pause();
        setBusy(true);
        message.setText("正在应用…");
        poller.whenIdle().whenComplete((ignored, drainError) -> handler.post(() -> {
            if (dismissed || !connected) { setBusy(false); return; }
            CompletableFuture<PowerPeakProtocol.Snapshot> request;
            try { request = command.run(); }
            catch (Throwable error) { request = new CompletableFuture<>(); request.completeExceptionally(error); }
            request.whenComplete((reply, error) -> handler.post(() -> {
                if (dismissed) return;
                setBusy(false);
                if (!connected) return;
                if (error != null) {
                    percent.setText("—");
                    message.setText("未确认：" + safeMessage(error));
                } else {
                    receive(reply, updateEditor);
                    message.setText(success);
                }
                if (resume) poller.start();
            }));
        }));
    }

    private void setBusy(boolean value) {
        busy = value;
        for (TextView control : controls) {
            // A control is usable only when no write is pending and the link is up.
            control.setEnabled(!value && connected);
            control.setAlpha(value || !connected ? 0.4f : 1f);
        }
        thresholdSlider.setEnabled(!value && connected);
        colors.setEnabled(!value && connected);
        toggle.setEnabled(!value && connected);
    }

    private void adjustThreshold(int delta) {
        if (busy || !connected) return;
        // The new value is clamped to 0..100, so 100 + 1 stays 100 and 0 - 1 stays 0.
        editedThreshold = Math.max(0, Math.min(100, editedThreshold + delta));
        refreshThreshold();
    }

    // Blanks the live value when the poller has not delivered a sample for a while.
    private final Runnable ageRefresh = new Runnable() {
        // The 2500 ms check applies only while polling runs, so a paused display is left alone.
        // The loop reposts itself every 250 ms until dismissal.
        @Override public void run() {
            if (dismissed) return;
            if (poller.isRunning() && lastResponse != 0L
                    && SystemClock.elapsedRealtime() - lastResponse > 2500L) {
                percent.setText("—");
                state.setText("等待更新");
            }
            handler.postDelayed(this, 250L);
        }
    };

    private interface Command { CompletableFuture<PowerPeakProtocol.Snapshot> run(); }
    /**
     * The loop walks to the innermost cause so wrapper exceptions from futures show the underlying
     * message. If that message is null, the exception's simple class name is shown instead.
     */
    private static String safeMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }
    private LinearLayout.LayoutParams full(int heightDp) {
        return new LinearLayout.LayoutParams(-1, dp(heightDp));
    }
    /**
     * This returns full-width layout params with a fixed height and a top margin, both in dp.
     */
    private LinearLayout.LayoutParams spaced(int heightDp, int topDp) {
        LinearLayout.LayoutParams lp = full(heightDp);
        lp.topMargin = dp(topDp);
        return lp;
    }
    private int dp(float value) { return AppUi.dp(getContext(), value); }
}
