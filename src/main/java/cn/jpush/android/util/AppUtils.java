/*
 * Static helpers for the push SDK: the device id and network queries, the two-byte length at the
 * head of a packet, the other apps that carry the same push service class, and the JSON body of a
 * report. None of them keeps state, and the network queries return an empty string rather than
 * null when no network is active.
 */
package cn.jpush.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import cn.jpush.android.PushConfig;
import cn.jpush.android.service.PushService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? "" : info.toString();
    }

    /**
     * Reads PushConfig.appContext instead of taking a context, so that field must be set before
     * this is called.
     */
    public static String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) PushConfig.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /** The length that the packet's first two bytes give, most significant first. */
    public static int getPacketLength(byte[] packet) {
        // Masking with 0xff stops sign extension: bytes 0x01 0x02 give 258, and 0x80 0x00 gives
        // 32768 rather than a negative number; a packet shorter than two bytes throws.
        return ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
    }

    /** The push services of the other apps on the device. */
    public static List<ComponentName> getServiceComponents(Context context) {
        List<ComponentName> components = new ArrayList<ComponentName>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES)) {
            // Skips packages that declare no services and this app's own package.
            if (info.services == null || info.packageName.equals(context.getPackageName())) {
                continue;
            }
            for (ServiceInfo service : info.services) {
                // Matches on the exact class name, so another app's service counts only if it
                // declares this same class.
                if (PushService.class.getName().equals(service.name)) {
                    components.add(new ComponentName(info.packageName, service.name));
                }
            }
        }
        return components;
    }

    public static String buildReportData(Context context, String data) {
        JSONObject report = new JSONObject();
        try {
            report.put("device_id", getDeviceId(context));
            report.put("data", data);
        } catch (JSONException e) {
            Logger.error();
        }
        return report.toString();
    }
}
