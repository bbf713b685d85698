/*
 * Keeps geofence event state in per-owner SharedPreferences and throttles background syncs.
 * pruneDepartureReviews stores the owner and targets, drops reviews of inactive targets, then
 * calls scheduleSync, which queues a BackgroundTask. The static lock guards currentOwner, those
 * writes and the sync flags.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import app.jobs.BackgroundTask;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeofenceEvents {
   /**
    * A single worker thread runs the queued sync tasks one at a time, in order.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();
   public static final HashMap<String, long[]> dwellCounters = new HashMap<>();
   public static boolean syncInProgress;
   public static final Object lock = new Object();
   public static String currentOwner = "";
   public static long lastSyncMillis;

   /**
    * Null or malformed text gives an empty array instead of an exception.
    */
   public static JSONArray parseArray(final String json) {
      try {
         return new JSONArray(json);
      } catch (final Exception e) {
         return new JSONArray();
      }
   }

   public static void pruneDepartureReviews(Context context, final JSONObject state, String token) {
      String owner;
      synchronized (lock) {
         // The owner is published as currentOwner under the lock; a missing owner becomes the
         // empty string.
         owner = currentOwner = state.optString("owner");
         SharedPreferences preferences = eventPreferences(context, currentOwner);
         JSONObject reviews = parseObject(preferences.getString("departure_reviews", "{}"));
         JSONArray targets = state.optJSONArray("eventTargets");
         ArrayList<String> stale = new ArrayList<>();
         Iterator<String> keys = reviews.keys();

         // Drop reviews whose target is gone or was finished manually.
         while(keys.hasNext()) {
            String key = keys.next();
            boolean active = false;
            if (targets != null) {
               for(int index = 0; index < targets.length(); ++index) {
                  JSONObject target = targets.optJSONObject(index);
                  // A review stays only if a target with the same id exists and is not marked
                  // manual_finish. With no eventTargets array, every review is dropped.
                  if (target != null && key.equals(target.optString("id")) && !target.optBoolean("manual_finish")) {
                     active = true;
                     break;
                  }
               }
            }

            if (!active) {
               stale.add(key);
            }
         }

         // Removal runs as a second pass, so the object is not changed while its key iterator is
         // in use.
         keys = stale.iterator();

         while(keys.hasNext()) {
            reviews.remove(keys.next());
         }

         // commit() writes synchronously under the lock. A missing targets array is stored as the
         // text "null".
         preferences.edit().putString("targets", String.valueOf(targets)).putString("departure_reviews", reviews.toString()).commit();
      }

      // This is called outside the lock, with the owner read under it; scheduleSync takes the lock
      // itself.
      scheduleSync(context, owner, token);
   }

   public static JSONObject parseObject(final String json) {
      try {
         return new JSONObject(json);
      } catch (final Exception e) {
         return new JSONObject();
      }
   }

   public static JSONObject buildGeofenceEvent(final String assignment, final String kind, final Location location, final long timeMillis) throws JSONException {
      // Each event gets a fresh random UUID and an ISO-8601 UTC timestamp built from the epoch
      // milliseconds.
      return new JSONObject().put("assignment", assignment).put("data", new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", kind).put("occurred_at", Instant.ofEpochMilli(timeMillis).toString()).put("origin", "geofence").put("latitude", location.getLatitude()).put("longitude", location.getLongitude()).put("accuracy_m", location.getAccuracy()).put("note", ""));
   }

   public static SharedPreferences eventPreferences(final Context context, final String owner) {
      return context.getSharedPreferences("obmeto-events-" + owner, Context.MODE_PRIVATE);
   }

   // Starts a sync unless one is running or the last one began less than 15 s ago.
   public static void scheduleSync(final Context context, final String owner, final String token) {
      // The owner must be 36 hex digits or dashes and the token must be non-empty; otherwise
      // nothing is scheduled.
      if (owner != null && owner.matches("[0-9a-fA-F-]{36}") && token != null && !token.isEmpty()) {
         synchronized (lock) {
            // The check and update share the lock, so only one caller starts a sync. A call 10000
            // ms after the last start returns; one at 15000 ms proceeds.
            if (!syncInProgress && System.currentTimeMillis() - lastSyncMillis >= 15000L) {
               syncInProgress = true;
               lastSyncMillis = System.currentTimeMillis();
            } else {
               return;
            }
         }

         executor.execute(new BackgroundTask(context, owner, token, 1));
      }
   }
}
