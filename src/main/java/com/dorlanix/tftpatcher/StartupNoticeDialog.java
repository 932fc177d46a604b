/*
 * Shows a startup notice as a centered, dimmed dialog that the user cannot close until a deadline
 * on the elapsed-realtime clock passes. The constructor lays out a kicker and the title, then a
 * scrolling block with an optional contact line, a cropped poster photo and the body with reward
 * amounts highlighted, then a close button. show() sizes the window and starts tick, which updates
 * the button until the deadline, then enables it and allows cancelling. Both the button and a
 * cancel go through acknowledge().
 */
package com.dorlanix.tftpatcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StartupNoticeDialog extends Dialog {
    private final TextView closeButton;
    /**
     * Deadline in SystemClock.elapsedRealtime() milliseconds, so changing the wall clock does not
     * shorten the lock.
     */
    private final long unlockAt;
    private final Runnable onAcknowledged;
    /**
     * Makes acknowledge() dismiss the dialog and run the callback once, even if both the button
     * and a cancel fire.
     */
    private boolean acknowledged;
    /**
     * Reposts itself every 100 ms while time remains and the dialog is showing. When remaining
     * reaches 0, it enables the button, swaps in the final label, allows cancelling and stops
     * rescheduling.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long remaining = StartupNotice.secondsRemaining(unlockAt, SystemClock.elapsedRealtime());
            closeButton.setEnabled(remaining == 0L);
            closeButton.setText(remaining == 0L ? "我已看到，继续使用" : "请帮忙留意 · " + remaining + " 秒后可关闭");
            setCancelable(remaining == 0L);
            if (remaining > 0L && isShowing()) closeButton.postDelayed(this, 100L);
        }
    };

    StartupNoticeDialog(Context context, StartupNotice notice, long unlockAt, Runnable onAcknowledged) {
        super(context);
        this.unlockAt = unlockAt;
        this.onAcknowledged = onAcknowledged;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Caps the height at the screen height minus 48 dp; an unspecified spec gets the
                // cap itself. Math.max keeps the size at least 1 on a tiny screen, and AT_MOST
                // lets short notices stay compact.
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int maximumHeight = screenHeight - dp(48);
                int requestedHeight = MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED
                        ? Math.min(maximumHeight, MeasureSpec.getSize(heightSpec))
                        : maximumHeight;
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(1, requestedHeight), MeasureSpec.AT_MOST));
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(22), dp(20), dp(18));
        root.setBackground(AppUi.shape(context, 0xFF191C22, 0, 26));

        TextView kicker = AppUi.text(context, "寻犬求助 · 请帮忙留意", 12, 0xFFEE4B58);
        kicker.setTypeface(null, Typeface.BOLD);
        root.addView(kicker);
        root.addView(AppUi.space(context, 12));

        TextView title = AppUi.text(context,
                notice.title.isEmpty() ? "洪山区寻犬启事" : notice.title, 23, 0xFFF4F6FA);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setLineSpacing(dp(3), 1f);
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        root.addView(AppUi.space(context, 16));

        ScrollView contentScroll = new ScrollView(context);
        contentScroll.setFillViewport(false);
        LinearLayout content = AppUi.column(context);
        if (!notice.contact.isEmpty()) {
            TextView contact = AppUi.text(context, "联系：" + notice.contact, 16, 0xFFEE4B58);
            contact.setTypeface(null, Typeface.BOLD);
            contact.setTextIsSelectable(true);
            content.addView(contact, new LinearLayout.LayoutParams(-1, -2));
            content.addView(AppUi.space(context, 14));
        }

        ImageView poster = new NoticePhotoView(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the poster at half width and height, a quarter of the pixels, to save memory.
        options.inSampleSize = 2;
        poster.setImageBitmap(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.lost_dog, options));
        poster.setContentDescription("走失的黑色老年泰迪，患白内障");
        poster.setBackground(AppUi.shape(context, 0xFF22262D, 0, 16));
        poster.setClipToOutline(true);
        content.addView(poster, new LinearLayout.LayoutParams(-1, dp(200)));
        content.addView(AppUi.space(context, 18));

        TextView body = AppUi.text(context, highlightRewards(notice.content), 16, 0xFFF4F6FA);
        body.setLineSpacing(dp(6), 1f);
        body.setTextIsSelectable(true);
        content.addView(body, new LinearLayout.LayoutParams(-1, -2));
        contentScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Wrap height with weight 1: when the content is taller than the capped root, the scroll
        // area gives up the space, keeping the close button in view.
        root.addView(contentScroll, new LinearLayout.LayoutParams(-1, -2, 1));

        root.addView(AppUi.space(context, 18));
        closeButton = AppUi.button(context, "请帮忙留意 · 5 秒后可关闭", true);
        closeButton.setEnabled(false);
        closeButton.setOnClickListener(view -> acknowledge());
        root.addView(closeButton, new LinearLayout.LayoutParams(-1, -2));
        // Back presses and other cancels also go through acknowledge(). Cancelling stays off until
        // tick allows it, and acknowledge rechecks the deadline anyway.
        setOnCancelListener(dialog -> acknowledge());
        setContentView(root);
    }

    private void acknowledge() {
        if (acknowledged) return;
        // Rejects any call before the deadline, so an early click or cancel does nothing.
        if (StartupNotice.secondsRemaining(unlockAt, SystemClock.elapsedRealtime()) > 0L) return;
        acknowledged = true;
        dismiss();
        onAcknowledged.run();
    }

    @Override
    public void show() {
        Window animationWindow = getWindow();
        // Set before super.show() so it applies to the opening animation.
        if (animationWindow != null) animationWindow.setWindowAnimations(R.style.AppSheetAnimation);
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            // Width is the screen width minus 28 dp, capped at 520 dp. For example, a 1080 px
            // screen at density 3 gives min(996, 1560) = 996 px.
            window.setLayout(Math.min(getContext().getResources().getDisplayMetrics().widthPixels - dp(28), dp(520)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.72f;
            window.setAttributes(attributes);
        }
        // Runs after super.show(), so isShowing() is true and tick keeps reposting itself.
        tick.run();
    }

    @Override
    public void dismiss() {
        // Drops pending ticks so none run after the dialog is gone.
        closeButton.removeCallbacks(tick);
        super.dismiss();
    }

    /**
     * Marks every reward amount in red bold. The pattern takes 1000, 1,000, 1.000 or 800, then
     * optional whitespace and the 元 sign, so "1,000 元" is matched whole; other amounts stay plain.
     */
    private static CharSequence highlightRewards(String source) {
        SpannableString text = new SpannableString(source);
        Matcher matcher = Pattern.compile("(?:1[,.]?000|800)\\s*元").matcher(source);
        while (matcher.find()) {
            text.setSpan(new ForegroundColorSpan(0xFFEE4B58), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    private int dp(float value) { return AppUi.dp(getContext(), value); }

    /**
     * Scales the photo to cover its view, centered horizontally but shifted vertically so more of
     * the lower part stays visible.
     */
    private static final class NoticePhotoView extends ImageView {
        NoticePhotoView(Context context) {
            super(context);
            setScaleType(ScaleType.MATRIX);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            Drawable drawable = getDrawable();
            if (drawable == null) return;
            int sourceWidth = drawable.getIntrinsicWidth();
            int sourceHeight = drawable.getIntrinsicHeight();
            if (sourceWidth <= 0 || sourceHeight <= 0) return;
            float scale = Math.max((float) width / sourceWidth,
                    (float) height / sourceHeight);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            float horizontal = (width - sourceWidth * scale) * 0.5f;
            // 0.8 of the vertical overflow is cut from the top. For example, a 400×400 source in a
            // 400×200 view has scale max(1, 0.5) = 1 and offset (200-400)×0.8 = -160, showing rows
            // 160 to 360.
            float vertical = (height - sourceHeight * scale) * 0.8f;
            matrix.postTranslate(horizontal, vertical);
            setImageMatrix(matrix);
        }
    }
}
