// Plain stand-in for the Cocos2d-x engine's activity. The engine, its GL renderer and its Lua VM are
// the host program and are not rebuilt here: this only shows the game's view and stands for the GL
// thread with the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private final Handler glThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxGLSurfaceView view = onCreateView();
        setContentView(view);
        view.requestFocus();
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable runnable) {
        // Cocos2d-x's own runOnGLThread queues the runnable on its GL surface view's render
        // thread.
        glThreadHandler.post(runnable);
    }
}
