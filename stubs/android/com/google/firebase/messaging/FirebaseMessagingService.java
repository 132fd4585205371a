// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging (not served by
// the registries here): the two callbacks the app overrides. A push is delivered by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
