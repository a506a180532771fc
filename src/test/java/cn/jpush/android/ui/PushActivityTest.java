/*
 * Checks that PushActivity, given a rich push message of notification type 2, rewrites it to type
 * 1 with p_2 set to 3. It then posts a notification carrying the message's title and URL and
 * finishes right away.
 */
package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.RichPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {

    @Test
    public void richMessageIsNotifiedThenViewStopsAtHiddenLayout() {
        RichPushMessage message = new RichPushMessage();
        message.messageId = "msg-1";
        message.notificationType = 2;
        message.url = "http://localhost/news.html";
        message.title = "News";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushActivity.class)
                .putExtra(PushActivity.strings[2], message);
        PushActivity activity = Robolectric.buildActivity(PushActivity.class, intent).create().get();

        assertEquals(1, message.notificationType);
        assertEquals(3, message.p_2);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the String hash code of the message id, so a repeated message id
        // replaces the same notification.
        Notification notification = shadowOf(manager).getNotification("msg-1".hashCode());
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("http://localhost/news.html", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }
}
