/*
 * These tests cover GeofenceEvents, the per-owner event queue behind the bridge: configuring event
 * targets, enqueuing manual points, turning location fixes into queued points and target states,
 * and syncing the queue to the portal. Its state is static, so each test first clears the owner,
 * last sync time, sync flag and dwell counters. configure then waits on GeofenceEvents.executor,
 * so the stored queue and states can be read straight afterwards. The queue, target states and
 * departure reviews live in a SharedPreferences file named after the owner.
 */
package com.obmeto.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import app.bridge.GeofenceEvents;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class EventTargetsTest extends DriverHost {
    /**
     * These ids have the shape the point checks expect; an id such as "short" is refused below.
     */
    static final String OWNER = "11111111-2222-3333-4444-555555555555";
    static final String A = "aaaaaaaa-0000-0000-0000-000000000001";
    static final String B = "bbbbbbbb-0000-0000-0000-000000000002";

    @Before
    public void resetSync() {
        GeofenceEvents.currentOwner = "";
        GeofenceEvents.lastSyncMillis = 0;
        GeofenceEvents.syncInProgress = false;
        GeofenceEvents.dwellCounters.clear();
    }

    SharedPreferences events() {
        return app.getSharedPreferences("obmeto-events-" + OWNER, Context.MODE_PRIVATE);
    }

    static JSONObject target(String id, String status) throws Exception {
        long now = System.currentTimeMillis();
        // The planned window runs from one to two hours from now, at the same LAT/LNG the fixes
        // use.
        return new JSONObject().put("id", id).put("status", status).put("version", 1).put("timing_basis", "travel")
            .put("planned_start", Instant.ofEpochMilli(now + 3_600_000).toString())
            .put("planned_end", Instant.ofEpochMilli(now + 7_200_000).toString())
            .put("latitude", LAT).put("longitude", LNG);
    }

    void configure(JSONObject... targets) throws Exception {
        bridge.configureAutomaticGeofences(new JSONObject().put("enabled", true).put("owner", OWNER)
            .put("eventTargets", new JSONArray(targets)).toString());
        // The empty task completes only after the work configure queued ahead of it.
        GeofenceEvents.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    static String point(String id, String assignment, String kind) throws Exception {
        JSONObject data = new JSONObject().put("id", id);
        if (kind != null) data.put("kind", kind);
        return new JSONObject().put("assignment", assignment).put("data", data).toString();
    }

    JSONArray queue() {
        return GeofenceEvents.parseArray(events().getString("queue", "[]"));
    }

    @Test
    public void configurationKeepsTheTokenAndOnlyLiveReviews() throws Exception {
        // Reviews are seeded for A, for B and for an id that is no target; only A's should survive
        // configuration.
        events().edit().putString("departure_reviews", new JSONObject().put(A, 1).put(B, 2).put("gone", 3).toString()).commit();
        CookieManager.getInstance().setCookie(PORTAL, "XSRF-TOKEN=t");
        configure(target(A, "onsite"), target(B, "onsite").put("manual_finish", true));
        // Configuration also copies the portal's XSRF cookie into the location service's
        // authToken.
        assertEquals("XSRF-TOKEN=t", DriverLocationService.authToken);
        // B is dropped because it is marked manual_finish, and "gone" because no target has that
        // id.
        assertTrue(bridge.eventTrackingStatus().contains("\"departures\":{\"" + A + "\":1}"));
        // The configuration is also saved in the location service's preferences under
        // geofence_configuration.
        assertTrue(app.getSharedPreferences("obmeto-native-location", Context.MODE_PRIVATE).getString("geofence_configuration", "").contains(OWNER));

        long started = GeofenceEvents.lastSyncMillis;
        assertTrue(started > 0);
        // A last sync 14 seconds ago is too recent, so lastSyncMillis keeps the value set here.
        GeofenceEvents.lastSyncMillis = started - 14_000;
        configure(target(A, "onsite"));
        assertEquals(started - 14_000, GeofenceEvents.lastSyncMillis);
        GeofenceEvents.lastSyncMillis = started - 15_000;
        // 15 seconds would be long enough, but a sync already in progress blocks another one.
        GeofenceEvents.syncInProgress = true;
        configure(target(A, "onsite"));
        assertEquals(started - 15_000, GeofenceEvents.lastSyncMillis);
        GeofenceEvents.syncInProgress = false;
        // With the flag cleared, the same 15-second gap starts a sync, which stamps lastSyncMillis
        // again.
        configure(target(A, "onsite"));
        assertTrue(GeofenceEvents.lastSyncMillis >= started);
    }

    @Test
    public void manualPointsAreCheckedQueuedOnceAndMoveTheTarget() throws Exception {
        // No targets are configured yet, so every point is refused.
        assertFalse(bridge.enqueueEventPoint(point(A, A, "accept")));
        configure(target(A, "accepted").put("version", 4), target(B, "onsite").put("timing_basis", "onsite"));
        // The assignment must be a configured target and the point id must have the id shape; a
        // refusal queues nothing.
        assertFalse(bridge.enqueueEventPoint(point(A, "not-an-assignment", "accept")));
        assertFalse(bridge.enqueueEventPoint(point("short", A, "accept")));
        assertEquals(0, queue().length());

        String arrive = "cccccccc-0000-0000-0000-000000000001";
        assertTrue(bridge.enqueueEventPoint(point(arrive, A, "arrive")));
        // A repeated point id is still answered true but stays queued only once, so three accepted
        // calls leave two entries.
        assertTrue(bridge.enqueueEventPoint(point(arrive, A, "arrive")));
        assertTrue(bridge.enqueueEventPoint(point("cccccccc-0000-0000-0000-000000000002", B, "depart")));
        assertEquals(2, queue().length());
        JSONObject states = new JSONObject(events().getString("states", "{}"));
        assertEquals("onsite", states.getJSONObject(A).getString("status"));
        assertEquals("manual", states.getJSONObject(A).getString("arrival_origin"));
        // The target's configured version 4 is carried into its stored state.
        assertEquals(4, states.getJSONObject(A).getInt("version"));
        // B's timing basis is onsite, so departing completes it. A is travel-based, and its
        // departure below moves it to returning instead.
        assertEquals("completed", states.getJSONObject(B).getString("status"));
        assertTrue(bridge.enqueueEventPoint(point("cccccccc-0000-0000-0000-000000000003", A, "depart")));
        assertEquals("returning", new JSONObject(events().getString("states", "{}")).getJSONObject(A).getString("status"));
        // pending counts all three queued points.
        assertEquals(3, new JSONObject(bridge.eventTrackingStatus()).getInt("pending"));
    }

    @Test
    public void fixesQueuePositionsArrivalsHomeReturnsAndDepartureReviews() throws Exception {
        // B is heading home after a geofence departure, and its home is exactly where the fixes
        // land.
        configure(target(A, "travelling"), target(B, "returning").put("departure_origin", "geofence")
            .put("home", new JSONObject().put("latitude", LAT).put("longitude", LNG)));
        startService();
        long t = System.currentTimeMillis();
        feed(fix(0, 10, t), fix(0, 10, t + 5000), fix(0, 10, t + 10_000));
        // After three fixes on the spot only positions are queued; the arrival and home return
        // need a fourth.
        assertEquals(2, queue().length());
        feed(fix(0, 10, t + 15_000));
        // Four fixes 500 m north over 15 seconds, then one more 25 seconds later.
        feed(fix(500, 10, t + 20_000), fix(500, 10, t + 25_000), fix(500, 10, t + 30_000), fix(500, 10, t + 35_000));
        feed(fix(500, 10, t + 60_000));

        JSONArray queue = queue();
        String[] kinds = {"position", "position", "arrive", "home_return", "position"};
        assertEquals(kinds.length, queue.length());
        for (int i = 0; i < kinds.length; i++) assertEquals(kinds[i], queue.getJSONObject(i).getJSONObject("data").getString("kind"));
        // The last position belongs to A, the target that is now onsite.
        assertEquals(A, queue.getJSONObject(4).getString("assignment"));
        JSONObject states = new JSONObject(events().getString("states", "{}"));
        assertEquals("onsite", states.getJSONObject(A).getString("status"));
        assertEquals("geofence", states.getJSONObject(A).getString("arrival_origin"));
        assertEquals("completed", states.getJSONObject(B).getString("status"));
        // Leaving A after a geofence arrival queues no depart point; it is held as a departure
        // review of kind depart.
        JSONObject review = new JSONObject(bridge.eventTrackingStatus()).getJSONObject("departures").getJSONObject(A);
        assertEquals("depart", review.getJSONObject("data").getString("kind"));
    }

    @Test
    public void syncPostsPointsOldestFirstAndKeepsRefusedOnes() throws Exception {
        // The portal server is stopped in finally so the next test can start its own.
        PortalServer portal = PortalServer.start(443);
        try {
            signIn();
            configure(target(A, "accepted"));
            assertTrue(bridge.enqueueEventPoint(point("dddddddd-0000-0000-0000-000000000001", A, "accept")));
            // This point has no kind.
            assertTrue(bridge.enqueueEventPoint(point("dddddddd-0000-0000-0000-000000000002", A, null)));
            assertTrue(bridge.enqueueEventPoint(point("dddddddd-0000-0000-0000-000000000003", A, "home_depart")));
            // The last sync is moved back 15 seconds so the next configure is allowed to sync.
            GeofenceEvents.lastSyncMillis -= 15_000;
            configure(target(A, "accepted"));

            JSONObject status = new JSONObject(bridge.eventTrackingStatus());
            // The accept point was posted and left the queue. The kindless one was refused with
            // 422 and is still the oldest entry, so two points remain.
            assertEquals(2, status.getInt("pending"));
            assertEquals("422", status.getString("error"));
            assertEquals("dddddddd-0000-0000-0000-000000000002", queue().getJSONObject(0).getJSONObject("data").getString("id"));
            // The flag is cleared even though the sync ended on a refusal.
            assertFalse(GeofenceEvents.syncInProgress);
        } finally {
            portal.stop();
        }
    }
}
