/*
 * Handles each incoming push message by first reloading the active gathering's "messages" resource
 * and then posting a notification that opens the main activity. Both steps run in that order from
 * onMessageReceived, and the notification text is taken from the message's "message" data entry.
 */
package com.zenmebex.android.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.zenmebex.android.Application;
import com.zenmebex.android.R;
import com.zenmebex.android.activities.MainActivity;
import com.zenmebex.android.data.configuration.Gathering;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    fetchNewMessages(remoteMessage);
    postNotification(remoteMessage);
  }

  /**
   * Loads the active gathering's messages, as the inbox's refresh does, so the new one shows.
   */
  private void fetchNewMessages(RemoteMessage message) {
    Gathering gathering = ((Application) getApplication()).getActiveGathering();
    // With no active gathering, nothing is reloaded, but the notification is still posted.
    if (gathering != null) {
      gathering.getConfiguration().getResourceDependency("messages").load(getResources(), getContentResolver());
    }
  }

  private void postNotification(RemoteMessage message) {
    final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    Intent intent = new Intent(this, MainActivity.class);
    PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, 0);

    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    // If the data has no "message" key, the lookup returns null and string concatenation yields
    // "New Message: null".
    String messageText = "New Message: " + message.getData().get("message");

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(messageText))
        .setSmallIcon(R.drawable.ic_stat_ic_notification)
        .setContentTitle("Example Rewards")
        .setContentText(messageText)
        .setSound(notificationSound);

    // Tapping the notification fires the pending intent, which starts MainActivity.
    mBuilder.setContentIntent(resultIntent);
    // A fixed id means each new message replaces the notification already shown instead of adding
    // another one.
    int mNotificationId = 1;
    mNotificationManager.notify(mNotificationId, mBuilder.build());
  }

}
