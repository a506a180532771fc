/*
 * Forwards back and menu key presses to the Lua global function onKeyDown as the strings "back" or
 * "menu", scheduling that call on the GL thread through the owning activity, and then lets the
 * base Cocos2d-x view handle the key as it normally would.
 */
package com.prilarel.coglua;

import android.util.Log;
import android.view.KeyEvent;

import org.cocos2dx.lib.CCLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class LuaGLSurfaceView extends Cocos2dxGLSurfaceView
{
  private static final String TAG = LuaGLSurfaceView.class.getCanonicalName();

  /**
   * Owning activity; set once in the constructor and used on every key press to post work to the
   * GL thread.
   */
  private Coglua activity =  null;

  public LuaGLSurfaceView(Coglua coclua) {
    super(coclua);
    activity = coclua;
    Log.d(TAG, "new LuaGLSurfaceView");
  }

  @Override
  public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent)
  {
    Log.d(TAG, "key pressed: " + pKeyCode);
    activity.runOnGLThread(new Runnable() {
      @Override
      public void run() {
        switch (pKeyCode) {
          case KeyEvent.KEYCODE_BACK:
            CCLuaJavaBridge.callLuaGlobalFunctionWithString("onKeyDown", "back");
            break;
          case KeyEvent.KEYCODE_MENU:
            CCLuaJavaBridge.callLuaGlobalFunctionWithString("onKeyDown", "menu");
            break;
        }
      }
    });
    return super.onKeyDown(pKeyCode, pKeyEvent);
  }
}
