/*
 * Holds a local notification's id, broadcast time and content. toJSON writes them as a JSON string
 * under the keys id, broadcast_time and content.
 */
package cn.jpush.android.data;

import cn.jpush.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** A notification that the app sets to be broadcast at a given time. */
public class JPushLocalNotification {
    private long notificationId;
    private long broadcastTime;
    /**
     * Starts empty, not null, so toJSON writes an empty string for content that was never set.
     */
    private String content = "";

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    /** Milliseconds since the epoch. */
    public long getBroadcastTime() {
        return broadcastTime;
    }

    public void setBroadcastTime(long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", notificationId);
            json.put("broadcast_time", broadcastTime);
            json.put("content", content);
        } catch (JSONException e) {
            Logger.error();
        }
        return json.toString();
    }
}
