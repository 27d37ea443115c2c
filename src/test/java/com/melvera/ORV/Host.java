package com.melvera.ORV;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: the app under Robolectric, booted from its manifest (MainApplication, then the
 * launcher activity), with the files it reads at start-up in place (src/test/resources/device).
 * This class plays the host's part only, a screen and a finger: it runs the activities and
 * services the app starts (a line "-> activity" for each activity), prints the shown views (id
 * names and texts) whenever another activity has come to the top, and takes commands from standard
 * input until its end: tap &lt;id-name or text&gt;, type &lt;id-name&gt; &lt;text&gt;, back, show.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class Host {
    /**
     * The app's Apache HTTP client is the library the manifest asks for (org.apache.http.legacy),
     * here httpclient 4.5: the few older org.apache.http classes in Robolectric's android-all give
     * way to it, as the platform's do to the legacy library on a device (the class where they clash
     * is named as well, which also gives this runner a sandbox, and the app's singletons, of its own).
     * Each test class gets a sandbox of its own too (a name that is no class marks it), so that
     * every start is a first start of the process, with none of an earlier start's singletons.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                    .doNotAcquireClass(method.getDeclaringClass().getName() + "$Process").build();
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
            shadows.add(Back.class);
            shadows.add(Surfaces.class);
            shadows.add(Videos.class);
            return shadows.toArray(new Class<?>[0]);
        }
    }

    /**
     * Back as on a device: Robolectric's Activity.onBackPressed only finishes; the platform's
     * first pops the activity's fragment back stack.
     */
    @Implements(Activity.class)
    public static class Back extends ShadowActivity {
        @Implementation
        @Override
        protected void onBackPressed() {
            FragmentManager fragments = realActivity.getFragmentManager();
            if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * A SurfaceView's holder as on a device: the view's own, whose Surface exists (not yet valid)
     * before the window creates it; Robolectric's fake holder has none.
     */
    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        @RealObject
        private SurfaceView mView;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            try {
                Field holder = SurfaceView.class.getDeclaredField("mSurfaceHolder");
                holder.setAccessible(true);
                return (SurfaceHolder) holder.get(mView);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A VideoView is such a SurfaceView too; the platform's own VideoView runs on it (nothing plays here). */
    @Implements(VideoView.class)
    public static class Videos extends Surfaces {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        new Host().run(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    /** Robolectric counts a bindService as a start too: the host tells the real starts apart here. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceStarts extends ShadowContextImpl {
        static final Queue<Intent> sStarted = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            sStarted.add(service);
            return super.startService(service);
        }
    }

    /** An activity on the back stack, with the request that started it. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        IntentForResult request;
    }

    private final List<Entry> mStack = new ArrayList<>();
    private final Map<ComponentName, Service> mStarted = new HashMap<>();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Object mStartedMark = new Object();
    private PrintStream mOut;
    private Activity mShown;

    public void run(BufferedReader in, PrintStream out) throws Exception {
        mOut = out;
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            boot();
            commands(in);
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    private void boot() throws Exception {
        ServiceStarts.sStarted.clear();
        shadowOf(mApp).checkActivities(true);
        Path device = Paths.get(Host.class.getResource("/device/files").toURI());
        File files = ((MainApplication) mApp).getApplicationFilePath();
        try (Stream<Path> shipped = Files.walk(device)) {
            for (Path path : (Iterable<Path>) shipped::iterator) {
                Path target = files.toPath().resolve(device.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        mApp.startActivity(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        settle();
    }

    private void commands(BufferedReader in) throws Exception {
        for (String line; top() != null && (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+", 2);
            String[] field = word.length > 1 ? word[1].split("\\s+", 2) : word;
            try {
                if (word[0].equals("tap") && word.length > 1) {
                    View target = find(word[1]);
                    if (!target.isEnabled()) {
                        throw new IllegalArgumentException(word[1] + " is disabled");
                    }
                    tap(target);
                } else if (word[0].equals("type") && field.length > 1) {
                    ((TextView) find(field[0])).setText(field[1]);
                } else if (word[0].equals("back")) {
                    top().onBackPressed();
                } else if (!word[0].equals("show")) {
                    mOut.println("? tap <id-name|text> | type <id-name> <text> | back | show");
                    continue;
                }
            } catch (IllegalArgumentException | ClassCastException e) {
                mOut.println("? " + e.getMessage());
                continue;
            }
            settle();
            if (word[0].equals("show")) {
                show();
            }
        }
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    /**
     * Runs the main looper with the clock until the app has been quiet for half a second, then
     * shows the screen if another activity has come to the top.
     */
    private void settle() throws Exception {
        for (int quiet = 0, round = 0; quiet < 10 && round < 400; round++) {
            quiet = pump() ? 0 : quiet + 1;
        }
        if (top() != mShown) {
            show();
        }
    }

    /** 50 ms of the app's life; whether anything happened in them. */
    private boolean pump() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Thread.sleep(50);
        boolean busy = !looper.isIdle();
        looper.idleFor(Duration.ofMillis(50));
        return system() || busy;
    }

    /** The system's part: starts and stops what the app asked for. Returns whether it did anything. */
    private boolean system() throws Exception {
        boolean did = false;
        for (Intent intent; (intent = ServiceStarts.sStarted.poll()) != null; did = true) {
            Service service = mStarted.get(intent.getComponent());
            if (service == null) {
                service = (Service) ReflectionHelpers.getField(record(intent.getComponent(), true), "service");
                mStarted.put(intent.getComponent(), service);
            }
            service.onStartCommand(intent, 0, 1);
        }
        for (Intent intent; (intent = shadowOf(mApp).getNextStoppedService()) != null; did = true) {
            stopService(intent.getComponent());
        }
        for (Map.Entry<ComponentName, Service> running : new ArrayList<>(mStarted.entrySet())) {
            if (shadowOf(running.getValue()).isStoppedBySelf()) {
                stopService(running.getKey());
                did = true;
            }
        }
        for (IntentForResult next; (next = shadowOf(mApp).getNextStartedActivityForResult()) != null; did = true) {
            startActivity(next);
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).controller.get().isFinishing()) {
                finish(i);
                did = true;
            }
        }
        return did;
    }

    /**
     * A service runs once however it is reached: started ones share the record of Robolectric's
     * real bound services (robolectric.bindRealServices), where the host's mark keeps them alive
     * until they are stopped.
     */
    private Object record(ComponentName name, boolean start) throws Exception {
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        Map<ComponentName, Object> records = ReflectionHelpers.getField(bound, "records");
        Object record = records.get(name);
        if (record == null && start) {
            record = ReflectionHelpers.callConstructor(Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord"),
                    ClassParameter.from(ComponentName.class, name));
            ReflectionHelpers.callInstanceMethod(record, "create");
            records.put(name, record);
        }
        if (record != null) {
            Set<Object> connections = ReflectionHelpers.getField(record, "connections");
            if (start) {
                connections.add(mStartedMark);
            } else if (connections.remove(mStartedMark) && connections.isEmpty()) {
                ReflectionHelpers.callInstanceMethod(record, "unbindAndDestroy");
                records.remove(name);
            }
        }
        return record;
    }

    private void stopService(ComponentName name) throws Exception {
        if (mStarted.remove(name) != null) {
            record(name, false);
        }
    }

    /** Starts an activity of the app on top; FLAG_ACTIVITY_CLEAR_TOP first closes an older one and those above it. */
    private void startActivity(IntentForResult next) throws Exception {
        ResolveInfo info = mApp.getPackageManager().resolveActivity(next.intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(mApp.getPackageName())) {
            mOut.println("(outside the app: " + next.intent + ")");
            return;
        }
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        mOut.println("-> " + type.getName() + (next.requestCode >= 0 ? " (for result " + next.requestCode + ")" : ""));
        boolean cleared = false;
        for (int i = 0; i < mStack.size() && (next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i++) {
            if (mStack.get(i).controller.get().getClass() == type) {
                mStack.get(mStack.size() - 1).controller.pause();
                while (mStack.size() > i) {
                    mStack.remove(mStack.size() - 1).controller.stop().destroy();
                }
                cleared = true;
                break;
            }
        }
        Entry entry = new Entry();
        entry.caller = top();
        entry.request = next;
        entry.controller = Robolectric.buildActivity(type, next.intent);
        if (entry.caller != null && !cleared) {
            mStack.get(mStack.size() - 1).controller.pause();
        }
        mStack.add(entry);
        entry.controller.setup();
        if (entry.caller != null && !cleared) {
            mStack.get(mStack.size() - 2).controller.stop();
        }
    }

    /** A finished activity goes; its result goes back to the one that asked for it. */
    private void finish(int index) {
        Entry entry = mStack.remove(index);
        Activity gone = entry.controller.get();
        boolean wasTop = index == mStack.size();
        if (wasTop) {
            entry.controller.pause();
        }
        boolean below = wasTop && !mStack.isEmpty();
        if (below) {
            mStack.get(mStack.size() - 1).controller.restart();
        }
        if (entry.caller != null && entry.request.requestCode >= 0 && !entry.caller.isFinishing()) {
            shadowOf(entry.caller).receiveResult(entry.request.intent, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
        }
        if (below) {
            mStack.get(mStack.size() - 1).controller.resume();
        }
        entry.controller.stop().destroy();
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static String name(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        if ((view.getId() & 0xff000000) == 0) {
            return "#" + view.getId();
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + view.getId();
        }
    }

    private static void collect(View view, List<View> views) {
        if (view.isShown()) {
            views.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), views);
                }
            }
        }
    }

    /** The shown view with that id name, or else that text; a finger waits for it up to a minute. */
    private View find(String key) throws Exception {
        for (int round = 0; round < 60; round++) {
            List<View> views = new ArrayList<>();
            collect(root(), views);
            for (View view : views) {
                if (key.equals(name(view))) {
                    return view;
                }
            }
            for (View view : views) {
                if (view instanceof TextView && key.equals(((TextView) view).getText().toString())) {
                    return view;
                }
            }
            Thread.sleep(500);
            settle();
        }
        throw new IllegalArgumentException("no shown view " + key);
    }

    /** A finger on the view: the row of a list it stands in, or the nearest clickable view. */
    private static void tap(View view) {
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        view.performClick();
    }

    public void show() {
        mShown = top();
        if (top() == null) {
            mOut.println("== (no activity: the app has closed)");
            return;
        }
        mOut.println("== " + top().getClass().getName());
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (View view : views) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            if (!name(view).isEmpty() || !text.isEmpty()) {
                mOut.println(String.format("  %-36s %-22s %s", name(view), view.getClass().getSimpleName(),
                        text.isEmpty() ? "" : "\"" + text.replace("\n", " ") + "\""));
            }
        }
    }
}
