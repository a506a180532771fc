/*
 * Robolectric tests of NotificationScheduler that save, delete and reschedule local notifications,
 * then watch which ones get broadcast and what state their database rows end in. Broadcast times
 * are set from the real clock, so the tests sleep in real time and also advance the main looper,
 * and they read rows back through a separate NotificationDatabase handle.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.NotificationDatabase;
import cn.jpush.android.data.NotificationRecord;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationScheduler scheduler;

    /** A new process: no scheduler yet, and no open database. */
    @Before
    public void setUp() throws Exception {
        // The private static instance is cleared by reflection, and the static database with it,
        // because getInstance would otherwise hand back the scheduler from an earlier test.
        Field instance = NotificationScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NotificationScheduler.database = null;
        scheduler = NotificationScheduler.getInstance(app);
    }

    private static JPushLocalNotification notification(long id, long broadcastTime, String content) {
        JPushLocalNotification notification = new JPushLocalNotification();
        notification.setNotificationId(id);
        notification.setBroadcastTime(broadcastTime);
        notification.setContent(content);
        return notification;
    }

    private List<Intent> broadcasts() {
        // Only intents that carry the app's package as a category count, which leaves out any
        // broadcast without it.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> intent.hasCategory(app.getPackageName())).collect(Collectors.toList());
    }

    /** Lets real time pass, runs what falls due on the main looper, and waits for the broadcasts. */
    private List<Intent> waitForBroadcasts(long millis, int count) throws InterruptedException {
        Thread.sleep(millis);
        // The looper is advanced by the same span that was slept, so tasks delayed by up to that
        // span become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Then up to 250 polls of 20 ms, about five seconds, for broadcasts sent from another
        // thread.
        for (int i = 0; i < 250 && broadcasts().size() < count; i++) {
            Thread.sleep(20);
        }
        return broadcasts();
    }

    /** The stored row of the id, deleted or not. */
    private NotificationRecord stored(long id, int deleted) {
        NotificationDatabase database = new NotificationDatabase(app);
        database.open();
        NotificationRecord record = new NotificationRecord();
        // The tests pass 1 to read a row after deleteNotification, and 0 otherwise.
        Cursor cursor = database.queryById(id, deleted);
        NotificationDatabase.readRecord(cursor, record);
        cursor.close();
        database.close();
        return record;
    }

    /** The state of the stored row, once the broadcasting thread has marked it done. */
    private int doneState(long id) throws InterruptedException {
        // State 0 is what a row holds once broadcast; this waits up to about five seconds for it.
        for (int i = 0; i < 250 && stored(id, 0).getState() != 0; i++) {
            Thread.sleep(20);
        }
        return stored(id, 0).getState();
    }

    @Test
    public void dueNotificationIsBroadcastAndLaterOneWaits() throws Exception {
        long now = System.currentTimeMillis();
        scheduler.saveNotification(app, notification(1, now + 1000, "soon"));
        scheduler.saveNotification(app, notification(2, now + 3600000, "later"));
        // Only id 1, due in one second, is broadcast within 1.1 s; id 2, due in an hour, keeps
        // state 1.
        assertEquals(1, waitForBroadcasts(1100, 1).size());
        assertEquals(0, doneState(1));
        assertEquals(1, stored(2, 0).getState());
    }

    @Test
    public void deletedNotificationIsNeverBroadcast() throws Exception {
        long now = System.currentTimeMillis();
        scheduler.saveNotification(app, notification(3, now + 1000, "deleted"));
        NotificationScheduler.deleteNotification(app, 3);
        NotificationRecord record = stored(3, 1);
        assertEquals(3, record.getId());
        // The deleted row stays in the table, flagged deleted, with state 0, and it is never
        // broadcast.
        assertEquals(0, record.getState());
        assertEquals(0, waitForBroadcasts(1100, 1).size());
    }

    @Test
    public void saveWithExistingIdUpdates() {
        long now = System.currentTimeMillis();
        scheduler.saveNotification(app, notification(4, now + 3600000, "first"));
        // A second save under id 4 replaces its content and broadcast time.
        scheduler.saveNotification(app, notification(4, now + 7200000, "second"));
        NotificationRecord record = stored(4, 0);
        assertTrue(record.getContent().contains("second"));
        assertEquals(now + 7200000, record.getBroadcastTime());

        // Saved again once deleted, and once the deleted row is cleaned up.
        NotificationScheduler.deleteNotification(app, 4);
        scheduler.saveNotification(app, notification(4, now + 3600000, "third"));
        assertTrue(stored(4, 0).getContent().contains("third"));
        NotificationScheduler.deleteNotification(app, 4);
        NotificationScheduler.checkPending(app);
        scheduler.saveNotification(app, notification(4, now + 3600000, "fourth"));
        assertTrue(stored(4, 0).getContent().contains("fourth"));
    }

    @Test
    public void rescheduleAfterRestartSchedulesWhatIsDueWithinFiveMinutes() throws Exception {
        long now = System.currentTimeMillis();
        NotificationDatabase database = new NotificationDatabase(app);
        database.open();
        // Rows are written straight to the database, as if left from an earlier process: id 5 is
        // due in one second, id 6 in ten minutes.
        database.insert(5, 1, 0, 0, "{}", now + 1000, now);
        database.insert(6, 1, 0, 0, "{}", now + 600000, now);
        database.close();
        scheduler.rescheduleNotifications(app);
        // Only id 5 falls within five minutes and is broadcast; id 6 keeps state 1.
        assertEquals(1, waitForBroadcasts(1100, 1).size());
        assertEquals(0, doneState(5));
        assertEquals(1, stored(6, 0).getState());
    }
}
