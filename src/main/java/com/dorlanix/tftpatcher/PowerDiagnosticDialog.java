/*
 * Shows a full-screen page that keeps reading a power sample and displays its raw value, a status
 * line, the time of the last reply and a detail block that can be expanded. A
 * PowerDiagnosticPoller runs the reads through the main-looper Handler, so its listener callbacks
 * update the views on the main thread. The toggle button starts and pauses polling, and ageRefresh
 * redraws the reply age every 250 ms from show() until dismiss(). receive, failed and renderAge
 * share latest, latestFailed and lastSuccessAt to decide when a displayed value has gone stale.
 */
package com.dorlanix.tftpatcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class PowerDiagnosticDialog extends Dialog {
    private final TextView value;
    private final TextView state;
    private final TextView timing;
    private final TextView detail;
    private final TextView toggle;
    private final PowerDiagnosticPoller<PowerDiagnosticProtocol.Sample> poller;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null until the first successful sample arrives, which keeps renderDetail and the stale check
     * switched off.
     */
    private PowerDiagnosticProtocol.Sample latest;
    private boolean latestFailed;
    /**
     * Set from elapsedRealtime; zero means no reply has arrived yet, and in that case the age
     * suffix is hidden.
     */
    private long lastSuccessAt;
    private String lastSuccessWall = "尚无回执";
    private boolean dismissed;
    /**
     * Re-posts itself every 250 ms. The dismissed check, together with removeCallbacksAndMessages
     * in dismiss(), ends the loop.
     */
    private final Runnable ageRefresh = new Runnable() {
        @Override
        public void run() {
            if (dismissed) {
                return;
            }
            renderAge();
            handler.postDelayed(this, 250);
        }
    };

    PowerDiagnosticDialog(Context context, PowerDiagnosticPoller.Reader<PowerDiagnosticProtocol.Sample> reader) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        root.setPadding(dp(22), dp(10), dp(22), dp(18));
        root.setBackgroundColor(0xFF101216);
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        UiIconView back = new UiIconView(context, "back", 0xFFF4F6FA);
        back.setContentDescription("返回车辆页面");
        back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        back.setOnClickListener(view -> dismiss());
        titleRow.addView(back, new LinearLayout.LayoutParams(dp(44), dp(52)));
        TextView title = text("功率诊断", 21, 0xFFF4F6FA);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(8), 0, 0, 0);
        title.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
        root.addView(titleRow);

        ScrollView scroll = new ScrollView(context); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = column(); body.setPadding(0, dp(24), 0, dp(20));
        LinearLayout live = column(); live.setPadding(dp(22), dp(24), dp(22), dp(22));
        live.setBackground(AppUi.shape(context, 0xFF191C22, 0, 22));
        live.addView(text("当前 raw", 13, 0xFF929BAA));
        value = text("—", 52, 0xFFEE4B58); value.setTypeface(null, Typeface.BOLD); value.setPadding(0, dp(12), 0, dp(12));
        live.addView(value);
        state = text("尚未开始", 13, 0xFFF4F6FA); live.addView(state);
        timing = text("", 11, 0xFF929BAA); timing.setPadding(0, dp(10), 0, 0); live.addView(timing);
        body.addView(live);
        TextView note = text("原始数值，未标定为瓦数。", 11, 0xFF929BAA);
        note.setPadding(dp(2), dp(12), 0, dp(26)); body.addView(note);

        LinearLayout details = column(); details.setVisibility(View.GONE);
        TextView more = button("详细数据"); body.addView(more, new LinearLayout.LayoutParams(-1, dp(52)));
        more.setOnClickListener(view -> { boolean open = AppMotion.toggleExpansion(details); more.setText(open ? "收起数据" : "详细数据"); });
        detail = text("车速字段：—\n功率 / 车速比值：—", 13, 0xFF929BAA);
        detail.setTypeface(Typeface.MONOSPACE); detail.setPadding(dp(16), dp(18), dp(16), dp(18));
        detail.setLineSpacing(dp(8), 1); detail.setTextIsSelectable(true); details.addView(detail); body.addView(details);
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        toggle = AppUi.button(context, "开始读取", true);
        root.addView(toggle, new LinearLayout.LayoutParams(-1, dp(52)));
        setContentView(root); setCanceledOnTouchOutside(false);

        // Each post returns a Ticket that removes exactly that Runnable from the Handler, and this
        // is how the poller cancels its pending read.
        poller = new PowerDiagnosticPoller<>((action, delay) -> {
            handler.postDelayed(action, delay); return () -> handler.removeCallbacks(action);
        }, reader, new PowerDiagnosticPoller.Listener<PowerDiagnosticProtocol.Sample>() {
            @Override public void onSample(PowerDiagnosticProtocol.Sample sample) { receive(sample); }
            @Override public void onError(Throwable error) { failed(error); }
            // When paused, the value is blanked and the detail is marked as last values, so
            // nothing on a paused page looks live.
            @Override public void onRunningChanged(boolean running) {
                toggle.setText(running ? "暂停读取" : "继续读取");
                if (!running) { value.setText("—"); state.setText("已暂停"); renderDetail(true); }
                else state.setText("正在读取…");
                renderAge();
            }
        });
        toggle.setOnClickListener(view -> { if (poller.isRunning()) poller.pause(); else poller.start(); });
    }

    @Override public void show() {
        Window window = getWindow(); if (window != null) window.setWindowAnimations(R.style.AppPageDialogAnimation);
        super.show(); window = getWindow();
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(-1, -1); window.setStatusBarColor(0xFF101216); window.setNavigationBarColor(0xFF101216); }
        // The age loop starts only once the dialog has been shown.
        handler.post(ageRefresh);
    }

    /**
     * Teardown runs once: closing the poller stops further reads, and clearing the handler drops
     * both ageRefresh and any poll still waiting. super.dismiss() runs on every call.
     */
    @Override public void dismiss() { if (!dismissed) { dismissed = true; poller.close(); handler.removeCallbacksAndMessages(null); } super.dismiss(); }

    /**
     * pause() triggers onRunningChanged(false), which writes the paused texts, so the lines after
     * it must run afterwards to overwrite them with the disconnected state. Nothing in this class
     * enables the toggle again.
     */
    void connectionStopped(String reason) {
        if (dismissed) return; poller.pause(); toggle.setEnabled(false); toggle.setAlpha(.45f);
        toggle.setText("已断开"); value.setText("—"); state.setText("已停止：" + reason); renderDetail(true);
    }
    /**
     * Stores a monotonic time for the age and a wall-clock HH:mm:ss.SSS string for display. The
     * large value shows raw only when the raw-valid bit is set.
     */
    private void receive(PowerDiagnosticProtocol.Sample sample) {
        latest = sample; latestFailed = false; lastSuccessAt = SystemClock.elapsedRealtime();
        lastSuccessWall = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        value.setText(sample.rawValid() ? sample.rawText() : "—");
        state.setText(sample.rawValid() ? "已更新" : "功率 raw 不可用"); renderDetail(false); renderAge();
    }
    private void failed(Throwable error) {
        // Walks to the innermost cause so that a wrapper such as CompletionException does not hide
        // the real message; if there is no message, the simple class name is shown. latest is left
        // as it was, so the detail keeps showing it as history.
        latestFailed = true; while (error.getCause() != null) error = error.getCause(); value.setText("—");
        state.setText("读取失败：" + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
        renderDetail(true); renderAge();
    }
    /**
     * Example: last success at 10000 ms and now 12600 ms gives an age of 2600, shown as 2.6
     * seconds. Past 2500 ms while polling, with no failure flagged and a sample on hand, the value
     * is blanked as waiting for an update.
     */
    private void renderAge() { if (timing == null || poller == null) return;
        long age = lastSuccessAt == 0 ? -1 : SystemClock.elapsedRealtime() - lastSuccessAt;
        timing.setText("上次回执 " + lastSuccessWall + (age < 0 ? "" : String.format(Locale.getDefault(), " · %.1f 秒前", age / 1000.0)));
        if (poller.isRunning() && age > 2500 && !latestFailed && latest != null) { value.setText("—"); state.setText("等待更新"); renderDetail(true); }
    }
    private void renderDetail(boolean historical) { if (latest == null) return;
        detail.setText((historical ? "上次数值\n" : "") + "车速字段：" + latest.divisorText()
                + "\n功率 / 车速比值：" + latest.normalizedText());
    }
    private LinearLayout column() { LinearLayout result = new LinearLayout(getContext()); result.setOrientation(LinearLayout.VERTICAL); return result; }
    private TextView text(String content, int size, int color) { TextView view = new TextView(getContext()); view.setText(content); view.setTextSize(size); view.setTextColor(color); return view; }
    private TextView button(String content) { return AppUi.button(getContext(), content, false); }
    /**
     * Rounds dp times density, so at density 2.75 dp(22) is 60.5 and becomes 61.
     */
    private int dp(int value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }
}
