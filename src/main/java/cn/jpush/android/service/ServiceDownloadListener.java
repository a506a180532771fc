/*
 * Turns download callbacks into updates of the owning DownloadService, its current task and its
 * action reports. Progress refreshes the service's notification unless silent. Success stores the
 * downloaded path according to the task kind, picks a report code, queues a delayed handler
 * message and hands the task to onTaskReady. Finish cancels the notification, reports terminal
 * statuses and passes the status to finishDownload. Every callback acts on service.task, the
 * service's current task, rather than on a task held by the listener.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.DownloadChecker;
import cn.jpush.android.data.FileDownloadTask;
import cn.jpush.android.data.UrlDownloadTask;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.Logger;

final class ServiceDownloadListener implements DownloadListener
{
    private static final String[] strings;
    /**
     * Id of the download's notification; it is also the what value of the delayed handler message.
     */
    final int notificationId;
    final DownloadService service;
    /**
     * When true, progress callbacks leave the notification untouched.
     */
    final boolean silent;
    
    ServiceDownloadListener(final DownloadService service, final boolean silent, final int notificationId) {
        this.service = service;
        this.silent = silent;
        this.notificationId = notificationId;
    }
    
    @Override
    public final void onDownloadFinished(final int status) {
        // The notification is cancelled for every status, terminal or not.
        this.service.notificationManager.cancel(this.notificationId);
        if (DownloadTask.isTerminalState(status)) {
            this.service.task.stopped = true;
            ServiceInterface.reportAction(this.service.task.messageId, 1011, this.service);
            String reportData = "";
            // For a task that is not a FileDownloadTask the cast throws and reportData stays the
            // empty string.
            try {
                reportData = ((FileDownloadTask)this.service.task).reportData;
            }
            catch (Exception ex) {
                // only file downloads carry report data
            }
            ServiceInterface.reportActionData(this.service.task.messageId, 1022, AppUtils.buildReportData(this.service, reportData), this.service);
        }
        // Set for every status before finishDownload, including statuses that are not terminal.
        this.service.task.finished = true;
        DownloadService.finishDownload(this.service, this.notificationId, this.service.task, status);
    }
    
    @Override
    public final void onDownloadProgress(final long downloaded, final long total) {
        Logger.trace();
        if (!this.silent) {
            this.service.notifyProgress(this.service.task, this.notificationId, downloaded, total);
        }
    }
    
    @Override
    public final void onDownloadSuccess(final String filePath, final boolean alreadyDownloaded) {
        // The task is marked removed and taken out of the downloads collection before any report
        // is sent.
        this.service.task.removed = true;
        DownloadService.downloads.remove(this.service.task);
        // The default code is 1001. A file task that verifies gets 1003 and a URL task 1004. A
        // result task, or any other kind, keeps 1001.
        int state = 1001;
        if (this.service.task.isFileTask()) {
            final FileDownloadTask fileDownloadTask = (FileDownloadTask)this.service.task;
            fileDownloadTask.filePath = filePath;
            // Reset before verifying, so checked ends true only when this verification passes.
            fileDownloadTask.checked = false;
            if (DownloadChecker.verify(fileDownloadTask.sourceUrl, fileDownloadTask.targetPath, this.service)) {
                state = 1003;
                fileDownloadTask.checked = true;
            }
        }
        else if (this.service.task.isUrlTask()) {
            ((UrlDownloadTask)this.service.task).filePath = filePath;
            state = 1004;
        }
        else if (this.service.task.isResultTask()) {
            this.service.task.result = filePath;
        }
        int code;
        // A download that already existed reports 1013 whatever the state. A verified file task
        // then still has checked true, but the report says 1013.
        if (alreadyDownloaded) {
            code = 1013;
        }
        else {
            code = state;
        }
        ServiceInterface.reportAction(this.service.task.messageId, code, this.service);
        if (!this.service.task.isResultTask()) {
            // Result tasks get no delayed message; others get a message after 500 ms whose what is
            // the notification id.
            this.service.handler.sendEmptyMessageDelayed(this.notificationId, 500L);
        }
        this.service.task.finished = true;
        DownloadService.onTaskReady(this.service, this.service.task);
    }
    
    // decode the obfuscated string table
    static {
        // Each character is XORed with a key that repeats every five positions.
        final String[] encoded = { "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int position = 0; position < encoded.length; position++) {
            final char[] charArray = encoded[position].toCharArray();
            final int length = charArray.length;
            int index = 0;
            while (length > index) {
                int key;
                switch (index % 5) {
                    case 0: {
                        key = 90;
                        break;
                    }
                    case 1: {
                        key = 53;
                        break;
                    }
                    case 2: {
                        key = 8;
                        break;
                    }
                    case 3: {
                        key = 19;
                        break;
                    }
                    default: {
                        key = 50;
                        break;
                    }
                }
                charArray[index] = (char)(key ^ charArray[index]);
                index++;
            }
            decoded[position] = new String(charArray).intern();
        }
        strings = decoded;
    }
}
