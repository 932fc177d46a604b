/*
 * Builds the settings screen entirely in code: a header with a back button, a scrolling middle
 * with an app identity card and an about section, and a faded brand footer. The about section has
 * two rows built by option(). One opens ContributorsActivity with a custom page transition; the
 * other shows or hides a hidden details panel through AppMotion.toggleExpansion. finish() is
 * overridden so that leaving the screen, including through the header's back button, plays the
 * matching back transition.
 */
package com.dorlanix.tftpatcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Both system bars take the page's background color, so they blend into it.
        getWindow().setStatusBarColor(0xFF101216);
        getWindow().setNavigationBarColor(0xFF101216);

        LinearLayout page = AppUi.column(this);
        page.setBackgroundColor(0xFF101216);
        page.setPadding(dp(24), dp(16), dp(24), dp(24));
        page.addView(header("设置"), full(56));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = AppUi.column(this);
        content.setPadding(0, dp(28), 0, dp(24));

        LinearLayout info = AppUi.card(this);
        info.setGravity(Gravity.CENTER_VERTICAL);
        info.setOrientation(LinearLayout.HORIZONTAL);
        info.setPadding(dp(20), dp(24), dp(20), dp(24));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.app_icon_eye);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is decorative and the app name beside it carries the meaning, so accessibility
        // services skip it.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        info.addView(icon, new LinearLayout.LayoutParams(dp(58), dp(58)));
        LinearLayout identity = AppUi.column(this);
        identity.setPadding(dp(16), 0, 0, 0);
        TextView title = AppUi.text(this, getString(R.string.app_name), 21, 0xFFF4F6FA);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        // With single-line mode, auto-size shrinks a long app name in 1 sp steps from 21 down to
        // 12 sp instead of wrapping it.
        title.setAutoSizeTextTypeUniformWithConfiguration(12, 21, 1, TypedValue.COMPLEX_UNIT_SP);
        identity.addView(title);
        TextView version = AppUi.text(this, "版本 " + BuildConfig.VERSION_NAME, 13, 0xFF929BAA);
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(-2, -2);
        versionParams.topMargin = dp(6);
        identity.addView(version, versionParams);
        // Zero width with weight 1 gives the text column all the horizontal space left after the
        // 58 dp icon.
        info.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(info, full(-2));

        TextView sectionTitle = AppUi.text(this, "关于应用", 12, 0xFF929BAA);
        sectionTitle.setPadding(dp(2), dp(32), 0, dp(12));
        content.addView(sectionTitle);
        LinearLayout options = AppUi.card(this);
        options.setPadding(dp(16), dp(4), dp(16), dp(4));
        options.addView(option("people", "贡献人员", this::openContributors), full(68));
        View divider = AppUi.divider(this);
        options.addView(divider, full(1));

        LinearLayout details = AppUi.column(this);
        details.setPadding(dp(42), 0, dp(8), dp(18));
        // Starts hidden and is toggled by the about row's action. It is added right after that
        // row, so it opens beneath it.
        details.setVisibility(View.GONE);
        TextView detailsText = AppUi.text(this, "示例工作室\n" + getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME, 13,
                0xFF929BAA);
        detailsText.setLineSpacing(dp(6), 1f);
        details.addView(detailsText);
        options.addView(option("info", "关于", () -> AppMotion.toggleExpansion(details)), full(68));
        options.addView(details);
        content.addView(options);
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll area fill whatever the header and the 32 dp
        // footer leave, so only the middle scrolls.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView brand = AppUi.text(this, getString(R.string.app_name), 11, 0xFF929BAA);
        brand.setGravity(Gravity.CENTER);
        brand.setAlpha(0.55f);
        page.addView(brand, full(32));
        setContentView(page);
    }

    private LinearLayout header(String labelText) {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        UiIconView back = new UiIconView(this, "back", 0xFFF4F6FA);
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setBackground(AppUi.shape(this, 0xFF191C22, 0, 16));
        back.setContentDescription("返回");
        // Goes through the overridden finish(), so the back transition plays.
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView label = AppUi.text(this, labelText, 24, 0xFFF4F6FA);
        label.setTypeface(null, Typeface.BOLD);
        label.setPadding(dp(16), 0, 0, 0);
        bar.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        return bar;
    }

    /**
     * Builds one tappable row: a 28 dp accent icon, a label that takes the remaining width, and a
     * trailing chevron. The whole row is the click target, so it is made clickable and focusable
     * and gets the label as its content description. A click runs action.
     */
    private LinearLayout option(String iconName, String label, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(AppUi.shape(this, 0xFF191C22, 0, 14));
        row.setClickable(true);
        row.setFocusable(true);
        row.setContentDescription(label);
        AppMotion.pressFeedback(row);
        UiIconView icon = new UiIconView(this, iconName, 0xFFEE4B58);
        icon.setPadding(dp(4), dp(4), dp(4), dp(4));
        row.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView text = AppUi.text(this, label, 16, 0xFFF4F6FA);
        text.setPadding(dp(14), 0, 0, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        UiIconView arrow = new UiIconView(this, "chevron", 0xFF929BAA);
        row.addView(arrow, new LinearLayout.LayoutParams(dp(20), dp(20)));
        row.setOnClickListener(v -> action.run());
        return row;
    }

    private void openContributors() {
        startActivity(new Intent(this, ContributorsActivity.class));
        // Placed right after startActivity so the settings enter and exit animations replace the
        // default ones for this switch.
        overridePendingTransition(R.anim.settings_page_enter, R.anim.settings_page_exit);
    }

    @Override
    public void finish() {
        super.finish();
        // Follows super.finish() so the back animations apply to the closing transition.
        overridePendingTransition(R.anim.settings_page_back_enter, R.anim.settings_page_back_exit);
    }

    /**
     * Width is always MATCH_PARENT. Negative heights are layout constants and pass through
     * unchanged, so full(-2) stays WRAP_CONTENT. Any other value is read as dp: full(68) becomes
     * dp(68) pixels, and full(1) gives a one-dp divider.
     */
    private LinearLayout.LayoutParams full(int height) {
        return new LinearLayout.LayoutParams(-1, height < 0 ? height : dp(height));
    }

    private int dp(int value) {
        return AppUi.dp(this, value);
    }
}
