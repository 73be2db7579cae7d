/*
 * Joins a Wi-Fi network given its SSID and WPA2 passphrase, and reports whether the active network
 * is Wi-Fi. connectToWifiCompat picks a path by API level. From Android 10 it files a
 * NetworkRequest built on a WifiNetworkSpecifier, whose callback binds the whole process to the
 * network once it is available. Older versions instead save a WifiConfiguration, then enable it
 * and reconnect. The callback is kept in a static field, so a later request from any instance
 * first unregisters the earlier one.
 */
package com.example.uniplugin_jt808;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.util.Log;

public class WifiConnection {

    public String TAG = "WifiConnection";

    // 当前的网络请求回调：新的请求前先注销上一个，避免请求堆积
    private static ConnectivityManager.NetworkCallback networkCallback;

    public void connectToWifiCompat(Context ctx, String ssid, String pass) {
        // API 29 and later take the network-request path. Only older versions use a saved
        // WifiConfiguration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectToWifiNew(ctx, ssid, pass);
        } else {
            connectToWifi(ctx, ssid, pass);
        }
    }

    /**
     * Returns at once; the outcome arrives only through the callback.
     */
    public void connectToWifiNew(Context ctx, String ssid, String pass) {
        // 构建 NetworkSpecifier，用于指定 Wi-Fi 网络的 SSID 和密码
        WifiNetworkSpecifier specifier =
                new WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase(pass)
                        .build();
        // The Wi-Fi transport together with the specifier limits the request to a WPA2-passphrase
        // network with that SSID.
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkRequestBuilder.setNetworkSpecifier(specifier);

        // 请求连接指定的 Wi-Fi 网络
        NetworkRequest request = networkRequestBuilder.build();
        final ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi link lasts only while this request is registered. Unregistering the callback
        // drops it, so the previous request is dropped only when a new one replaces it.
        if (networkCallback != null) {
            try {
                // Unregistering throws IllegalArgumentException when the callback is not
                // registered; that case is ignored, since the old callback only needs to be gone.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {
            }
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Binding makes new sockets in the process use this Wi-Fi network instead of the
                // system default, such as mobile data.
                super.onAvailable(network);
                // 设置进程默认绑定这个网络
                connectivityManager.bindProcessToNetwork(network);
            }

            @Override
            public void onLost(Network network) {
                // The binding is cleared only if this lost network is still the bound one, so a
                // binding to a different network stays in place.
                super.onLost(network);
                // 网络消失时解除进程绑定
                if (network.equals(connectivityManager.getBoundNetworkForProcess())) {
                    connectivityManager.bindProcessToNetwork(null);
                }
            }

            @Override
            public void onUnavailable() {
                // Runs when the request cannot be met. The static field still holds this callback,
                // so the next request will try to unregister it.
                super.onUnavailable();
            }
        };
        connectivityManager.requestNetwork(request, networkCallback);
    }

    /**
     * Path for API levels below 29. It adds the configuration, disconnects, enables the new
     * network with the others disabled (second argument true), and reconnects. addNetwork returns
     * -1 on failure, and that id is still passed on to enableNetwork.
     */
    public boolean connectToWifi(Context ctx, String ssid, String pass) {
        WifiManager wifiManager =  (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // 检查 Wi-Fi 是否已启用
        if (!wifiManager.isWifiEnabled()) {
            // 如果没有启用,手动启用 WLAN
            wifiManager.setWifiEnabled(true);
        }
        WifiConfiguration conf = new WifiConfiguration();
        // The SSID and key are wrapped in double quotes, as WifiConfiguration expects for a
        // plain-text name and passphrase; for example, home becomes "home".
        conf.SSID = String.format("\"%s\"", ssid);  // 设置要连接的 Wi-Fi 网络名称
        conf.preSharedKey = String.format("\"%s\"", pass);  // 设置要连接的 Wi-Fi 网络密码

        // 添加 WLAN 设置
        int netId = wifiManager.addNetwork(conf);
        Log.e(TAG,"netId -> "+netId+Build.VERSION.SDK_INT+"|"+ Build.VERSION_CODES.Q);
        // 断开当前连接系统会尝试连接已知网络
        boolean disconnected = wifiManager.disconnect();
        // 连接自己设置的网络
        boolean enable = wifiManager.enableNetwork(netId, true);
        // 重新连接系统连接系统之前网络列表中的网络
        boolean reconnect = wifiManager.reconnect();
        // All three calls have already run; the && only combines their results.
        return disconnected && enable && reconnect;
    }

    /**
     * Returns true only when an active network exists, it is connected and its legacy type is
     * Wi-Fi. A null active network gives false.
     */
    public boolean isWifiConnected(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
