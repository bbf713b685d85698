/*
 * Turns matching push messages into mission notifications and keeps the latest push token in the
 * "push" preferences. initNotifications creates the "obmeto-missions" channel and starts a token
 * request whose success goes to TaskListener(3, wrapper). onMessageReceived posts only after four
 * checks pass: a stored binding matches, the id has the expected form, the id is unseen, and on
 * API 33+ notifications are permitted. It then records the id with the current time. These "seen_"
 * entries suppress repeated ids for seven days and are then pruned.
 */
package com.obmeto.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import app.tasks.PermissionGrant;
import callbacks.TaskListener;

import compat.NotificationBuilder;

import tasks.CompletionCallback;
import tasks.TaskExecutor;
import tasks.PendingTask;

import firebase.AppInstance;

import util.PermissionChecker;

import push.PushMessage;

public final class DriverMessagingService extends FirebaseMessagingService {
    public static void initNotifications(ContextWrapper wrapper) {
        NotificationManager manager = (NotificationManager) wrapper.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists is allowed, and onMessageReceived calls this
        // method before every notification.
        manager.createNotificationChannel(new NotificationChannel(
                "obmeto-missions",
                wrapper.getString(R.string.mission_channel),
                NotificationManager.IMPORTANCE_HIGH));
        // Request the current push token and hand it to the listener once available.
        FirebaseMessaging messaging;
        synchronized (FirebaseMessaging.class) {
            messaging = FirebaseMessaging.getInstance(AppInstance.getDefault());
        }
        PendingTask tokenTask;
        // When the token switch is disabled, the task has already failed, so the success listener
        // never runs. Otherwise PermissionGrant(6, ...) runs on the token executor and completes
        // the callback's task.
        if (messaging.tokenSwitch.isDisabled()) {
            tokenTask = PermissionChecker.failedTask(new IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."));
        } else {
            CompletionCallback completion = new CompletionCallback();
            messaging.tokenExecutor.execute(new PermissionGrant(6, messaging, completion));
            tokenTask = completion.task;
        }
        TaskListener listener = new TaskListener(3, wrapper);
        // The listener runs only on success, on TaskExecutor.DEFAULT. A failure is not observed
        // here.
        tokenTask.addSuccessListener(TaskExecutor.DEFAULT, listener);
    }

    @Override
    public void onMessageReceived(PushMessage message) {
        SharedPreferences preferences = getSharedPreferences("push", Context.MODE_PRIVATE);
        String binding = preferences.getString("binding", "");
        // With no stored binding every message is dropped, and otherwise the data's "binding" must
        // equal it exactly.
        if (binding.isEmpty() || !binding.equals(message.getData().get("binding"))) return;
        String id = message.getData().get("notification_id");
        // The id must be exactly 36 characters drawn from lowercase hex digits and hyphens, so an
        // uppercase UUID is rejected. An id already stored under "seen_" is ignored.
        if (id == null || !id.matches("[a-f0-9-]{36}") || preferences.contains("seen_" + id)) return;
        // Returning here does not record the id, so a repeat of the same message after permission
        // is granted can still be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionChecker.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        initNotifications(this);
        Intent openIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_UPDATE_CURRENT mean every notification shares one PendingIntent
        // that is updated in place.
        PendingIntent action = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Only kind "event" gets the event title, and any other kind, including a missing one,
        // gets the transport title.
        int title = "event".equals(message.getData().get("kind")) ? R.string.mission_event : R.string.mission_transport;
        NotificationBuilder builder = new NotificationBuilder(this, "obmeto-missions");
        builder.notification.icon = R.drawable.ic_notification;
        builder.color = 0xFF087FCB;
        builder.contentTitle = NotificationBuilder.limitLength(getString(title));
        builder.contentText = NotificationBuilder.limitLength(getString(R.string.mission_open));
        builder.contentIntent = action;
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.priority = Notification.PRIORITY_HIGH;
        builder.visibility = Notification.VISIBILITY_PRIVATE;
        // The notification is posted with the message id as its tag and 1 as its number, so a
        // repeated id replaces rather than stacks.
        builder.category = Notification.CATEGORY_EVENT;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, 1, builder.build());
        // Forget notification ids seen more than a week ago.
        SharedPreferences.Editor edit = preferences.edit();
        // The cutoff is now minus 604,800,000 ms. An entry stored at now minus eight days is below
        // it and is removed.
        long expires = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L;
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("seen_") && preferences.getLong(key, 0L) < expires) edit.remove(key);
        }
        // A single apply writes both the pruned keys and the new "seen_" timestamp.
        edit.putLong("seen_" + id, System.currentTimeMillis()).apply();
    }

    @Override
    public void onNewToken(String token) {
        // Each new token overwrites the previous one under "token".
        getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }
}
