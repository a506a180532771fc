/*
 * Runs on the looper of the thread that builds it and routes messages 2 and 4 alike to
 * PushActivity.showRichContent; any other what value is dropped.
 */
package cn.jpush.android.ui;

import android.os.Handler;
import android.os.Message;

/** PushActivity's handler: messages 4 and 2 show the rich content. */
final class PushActivityHandler extends Handler {
    private final PushActivity activity;

    PushActivityHandler(PushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 2:
            case 4:
                PushActivity.showRichContent(activity);
                break;
            default:
                break;
        }
    }
}
