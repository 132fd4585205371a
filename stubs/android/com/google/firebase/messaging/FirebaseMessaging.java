// Stand-in for com.google.firebase.messaging.FirebaseMessaging of Firebase Cloud Messaging (not served by the
// registries here): only the members the app calls. The token is made here at random on first request and kept
// for the life of the process; no push service is reached.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = new BigInteger(160, new SecureRandom()).toString(32);
        }
        // The task is already complete here, unlike Firebase, whose task finishes later.
        return Tasks.forResult(token);
    }
}
