package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.jobs.BackgroundTask;

import push.PushMessage;

import tasks.CompletionCallback;
import tasks.TaskExecutor;

/**
 * Stand-in for Firebase Messaging's service: each intent it is started with goes through the app's
 * BackgroundTask, which calls handleIntent; a new-token intent reaches onNewToken, a delivered message
 * onMessageReceived.
 */
public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public IBinder onBind(Intent intent) {
        // Null here, where Firebase's service returns a binder for in-app delivery.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CompletionCallback completion = new CompletionCallback();
        completion.task.addSuccessListener(TaskExecutor.DEFAULT, result -> stopSelf(startId));
        TaskExecutor.DEFAULT.execute(new BackgroundTask(this, intent, completion, 4));
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessageReceived(new PushMessage(intent.getExtras()));
        }
    }

    public void onMessageReceived(PushMessage message) {}

    public void onNewToken(String token) {}
}
