package com.zenmebex.android.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.messaging.RemoteMessage;
import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.activities.MainActivity;
import com.zenmebex.android.util.NotificationsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessagingServiceTest extends AppTestCase {

    @Test
    public void pushMessageShowsNotificationThatOpensTheApp() throws Exception {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "Lunch?").build());

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = Shadows.shadowOf(manager).getNotification(1);
        assertEquals("New Message: Lunch?", Shadows.shadowOf(notification).getContentText().toString());
        Intent opens = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void pushRegistrationSendsOnlyATokenTheLibraryGives() throws Exception {
        // The host starts the manifest's FirebaseInitProvider with the app; Robolectric starts no provider by itself.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zenmebex.android.firebaseinitprovider");
        openApp("single");
        NotificationsHelper.register(app());
        Thread.sleep(500);
        // Without Google's service the served library has no device token, so nothing is sent.
        assertNull(FirebaseInstanceId.getInstance().getToken());
        assertTrue(server.getReceived("devices").isEmpty());
    }
}
