/*
 * A horizontal slider drawn in code: a track, a filled part and a thumb. Dragging or tapping
 * moves the value inside its range and reports it; a disabled slider ignores touches.
 */
package com.dorlanix.tftpatcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch input and setValue both clamp through setValue into [min, max]. onDraw maps the value back
 * to an x position between two insets, each equal to the thumb radius, so the thumb circle never
 * crosses either edge.
 */
final class UiSlider extends View {
    interface OnValueChangedListener {
        void onValueChanged(float value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0f;
    private float max = 1f;
    private float value;
    private OnValueChangedListener listener;

    UiSlider(Context context) {
        super(context);
    }

    void setRange(float min, float max) {
        this.min = min;
        this.max = max;
        // Re-clamps the current value into the new range. For example, a value of 0.8 after
        // setRange(0, 0.5) becomes 0.5.
        setValue(value);
    }

    void setValue(float value) {
        // If min exceeds max, the result is always min. For example, with min 2, max 1 and value
        // 5, Math.min gives 1 and Math.max then gives 2.
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.45f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        // Once a finger is down, a scrolling parent can no longer take the drag over, so
        // horizontal moves stay with the slider.
        if (action == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            float inset = thumbRadius();
            // The floor of 1 keeps the division finite when the view is narrower than both insets
            // together. For example, with a width of 200 px and an inset of 20 px, the usable
            // width is 160, and a touch at x = 100 gives (100 - 20) / 160 = 0.5.
            float width = Math.max(1f, getWidth() - 2 * inset);
            float fraction = Math.max(0f, Math.min(1f, (event.getX() - inset) / width));
            setValue(min + fraction * (max - min));
            // The listener fires on every down, move and up, even when the clamped value has not
            // changed.
            if (listener != null) listener.onValueChanged(value);
            return true;
        }
        // A cancel is claimed but leaves the value where the last move put it. Any other action is
        // passed on.
        return action == MotionEvent.ACTION_CANCEL;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = thumbRadius();
        float centerY = getHeight() / 2f;
        // When max equals min, this avoids dividing by zero and puts the thumb at the left inset.
        float fraction = max > min ? (value - min) / (max - min) : 0f;
        float thumbX = inset + fraction * (getWidth() - 2 * inset);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AppUi.dp(getContext(), 4));
        paint.setColor(0xff2c313a);
        canvas.drawLine(inset, centerY, getWidth() - inset, centerY, paint);
        paint.setColor(0xffee4b58);
        canvas.drawLine(inset, centerY, thumbX, centerY, paint);
        paint.setColor(0xfff4f6fa);
        canvas.drawCircle(thumbX, centerY, inset, paint);
    }

    private float thumbRadius() {
        return AppUi.dp(getContext(), 10);
    }
}
