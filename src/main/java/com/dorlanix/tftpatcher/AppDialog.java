/*
 * Builds a bottom-sheet style dialog entirely in code. A Builder collects the title, message, list
 * items, up to three buttons and the cancel settings, and create() hands it to the private
 * constructor. The constructor assembles a rounded sheet with a handle bar and a content column
 * inside a height-capped scroll view. Item rows and buttons each call their listener and then
 * dismiss the dialog, and all item rows share the selectionCommitted flag so only the first tap
 * counts. show() sets the window animation before the window appears, then sizes, positions and
 * dims it afterwards, while setMessage can swap the message text later.
 */
package com.dorlanix.tftpatcher;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

final class AppDialog extends Dialog {
    /**
     * These alias the DialogInterface codes, so listeners receive the same which values as with
     * platform dialogs; they are also the keys of the buttons map.
     */
    static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
    static final int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    static final int BUTTON_NEUTRAL = DialogInterface.BUTTON_NEUTRAL;

    /**
     * Only buttons whose label was set get an entry, so getButton returns null for the others.
     */
    private final Map<Integer, TextView> buttons = new HashMap<>();
    private final TextView messageView;
    private final ScrollView contentScroll;
    /**
     * Set by the first item tap and never cleared, so any later tap on any row is ignored and the
     * item listener fires at most once per dialog.
     */
    private boolean selectionCommitted;

