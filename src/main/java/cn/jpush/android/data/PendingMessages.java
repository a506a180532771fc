/*
 * Appends each unsent report, with its host, to a JSON array stored as one string in private
 * SharedPreferences.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reports that could not be sent, kept to send again later. */
public final class PendingMessages {
    public static final String PREFS_NAME = "cn.jpush.android.pending";
    public static final String KEY_MESSAGES = "messages";

    /**
     * synchronized because reading, appending and writing are separate steps. Without it, two
     * saves in this process could read the same array, and one would lose the other's entry.
     * Example: a stored "[]" becomes an array holding one object with host and message.
     */
    public static synchronized void save(Context context, String host, String message) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            JSONArray messages = new JSONArray(prefs.getString(KEY_MESSAGES, "[]"));
            messages.put(new JSONObject().put("host", host).put("message", message));
            prefs.edit().putString(KEY_MESSAGES, messages.toString()).commit();
        } catch (JSONException e) {
            // If the stored text is not a JSON array, the exception is logged and this message is
            // not saved.
            Logger.error();
        }
    }
}
