/*
 * Runnable that hands its scheduler and context to
 * NotificationScheduler.broadcastDueNotifications, so the check runs on whatever thread or
 * executor receives it.
 */
package cn.jpush.android.service;

import android.content.Context;

final class NotificationCheckTask implements Runnable {
    private final NotificationScheduler scheduler;
    private final Context context;

    NotificationCheckTask(NotificationScheduler scheduler, Context context) {
        this.scheduler = scheduler;
        this.context = context;
    }

    @Override
    public void run() {
        NotificationScheduler.broadcastDueNotifications(scheduler, context);
    }
}
