/*
 * Shows a full-screen editor for one lighting zone: the zone's mode is one of three buttons, whose
 * index is the mode value, and its color comes from a LightingColorPanel. Applying reads the
 * panel's validated color and hands a LightingProtocol.State to Actions.applyBase. While the
 * returned future is pending, `busy` locks every handler. On completion the result is posted back
 * to the UI thread, and the confirmed settings for the zone replace the editor's values. Restoring
 * defaults loads LightingProtocol.defaultState into the controls and then applies it the same way.
 * The running zone also offers a power-peak entry that closes this dialog and hands control to
 * Actions.openPowerPeak.
 */
package com.dorlanix.tftpatcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.CompletableFuture;

final class LightingEditorDialog extends Dialog {
    interface Actions {
        CompletableFuture<LightingProtocol.Settings> applyBase(LightingProtocol.State state);
        void openPowerPeak();
    }

    private final int zone;
    private final Actions actions;
    /**
     * Array index doubles as the mode value: 0, 1 and 2 in the order of the labels below.
     */
    private final TextView[] modes = new TextView[3];
    private final LightingColorPanel colors;
    private final TextView message;
    private final TextView apply;
    private final TextView defaults;
    private int baseMode;
    /**
     * True from submission until the future completes. Every click handler returns early while it
     * is set, including the mode buttons, which setBusy does not disable.
     */
    private boolean busy;

