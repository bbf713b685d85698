/*
 * Runs as a foreground service that turns each accepted location fix into locally stored samples
 * and queued upload commands. A fix is filtered, appended to a bounded sample buffer and compared
 * against the stop targets in the stored geofence configuration. The best target then drives the
 * next GPS interval, periodic position commands, and dwell-confirmed approach, arrival and
 * departure commands. Separately, per-owner event targets are advanced through their own state and
 * queue under GeofenceEvents.lock and handed to GeofenceEvents.scheduleSync. Commands wait in the
 * tracking preferences under LOCK until triggerUpload submits a DispatchTask to the single-thread
 * executor, and handleUploadResponse removes answered commands and re-arms geofences whose events
 * were refused.
 */
package com.obmeto.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import app.tasks.DispatchTask;

import compat.NotificationBuilder;
import compat.ForegroundServiceHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge.GeofenceTarget;
import app.bridge.GeofenceEvents;

import util.PermissionChecker;

/**
 * Background GPS service.
 * On every GPS fix: store sample locally, check geofences in-process, and queue commands for upload.
 * GPS interval is adaptive: 5 s within 1 km of a stop or while event targets are configured,
 * otherwise 20 s when moving and 60 s when slow.
 */
public final class DriverLocationService extends Service implements LocationListener {

    /**
     * Channel for the ongoing tracking notification; onCreate creates it with low importance and
     * no sound, vibration or badge.
     */
    private static final String CHANNEL_ID       = "obmeto-driver-location-quiet";
    /**
     * Private preferences file holding the sample buffer, the pending command queue, the tracking
     * status, the triggered geofence set and the geofence configuration that loadGeofenceConfig
     * reads.
     */
    private static final String TRACKING_PREFS   = "obmeto-native-location";
    /**
     * JSON array of recent fixes, which onLocationChanged caps at 720 entries.
     */
    private static final String SAMPLES_KEY      = "samples";
    /**
     * JSON array of commands awaiting upload, oldest first; getPendingCommands reads it in slices
     * of 50.
     */
    private static final String PENDING_KEY      = "pending_commands";
    /**
     * JSON object with state, updatedAt and optional eventAt and error, rewritten by
     * saveTrackingStatus.
     */
    private static final String TRACKING_STATUS  = "tracking_status";
    /**
     * String set of "event:stopId" keys that already fired; in this class, only
     * clearTriggeredGeofence removes entries, after a server rejection.
     */
    private static final String TRIGGERED_KEY    = "triggered_geofences";
    /**
     * Minimum gap between unforced uploads; triggerUpload ignores it once 10 or more commands are
     * pending.
     */
    private static final long   LAUNCH_UPLOAD_COOLDOWN_MS  = 2 * 60_000L;
    private static final long   GEO_POS_NEAR_MS            = 30_000L;      // within 500 m
    private static final long   GEO_POS_FAR_MS             = 3 * 60_000L;  // beyond 500 m, slow
    private static final long   GEO_POS_MID_MS             = 60_000L;      // beyond 500 m, moving
    /**
     * Minimum time between the first fix and the confirming fix before stop_approach fires.
     */
    private static final long   APPROACH_MIN_DWELL_MS      = 4_000L;
    /**
     * A completed arrived stop counts as departed once the fix is at least this far away; it is
     * used both for target phase 0 and for the stop_depart zone.
     */
    private static final double DEPARTURE_EXIT_METERS      = 180.0;
    /**
     * Cap on the older position commands kept when a new command is appended; the cap never drops
     * other command types.
     */
    private static final int    MAX_BUFFERED_GPS_COMMANDS  = 240;

    /** Token used for uploads; uploads are skipped while it is missing. */
    public static volatile String authToken;
    /**
     * Set before an upload task is submitted; while it is true, triggerUpload starts nothing. It
     * is static and volatile, so every thread reads the latest written value.
     */
    public static volatile boolean uploading;
    /** Guards the pending command queue and the sample buffer in the tracking prefs. */
    public static final Object LOCK = new Object();

    /**
     * Fetched lazily in requestLocationUpdates; onDestroy unregisters through it only when it is
     * set.
     */
    public LocationManager locationManager;

    /** Tracks arrival/departure confirmation window per stop. */
    public String activeStopKey;
    /**
     * Fix time of the first in-zone fix for activeStopKey; arrival or departure needs 8 s to pass
     * from then.
     */
    public long   stopEnterTime;
    /**
     * Counts in-zone fixes for activeStopKey; reaching 3 with enough dwell fires the event and
     * resets the count to 0.
     */
    public int    stopHits;

    /**
     * Approach detection: trigger when ≥2 fixes inside 300 m and ≥APPROACH_MIN_DWELL_MS elapsed.
     * Each geofence event fires exactly once per stop (guarded via triggered_geofences set).
     */
    public String approachKey;
    /**
     * Fix time of the first fix for approachKey, taken from the location rather than the wall
     * clock.
     */
    public long   approachStartTime;
    /**
     * Counts fixes inside 300 m for approachKey; the count restarts at 1 whenever the approached
     * stop changes.
     */
    public int    approachHits;

