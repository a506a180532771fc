/*
 * Static helpers that report app and device facts as strings and schedule a notice. Version and
 * package come from static fields on Coglua, and notice scheduling is delegated to PollingUtils.
 */
package com.prilarel.coglua;

import android.os.Build;
import android.util.Log;

import java.util.TimeZone;

public class OsCommon {

  private static final String TAG = OsCommon.class.getCanonicalName();

  // 返回版本名称，格式类似 1.0.1
  public static String getVersionName() {
    Log.d(TAG, "getVersionName.......");
    return Coglua.versionName;
  }

  // 返回包名称
  public static String getPackageName() {
    Log.d(TAG, "getPackageName.......");
    return Coglua.packageId;
  }

  // 设置预约通知
  public static void showNotice(String time, String info, int id, int onComplete) {
    Log.d(TAG, "set notice in OsCommon:");
    // The time text must parse as a long, or NumberFormatException is thrown before anything is
    // scheduled.
    long rtime = Long.parseLong(time);
    PollingUtils.startPollingService(id, rtime, info);
  }

  public static String getTimezoneName() {
    Log.d(TAG, "getTimezoneName......." + TimeZone.getDefault().getDisplayName());
    // Returns the zone ID, such as a region/city name, while the log line shows the display name
    // instead.
    return TimeZone.getDefault().getID();
  }

  // 返回 Android 设备型号，格式为 制造商|型号
  // 如 samsung|GT-I9508V
  public static String getDeviceModel() {
    Log.d(TAG, "getDeviceModel.......");
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    String result;
    // The check is case-sensitive; if the model already begins with the manufacturer, it is
    // returned alone so the prefix is not doubled.
    if (model.startsWith(manufacturer)) {
      result = model;
    } else {
      result = manufacturer + "|" + model;
    }
    Log.d(TAG, "getDeviceModel......." + result);
    return result;
  }
}
