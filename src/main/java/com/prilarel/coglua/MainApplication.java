/*
 * Application subclass whose onCreate runs initApp before the framework's own onCreate.
 */
package com.prilarel.coglua;

import android.app.Application;

public class MainApplication extends Application {
  @Override
  public void onCreate() {
    initApp();
    super.onCreate();
  }

  private void initApp() {
  }
}
