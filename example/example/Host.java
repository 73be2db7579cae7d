package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import standin.MediaStoreProvider;

/**
 * The example host: plays the uni-app runtime, the Android system and the user for the plugin under
 * Robolectric. Reads one call a line from standard input (see README) and prints every callback as
 * "method -> json" on standard output; the plugin's log goes to standard error.
 */
public class Host {
    private static final String EOF = "\u0000EOF";
    private static final String SSID = "MDVR-HOST";

    public static void main(String[] args) {
        boolean ok = new JUnitCore().run(Session.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    /** Robolectric starts its Android environment around a test method; the host runs inside it. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            new Host().run();
        }
    }

    private final PrintStream out = System.out;
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private Activity activity;
    private UniDestroyableModule module;
    private ShadowActivity.PermissionsRequest answeredRequest;
    private ShadowActivity.IntentForResult pendingResult;
    /** Set by `deny [permission]`: the next request (for that permission) is denied; null allows. */
    private String denyNext;
    private long clock;
    private long sleepUntil;
    private int startId;
    private final java.util.Set<ConnectivityManager.NetworkCallback> answeredNetworkCallbacks = new java.util.HashSet<>();

    void run() throws Exception {
        // The plugin's own System.out lines would mix with the callback lines.
        System.setOut(System.err);
        ShadowLog.stream = System.err;
        // On a phone, reflection does not see Uri's hidden getters (such as getCanonicalUri, which
        // returns another Uri without end); Robolectric shows them all, so fastjson writes a Uri as text.
        for (Class<?> c : Uri.class.getDeclaredClasses()) {
            if (Uri.class.isAssignableFrom(c)) SerializeConfig.getGlobalInstance().put(c, ToStringSerializer.instance);
        }
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        setUpSystem();
        module = (UniDestroyableModule) Class.forName(moduleClass()).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(activity);

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) input.add(line);
            } catch (Exception e) {
                System.err.println("[host] input error: " + e);
            }
            input.add(EOF);
        }, "host-input");
        reader.setDaemon(true);
        reader.start();

        clock = now();
        while (true) {
            pump();
            if (now() < sleepUntil) {
                Thread.sleep(5);
                continue;
            }
            String line = input.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) continue;
            if (line == EOF) break;
            try {
                command(line.trim());
            } catch (Throwable t) {
                out.println("error: " + line + " -> " + t);
            }
        }
        pump();
        module.destroy();
        pump();
        keepAppFiles();
        out.flush();
    }

    /** Robolectric deletes the phone's storage at exit: the app's MDVR folder is copied to target/host-files. */
    private void keepAppFiles() throws Exception {
        java.nio.file.Path from = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "MDVR").toPath();
        java.nio.file.Path to = Paths.get("target", "host-files", "MDVR").toAbsolutePath();
        if (!Files.exists(from)) return;
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(from)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.err.println("[host] the app's MDVR folder is kept in " + to);
    }

    /** The module class that package.json registers under the name Simba. */
    private static String moduleClass() throws Exception {
        JSONObject pkg = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8));
        JSONArray plugins = pkg.getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        for (int i = 0; i < plugins.size(); i++) {
            JSONObject p = plugins.getJSONObject(i);
            if ("module".equals(p.getString("type")) && "Simba".equals(p.getString("name"))) return p.getString("class");
        }
        throw new IllegalStateException("package.json names no module Simba");
    }

    private static long now() {
        // Robolectric fakes System time inside the sandbox; Instant reads the real clock.
        return Instant.now().toEpochMilli();
    }

    private void setUpSystem() throws Exception {
        setWifi(SSID);
        // A browser resolves http(s) view intents.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** Connects the phone to Wi-Fi network ssid with this machine's loopback address, or disconnects (null). */
    private void setWifi(String ssid) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        NetworkInfo network;
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        } else {
            network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        }
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : network);
        if (cm.getActiveNetwork() != null) shadowOf(cm).addNetwork(cm.getActiveNetwork(), network);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
    }

    /** Runs the main looper up to real time, answering what the plugin asks of the system as it goes. */
    private void pump() {
        long t = now();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, t - clock)));
        clock = t;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            answerSystem();
            if (looper.isIdle()) return;
            // One task at a time, so that each permission request is seen and answered.
            looper.runOneTask();
        }
    }

    private void answerSystem() {
        answerNetworkRequests();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stopService(intent);
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = sa.getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            int[] results = new int[request.requestedPermissions.length];
            boolean deny = denyNext != null && java.util.Arrays.stream(request.requestedPermissions).anyMatch(
                    perm -> perm.endsWith(denyNext));
            if (deny) {
                java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                denyNext = null;
            } else {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            System.err.println("[host] permissions " + String.join(",", request.requestedPermissions)
                    + (results.length > 0 && results[0] == PackageManager.PERMISSION_DENIED ? " denied" : " allowed"));
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowActivity.IntentForResult next = sa.getNextStartedActivityForResult();
        if (next != null && next.requestCode >= 0
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
            pendingResult = next;
            System.err.println("[host] activity result requested: " + next.intent + " (answer: pick <file> | cancel)");
        }
    }

    /**
     * Plays the system and a user who approves each Wi-Fi network request: the phone joins the
     * requested SSID (as `wifi <ssid>` does) and the request's callback gets onAvailable.
     */
    private void answerNetworkRequests() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (!answeredNetworkCallbacks.add(callback)) continue;
            try {
                // Robolectric keeps each callback's request in a registration it does not expose.
                Field callbacks = ShadowConnectivityManager.class.getDeclaredField("networkCallbacks");
                callbacks.setAccessible(true);
                Object registration = ((Map<?, ?>) callbacks.get(null)).get(callback);
                Field requestField = registration.getClass().getDeclaredField("request");
                requestField.setAccessible(true);
                NetworkRequest request = (NetworkRequest) requestField.get(registration);
                if (request == null || !(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) continue;
                String ssid = ((WifiNetworkSpecifier) request.getNetworkSpecifier()).ssidPatternMatcher.getPath();
                setWifi(ssid);
                System.err.println("[host] network request approved: joined " + ssid);
                shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities(request.networkCapabilities));
                // Posted after onAvailable, so it shows the binding that onAvailable made.
                new Handler(Looper.getMainLooper()).post(() -> System.err.println(
                        "[host] process bound to network " + cm.getBoundNetworkForProcess()));
            } catch (Exception e) {
                System.err.println("[host] network request failed: " + e);
            }
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(cls, intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            System.err.println("[host] service started: " + name);
        } catch (Exception e) {
            System.err.println("[host] service failed: " + name + " " + e);
        }
    }

    private void stopService(Intent intent) {
        ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
        if (controller != null) {
            controller.destroy();
            System.err.println("[host] service stopped: " + intent.getComponent().getClassName());
        }
    }

    private void command(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] parts = line.split("\\s+", 2);
        String name = parts[0];
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (name) {
            case "deny":
                denyNext = rest;
                return;
            case "sleep":
                sleepUntil = now() + Long.parseLong(rest);
                return;
            case "resume":
                module.onActivityResume();
                return;
            case "pick":
            case "cancel":
                answerActivityResult(name.equals("pick") ? rest : null);
                return;
            case "tap":
                tap(rest);
                return;
            case "wifi":
                setWifi(rest.equals("off") ? null : rest);
                return;
            case "advertise":
                String[] adv = rest.split("\\s+");
                advertise(adv[0], adv.length > 1 ? adv[1] : "");
                return;
            default:
                call(name, rest.isEmpty() ? new JSONArray() : JSON.parseArray("[" + rest + "]"));
        }
    }

    private void call(String name, JSONArray args) throws Exception {
        Method method = null;
        Method plain = null;
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.isAnnotationPresent(UniJSMethod.class)) method = m;
            else if (m.getDeclaringClass() == module.getClass()) plain = m;
        }
        if (method == null && plain != null) {
            // Such as intercom(): public, but not exported to JS; the host calls it on the main thread.
            System.err.println("[host] " + name + " is no @UniJSMethod; called directly");
            method = plain;
        }
        if (method == null) {
            out.println("error: unknown method " + name);
            return;
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                values[i] = callback(name);
            } else {
                Object arg = next < args.size() ? args.get(next) : null;
                next++;
                values[i] = arg == null && types[i] instanceof Class && ((Class<?>) types[i]).isPrimitive()
                        ? JSON.parseObject("0", types[i]) : JSON.parseObject(JSON.toJSONString(arg), types[i]);
            }
        }
        Method target = method;
        Runnable invoke = () -> {
            try {
                target.invoke(module, values);
            } catch (java.lang.reflect.InvocationTargetException e) {
                out.println("error: " + name + " threw " + e.getCause());
                e.getCause().printStackTrace();
            } catch (Exception e) {
                out.println("error: " + name + " " + e);
            }
        };
        if (method.getAnnotation(UniJSMethod.class) == null || method.getAnnotation(UniJSMethod.class).uiThread()) {
            invoke.run();
        } else {
            new Thread(invoke, "js-" + name).start();
        }
    }

    private UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                out.println(name + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    private void answerActivityResult(String path) {
        ShadowActivity.IntentForResult request = pendingResult;
        pendingResult = null;
        if (request == null) {
            out.println("error: no activity result was requested");
            return;
        }
        Intent data = path == null ? null : new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile()));
        module.onActivityResult(request.requestCode, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** Fires the notification action whose title or intent action matches, newest notification first. */
    private void tap(String action) throws Exception {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (int i = all.size() - 1; i >= 0; i--) {
            Notification.Action[] actions = all.get(i).actions;
            if (actions == null) continue;
            for (Notification.Action a : actions) {
                ShadowPendingIntent pi = shadowOf(a.actionIntent);
                String intentAction = pi.getSavedIntent() == null ? null : pi.getSavedIntent().getAction();
                if (action.contentEquals(a.title) || (intentAction != null
                        && (intentAction.equals(action) || intentAction.endsWith("." + action)))) {
                    a.actionIntent.send();
                    return;
                }
            }
        }
        out.println("error: no notification action " + action);
    }

    /** Delivers one BLE advertisement to the running scans whose filters match it (a scan with no filters gets all). */
    private void advertise(String mac, String hex) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        byte[] record = new byte[hex.length() / 2];
        for (int i = 0; i < record.length; i++) record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record),
                -50, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
