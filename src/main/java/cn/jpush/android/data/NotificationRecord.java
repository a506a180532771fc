/*
 * Plain holder whose package-private fields NotificationDatabase.readRecord sets directly. deleted
 * and flag have no getters.
 */
package cn.jpush.android.data;

/** One stored local notification, as NotificationDatabase.readRecord fills it. */
public class NotificationRecord {
    /**
     * Stays -1 until a row is read, and goes back to -1 when readRecord finds no row.
     */
    long id = -1L;
    int state;
    int deleted;
    int flag;
    String content;
    long broadcastTime;
    long createTime;

    public long getId() {
        return id;
    }

    /** 1 while it waits, 0 once done. */
    public int getState() {
        return state;
    }

    public String getContent() {
        return content;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    public long getCreateTime() {
        return createTime;
    }
}
