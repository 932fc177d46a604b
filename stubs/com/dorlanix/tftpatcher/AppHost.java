/*
 * Stand-in app host (not part of the app): starts MainActivity under Robolectric with the stand-in
 * vehicle in range and reads commands from standard input, one per line:
 *   tap <text>     click the view showing this text (or content description) in the top window
 *   type <text>    set the text of the focused field (else the top window's first field)
 *   back           press back
 *   wait [ms]      let the main looper and the vehicle run (default 1000)
 *   pick <file>    answer the open-document request with this file
 *   print          print the texts on screen, the activity and every dialog shown
 *   shot <png>     save the top window as a PNG
 * Started by stubs/run-app.sh.
 */
package com.dorlanix.tftpatcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private Intent pendingPick;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        new StandInVehicle().install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        run(300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            int space = line.indexOf(' ');
            String command = space < 0 ? line : line.substring(0, space);
            String argument = space < 0 ? "" : line.substring(space + 1).trim();
            switch (command) {
                case "tap": tap(argument); break;
                case "type": type(argument); break;
                case "back": back(); break;
                case "wait": run(argument.isEmpty() ? 1000 : Long.parseLong(argument)); break;
                case "pick": pick(argument); break;
                case "print": print(); break;
                case "shot": shot(argument); break;
                default: System.out.println("未知命令：" + command);
            }
            run(100);
        }
    }

    private void run(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            followStartedActivities();
            leaveFinishedActivities();
        }
        shadowOf(Looper.getMainLooper()).idle();
        leaveFinishedActivities();
    }

    private Activity current() {
        return activities.peek().get();
    }

    /** Closes a page that has finished, however it finished, and shows the one below, as Android does. */
    private void leaveFinishedActivities() {
        // Unlike Android, which also destroys the last activity once it finishes, this loop never
        // pops the bottom page, so MainActivity stays current even after it calls finish().
        while (activities.size() > 1 && current().isFinishing()) {
            activities.pop().pause().stop().destroy();
            activities.peek().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void followStartedActivities() {
        ShadowActivity shadow = shadowOf(current());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) return;
        if (Intent.ACTION_OPEN_DOCUMENT.equals(started.intent.getAction())) {
            // The open-document request is only stored until a later pick command answers it. No
            // picker appears, unlike Android, where the system document picker would open.
            pendingPick = started.intent;
        } else if (started.intent.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activities.peek().pause();
                ActivityController<? extends Activity> page =
                        Robolectric.buildActivity(type, started.intent).setup();
                activities.peek().stop();
                activities.push(page);
            } catch (ClassNotFoundException e) {
                System.out.println("无法打开：" + started.intent);
            }
        }
    }

    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        roots.add(current().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    private View top() {
        List<View> roots = windows();
        return roots.get(roots.size() - 1);
    }

    private void tap(String text) {
        View view = find(top(), text, true);
        if (view == null) view = find(top(), text, false);
        while (view != null && !view.hasOnClickListeners() && !(view instanceof EditText)
                && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view == null) {
            System.out.println("未找到：" + text);
        } else if (!view.isEnabled()) {
            System.out.println("不可点击：" + text);
        } else if (view instanceof EditText) {
            view.requestFocus();
        } else {
            view.performClick();
        }
    }

    private View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence description = view.getContentDescription();
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
        for (CharSequence value : new CharSequence[] {shown, description}) {
            if (value != null && (exact ? value.toString().equals(text) : value.toString().contains(text))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void type(String text) {
        View focused = top().findFocus();
        EditText field = focused instanceof EditText ? (EditText) focused : firstField(top());
        if (field == null) {
            System.out.println("没有输入框");
        } else {
            field.setText(text);
        }
    }

    private EditText firstField(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            EditText found = firstField(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void back() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) shown.add(dialog);
        if (!shown.isEmpty()) {
            shown.get(shown.size() - 1).onBackPressed();
            return;
        }
        current().onBackPressed();
        leaveFinishedActivities();
    }

    private void pick(String path) {
        if (pendingPick == null) {
            System.out.println("没有等待中的文件选择");
            return;
        }
        shadowOf(current()).receiveResult(pendingPick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile())));
        pendingPick = null;
    }

    private void print() {
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            System.out.println(i == 0 ? "[" + current().getClass().getSimpleName() + "]" : "[对话框 " + i + "]");
            printTexts(roots.get(i));
        }
    }

    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private void shot(String path) throws Exception {
        View root = top();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("已保存 " + path);
    }
}