    /**
     * Position ping state.
     * The ping interval depends on the distance to the target and the current speed.
     */
    public long     lastPositionTime;
    /**
     * Wall-clock time of the last started upload; it starts at 0, so the first unforced call is
     * not throttled.
     */
    public long     lastUploadTime;
    /**
     * Copy of the previous accepted fix, which computeSpeed uses when a fix carries no speed.
     */
    public Location lastLocation;

    /**
     * A single worker thread, so submitted upload tasks run one after another, never in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Current GPS update interval in ms; -1 means not yet started. */
    public long requestInterval = -1L;

    /**
     * Returning null means clients cannot bind to the service; it can only be started.
     */
    @Override
    public final IBinder onBind(Intent intent) { return null; }

    /**
     * Enters the foreground with a silent ongoing notification before requesting any location
     * updates, records the status as active, starts at a 5 s cadence and forces an upload.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            getString(R.string.tracking_channel),
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(getString(R.string.tracking_text));
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);

        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android releases.
        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.tracking_title));
        builder.contentIntent = openPendingIntent;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.category = Notification.CATEGORY_SERVICE;
        builder.priority = Notification.PRIORITY_LOW;
        builder.silent = true;
        builder.showWhen = false;
        Notification notification = builder.build();
        // The foreground start path depends on the API level: helpers on API 34+ and API 29+, and
        // a direct startForeground call with notification id 74 on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundServiceHelper.startForegroundApi34(this, notification);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServiceHelper.startForegroundApi29(this, notification);
        } else {
            startForeground(74, notification);
        }
        // The status is written before updates are requested, so a permission failure inside
        // requestLocationUpdates overwrites it with permission_missing.
        saveTrackingStatus("active", null, null);

        // Starts at the fast 5 s cadence; the first fix then picks the adaptive interval.
        requestLocationUpdates(5_000);
        triggerUpload(true);
    }

    /**
     * Reuses the current interval, so on a repeated start requestLocationUpdates only rechecks
     * permission and returns early. START_STICKY asks the system to recreate the service after it
     * is killed.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        long interval = requestInterval > 0 ? requestInterval : 5_000;
        requestLocationUpdates(interval);
        triggerUpload(true);
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Updates are removed before the executor shuts down; shutdownNow interrupts a running
        // upload and discards queued ones, while pending commands stay in preferences.
        if (locationManager != null) locationManager.removeUpdates(this);
        executor.shutdownNow();
        saveTrackingStatus("stopped", null, null);
        super.onDestroy();
    }

    /**
     * Resetting requestInterval to -1 defeats the same-interval shortcut, so both providers are
     * registered again and the newly enabled one is included.
     */
    @Override
    public final void onProviderEnabled(String provider) {
        requestInterval = -1L;
        requestLocationUpdates(5_000);
    }

