/*
 * Stand-in for Firebase Cloud Messaging's service (not served here): the Android service that Firebase
 * hands new tokens and push messages to. Subclasses override what they handle.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
