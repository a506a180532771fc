/*
 * Builds a JSON report of a message id, result code and optional data. It queues the report as
 * bytes for a UdpSendTask on one background thread, so reports go out one at a time in the order
 * made.
 */
package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.PushConfig;
import cn.jpush.android.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what became of a pushed message to the report servers, over UDP. The hosts and ports are
 * settings.
 */
public final class ServiceInterface {
    public static String primaryHost = "localhost";
    public static int primaryPort = 7000;
    public static String secondaryHost = "localhost";
    public static int secondaryPort = 7001;
    static final String REPORT_CHANNEL = "report";
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static void reportAction(String msgId, int code, Context context) {
        reportActionData(msgId, code, null, context);
    }

    public static void reportActionData(String msgId, int code, String data, Context context) {
        // appContext is filled here too, so later code finds a context even when
        // JPushInterface.init never ran.
        if (PushConfig.appContext == null) {
            PushConfig.appContext = context.getApplicationContext();
        }
        JSONObject report = new JSONObject();
        try {
            report.put("msg_id", msgId);
            report.put("result", code);
            if (data != null) {
                // Null data leaves the key out: msgId "42" and code 1 give an object with only
                // msg_id "42" and result 1.
                report.put("data", data);
            }
        } catch (JSONException e) {
            Logger.error();
        }
        // getBytes uses the default charset, which is UTF-8 on Android.
        sender.execute(new UdpSendTask(REPORT_CHANNEL, report.toString().getBytes()));
    }

    public static boolean isPushStopped(Context context) {
        // Reads the static flag that PushService.onDestroy sets and onStartCommand clears. The
        // context is not used.
        return PushService.stopped;
    }
}
