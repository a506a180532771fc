/*
 * Runnable that asks its scheduler to run executeAsync with the scheduler's own context.
 */
package cn.jpush.android.service;

/** Runs the scheduler's check for due notifications when a notification falls due. */
final class NotificationTrigger implements Runnable {
    private final NotificationScheduler scheduler;
    private final long notificationId;

    NotificationTrigger(NotificationScheduler scheduler, long notificationId) {
        this.scheduler = scheduler;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        // The scheduler's own context is passed; the trigger holds none.
        scheduler.executeAsync(scheduler.context);
    }
}