    LightingEditorDialog(Context context, int zone, LightingProtocol.State initial, Actions actions) {
        super(context);
        this.zone = zone;
        this.actions = actions;
        // If the initial mode is outside 0..2, no mode button is shown as selected, but the value
        // is still sent unchanged on apply.
        baseMode = initial.mode;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = AppUi.column(context);
        root.setBackgroundColor(0xff101216);
        root.setPadding(dp(22), dp(10), dp(22), dp(12));

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        UiIconView back = new UiIconView(context, "back", 0xfff4f6fa);
        back.setContentDescription("返回灯光设置");
        back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        back.setOnClickListener(v -> { if (!busy) dismiss(); });
        top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(52)));
        TextView header = AppUi.text(context, LightingProtocol.zoneName(zone), 21, 0xfff4f6fa);
        header.setTypeface(null, Typeface.BOLD);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), 0, 0, 0);
        top.addView(header, new LinearLayout.LayoutParams(0, dp(52), 1));
        root.addView(top);

        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = AppUi.column(context);
        body.setPadding(0, dp(18), 0, dp(12));
        body.addView(AppUi.text(context, "灯效", 13, 0xff929baa));

        LinearLayout modePanel = new LinearLayout(context);
        modePanel.setPadding(dp(4), dp(4), dp(4), dp(4));
        modePanel.setBackground(AppUi.shape(context, 0xff191c22, 0, 18));
        String[] labels = {"常亮", "爆闪", "呼吸"};
        for (int index = 0; index < modes.length; index++) {
            final int mode = index;
            modes[index] = AppUi.button(context, labels[index], false);
            modePanel.addView(modes[index], new LinearLayout.LayoutParams(0, dp(46), 1));
            modes[index].setOnClickListener(v -> {
                if (busy) return;
                baseMode = mode;
                refreshSelection();
            });
        }
        LinearLayout.LayoutParams modePanelParams = full(54);
        modePanelParams.topMargin = dp(10);
        body.addView(modePanel, modePanelParams);

        colors = new LightingColorPanel(context, initial.rgb());
        // -2 is WRAP_CONTENT and passes through full() without dp conversion.
        LinearLayout.LayoutParams colorsParams = full(-2);
        colorsParams.topMargin = dp(24);
        body.addView(colors, colorsParams);

        TextView note = AppUi.text(context, zone == LightingProtocol.RUNNING
                ? "常亮沿用原厂功率变色；动画保持所选颜色。" : "黑色关闭本组灯光。",
                11, 0xff929baa);
        note.setPadding(0, dp(10), 0, dp(4));
        body.addView(note);

        if (zone == LightingProtocol.RUNNING) {
            LinearLayout peak = new LinearLayout(context);
            peak.setGravity(Gravity.CENTER_VERTICAL);
            peak.setPadding(dp(16), 0, dp(12), 0);
            peak.setBackground(AppUi.shape(context, 0xff191c22, 0, 18));
            peak.addView(AppUi.text(context, "功率爆闪", 15, 0xfff4f6fa), new LinearLayout.LayoutParams(0, dp(58), 1));
            peak.addView(new UiIconView(context, "chevron", 0xff929baa), new LinearLayout.LayoutParams(dp(26), dp(26)));
            // The dialog is dismissed before openPowerPeak runs, so the next screen replaces this
            // one.
            peak.setOnClickListener(v -> {
                if (busy) return;
                dismiss();
                actions.openPowerPeak();
            });
            AppMotion.pressFeedback(peak);
            LinearLayout.LayoutParams peakParams = full(58);
            peakParams.topMargin = dp(22);
            body.addView(peak, peakParams);
        }
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll area take the remaining space, keeping the
        // message, apply and defaults rows at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        message = AppUi.text(context, "设置仅本次开机有效", 11, 0xff929baa);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(8), 0, dp(12));
        root.addView(message);

        apply = AppUi.button(context, "应用设置", true);
        root.addView(apply, full(52));
        apply.setOnClickListener(v -> { if (!busy) sendBase(); });
        defaults = AppUi.text(context, "恢复默认", 13, 0xff929baa);
        defaults.setGravity(Gravity.CENTER);
        root.addView(defaults, full(48));
        AppMotion.pressFeedback(defaults);
        // The controls show the defaults before the send. If the send fails, they keep showing
        // defaults rather than the last confirmed state.
        defaults.setOnClickListener(v -> {
            if (busy) return;
            LightingProtocol.State state = LightingProtocol.defaultState(zone);
            baseMode = state.mode;
            colors.setColor(state.rgb());
            refreshSelection();
            sendBase();
        });
        setContentView(root);
        setCanceledOnTouchOutside(false);
        refreshSelection();
    }

    @Override
    public void show() {
        Window window = getWindow();
        // Window animations are set before super.show() so they apply to the opening transition.
        if (window != null) window.setWindowAnimations(R.style.AppPageDialogAnimation);
        super.show();
        window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setStatusBarColor(0xff101216);
        window.setNavigationBarColor(0xff101216);
        // Resize the content when the soft keyboard opens for the hex input.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void refreshSelection() {
        for (int index = 0; index < modes.length; index++) {
            boolean selected = baseMode == index;
            // Compared before setSelected updates the flag, so selection feedback plays only for
            // buttons whose state actually changes.
            boolean changed = modes[index].isSelected() != selected;
            modes[index].setTextColor(selected ? 0xff2a1014 : 0xff929baa);
            modes[index].setBackground(AppUi.shape(getContext(),
                    selected ? 0xffee4b58 : 0xff191c22, 0, 14));
            modes[index].setSelected(selected);
            // The constructor's first call runs before layout, so no animation plays when the
            // dialog opens.
            if (changed && modes[index].isLaidOut()) AppMotion.selectionFeedback(modes[index]);
        }
    }

    private void sendBase() {
        try {
            // Throws on invalid hex before setBusy, so bad input never locks the dialog; the catch
            // below shows the same message.
            int rgb = colors.selectedColor();
            setBusy(true);
            actions.applyBase(new LightingProtocol.State(zone, baseMode,
                    Color.red(rgb), Color.green(rgb), Color.blue(rgb)))
                    .whenComplete((settings, error) -> message.post(() -> {
                        setBusy(false);
                        if (error != null) { fail(error); return; }
                        // The editor adopts what the returned settings report for this zone, which
                        // may differ from what was sent.
                        LightingProtocol.State value = settings.state(zone);
                        baseMode = value.mode;
                        colors.setColor(value.rgb());
                        message.setText("已应用");
                        refreshSelection();
                    }));
        } catch (IllegalArgumentException ex) {
            message.setText(ex.getMessage());
        }
    }

    private void fail(Throwable error) {
        // Walks to the innermost cause, so a wrapped failure such as a CompletionException around
        // an exception with message "timeout" displays as "未确认：timeout".
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        message.setText("未确认：" + (cause.getMessage() == null ? "连接失败" : cause.getMessage()));
    }

    private void setBusy(boolean value) {
        busy = value;
        // Also blocks back-key cancellation while a send is pending, not just the on-screen back
        // button.
        setCancelable(!value);
        colors.setEnabled(!value);
        defaults.setEnabled(!value);
        apply.setEnabled(!value);
        apply.setAlpha(value ? 0.45f : 1f);
        apply.setText(value ? "正在应用…" : "应用设置");
        if (value) message.setText("等待车辆回执");
    }

    private LinearLayout.LayoutParams full(int height) {
        // Negative sizes (MATCH_PARENT -1, WRAP_CONTENT -2) pass through unchanged, and positive
        // ones are treated as dp; full(52) gives 52dp in pixels.
        return new LinearLayout.LayoutParams(-1, height < 0 ? height : dp(height));
    }

    private int dp(float value) { return AppUi.dp(getContext(), value); }
}
