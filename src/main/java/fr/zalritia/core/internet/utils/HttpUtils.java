package fr.zalritia.core.internet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

public class HttpUtils {

    /**
     * @return true when the device has an active network, connected or connecting
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * @return the uri with the parameters appended as its encoded query, or the uri alone when there are none
     */
    public static String buildGetUri(String uri, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return uri;
        }
        Uri.Builder builder = Uri.parse(uri).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /**
     * @return the Basic credentials "user:password" in base64, on one line
     */
    public static String encodeAuthCreds(String user, String password) {
        return Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    /**
     * @param useIPv4 true for the first IPv4 address, false for the first IPv6 one
     * @return the first address of that kind on a non-loopback interface, or an empty string
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String host = address.getHostAddress();
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
