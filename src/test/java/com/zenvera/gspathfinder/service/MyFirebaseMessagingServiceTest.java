/*
 * Checks the messaging service against Firestore and the notification manager: a new token is
 * written to the "tokens" collection as a document named by the token itself, and only a message
 * that carries a notification part posts a notification.
 */
package com.zenvera.gspathfinder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void newTokenIsStoredUnderItsOwnName() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("abc");
        // Reads the stored document back by collection name, then by document id, which here is
        // the token.
        Map<String, Object> doc = FirebaseFirestore.Companion.getInstance().getCollections().get("tokens").get("abc");
        assertEquals("abc", doc.get("token"));
        assertEquals("android", doc.get("platform"));
        assertTrue(doc.get("timestamp") instanceof java.util.Date);
    }

    @Test
    public void messageWithBodyIsShownAndDataOnlyMessageIsNot() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A data-only message has a null notification part, so the manager must stay empty.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("k", "v"), null));
        assertEquals(0, shadowOf(nm).size());
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("k", "v"),
                new RemoteMessage.Notification("Title", "Body")));
        // The shown notification is looked up under the id MyFirebaseMessagingService.ZERO.
        Notification shown = shadowOf(nm).getNotification(MyFirebaseMessagingService.ZERO);
        assertNotNull(shown);
        assertEquals("Body", shadowOf(shown).getContentText());
    }
}
