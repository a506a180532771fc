package cn.jpush.android.ui;

import android.os.Handler;
import android.os.Message;

/** PushActivity's handler: messages 4 and 2 show the rich content. */
final class h extends Handler {
    private final PushActivity activity;

    h(PushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 2:
            case 4:
                PushActivity.access$4000(activity);
                break;
            default:
                break;
        }
    }
}
