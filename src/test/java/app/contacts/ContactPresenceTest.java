package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A contact's presence follows the socket's contact_status events, whose status is the wire name
 * of a ConnectionState constant (online, offline).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPresenceTest {

    @Test
    public void contactStatusEventsSetAndClearTheOnlineUser() throws Exception {
        ContactRepository repository = new ContactRepository();
        PublishSubject<JSONObject> socketMessages =
                field(field(repository.contactsEventListener, "socket"), "messageSubject");
        TestObserver<?> changes = repository.observeUserStatusChanges().test();

        socketMessages.onNext(new JSONObject("{\"command\":\"contact_status\",\"data\":{\"user_id\":\"7\",\"status\":\"online\"}}"));
        assertTrue(repository.observeOnlineUserIds().blockingFirst().get().contains(7));

        socketMessages.onNext(new JSONObject("{\"command\":\"contact_status\",\"data\":{\"user_id\":\"7\",\"status\":\"offline\"}}"));
        assertFalse(repository.observeOnlineUserIds().blockingFirst().get().contains(7));
        assertEquals(2, changes.valueCount());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
