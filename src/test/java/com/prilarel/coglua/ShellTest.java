/*
 * Tests the shell around the Lua game: the splash screen's one-time delayed start of Coglua and
 * key forwarding to Lua. It also covers OsCommon's package, device and time zone answers, and
 * notices scheduled as alarms that PollingService turns into notifications. Calls into Lua are
 * observed through log lines under the CCLuaJavaBridge tag, collected in log order by luaCalls.
 */
package com.prilarel.coglua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

  private static List<String> luaCalls() {
    // Each bridge call is logged as its message text, e.g.
    // "callLuaGlobalFunctionWithString(onKeyDown, back)". The list keeps log order, so tests can
    // compare the exact sequence.
    return ShadowLog.getLogsForTag("CCLuaJavaBridge").stream().map(item -> item.msg).collect(Collectors.toList());
  }

  @Test
  public void splashStartsCogluaAfterTwoSeconds() {
    ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
    Intent started = shadowOf(splash.get()).getNextStartedActivity();
    // Nothing is started until the main looper is advanced, because the start is posted with a
    // two-second delay.
    assertEquals(null, started);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(splash.get().isFinishing());
    started = shadowOf(splash.get()).getNextStartedActivity();
    assertEquals(Coglua.class.getName(), started.getComponent().getClassName());

    Coglua coglua = Robolectric.buildActivity(Coglua.class, started).setup().get();
    assertTrue(coglua.findViewById(android.R.id.content) != null);
    assertTrue(((android.view.ViewGroup) coglua.findViewById(android.R.id.content)).getChildAt(0) instanceof LuaGLSurfaceView);
    assertEquals(coglua, Coglua.getContext());
    // Both the platform base and SdkController must have logged their onCreate by the time Coglua
    // is set up.
    assertTrue(ShadowLog.getLogsForTag("com.zentaren.common.FVPlatformBase").stream().anyMatch(item -> item.msg.equals("onCreate...")));
    assertTrue(ShadowLog.getLogsForTag("com.prilarel.coglua.SdkController").stream().anyMatch(item -> item.msg.contains("onCreate")));
  }

  @Test
  public void splashPausedOrLeftWithinTwoSecondsStartsCogluaOnlyOnce() {
    ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
    // Pausing and resuming inside the delay must not post a second start. After two seconds
    // exactly one activity has been started.
    splash.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
    assertNull(shadowOf(splash.get()).getNextStartedActivity());

    ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
    // A splash screen left and destroyed inside the delay must start nothing.
    left.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNull(shadowOf(left.get()).getNextStartedActivity());
  }

  @Test
  public void backAndMenuKeysReachLua() {
    Coglua coglua = Robolectric.buildActivity(Coglua.class).setup().get();
    // KEYCODE_A shows that keys other than back and menu are not passed on.
    for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_A }) {
      coglua.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }
    // The forwarding reaches Lua only once the main looper runs, so it is idled before the log is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("callLuaGlobalFunctionWithString(onKeyDown, back)", "callLuaGlobalFunctionWithString(onKeyDown, menu)"), luaCalls());
  }

  @Test
  public void osCommonAnswersFromPackageAndDevice() {
    Robolectric.buildActivity(Coglua.class).setup();
    assertEquals("1.0.0", OsCommon.getVersionName());
    assertEquals("com.prilarel.cog.uc", OsCommon.getPackageName());
    assertEquals(TimeZone.getDefault().getID(), OsCommon.getTimezoneName());
    ShadowBuild.setManufacturer("maker");
    ShadowBuild.setModel("X1");
    // With model X1, manufacturer and model are joined by "|". With model "maker X1", which
    // already carries the manufacturer name, the model is returned as is.
    assertEquals("maker|X1", OsCommon.getDeviceModel());
    ShadowBuild.setModel("maker X1");
    assertEquals("maker X1", OsCommon.getDeviceModel());
  }

  @Test
  public void noticesAreScheduledByIdAndShown() {
    Robolectric.buildActivity(Coglua.class).setup();
    Context context = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    // The first argument is a time in seconds as digits, the third the notice id. Using id 2 twice
    // still leaves two alarms, because the later call replaces the earlier alarm with that id.
    OsCommon.showNotice("2000000000", "first", 1, 0);
    OsCommon.showNotice("2000000100", "second", 2, 0);
    assertEquals(2, alarms.getScheduledAlarms().size());
    OsCommon.showNotice("2000000200", "second again", 2, 0);
    assertEquals(2, alarms.getScheduledAlarms().size());
    // Seconds become milliseconds, so "2000000200" triggers at 2000000200000 ms, which picks out
    // the replacing alarm.
    ShadowAlarmManager.ScheduledAlarm replaced = alarms.getScheduledAlarms().stream()
        .filter(alarm -> alarm.getTriggerAtMs() == 2000000200000L).findFirst().get();

    // The alarm fires: its PendingIntent starts the notice service.
    Intent fired = shadowOf(replaced.operation).getSavedIntent();
    Robolectric.buildService(PollingService.class, fired).create().startCommand(0, 1);
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification is posted under the notice id, 2, with the latest text and "Cog" as its
    // title.
    Notification notification = shadowOf(manager).getNotification(2);
    assertNotNull(notification);
    assertEquals("second again", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Cog", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
  }

  @Test(expected = NumberFormatException.class)
  public void noticeTimeMustBeDigits() {
    Robolectric.buildActivity(Coglua.class).setup();
    try {
      // A time that is not digits throws NumberFormatException before any alarm is set. The
      // finally block checks this while the exception still reaches JUnit.
      OsCommon.showNotice("tomorrow", "info", 3, 0);
    } finally {
      AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
      assertFalse(shadowOf(manager).getScheduledAlarms().size() > 0);
    }
  }
}
