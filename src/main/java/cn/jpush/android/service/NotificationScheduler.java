/*
 * Stores local notifications as database rows and turns them into ordered broadcasts when they
 * fall due. saveNotification writes a row with state 1 and, if the broadcast time is under five
 * minutes away, posts a NotificationTrigger on a main-thread handler; rescheduleNotifications
 * posts triggers for rows due within the same window. broadcastDueNotifications sends each row
 * returned for state 1 and rewrites that state to 0. Every database method shares one lazily
 * created database object and one reused record, opening the database before use and closing it in
 * finally.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.NotificationDatabase;
import cn.jpush.android.data.NotificationRecord;
import cn.jpush.android.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationScheduler
{
    /**
     * Filled once by the static initializer: index 2 is the log tag, 10 the broadcast action, 6 to
     * 9 the extra keys, 5 the permission suffix, and the rest log messages.
     */
    static final String[] strings;
    /**
     * Created by the first getInstance call and kept for the process, so the first Context passed
     * is the one it holds.
     */
    private static NotificationScheduler instance;
    /**
     * One worker thread, so tasks queued by executeAsync run one after another in submission
     * order, off the caller's thread.
     */
    private static ExecutorService executor;
    /**
     * Created by whichever method first needs it, using that call's Context, then reused by all
     * later calls.
     */
    static NotificationDatabase database;
    /**
     * readRecord overwrites this one object for every row, so its fields must be used before the
     * next read.
     */
    static NotificationRecord record;
    /**
     * Bound to the main looper, so triggers run on the main thread whatever thread scheduled them.
     */
    private Handler handler;
    Context context;
    /**
     * Used as the broadcast category and as the prefix of the permission that receivers must hold.
     */
    String packageName;
    
    // decode the obfuscated string table, then set up the shared state
    static {
        // Each character is XORed with a key that repeats every five positions; XOR with the same
        // key restores the original character.
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int position = 0; position < encoded.length; position++) {
            final char[] charArray = encoded[position].toCharArray();
            final int length = charArray.length;
            int index = 0;
            while (length > index) {
                int key;
                switch (index % 5) {
                    case 0: {
                        key = 108;
                        break;
                    }
                    case 1: {
                        key = 93;
                        break;
                    }
                    case 2: {
                        key = 72;
                        break;
                    }
                    case 3: {
                        key = 50;
                        break;
                    }
                    default: {
                        key = 81;
                        break;
                    }
                }
                charArray[index] = (char)(key ^ charArray[index]);
                index++;
            }
            // Interning lets equal decoded entries share one String instance.
            decoded[position] = new String(charArray).intern();
        }
        strings = decoded;
        // Created here so the executor and shared record exist before any instance or static
        // method is used.
        NotificationScheduler.executor = Executors.newSingleThreadExecutor();
        NotificationScheduler.record = new NotificationRecord();
    }
    
    private NotificationScheduler(final Context context) {
        Logger.trace();
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.packageName = this.context.getPackageName();
    }
    
    /**
     * Later calls return the existing instance and ignore the Context they pass.
     */
    public static NotificationScheduler getInstance(final Context context) {
        Logger.trace();
        if (NotificationScheduler.instance == null) {
            NotificationScheduler.instance = new NotificationScheduler(context);
        }
        return NotificationScheduler.instance;
    }
    
    /**
     * Negative ids are logged and dropped. A delay of zero or less, meaning the broadcast time has
     * passed, posts the trigger at once; otherwise it is posted after delayMillis, e.g. a time two
     * minutes ahead gives 120000 ms.
     */
    private void scheduleTask(final long notificationId, final long delayMillis) {
        Logger.trace();
        if (notificationId < 0L) {
            Logger.error();
        }
        else if (this.handler != null) {
            final NotificationTrigger runnable = new NotificationTrigger(this, notificationId);
            if (delayMillis <= 0L) {
                Logger.trace();
                this.handler.post(runnable);
            }
            else {
                Logger.trace();
                this.handler.postDelayed(runnable, delayMillis);
            }
        }
    }
    
    /**
     * Sends an ordered broadcast with the content, package name, extra and a fixed int 1; the
     * category and the required receiver permission are both built from packageName.
     */
    final void sendNotificationBroadcast(final Context context, final String content, final String packageName, final String extra) {
        Logger.trace();
        final Intent intent = new Intent(NotificationScheduler.strings[10]);
        intent.putExtra(NotificationScheduler.strings[6], extra);
        intent.putExtra(NotificationScheduler.strings[9], packageName);
        intent.putExtra(NotificationScheduler.strings[8], content);
        intent.putExtra(NotificationScheduler.strings[7], 1);
        intent.addCategory(packageName);
        context.sendOrderedBroadcast(intent, packageName + NotificationScheduler.strings[5]);
        Logger.trace();
    }
    
    // broadcasts every stored notification that is due and marks it as sent
    static void broadcastDueNotifications(final NotificationScheduler scheduler, final Context context) {
        Logger.trace();
        Cursor cursor = null;
        try {
            if (NotificationScheduler.database == null) {
                NotificationScheduler.database = new NotificationDatabase(context);
            }
            NotificationScheduler.database.open();
            final long currentTimeMillis = System.currentTimeMillis();
            cursor = NotificationScheduler.database.queryByStatus(1, currentTimeMillis);
            // An empty result makes moveToFirst false, so nothing is sent.
            if (cursor.moveToFirst()) {
                do {
                    NotificationDatabase.readRecord(cursor, NotificationScheduler.record);
                    scheduler.sendNotificationBroadcast(context, NotificationScheduler.record.getContent(), scheduler.packageName, "");
                    // The broadcast goes out before this update, so a failing update leaves a row
                    // already sent but still at state 1.
                    NotificationScheduler.database.update(NotificationScheduler.record.getId(), 0, 0, 0, NotificationScheduler.record.getContent(), NotificationScheduler.record.getBroadcastTime(), NotificationScheduler.record.getCreateTime());
                } while (cursor.moveToNext());
            }
        }
        catch (Exception ex) {
            Logger.warn(NotificationScheduler.strings[2], new StringBuilder(NotificationScheduler.strings[11]).append(ex.getMessage()).toString());
            ex.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (NotificationScheduler.database != null) {
                NotificationScheduler.database.close();
            }
        }
    }
    
    /**
     * Reads the row for the id and, if its state is above zero, rewrites it with fields 0, 1, 0,
     * keeping content and times. It returns false on any exception and true otherwise, whether or
     * not a row was changed. finally still closes the cursor and database after return false.
     */
    public static boolean deleteNotification(final Context context, final long notificationId) {
        Logger.info(NotificationScheduler.strings[2], NotificationScheduler.strings[12]);
        if (NotificationScheduler.database == null) {
            NotificationScheduler.database = new NotificationDatabase(context);
        }
        Cursor cursor = null;
        try {
            NotificationScheduler.database.open();
            cursor = NotificationScheduler.database.queryById(notificationId, 0);
            NotificationDatabase.readRecord(cursor, NotificationScheduler.record);
            if (NotificationScheduler.record.getState() > 0) {
                Logger.trace();
                NotificationScheduler.database.update(notificationId, 0, 1, 0, NotificationScheduler.record.getContent(), NotificationScheduler.record.getBroadcastTime(), NotificationScheduler.record.getCreateTime());
            }
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            NotificationScheduler.database.close();
        }
        return true;
    }
    
    /**
     * Opens the database, runs cleanUp and closes it; an exception is not caught here and reaches
     * the caller after the close.
     */
    public static void checkPending(final Context context) {
        Logger.info(NotificationScheduler.strings[2], NotificationScheduler.strings[4]);
        if (NotificationScheduler.database == null) {
            NotificationScheduler.database = new NotificationDatabase(context);
        }
        try {
            NotificationScheduler.database.open();
            if (NotificationScheduler.database.cleanUp()) {
                Logger.trace();
            }
        }
        finally {
            NotificationScheduler.database.close();
        }
    }
    
    /**
     * One timestamp is used both to compute the delay and as the stored create time. isPushStopped
     * only adds a log line; saving goes ahead either way.
     */
    public final boolean saveNotification(final Context context, final JPushLocalNotification jPushLocalNotification) {
        Logger.info(NotificationScheduler.strings[2], NotificationScheduler.strings[3]);
        final long currentTimeMillis = System.currentTimeMillis();
        final long delay = jPushLocalNotification.getBroadcastTime() - currentTimeMillis;
        if (ServiceInterface.isPushStopped(context)) {
            Logger.trace();
        }
        if (NotificationScheduler.database == null) {
            NotificationScheduler.database = new NotificationDatabase(context);
        }
        Cursor cursor = null;
        try {
            NotificationScheduler.database.open();
            cursor = NotificationScheduler.database.queryById(jPushLocalNotification.getNotificationId(), 0);
            NotificationDatabase.readRecord(cursor, NotificationScheduler.record);
            // The id read back decides insert versus update, so saving an id that already has a
            // row replaces it instead of adding a second one.
            if (NotificationScheduler.record.getId() != jPushLocalNotification.getNotificationId()) {
                NotificationScheduler.database.insert(jPushLocalNotification.getNotificationId(), 1, 0, 0, jPushLocalNotification.toJSON(), jPushLocalNotification.getBroadcastTime(), currentTimeMillis);
            }
            else {
                NotificationScheduler.database.update(jPushLocalNotification.getNotificationId(), 1, 0, 0, jPushLocalNotification.toJSON(), jPushLocalNotification.getBroadcastTime(), currentTimeMillis);
            }
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            NotificationScheduler.database.close();
        }
        // Only notifications due within five minutes get a trigger now. Ten minutes ahead gives
        // 600000, so the row is only stored and left for rescheduleNotifications. A past time
        // gives a negative delay and an immediate post. A failed save returns false above and
        // schedules nothing.
        if (delay < 300000L) {
            this.scheduleTask(jPushLocalNotification.getNotificationId(), delay);
        }
        return true;
    }
    
    /**
     * Queries rows for the current time with the same 300000 ms window used by saveNotification.
     * Each row gets a trigger delayed by broadcastTime minus now, so overdue rows post at once.
     * Exceptions, including from creating the database, are printed and swallowed.
     */
    public final void rescheduleNotifications(final Context context) {
        Logger.trace();
        try {
            if (NotificationScheduler.database == null) {
                NotificationScheduler.database = new NotificationDatabase(context);
            }
            Cursor cursor = null;
            try {
                NotificationScheduler.database.open();
                final long currentTimeMillis = System.currentTimeMillis();
                cursor = NotificationScheduler.database.queryDue(currentTimeMillis, 300000L);
                if (cursor.moveToFirst()) {
                    do {
                        NotificationDatabase.readRecord(cursor, NotificationScheduler.record);
                        this.scheduleTask(NotificationScheduler.record.getId(), NotificationScheduler.record.getBroadcastTime() - currentTimeMillis);
                    } while (cursor.moveToNext());
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
                NotificationScheduler.database.close();
            }
        }
        catch (Exception ex2) {
            Logger.trace();
            ex2.printStackTrace();
        }
    }
    
    /**
     * Returns at once; the NotificationCheckTask runs later on the shared single-thread executor.
     */
    public final void executeAsync(final Context context) {
        Logger.trace();
        NotificationScheduler.executor.execute(new NotificationCheckTask(this, context));
    }
}
