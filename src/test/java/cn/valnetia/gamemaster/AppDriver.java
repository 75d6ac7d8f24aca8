/*
 * Test harness that plays the system's part around the app under Robolectric. stack is the back
 * stack with the front activity last, and start pushes onto it. run is the loop: each pass fits a
 * dialog, advances the main looper, starts or sends out the intents the app fired, and removes
 * finished activities, delivering results through callers and requestCodes. covered marks another
 * app in front and is cleared by comeBack or by the next start. step parses a step string, acts
 * through find and tap, then runs the looper so the step's effects settle.
 */
package cn.valnetia.gamemaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.service.GameVpnService;
import cn.valnetia.gamemaster.stubserver.StubServer;
import cn.valnetia.gamemaster.ui.ActivityMain;

/**
 * Drives the app in the Robolectric host the way Android would: binds GameVpnService (the host's part of a
 * bound service), starts activities from the intents the app sends (a running singleTask one gets onNewIntent),
 * gives the one in front window focus, fits a dialog larger than the display into it, hands a finished activity's
 * result to the activity that started it for one, runs the main looper and clock, and plays steps on the screen in
 * front (tap, type, back, wait), taking screenshots when asked and one of each activity when it first shows. As on a
 * device, the public folders (Download ...) lie under the external storage directory, and an intent for another app
 * (the package installer ...) covers the app: the activity in front pauses until the user comes back.
 */
public class AppDriver {
    /**
     * Ordered bottom to top, with the front activity last. Finished activities stay in the list
     * until run's sweep removes them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** An activity started for a result: the activity that asked for it, and its request code. */
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * Keyed by the started activity, and filled and emptied together with callers.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /** Intents for other apps (the package installer, a browser ...), in the order they were sent. */
    public final List<Intent> sentOut = new ArrayList<>();
    /** Another app's screen is in front of the app's; the user comes back with back, allow or install. */
    private boolean covered;
    /** Apps the package installer installed (each gets its own uid). */
    private int installed;
    /**
     * null turns screenshots off; startApp passes null.
     */
    private final File screenDir;
    /**
     * Prefixes file names so that screenshots sort in the order they were taken.
     */
    private int shots;
    /** The activities that came to the front so far (each got a PNG when it first showed). */
    private final Set<Activity> shown = new HashSet<>();

    public AppDriver(File screenDir) {
        // Must run before the app asks for a public folder, so that folder resolves under the
        // external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        this.screenDir = screenDir;
        if (screenDir != null) {
            screenDir.mkdirs();
        }
    }

