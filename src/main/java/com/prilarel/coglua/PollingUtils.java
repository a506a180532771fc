/*
 * Builds an intent for PollingService that carries the notice id and text, and sets a wakeup alarm
 * that starts it at the requested time.
 */
package com.prilarel.coglua;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Schedules the notices that Lua asks for. The notice id is the PendingIntent's request code, so a
 * later notice with the same id replaces the earlier one.
 */
public class PollingUtils {
  private static final String TAG = PollingUtils.class.getCanonicalName();

  // time is Unix time in seconds, as Lua's os.time() gives it.
  public static void startPollingService(int id, long time, String info) {
    Context context = Coglua.getContext();
    Log.d(TAG, "startPollingService id=" + id + ", time=" + time + ", info=" + info);
    Intent intent = new Intent(context, PollingService.class);
    intent.putExtra(PollingService.EXTRA_ID, id);
    intent.putExtra(PollingService.EXTRA_INFO, info);
    PendingIntent pendingIntent = PendingIntent.getService(context, id, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Seconds become milliseconds in long arithmetic, so time 90 becomes 90000; a time already
    // past makes the alarm fire at once.
    manager.set(AlarmManager.RTC_WAKEUP, time * 1000L, pendingIntent);
  }
}
