package testhost;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.widget.LabeledImageButton;
import com.branoro.widget.LabeledImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts of Android that Robolectric leaves to its caller: it runs the services that the
 * app starts or binds (one live instance per class), starts the activities that the app asks for
 * (a back stack; results go back to the caller), and lets time pass, both on the main looper's clock
 * and for the real threads (AndroidAnnotations' @Background, sockets). The stand-in servers of
 * stubs/server are up before the app is created (HostBoot). With -Dapp.print=true it prints what
 * each new screen shows.
 */
public final class AndroidHost {

    private static final long STEP_MS = 50;

    private final Application app;
    private final ShadowApplication shadowApp;
    private final List<Entry> stack = new ArrayList<Entry>();
    private final List<Intent> outside = new ArrayList<Intent>();
    private final Map<Intent, Activity> outsideCallers = new IdentityHashMap<Intent, Activity>();
    private final boolean print = Boolean.getBoolean("app.print");
    private int startId;
    private String lastPrinted;

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;

        Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
        }
    }

    private AndroidHost() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // a device has an identity (Robolectric's phone has none; its ANDROID_ID: HostBoot)
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        // its shared storage (the "SD card") is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // its media player plays the sound it is given, here a second of it (Robolectric's plays only
        // sources a test has declared)
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    /** This host's IMEI. */
    public static final String DEVICE_ID = "860000000000017";

    /** A host for this test's application. Call it before the app does anything. */
    public static AndroidHost start() {
        AndroidHost host = new AndroidHost();
        HostMediaStore.install(host.app);
        HostContacts.install(host.app);
        return host;
    }

    public Application app() {
        return app;
    }

    /** Launches the activity as the launcher would. */
    public <T extends Activity> T launch(Class<T> cls) {
        return cls.cast(launch(new Intent(app, cls), null));
    }

    private Activity launch(Intent intent, Activity caller) {
        Class<? extends Activity> cls = activityClass(intent);
        if (cls == null) {
            outside.add(intent);
            outsideCallers.put(intent, caller);
            return null;
        }
        if (singleTask(cls)) {
            // its instance in the back stack comes to the top: the screens over it close, and it gets the intent
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (e.controller.get().getClass() == cls && !e.controller.get().isFinishing()) {
                    while (stack.size() > i + 1) {
                        Entry above = stack.remove(stack.size() - 1);
                        if (!above.controller.get().isDestroyed()) {
                            above.controller.pause().stop().destroy();
                        }
                    }
                    e.controller.newIntent(new Intent(intent)).restart().resume();
                    runningTask();
                    return e.controller.get();
                }
            }
        }
        Entry top = top();
        if (top != null && !top.controller.get().isFinishing()) {
            top.controller.pause().stop();
        }
        // buildActivity sets the component of the intent it gets: the caller's own stays as it was
        // sent, since the caller's result is matched against it
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent)).setup();
        stack.add(new Entry(c, caller, intent));
        runningTask();
        return c.get();
    }

    private boolean singleTask(Class<? extends Activity> cls) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode
                    == ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || ri.activityInfo == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
                return null;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        try {
            return (Class<? extends Activity>) Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * The screen that started an activity: the top one, or the nearest under it when the top is
     * finishing (a screen that closes itself, e.g. on a posted event, lets the one under it go on,
     * and a result goes back to that one).
     */
    private Activity starter() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return current();
    }

    /** The activity on top of the back stack, or null when none is left. */
    public Activity current() {
        Entry top = top();
        return top == null ? null : top.controller.get();
    }

    /** Intents for other apps (dialer, browser, maps...) that the app started. */
    public List<Intent> outsideIntents() {
        return outside;
    }

    /**
     * Another app's screen that the app started for a result answers (the camera took the
     * picture, the gallery gave an image...): the result goes back to the screen that asked.
     */
    public void answer(Intent outsideIntent, int resultCode, Intent data) {
        Activity caller = outsideCallers.get(outsideIntent);
        shadowOf(HostActivityGroups.resultTarget(caller)).receiveResult(outsideIntent, resultCode, data);
        step();
    }

    /**
     * The device's network changes to one of this type (ConnectivityManager.TYPE_WIFI,
     * TYPE_MOBILE...) or is lost (-1), and Android tells the apps (CONNECTIVITY_ACTION, sticky: a
     * receiver registered later hears the last one at once); the Wi-Fi or mobile network it leaves
     * reads as disconnected.
     */
    public void network(int type) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int other : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            if (other != type) {
                shadowOf(cm).setNetworkInfo(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        other, 0, true, NetworkInfo.State.DISCONNECTED));
            }
        }
        shadowOf(cm).setActiveNetworkInfo(info);
        Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (info == null) {
            changed.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        } else {
            changed.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type);
        }
        app.sendStickyBroadcast(changed);
        step();
    }

    /** One step: services started or stopped, activities started or finished, the main looper's due tasks. */
    public void step() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<?> cls = HostServices.serviceClass(intent);
            if (cls != null) {
                HostServices.startCommand(cls, intent, ++startId);
            }
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            Class<?> cls = HostServices.serviceClass(intent);
            if (cls != null) {
                HostServices.destroy(cls);
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            launch(intent, starter());
        }
        Entry top;
        if (top() != null) {
            HostActivityGroups.finishFromChild(top().controller.get());
        }
        while ((top = top()) != null && (top.controller.get().isFinishing() || top.controller.get().isDestroyed())) {
            stack.remove(stack.size() - 1);
            Activity finished = top.controller.get();
            if (!finished.isDestroyed()) {
                top.controller.pause().stop().destroy();
            }
            Entry under = top();
            if (under != null) {
                if (top.caller == under.controller.get()) {
                    try {
                        shadowOf(HostActivityGroups.resultTarget(under.controller.get())).receiveResult(top.intent,
                                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started with startActivity: no result goes back
                    }
                }
                under.controller.restart().resume();
            }
        }
        // a screen that finished under the top one is destroyed too (it hears no more events)
        for (int i = stack.size() - 2; i >= 0; i--) {
            Entry e = stack.get(i);
            if (e.controller.get().isFinishing() && !e.controller.get().isDestroyed()) {
                stack.remove(i);
                e.controller.destroy();
            }
        }
        runningTask();
        shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
        printScreen();
    }

    /** ActivityManager's running task, as Android keeps it: the top of the back stack. */
    private void runningTask() {
        Activity a = current();
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        if (a != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = a.getComponentName();
            task.baseActivity = stack.get(0).controller.get().getComponentName();
            task.numActivities = stack.size();
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** Lets time pass, step by step, until the condition holds; false when it did not within timeoutMs of real time. */
    public boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            step();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                Thread.sleep(10);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Lets ms of real time pass (and the main looper's clock with it), then, on a loaded machine, up
     * to 10 s more until the app's background threads have nothing running or due.
     */
    public void settle(long ms) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, ms);
        final ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Runnable task : background.getQueue()) {
                    if (!(task instanceof Delayed) || ((Delayed) task).getDelay(TimeUnit.MILLISECONDS) <= 0) {
                        return false;
                    }
                }
                return background.getActiveCount() == 0;
            }
        }, 10000);
        // what the last background task posted to the UI thread runs too
        step();
    }

    /** Waits until an activity of this class is on top, and returns it. */
    public <T extends Activity> T waitForScreen(final Class<T> cls, long timeoutMs) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cls.isInstance(current());
            }
        }, timeoutMs);
        Activity a = current();
        if (!cls.isInstance(a)) {
            throw new AssertionError("expected " + cls.getName() + " on top, found "
                    + (a == null ? "no activity" : a.getClass().getName() + ": " + text(a)));
        }
        return cls.cast(a);
    }

    /** What the top activity shows: its visible texts, and those of a dialog over it. */
    public String screen() {
        Activity a = current();
        return a == null ? "" : text(a);
    }

    public static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            sb.append("| dialog: ");
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString().trim();
    }

    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString().trim();
    }

    /**
     * What a scanner reads from the QR code this image shows. It is decoded as a pure barcode: zxing's
     * general detector misreads about 2 in 100 clean, generated codes.
     */
    public static String scanQr(ImageView image) throws Exception {
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v == null || !v.isShown()) {
            return;
        }
        CharSequence t = word(v);
        if (t != null && t.toString().trim().length() > 0) {
            sb.append('[').append(t.toString().trim()).append("] ");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }

    /** What a view shows as words: a TextView's text, or the word that an icon control draws over its picture. */
    private static CharSequence word(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText();
        }
        return v instanceof LabeledImageView || v instanceof LabeledImageButton ? v.getContentDescription() : null;
    }

    /** The first shown view whose text is this: in a dialog over the top activity, else in that activity. */
    public View findText(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            View v = findText(d.getWindow().getDecorView(), text);
            if (v != null) {
                return v;
            }
        }
        return findText(current().getWindow().getDecorView(), text);
    }

    /** The view shows whole on the screen: its parents cut none of it. */
    public static boolean shownWhole(View v) {
        Rect shown = new Rect();
        return v.getGlobalVisibleRect(shown) && shown.width() == v.getWidth() && shown.height() == v.getHeight();
    }

    /** The shown view under v whose text or word, trimmed, is this text; null when none is. */
    public static View findText(View v, String text) {
        if (v == null || !v.isShown()) {
            return null;
        }
        CharSequence word = word(v);
        if (word != null && text.equals(word.toString().trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the shown view with this text (or its nearest clickable parent), then takes a step. */
    public void clickText(String text) {
        View v = findText(text);
        if (v == null) {
            throw new AssertionError("no view shows \"" + text + "\" on " + screen());
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                // a tap on a list row that does not take clicks itself is the list's item click
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                step();
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        step();
    }

    private void printScreen() {
        if (!print) {
            return;
        }
        Activity a = current();
        String line = a == null ? "(no screen)" : a.getClass().getSimpleName() + ": " + text(a);
        if (!line.equals(lastPrinted)) {
            System.out.println("SCREEN " + line);
            lastPrinted = line;
        }
    }
}
