/*
 * Handler that, once sent a first message, reports the task's downloaded and total bytes on its
 * looper. It then sends itself the next message two seconds later.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Every 2 seconds hands the task's progress to the listener, until the task removes it. */
final class ProgressHandler extends Handler {
    private final DownloadTask task;
    private final DownloadListener listener;

    ProgressHandler(DownloadTask task, Looper looper, DownloadListener listener) {
        super(looper);
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        if (listener != null) {
            listener.onDownloadProgress(task.downloadedBytes, task.totalBytes);
        }
        // It reschedules even without a listener, so the loop ends only when its pending message
        // is removed.
        sendEmptyMessageDelayed(0, 2000L);
    }
}
