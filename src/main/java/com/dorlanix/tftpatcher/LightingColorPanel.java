/*
 * Provides a color editor: a touch-driven saturation/brightness square with a hue bar, a six-digit
 * hex field, a preview swatch and eight preset swatches. Every input path funnels into one current
 * color. Drags on the custom view notify the panel through its listener, which rewrites the hex
 * text. Valid hex typing pushes the color back into the custom view. Presets go through setColor,
 * which updates both. The `updating` flag stops the panel's own text writes from being parsed
 * again, and selectedColor is the read-out point that validates the hex text before anything
 * leaves the panel.
 */
package com.dorlanix.tftpatcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class LightingColorPanel extends LinearLayout {
    private final ColorField field;
    private final EditText hex;
    private final TextView error;
    private final TextView preview;
    /**
     * True only while updateText rewrites the hex field, so the TextWatcher skips the text the
     * panel itself just wrote.
     */
    private boolean updating;

    LightingColorPanel(Context context, int initialRgb) {
        super(context);
        setOrientation(VERTICAL);
        addView(AppUi.text(context, "颜色", 13, 0xff929baa));

        // Row with a small preview swatch followed by the hex input.
        LinearLayout readout = new LinearLayout(context);
        readout.setGravity(Gravity.CENTER_VERTICAL);
        preview = new TextView(context);
        preview.setGravity(Gravity.CENTER);
        preview.setTextSize(12);
        preview.setTypeface(null, Typeface.BOLD);
        readout.addView(preview, new LayoutParams(dp(52), dp(52)));

        TextView hash = new TextView(context);
        hash.setText("#");
        hash.setTextColor(0xff929baa);
        hash.setTextSize(18);
        hash.setPadding(dp(12), 0, dp(8), 0);
        readout.addView(hash);
        hex = new EditText(context);
        hex.setSingleLine(true);
        hex.setTextColor(0xfff4f6fa);
        hex.setTextSize(16);
        hex.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        hex.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        hex.setPadding(dp(12), dp(8), dp(12), dp(8));
        hex.setBackground(AppUi.shape(context, 0xff191c22, 0, 16));
        hex.setTypeface(Typeface.MONOSPACE);
        hex.setBackgroundTintList(null);
        hex.setSelectAllOnFocus(true);
        hex.setContentDescription("6 位 RGB 十六进制颜色");
        readout.addView(hex, new LayoutParams(0, dp(52), 1));

        // The field is built after the readout row but added to the panel first, so the picker
        // sits above the swatch and hex row.
        field = new ColorField(context);
        LayoutParams fieldParams = new LayoutParams(-1, dp(238));
        fieldParams.topMargin = dp(12);
        addView(field, fieldParams);
        LayoutParams readoutParams = new LayoutParams(-1, dp(52));
        readoutParams.topMargin = dp(8);
        addView(readout, readoutParams);

        error = AppUi.text(context, "", 11, 0xffff9e9e);
        error.setVisibility(GONE);
        error.setPadding(0, dp(6), 0, 0);
        addView(error);

        addPresetRows(context);
        // ColorField only fires this listener from touch input, so setColor calling field.setColor
        // never loops back here.
        field.listener = this::updateText;
        hex.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Partial or non-hex input is ignored and the last valid color stays in place. The
                // LengthFilter already caps the text at six characters.
                if (updating || !s.toString().matches("[0-9a-fA-F]{6}")) return;
                // Parsing the six hex digits yields RGB only, so alpha is forced opaque; "FF8800"
                // becomes 0xffff8800.
                int value = 0xff000000 | Integer.parseInt(s.toString(), 16);
                field.setColor(value);
                renderPreview(value);
                error.setVisibility(GONE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // This runs after the watcher is registered. updateText sets `updating`, so this first
        // text write is not parsed back.
        setColor(initialRgb);
    }

    void setColor(int rgb) {
        // field.setColor does not notify the listener, so the text and preview are refreshed
        // directly here.
        field.setColor(rgb);
        updateText(rgb);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // ViewGroup.setEnabled does not reach the children, so the editor views and each
        // preset row's items are enabled explicitly.
        if (field != null) field.setEnabled(enabled);
        if (hex != null) hex.setEnabled(enabled);
        // Walks direct children; the readout row, a LinearLayout, has its swatch, "#" label and
        // hex input enabled through the inner loop along with the preset rows.
        for (int row = 0; row < getChildCount(); row++) {
            View child = getChildAt(row);
            child.setEnabled(enabled);
            if (child instanceof LinearLayout) {
                LinearLayout presetRow = (LinearLayout) child;
                for (int item = 0; item < presetRow.getChildCount(); item++) {
                    presetRow.getChildAt(item).setEnabled(enabled);
                }
            }
        }
        setAlpha(enabled ? 1f : 0.55f);
    }

    /**
     * Returns the opaque color from the hex text. On invalid text it shows the inline error and
     * throws, so callers must catch IllegalArgumentException.
     */
    int selectedColor() {
        String value = hex.getText().toString();
        if (!value.matches("[0-9a-fA-F]{6}")) {
            String message = "请输入 6 位 RGB 色值";
            error.setText(message);
            error.setVisibility(VISIBLE);
            throw new IllegalArgumentException(message);
        }
        return 0xff000000 | Integer.parseInt(value, 16);
    }

    private void addPresetRows(Context context) {
        int[] presets = {0xffff69b4, 0xffff303d, 0xffffd740, 0xff39e998,
                0xff27b8ff, 0xff9c66ff, 0xffffffff, 0xff000000};
        // Builds rows of four. The presets array length must stay a multiple of four, or
        // presets[rowStart + offset] runs past the end.
        for (int rowStart = 0; rowStart < presets.length; rowStart += 4) {
            LinearLayout row = new LinearLayout(context);
            row.setPadding(0, dp(12), 0, 0);
            for (int offset = 0; offset < 4; offset++) {
                final int color = presets[rowStart + offset];
                TextView swatch = new TextView(context);
                swatch.setBackground(background(color, 0xff2c313a, dp(14)));
                swatch.setContentDescription(String.format(Locale.US, "选择 #%06X", 0xffffff & color));
                LayoutParams params = new LayoutParams(0, dp(48), 1);
                // Only the last swatch in a row has no end margin, so the four equal-weight
                // swatches line up with the row edges.
                params.setMarginEnd(offset == 3 ? 0 : dp(6));
                row.addView(swatch, params);
                AppMotion.pressFeedback(swatch);
                swatch.setOnClickListener(v -> setColor(color));
            }
            addView(row);
        }
    }

    private void updateText(int rgb) {
        updating = true;
        // Masks off alpha and prints six uppercase hex digits, e.g. 0xff27b8ff is shown as
        // "27B8FF".
        hex.setText(String.format(Locale.US, "%06X", 0xffffff & rgb));
        updating = false;
        error.setVisibility(GONE);
        renderPreview(rgb);
    }

    private void renderPreview(int rgb) {
        preview.setBackground(background(rgb, 0xff2c313a, dp(16)));
        // Rec. 709 luma weights. For preset 0xffff69b4: 255·0.2126 + 105·0.7152 + 180·0.0722 ≈
        // 142.3. That is not above 145, so the text color is white; pure white (luma 255) gets the
        // dark color.
        double luma = Color.red(rgb) * 0.2126 + Color.green(rgb) * 0.7152 + Color.blue(rgb) * 0.0722;
        preview.setTextColor(luma > 145 ? 0xff111722 : 0xffffffff);
        preview.setText("");
        preview.setContentDescription(String.format(Locale.US,
                "当前颜色 #%06X，RGB %d / %d / %d",
                0xffffff & rgb, Color.red(rgb), Color.green(rgb), Color.blue(rgb)));
    }

    /**
     * Rounds to whole pixels for layout sizes, unlike ColorField's float dp used for drawing.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    static GradientDrawable background(int rgb, int stroke, float radius) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(rgb);
        result.setCornerRadius(radius);
        // The stroke width is one raw pixel, not converted from dp.
        result.setStroke(1, stroke);
        return result;
    }

    // Custom-drawn saturation/brightness square with a hue bar below it.
    private static final class ColorField extends View {
        interface Listener { void color(int rgb); }
        Listener listener;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Hue in degrees, then saturation and value in 0..1, the layout Color.colorToHSV and
         * HSVToColor use. The initial value is overwritten when the panel calls setColor at
         * construction.
         */
        private final float[] hsv = {335, .59f, 1};
        private final RectF square = new RectF();
        private final RectF hueBar = new RectF();
        /**
         * Set on ACTION_DOWN: 2 means the gesture edits hue, 1 means the square. It holds for the
         * rest of the gesture even if the finger crosses regions.
         */
        private int dragTarget;

        ColorField(Context context) {
            super(context);
            setContentDescription("自绘颜色面板；上方选明暗与饱和度，下方选色相");
        }
        void setColor(int rgb) { Color.colorToHSV(rgb, hsv); invalidate(); }
        private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float margin = dp(8);
            // The square spans from an 8dp margin down to 58dp above the bottom, and the hue bar
            // occupies the band from 34dp to 12dp above the bottom. With the 238dp height the
            // panel gives it, the square is about 172dp tall.
            square.set(margin, margin, getWidth() - margin, getHeight() - dp(58));
            hueBar.set(margin, getHeight() - dp(34), getWidth() - margin, getHeight() - dp(12));
            // The square's right edge shows the current hue at full saturation and brightness,
            // regardless of the selected saturation and value.
            int hueRgb = Color.HSVToColor(new float[]{hsv[0], 1, 1});
            paint.setShader(new LinearGradient(square.left, 0, square.right, 0,
                    0xffffffff, hueRgb, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(square, dp(16), dp(16), paint);
            // A transparent-to-black vertical overlay on the white-to-hue layer darkens toward the
            // bottom, matching value falling from 1 at the top to 0 at the bottom.
            paint.setShader(new LinearGradient(0, square.top, 0, square.bottom,
                    0x00000000, 0xff000000, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(square, dp(16), dp(16), paint);
            paint.setShader(new LinearGradient(hueBar.left, 0, hueBar.right, 0,
                    new int[]{0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(hueBar, dp(10), dp(10), paint);
            paint.setShader(null);
            // The marker's x is saturation across the square and its y is inverted value,
            // mirroring the mapping in onTouchEvent.
            marker(canvas, square.left + hsv[1] * square.width(), square.bottom - hsv[2] * square.height());
            marker(canvas, hueBar.left + hsv[0] / 360f * hueBar.width(), hueBar.centerY());
        }

        private void marker(Canvas canvas, float x, float y) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(4));
            paint.setColor(0xff101216);
            canvas.drawCircle(x, y, dp(7), paint);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xffffffff);
            canvas.drawCircle(x, y, dp(7), paint);
            // Restores FILL so the next onDraw gradient fills are not drawn as outlines.
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // The split line sits 8dp below the square, i.e. 50dp above the bottom, between
                // the square and the hue bar.
                dragTarget = event.getY() > square.bottom + dp(8) ? 2 : 1;
                // Stops ancestors such as a scrolling container from stealing the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                    && action != MotionEvent.ACTION_UP) {
                if (action == MotionEvent.ACTION_CANCEL) getParent().requestDisallowInterceptTouchEvent(false);
                // Actions other than down, move, up and cancel are not consumed. Cancel is
                // consumed and releases the intercept lock without changing the color.
                return action == MotionEvent.ACTION_CANCEL;
            }
            if (dragTarget == 2) {
                // Touch x is clamped to 0..1 along the bar and scaled to just under 360 degrees; a
                // touch at the bar's middle gives about 180.
                hsv[0] = unit((event.getX() - hueBar.left) / Math.max(1, hueBar.width())) * 359.999f;
            } else {
                hsv[1] = unit((event.getX() - square.left) / Math.max(1, square.width()));
                // Value is inverted so the top of the square is brightest; a touch at a quarter of
                // the height gives value 0.75.
                hsv[2] = 1 - unit((event.getY() - square.top) / Math.max(1, square.height()));
            }
            invalidate();
            // The listener also fires on ACTION_UP, so the release position is the final reported
            // color.
            if (listener != null) listener.color(Color.HSVToColor(hsv));
            if (action == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(false);
                performClick();
            }
            return true;
        }
        @Override public boolean performClick() { super.performClick(); return true; }
        private float unit(float value) { return Math.max(0, Math.min(1, value)); }
    }
}
