/*
 * A serializable record of a pushed message's id and display settings. NotificationHelper takes
 * its notification id from messageId.
 */
package cn.jpush.android.data;

import java.io.Serializable;

/** A pushed message. */
public class PushMessage implements Serializable {
    /** The message id. */
    public String messageId;
    /** How it is shown: 0 rich content, 1 the same for its other kind. */
    public int showType;
    /** 2 asks for a status-bar notification too. */
    public int notificationType;
    public int p_2;
    /** Shown full screen. */
    public boolean fullScreen;
}