    /** The host's part of binding: the service is created and its binder handed to whoever binds its intent. */
    public static GameVpnService registerVpnService() {
        // create() runs onCreate only; the service is never started through startService.
        ServiceController<GameVpnService> controller = Robolectric.buildService(GameVpnService.class).create();
        GameVpnService service = controller.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameVpnService.class);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Binding is matched by intent, so only a bind intent that names GameVpnService gets this
        // binder.
        app.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), GameVpnService.class), service.onBind(intent));
        return service;
    }

    /**
     * A later start: the settings hold what the first start left (the consent given, the device activated), and
     * AppMain, which binds the service when it starts, ran before the host had one.
     */
    public static void givenEarlierStart() {
        ConfigManager.getInstance().setCommonFlagBit59();
        ConfigManager.getInstance().activate();
        // The bind is repeated here so that it reaches a service already registered with
        // registerVpnService; call this after registering.
        AppInitializer.bindVpnService(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts the app as a user would: the system VPN consent counts as given, GameVpnService is bound, the
     * launcher shows the privacy consent, it is agreed to, and the main screen comes to the front.
     */
    public static AppDriver startApp() throws Exception {
        // A null prepare result is how VpnService.prepare reports consent already given, so no
        // system consent screen is started.
        ShadowVpnService.setPrepareResult(null);
        registerVpnService();
        AppDriver driver = new AppDriver(null);
        driver.startLauncher();
        // Gives the launcher time to show the privacy consent dialog before its positive button is
        // tapped.
        driver.run(500);
        driver.step("tap:dialog_base_positive");
        driver.runUntil(ActivityMain.class, 20000);
        return driver;
    }

    public Activity start(Intent intent) throws Exception {
        // The intent must name a component, because the class is loaded from it.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // A singleTask activity that runs already gets the intent in onNewIntent, and the ones above it finish.
        if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0)
                .launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = 0; i < stack.size(); i++) {
                // The lowest running instance of the class is used. Activities above it are only
                // finished here; run's next sweep destroys them and removes them from the stack.
                if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
                    for (int j = i + 1; j < stack.size(); j++) {
                        stack.get(j).get().finish();
                    }
                    return stack.get(i).newIntent(intent).get();
                }
            }
        }
        if (!stack.isEmpty()) {
            // The activity being covered loses focus before the new one is built.
            focus(stack.get(stack.size() - 1), false);
        }
        // Starting one of the app's own activities ends any covering by another app.
        covered = false;
        // setup() takes the new activity through create, start and resume and makes it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        focus(controller, true);
        return controller.get();
    }

    /** As Android does, the window in front gets focus and the one it covers loses it; a window not shown has none. */
    private static void focus(ActivityController<? extends Activity> controller, boolean hasFocus) {
        if (controller.get().getWindow().getDecorView().getViewRootImpl() != null) {
            controller.windowFocusChanged(hasFocus);
        }
    }

    public Activity startLauncher() throws Exception {
        // The manifest's launcher activity for this package.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    public Activity current() {
        // The top entry can be finishing but not yet removed until the next sweep.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the looper and the clock for this long, starting the activities the app asks for and dropping finished ones. */
    public void run(long millis) throws Exception {
        // The loop runs on wall time while idleFor advances the looper clock by 50 ms a pass.
        // Looper time therefore runs ahead of wall time, by up to 50 ms per 20 ms slept.
        long end = System.currentTimeMillis() + millis;
        do {
            // The dialog is fitted before the looper runs, so the next layout uses the fitted
            // size.
            fitDialogToDisplay();
            idleFor(50);
            // Real time passes so that worker threads, such as TaskExecutors tasks and network
            // calls, can finish and post back.
            Thread.sleep(20);
            // Only one intent is taken per pass, so several fired at once are started on
            // consecutive passes.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity caller = current();
            // The host logs each start with its request code (-1: no result asked for) beside the intent.
            ShadowActivity.IntentForResult request = caller == null ? null
                    : shadowOf(caller).getNextStartedActivityForResult();
            // Only an intent with an explicit component is started here; any other intent counts
            // as one for another app.
            if (next != null && next.getComponent() != null) {
                Activity started = start(next);
                // Identity with next ties the request to this exact intent. A plain startActivity
                // leaves the started activity without a caller.
                if (request != null && request.intent == next && request.requestCode >= 0) {
                    callers.put(started, caller);
                    requestCodes.put(started, request.requestCode);
                }
            } else if (next != null) {
                sentOut.add(next);
                // Only the first outside intent pauses the app. Later ones while covered are just
                // recorded.
                if (!covered && !stack.isEmpty()) {
                    // The other app's screen covers the app's: the activity in front pauses.
                    covered = true;
                    focus(stack.get(stack.size() - 1), false);
                    stack.get(stack.size() - 1).pause();
                }
            }
            // Walks from the top down so that removing an entry does not shift the indices still
            // to be visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing() && !a.isDestroyed()) {
                    // The caller gets onActivityResult after this pause, before the finished
                    // activity is stopped and destroyed, and before the activity beneath resumes.
                    stack.get(i).pause();
                    Activity to = callers.remove(a);
                    Integer requestCode = requestCodes.remove(a);
                    // requestCode is never null when to is set, because both maps are filled and
                    // emptied together.
                    if (to != null && !to.isDestroyed()) {
                        shadowOf(to).callOnActivityResult(requestCode,
                                shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    }
                    stack.get(i).stop().destroy();
                    stack.remove(i);
                    // i equal to the new size means the top activity was removed. With [Main, A,
                    // B], B finishing at i 2 leaves size 2, so A resumes and gets focus. A
                    // finishing at i 1 leaves B in front untouched.
                    if (!stack.isEmpty() && i == stack.size()) {
                        focus(stack.get(stack.size() - 1).resume(), true);
                    }
                }
            }
            // The set holds instances, so a new instance of an already seen class gets its own
            // screenshot.
            if (current() != null && shown.add(current())) {
                screenshot("shown");
            }
        } while (System.currentTimeMillis() < end);
    }

    /** As the window manager does, a dialog window larger than the display is fitted into it. */
    private void fitDialogToDisplay() {
        Dialog dialog = showingDialog();
        DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        WindowManager.LayoutParams attr = dialog == null ? null : dialog.getWindow().getAttributes();
        // On a 1080 x 1920 display, a dialog 1200 wide with height WRAP_CONTENT (-2) becomes 1080
        // wide and keeps -2. Negative layout constants never exceed the display, so they are left
        // alone.
        if (attr != null && (attr.width > display.widthPixels || attr.height > display.heightPixels)) {
            attr.width = Math.min(attr.width, display.widthPixels);
            attr.height = Math.min(attr.height, display.heightPixels);
            dialog.getWindow().setAttributes(attr);
        }
    }

    /**
     * Runs the main looper's tasks and advances the clock by this long. The host's clock stands still while tasks
     * run, so a task that reposts itself until time has passed (a Scroller animation) would spin for ever: after
     * every 20 tasks run at one instant the clock moves on 1 ms, as it would on a device.
     */
    private static void idleFor(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        int sameInstant = 0;
        long instant = SystemClock.uptimeMillis();
        while (true) {
            long now = SystemClock.uptimeMillis();
            // A task due exactly at end still runs, because the test is now <= end.
            if (!looper.isIdle() && now <= end) {
                looper.runOneTask();
                if (SystemClock.uptimeMillis() != instant) {
                    instant = SystemClock.uptimeMillis();
                    sameInstant = 0;
                } else if (++sameInstant >= 20) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                    instant = SystemClock.uptimeMillis();
                    sameInstant = 0;
                }
                continue;
            }
            // Return only once the clock has reached end. The idle branch below advances the clock
            // at most to end.
            if (now >= end) {
                return;
            }
            // A next time after now and before end is jumped to exactly: now 1000, end 1050, next
            // 1030 advances 30 ms. Any other value moves the clock straight to end.
            long next = looper.getNextScheduledTaskTime().toMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis((next > now && next < end ? next : end) - now));
            instant = SystemClock.uptimeMillis();
            sameInstant = 0;
        }
    }

    /** Runs until an activity of this class is in front, or fails after the timeout. */
    public Activity runUntil(Class<? extends Activity> cls, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            run(100);
            // The class is checked after each 100 ms slice, so at least one slice always runs; an
            // instance of a subclass also counts.
            if (cls.isInstance(current())) {
                return current();
            }
        }
        // The message names the activity that was in front instead, to help find where the flow
        // stopped.
        throw new AssertionError("not reached: " + cls.getSimpleName() + ", in front: " + current());
    }

    /** Runs until the condition holds (a server's answer or an engine sample shows), or fails after the timeout. */
    public void runUntil(String what, java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked first, so an already true condition returns without running the
        // looper.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached: " + what);
            }
            run(100);
        }
    }

    /**
     * The dialog showing in front, the last shown of the activity in front (or of no activity); a dialog of an
     * activity beneath stays with that activity's window.
     */
    public Dialog showingDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The host's list still holds dialogs that were dismissed, hence the isShowing check. It
        // is scanned from the most recently shown.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            // A dialog's context is usually a wrapper, so the chain is unwrapped until an Activity
            // or a context that is not a wrapper is reached.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // A dialog without an activity counts as in front whichever activity is current.
            if (dialogs.get(i).isShowing() && (!(context instanceof Activity) || context == current())) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * The view with this id name, in the dialog in front if one shows, else in the activity in front; "ID#N" is the
     * Nth view of that id there (a list's or grid's Nth row or cell).
     */
    public View find(String idName) {
        return find(idName, false);
    }

    /** As find; onlyInFront: while a dialog shows, only its views (as on a device, a tap reaches no view beneath). */
    private View find(String idName, boolean onlyInFront) {
        // "row#3" gives nth 3 and the id name "row"; a name without "#" gives 1. Matches are
        // counted depth-first, parent before children.
        int nth = idName.contains("#") ? Integer.parseInt(idName.substring(idName.indexOf('#') + 1)) : 1;
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName.split("#")[0], "id",
                RuntimeEnvironment.getApplication().getPackageName());
        return find(idName, view -> view.getId() == id, nth, onlyInFront);
    }

    private View find(String name, Predicate<View> matches, int nth, boolean onlyInFront) {
        Dialog dialog = showingDialog();
        // The dialog is searched first. The activity is searched only when the dialog has no match
        // and onlyInFront does not rule the activity out.
        View view = dialog != null ? find(dialog.getWindow().getDecorView(), matches, nth) : null;
        if (view == null && current() != null && (dialog == null || !onlyInFront)) {
            view = find(current().getWindow().getDecorView(), matches, nth);
        }
        if (view == null) {
            throw new AssertionError("no view " + name + " on " + (dialog != null ? dialog : current()));
        }
        return view;
    }

    /** The Nth view that matches and shows (what a person can tap), else the first that matches. */
    private static View find(View root, Predicate<View> matches, int nth) {
        // The first pass counts only shown views. If it finds none, the first match in any state
        // is returned and nth is ignored, so "ID#2" with a single shown match falls back to the
        // first match.
        View shown = shown(root, matches, new int[]{nth}, true);
        return shown != null ? shown : shown(root, matches, new int[]{1}, false);
    }

    private static View shown(View view, Predicate<View> matches, int[] nth, boolean onlyShown) {
        // nth is a one-element array so the countdown is shared across the recursion. It goes down
        // only for matching views that pass the shown test.
        if (matches.test(view) && (view.isShown() || !onlyShown) && --nth[0] == 0) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), matches, nth, onlyShown);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Plays one step: tap:ID (or ID#N), text:TITLE (a tap on the shown view with that text), type:ID=TEXT,
     * code:ID=PHONE (the last code the server sent to the phone typed in), hold:ID (a long press), show:ID (scrolled
     * into sight), back, allow, install, wait:MILLIS. While another app is in front, back and allow come back to the
     * app, and install is the package installer's: it installs the APK it was handed first.
     */
    public void step(String step) throws Exception {
        // Only back and install are routed to the other app here. allow always goes to its own
        // branch below, which also comes back to the app.
        if (covered && (step.equals("back") || step.equals("install"))) {
            if (step.equals("install")) {
                // Installs the data URI of the most recently sent-out intent.
                install(sentOut.get(sentOut.size() - 1).getData());
            }
            comeBack();
        } else if (step.startsWith("tap:")) {
            tap(find(step.substring(4), true));
        } else if (step.startsWith("text:")) {
            String title = step.substring(5);
            // The text must equal the view's whole text, and the first shown match is tapped.
            tap(find(title, view -> view instanceof TextView && title.contentEquals(((TextView) view).getText()), 1,
                    true));
        } else if (step.startsWith("type:")) {
            // The split limit of 2 keeps later "=" signs in the text: "name=a=b" types "a=b", and
            // a step without "=" types "".
            String[] parts = step.substring(5).split("=", 2);
            ((TextView) find(parts[0], true)).setText(parts.length > 1 ? parts[1] : "");
        } else if (step.startsWith("code:")) {
            // The host reads the SMS for the user: the code goes into the field, or a digit a box into a row of boxes.
            String[] parts = step.substring(5).split("=", 2);
            // The step must have the form ID=PHONE. parts[1] is the phone number whose last code
            // the stub server returns.
            View view = find(parts[0], true);
            String code = StubServer.get().lastCode(parts[1]);
            if (code == null) {
                throw new AssertionError("no code sent to " + parts[1]);
            }
            // A single field gets the whole code. Otherwise child i of the group gets digit i, so
            // the group needs at least as many TextView children as the code has digits.
            if (view instanceof TextView) {
                ((TextView) view).setText(code);
            } else {
                for (int i = 0; i < code.length(); i++) {
                    ((TextView) ((ViewGroup) view).getChildAt(i)).setText(code.substring(i, i + 1));
                }
            }
        } else if (step.equals("back")) {
            // An open dialog takes back before the activity does.
            Dialog dialog = showingDialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else if (current() != null) {
                current().onBackPressed();
            }
        } else if (step.equals("allow")) {
            // The system's permission dialog: the user allows what the activity in front last asked for.
            ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
            // Granting on the application as well makes later permission checks report granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
            comeBack();
        } else if (step.startsWith("hold:")) {
            // The user presses the view and holds it there: a long press.
            View view = find(step.substring(5), true);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The view's centre in window coordinates, which are also the root view's coordinates.
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            // Holds for a second of wall time, and more than that on the looper clock, so the
            // press lasts well past the long-press timeout.
            run(1000);
            // The same down time pairs this UP event with the earlier DOWN.
            view.getRootView().dispatchTouchEvent(
                    MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        } else if (step.startsWith("show:")) {
            // The user scrolls the view into sight.
            View view = find(step.substring(5), true);
            // immediate true scrolls at once, with no animation.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        } else if (step.startsWith("wait:")) {
            run(Long.parseLong(step.substring(5)));
            // wait returns here, skipping the settling run every other step gets.
            return;
        }
        // Every other step ends with 300 ms of running so its effects settle.
        run(300);
    }

    /** A tap on the view: a view in an item of a list or grid (or the item) reaches the list's item listener. */
    private static void tap(View view) {
        View item = view;
        // Walks up to the nearest ancestor that has a click listener, or that sits directly in an
        // AdapterView.
        while (!item.hasOnClickListeners() && item.getParent() instanceof ViewGroup
                && !(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        // An item without its own listener inside an AdapterView goes to the list's item click at
        // that item's position.
        if (item.getParent() instanceof AdapterView && !item.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** The user comes back from the other app in front, if one is: the app's activity in front resumes. */
    private void comeBack() {
        // Does nothing unless another app is in front.
        if (covered) {
            covered = false;
            focus(stack.get(stack.size() - 1).resume(), true);
        }
    }

    /** The package installer: the APK behind the URI is installed as an app (own uid) and PACKAGE_ADDED is broadcast. */
    private void install(Uri uri) throws Exception {
        File apk = File.createTempFile("install", ".apk");
        // The APK is copied out of the content URI into a temporary file, because the archive can
        // only be read from a path.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        // Each install gets its own uid: the first gets 10100, the next 10101.
        info.applicationInfo.uid = 10100 + installed++;
        info.applicationInfo.sourceDir = apk.getPath();
        // Registering the package makes the package manager's queries find it, and the broadcast
        // that follows lets the app's receivers react as they would on a device.
        shadowOf(pm).installPackage(info);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
    }

    /** Writes a PNG of the activity in front (and of its dialog over it, if one shows) to the screen folder. */
    public File screenshot(String name) throws Exception {
        Activity activity = current();
        // Returns null when no activity is in front or when screenshots are off.
        if (activity == null || screenDir == null) {
            return null;
        }
        Dialog dialog = showingDialog();
        View root = activity.getWindow().getDecorView();
        // Width and height of at least 1, because a bitmap cannot be created with a size of zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        setDrawingTime(root);
        root.draw(canvas);
        if (dialog != null) {
            View dv = dialog.getWindow().getDecorView();
            setDrawingTime(dv);
            // Translucent black (alpha 120 of 255) dims the activity beneath the dialog.
            canvas.drawARGB(120, 0, 0, 0);
            canvas.save();
            // Centres the dialog: root 1080 x 1920 with a 900 x 600 dialog gives an offset of (90,
            // 660).
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        // "%02d" gives names such as "03-ActivityMain-shown.png"; past 99 the number grows to
        // three digits.
        File file = new File(screenDir, String.format("%02d-%s-%s.png", ++shots, activity.getClass().getSimpleName(), name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * A frame drawn by hand keeps the drawing time of the last frame the host drew, so view animations would be
     * drawn as they were then (an icon still faded out): the frame is drawn at the current time, as a device's is.
     */
    private static void setDrawingTime(View root) {
        try {
            java.lang.reflect.Field infoField = View.class.getDeclaredField("mAttachInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(root);
            // A detached view has no attach info, so its drawing time is left as it is.
            if (info != null) {
                java.lang.reflect.Field time = info.getClass().getDeclaredField("mDrawingTime");
                time.setAccessible(true);
                // The looper clock that idleFor advances is used here, so animations are drawn at
                // the simulated time.
                time.setLong(info, SystemClock.uptimeMillis());
            }
        } catch (ReflectiveOperationException e) {
            // The frame is drawn with the time it has.
        }
    }
}
