package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.d;
import cn.jpush.android.data.s;

/** Shows a pushed message as a status-bar notification. */
public final class m {
    private static final String CHANNEL_ID = "push";

    public static void a(Context context, d message) {
        a(context, message, Notification.DEFAULT_ALL);
    }

    /** defaults: the Notification.DEFAULT_* flags (sound, vibration, lights) it uses. */
    public static void a(Context context, d message, int defaults) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        String title = message instanceof s && !((s) message).W.isEmpty() ? ((s) message).W : label.toString();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message instanceof s ? ((s) message).a : null)
                .setDefaults(defaults)
                .setContentIntent(launch == null ? null : PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        manager.notify(message.c == null ? 0 : message.c.hashCode(), notification);
    }
}
