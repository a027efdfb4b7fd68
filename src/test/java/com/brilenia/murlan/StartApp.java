package com.brilenia.murlan;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.Settings;

/**
 * The start: runs the app on a Robolectric device as Android's launcher would, and takes a person's
 * input as lines on the standard input (see README). Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toastsSeen;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (Boolean.parseBoolean(Settings.get("murlan.log", "false"))) {
            ShadowLog.stream = System.err;
        }
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(AccountManager.get(app)).addAccount(new Account(Settings.account(), "com.google"));
        launch();
        // as a phone does, the app goes on running while no command comes
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String read; (read = in.readLine()) != null; ) {
                    lines.add(read);
                }
            } catch (Exception e) {
                System.out.println("input: " + e);
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll();
            if (line == null) {
                pass(0.1);
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "tap":
                        tap(words[1]);
                        break;
                    case "type":
                        type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "back":
                        back();
                        break;
                    case "start":
                        launch();
                        break;
                    case "wait":
                        pass(Double.parseDouble(words[1]));
                        break;
                    case "shot":
                        break;
                    default:
                        System.out.println("unknown command: " + words[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
            settle();
            show();
        }
    }

    /** Launches the launcher activity as the launcher icon would. */
    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(intent);
        settle();
        show();
    }

    private void open(Intent intent) throws Exception {
        if (!stack.isEmpty()) {
            top().pause().stop();
            // a phone takes a moment to bring the next screen up; the app's work goes on meanwhile
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** Lets the main looper run what is due, opens started activities, and closes finished ones. */
    private void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).get();
                ShadowActivity.IntentForResult started;
                while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                    changed = true;
                    Intent intent = started.intent;
                    if (intent.getComponent() != null
                            && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                        open(intent);
                        if (started.requestCode >= 0) {
                            resultTo.add(new Object[] {top().get(), activity, started.requestCode, intent});
                        }
                    } else {
                        System.out.println("intent: " + intent.getAction() + " " + intent.getDataString()
                                + (intent.getComponent() != null ? " " + intent.getComponent().getClassName() : ""));
                    }
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing() || controller.get().isDestroyed()) {
                    changed = true;
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    Activity done = controller.get();
                    // as Android does, the result is the one set when finish() was called
                    int resultCode = shadowOf(done).getResultCode();
                    Intent resultIntent = shadowOf(done).getResultIntent();
                    if (!done.isDestroyed()) {
                        controller.pause().stop().destroy();
                    }
                    // as Android does: the activity below restarts, gets the result, then resumes
                    if (wasTop && !stack.isEmpty()) {
                        top().restart();
                    }
                    for (Object[] link : new ArrayList<>(resultTo)) {
                        if (link[0] == done) {
                            resultTo.remove(link);
                            shadowOf((Activity) link[1]).receiveResult((Intent) link[3], resultCode, resultIntent);
                        }
                    }
                    if (wasTop && !stack.isEmpty()) {
                        top().resume();
                    }
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private final List<Object[]> resultTo = new ArrayList<>();

    /** Lets the looper and the app's background work run for the given time. */
    private void pass(double seconds) throws Exception {
        long steps = Math.round(seconds * 10);
        for (long i = 0; i < steps; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    private List<View> windows() {
        // topmost first: an activity's own window lies under its dialogs and popups
        List<View> roots = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                roots.add(0, root);
            }
        }
        roots.sort((a, b) -> Boolean.compare(isActivityWindow(a), isActivityWindow(b)));
        return roots;
    }

    private static boolean isActivityWindow(View root) {
        return root.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    private View find(String name) {
        Activity activity = top().get();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        for (View root : windows()) {
            View found = find(root, id, name);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no view shown named " + name);
    }

    private View find(View view, int id, String name) {
        if (!view.isShown()) {
            return null;
        }
        if ((id != 0 && view.getId() == id) || name.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), id, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view as a finger would: a press and a release in its middle. */
    private void tap(String name) {
        View view = find(name);
        if (view.getParent() instanceof AdapterView) {
            // a list row: the list takes the finger and reports the row's click
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            return;
        }
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    private void type(String name, String text) {
        View view = find(name);
        if (view instanceof SearchView) {
            ((SearchView) view).setQuery(text, true);
        } else {
            ((EditText) view).setText(text);
        }
    }

    private void back() {
        View root = windows().get(0);
        if (root == top().get().getWindow().getDecorView()) {
            top().get().onBackPressed();
        } else {
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Shows the screen: a PNG of the topmost window, then the texts and tappable views of each window. */
    private void show() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("(no activity: the app has ended)");
            return;
        }
        List<View> roots = windows();
        System.out.println("== " + top().get().getClass().getSimpleName());
        if (!roots.isEmpty()) {
            View root = roots.get(0);
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                // the frame's layout pass, which the paused clock has not run yet
                root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File("target/screen-" + Settings.player().replaceAll("\\W", "_") + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("picture: " + file.getPath());
            }
        }
        for (int i = roots.size() - 1; i >= 0; i--) {
            StringBuilder text = new StringBuilder();
            describe(roots.get(i), text);
            System.out.println((i == 0 ? "[top window]" : "[window]") + text);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(id == null ? "" : id + ": ").append(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getTag() instanceof String && !((String) view.getTag()).isEmpty()) {
            out.append("\n  card ").append(view.getTag()).append(view.getTranslationY() < 0 ? " (raised)" : "");
        } else if (id != null && (view.isClickable() || view instanceof EditText)) {
            out.append("\n  [").append(id).append("]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
