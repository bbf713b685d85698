package app.bridge;

import android.content.Intent;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.obmeto.driver.MainActivity;

import app.tasks.DispatchTask;

import util.PermissionChecker;

/**
 * Mode 0 asks for notifications, mode 1 gives feedback, and any other mode opens the drivers site.
 */
public final class DeferredActivityTask implements Runnable {
   public final int mode;
   public final DriverWebBridge bridge;

   public DeferredActivityTask(DriverWebBridge bridge, int mode) {
      this.mode = mode;
      this.bridge = bridge;
   }

   public final void run() {
      int feedback;
      switch(this.mode) {
      case 0:
         MainActivity activity = this.bridge.activity;
         // Ask for the notification permission only once.
         if (Build.VERSION.SDK_INT >= 33 && PermissionChecker.checkPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0 && !activity.getSharedPreferences("push", 0).getBoolean("asked", false)) {
            // The flag is saved before asking, so the prompt is not repeated on later runs.
            activity.getSharedPreferences("push", 0).edit().putBoolean("asked", true).apply();
            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 405);
         }
         break;
      case 1:
         MainActivity mainActivity = this.bridge.activity;
         // Skipped once the activity is finishing or destroyed, since the WebView is unusable
         // then.
         if (mainActivity.webView != null && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            // API 30 and newer use a feedback value that older releases lack.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
               feedback = 16;
            } else {
               feedback = 3;
            }

            // Fall back to a short beep when haptic feedback is not performed.
            if (!mainActivity.webView.performHapticFeedback(feedback)) {
               try {
                  // ToneGenerator can throw RuntimeException when audio is unavailable, and then
                  // no feedback is given. Otherwise the generator is handed to a task after 150
                  // ms.
                  final ToneGenerator generator = new ToneGenerator(5, 60);
                  generator.startTone(25, 70);
                  new Handler(mainActivity.getMainLooper()).postDelayed(new DispatchTask(2, generator), 150L);
               } catch (RuntimeException e) {
               }
            }
         }
         break;
      default:
         try {
            // A failure to open the site is ignored.
            this.bridge.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://drivers.fleet.example/")));
         } catch (Exception e) {
         }
      }

   }
}
