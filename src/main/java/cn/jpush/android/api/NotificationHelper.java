/*
 * Posts one status-bar notification per pushed message. The title comes from a rich message's
 * title or else the app label, and the text is a rich message's url. A tap opens the app's launch
 * activity. The notification id is derived from the message id, so a repeat of the same message
 * replaces the earlier notification.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.RichPushMessage;

/** Shows a pushed message as a status-bar notification. */
public final class NotificationHelper {
    private static final String CHANNEL_ID = "push";

    public static void showNotification(Context context, PushMessage message) {
        // The one-argument form passes Notification.DEFAULT_ALL, so the system's default sound,
        // vibration and lights all apply.
        showNotification(context, message, Notification.DEFAULT_ALL);
    }

    /** defaults: the Notification.DEFAULT_* flags (sound, vibration, lights) it uses. */
    public static void showNotification(Context context, PushMessage message, int defaults) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // A plain PushMessage, or a rich one with an empty title, falls back to the app's label.
        String title = message instanceof RichPushMessage && !((RichPushMessage) message).title.isEmpty() ? ((RichPushMessage) message).title : label.toString();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second channel, so this can
        // run on every notification.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message instanceof RichPushMessage ? ((RichPushMessage) message).url : null)
                .setDefaults(defaults)
                .setContentIntent(launch == null ? null : PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        // Equal message ids give the same id and replace each other. Every message without an id
        // shares id 0.
        manager.notify(message.messageId == null ? 0 : message.messageId.hashCode(), notification);
    }
}
