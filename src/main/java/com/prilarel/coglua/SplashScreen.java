/*
 * Splash activity that registers itself with Coglua while alive and, two seconds after being
 * resumed, finishes itself and starts the Coglua activity. Pausing cancels the pending switch
 * through the shared handler, so leaving before the delay ends restarts the full wait on the next
 * resume.
 */
package com.prilarel.coglua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class SplashScreen extends Activity {
  /**
   * Created along with the activity, it posts to the looper of the creating thread, which for an
   * activity is the main thread.
   */
  private final Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Coglua.addActivity(this);
    Log.d("SplashScreen", "onCreate: " + getClass().getCanonicalName());
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    Coglua.removeActivity(this); 
    Log.d("SplashScreen", "onDestroy");
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    Log.d("SplashScreen", "onResume");
    // Captured so the delayed runnable can finish this activity and use it as the Intent context.
    final SplashScreen screen = this;

  
    // Posted on every resume with a 2000 ms delay. onPause removes it, so only the last resume
    // switches.
    handler.postDelayed(new Runnable() {  
      @Override  
      public void run() {  
        Log.d("SplashScreen", "switching to Coclua");
        screen.finish();
        Intent intent = new Intent(screen, Coglua.class);
        startActivity(intent);
      }  
    }, 2000);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Passing null removes every pending callback and message on this handler, including the
    // delayed switch.
    handler.removeCallbacksAndMessages(null);
    Log.d("SplashScreen", "onPause"); 
  }
}
