/*
 * Turns a click on the title bar's back button into a back key-down passed to
 * PushActivity.onKeyDown, so it takes the same path as the hardware back key.
 */
package cn.jpush.android.ui;

import android.view.KeyEvent;
import android.view.View;

/** The title bar's back button: does what the back key does. */
final class BackButtonListener implements View.OnClickListener {
    private final PushActivity activity;

    BackButtonListener(PushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
