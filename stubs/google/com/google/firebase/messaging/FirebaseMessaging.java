/*
 * STAND-IN for Firebase Cloud Messaging, which needs Google's servers and Play services. It plays
 * an app whose registration token is fixed for the process. Only the members the SDK's Utils
 * calls; the Task it returns is the real one from play-services-tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        // Already-complete Task, unlike Firebase, which fetches the token over the network.
        return Tasks.forResult(token);
    }
}
