/*
 * Shows a full-screen list of people built in code from two string-array resources, names and
 * roles, paired by index. A header holds a back control that finishes the activity, and an intro
 * line begins with the number of names. Each row has a one-character avatar, the name and an
 * optional role line. finish() also plays the back page transition.
 */
package com.dorlanix.tftpatcher;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ContributorsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both system bars use the page background color.
        getWindow().setStatusBarColor(0xff101216);
        getWindow().setNavigationBarColor(0xff101216);

        LinearLayout page = AppUi.column(this);
        page.setBackgroundColor(0xff101216);
        page.setPadding(dp(24), dp(16), dp(24), dp(24));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        UiIconView back = new UiIconView(this, "back", 0xfff4f6fa);
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setBackground(AppUi.shape(this, 0xff191c22, 0, 16));
        // Content description for accessibility, since the back control is an icon.
        back.setContentDescription("\u8fd4\u56de");
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = AppUi.text(this, "\u8d21\u732e\u4eba\u5458", 24, 0xfff4f6fa);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(16), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        String[] names = getResources().getStringArray(R.array.contributors);
        String[] roles = getResources().getStringArray(R.array.contributors_roles);
        TextView intro = AppUi.text(this,
                names.length + " \u4f4d\u4f19\u4f34\uff0c\u4e00\u8d77\u8ba9\u8c03\u8bd5\u66f4\u597d\u7528\u3002",
                13, 0xff929baa);
        intro.setPadding(dp(2), dp(24), 0, dp(20));
        page.addView(intro);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = AppUi.card(this);
        list.setPadding(dp(18), dp(4), dp(18), dp(4));
        // Dividers go only between rows, never above the first; each row has a fixed 92dp height.
        for (int index = 0; index < names.length; index++) {
            if (index > 0) {
                list.addView(AppUi.divider(this), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            }
            // If roles is shorter than names, the missing roles become empty and no role line is
            // drawn; extra roles are ignored.
            String role = index < roles.length ? roles[index] : "";
            list.addView(person(names[index], role), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(92)));
        }
        scroll.addView(list);
        // Zero height with weight 1 makes the scroll view take the space left below the header and
        // intro, so a long list scrolls inside it.
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    private LinearLayout person(String name, String role) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The avatar shows the first character of the name, or a placeholder dot when the name is
        // empty.
        TextView avatar = AppUi.text(this, name.isEmpty() ? "\u00b7"
                : name.substring(0, 1), 20, 0xffee4b58);
        avatar.setGravity(Gravity.CENTER);
        avatar.setTypeface(null, Typeface.BOLD);
        avatar.setBackground(AppUi.shape(this, 0xff402329, 0, 16));
        row.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout copy = AppUi.column(this);
        copy.setPadding(dp(16), 0, 0, 0);
        TextView nameView = AppUi.text(this, name, 17, 0xfff4f6fa);
        nameView.setTypeface(null, Typeface.BOLD);
        copy.addView(nameView);
        // Roles are trimmed, and a null or blank role adds no line, so those rows show the name
        // alone.
        if (role != null && !role.trim().isEmpty()) {
            TextView roleView = AppUi.text(this, role.trim(), 12, 0xff929baa);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(6);
            copy.addView(roleView, params);
        }
        row.addView(copy, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    @Override
    public void finish() {
        super.finish();
        // The transition override comes after super.finish(), so the back animation replaces the
        // default one.
        overridePendingTransition(R.anim.settings_page_back_enter, R.anim.settings_page_back_exit);
    }

    private int dp(int value) {
        return AppUi.dp(this, value);
    }
}
