/*
 * Runs one of three deferred actions for the bridge's activity, chosen by mode: a one-time
 * notification permission request, a confirmation haptic with a beep fallback, or opening an
 * external web page. Each branch reads the activity through the bridge when it runs.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.HapticFeedbackConstants;

import com.obmeto.driver.MainActivity;

import app.tasks.DispatchTask;

import util.PermissionChecker;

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
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionChecker.checkPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !activity.getSharedPreferences("push", Context.MODE_PRIVATE).getBoolean("asked", false)) {
            // The flag is saved before the request, so this code never asks again, even if the
            // dialog is dismissed. apply() writes in the background.
            activity.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putBoolean("asked", true).apply();
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 405);
         }
         break;
      case 1:
         MainActivity mainActivity = this.bridge.activity;
         // Feedback is skipped when the web view is missing or the activity is going away, since
         // the task may run after the screen has closed.
         if (mainActivity.webView != null && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            // CONFIRM exists from API 30; older releases get the KEYBOARD_TAP pulse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
               feedback = HapticFeedbackConstants.CONFIRM;
            } else {
               feedback = HapticFeedbackConstants.KEYBOARD_TAP;
            }

            // Fall back to a short beep when haptic feedback is not performed.
            if (!mainActivity.webView.performHapticFeedback(feedback)) {
               try {
                  // The tone plays on the notification stream at volume 60 of 100. The generator
                  // is handed to DispatchTask mode 2, which runs on the main looper 150 ms later,
                  // after the 70 ms tone.
                  final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
                  generator.startTone(ToneGenerator.TONE_PROP_ACK, 70);
                  new Handler(mainActivity.getMainLooper()).postDelayed(new DispatchTask(2, generator), 150L);
               } catch (RuntimeException e) {
               }
            }
         }
         break;
      default:
         try {
            // Failure to open the page, for example when no app handles the link, is ignored.
            this.bridge.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://drivers.fleet.example/")));
         } catch (Exception e) {
         }
      }

   }
}
