/*
 * Takes a serialized DownloadInfo from each start intent, adds it to the static downloads list,
 * and hands it with a listener to a DownloadTask on a new thread. The listener gets the silent
 * flag and a notification id, and notifyProgress draws the progress bar under that id.
 * finishDownload or onTaskReady take the task off the list and stop the service. The static
 * progress Bundle is shared by every download in the process.
 */
package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Downloads the task of its start intent on a worker thread, shows the progress in a notification
 * unless silent, then stops.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    public static final String EXTRA_TASK = "cn.jpush.android.download.task";
    public static final String EXTRA_SILENT = "cn.jpush.android.download.silent";
    private static final String CHANNEL_ID = "download";
    /**
     * Passed to every DownloadTask as its retry limit.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /** The tasks being downloaded. */
    static final List<DownloadInfo> downloads = Collections.synchronizedList(new ArrayList<DownloadInfo>());
    /** The total size of each unfinished download, by url, so that it can resume. */
    private static final Bundle progress = new Bundle();

    NotificationManager notificationManager;
    ToastHandler handler;
    DownloadInfo task;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        handler = new ToastHandler(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without a task, stops this start at once.
        task = intent == null ? null : (DownloadInfo) intent.getSerializableExtra(EXTRA_TASK);
        if (task == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        boolean silent = intent.getBooleanExtra(EXTRA_SILENT, false);
        // A task with a message id uses that id's hash, so a later download for the same message
        // reuses its notification. Otherwise the start id keeps separate starts apart.
        int notificationId = task.messageId == null ? startId : task.messageId.hashCode();
        downloads.add(task);
        final DownloadListener listener = new ServiceDownloadListener(this, silent, notificationId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Building the DownloadTask on the new thread keeps whatever its constructor does
                // off the main thread.
                new DownloadTask(DownloadService.this, task, progress, listener, MAX_RETRY_COUNT);
            }
        }).start();
        return START_NOT_STICKY;
    }

    void notifyProgress(DownloadInfo task, int notificationId, long downloaded, long total) {
        // Example: 512 of 2048 bytes gives 25. An unknown total (0 or less) shows an indeterminate
        // bar at 0. The product is a long, so large sizes do not overflow before the division.
        int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(task.name)
                .setProgress(100, percent, total <= 0)
                .setOngoing(true)
                .build();
        notificationManager.notify(notificationId, notification);
    }

    static void finishDownload(DownloadService service, int notificationId, DownloadInfo task, int status) {
        Logger.info(TAG, "download " + task.messageId + " ended with state " + status);
        // DownloadInfo does not override equals, so this removes this exact instance only.
        downloads.remove(task);
        service.stopSelf();
    }

    static void onTaskReady(DownloadService service, DownloadInfo task) {
        Logger.info(TAG, "download " + task.messageId + " is ready");
        downloads.remove(task);
        service.stopSelf();
    }
}
