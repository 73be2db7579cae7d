package com.example.uniplugin_jt808;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import standin.MediaStoreProvider;

/** The plugin as the host joins it: Simba on a started Activity, Wi-Fi up, MediaStore stand-in, permissions granted. */
final class Harness {
    /**
     * The application Robolectric created for the running test, so a Harness can only be built
     * inside a Robolectric test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final Activity activity;
    /**
     * Simba exists before the constructor body runs but has no UniSDKInstance until the Activity
     * is attached below.
     */
    final Simba simba = new Simba();
    /**
     * Shared by every callback that callback() returns; results from all calls pile up here in
     * arrival order until await takes them.
     */
    final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    Harness() throws Exception {
        // Robolectric shows Uri's hidden getters that a phone hides from fastjson.
        for (Class<?> c : Uri.class.getDeclaredClasses()) {
            // This changes fastjson's global configuration, so it also governs the JSON round trip
            // each callback makes.
            if (Uri.class.isAssignableFrom(c)) SerializeConfig.getGlobalInstance().put(c, ToStringSerializer.instance);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        simba.mUniSDKInstance = new UniSDKInstance(activity);
        // Granted up front so Simba's permission checks pass without a request; a test that needs
        // a refusal revokes one with denyPermissions.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("MDVR-TEST");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Only the connection info and the active network info are set, and no broadcast is sent,
        // so the plugin sees this Wi-Fi state only when it queries the managers.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** A JS callback that records every result as JSON text parsed back. */
    UniJSCallback callback() {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // Writing to JSON text and parsing it back turns whatever the plugin passes into
                // JSONObject, JSONArray or plain values, so a map holding code "200" arrives as a
                // JSONObject whose getString("code") is "200".
                results.add(JSON.parse(JSON.toJSONString(data)));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Keep-alive results go into the same queue as one-shot results.
                invoke(data);
            }
        };
    }

    /** Runs the main looper until a result that matches arrives and takes it; the others stay. */
    Object await(Predicate<Object> match, long ms) throws InterruptedException {
        // Robolectric fakes System time in the sandbox; Instant reads the real clock.
        long end = Instant.now().toEpochMilli() + ms;
        while (Instant.now().toEpochMilli() < end) {
            // Advances the fake clock by 10 ms and runs the main-looper tasks that fall due,
            // including work the plugin posted from its own threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Object r : results) {
                // Only the first element equal to the match leaves the queue; non-matching results
                // stay for later awaits.
                if (match.test(r) && results.remove(r)) return r;
            }
            // A real sleep gives the plugin's background threads time to post their results.
            Thread.sleep(10);
        }
        throw new AssertionError("no matching result within " + ms + " ms");
    }

    /** Runs the main looper until the condition holds. */
    void until(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        long end = Instant.now().toEpochMilli() + ms;
        // The condition is checked before any looper run, so one that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (Instant.now().toEpochMilli() > end) throw new AssertionError("condition not met within " + ms + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    JSONObject awaitCode(String code, long ms) throws InterruptedException {
        // Results that are not JSON objects are skipped, so the cast always holds; fastjson's
        // getString also renders a numeric code 200 as "200".
        return (JSONObject) await(r -> r instanceof JSONObject && code.equals(((JSONObject) r).getString("code")), ms);
    }
}
