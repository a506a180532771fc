/*
 * Drives the app from launch to exit in one run, printing its log rather than asserting anything.
 * The order is: splash screen, Coglua, the push service, then the SDK calls with pauses between
 * them. It stops the account server at the end.
 */
package com.prilarel.coglua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import accountserver.AccountServer;

import cn.jpush.android.service.PushService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: starts the app under Robolectric as Android starts it, with the account server
 * stand-in up, then makes the calls that the Lua game makes at its start, and prints the log.
 *   mvn -q test -Dtest=AppStart -Dtest.redirect=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  /**
   * Advances the main looper in 50 ms steps and also sleeps 50 ms of real time per step. Delayed
   * posts and background threads both get to run; run(2000) makes 40 such steps.
   */
  private static void run(long millis) throws InterruptedException {
    for (long waited = 0; waited < millis; waited += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
  }

  @Test
  public void start() throws Exception {
    ShadowLog.stream = System.out;
    AccountServer server = new AccountServer(AccountServer.DEFAULT_PORT);
    server.start();
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
    run(2000);
    // The splash screen's two-second delay has passed, so the activity it started is taken from
    // its shadow and set up with that Intent. The service is likewise built from the Intent Coglua
    // started.
    Robolectric.buildActivity(Coglua.class, shadowOf(splash).getNextStartedActivity()).setup();
    Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

    System.out.println("--- the Lua game's calls ---");
    LuaSdkPrilarel.init("local", 1);
    run(500);
    // Login gets a longer pause than init so its answer through callback 2 can arrive before game
    // data is sent.
    LuaSdkPrilarel.login(2);
    run(2000);
    LuaSdkPrilarel.updateGameData("1001", "hero", "3", "Zone 3", "12");
    LuaSdkPrilarel.showToolbar();
    LuaSdkPrilarel.purchase("gems60", "60 gems", "6", "CNY", "1", "cp-1", "3", 3);
    run(2000);
    System.out.println("OsCommon: " + OsCommon.getVersionName() + ", " + OsCommon.getPackageName() + ", "
        + OsCommon.getTimezoneName() + ", " + OsCommon.getDeviceModel());
    LuaSdkPrilarel.exit();
    run(500);
    server.stop();
  }
}
