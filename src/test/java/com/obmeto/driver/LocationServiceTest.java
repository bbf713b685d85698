/*
 * These tests cover DriverLocationService together with the bridge calls that start, stop and feed
 * it. They check the permission order before it starts, its foreground notification, how its
 * request interval follows speed and targets, the sample buffer, the geofence command queue and
 * uploads to the portal. Samples and commands persist in the obmeto-native-location preferences,
 * so tests read them there after feed or settle.
 */
package com.obmeto.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.location.Location;

import app.bridge.GeofenceTarget;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest extends DriverHost {
    @Test
    public void trackingStartsAfterLocationThenNotificationsAndStops() throws Exception {
        bridge.startLocationTracking();
        // Location is asked first (402); the notification request (404) follows only once location
        // is granted.
        assertEquals(402, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(402, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(404, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED: refusing notifications still starts the service.
        activity.onRequestPermissionsResult(404, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertEquals(DriverLocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Robolectric only records the startService call, so the service is created here by hand
        // to inspect it.
        ServiceController<DriverLocationService> controller = Robolectric.buildService(DriverLocationService.class).create();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("obmeto-driver-location-quiet", notification.getChannelId());
        // The notification uses the quiet channel and is marked ongoing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("active", status());

        bridge.stopLocationTracking();
        assertEquals(DriverLocationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // Status reads stopped only after the service is destroyed, not at the stop request.
        assertEquals("stopped", status());
    }

    @Test
    public void withoutPermissionTheServiceStopsItself() throws Exception {
        DriverLocationService service = Robolectric.buildService(DriverLocationService.class).create().get();
        // Without location permission the service records permission_missing and stops itself
        // while being created.
        assertEquals("permission_missing", status());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void intervalFollowsSpeedStopsAndEventTargets() {
        DriverLocationService service = startService();
        long now = System.currentTimeMillis();
        // 5 km north of the stop point and not moving gives a 60-second interval.
        feed(fix(5000, 10, now));
        assertEquals(60_000, service.requestInterval);
        Location moving = fix(5000, 10, now + 1000);
        // At 3 m/s the interval drops to 20 seconds.
        moving.setSpeed(3);
        feed(moving);
        assertEquals(20_000, service.requestInterval);
        bridge.configureAutomaticGeofences(stopConfig("planned", false));
        // With a planned stop at LAT/LNG, a fix 900 m away tightens the interval to 5 seconds.
        feed(fix(900, 10, now + 2000));
        assertEquals(5_000, service.requestInterval);
        // Any event target keeps the interval at 5 seconds, even 5 km away with no speed on the
        // fix.
        bridge.configureAutomaticGeofences("{\"enabled\":true,\"eventTargets\":[{}]}");
        feed(fix(5000, 10, now + 3000));
        assertEquals(5_000, service.requestInterval);
    }

    @Test
    public void samplesAreBufferedUpTo720AndDrainedOnce() throws Exception {
        JSONArray full = new JSONArray();
        // The buffer starts full: 720 entries, n 0 to 719.
        for (int i = 0; i < 720; i++) full.put(new JSONObject().put("n", i));
        tracking().edit().putString("samples", full.toString()).commit();
        startService();
        long now = System.currentTimeMillis();
        // The 151 m fix is not stored, while the 20 m one pushes out the oldest entry. The buffer
        // stays at 720, starting at n 1 and ending with the new sample.
        feed(fix(0, 151, now), fix(0, 20, now + 5000));
        JSONArray samples = new JSONArray(bridge.drainLocationSamples());
        assertEquals(720, samples.length());
        assertEquals(1, samples.getJSONObject(0).getInt("n"));
        assertEquals(20, samples.getJSONObject(719).getDouble("accuracyM"), 0);
        // Draining empties the buffer, so a second drain returns an empty array.
        assertEquals("[]", bridge.drainLocationSamples());
    }

    @Test
    public void stopGeofencesQueueEachCommandOnce() throws Exception {
        bridge.configureAutomaticGeofences(stopConfig("planned", false));
        startService();
        long t = System.currentTimeMillis();
        // Four fixes on the stop over 15 seconds while it is planned.
        feed(fix(0, 10, t), fix(0, 10, t + 5000), fix(0, 10, t + 10_000), fix(0, 10, t + 15_000));
        // The stop is now arrived with its completion recorded, and the next fixes are 200 m away.
        bridge.configureAutomaticGeofences(stopConfig("arrived", true));
        feed(fix(200, 10, t + 20_000), fix(200, 10, t + 25_000), fix(200, 10, t + 30_000), fix(200, 10, t + 35_000));

        JSONArray commands = new JSONArray(bridge.drainAutomaticGeofenceCommands());
        // Approach, arrive and depart are each drained once, in the order they were raised.
        assertEquals(3, commands.length());
        assertEquals("stop_approach", commands.getJSONObject(0).getString("type"));
        assertEquals("stop_arrive", commands.getJSONObject(1).getString("type"));
        assertEquals("stop_depart", commands.getJSONObject(2).getString("type"));
        assertEquals("stop-1", commands.getJSONObject(2).getJSONObject("payload").getString("operationalStopId"));
        // Position commands are not drained; they stay queued for upload and carry the config's
        // tourVersion 3 as baseTourVersion.
        JSONArray positions = new JSONArray(tracking().getString("pending_commands", "[]"));
        assertEquals(2, positions.length());
        assertEquals("position", positions.getJSONObject(0).getString("type"));
        assertEquals(3, positions.getJSONObject(0).getInt("baseTourVersion"));
        assertEquals("[]", bridge.drainAutomaticGeofenceCommands());
    }

    @Test
    public void drainKeepsTheNewest20Positions() throws Exception {
        DriverLocationService service = startService();
        GeofenceTarget target = new GeofenceTarget("tour-1", 1, "stop-1", "planned", false, false, 1, 10, 1);
        for (int i = 0; i < 25; i++) service.enqueueCommand(DriverLocationService.buildCommand("position", target, new JSONObject().put("n", i), i));
        // With only positions queued, the drain returns nothing but trims them to the newest 20.
        // Of n 0 to 24 the first five go, so the first kept entry is n 5.
        assertEquals("[]", bridge.drainAutomaticGeofenceCommands());
        JSONArray kept = new JSONArray(tracking().getString("pending_commands", "[]"));
        assertEquals(20, kept.length());
        assertEquals(5, kept.getJSONObject(0).getJSONObject("payload").getInt("n"));
    }

    @Test
    public void uploadSendsCommandsAndAppliesTheResults() throws Exception {
        PortalServer portal = PortalServer.start(443);
        try {
            signIn();
            bridge.configureAutomaticGeofences(stopConfig("planned", false));
            DriverLocationService service = startService();
            settle(service);
            long now = System.currentTimeMillis();
            GeofenceTarget stop = new GeofenceTarget("tour-1", 3, "stop-1", "planned", false, true, 1, 10, 1);
            service.enqueueCommand(DriverLocationService.buildCommand("position", stop, DriverLocationService.buildLocationPayload(stop, fix(0, 10, now)), now));
            // The upload is forced, and settle waits for it on the executor.
            service.triggerUpload(true);
            settle(service);
            assertEquals("uploaded", status());
            assertEquals("[]", tracking().getString("pending_commands", ""));

            // A command without a tourId is rejected: it leaves the queue and its geofence re-arms.
            GeofenceTarget unknown = new GeofenceTarget("", 3, "stop-9", "planned", false, true, 1, 10, 1);
            // This uses the key of the event enqueued next, so the test can see the rejection
            // clear it.
            service.markGeofenceTriggered("stop_arrive:stop-9");
            service.enqueueGeofenceEvent("stop_arrive", unknown, fix(0, 10, now), now);
            settle(service);
            assertEquals("command_rejected", status());
            assertEquals("[]", tracking().getString("pending_commands", ""));
            assertFalse(service.isGeofenceTriggered("stop_arrive:stop-9"));
        } finally {
            portal.stop();
        }
    }

    @Test
    public void refusedOrUnreachableUploadsKeepTheCommands() throws Exception {
        PortalServer portal = PortalServer.start(443);
        DriverLocationService service = startService();
        bridge.configureAutomaticGeofences(stopConfig("planned", false));
        // With the session cookie alone and no XSRF token, the portal refuses the upload with 419.
        DriverLocationService.authToken = "obmeto_driver_session=s1";
        GeofenceTarget stop = new GeofenceTarget("tour-1", 3, "stop-1", "planned", false, true, 1, 10, 1);
        service.enqueueCommand(DriverLocationService.buildCommand("position", stop, new JSONObject().put("tourId", "tour-1"), 1));
        try {
            service.triggerUpload(true);
            settle(service);
            assertEquals("419", new JSONObject(bridge.locationTrackingStatus()).getString("error"));
        } finally {
            portal.stop();
        }
        // The portal is stopped by now, so this upload cannot connect.
        service.triggerUpload(true);
        settle(service);
        JSONObject failed = new JSONObject(bridge.locationTrackingStatus());
        assertEquals("upload_failed", failed.getString("state"));
        assertEquals("ConnectException", failed.getString("error"));
        // Neither the refusal nor the failed connection removed the queued command.
        assertEquals(1, new JSONArray(tracking().getString("pending_commands", "[]")).length());
    }
}