    public final void requestLocationUpdates(long intervalMs) {
        // Permission is rechecked on every call; if neither fine nor coarse location is granted,
        // the service records permission_missing and stops itself.
        if (PermissionChecker.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            && PermissionChecker.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            saveTrackingStatus("permission_missing", null, null);
            stopSelf();
            return;
        }

        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        // Skip re-registration if the interval hasn't changed.
        if (requestInterval == intervalMs && requestInterval > 0) return;
        // Recorded before registering, so a later call with the same value returns early even if
        // this registration throws.
        requestInterval = intervalMs;

        try {
            // Existing registrations are removed first, so provider intervals are replaced rather
            // than added to.
            locationManager.removeUpdates(this);
            // GPS reports every fix at the fast cadence and uses a minimum distance at slower ones;
            // the network provider is a coarser fallback with a lower bound on its interval.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Example: at 5 000 ms, GPS reports every fix (0 m); at 20 000 ms, a fix also
                // needs 10 m of movement.
                float minDistance = intervalMs <= 5_000 ? 0 : 10;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, minDistance, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Example: a 5 s request gives the network provider 15 s and a 60 s request gives
                // 60 s, each with 20 m of minimum movement.
                long networkInterval = Math.max(15_000, intervalMs);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, networkInterval, 20, this);
            }
        } catch (SecurityException e) {
            // Registration can still throw if permission is revoked between the check and the
            // call; the exception class name is stored as the error.
            saveTrackingStatus("permission_missing", null, e.getClass().getSimpleName());
            stopSelf();
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Fixes without an accuracy estimate, or worse than 150 m, are dropped before anything is
        // stored or evaluated.
        if (location == null || !location.hasAccuracy()) return;
        if (location.getAccuracy() > 150) return;

        // Buffer the sample locally (for upload even if geofence check fails).
        synchronized (LOCK) {
            // The read, trim and write happen under LOCK, so other code holding LOCK on the queue
            // or buffer cannot interleave and lose an update.
            SharedPreferences prefs = getSharedPreferences(TRACKING_PREFS, Context.MODE_PRIVATE);
            JSONArray samples = parseJsonArray(prefs.getString(SAMPLES_KEY, "[]"));
            JSONArray trimmed = new JSONArray();
            // Keeps the newest 719 samples and appends this one, so the buffer holds at most 720.
            // Example: with 800 stored, copying starts at index 81.
            for (int i = Math.max(0, samples.length() - 719); i < samples.length(); i++)
                trimmed.put(samples.opt(i));
            JSONObject sample = new JSONObject();
            try {
                sample.put("latitude", location.getLatitude());
                sample.put("longitude", location.getLongitude());
                sample.put("accuracyM", location.getAccuracy());
                // The timestamp is the fix time in epoch ms, or the wall clock when the fix has
                // none.
                sample.put("timestamp", getLocationTimeMillis(location));
                trimmed.put(sample);
                prefs.edit().putString(SAMPLES_KEY, trimmed.toString()).apply();
            } catch (Exception ignored) {}
        }

        // In-process geofence: arrival, departure, approach, and position tracking.
        JSONObject gConfig = loadGeofenceConfig();
        // The target stays null when geofencing is disabled, when no targets list exists, or when
        // every entry is skipped.
        GeofenceTarget target = null;
        if (gConfig.optBoolean("enabled", false)) {
            JSONArray targets = gConfig.optJSONArray("targets");
            if (targets != null) {
                for (int i = 0; i < targets.length(); i++) {
                    JSONObject item = targets.optJSONObject(i);
                    if (item == null) continue;
                    // Entries without a tourId or stopId, with any status other than planned or
                    // arrived, or with non-finite coordinates are ignored.
                    String tourId = item.optString("tourId");
                    String stopId = item.optString("stopId");
                    String status = item.optString("status");
                    if (
                        tourId.trim().isEmpty() || stopId.trim().isEmpty() ||
                        (!"planned".equals(status) && !"arrived".equals(status))
                    ) {
                        continue;
                    }
                    double latitude = item.optDouble("latitude", Double.NaN);
                    double longitude = item.optDouble("longitude", Double.NaN);
                    if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) continue;
                    float[] distanceResult = new float[1];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distanceResult);
                    boolean completionRecorded = item.optBoolean("completionRecorded", false);
                    double distanceM = distanceResult[0];
                    // The phase ranks targets: 0 is a completed arrived stop at 180 m or more, 1
                    // is planned within 90 m, 2 is planned within 300 m, 3 is planned farther
                    // away, and 4 is everything else, such as an arrived stop still nearby or one
                    // without a recorded completion. Example: planned stops at 200 m and 50 m get
                    // phases 2 and 1.
                    int phase = "arrived".equals(status) && completionRecorded && (distanceM >= DEPARTURE_EXIT_METERS) ? 0
                        : "planned".equals(status) && distanceM <= 90.0 ? 1
                        : "planned".equals(status) && distanceM <= 300.0 ? 2
                        : "planned".equals(status) ? 3 : 4;
                    // tourVersion defaults to 1 and sequence to 0 when absent.
                    GeofenceTarget candidate = new GeofenceTarget(
                        tourId, item.optInt("tourVersion", 1), stopId, status, completionRecorded,
                        item.optBoolean("clientTracked", false), item.optInt("sequence", 0), distanceM, phase
                    );
                    // The open event is stop_depart for an arrived stop and stop_arrive for a
                    // planned one. A stop whose event already fired is skipped, so the next stop
                    // can become the target.
                    String possibleEvent = ("arrived".equals(candidate.status) ? "stop_depart:" : "stop_arrive:")
                        .concat(candidate.stopId);
                    if (isGeofenceTriggered(possibleEvent)) continue;
                    // The lowest phase wins, then the shortest distance, then the lowest sequence;
                    // on a full tie, the earlier entry in the array stays.
                    if (
                        target == null ||
                        candidate.phase < target.phase ||
                        (candidate.phase == target.phase && candidate.distanceM < target.distanceM) ||
                        (
                            candidate.phase == target.phase &&
                            candidate.distanceM == target.distanceM &&
                            candidate.sequence < target.sequence
                        )
                    ) {
                        target = candidate;
                    }
                }
            }
        }
        // With no target the distance is infinite, which forces the slow branch unless event
        // targets are configured.
        double distM = target == null ? Double.POSITIVE_INFINITY : target.distanceM;
        // Falls back to computeSpeed when the fix carries no speed.
        float speedMps = location.hasSpeed() ? location.getSpeed() : computeSpeed(location);
        // Fast cadence near a stop or while event targets are configured.
        long nextIntervalMs = (!(distM <= 1000.0)
                && (loadGeofenceConfig().optJSONArray("eventTargets") == null || loadGeofenceConfig().optJSONArray("eventTargets").length() <= 0))
            ? (speedMps >= 2 ? 20_000 : 60_000) : 5_000;
        // Example: a target at 1 500 m, no event targets and 3 m/s give 20 s; 1 m/s gives 60 s; a
        // target at 800 m gives 5 s. An unchanged interval does not register again.
        requestLocationUpdates(nextIntervalMs);

        // Position ping for the selected target.
        if (target != null) {
            // The fix time drives ping spacing; lastPositionTime starts at 0, so the first fix
            // with a target always pings.
            long now = getLocationTimeMillis(location);
            float speed = location.hasSpeed() ? location.getSpeed() : computeSpeed(location);
            // Example: a target 400 m away pings every 30 s; at 800 m it pings every 60 s at 3 m/s
            // and every 3 min at 1 m/s.
            long pingMs = target.distanceM <= 500.0 ? GEO_POS_NEAR_MS : (speed >= 2 ? GEO_POS_MID_MS : GEO_POS_FAR_MS);
            if ((now - lastPositionTime) >= pingMs) {
                lastPositionTime = now;
                enqueueCommand(buildCommand("position", target, buildLocationPayload(target, location), now));
            }
        }

        // Geofence events need a fix with at most 65 m accuracy.
        if (target != null && location.getAccuracy() <= 65) {
            // The target fields are read once, so both detectors below work from the same values.
            long now = getLocationTimeMillis(location);
            String status = target.status;
            String targetStopId = target.stopId;
            double targetDistM = target.distanceM;

            // Approach detection for client-tracked planned stops:
            // requires 2 fixes inside 300 m and 4 s dwell to suppress GPS jitter.
            if ("planned".equals(status) && target.clientTracked && targetDistM <= 300) {
                // Approach is tracked per stop key; a different stop restarts counting from this
                // fix.
                String ak = "stop_approach:".concat(targetStopId);
                if (!isGeofenceTriggered(ak)) {
                    if (!ak.equals(approachKey)) {
                        approachKey   = ak;
                        approachStartTime  = now;
                        approachHits = 1;
                    } else if (++approachHits >= 2 && (now - approachStartTime) >= APPROACH_MIN_DWELL_MS) {
                        markGeofenceTriggered(ak);
                        enqueueGeofenceEvent("stop_approach", target, location, now);
                        approachKey = null;
                    }
                }
            } else {
                // An accurate fix outside the approach condition discards the partial count.
                approachKey = null;
                approachHits = 0;
            }

            // Confirmed arrival/departure detection: 3 fixes and 8 s dwell.
            String event = null;
            boolean inZone = false;

            // Arrival needs a planned stop within 90 m; departure needs an arrived stop with a
            // recorded completion at 180 m or more. Other targets leave event null, which resets
            // the window.
            if ("planned".equals(status)) {
                inZone = targetDistM <= 90;
                event = "stop_arrive";
            } else if ("arrived".equals(status) && target.completionRecorded) {
                inZone = targetDistM >= DEPARTURE_EXIT_METERS;
                event = "stop_depart";
            }

            if (event != null && inZone) {
                String key = event + ":" + targetStopId;
                if (!isGeofenceTriggered(key)) {
                    // The window belongs to one event and stop; switching keys restarts it at one
                    // hit.
                    if (!key.equals(activeStopKey)) {
                        activeStopKey  = key;
                        stopEnterTime  = now;
                        stopHits = 1;
                    } else if (++stopHits >= 3 && (now - stopEnterTime) >= 8_000) {
                        markGeofenceTriggered(key);
                        enqueueGeofenceEvent(event, target, location, now);
                        activeStopKey = null;
                        stopHits = 0;
                        getString("stop_arrive".equals(event)
                            ? R.string.tracking_arrival_detected
                            : R.string.tracking_departure_detected);
                        // The status records the event type and its fix time.
                        saveTrackingStatus(event, now, null);
                    }
                }
            } else {
                // An accurate fix outside the zone discards the partial count; fixes worse than 65
                // m skip this block, so they neither count nor reset it.
                activeStopKey = null;
                stopHits = 0;
            }
        }

        // Event targets: queue positions and dwell-confirmed arrive/depart/home-return events.
        final String queueToken = authToken;
        // Event targets are processed only with a non-empty owner, geofencing enabled and accuracy
        // within 65 m; the token captured above is passed unchanged to scheduleSync.
        String owner = gConfig.optString("owner");
        if (!owner.isEmpty() && gConfig.optBoolean("enabled") && location.hasAccuracy()
                && !(location.getAccuracy() > 65)) {
            JSONArray eventTargets = gConfig.optJSONArray("eventTargets");
            if (eventTargets != null) {
                long time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
                // Ignore stale fixes.
                if (Math.abs(System.currentTimeMillis() - time) <= 120_000L) {
                    // States and queue are loaded from the owner's event preferences inside the
                    // lock and written back together at the end, so one fix produces a single
                    // combined update.
                    synchronized (GeofenceEvents.lock) {
                        SharedPreferences eventPrefs = GeofenceEvents.eventPreferences(this, owner);
                        JSONObject states = GeofenceEvents.parseObject(eventPrefs.getString("states", "{}"));
                        JSONArray queue = GeofenceEvents.parseArray(eventPrefs.getString("queue", "[]"));
                        for (int i = 0; i < eventTargets.length(); i++) {
                            // Each target runs in its own try, so a malformed entry, such as one
                            // with a missing id or unparsable planned times, is skipped without
                            // affecting the others.
                            try {
                                JSONObject eventTarget = eventTargets.getJSONObject(i);
                                String id = eventTarget.getString("id");
                                // Targets flagged pending_manual are left untouched.
                                if (eventTarget.optBoolean("pending_manual")) continue;
                                JSONObject state = states.optJSONObject(id);
                                int version = eventTarget.optInt("version", 1);
                                String status = eventTarget.optString("status");
                                // A newer local state wins over an older server copy.
                                if (state != null && state.optInt("version") > version
                                        && eventTarget.optLong("client_updated_at") <= state.optLong("at")) {
                                    status = state.optString("status");
                                    version = state.optInt("version");
                                } else if (state == null || !(version <= state.optInt("version")
                                        && eventTarget.optLong("client_updated_at") <= state.optLong("at"))) {
                                    // Otherwise, the server copy replaces the local state when
                                    // there is none, when its version is higher, or when it was
                                    // updated after the local state, and the fix time becomes the
                                    // state time. With equal versions and a server copy that is
                                    // not newer, the local state is kept but the server status is
                                    // used.
                                    state = new JSONObject().put("status", status).put("version", version)
                                        .put("at", time);
                                    states.put(id, state);
                                }
                                // Only accepted, travelling, onsite and returning targets are
                                // tracked; other statuses keep their state but produce nothing.
                                if (!"accepted".equals(status) && !"travelling".equals(status)
                                        && !"onsite".equals(status) && !"returning".equals(status)) {
                                    continue;
                                }
                                long plannedStart = OffsetDateTime.parse(eventTarget.getString("planned_start"))
                                    .toInstant().toEpochMilli();
                                long plannedEnd = OffsetDateTime.parse(eventTarget.getString("planned_end"))
                                    .toInstant().toEpochMilli();
                                // Fixes more than 24 h before planned_start or after planned_end
                                // are ignored for this target.
                                if (time < plannedStart - 86_400_000L || time > plannedEnd + 86_400_000L) continue;
                                // Position events for a target are spaced at least 60 s apart by
                                // fix time; a new state has no position_at, so the first
                                // qualifying fix queues one.
                                if (time - state.optLong("position_at") >= 60_000L) {
                                    queue.put(GeofenceEvents.buildGeofenceEvent(id, "position", location, time));
                                    state.put("position_at", time);
                                }
                                boolean returning = "returning".equals(status);
                                // A returning target is measured against its home object and other
                                // statuses against the target's own coordinates; null or missing
                                // coordinates skip the target.
                                JSONObject destination = returning ? eventTarget.optJSONObject("home") : eventTarget;
                                if (destination == null) continue;
                                if (destination.isNull("latitude") || destination.isNull("longitude")) continue;
                                double latitude = destination.optDouble("latitude", Double.NaN);
                                double longitude = destination.optDouble("longitude", Double.NaN);
                                if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) continue;
                                // An accepted target is evaluated for arrival only when its
                                // timing_basis is onsite.
                                if ("accepted".equals(status) && !"onsite".equals(eventTarget.optString("timing_basis"))) {
                                    continue;
                                }
                                // onsite maps to depart, returning maps to home_return, and
                                // accepted or travelling maps to arrive.
                                String transition;
                                if ("onsite".equals(status)) {
                                    transition = "depart";
                                } else if (returning) {
                                    transition = "home_return";
                                } else {
                                    transition = "arrive";
                                }
                                float[] distanceResult = new float[1];
                                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                                    latitude, longitude, distanceResult);
                                // The version is part of the dwell key, so a status change that
                                // bumps the version starts a new dwell count.
                                String dwellKey = owner + ":" + id + ":" + transition + ":" + version;
                                // With manual_finish set, depart and home_return are never
                                // automated.
                                if (eventTarget.optBoolean("manual_finish")
                                        && ("depart".equals(transition) || "home_return".equals(transition))) {
                                    continue;
                                }
                                // depart checks arrival_origin and home_return checks
                                // departure_origin, first in the local state, then in the target,
                                // with manual as the default.
                                String originKey = "depart".equals(transition) ? "arrival_origin" : "departure_origin";
                                // Departures are only automated when the previous step came from the geofence.
                                if (("depart".equals(transition) || "home_return".equals(transition))
                                        && !"geofence".equals(state.optString(originKey,
                                            eventTarget.optString(originKey, "manual")))) {
                                    // Clearing the counter means a later eligible fix starts the
                                    // dwell from scratch.
                                    GeofenceEvents.dwellCounters.remove(dwellKey);
                                    continue;
                                }
                                boolean satisfied;
                                // Accuracy widens each test against the event: depart needs
                                // distance minus accuracy of at least 400 m, while arrive and
                                // home_return need distance plus accuracy of at most 250 m.
                                // Example: 450 m with 40 m accuracy gives 410 and departs; 200 m
                                // with 40 m gives 240 and arrives.
                                if ("depart".equals(transition)) {
                                    satisfied = distanceResult[0] - location.getAccuracy() >= 400.0F;
                                } else {
                                    satisfied = distanceResult[0] + location.getAccuracy() <= 250.0F;
                                }
                                if (!satisfied) {
                                    // Any unsatisfied fix resets the dwell, so the qualifying
                                    // fixes must be unbroken.
                                    GeofenceEvents.dwellCounters.remove(dwellKey);
                                    continue;
                                }
                                // Dwell counter: {first fix time, fix count, last fix time}.
                                long[] dwell = GeofenceEvents.dwellCounters.get(dwellKey);
                                // The first qualifying fix only opens the counter; no event can
                                // fire on it.
                                if (dwell == null) {
                                    GeofenceEvents.dwellCounters.put(dwellKey, new long[]{time, 1L, time});
                                    continue;
                                }
                                // Fixes that are not newer than the last counted one are ignored,
                                // so duplicate or reordered fixes add no hits.
                                if (time <= dwell[2]) continue;
                                dwell[2] = time;
                                if ((dwell[1] += 1L) >= 3L) {
                                    // Example: fixes at 0 s, 5 s and 10 s reach 3 hits but span
                                    // only 10 s, so nothing fires; a fourth fix at 16 s fires. The
                                    // count keeps rising while it waits.
                                    if (time - dwell[0] < 15_000L) continue;
                                    GeofenceEvents.dwellCounters.remove(dwellKey);
                                    // Depart results are stored per target in departure_reviews,
                                    // keeping the first one recorded; they are not queued and do
                                    // not change the status.
                                    if ("depart".equals(transition)) {
                                        JSONObject reviews = GeofenceEvents.parseObject(
                                            eventPrefs.getString("departure_reviews", "{}"));
                                        if (!reviews.has(id)) {
                                            reviews.put(id, GeofenceEvents.buildGeofenceEvent(id, transition, location, time));
                                        }
                                        // commit writes synchronously while still inside
                                        // GeofenceEvents.lock.
                                        eventPrefs.edit().putString("departure_reviews", reviews.toString()).commit();
                                        continue;
                                    }
                                    // Arrive and home_return events are queued immediately.
                                    queue.put(GeofenceEvents.buildGeofenceEvent(id, transition, location, time));
                                    String nextStatus;
                                    // arrive advances to onsite; home_return ends in completed.
                                    if ("arrive".equals(transition)) {
                                        nextStatus = "onsite";
                                    } else if ("depart".equals(transition)
                                            && !"onsite".equals(eventTarget.optString("timing_basis"))) {
                                        nextStatus = "returning";
                                    } else {
                                        nextStatus = "completed";
                                    }
                                    // The local version is incremented and timestamped, so the
                                    // merge above prefers this state over an older server copy.
                                    state.put("status", nextStatus);
                                    version++;
                                    state.put("version", version).put("at", time);
                                    // Only arrive goes on to mark arrival_origin as geofence,
                                    // which later lets the depart check for the same target pass.
                                    if (!"arrive".equals(transition) && !"depart".equals(transition)) continue;
                                    state.put("arrive".equals(transition) ? "arrival_origin" : "departure_origin",
                                        "geofence");
                                }
                            } catch (Exception ignored) {}
                        }
                        // Queue and states are written together under GeofenceEvents.lock, so this
                        // read-modify-write cannot interleave with another writer.
                        eventPrefs.edit().putString("queue", queue.toString())
                            .putString("states", states.toString()).commit();
                    }
                    // The sync is scheduled after the lock is released, for every fresh fix that
                    // reached this point, even if nothing new was queued.
                    GeofenceEvents.scheduleSync(this, owner, queueToken);
                }
            }
        }

        // This copy is stored for computeSpeed on the next fix; it is taken after all checks, so
        // this fix's speed fallback used the previous one.
        lastLocation = new Location(location);

        // Upload position samples.
        triggerUpload(false);
    }

    /**
     * Example: 100 m between fixes 20 s apart gives 5 m/s. Returns 0 without a previous fix or
     * when time did not advance, which avoids dividing by zero.
     */
    public final float computeSpeed(Location current) {
        if (lastLocation == null || current.getTime() <= lastLocation.getTime()) return 0;
        float dDist = lastLocation.distanceTo(current);
        return dDist / ((current.getTime() - lastLocation.getTime()) / 1_000.0F);
    }

    /**
     * The stored set is copied before adding, because sets returned by SharedPreferences must not
     * be modified in place.
     */
    public final void markGeofenceTriggered(String event) {
        SharedPreferences prefs = getSharedPreferences(TRACKING_PREFS, Context.MODE_PRIVATE);
        Set<String> triggered = new HashSet<>(prefs.getStringSet(TRIGGERED_KEY, Collections.emptySet()));
        triggered.add(event);
        prefs.edit().putStringSet(TRIGGERED_KEY, triggered).apply();
    }

    /**
     * Returns false when no set has been stored yet.
     */
    public final boolean isGeofenceTriggered(String event) {
        return getSharedPreferences(TRACKING_PREFS, Context.MODE_PRIVATE)
            .getStringSet(TRIGGERED_KEY, Collections.emptySet()).contains(event);
    }

    /**
     * Converts eventAt from epoch ms to an ISO-8601 instant; apply writes asynchronously, so
     * readers may briefly see the previous status.
     */
    public final void saveTrackingStatus(String state, Long eventAt, String error) {
        JSONObject status = new JSONObject();
        try {
            status.put("state", state);
            status.put("updatedAt", Instant.now().toString());
            if (eventAt != null) status.put("eventAt", Instant.ofEpochMilli(eventAt).toString());
            if (error != null) status.put("error", error);
        } catch (Exception ignored) {}
        getSharedPreferences(TRACKING_PREFS, Context.MODE_PRIVATE)
            .edit().putString(TRACKING_STATUS, status.toString()).apply();
    }

    /**
     * Returns at most the 50 oldest commands in queue order; corrupt stored JSON yields an empty
     * slice.
     */
    public final JSONArray getPendingCommands() {
        synchronized (LOCK) {
            SharedPreferences prefs = getSharedPreferences(TRACKING_PREFS, Context.MODE_PRIVATE);
            JSONArray all = parseJsonArray(prefs.getString(PENDING_KEY, "[]"));
            JSONArray slice = new JSONArray();
            for (int i = 0; i < all.length() && i < 50; i++) slice.put(all.opt(i));
            return slice;
        }
    }

    /** Appends a command, keeping only the newest position commands. */
    public final void enqueueCommand(JSONObject command) {
        // Example: with 300 position commands and some others queued, the scan from the newest
        // keeps the 240 newest positions and every other non-null entry. The second loop restores
        // oldest-first order before the new command goes last.
        synchronized (LOCK) {
            int positionCount = 0;
            SharedPreferences prefs = getSharedPreferences(TRACKING_PREFS, Context.MODE_PRIVATE);
            JSONArray pending = parseJsonArray(prefs.getString(PENDING_KEY, "[]"));
            JSONArray newestFirst = new JSONArray();
            for (int i = pending.length() - 1; i >= 0; i--) {
                JSONObject existing = pending.optJSONObject(i);
                if (existing != null
                        && (!"position".equals(existing.optString("type")) || ++positionCount <= MAX_BUFFERED_GPS_COMMANDS)) {
                    newestFirst.put(existing);
                }
            }
            JSONArray ordered = new JSONArray();
            for (int i = newestFirst.length() - 1; i >= 0; i--) ordered.put(newestFirst.opt(i));
            ordered.put(command);
            prefs.edit().putString(PENDING_KEY, ordered.toString()).apply();
        }
    }

    /**
     * Extends the position payload with the stop id, the detection mode and the rounded distance
     * and accuracy, then queues it and forces an upload, so stop events skip the cooldown.
     */
    public final void enqueueGeofenceEvent(String type, GeofenceTarget target, Location location, long timeMs) {
        JSONObject payload = buildLocationPayload(target, location);
        try {
            payload.put("operationalStopId", target.stopId);
            payload.put("detectionMode", "automatic_geofence");
            payload.put("geofenceDistanceM", Math.round(target.distanceM));
            payload.put("geofenceAccuracyM", Math.round(location.getAccuracy()));
        } catch (Exception ignored) {}
        enqueueCommand(buildCommand(type, target, payload, timeMs));
        triggerUpload(true);
    }

    /**
     * Missing or malformed configuration yields an empty object, which reads as disabled with no
     * targets.
     */
    public final JSONObject loadGeofenceConfig() {
        try {
            return new JSONObject(getSharedPreferences(TRACKING_PREFS, Context.MODE_PRIVATE)
                .getString("geofence_configuration", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Starts an upload when a token is present; unforced uploads are throttled unless the queue is long. */
    public final void triggerUpload(boolean force) {
        // Requires a non-blank token and no upload in progress; otherwise the call does nothing
        // and nothing is remembered.
        if (authToken != null && !authToken.trim().isEmpty() && !uploading) {
            long now = System.currentTimeMillis();
            // Example: an unforced call 60 s after the last upload runs only if at least 10
            // commands are pending; after 2 min it always runs.
            if (!force && now - lastUploadTime < LAUNCH_UPLOAD_COOLDOWN_MS) {
                int pendingCount;
                synchronized (LOCK) {
                    pendingCount = parseJsonArray(getSharedPreferences(TRACKING_PREFS, Context.MODE_PRIVATE)
                        .getString(PENDING_KEY, "[]")).length();
                }
                if (pendingCount < 10) return;
            }
            // uploading is set before the task is submitted, so a second call in the meantime
            // returns early.
            lastUploadTime = now;
            uploading = true;
            executor.execute(new DispatchTask(1, this));
        }
    }

    /**
     * Any commandId listed in results is dropped from the queue whatever its outcome; ids with the
     * outcome rejected or conflict also re-arm their geofence. Malformed JSON or a missing results
     * array leaves the queue unchanged.
     */
    public final void handleUploadResponse(String responseBody) {
        Set<String> accepted = new HashSet<>();
        Set<String> rejected = new HashSet<>();
        try {
            JSONArray results = new JSONObject(responseBody).optJSONArray("results");
            if (results == null) return;
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.optJSONObject(i);
                String outcome = result == null ? "" : result.optString("outcome");
                String commandId = result == null ? "" : result.optString("commandId");
                // Entries without a result object or a commandId add nothing to the accepted set.
                if (!commandId.isEmpty()) accepted.add(commandId);
                if ("rejected".equals(outcome) || "conflict".equals(outcome)) rejected.add(commandId);
            }
        } catch (Exception ignored) {}
        // With no listed ids, neither the queue nor the status is touched.
        if (accepted.isEmpty()) return;

        synchronized (LOCK) {
            SharedPreferences prefs = getSharedPreferences(TRACKING_PREFS, Context.MODE_PRIVATE);
            JSONArray pending = parseJsonArray(prefs.getString(PENDING_KEY, "[]"));
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < pending.length(); i++) {
                JSONObject command = pending.optJSONObject(i);
                if (command == null) continue;
                String id = command.optString("commandId");
                if (!accepted.contains(id)) remaining.put(command);
                else if (rejected.contains(id)) clearTriggeredGeofence(command);
            }
            prefs.edit().putString(PENDING_KEY, remaining.toString()).apply();
        }
        // The status becomes command_rejected with the error server_rejected if any listed command
        // was rejected or conflicted, and uploaded otherwise.
        saveTrackingStatus(
            rejected.isEmpty() ? "uploaded" : "command_rejected",
            System.currentTimeMillis(),
            rejected.isEmpty() ? null : "server_rejected"
        );
    }

    /** Re-arms a geofence whose event the server rejected. */
    public final void clearTriggeredGeofence(JSONObject command) {
        // Only the three stop event types have triggered keys; position and other commands are
        // ignored.
        String type = command.optString("type");
        if (!"stop_approach".equals(type) && !"stop_arrive".equals(type) && !"stop_depart".equals(type)) return;
        JSONObject payload = command.optJSONObject("payload");
        String stopId = payload == null ? "" : payload.optString("operationalStopId");
        if (stopId.isEmpty()) return;
        SharedPreferences prefs = getSharedPreferences(TRACKING_PREFS, Context.MODE_PRIVATE);
        Set<String> triggered = new HashSet<>(prefs.getStringSet(TRIGGERED_KEY, Collections.emptySet()));
        // Removes the key in the same "type:stopId" form used when it was marked, so the next
        // qualifying fixes can fire the event again.
        triggered.remove(type + ":" + stopId);
        prefs.edit().putStringSet(TRIGGERED_KEY, triggered).apply();
    }

    /**
     * Null or malformed input yields an empty array instead of throwing.
     */
    public static JSONArray parseJsonArray(String json) {
        try {
            return new JSONArray(json == null ? "[]" : json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Each command gets a random UUID commandId, which handleUploadResponse matches against the
     * server results; occurredAt is the fix time as an ISO-8601 instant.
     */
    public static JSONObject buildCommand(String type, GeofenceTarget target, JSONObject payload, long timeMs) {
        JSONObject command = new JSONObject();
        try {
            command.put("commandId", UUID.randomUUID().toString());
            command.put("type", type);
            command.put("occurredAt", Instant.ofEpochMilli(timeMs).toString());
            command.put("baseTourVersion", target.tourVersion);
            command.put("payload", payload);
        } catch (Exception ignored) {}
        return command;
    }

    /** Returns the XSRF-TOKEN value from a cookie header, or null. */
    public static String extractXsrfToken(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String trimmed = part.trim();
                if (trimmed.startsWith("XSRF-TOKEN=")) {
                    // 11 is the length of the "XSRF-TOKEN=" prefix, so the value after the equals
                    // sign is returned; the first matching cookie wins.
                    return trimmed.substring(11);
                }
            }
        }
        return null;
    }

    /**
     * Payload shared by position pings and stop events; locationConsent is always sent as true.
     */
    public static JSONObject buildLocationPayload(GeofenceTarget target, Location location) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("tourId", target.tourId);
            payload.put("locationConsent", true);
            payload.put("latitude", location.getLatitude());
            payload.put("longitude", location.getLongitude());
            payload.put("accuracyM", location.getAccuracy());
        } catch (Exception ignored) {}
        return payload;
    }

    /**
     * Reads as UTF-8 and joins lines without separators, so line breaks are dropped; a null stream
     * gives an empty string.
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Fix time in epoch ms, falling back to the current wall clock when the fix has no time.
     */
    public static long getLocationTimeMillis(Location location) {
        if (location.getTime() > 0L) {
            return location.getTime();
        }
        return System.currentTimeMillis();
    }

}