    private AppDialog(Builder builder) {
        super(builder.context);
        // The platform requires window features to be requested before content is added, so this
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Context context = getContext();
        LinearLayout sheet = AppUi.column(context);
        sheet.setPadding(dp(24), dp(12), dp(24), dp(24));
        sheet.setBackground(AppUi.shape(context, 0xff191c22, 0, 28));
        View handle = new View(context);
        handle.setBackground(AppUi.shape(context, 0xff4a515d, 0, 4));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(34), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(22);
        sheet.addView(handle, handleParams);

        LinearLayout content = AppUi.column(context);

        // The title view and its 12dp gap are added only when a title was set; otherwise the
        // content starts directly with the body.
        if (builder.title != null) {
            TextView title = AppUi.text(context, builder.title, 22, 0xfff4f6fa);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            content.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(AppUi.space(context, 12));
        }

        LinearLayout body = AppUi.column(context);
        // The message view is always created, even for a null message, so setMessage can reveal it
        // later; a null message only hides it with GONE.
        messageView = AppUi.text(context, builder.message, 14, 0xff929baa);
        messageView.setLineSpacing(dp(5), 1);
        messageView.setVisibility(builder.message == null ? View.GONE : View.VISIBLE);
        body.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (builder.items != null) {
            for (int i = 0; i < builder.items.length; i++) {
                final int index = i;
                final LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(58));
                row.setPadding(dp(14), dp(12), dp(14), dp(12));
                // A row is highlighted only in single-choice mode and only when its index equals
                // checked; for example, checked = 2 styles the third row with the accent colors
                // and a check icon, while the default -1 matches no row.
                final boolean checked = builder.singleChoice && i == builder.checked;
                row.setBackground(AppUi.shape(context, checked ? 0xff22262d : 0xff191c22, 0, 14));

                final TextView label = AppUi.text(context, builder.items[i], 15,
                        checked ? 0xffee4b58 : 0xfff4f6fa);
                // Zero width with weight 1 lets the label take all spare width and pushes the icon
                // to the right edge.
                row.addView(label, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                final UiIconView icon = new UiIconView(context, checked ? "check" : "chevron",
                        checked ? 0xffee4b58 : 0xff929baa);
                row.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
                row.setClickable(true);
                row.setFocusable(true);
                AppMotion.pressFeedback(row);
                // The row is restyled as selected before the listener runs, and the dialog is
                // dismissed after it returns; the listener receives this dialog and the row index.
                row.setOnClickListener(view -> {
                    if (selectionCommitted) return;
                    selectionCommitted = true;
                    row.setBackground(AppUi.shape(context, 0xff22262d, 0, 14));
                    label.setTextColor(0xffee4b58);
                    icon.setColor(0xffee4b58);
                    AppMotion.selectionFeedback(row);
                    if (builder.itemListener != null) {
                        builder.itemListener.onClick(this, index);
                    }
                    dismiss();
                });
                body.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        content.addView(body);

        LinearLayout actions = AppUi.column(context);
        // The 24dp spacer and the actions column are added only when at least one button label
        // exists.
        boolean hasAction = builder.positive != null || builder.negative != null
                || builder.neutral != null;
        if (hasAction) {
            content.addView(AppUi.space(context, 24));
            // Buttons stack vertically in a fixed order: positive, then negative, then neutral,
            // and only the positive one gets the primary style.
            addButton(actions, BUTTON_POSITIVE, builder.positive, builder.positiveListener, true);
            addButton(actions, BUTTON_NEGATIVE, builder.negative, builder.negativeListener, false);
            addButton(actions, BUTTON_NEUTRAL, builder.neutral, builder.neutralListener, false);
            content.addView(actions);
        }

        // The capped scroll view keeps long content scrollable within the visible screen instead
        // of pushing the sheet off it.
        contentScroll = new CappedScrollView(context);
        contentScroll.setVerticalScrollBarEnabled(false);
        // With fillViewport off, short content keeps its natural height rather than stretching to
        // the scroll view.
        contentScroll.setFillViewport(false);
        contentScroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        sheet.addView(contentScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(sheet);
        // One flag controls both back-key cancel and tap-outside cancel; the cancel listener is
        // attached only when one was given.
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
        if (builder.cancelListener != null) setOnCancelListener(builder.cancelListener);
    }

    private void addButton(LinearLayout actions, final int which, CharSequence label,
            final DialogInterface.OnClickListener listener, boolean primary) {
        // A null label adds no view and no map entry.
        if (label == null) return;
        TextView button = AppUi.button(getContext(), label, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8dp gap goes only between buttons, so whichever button is added first has no top
        // margin, even a negative one when no positive label exists.
        if (actions.getChildCount() > 0) params.topMargin = dp(8);
        actions.addView(button, params);
        buttons.put(which, button);
        // The listener runs before dismiss; with a null listener the button just dismisses.
        button.setOnClickListener(view -> {
            if (listener != null) listener.onClick(this, which);
            dismiss();
        });
    }

    TextView getButton(int which) {
        return buttons.get(which);
    }

    void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        // Posting delays the scroll until the new text has been laid out, so the view returns to
        // the top after the height changes.
        contentScroll.post(() -> contentScroll.smoothScrollTo(0, 0));
    }

    @Override
    public void show() {
        // Window animations have to be set before super.show() so the enter animation applies.
        Window pendingWindow = getWindow();
        if (pendingWindow != null) {
            pendingWindow.setWindowAnimations(R.style.AppSheetAnimation);
        }
        super.show();
        Window window = getWindow();
        if (window == null) return;
        // A transparent window background lets the sheet's rounded shape show instead of a
        // rectangle.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Width is the smaller of screen width minus 20dp and 520dp; for example, with a 1080px
        // screen, dp(20) = 60px and dp(520) = 1560px, the width is 1020px.
        window.setLayout(Math.min(getContext().getResources().getDisplayMetrics().widthPixels
                        - dp(20), dp(520)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.60f;
        // Because gravity is bottom, y raises the sheet 10dp above the bottom edge.
        params.y = dp(10);
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private int dp(float value) {
        return AppUi.dp(getContext(), value);
    }

    private static final class CappedScrollView extends ScrollView {
        private final Rect frame = new Rect();

        CappedScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // If the visible frame is empty, for example before the view is attached, the full
            // screen height is used instead.
            getWindowVisibleDisplayFrame(frame);
            int availableHeight = frame.height() > 0
                    ? frame.height() : getResources().getDisplayMetrics().heightPixels;
            // Cap the content height so the sheet stays within the visible display frame.
            int maxHeight = Math.max(AppUi.dp(getContext(), 80),
                    availableHeight - AppUi.dp(getContext(), 112));
            // A bounded parent spec can tighten the cap further, and AT_MOST lets short content
            // stay short.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                maxHeight = Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
        }
    }

    static final class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positive;
        private CharSequence negative;
        private CharSequence neutral;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable = true;
        private boolean singleChoice;
        /**
         * -1 means no row starts checked.
         */
        private int checked = -1;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * The theme id is accepted and discarded, so the dialog looks the same as with the
         * one-argument form.
         */
        Builder(Context context, int ignoredThemeResId) {
            this(context);
        }

        Builder setTitle(CharSequence value) {
            title = value;
            return this;
        }

        Builder setMessage(CharSequence value) {
            message = value;
            return this;
        }

        Builder setPositiveButton(CharSequence label,
                DialogInterface.OnClickListener listener) {
            positive = label;
            positiveListener = listener;
            return this;
        }

        Builder setNegativeButton(CharSequence label,
                DialogInterface.OnClickListener listener) {
            negative = label;
            negativeListener = listener;
            return this;
        }

        Builder setNeutralButton(CharSequence label,
                DialogInterface.OnClickListener listener) {
            neutral = label;
            neutralListener = listener;
            return this;
        }

        Builder setItems(CharSequence[] values, DialogInterface.OnClickListener listener) {
            // setItems and setSingleChoiceItems overwrite each other's items and listener, so the
            // last call wins.
            items = values;
            itemListener = listener;
            singleChoice = false;
            return this;
        }

        Builder setSingleChoiceItems(CharSequence[] values, int checkedIndex,
                DialogInterface.OnClickListener listener) {
            items = values;
            checked = checkedIndex;
            itemListener = listener;
            singleChoice = true;
            return this;
        }

        Builder setCancelable(boolean value) {
            cancelable = value;
            return this;
        }

        Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        AppDialog create() {
            return new AppDialog(this);
        }

        /**
         * Returns the dialog already shown, so a caller can still reach getButton or setMessage on
         * it.
         */
        AppDialog show() {
            AppDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
