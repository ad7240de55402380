/*
 * Receives Firebase Cloud Messaging events and turns a data message that carries a positive news
 * id into a system notification that opens MainActivity on that news item. Token changes are
 * handed to the LoginRepository singleton's updateFcmId. This happens both when Firebase pushes a
 * new token through onNewToken and when updateRegistrationToken fetches one on demand.
 * onMessageReceived parses the payload, picks the text and calls sendNotification.
 * sendNotification builds the tap intent, registers the channel on Android 8+ and posts under one
 * fixed id.
 */
package cz.bellano.android.app.ecko.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.bellano.android.app.ecko.R;
import cz.bellano.android.app.ecko.data.LoginDataSource;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.ui.main.MainActivity;

import org.json.JSONObject;

import timber.log.Timber;

public class FcmMessagingService extends FirebaseMessagingService
{
    /**
     * Fixed notification id reused by every post, so a newer news notification replaces the one
     * still shown instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Intent extra key under which the news id reaches MainActivity when the notification is
     * tapped.
     */
    public static final String NEWS_ID = "newsId";

    @Override
    public void onNewToken(String token)
    {
        Timber.i("Refreshed FCM token: %s", token);
        // Firebase calls this when the registration token is created or rotated, and the new value
        // is forwarded at once so the stored FCM id matches it.
        LoginRepository.getInstance(new LoginDataSource(), getApplicationContext()).updateFcmId(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Timber.i("FCM Message received From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        long newsId = -1;
        // newsId starts at -1, so any failure below leaves it non-positive and no notification is
        // posted. Failures include a missing payload, bad JSON, or a missing or non-numeric
        // newsId.
        if (remoteMessage.getData().size() > 0)
        {
            Timber.i("Message data payload: %s", remoteMessage.getData());

            //either custom is data or data is custom
            JSONObject payload = null;
            try
            {
                // Two payload shapes are accepted. One is a "custom" entry holding a JSON string
                // such as {"newsId": 42}. The other is a flat data map with its own "newsId"
                // entry, whose string value "42" getLong also converts to 42.
                if (remoteMessage.getData().containsKey("custom"))
                    payload = new JSONObject(remoteMessage.getData().get("custom"));
                else
                    payload = new JSONObject(remoteMessage.getData());

                newsId = payload.getLong("newsId");
            }
            catch (Exception e)
            {
                // Parse errors are only logged; newsId keeps -1 and the check below skips the
                // notification.
                Timber.e(e, "Will skip");
            }

            // Only strictly positive ids are posted, so an id of 0 is treated like a missing one.
            if (newsId > 0)
            {
                try
                {
                    // A "message" entry becomes the notification text; without it the localized
                    // new_message string is shown.
                    if(remoteMessage.getData().containsKey("message"))
                        sendNotification(remoteMessage.getData().get("message"), newsId);
                    else
                        sendNotification(getResources().getString(R.string.new_message), newsId);
                }
                catch (Exception e)
                {
                    Timber.e(e, "Will skip");
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
        {
            // A notification payload is only logged; this method builds no notification from it.
            Timber.i("Message Notification Body: %s", remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String messageBody, long newsId)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(NEWS_ID, newsId);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same
        // MainActivity intent. Only the latest tap target, carrying the latest newsId extra, stays
        // valid.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The title is the app's label, read through the label resource id from the application
        // info.
        int labelRes = this.getApplicationContext().getApplicationInfo().labelRes;
        String appname = this.getApplicationContext().getString(labelRes);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(appname)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On Android 8+ a notification posted to an unregistered channel is not shown, so the
            // channel is registered before each notify. Registering an id that already exists does
            // not create a second channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Push-Notifications-e-cko",
                    NotificationManager.IMPORTANCE_DEFAULT);
              notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Fetches the current token asynchronously and stores it through the repository once the task
     * completes. On failure it only logs, and the stored id is left unchanged.
     */
    public static void updateRegistrationToken(Context context)
    {
        Timber.d("Updating fcm");

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>()
                {
                    @Override
                    public void onComplete(Task<String> task)
                    {
                        if (!task.isSuccessful())
                        {
                            Timber.w(task.getException(), "Fetching FCM registration token failed");
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // The captured context is used only when the task finishes, which is after
                        // updateRegistrationToken has already returned.
                        LoginRepository.getInstance(new LoginDataSource(), context).updateFcmId(token);
                    }
                });
    }
}
