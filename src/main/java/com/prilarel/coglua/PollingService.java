/*
 * Each start posts one notification built from the intent's id and text, titled with the app's
 * label, that opens the app's launch activity when tapped, and then the service stops. Posting
 * under the same id replaces a notice still on screen.
 */
package com.prilarel.coglua;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by the alarm that PollingUtils sets: posts the notice under its id, then stops.
 */
public class PollingService extends Service {
  private static final String TAG = PollingService.class.getCanonicalName();
  public static final String EXTRA_ID = "com.prilarel.coglua.notice.id";
  public static final String EXTRA_INFO = "com.prilarel.coglua.notice.info";
  private static final String CHANNEL_ID = "notice";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // A missing id defaults to 0.
      int id = intent.getIntExtra(EXTRA_ID, 0);
      String info = intent.getStringExtra(EXTRA_INFO);
      Log.d(TAG, "show notice " + id + ": " + info);
      CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Creating a channel whose id already exists does not add another, so each start can repeat
      // it.
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT));
      Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
      // The id is the request code, so each notice gets its own tap intent.
      PendingIntent contentIntent = PendingIntent.getActivity(this, id, launch, PendingIntent.FLAG_IMMUTABLE);
      Notification notification = new Notification.Builder(this, CHANNEL_ID)
          .setSmallIcon(getApplicationInfo().icon)
          .setContentTitle(label)
          .setContentText(info)
          .setContentIntent(contentIntent)
          .setAutoCancel(true)
          .build();
      manager.notify(id, notification);
    }
    // stopSelf with the start id stops only if no later start is pending; a null intent just
    // stops.
    stopSelf(startId);
    return START_NOT_STICKY;
  }
}
