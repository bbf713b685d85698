/*
 * Each test begins the same way: the location service's static upload state is cleared,
 * MainActivity is built, the bridge the page calls as ObmetoNative is picked up, and the GPS
 * provider is turned on. Subclasses build fixes with fix, deliver them through the shadow
 * LocationManager with feed, start the service with startService, and wait on its executor with
 * settle before reading status or the stored preferences.
 */
package com.obmeto.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import app.bridge.DriverWebBridge;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The driver screen opened as the host opens it, and fixes fed as its LocationManager feeds them. */
abstract class DriverHost {
    static final String PORTAL = "https://portal.fleet.example";
    /**
     * METER is one metre of northward offset in degrees of latitude, so fix(500, ...) lands about
     * 0.0045 degrees north of LAT.
     */
    static final double LAT = 50.85, LNG = 4.35, METER = 1 / 111_320.0;

    Application app;
    MainActivity activity;
    DriverWebBridge bridge;

    @Before
    public void openDriverScreen() {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test, so they are reset before a new screen is built.
        DriverLocationService.authToken = null;
        DriverLocationService.uploading = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (DriverWebBridge) shadowOf(activity.webView).getJavascriptInterface("ObmetoNative");
        // feed simulates every fix on this provider, so it is switched on for every test.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static Location fix(double northM, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT + northM * METER);
        location.setLongitude(LNG);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Both clocks come from the same millisecond value, so fixes five seconds apart read as
        // five seconds whichever clock the service compares.
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }

    void feed(Location... fixes) {
        for (Location location : fixes) {
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
            // Idling the main looper runs the callbacks this fix posted before the next fix is
            // simulated, so fixes are handled in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    DriverLocationService startService() {
        // The grant comes first, because without it the service stops itself during create.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildService(DriverLocationService.class).create().get();
    }

    // The session and XSRF cookies the portal stand-in accepts.
    static void signIn() {
        CookieManager.getInstance().setCookie(PORTAL, "XSRF-TOKEN=tok%3D1");
        CookieManager.getInstance().setCookie(PORTAL, "obmeto_driver_session=s1");
    }

    static void settle(DriverLocationService service) throws Exception {
        // The empty task is submitted after the work the service already queued. The 30-second
        // limit turns a stuck task into a TimeoutException rather than a hung test.
        service.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    String status() throws Exception {
        // optString yields an empty string when the status JSON has no state field.
        return new JSONObject(bridge.locationTrackingStatus()).optString("state");
    }

    SharedPreferences tracking() {
        return app.getSharedPreferences("obmeto-native-location", Context.MODE_PRIVATE);
    }

    static String stopConfig(String status, boolean completionRecorded) {
        return "{\"enabled\":true,\"deviceId\":\"device-7\",\"targets\":[{\"tourId\":\"tour-1\",\"tourVersion\":3,"
            + "\"stopId\":\"stop-1\",\"status\":\"" + status + "\",\"completionRecorded\":" + completionRecorded
            + ",\"clientTracked\":true,\"sequence\":1,\"latitude\":" + LAT + ",\"longitude\":" + LNG + "}]}";
    }

}
