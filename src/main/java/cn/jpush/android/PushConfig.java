/*
 * Static fields that the SDK's classes set and read directly. JPushInterface and ServiceInterface
 * fill appContext, and PushService sets loginReady.
 */
package cn.jpush.android;

import android.content.Context;

/** The push SDK's settings and state shared across its parts. */
public final class PushConfig {
    public static Context appContext = null;
    public static String appKey = "";
    public static boolean forceRegister = false;
    public static boolean loginReady = false;
}
