/*
 * Runs the app on a Robolectric device and drives it by hand. run launches the launcher activity,
 * then reads command lines from standard input on a daemon thread; between commands it keeps the
 * device clock in step with the wall clock. Each command (tap, type, drag, back, start, wait,
 * quit) acts on a view found by id name, card face, tag or text, searching the shown windows
 * topmost first. After each command, settle runs the main looper, opens the activities the app
 * started, closes finished ones and passes their results back. show then writes a PNG of the top
 * window and prints each window's texts, the options menu and the newest toast.
 */
package com.brilenia.murlan;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.IWindowSession;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.Settings;

/**
 * The start: runs the app on a Robolectric device as Android's launcher would, and takes a person's
 * input as lines on the standard input (see README). Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = StartApp.DragAndDrop.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The phone's drag and drop: a Robolectric window has no surface to draw a drag's shadow on, so
     * startDrag would refuse; here it succeeds: the clip is kept for {@code drag}, and the local state
     * by the window, which hands it to each of the drag's events.
     */
    @Implements(View.class)
    public static class DragAndDrop extends ShadowView {
        /**
         * Set by startDragAndDrop each time a drag starts. drag clears it before the press and
         * reads it after, so null means the press started no drag. It is static so that drag can
         * read it without reaching the pressed view's shadow.
         */
        static ClipData clip;

        @Implementation
        protected boolean startDragAndDrop(ClipData data, View.DragShadowBuilder shadowBuilder, Object myLocalState, int flags) {
            clip = data;
            // The view must be attached, since a detached view has no ViewRootImpl.
            ReflectionHelpers.setField(realView.getViewRootImpl(), "mLocalDragState", myLocalState);
            // Returning true tells the app that the drag started; the shadow builder and the flags
            // are not used.
            return true;
        }
    }

    /**
     * The activities in launch order, with the top last. Each entry is set up (created, started,
     * resumed, visible) when it is added, and is removed once it is finishing or destroyed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * How many toasts show has already printed, so that only a newer toast is reported.
     */
    private int toastsSeen;

    /**
     * Runs run as a JUnit test so that the Robolectric runner prepares the device. Each failure's
     * trace goes to stderr, and the exit code is 0 only when the run succeeds.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // When murlan.log is true, Robolectric's Android log goes to stderr, which leaves stdout
        // for the screen description.
        if (Boolean.parseBoolean(Settings.get("murlan.log", "false"))) {
            ShadowLog.stream = System.err;
        }
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the manifest requests, so the app's permission checks pass
        // without a prompt.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // Adds one account of type com.google, named by Settings.account(), for the app to find
        // through AccountManager.
        shadowOf(AccountManager.get(app)).addAccount(new Account(Settings.account(), "com.google"));
        launch();
        // the device's clock runs from here, as the wall clock does
        clockSynced = System.nanoTime();
        // as a phone does, the app goes on running while no command comes
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // The reader blocks on System.in off the main thread, so the loop below keeps the device
        // running while no line arrives. At end of input, or after a read error, it queues quit,
        // which ends run.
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
        // A daemon thread, so a reader still blocked on input does not keep the JVM alive after
        // run returns.
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // Waits at most 100 ms, so step runs about ten times a second even without input. step
            // runs before the line is handled, so the device is up to date when the command acts.
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            step();
            if (line == null) {
                continue;
            }
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a script of commands can carry
            // notes.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The line is split into at most three words, so type keeps the spacing inside its
            // text: "type name hello  world" gives "name" and "hello  world".
            String[] words = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "quit":
                        return;
                    case "tap":
                        // tap takes the whole rest of the line, so a shown text with spaces in it
                        // can be tapped.
                        tap(line.substring(words[0].length()).trim());
                        break;
                    case "type":
                        // With no text after the name, the field is set empty. A missing name
                        // throws ArrayIndexOutOfBoundsException, which is a RuntimeException and
                        // so is reported as failed below.
                        type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "drag":
                        drag(words[1], words[2]);
                        break;
                    case "back":
                        back();
                        break;
                    case "start":
                        launch();
                        break;
                    case "wait":
                        // For example, "wait 1.5" runs the device for 1.5 seconds of wall clock
                        // before the screen is shown again.
                        pass(Double.parseDouble(words[1]));
                        break;
                    // shot does nothing itself: settle and show below still run and print the
                    // screen.
                    case "shot":
                        break;
                    default:
                        System.out.println("unknown command: " + words[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
            // Every handled command, failed or not, ends with settle and show, so each reply ends
            // with the screen.
            settle();
            show();
        }
    }

    /** Launches the launcher activity as the launcher icon would. */
    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the package's launcher activity. start while the app runs pushes
        // one more instance onto the stack.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(intent);
        settle();
        show();
    }

    private void open(Intent intent) throws Exception {
        if (!stack.isEmpty()) {
            // The current top is paused and stopped before the new activity is set up.
            top().pause().stop();
            // a phone takes a moment to bring the next screen up; the app's work goes on meanwhile
            Thread.sleep(300);
            // Runs the device clock over the 300 ms slept, so delayed work posted before the pause
            // runs before the next activity is created.
            catchUp();
        }
        // Only explicit intents open here: an intent with no component throws
        // NullPointerException, and the class must be an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup creates, starts and resumes the activity and makes it visible; its controller
        // becomes the new top of the stack.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private ActivityController<? extends Activity> top() {
        // Needs a non-empty stack; on an empty one, get throws IndexOutOfBoundsException.
        return stack.get(stack.size() - 1);
    }

    /** Lets the main looper run what is due, opens started activities, and closes finished ones. */
    private void settle() throws Exception {
        // Runs at most 20 rounds. Each round idles the looper, then opens and closes activities; a
        // round that changes nothing returns, and a chain of starts that keeps changing stops
        // after 20 rounds.
        for (int round = 0; round < 20; round++) {
            // idle runs only what is due now and does not move the clock, so delayed messages wait
            // for catchUp.
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).get();
                ShadowActivity.IntentForResult started;
                // Each activity's queue of started intents is drained, newest activity first. A
                // call with no request code comes through with a negative requestCode and gets no
                // result link.
                while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                    changed = true;
                    Intent intent = started.intent;
                    // Only an intent naming a component of this package is opened; any other is
                    // printed with its action, data and class.
                    if (intent.getComponent() != null
                            && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                        open(intent);
                        if (started.requestCode >= 0) {
                            // Links the activity just opened, now the top, to its caller, the
                            // request code and the request intent; the link waits until that
                            // activity closes.
                            resultTo.add(new Object[] {top().get(), activity, started.requestCode, intent});
                        }
                    } else {
                        System.out.println("intent: " + intent.getAction() + " " + intent.getDataString()
                                + (intent.getComponent() != null ? " " + intent.getComponent().getClassName() : ""));
                    }
                }
            }
            // Scans from the top down, so removing index i leaves the lower indices still to visit
            // valid.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing() || controller.get().isDestroyed()) {
                    changed = true;
                    // Only when the finished activity was the top does the one below restart and
                    // resume; a finished activity under the top leaves the top as it is.
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    Activity done = controller.get();
                    // as Android does, the result is the one set when finish() was called
                    int resultCode = shadowOf(done).getResultCode();
                    Intent resultIntent = shadowOf(done).getResultIntent();
                    // An activity that has already destroyed itself is not driven through pause,
                    // stop and destroy again.
                    if (!done.isDestroyed()) {
                        controller.pause().stop().destroy();
                    }
                    // as Android does: the activity below restarts, gets the result, then resumes
                    if (wasTop && !stack.isEmpty()) {
                        top().restart();
                    }
                    // Iterates over a copy, since matched links are removed from resultTo inside
                    // the loop. receiveResult finds the request code through the stored request
                    // intent and delivers the code and data to the caller's onActivityResult.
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
            // A round with no start and no close means the stack is steady.
            if (!changed) {
                return;
            }
        }
    }

    /**
     * Pending results. Each entry is {started activity, caller, request code, request intent}; it
     * is added when a request with a code is opened and used up when the started activity closes.
     */
    private final List<Object[]> resultTo = new ArrayList<>();

    /** The wall-clock time, in ns, up to which the device's clock has run. */
    private long clockSynced;

    /** Lets the looper and the app's background work run for the given time, of the wall clock and the device's. */
    private void pass(double seconds) throws Exception {
        // For example, wait 0.25 sets end 250 ms ahead; the loop then sleeps about 100, 100 and 50
        // ms, stepping after each sleep. A zero or negative time runs no step.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        for (long left; (left = end - System.nanoTime()) > 0; ) {
            // Sleeping at least 1 ms keeps a sub-millisecond remainder from turning into a busy
            // loop.
            Thread.sleep(Math.max(1, Math.min(100, left / 1_000_000)));
            step();
        }
    }

    /** Runs the device up to the wall clock and lets it settle. */
    private void step() throws Exception {
        // catchUp runs first, so work that comes due on the clock runs before settle handles the
        // activities it started or finished.
        catchUp();
        settle();
    }

    /** Runs the device's clock, and what falls due on its main looper, up to the wall clock. */
    private void catchUp() {
        // Only whole milliseconds are run; the leftover nanoseconds stay in the gap and carry over
        // to the next call. For example, with 2.7 ms passed, ms is 2, clockSynced moves 2 ms, and
        // 0.7 ms is kept.
        long ms = (System.nanoTime() - clockSynced) / 1_000_000;
        clockSynced += ms * 1_000_000;
        // idleFor moves the looper's clock forward and runs, in order, each message that falls due
        // on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<View> windows() {
        // topmost first: an activity's own window lies under its dialogs and popups
        List<View> roots = new ArrayList<>();
        // The window manager lists roots in the order they were added, so inserting each one at 0
        // puts the latest first.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown()) {
                roots.add(0, root);
            }
        }
        // List.sort is stable and false sorts before true, so dialogs and popups move ahead of
        // every activity window while each group keeps its newest-first order.
        roots.sort((a, b) -> Boolean.compare(isActivityWindow(a), isActivityWindow(b)));
        return roots;
    }

    private static boolean isActivityWindow(View root) {
        // TYPE_BASE_APPLICATION is the type of an activity's main window; dialogs and popups have
        // other types.
        return root.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    /**
     * Like findShown, but throws IllegalArgumentException when no shown view matches; used where a
     * command cannot go on without the view.
     */
    private View find(String name) {
        View found = findShown(name);
        if (found == null) {
            throw new IllegalArgumentException("no view shown named " + name);
        }
        return found;
    }

    /** The shown view of that id name, card face or tag, topmost window first. */
    private View findShown(String name) {
        Activity activity = top().get();
        // The id is looked up in the top activity's package. A name that is no id gives 0, and
        // then only the face or tag test can match.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // an image is named by the card face that it shows, any other view by its tag
        return findShown(view -> (id != 0 && view.getId() == id)
                || (view instanceof ImageView ? name.equals(cardFace(view)) : name.equals(view.getTag())));
    }

    /** The first shown view that the predicate takes, topmost window first. */
    private View findShown(Predicate<View> named) {
        // windows() is topmost first, so a view in a dialog wins over a view of the same name in
        // the activity under it.
        for (View root : windows()) {
            View found = find(root, named);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The items of the top activity's options menu, as the menu would show them; empty when it has none. */
    private Menu optionsMenu() {
        Activity activity = top().get();
        // A fresh menu is filled on every call, so the items reflect the activity's state at this
        // moment.
        Menu menu = new RoboMenu(activity);
        // A false from either callback means no menu is shown, so the items are cleared.
        if (!activity.onCreateOptionsMenu(menu) || !activity.onPrepareOptionsMenu(menu)) {
            menu.clear();
        }
        return menu;
    }

    private View find(View view, Predicate<View> named) {
        // A view that is not shown hides its whole subtree, so the search stops there.
        if (!view.isShown()) {
            return null;
        }
        // A group is tested before its children, so a matching group wins over a matching child.
        if (named.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited last first, since later children draw over earlier ones.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), named);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps a view as a finger would: a press and a release in its middle. With no view of that name
     * shown, a shown text of it is tapped: the finger is taken by the first clickable view from the
     * text up. In a list row the finger is taken by the first clickable view from the tapped one up
     * to the row, else by the list, which reports the row's click. An options-menu item is selected
     * when no view of its name or text is shown.
     */
    private void tap(String name) {
        View view = findShown(name);
        boolean text = false;
        if (view == null) {
            // Texts are compared after trimming, so a label with padding spaces still matches the
            // typed name.
            view = findShown(shown -> shown instanceof TextView && name.equals(((TextView) shown).getText().toString().trim()));
            text = view != null;
        }
        if (view == null) {
            Activity activity = top().get();
            // The menu item is looked up by the id that its name gives in the top activity's
            // package.
            MenuItem item = optionsMenu().findItem(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            if (item == null) {
                throw new IllegalArgumentException("no view shown named " + name);
            }
            // Selecting through the options panel feature reaches the activity's
            // onOptionsItemSelected, as a tap on the menu would.
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            return;
        }
        View row = view;
        // Climbs to the direct child of the nearest AdapterView, which is the list row; outside a
        // list, it stops at the window's root.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        boolean inList = row.getParent() instanceof AdapterView;
        // A view found by name outside a list is tapped itself, even when it is not clickable. A
        // matched text, or a view in a row, passes the tap up to its first clickable ancestor.
        if (inList || text) {
            // up to the row in a list, else up to the window's root
            while (view != row && !view.isClickable()) {
                view = (View) view.getParent();
            }
        }
        // When nothing up to the row is clickable, the list reports the row's click, with the
        // position and id from its adapter.
        if (inList && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            return;
        }
        // The coordinates are in the view's own frame, which is what dispatchTouchEvent on the
        // view takes. The release comes 50 ms after the press.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Recycled after dispatch, since obtain takes the events from a shared pool.
        down.recycle();
        up.recycle();
    }

    /**
     * Drags a card onto another view that the screen names, as a finger does: it presses the card,
     * and when the press has started a drag, the window delivers the drag's events: started, moved
     * onto the view, dropped there, ended. As on a phone, the window reports whether the drop was
     * taken, and the end carries that result.
     */
    private void drag(String fromName, String toName) throws Exception {
        View from = find(fromName);
        View to = find(toName);
        long now = SystemClock.uptimeMillis();
        // The press goes to the card's middle, in the card's own coordinates. A drag starts only
        // if the app's touch handling calls startDragAndDrop during the press.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from.getWidth() / 2f, from.getHeight() / 2f, 0);
        // Cleared first, so a clip left from an earlier drag does not count as this press starting
        // a drag.
        DragAndDrop.clip = null;
        from.dispatchTouchEvent(down);
        ClipData clip = DragAndDrop.clip;
        if (clip == null) {
            down.recycle();
            throw new IllegalStateException("the press on " + fromName + " started no drag");
        }
        // as on a phone, the drag takes the finger over: the pressed card's touch is cancelled
        down.setAction(MotionEvent.ACTION_CANCEL);
        from.dispatchTouchEvent(down);
        down.recycle();
        // The window's root dispatches the drag events, so x and y below are in window
        // coordinates.
        ViewRootImpl window = from.getViewRootImpl();
        // the finger goes to the middle of the view, or of the part of a card that the next card in its row leaves uncovered
        int[] at = new int[2];
        to.getLocationInWindow(at);
        // For example, a card 100 px wide at left 0, whose next sibling starts at left 30, is
        // dropped on at the window x of the card plus 15, inside its visible strip.
        int shown = to.getWidth();
        if (to.getParent() instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) to.getParent();
            int next = row.indexOfChild(to) + 1;
            // Only a next sibling further to the right counts, so the last card of a row, or a
            // child of a vertical group, keeps its full width.
            if (next < row.getChildCount() && row.getChildAt(next).getLeft() > to.getLeft()) {
                shown = Math.min(shown, row.getChildAt(next).getLeft() - to.getLeft());
            }
        }
        float x = at[0] + shown / 2f;
        float y = at[1] + to.getHeight() / 2f;
        // the phone's part: the window reports the drop's result, which the drag's end then carries
        IWindowSession session = ReflectionHelpers.getField(window, "mWindowSession");
        boolean[] taken = {false};
        ReflectionHelpers.setField(window, "mWindowSession", Proxy.newProxyInstance(IWindowSession.class.getClassLoader(),
                new Class<?>[] {IWindowSession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportDropResult")) {
                        // args[1] is the flag that says whether the drop was taken.
                        taken[0] = (boolean) args[1];
                    }
                    return method.invoke(session, args);
                }));
        try {
            // The four events come in the order of a real drag, and all of them carry the same
            // point, so both the location event and the drop land on the target.
            int[] actions = {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED};
            for (int action : actions) {
                // Every event carries the clip's description, but only the drop carries the clip
                // data. Only the end carries a result, which is true when the window was told the
                // drop was taken.
                window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                        .setClipDescription(clip.getDescription())
                        .setClipData(action == DragEvent.ACTION_DROP ? clip : null)
                        .setResult(action == DragEvent.ACTION_DRAG_ENDED && taken[0]).build());
                // Idling after each event lets the work the app posted run before the next event.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            ReflectionHelpers.setField(window, "mWindowSession", session);
        }
    }

    private void type(String name, String text) {
        View view = find(name);
        // A SearchView gets the query and submits it. Any other view is cast to EditText, and a
        // view of neither kind throws ClassCastException, which run reports as failed.
        if (view instanceof SearchView) {
            ((SearchView) view).setQuery(text, true);
        } else {
            ((EditText) view).setText(text);
        }
    }

    private void back() {
        // The topmost shown window; with no window shown, this throws IndexOutOfBoundsException.
        View root = windows().get(0);
        // When the activity's own window is on top, the activity handles back itself; if that
        // finishes it, settle closes it afterwards.
        if (root == top().get().getWindow().getDecorView()) {
            top().get().onBackPressed();
        } else {
            // A dialog or popup on top gets the back key as a press and then a release, as the
            // hardware key sends it.
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Shows the screen: a PNG of the topmost window, then the texts and tappable views of each window. */
    private void show() throws Exception {
        // An empty stack means every activity has finished, and top() would throw.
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
                // Laying out with the root's own bounds places the children after measure without
                // moving the root.
                root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // One PNG per player, overwritten on each show; characters that are not word
                // characters in the player's name become underscores so the name fits a file name.
                File file = new File("target/screen-" + Settings.player().replaceAll("\\W", "_") + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("picture: " + file.getPath());
            }
        }
        // Windows print bottom first, so the topmost window prints last and is marked.
        for (int i = roots.size() - 1; i >= 0; i--) {
            StringBuilder text = new StringBuilder();
            describe(roots.get(i), text, false);
            System.out.println((i == 0 ? "[top window]" : "[window]") + text);
        }
        Menu menu = optionsMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                // The menu shows only visible items, as id name and title. An item id that is no
                // resource throws Resources.NotFoundException.
                items.append("\n  ").append(top().get().getResources().getResourceEntryName(menu.getItem(i).getItemId()))
                        .append(": ").append(menu.getItem(i).getTitle());
            }
        }
        if (items.length() > 0) {
            System.out.println("[options menu]" + items);
        }
        // Only a toast newer than the last one printed is shown, and of several new toasts only
        // the latest text.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Describes a view and those inside it; in a list row every named view can be tapped. */
    private void describe(View view, StringBuilder out, boolean inRow) {
        // A view that is not VISIBLE is skipped along with its subtree; the walk starts at a shown
        // root, so this check is enough.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only a positive id whose top byte is 0x7f is looked up by name; any other id, including
        // View.NO_ID, gives null.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof SearchView) {
            // a search field: its name, and the query typed in it
            CharSequence query = ((SearchView) view).getQuery();
            // An empty query shows as [name]; the inner views of the search field are not walked.
            out.append("\n  ").append(query.length() > 0 ? id + ": " + query : "[" + id + "]");
            return;
        }
        String face = cardFace(view);
        // Each view prints at most one line, checked in order: its text, then its card face, then
        // a card back, then its name if it can be tapped. Its children are still walked after.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(id == null ? "" : id + ": ").append(((TextView) view).getText());
        } else if (face != null) {
            out.append("\n  card ").append(face).append(raised(view) ? " (raised)" : "");
        } else if (String.valueOf(image(view)).matches(CARD_BACK)) {
            out.append("\n  card back");
        } else if (id != null && (view.isClickable() || view instanceof EditText || inRow)) {
            out.append("\n  [").append(id).append("]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // inRow becomes true below any AdapterView and stays true for the whole subtree
                // under it.
                describe(group.getChildAt(i), out, inRow || view instanceof AdapterView);
            }
        }
    }

    /**
     * A face name is one of h, s, d or c followed by two digits, or j followed by b or r. matches
     * tests the whole name, so h01 matches and h010 does not.
     */
    private static final String CARD_FACE = "[hsdc]\\d\\d|j[br]";
    /**
     * A back name is b, then a digit, then f or p, then one of h, v, t or l.
     */
    private static final String CARD_BACK = "b\\d[fp][hvtl]";

    /** The name of the drawable that an image view shows, when one was set by its resource; else null. */
    private static String image(View view) {
        // mResource holds the id given to setImageResource; an image set from a drawable or a
        // bitmap leaves it at 0, which gives null.
        int resource = view instanceof ImageView ? (int) ReflectionHelpers.getField(view, "mResource") : 0;
        return resource == 0 ? null : view.getResources().getResourceEntryName(resource);
    }

    /** The card face that an image view shows (h01, jb, ...); null for a card's back or an image of no card. */
    private static String cardFace(View view) {
        String image = image(view);
        // For example, an image named h01 gives h01, while a back named b1fh gives null.
        return image != null && image.matches(CARD_FACE) ? image : null;
    }

    /** Whether the card's animation leaves it above its row (a selected card slides up and stays there). */
    private static boolean raised(View card) {
        Animation animation = card.getAnimation();
        // A card counts as raised when its translationY is negative, or when a TranslateAnimation
        // that is kept after its end (fillAfter) ends at a negative Y. mToYValue is read as
        // stored, so for a relative Y type a negative fraction counts too.
        return card.getTranslationY() < 0 || (animation instanceof TranslateAnimation && animation.getFillAfter()
                && (float) ReflectionHelpers.getField(animation, "mToYValue") < 0);
    }
}
