/*
 * Static helpers that build the shared pieces of the code-built screens: columns, cards, text,
 * rounded shapes, dividers, spacers and buttons, with sizes given in dp.
 */
package com.dorlanix.tftpatcher;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds only static factories; nothing here keeps state between calls, so every view and drawable
 * returned is a fresh instance owned by the caller.
 */
final class AppUi {
    private AppUi() {
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * A column with a dark fill, no outline and 22dp corners; padding is left to the caller, as
     * MainActivity sets it after creating the card.
     */
    static LinearLayout card(Context context) {
        LinearLayout layout = column(context);
        layout.setBackground(shape(context, 0xff191c22, 0, 22));
        return layout;
    }

    static TextView text(Context context, CharSequence value, float sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    /** A stroke colour of 0 draws no outline. */
    static Drawable shape(Context context, int fillColor, int strokeColor, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(context, radiusDp));
        // The outline is always 1dp wide, converted to pixels with the same density rule as the
        // radius.
        if (strokeColor != 0) drawable.setStroke(dp(context, 1), strokeColor);
        return drawable;
    }

    static View divider(Context context) {
        View view = new View(context);
        view.setBackgroundColor(0xff2c313a);
        return view;
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel, so at density 2.75 a 16dp
     * value becomes Math.round(44.0) = 44 and a 1dp value becomes 3.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static View space(Context context, int heightDp) {
        View view = new View(context);
        // The layout params are set on the view itself, so a parent that adds it without params
        // keeps this height; the width of 1 pixel only matters inside a horizontal row.
        view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(context, heightDp)));
        return view;
    }

    /** Primary buttons are accent red with dark text; secondary ones are grey with light text. */
    static TextView button(Context context, CharSequence label, boolean primary) {
        // The colour 0 given here is a placeholder that the state list below replaces.
        TextView view = text(context, label, 15, 0);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        // A ColorStateList uses the first entry whose states match, so a disabled view takes the
        // first colour and every other state falls through to the empty set's second colour.
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        view.setTextColor(new ColorStateList(states, primary
                ? new int[]{0xff6b3a40, 0xff111722} : new int[]{0xff5c6370, 0xfff4f6fa}));
        view.setBackground(shape(context, primary ? 0xffee4b58 : 0xff22262d, 0, 16));
        // Clickable and focusable are set explicitly so this TextView receives clicks and focus
        // like a button.
        view.setClickable(true);
        view.setFocusable(true);
        AppMotion.pressFeedback(view);
        return view;
    }
}
