/*
 * Runs the Cocos2d-x activity with a Lua GL view, keeps static handles (the running activity,
 * package id, version name) for other classes, and forwards every lifecycle callback to
 * SdkController after the framework's own handling. It also tracks live activities in a static
 * list so that exit can finish them all before killing the process.
 */
package com.prilarel.coglua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's main activity: shows the Lua view, starts the push SDK and hands its lifecycle to
 * SdkController.
 */
public class Coglua extends Cocos2dxActivity {
  private static final String TAG = Coglua.class.getCanonicalName();

  /**
   * Null until the first onCreate, so PollingUtils.startPollingService must not run before that.
   */
  public static Coglua context = null;
  public static String versionName = "";
  public static String packageId = "";

  private static final List<Activity> activities = new ArrayList<Activity>();

  public static Context getContext() {
    return context;
  }

  public static void addActivity(Activity activity) {
    activities.add(activity);
  }

  public static void removeActivity(Activity activity) {
    activities.remove(activity);
  }

  // Finishes every live activity, then ends the process.
  public static void exit() {
    Log.d(TAG, "exit");
    // Finishes a copy of the list so that removals from the live list cannot disturb the loop.
    for (Activity activity : new ArrayList<Activity>(activities)) {
      activity.finish();
    }
    activities.clear();
    // Killing the process right after finish means the finished activities' onDestroy may never
    // run.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so that getContext already returns this activity while the
    // framework builds its views.
    context = this;
    packageId = getPackageName();
    try {
      // On lookup failure versionName keeps its previous value, which is an empty string on a
      // first start.
      versionName = getPackageManager().getPackageInfo(packageId, 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "package info not found: " + e.getMessage());
    }
    addActivity(this);
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate, version " + versionName);
    JPushInterface.init(this);
    SdkController.getInstance().onCreate(this, savedInstanceState);
  }

  @Override
  public Cocos2dxGLSurfaceView onCreateView() {
    return new LuaGLSurfaceView(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    SdkController.getInstance().onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    SdkController.getInstance().onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    SdkController.getInstance().onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    SdkController.getInstance().onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    removeActivity(this);
    SdkController.getInstance().onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    SdkController.getInstance().onSaveInstanceState(outState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    SdkController.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // super is not called, so the activity is not finished here; back handling is left to
    // SdkController.
    SdkController.getInstance().onBackPressed();
  }
}
