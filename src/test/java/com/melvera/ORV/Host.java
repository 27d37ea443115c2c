package com.melvera.ORV;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.TextureView;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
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
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: the app under Robolectric, booted from its manifest (MainApplication, then the
 * launcher activity), with the files it reads at start-up in place (src/test/resources/device).
 * This class plays the host's part only, a screen and a finger: it runs the activities and
 * services the app starts (a line "-> activity" for each activity), prints the shown views (id
 * names and texts) whenever another activity has come to the top, and takes commands from standard
 * input until its end: tap &lt;id-name or text&gt;, longtap &lt;id-name or text&gt;, longtap2 &lt;id-name&gt;
 * (two fingers), type &lt;id-name&gt; [text], enter &lt;id-name&gt; (the keyboard's action key), gps &lt;lat&gt; &lt;lon&gt;,
 * location on|off, back, show; it prints each notification the app posts, and a tap on an action's text sends it.
 * The device has outside apps (browser, mail, phone, its settings, a package installer), telephony, a gallery,
 * a camera's Wi-Fi network in range, a microphone and an audio encoder.
 */
@RunWith(Host.Runner.class)
@Config(shadows = Host.ServiceStarts.class)
public class Host {
    /**
     * The app's Apache HTTP client is the library the manifest asks for (org.apache.http.legacy),
     * here httpclient 4.5: the few older org.apache.http classes in Robolectric's android-all give
     * way to it, as the platform's do to the legacy library on a device (the class where they clash
     * is named as well, which also gives this runner a sandbox, and the app's singletons, of its own).
     * Each test gets a sandbox of its own too (a name that is no class marks it), so that every
     * start is a first start of the process, with none of an earlier start's singletons.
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
                    .doNotAcquireClass(method.getDeclaringClass().getName() + "$Process$" + method.getName()).build();
        }

        @Override
        protected Class<?>[] getExtraShadows(FrameworkMethod method) {
            List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
            shadows.add(Back.class);
            shadows.add(Surfaces.class);
            shadows.add(Videos.class);
            shadows.add(Wifi.class);
            shadows.add(Callers.class);
            shadows.add(Pages.class);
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

    /** A VideoView is such a SurfaceView too; the platform's own VideoView runs on it, with the device's player. */
    @Implements(VideoView.class)
    public static class Videos extends Surfaces {
    }

    /**
     * Wi-Fi as on a device: enabling a saved network that is in range with a connection attempt
     * joins it (any password is taken), and the device broadcasts the new connection.
     */
    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            boolean enabled = super.enableNetwork(netId, attemptConnect);
            WifiConfiguration config = getWifiConfiguration(netId);
            for (ScanResult seen : getScanResults()) {
                if (attemptConnect && config != null && config.SSID.equals("\"" + seen.SSID + "\"")) {
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setSSID(seen.SSID);
                    shadowOf(info).setBSSID(seen.BSSID);
                    shadowOf(info).setNetworkId(netId);
                    shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
                    setConnectionInfo(info);
                    Intent joined = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_INFO, info)
                            .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                    // associating and getting an address takes a device a moment; then Wi-Fi is the active network
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        RuntimeEnvironment.getApplication().sendBroadcast(joined);
                        NetworkInfo active = joined.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
                        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, active));
                    }, 800);
                }
            }
            return enabled;
        }
    }

    /**
     * A WebView as on a device: an http or https page that the app loads in it is fetched, and
     * each redirect is handed to the app's WebViewClient (shouldOverrideUrlLoading); one that the
     * app does not take over is loaded in turn.
     */
    @Implements(WebView.class)
    public static class Pages extends ShadowWebView {
        @RealObject
        private WebView mView;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return;
            }
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                String redirect = null;
                try {
                    HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
                    page.setInstanceFollowRedirects(false);
                    if (page.getResponseCode() / 100 == 3 && page.getHeaderField("Location") != null) {
                        redirect = URI.create(url).resolve(page.getHeaderField("Location")).toString();
                    }
                    page.disconnect();
                } catch (IOException | IllegalArgumentException e) {
                    System.err.println("WebView: " + url + ": " + e);
                }
                String next = redirect;
                main.post(() -> {
                    WebViewClient client = getWebViewClient();
                    if (next != null && (client == null || !client.shouldOverrideUrlLoading(mView, next))) {
                        mView.loadUrl(next);
                    }
                });
            }).start();
        }
    }

    /**
     * URLConnection.getContent as on a device: the content's stream, whatever its type (the JDK's
     * own handlers would make AWT images of pictures). Set once for the JVM.
     */
    private static void contents() {
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error e) {
            // an earlier start in this JVM has set it
        }
    }

    /**
     * The device's media player plays an http stream that answers (Robolectric's media info for
     * it, prepared at once: an MP4 as long as its movie header says, another stream a minute long),
     * and a local file that exists of the audio the device's encoder makes (a WAV header, then the
     * samples): as long as its samples last.
     */
    private static ShadowMediaPlayer.MediaInfo stream(DataSource source) {
        String address = ReflectionHelpers.getField(source, "dataSource");
        try {
            File file = new File(address);
            if (file.isFile()) {
                ByteBuffer header = ByteBuffer.wrap(Arrays.copyOf(Files.readAllBytes(file.toPath()), 44)).order(ByteOrder.LITTLE_ENDIAN);
                boolean audio = header.getInt(0) == 0x46464952 && header.getInt(28) > 0; // "RIFF", bytes a second
                return audio ? new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / header.getInt(28)), 0) : null;
            }
            HttpURLConnection stream = (HttpURLConnection) new URL(address).openConnection();
            boolean answers = address.matches("https?://.*") && stream.getResponseCode() == 200;
            byte[] body = answers ? stream.getInputStream().readAllBytes() : new byte[0];
            stream.disconnect();
            // an MP4's movie header: its version, flags, two times (of 4 bytes, or 8 in version 1), time scale and length
            int movie = new String(body, "ISO-8859-1").indexOf("mvhd");
            boolean wide = movie >= 0 && body[movie + 4] == 1;
            ByteBuffer header = ByteBuffer.wrap(body);
            int at = movie + (wide ? 28 : 20);
            long length = movie < 0 ? 60000 : (wide ? header.getLong(at) : header.getInt(at) & 0xffffffffL) * 1000 / header.getInt(at - 4);
            return answers ? new ShadowMediaPlayer.MediaInfo((int) length, 0) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The device's gallery (the platform's media store): the pictures in its DCIM folder, newest first. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor pictures = new MatrixCursor(projection);
            File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
            Arrays.sort(files, Comparator.reverseOrder());
            for (File file : files) {
                MatrixCursor.RowBuilder row = pictures.newRow();
                row.add(MediaStore.MediaColumns._ID, Integer.valueOf(file.getName().replaceAll("\\D", "")));
                row.add(MediaStore.MediaColumns.DATA, file.getPath());
                row.add(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
            }
            return pictures;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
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
        // a line at a time from the input itself, so that what a restart leaves unread stays there for the next start
        InputStream input = new FileInputStream(FileDescriptor.in);
        new Host().run(new BufferedReader(new StringReader("")) {
            @Override
            public String readLine() throws IOException {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int b; (b = input.read()) != '\n'; line.write(b)) {
                    if (b < 0) {
                        return line.size() == 0 ? null : line.toString("UTF-8");
                    }
                }
                return line.toString("UTF-8");
            }
        }, System.out);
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

    /** The activity that asked for each start: a result goes back to it, whatever came on top since. */
    @Implements(Instrumentation.class)
    public static class Callers extends ShadowInstrumentation {
        static final Map<Intent, Activity> sCallers = Collections.synchronizedMap(new IdentityHashMap<>());

        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                Intent intent, int requestCode, Bundle options) {
            if (target != null) {
                sCallers.put(intent, target);
            }
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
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
        // the app may end its process itself (System.exit): the screen is gone then
        SecurityManager exits = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                System.setSecurityManager(null);
                ended();
            }
        };
        System.setSecurityManager(exits);
        try {
            boot();
            commands(in);
        } finally {
            if (System.getSecurityManager() == exits) {
                System.setSecurityManager(null);
            }
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /**
     * The process has ended. Where the app has set an alarm to start one of its activities (a
     * restart), the device keeps the app's storage (in the folder that host.storage names) for the
     * start that the alarm makes.
     */
    private void ended() {
        ScheduledAlarm alarm = shadowOf(mApp.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        String storage = System.getProperty("host.storage");
        if (storage == null || alarm == null || alarm.operation == null || !shadowOf(alarm.operation).isActivityIntent()) {
            mOut.println("== (no activity: the app has closed)");
            return;
        }
        try {
            replace(Paths.get(mApp.getApplicationInfo().dataDir), Paths.get(storage, "data"));
            replace(Environment.getExternalStorageDirectory().toPath(), Paths.get(storage, "external"));
            Files.createFile(Paths.get(storage, "restart"));
            mOut.println("== (the app restarts)");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void boot() throws Exception {
        ServiceStarts.sStarted.clear();
        shadowOf(mApp).checkActivities(true);
        copy(Paths.get(Host.class.getResource("/device/files").toURI()), ((MainApplication) mApp).getApplicationFilePath().toPath());
        copy(Paths.get(Host.class.getResource("/device/DCIM").toURI()),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toPath());
        Path kept = Paths.get(System.getProperty("host.storage", "none"));
        if (Files.isDirectory(kept.resolve("data"))) {
            // a restart: the app's storage as it was kept
            replace(kept.resolve("data"), Paths.get(mApp.getApplicationInfo().dataDir));
            if (Files.isDirectory(kept.resolve("external"))) {
                replace(kept.resolve("external"), Environment.getExternalStorageDirectory().toPath());
            }
            // preferences read before the storage was in place are read again from it
            ReflectionHelpers.setStaticField(Class.forName(ShadowContextImpl.CLASS_NAME), "sSharedPrefsCache", null);
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // the device's storage: mounted, with 4 GB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // and at /sdcard, where a device mounts it (this machine has none: made where it may be)
        new File("/sdcard").mkdir();
        // the device has telephony
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // the microphone delivers 16-bit audio at the recorder's rate and channels, as fast as a device's does (in real time:
        // Robolectric's SystemClock.sleep only moves its clock)
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / (2L * recorder.getChannelCount() * recorder.getSampleRate()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // the device's own apps for what the app leaves to others
        outsideApp("Browser", Intent.ACTION_VIEW, "http", "https");
        outsideApp("Mail", Intent.ACTION_SENDTO, "mailto");
        outsideApp("Phone", Intent.ACTION_CALL, "tel");
        outsideApp("Settings", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        outsideApp("Chooser", Intent.ACTION_CHOOSER);
        outsideApp("Installer", Intent.ACTION_VIEW, "file", "application/vnd.android.package-archive");
        // the camera's network is in range, unless a test has put the device among other networks
        ScanResult camera = new ScanResult();
        camera.SSID = "Camera";
        camera.BSSID = "d8:96:85:00:00:01";
        camera.capabilities = "[WPA2-PSK-CCMP][ESS]";
        WifiManager wifi = mApp.getSystemService(WifiManager.class);
        if (wifi.getScanResults() == null || wifi.getScanResults().isEmpty()) {
            shadowOf(wifi).setScanResults(Arrays.asList(camera));
        }
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, this machine
        shadowOf(wifi).setDhcpInfo(dhcp);
        ShadowMediaPlayer.setMediaInfoProvider(Host::stream);
        contents();
        // a device's AAC encoder takes the recorder's chunks whole (Robolectric's default buffers hold 512 bytes); what it
        // hands on is those samples, after a WAV header of the rate and channels it was given, which the device's player reads
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, (1 << 16) + 44, new ShadowMediaCodec.CodecConfig.Codec() {
            private final ByteBuffer mHeader = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                short channels = (short) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                mHeader.clear();
                // PCM, its rate, bytes a second and a frame's bytes; the sizes unknown
                mHeader.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort(channels)
                        .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                        .put("data".getBytes()).putInt(-1).flip();
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(mHeader).put(in);
            }
        }));
        mApp.startActivity(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        settle();
    }

    /** Copies a folder's files into another folder, over those of the same name. */
    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> shipped = Files.walk(from)) {
            for (Path path : (Iterable<Path>) shipped::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Puts a folder's files in place of another folder's: what is not in the first goes. */
    private static void replace(Path from, Path to) throws Exception {
        if (Files.isDirectory(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                for (Path path : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
                    if (!path.equals(to)) {
                        Files.delete(path);
                    }
                }
            }
        }
        copy(from, to);
    }

    /** An app of the device, outside the app's package, that takes the action (for data of these schemes, or types). */
    private void outsideApp(String name, String action, String... schemes) throws Exception {
        ComponentName app = new ComponentName("device." + name.toLowerCase(), name);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            if (scheme.contains("/")) {
                filter.addDataType(scheme);
            } else {
                filter.addDataScheme(scheme);
            }
        }
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private void commands(BufferedReader in) throws Exception {
        for (String line; top() != null && (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+", 2);
            String[] field = word.length > 1 ? word[1].split("\\s+", 2) : word;
            try {
                PendingIntent notified = word[0].equals("tap") && word.length > 1 ? notificationAction(word[1]) : null;
                if (notified != null) {
                    notified.send();
                } else if ((word[0].equals("tap") || word[0].equals("longtap")) && word.length > 1 && word[1].matches("\\S+(\\s+-?\\d+){2}")) {
                    String[] at = word[1].split("\\s+");
                    press(find(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]), word[0].equals("longtap"));
                } else if ((word[0].equals("tap") || word[0].equals("longtap")) && word.length > 1) {
                    View target = find(word[1]);
                    // a finger waits a while for a disabled view to enable
                    for (int round = 0; round < 20 && !target.isEnabled(); round++) {
                        Thread.sleep(500);
                        settle();
                        target = find(word[1]);
                    }
                    if (!target.isEnabled()) {
                        throw new IllegalArgumentException(word[1] + " is disabled");
                    }
                    tap(target, word[0].equals("longtap"));
                } else if (word[0].equals("type") && word.length > 1) {
                    TextView target = (TextView) find(field[0]);
                    // a finger on the field first: it takes the focus; its window is in view (an autocomplete's
                    // drop-down asks; Robolectric's windows never are), without a traversal that would start animations
                    target.requestFocus();
                    ReflectionHelpers.setField(ReflectionHelpers.getField(target, "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
                    target.setText(field.length > 1 ? field[1] : "");
                } else if (word[0].equals("enter") && word.length > 1) {
                    TextView target = (TextView) find(word[1]);
                    int action = target.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                    target.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                } else if (word[0].equals("gps") && field.length > 1) {
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(field[0]));
                    fix.setLongitude(Double.parseDouble(field[1]));
                    fix.setAccuracy(5);
                    fix.setTime(System.currentTimeMillis());
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(fix);
                } else if (word[0].equals("longtap2") && word.length > 1) {
                    twoFingerLongPress(find(word[1]));
                } else if (word[0].equals("location") && word.length > 1 && word[1].matches("on|off")) {
                    // the device's location setting
                    shadowOf(mApp.getSystemService(LocationManager.class)).setLocationEnabled(word[1].equals("on"));
                } else if (word[0].equals("back")) {
                    top().onBackPressed();
                } else if (!word[0].equals("show")) {
                    mOut.println("? tap|longtap <id-name|text> [<x> <y>] | longtap2 <id-name> | type <id-name> [text] | enter <id-name> | gps <lat> <lon>"
                            + " | location on|off | back | show");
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
        // what is due runs at once, as on a device's main thread, while the app's threads go on
        boolean busy = !looper.isIdle();
        looper.idle();
        Thread.sleep(50);
        busy |= !looper.isIdle();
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
        notifications();
        // the activity on top has the window focus
        for (Entry entry : mStack) {
            boolean onTop = entry == mStack.get(mStack.size() - 1);
            if (entry.controller.get().hasWindowFocus() != onTop) {
                entry.controller.windowFocusChanged(onTop);
            }
        }
        // the device's task list names the activity on top
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top() == null ? null : top().getComponentName();
        shadowOf(mApp.getSystemService(ActivityManager.class)).setTasks(top() == null ? Collections.emptyList() : Collections.singletonList(task));
        return surfacesGone() | (top() != null && surfaces(top().getWindow().getDecorView())) || did;
    }

    private final Map<TextureView, SurfaceTexture> mSurfaces = new WeakHashMap<>();
    private final Map<View, Point> mSurfaceSizes = new WeakHashMap<>();

    /**
     * The window's compositor: a shown TextureView or SurfaceView, once laid out, gets its surface
     * at its size, and hears of each new size, as when a device draws it (a SurfaceView's holder
     * tells the callbacks added to it). Returns whether it did anything.
     */
    private boolean surfaces(View view) {
        boolean did = false;
        if (view instanceof TextureView && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            TextureView texture = (TextureView) view;
            Point size = new Point(view.getWidth(), view.getHeight());
            if (!mSurfaces.containsKey(texture)) {
                mSurfaces.put(texture, new SurfaceTexture(false));
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(mSurfaces.get(texture), size.x, size.y);
                did = true;
            } else if (!size.equals(mSurfaceSizes.get(texture))) {
                texture.getSurfaceTextureListener().onSurfaceTextureSizeChanged(mSurfaces.get(texture), size.x, size.y);
                did = true;
            }
            mSurfaceSizes.put(texture, size);
        } else if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && !new Point(view.getWidth(), view.getHeight()).equals(mSurfaceSizes.get(view))) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            List<SurfaceHolder.Callback> callbacks = new ArrayList<>(ReflectionHelpers.getField(view, "mCallbacks"));
            for (int i = 0; !mSurfaceSizes.containsKey(view) && i < callbacks.size(); i++) {
                callbacks.get(i).surfaceCreated(holder);
            }
            mSurfaceSizes.put(view, new Point(view.getWidth(), view.getHeight()));
            for (SurfaceHolder.Callback callback : callbacks) {
                callback.surfaceChanged(holder, PixelFormat.RGB_565, view.getWidth(), view.getHeight());
            }
            did = true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            did |= surfaces(((ViewGroup) view).getChildAt(i));
        }
        return did;
    }

    /**
     * The compositor lets a SurfaceView's surface go once the view is no longer shown in a window
     * (its activity gone, or the view hidden): the holder's callbacks hear that it is destroyed, as
     * on a device. Returns whether it did anything.
     */
    private boolean surfacesGone() {
        boolean did = false;
        for (View view : new ArrayList<>(mSurfaceSizes.keySet())) {
            if (view instanceof SurfaceView && !(view.isAttachedToWindow() && view.isShown())) {
                mSurfaceSizes.remove(view);
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(ReflectionHelpers.getField(view, "mCallbacks"))) {
                    callback.surfaceDestroyed(((SurfaceView) view).getHolder());
                }
                did = true;
            }
        }
        return did;
    }

    /** A finger pressed on the view at a point of it (x, y from its top left), through its window; held for a long press. */
    private static void press(View view, int x, int y, boolean hold) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? ViewConfiguration.getLongPressTimeout() + 100 : 50));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
    }

    private Set<Notification> mNotifications = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Prints each notification the app has newly posted (or posted again): its title, text and actions. */
    private void notifications() {
        Set<Notification> posted = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Notification notification : shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications()) {
            List<String> actions = new ArrayList<>();
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                actions.add(String.valueOf(notification.actions[i].title));
            }
            if (!mNotifications.contains(notification)) {
                mOut.println("(notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + actions + ")");
            }
            posted.add(notification);
        }
        mNotifications = posted;
    }

    /** The action of a posted notification that reads text, where no shown view does; else null. */
    private PendingIntent notificationAction(String text) {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (View view : views) {
            if (text.equals(name(view)) || view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return null;
            }
        }
        for (Notification notification : shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications()) {
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                if (text.equals(String.valueOf(notification.actions[i].title))) {
                    return notification.actions[i].actionIntent;
                }
            }
        }
        return null;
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
            Intent chosen = next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            mOut.println("(outside the app: " + (Intent.ACTION_CHOOSER.equals(next.intent.getAction()) ? chosen : next.intent) + ")");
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
        Activity below = top();
        entry.caller = Callers.sCallers.containsKey(next.intent) ? Callers.sCallers.remove(next.intent) : below;
        entry.request = next;
        entry.controller = Robolectric.buildActivity(type, next.intent);
        if (below != null && !cleared) {
            mStack.get(mStack.size() - 1).controller.pause();
        }
        mStack.add(entry);
        entry.controller.setup();
        if (below != null && !cleared) {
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

    /** The screen: the newest shown dialog of the activity on top, else that activity's window. */
    private View root() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && (owner == top() || !(owner instanceof Activity))) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return top().getWindow().getDecorView();
    }

    /** What shown popup windows hold (an autocomplete's drop-down), after the screen's views. */
    private static void popups(List<View> views) {
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : new ArrayList<>(windows)) {
            if (window.getClass().getName().startsWith(PopupWindow.class.getName())) {
                collect(window, views);
            }
        }
    }

    /** Two fingers held on the view for a while, then lifted one after the other. */
    private static void twoFingerLongPress(View view) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        for (int i = 0; i < 2; i++) {
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i].x = view.getWidth() * (i + 1) / 3f;
            at[i].y = view.getHeight() / 2f;
        }
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[][] steps = { { MotionEvent.ACTION_DOWN, 1, 0 }, { MotionEvent.ACTION_POINTER_DOWN | second, 2, 10 },
                { MotionEvent.ACTION_POINTER_UP | second, 2, 600 }, { MotionEvent.ACTION_UP, 1, 650 } };
        for (int[] step : steps) {
            MotionEvent event = MotionEvent.obtain(down, down + step[2], step[0], step[1], fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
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

    /**
     * The shown view at that place (@n, as show names it), with that id name, or else that text, one
     * that acts first; a finger scrolls the screen's lists down to it, or waits for it up to a minute.
     */
    private View find(String key) throws Exception {
        boolean rewound = false;
        for (int round = 0; round < 60; round++) {
            List<View> views = new ArrayList<>();
            collect(root(), views);
            popups(views);
            List<View> found = new ArrayList<>();
            if (key.matches("@\\d+") && Integer.parseInt(key.substring(1)) < views.size()) {
                found.add(views.get(Integer.parseInt(key.substring(1))));
            }
            for (View view : views) {
                if (key.equals(name(view))) {
                    found.add(view);
                }
            }
            boolean byText = found.isEmpty();
            for (View view : views) {
                if (byText && view instanceof TextView && key.equals(((TextView) view).getText().toString())) {
                    found.add(view);
                }
            }
            if (!found.isEmpty()) {
                // the one that acts: enabled, and best one that listens for a tap
                found.sort(Comparator.comparing(view -> target(view, false) == null || !target(view, false).isEnabled() ? 2
                        : target(view, false).hasOnClickListeners() || target(view, false).getParent() instanceof AdapterView ? 0 : 1));
                return found.get(0);
            }
            boolean scrolled = false;
            for (View view : views) {
                if (view instanceof AbsListView && view.canScrollVertically(1)) {
                    ((AbsListView) view).setSelection(((AbsListView) view).getLastVisiblePosition());
                    scrolled = true;
                } else if (view instanceof AbsListView && view.canScrollVertically(-1) && !rewound) {
                    // a list at its end is looked through again from its start, once
                    ((AbsListView) view).setSelection(0);
                    scrolled = rewound = true;
                }
            }
            if (!scrolled) {
                Thread.sleep(500);
            }
            settle();
        }
        throw new IllegalArgumentException("no shown view " + key);
    }

    /** The view a finger on this one presses: the nearest clickable (long-clickable) one or list row; null if none. */
    private static View target(View view, boolean longPress) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView || (longPress ? v.isLongClickable() : v.isClickable())) {
                return v;
            }
        }
        return null;
    }

    /** A finger on the view (a long press): the row of a list it stands in, or the nearest clickable view. */
    private static void tap(View view, boolean longPress) {
        View v = target(view, longPress);
        if (v != null && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            if (!longPress) {
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
            } else if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
            }
        } else if (longPress) {
            (v != null ? v : view).performLongClick();
        } else if (v != null) {
            v.performClick();
        }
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
        popups(views);
        for (View view : views) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            // a view that takes taps but has neither id name nor text is named by its place on the screen
            String name = (name(view).isEmpty() || name(view).startsWith("#")) && text.isEmpty() && view.hasOnClickListeners()
                    ? "@" + views.indexOf(view) : name(view);
            if (!name.isEmpty() || !text.isEmpty()) {
                mOut.println(String.format("  %-36s %-22s %s%s%s", name, view.getClass().getSimpleName(),
                        text.isEmpty() ? "" : "\"" + text.replace("\n", " ") + "\"",
                        view instanceof Checkable ? (((Checkable) view).isChecked() ? " [checked]" : " [not checked]") : "",
                        view.isEnabled() ? "" : " (disabled)"));
            }
        }
    }
}
