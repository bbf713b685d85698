/*
 * Robolectric tests of the app's push handling: each one drives DriverMessagingService with a
 * FirebaseMessagingService intent, then drains the main looper before asserting. Outcomes are read
 * from three places: the shadow NotificationManager; the "push" preferences, which hold the
 * binding and one seen_<id> entry per shown id with its time in milliseconds; and bridge, which
 * binds or clears an assignment and reports the token. The tests cover the token, which messages
 * show, the notification grant, the week-long memory of seen ids, clearPush and a warning from
 * DispatchTask.
 */
package com.obmeto.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import app.tasks.DispatchTask;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import firebase.AppInstance;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import messaging.MessageIntentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tasks.CompletionCallback;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends DriverHost {
    /**
     * Made of 64 lowercase hex digits; the mission test builds its non-matching bindings from it
     * by upper-casing it or by turning every 0 into f.
     */
    static final String BINDING = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    /**
     * Creates the service, starts it with the intent, then runs what was posted to the main
     * looper, so asserts made after it see the handled message.
     */
    void deliver(Intent intent) {
        Robolectric.buildService(DriverMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A data message with the string extras binding, notification_id and kind, which
     * FirebaseMessagingService passes on as PushMessage data.
     */
    static Intent message(String binding, String id, String kind) {
        return new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("binding", binding).putExtra("notification_id", id).putExtra("kind", kind);
    }

    List<Notification> shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    SharedPreferences push() {
        return app.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    @Test
    public void tokenIsStoredOnOpeningAndReplacedByANewOne() throws Exception {
        // tokenExecutor is single-threaded, so once this task runs, every task queued on it
        // earlier has finished; the idle then runs what those tasks posted.
        CountDownLatch fetched = new CountDownLatch(1);
        FirebaseMessaging.getInstance(AppInstance.getDefault()).tokenExecutor.execute(fetched::countDown);
        assertTrue(fetched.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // FirebaseMessaging.currentToken makes the token from 32 random bytes written as 64
        // lowercase hex digits, so a match means that token was stored.
        assertTrue(bridge.pushToken().matches("[0-9a-f]{64}"));
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "rotated-token"));
        assertEquals("rotated-token", bridge.pushToken());
    }

    @Test
    public void missionsShowOncePerIdForTheBoundAssignment() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // First delivered before any binding, then under a binding given in upper case; neither
        // may show, since the messages carry the lowercase form.
        deliver(message(BINDING, ID, "event"));
        bridge.bindPush(BINDING.toUpperCase());
        deliver(message(BINDING, ID, "event"));
        assertEquals(0, shown().size());

        bridge.bindPush(BINDING);
        deliver(message(BINDING.replace('0', 'f'), ID, "event"));
        deliver(message(BINDING, ID.toUpperCase(), "event"));
        assertEquals(0, shown().size());
        // One id delivered twice shows once, because the seen_<id> entry written by the first
        // delivery stops the second.
        deliver(message(BINDING, ID, "event"));
        deliver(message(BINDING, ID, "event"));
        assertEquals(1, shown().size());
        Notification mission = shown().get(0);
        assertEquals("obmeto-missions", mission.getChannelId());
        assertEquals("New event mission", mission.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(mission.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(push().contains("seen_" + ID));

        // A different id with kind transport shows a second notification, whose title is built
        // from the kind.
        deliver(message(BINDING, "1f8fad5b-d9cb-469f-a165-70867728950e", "transport"));
        assertEquals(2, shown().size());
        assertTrue(shown().stream().anyMatch(n -> "New transport mission".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void withoutTheGrantNothingIsShownOrRecorded() {
        bridge.bindPush(BINDING);
        deliver(message(BINDING, ID, "event"));
        assertEquals(0, shown().size());
        assertFalse(push().contains("seen_" + ID));
    }

    @Test
    public void idsSeenOverAWeekAgoAreForgottenWhenTheNextShows() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long day = 24 * 60 * 60 * 1000L;
        // The entries are 8 days old and 1 day old, on either side of a week; day is 86,400,000
        // ms.
        push().edit().putLong("seen_old", System.currentTimeMillis() - 8 * day).putLong("seen_recent", System.currentTimeMillis() - day).commit();
        bridge.bindPush(BINDING);
        deliver(message(BINDING, ID, "event"));
        assertFalse(push().contains("seen_old"));
        assertTrue(push().contains("seen_recent"));
    }

    @Test
    public void clearPushForgetsTheBindingAndCancelsOnlyMissions() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A notification under id 9 on another channel, which clearPush must leave in place while
        // it cancels the mission.
        manager.createNotificationChannel(new NotificationChannel("other", "Other", NotificationManager.IMPORTANCE_LOW));
        manager.notify(9, new Notification.Builder(app, "other").setSmallIcon(R.drawable.ic_notification).build());
        bridge.bindPush(BINDING);
        deliver(message(BINDING, ID, "event"));
        assertEquals(2, shown().size());
        bridge.clearPush();
        assertFalse(push().contains("binding"));
        assertEquals(1, shown().size());
        assertEquals("other", shown().get(0).getChannelId());
    }

    @Test
    public void aSlowIntentIsFinishedWithAWarning() {
        CompletionCallback completion = new CompletionCallback();
        boolean[] completed = new boolean[1];
        // A one-element array lets the lambda set the flag; Runnable::run calls the listener
        // directly, with no switch to another thread.
        completion.task.addSuccessListener(Runnable::run, result -> completed[0] = true);
        new DispatchTask(9, new MessageIntentHolder(new Intent(FirebaseMessagingService.ACTION_RECEIVE), completion)).run();
        assertTrue(completed[0]);
        // The intent carries no extras, yet it still completes, and the first FirebaseMessaging
        // log entry is a WARN.
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("FirebaseMessaging").get(0);
        assertEquals(Log.WARN, warning.type);
        assertTrue(warning.msg.contains("took too long"));
    }
}
