/*
 * Checks that a push of type "plain", delivered through FCMReceiverService, is posted as a
 * notification showing the push's text. The WebApiHost rule runs for the test even though the test
 * itself never calls it.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import app.webapi.WebApiHost;
import com.bravaren.manycam.service.FCMReceiverService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The push job through the manifest's messaging service: a plain push message is posted as a
 * notification (a new token's send is PushTokenSenderTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule public WebApiHost webApiHost = new WebApiHost();

    @Test
    public void aPlainPushPostsANotification() {
        // The message body is JSON under the data key "message". Its text field becomes the
        // notification's content text.
        Robolectric.setupService(FCMReceiverService.class).onMessageReceived(new RemoteMessage(
                Collections.singletonMap("message", "{\"type\":\"plain\",\"text\":\"Hello from the server\"}")));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // One push must give exactly one notification.
        assertEquals(1, posted.size());
        assertEquals("Hello from the server", shadowOf(posted.get(0)).getContentText().toString());
    }
}
