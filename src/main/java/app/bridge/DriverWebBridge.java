/*
 * Exposes methods to page JavaScript through the WebView bridge, so each call arrives on a
 * background thread rather than the UI thread, and anything touching the activity is posted with
 * runOnUiThread. State is shared with native services through SharedPreferences files. The push
 * token and binding live in one file. Location samples, tracking status and pending geofence
 * commands are guarded by DriverLocationService.LOCK. Per-owner event queues and states are
 * guarded by GeofenceEvents.lock. Results go back as JSON strings, and bad input mostly yields an
 * empty result or false instead of an exception.
 */
package app.bridge;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.obmeto.driver.DriverLocationService;
import com.obmeto.driver.MainActivity;

import app.jobs.BackgroundTask;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverWebBridge {
	public final MainActivity activity;

	public DriverWebBridge(MainActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public String pushToken() {
		// Returns an empty string when no token has been stored yet.
		SharedPreferences preferences = activity.getSharedPreferences("push", Context.MODE_PRIVATE);
		return preferences.getString("token", "");
	}

	@JavascriptInterface
	public void bindPush(String assignment) {
		// Only exactly 64 lowercase hex characters are stored; null or anything else is dropped
		// silently, and no follow-up task is queued.
		if (assignment == null || !assignment.matches("[a-f0-9]{64}")) return;
		activity.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
			.putString("binding", assignment).apply();
		// Queued after the binding is written; apply() updates the in-memory preferences at once,
		// so a reader on the UI thread already sees the new value.
		activity.runOnUiThread(new DeferredActivityTask(this, 0));
	}

	@JavascriptInterface
	public void clearPush() {
		SharedPreferences preferences = activity.getSharedPreferences("push", Context.MODE_PRIVATE);
		preferences.edit().remove("binding").apply();
		NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only notifications on the one channel id checked below are cancelled, each by its own
		// tag and id; all others stay.
		for (StatusBarNotification notification : manager.getActiveNotifications()) {
			if ("obmeto-missions".equals(notification.getNotification().getChannelId())) manager.cancel(notification.getTag(), notification.getId());
		}
	}

	@JavascriptInterface
	public void startLocationTracking() {
		// Posted to the UI thread because bridge calls arrive on a background thread.
		activity.runOnUiThread(new MainActivityTask(activity, 0));
	}

	@JavascriptInterface
	public String drainLocationSamples() {
		// The read and the removal happen under one lock, so no other holder of LOCK can
		// write samples between them. commit() makes the removal durable before the value is
		// returned.
		synchronized (DriverLocationService.LOCK) {
			SharedPreferences preferences = activity.getSharedPreferences("obmeto-native-location", Context.MODE_PRIVATE);
			String value = preferences.getString("samples", "[]");
			preferences.edit().remove("samples").commit();
			return value != null ? value : "[]";
		}
	}

	@JavascriptInterface
	public String locationTrackingStatus() {
		SharedPreferences preferences = activity.getSharedPreferences("obmeto-native-location", Context.MODE_PRIVATE);
		return preferences.getString("tracking_status", "{}");
	}

	@JavascriptInterface
	public String drainAutomaticGeofenceCommands() {
		// While an upload is running, nothing is read or removed, so queued commands wait for a
		// later call.
		if (DriverLocationService.uploading) return "[]";
		synchronized (DriverLocationService.LOCK) {
			SharedPreferences preferences = activity.getSharedPreferences("obmeto-native-location", Context.MODE_PRIVATE);
			// Entries that are not JSON objects are skipped and so disappear on the rewrite below;
			// position items are split from the rest, and only the rest are returned.
			JSONArray pending = DriverLocationService.parseJsonArray(preferences.getString("pending_commands", "[]"));
			JSONArray commands = new JSONArray(), positions = new JSONArray();
			for (int index = 0; index < pending.length(); index++) {
				JSONObject item = pending.optJSONObject(index);
				if (item == null) continue;
				if ("position".equals(item.optString("type"))) positions.put(item);
				else commands.put(item);
			}
			JSONArray retained = new JSONArray();
			// Keeps the newest 20 positions in order: with 25 positions the loop starts at 5 and
			// keeps indexes 5 to 24, and with 8 it starts at 0 and keeps all.
			for (int index = Math.max(0, positions.length() - 20); index < positions.length(); index++) retained.put(positions.opt(index));
			// This write removes the returned commands from storage, and commit() finishes it
			// before they are handed back.
			preferences.edit().putString("pending_commands", retained.toString()).commit();
			return commands.toString();
		}
	}

	@JavascriptInterface
	public void configureAutomaticGeofences(String value) {
		// The cookie is read before parsing, but it only becomes the service token if the value
		// parses.
		String cookie = CookieManager.getInstance().getCookie("https://portal.fleet.example");
		try {
			// Null becomes an empty configuration; malformed JSON throws and is swallowed, leaving
			// the stored configuration, the token and the reviews unchanged.
			JSONObject configuration = new JSONObject(value == null ? "{}" : value);
			activity.getSharedPreferences("obmeto-native-location", Context.MODE_PRIVATE).edit().putString("geofence_configuration", configuration.toString()).apply();
			DriverLocationService.authToken = cookie;
			// Runs only after the new configuration is saved and the token is set, using the same
			// cookie.
			GeofenceEvents.pruneDepartureReviews(activity, configuration, cookie);
		} catch (Exception ignored) { }
	}

	@JavascriptInterface
	public void stopLocationTracking() {
		activity.stopService(new Intent(activity, DriverLocationService.class));
	}

	@JavascriptInterface
	public boolean enqueueEventPoint(String value) {
		synchronized (GeofenceEvents.lock) {
			try {
				// Each id must be 36 characters of hex digits or dashes; a null owner throws into
				// the catch and gives false.
				if (!GeofenceEvents.currentOwner.matches("[0-9a-fA-F-]{36}")) return false;
				JSONObject event = new JSONObject(value);
				if (!event.getString("assignment").matches("[0-9a-fA-F-]{36}")) return false;
				JSONObject data = event.getJSONObject("data");
				String identifier = data.getString("id");
				if (!identifier.matches("[0-9a-fA-F-]{36}")) return false;
				SharedPreferences preferences = GeofenceEvents.eventPreferences(activity, GeofenceEvents.currentOwner);
				JSONArray queue = GeofenceEvents.parseArray(preferences.getString("queue", "[]"));
				// An event whose data id is already queued counts as accepted: true is returned
				// and nothing is written.
				for (int index = 0; index < queue.length(); index++) if (identifier.equals(queue.getJSONObject(index).getJSONObject("data").getString("id"))) return true;
				queue.put(event);
				JSONObject states = GeofenceEvents.parseObject(preferences.getString("states", "{}"));
				JSONArray targets = GeofenceEvents.parseArray(preferences.getString("targets", "[]"));
				for (int index = 0; index < targets.length(); index++) {
					JSONObject target = targets.getJSONObject(index);
					// Only targets whose id equals the event's assignment get a state update; with
					// no match, the event is still queued.
					if (!event.getString("assignment").equals(target.optString("id"))) continue;
					String eventKind = data.optString("kind"), status = target.optString("status");
					if (eventKind.equals("accept")) status = "accepted";
					else if (eventKind.equals("home_depart")) status = "travelling";
					else if (eventKind.equals("arrive")) status = "onsite";
					else if (eventKind.equals("depart")) status = target.optString("timing_basis").equals("onsite") ? "completed" : "returning";
					else if (eventKind.equals("home_return")) status = "completed";
					JSONObject previous = states.optJSONObject(target.getString("id"));
					// The stored version never goes down: target version 2 with a stored state at
					// 5 keeps 5, and with no stored state and no target version it is 1.
					int version = Math.max(target.optInt("version", 1), previous == null ? 0 : previous.optInt("version"));
					JSONObject next = previous != null ? previous : new JSONObject();
					// The time comes from the event's created field and falls back to now.
					next.put("status", status).put("version", version).put("at", event.optLong("created", System.currentTimeMillis()));
					// Arrive and depart also record their origin, which defaults to manual.
					if (eventKind.equals("arrive") || eventKind.equals("depart")) next.put(eventKind.equals("arrive") ? "arrival_origin" : "departure_origin", data.optString("origin", "manual"));
					states.put(target.getString("id"), next);
				}
				// Returns commit()'s result, so false means the queue and states were not
				// persisted; any JSON error above also gives false.
				return preferences.edit().putString("queue", queue.toString()).putString("states", states.toString()).commit();
			} catch (Exception ignored) {
				return false;
			}
		}
	}

	@JavascriptInterface
	public String eventTrackingStatus() {
		synchronized (GeofenceEvents.lock) {
			try {
				// Reports, for the current owner, the count of queued events, the stored error
				// text (empty if none) and the departure reviews object; any failure gives an
				// empty object.
				return new JSONObject()
					.put("pending", GeofenceEvents.parseArray(GeofenceEvents.eventPreferences(activity, GeofenceEvents.currentOwner).getString("queue", "[]")).length())
					.put("error", GeofenceEvents.eventPreferences(activity, GeofenceEvents.currentOwner).getString("error", ""))
					.put("departures", GeofenceEvents.parseObject(GeofenceEvents.eventPreferences(activity, GeofenceEvents.currentOwner).getString("departure_reviews", "{}")))
					.toString();
			} catch (Exception ignored) {
				return "{}";
			}
		}
	}

	@JavascriptInterface
	public void confirmScanFeedback() {
		activity.runOnUiThread(new DeferredActivityTask(this, 1));
	}

	@JavascriptInterface
	public void openNavigation(String latitude, String longitude) {
		// Latitude and longitude go into both strings as given, without checks, and both are
		// handed with code 2 to a BackgroundTask on the UI thread.
		activity.runOnUiThread(new BackgroundTask(this, "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude,
			"https://www.google.com/maps/dir/?api=1&destination=" + latitude + "," + longitude, 2));
	}

	@JavascriptInterface
	public int appVersionCode() {
		return 458;
	}

	@JavascriptInterface
	public String appVersionName() {
		return "0.4.58";
	}

	@JavascriptInterface
	public void openAppUpdate() {
		activity.runOnUiThread(new DeferredActivityTask(this, 2));
	}
}
