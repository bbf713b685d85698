package app.tasks;

import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.util.Log;
import android.webkit.WebView;

import com.obmeto.driver.DriverLocationService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import jobs.PersistentQueue;
import messaging.MessageIntentHolder;
import messaging.StoreClient;

/**
 * taskId picks the job. payload must be the type that case casts it to, or run() throws
 * ClassCastException.
 */
public final class DispatchTask implements Runnable {
    public final int taskId;
    public final Object payload;

    public DispatchTask(int taskId, Object payload) {
        this.taskId = taskId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                StoreClient client = (StoreClient) payload;
                client.store.runLocked(new GuardedBlock(1, client));
                return;
            }
            case 1: {
                // Send pending driver commands to the server and hand the reply back to the service
                DriverLocationService service = (DriverLocationService) payload;
                try {
                    JSONArray commands = service.getPendingCommands();
                    // Nothing is sent when there are no pending commands or the stored deviceId is
                    // blank.
                    if (commands.length() != 0) {
                        String deviceId = service.loadGeofenceConfig().optString("deviceId", "");
                        if (!deviceId.trim().isEmpty()) {
                            JSONObject body = new JSONObject();
                            body.put("deviceId", deviceId);
                            body.put("commands", commands);
                            HttpURLConnection connection = (HttpURLConnection) new URL(
                                "https://portal.fleet.example/api/v1/driver/commands").openConnection();
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(10000);
                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setRequestProperty("Cookie", DriverLocationService.authToken);
                            // The token is read from the session cookie and URL-decoded before it
                            // goes out as a header. When none is found, the header is left off.
                            String xsrfToken = DriverLocationService.extractXsrfToken(DriverLocationService.authToken);
                            if (xsrfToken != null) {
                                connection.setRequestProperty("X-XSRF-TOKEN", URLDecoder.decode(xsrfToken, "UTF-8"));
                            }
                            try (OutputStream out = connection.getOutputStream()) {
                                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                            }
                            int responseCode = connection.getResponseCode();
                            // For status 400 and above the body comes from the error stream,
                            // because getInputStream throws for those codes.
                            String response = DriverLocationService.readStream(responseCode >= 400
                                ? connection.getErrorStream()
                                : connection.getInputStream());
                            // Only 2xx replies reach handleUploadResponse. Other codes are reported with
                            // the numeric status, e.g. "500".
                            if (responseCode >= 200 && responseCode < 300) {
                                service.handleUploadResponse(response);
                            } else {
                                service.saveTrackingStatus("upload_failed", null, Integer.toString(responseCode));
                            }
                            connection.disconnect();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a bad URL or a timeout, is reported by its
                    // exception's simple class name.
                    service.saveTrackingStatus("upload_failed", null, e.getClass().getSimpleName());
                } finally {
                    // Cleared on every path, including the early exits, so a later upload is not
                    // blocked.
                    DriverLocationService.uploading = false;
                }
                return;
            }
            case 2:
                ((ToneGenerator) payload).release();
                return;
            case 3:
                ((WebView) payload).loadUrl(
                    "https://portal.fleet.example/native-driver/app");
                return;
            case 4: {
                PersistentQueue task = (PersistentQueue) payload;
                // Holding the deque's monitor keeps entries steady while they are joined.
                synchronized (task.entries) {
                    SharedPreferences.Editor editor = task.preferences.edit();
                    String key = task.key;
                    StringBuilder sb = new StringBuilder();
                    // Each entry is followed by the separator, so entries "a","b" with "," store
                    // "a,b,". An empty deque stores "".
                    for (String entry : task.entries) {
                        sb.append(entry);
                        sb.append(task.separator);
                    }
                    editor.putString(key, sb.toString())
                          .apply();
                }
                return;
            }
            // Any taskId outside 0 to 4 lands here.
            default: {
                MessageIntentHolder holder = (MessageIntentHolder) payload;
                String action = holder.intent.getAction();
                Log.w("FirebaseMessaging",
                    "Service took too long to process intent: " + action + " finishing.");
                holder.completion.complete(null);
                return;
            }
        }
    }
}
