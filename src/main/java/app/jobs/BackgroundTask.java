/*
 * Runs one of several background jobs, chosen by kind, with owner, input and extra holding that
 * job's arguments. Kind 0 encodes a transport event's payload with its named backend and hands the
 * result to the scheduler's guard. Kind 1 drains a stored queue of points by posting each one over
 * HTTP. Kind 2 opens a URI, with a fallback. Kind 3 resets a WebView's session cookie. Any other
 * kind passes an intent to a messaging service and then signals completion. The four-argument
 * constructor always selects kind 0.
 */
package app.jobs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.bridge.CookieFlushCallback;
import app.bridge.DriverWebBridge;
import app.bridge.DriverWebViewClient;
import app.bridge.GeofenceEvents;

import backends.TransportBackend;

import com.google.firebase.messaging.FirebaseMessagingService;

import core.EventMetadata;

import encoding.PayloadEncoder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import tasks.CompletionCallback;

import transport.EventPayload;
import transport.TransportEvent;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run(). Values other than 0 to 3 fall through to the messaging-service
     * branch.
     */
    public final int kind;
    public final Object owner;
    public final Object input;
    public final Object extra;

    /**
     * Argument types must match kind, because run() casts them without checks and a mismatch
     * throws ClassCastException.
     */
    public BackgroundTask(Object owner, Object input, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.input = input;
        this.extra = extra;
    }

    /**
     * Sets kind 0 and stores the scheduler, event and payload that branch 0 reads.
     */
    public BackgroundTask(EventScheduler scheduler, TransportEvent transportEvent, EventMetadata callback, EventPayload payload) {
        this.kind = 0;
        this.owner = scheduler;
        this.input = transportEvent;
        this.extra = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                EventScheduler scheduler = (EventScheduler) this.owner;
                TransportEvent event = (TransportEvent) this.input;
                String backendName = event.backendName;
                EventPayload pendingWrite = (EventPayload) this.extra;
                scheduler.getClass();
                Logger logger = EventScheduler.LOGGER;
                try {
                    // An unregistered backend name is logged and the event is dropped, and nothing
                    // is thrown to the caller.
                    TransportBackend backend = scheduler.backendRegistry.get(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                        return;
                    }
                    // The backend is cast to PayloadEncoder. A backend that is not one fails here
                    // and lands in the catch below, as does any encoding error.
                    scheduler.guard.runLocked(new EventScheduleTask(scheduler, event, ((PayloadEncoder) backend).encode(pendingWrite), 0));
                    return;
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    return;
                }
            }
            case 1: {
                Context context = (Context) this.owner;
                String member = (String) this.input;
                String cookie = (String) this.extra;
                // Uploads up to 30 queued points, stopping at the first failure.
                for (int i = 0; i < 30; i++) {
                    try {
                        JSONObject peek;
                        // Only the read of the head item holds the lock. The network call below
                        // runs without it, so other threads may change the queue meanwhile.
                        synchronized (GeofenceEvents.lock) {
                            peek = GeofenceEvents.parseArray(GeofenceEvents.eventPreferences(context, member).getString("queue", "[]")).optJSONObject(0);
                        }
                        if (peek == null) break;
                        String assignment = peek.getString("assignment");
                        // The assignment goes into the URL path, so anything other than exactly 36
                        // hex digits or dashes ends the run and leaves the item queued.
                        if (!assignment.matches("[0-9a-fA-F-]{36}")) break;
                        HttpURLConnection connection = (HttpURLConnection) new URL("https://portal.fleet.example/api/v1/driver/events/" + assignment + "/points").openConnection();
                        // Redirects are not followed, so a 3xx reply counts as a failure below.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(10000);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Cookie", cookie);
                        // Each "XSRF-TOKEN=" cookie is URL-decoded into the header, and
                        // substring(11) skips that 11-character prefix. With no such cookie, the
                        // header is not set.
                        for (String part : cookie.split(";")) {
                            String value = part.trim();
                            if (value.startsWith("XSRF-TOKEN=")) {
                                connection.setRequestProperty("X-XSRF-TOKEN", URLDecoder.decode(value.substring(11), "UTF-8"));
                            }
                        }
                        try (OutputStream output = connection.getOutputStream()) {
                            output.write(peek.getJSONObject("data").toString().getBytes(StandardCharsets.UTF_8));
                        }
                        int status = connection.getResponseCode();
                        connection.disconnect();
                        // A failed status is stored under "error", and the item stays queued for a
                        // later run.
                        if (status < 200 || status >= 300) {
                            GeofenceEvents.eventPreferences(context, member).edit().putString("error", Integer.toString(status)).apply();
                            break;
                        }
                        synchronized (GeofenceEvents.lock) {
                            SharedPreferences preferences = GeofenceEvents.eventPreferences(context, member);
                            // The queue is re-read rather than dropping index 0, because it may
                            // have changed during the upload. Every item whose data id matches the
                            // sent one is removed, and commit() writes the result before the lock
                            // is released.
                            JSONArray items = GeofenceEvents.parseArray(preferences.getString("queue", "[]"));
                            JSONArray remaining = new JSONArray();
                            String id = peek.getJSONObject("data").getString("id");
                            for (int index = 0; index < items.length(); index++) {
                                JSONObject item = items.getJSONObject(index);
                                if (!id.equals(item.getJSONObject("data").optString("id"))) remaining.put(item);
                            }
                            preferences.edit().putString("queue", remaining.toString()).remove("error").commit();
                        }
                    } catch (Exception e) {
                        break;
                    } catch (Throwable error) {
                        synchronized (GeofenceEvents.lock) {
                            GeofenceEvents.syncInProgress = false;
                        }
                        throw error;
                    }
                }
                // Clearing the flag after every normal exit lets the next sync begin.
                synchronized (GeofenceEvents.lock) {
                    GeofenceEvents.syncInProgress = false;
                }
                return;
            }
            case 2: {
                DriverWebBridge driverWebBridge = (DriverWebBridge) this.owner;
                String uriString = (String) this.input;
                String fallbackString = (String) this.extra;
                Context current = driverWebBridge.activity;
                Uri data = Uri.parse(uriString);
                Uri fallbackUri = Uri.parse(fallbackString);
                Intent intent = new Intent(Intent.ACTION_VIEW, data);
                // If starting the activity throws, the fallback URI is opened instead, and a
                // failure there propagates.
                try {
                    current.startActivity(intent);
                    return;
                } catch (Exception e) {
                    current.startActivity(new Intent(Intent.ACTION_VIEW, fallbackUri));
                    return;
                }
            }
            case 3: {
                DriverWebViewClient driverWebViewClient = (DriverWebViewClient) this.owner;
                WebView webView = (WebView) this.input;
                // The cache is cleared in both paths, before the session is handled.
                webView.clearCache(true);
                String session = (String) this.extra;
                if (session == null) {
                    // With no session, pending cookie changes are flushed and the login page is
                    // loaded.
                    CookieManager.getInstance().flush();
                    webView.loadUrl("https://portal.fleet.example/driver/login");
                    return;
                }
                // A Max-Age of 2592000 seconds is 30 days. CookieFlushCallback receives the result
                // of setting the cookie.
                CookieManager.getInstance().setCookie("https://portal.fleet.example", "obmeto_driver_session=" + session + "; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax", new CookieFlushCallback(driverWebViewClient, webView));
                return;
            }
            default: {
                FirebaseMessagingService firebaseMessagingService = (FirebaseMessagingService) this.owner;
                Intent intent = (Intent) this.input;
                CompletionCallback completion = (CompletionCallback) this.extra;
                // The finally block signals completion even when handleIntent throws, and the
                // exception still propagates.
                try {
                    firebaseMessagingService.handleIntent(intent);
                    return;
                } finally {
                    completion.complete(null);
                }
            }
        }
    }
}
