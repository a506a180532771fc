/*
 * Reads and writes long values in one private shared preferences file used by the whole SDK.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The push SDK's saved values. */
public final class PrefsUtil {
    private static final String PREFS_NAME = "cn.jpush.android";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        // commit writes to storage before returning, so the caller waits; its result is not
        // checked.
        prefs(context).edit().putLong(key, value).commit();
    }
}
